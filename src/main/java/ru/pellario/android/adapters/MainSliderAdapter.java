/*
 * Pager adapter that shows showcase items as slider pages, inflating a new showcase_slider_item
 * view for each page the ViewPager instantiates. A page with a positive image id gets the company
 * name, distance, category, label and image, and a click handler that passes the item to
 * OnItemInfoListener. A page without an image only shows a placeholder. Distance is worked out
 * lazily from the current location and cached in the item.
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
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MainSliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * The pager reads this list directly, so getCount and getItem always follow its current size.
     */
    List<ShowcaseListItem> list;

    String imagesUrl = "";
    OnItemInfoListener listener;

    public MainSliderAdapter(Context context, List<ShowcaseListItem> objects, String imageBaseUrl,
                             OnItemInfoListener listener) {
        this.context = context;
        list = objects;

        imagesUrl = imageBaseUrl;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = null;
        itemView = inflater.inflate(R.layout.showcase_slider_item, container,
                false);

        // getItem returns null for a position at or past the list end, and that null skips all
        // binding.
        ShowcaseListItem item = (ShowcaseListItem) getItem(position);

        if (item != null) {
            TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
            TextView tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
            TextView tvCategory = (TextView) itemView.findViewById(R.id.tvCategory);
            TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
            ImageView ivEvent = (ImageView) itemView.findViewById(R.id.ivEvent);

            if (item.getImageID() > 0) {
                tvName.setText(item.companyName);

                GeoPoint myLocation = VApplication.getLocation();
                // A distance of -1 means not yet computed. Once a location is known, the distance
                // is computed from firmInfo and stored in the item, so later instantiations reuse
                // it.
                if (myLocation != null && item.distance == -1) {
                    item.distance = item.firmInfo.getDistanceFor(myLocation);
                }

                // When no location has been available yet, distance stays -1 and the view is
                // hidden rather than showing a placeholder value.
                if (item.distance != -1) {
                    tvDistance.setVisibility(View.VISIBLE);
                    tvDistance.setText(item.getDistance());
                } else {
                    tvDistance.setVisibility(View.GONE);
                }

                tvCategory.setText(item.companyCategory);

                tvLabel.setText(item.getName());

                ImageLoader.getInstance().displayImage(
                        VUtils.getImageUrl(imagesUrl, item.getImageID(), ImgSize.SSlider),
                        ivEvent, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));

                // The click handler reads the item back from the view tag, so the listener needs
                // no reference to this position.
                itemView.setTag(item);
                if (listener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Object item = view.getTag();

                            listener.doItemInfo(item);
                        }
                    });
                }
            } else {
                // Pages without an image show only the loading placeholder, and their label is
                // hidden. Name, distance and category keep the texts from the layout.
                tvLabel.setVisibility(View.GONE);
                ivEvent.setImageResource(R.drawable.ic_image_loading);
            }
        }

        // The returned view itself serves as the page key, which is why isViewFromObject compares
        // the view with the object.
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
        return list.size() > position ? list.get(position) : null;
    }
}
