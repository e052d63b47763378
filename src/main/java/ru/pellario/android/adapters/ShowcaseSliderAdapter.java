/*
 * Pager adapter for showcase pages shown inside a list row or elsewhere. When there is more than
 * one page, each page takes 80% of the width so that a neighbouring page shows beside it. Every
 * instantiated page reports a special-view event through VApplication.profileReport and gets its
 * texts, and a page with an image gets a click handler. The click saves the clicked page's index
 * into the ShowcasesItem and passes the item to OnItemInfoListener. EventsAdapter reads that index
 * back to reopen the pager on the same page.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VApplication;
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.pellario.android.entity.SliderItem;

public class ShowcaseSliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;
    List<? extends SliderItem> list;
    /**
     * Only set by the first constructor. When null, clicks do not record a selected index.
     */
    ShowcasesItem showcasesItem;

    String imagesUrl = "";
    OnItemInfoListener listener;

    public ShowcaseSliderAdapter(Context context, ShowcasesItem showcases,
                                 String imageBaseUrl, OnItemInfoListener listener) {
        this.context = context;
        // The list is shared with the ShowcasesItem, not copied, so the pager always sees its
        // current contents.
        this.list = showcases.items;
        this.showcasesItem = showcases;

        imagesUrl = imageBaseUrl;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    /**
     * Builds the adapter from a bare list. showcasesItem stays null, so clicked positions are not
     * remembered.
     */
    public ShowcaseSliderAdapter(Context context, List<ShowcaseListItem> objects,
                                 String imageBaseUrl, OnItemInfoListener listener) {
        this.context = context;
        this.list = objects;

        imagesUrl = imageBaseUrl;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public float getPageWidth(int position) {
        // With two or more pages each takes 0.8 of the pager width; a single page fills it.
        return (list.size() > 1 ? 0.8f : 1.0f);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = null;
        itemView = inflater.inflate(R.layout.showcases_page_item, container,
                false);

        // Items are cast to ShowcaseListItem, so every element of the list must be one despite the
        // wider SliderItem element type.
        ShowcaseListItem item = (ShowcaseListItem) getItem(position);
        if (item != null) {
            TextView tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
            ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
            TextView tvPlace = (TextView) itemView.findViewById(R.id.tvPlace);
            TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
            TextView tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);

            tvPlace.setText(item.companyName);
            tvLabel.setText(item.companyCategory);
            tvDescription.setText(item.brief);
            tvDistance.setText(item.getDistance());

            // Reported on each instantiation, so a page the pager destroys and rebuilds while
            // swiping is reported again.
            VApplication.profileReport(container.getContext(), item.companyName,
                    item.companyId, ReportAction.SPECIALVIEW, String.valueOf(item.id));

            if (item.getImageID() > 0) {
                ImageLoader.getInstance().displayImage(
                        VUtils.getImageUrl(imagesUrl, item.getImageID(), ImgSize.SSlider),
                        ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));

                // The item is stored on the page view, where the click handler reads it back.
                itemView.setTag(item);
                if (listener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowcaseListItem item = (ShowcaseListItem) view.getTag();

                            // Remember the clicked page so the pager can restore it
                            if(showcasesItem != null) {
                                // Finds the clicked item's index by comparing ids. If the same id
                                // appears twice, the first match wins.
                                for (int i=0; i<getCount(); i++) {
                                    ShowcaseListItem sliderItem = (ShowcaseListItem) getItem(i);
                                    if(item.id == sliderItem.id) {
                                        showcasesItem.selectedIndex = i;
                                        break;
                                    }
                                }
                            }

                            listener.doItemInfo(item);
                        }
                    });
                }
            } else {
                // A page without an image shows the placeholder and gets no click handler, but its
                // texts are still set above.
                ivPhoto.setImageResource(R.drawable.ic_image_loading);
            }
        }

        // The returned view is also the page key matched by isViewFromObject.
        container.addView(itemView, 0);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        (container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    public Object getItem(int position) {
        // Returns null for positions at or past the list end, which skips binding in
        // instantiateItem.
        return list.size() > position ? list.get(position) : null;
    }
}
