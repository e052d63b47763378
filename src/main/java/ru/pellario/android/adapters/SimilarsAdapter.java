/*
 * Supplies ViewPager pages for a list of SimilarCompany entries. An entry with type 0 becomes a
 * text card with name, address and rating; any other type becomes an image card with the name and
 * a rounded remote icon. Each page view is its own key object: instantiateItem adds it to the
 * container and returns it, isViewFromObject matches by equality, and destroyItem removes it. A
 * click hands the page's tag, the SimilarCompany, to the optional OnItemInfoListener.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.SimilarCompany;

public class SimilarsAdapter extends PagerAdapter {

	Context context;
	List<SimilarCompany> list;
	OnItemInfoListener listener;
	LayoutInflater inflater;
	/**
	 * Base address passed to VUtils.getImageUrl together with each entry's imageId to build the
	 * icon URL.
	 */
	String imagesUrl;

	public SimilarsAdapter(Context context, List<SimilarCompany> list, String imagesUrl, OnItemInfoListener listener) {
		this.context = context;
		this.list = list;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		this.imagesUrl = imagesUrl;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		SimilarCompany info = null;
		// A position at or beyond the list size, or a null entry, falls through to an empty
		// similar_item page instead of throwing.
		if (list.size() > position) {
			info = list.get(position);
		}
		View item;
		int layout = R.layout.similar_item;
		if (info != null) {

			if (info.type != 0)
				layout = R.layout.showcase_similar_item;

			item = inflater.inflate(layout, container, false);

			if (info.type == 0) {
				TextView name = (TextView) item.findViewById(R.id.tvSName);
				TextView address = (TextView) item.findViewById(R.id.tvSAddress);
				RatingBar ratingS = (RatingBar) item.findViewById(R.id.ratingS);

				name.setText(info.name);
				address.setText(info.address);
				ratingS.setRating(info.rating);
			} else {
				TextView name = (TextView) item.findViewById(R.id.tvName);
				ImageView image = (ImageView) item.findViewById(R.id.ivIcon);
				name.setText(info.name);

				// An imageId of zero or below skips loading, leaving whatever the layout's
				// ImageView already shows.
				if (info.imageId > 0) {
					// Images are cached in memory and on disk and decoded as RGB_565; a radius of
					// 1000 is far larger than the 100x100 size requested, so the icon is rounded
					// as far as its bounds allow.
					DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_image_loading)
							.showImageForEmptyUri(R.drawable.ic_image_fail)
							.showImageOnFail(R.drawable.ic_image_fail)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.displayer(new RoundedBitmapDisplayer(1000))
							.build();

					ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, info.imageId, ImgSize.S100x100), image, options, new ScaleImageLoadingListener(ImageView.ScaleType.FIT_CENTER));
				}
			}

			// The tag carries the entry to the click handler, which reads it back from the clicked
			// view instead of capturing info.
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
			item = inflater.inflate(R.layout.similar_item, container, false);
		}

		// The view added here is the same object that is returned, which is what isViewFromObject
		// and destroyItem depend on.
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
}
