/*
 * Supplies ViewPager pages built from recomended_item for any list of SliderItem, showing each
 * item's name and a slider-sized remote image. A page whose item has no positive image id shows
 * only the loading drawable, with the label hidden and no click handling. As in the
 * similar-companies adapter, each page view is returned as its own key and removed again in
 * destroyItem.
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
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.SliderItem;

public class SliderAdapter extends PagerAdapter {

	Context context;
	List<? extends SliderItem> list;
	OnItemInfoListener listener;
	LayoutInflater inflater;
	String imagesUrl;

	public SliderAdapter(Context context, List<? extends SliderItem> list, String imagesUrl, OnItemInfoListener listener) {
		this.context = context;
		this.list = list;
		this.imagesUrl = imagesUrl;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View item = inflater.inflate(R.layout.recomended_item, container, false);

		// A position outside the list yields null here, so the inflated layout is added unchanged.
		SliderItem info = (SliderItem) getItem(position);
		if (info != null) {

			TextView name = (TextView) item.findViewById(R.id.tvLabel);
			ImageView image = (ImageView) item.findViewById(R.id.ivEvent);

			if (info.getImageID() > 0) {
				name.setText(info.getName());
				ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, info.getImageID(), ImgSize.SSlider), image, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));

				// The listener receives the SliderItem through the clicked view's tag.
				item.setTag(info);
				if (listener != null) {
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.doItemInfo(v.getTag());
						}
					});
				}
			} else {
				name.setVisibility(View.GONE);
				image.setImageResource(R.drawable.ic_image_loading);
			}

		}

		container.addView(item, 0);

		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	/**
	 * Returns null rather than throwing when position is at or beyond the list size.
	 */
	public Object getItem(int position) {
		return list.size() > position ? list.get(position) : null;
	}
}
