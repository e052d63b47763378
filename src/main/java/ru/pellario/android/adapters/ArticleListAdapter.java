/*
 * Adapts a mixed list for a ListView, where a null entry shows an empty placeholder, an
 * ArticleListItem shows an article card and a ShowcasesItem shows a paged slider. getView picks
 * the layout from the item's runtime type and then asks getConvertView for a view. getConvertView
 * reuses a recycled row only if its tag holds the same layout id, so rows of different types never
 * share views. Each article bind also calls SqlHelper.setReadArticle with the article id. Images
 * load through the shared ImageLoader singleton, using the base URL given at construction.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.SqlHelper;
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.ArticleListItem;
import ru.pellario.android.entity.ShowcasesItem;

/**
 * Адаптер для списка статей
 */
public class ArticleListAdapter extends ArrayAdapter<Object> {
    /**
     * Base URL passed to VUtils.getImageUrl for article photos and handed on to every
     * ShowcaseSliderAdapter.
     */
    private String imagesUrl;
    private OnItemInfoListener itemInfoListener;

    public ArticleListAdapter(Context context, List<Object> objects, String imagesUrl, OnItemInfoListener itemInfoListener) {
        // Rows are never inflated from this layout through super; getConvertView inflates each row
        // itself.
        super(context, R.layout.showcase_list_item2, objects);
        this.imagesUrl = imagesUrl;
        this.itemInfoListener = itemInfoListener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Object item = getItem(position);
        // A null item gets the empty_list_view layout, and nothing is bound into it.
        if (item == null) {
            convertView = getConvertView(convertView, R.layout.empty_list_view);
        } else if (item instanceof ArticleListItem) {
            convertView = getConvertView(convertView, R.layout.showcase_list_item2);
            ArticleListItem articleItem = (ArticleListItem) item;
            // This runs on every bind of an article row, so scrolling back to a row repeats the
            // call.
            SqlHelper.setReadArticle(getContext(), articleItem.id, null);
            TextView tvName = (TextView)convertView.findViewById(R.id.tvDescription);
            TextView tvMark = (TextView)convertView.findViewById(R.id.tvMark);
            ImageView ivPhoto = (ImageView)convertView.findViewById(R.id.ivPhoto);
            TextView tvPlace = (TextView)convertView.findViewById(R.id.tvPlace);
            TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
            TextView tvOldPrice = (TextView)convertView.findViewById(R.id.tvOldPrice);
            TextView tvCategory = (TextView)convertView.findViewById(R.id.tvCategory);
            // Visibility is set on each bind because a recycled view keeps whatever its previous
            // article row left in it.
            tvOldPrice.setVisibility(View.GONE);
            tvCategory.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
            tvMark.setVisibility(articleItem.isNew ? View.VISIBLE : View.GONE);
            tvPlace.setText(articleItem.title);

            tvName.setText(articleItem.brief);
            // Cancelling first stops an unfinished load started for the row that last used this
            // ImageView from replacing the new image.
            ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
            ImageLoader.getInstance().displayImage(
                    VUtils.getImageUrl(imagesUrl, articleItem.getImageID(), ImgSize.SSlider),
                    ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
        } else if (item instanceof ShowcasesItem) {
            convertView = getConvertView(convertView, R.layout.showcases_pager_item);
            ShowcasesItem si = (ShowcasesItem)item;
            ViewPager pager = (ViewPager)convertView.findViewById(R.id.showcasePager);
            // A new slider adapter is built on each bind, and the pager is then moved back to the
            // index the ShowcasesItem keeps.
            pager.setAdapter(new ShowcaseSliderAdapter(getContext(), si, imagesUrl, itemInfoListener));
            pager.setCurrentItem(si.selectedIndex);
        }

        return (convertView);
    }

    // Reuses the view only if it was inflated from the same layout (stored in the tag)
    private View getConvertView(View convertView, int layoutId) {
        View result = convertView;
        boolean needNew = true;
        // A missing or different tag forces a fresh inflate; for example, a view tagged
        // showcase_list_item2 that is asked for empty_list_view is thrown away, and a new view
        // tagged empty_list_view is made.
        if (convertView != null && convertView.getTag() != null) {
            int tagLayoutId = (Integer) convertView.getTag();
            if (layoutId == tagLayoutId) needNew = false;
        }
        if (needNew) {
            result = View.inflate(getContext(), layoutId, null);
            result.setTag(layoutId);
        }
        return result;
    }

}
