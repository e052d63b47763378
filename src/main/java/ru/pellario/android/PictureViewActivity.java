/*
 * Shows a full-screen, swipeable pager of images and reports which page was open when it closes.
 * onCreate reads the image base URL from the default preferences, and the selected image id and an
 * optional JSON image list from the launching intent. dataLoaded turns these into galleryItems and
 * picks the start index, then loadImage attaches the pager adapter. Each page loads its bitmap
 * through the shared ImageLoader, and tapping a picture calls finish, which returns selectedIndex
 * as the result. selectedIndex is shared state: dataLoaded and the page listener write it, and
 * finish reads it.
 */
package ru.pellario.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.imagetouch.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.entity.GalleryItem;

public class PictureViewActivity extends AppCompatActivity {

	public static final String TAG = "PictureViewActivity";
	String imagesUrl;
	/**
	 * Image id the pager should open on; it is 0 when the intent carries no "imageId" extra.
	 */
	int selectedId;
	/**
	 * Index into galleryItems of the page last shown; finish hands this value back to the caller.
	 */
	int selectedIndex = 0;
	/**
	 * The same list object is passed to the adapter, so the pager reads items straight from it.
	 */
	List<GalleryItem> galleryItems = new ArrayList<>();
	ViewPager galleryPager;
	ImageView ivNone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picture_view_activity);

		imagesUrl = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_images_url", "");
		selectedId = getIntent().getIntExtra("imageId", 0);

		String jsonArg = getIntent().getStringExtra("jsonArg");
		JsonObject json = null;
		if (jsonArg != null) {
			// dataLoaded expects this object to hold an "Images" array.
			json = new JsonParser().parse(jsonArg).getAsJsonObject();
		}

		galleryPager = (ViewPager) findViewById(R.id.galleryPager);
		ivNone = (ImageView) findViewById(R.id.ivNone);

		galleryPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int position) {
					}

					@Override
					public void onPageScrolled(int position,
											   float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Tracks swipes so the result names the page the user ended on, not the
						// one the pager opened with.
						selectedIndex = position;
					}
				});

		// Order matters: the list and the start index must exist before loadImage creates the
		// adapter and jumps to selectedIndex.
		dataLoaded(json);
		loadImage();
	}

	@Override
	public void finish() {
		// Any call to finish, including the one from the picture tap, returns RESULT_OK with the
		// current index, so the caller can move its own pager to the same page.
		setResult(RESULT_OK, new Intent().putExtra("selectedIndex", selectedIndex));
		super.finish();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			PictureViewActivity.this.finish();
		}
	};

	/**
	 * Rebuilds galleryItems from the JSON. With no JSON the list holds one item that carries only
	 * selectedId, so the pager shows just that image.
	 */
	private void dataLoaded(JsonObject json) {

		galleryItems.clear();

		if (json == null) {
			GalleryItem item = new GalleryItem();
			item.id = selectedId;
			galleryItems.add(item);
		} else {
			JsonArray jiArr = json.get("Images").getAsJsonArray();

			for (int i = 0; i < jiArr.size(); i++) {
				JsonObject jia = jiArr.get(i).getAsJsonObject();

				GalleryItem item = new GalleryItem();
				item.id = jia.get("ImageId").getAsInt();
				item.title = jia.get("Description").getAsString();
				// Optional keys fall back to 0 or an empty string when absent.
				item.userId = jia.has("UserId") ? jia.get("UserId").getAsInt()
						: 0;
				item.userName = jia.has("UserName") ? jia.get("UserName").getAsString()
						: "";
				item.placeId = jia.has("PlaceId") ? jia.get("PlaceId").getAsInt()
						: 0;
				item.placeName = jia.has("PlaceName") ? jia.get("PlaceName").getAsString()
						: "";

				// Example: images with ids 10, 20 and 30 and selectedId 20 give selectedIndex 1.
				// If no id matches, selectedIndex keeps its earlier value, which is 0 on a fresh
				// activity.
				if (item.id == selectedId)
					selectedIndex = i;

				galleryItems.add(item);
			}
		}
	}

	private void loadImage() {
		// ivNone stands in for the whole pager when there is nothing to page through.
		if (galleryItems.size() == 0) {
			ivNone.setVisibility(View.VISIBLE);
			return;
		}
		ivNone.setVisibility(View.GONE);

		galleryPager.setAdapter(new GalleryViewsAdapter(this, galleryItems, onClickListener));
		galleryPager.setCurrentItem(selectedIndex);
	}

	/**
	 * Builds one page view per gallery item. instantiateItem returns the view itself as the page
	 * key, which is why isViewFromObject compares the two with equals.
	 */
	private class GalleryViewsAdapter extends PagerAdapter {
		Context context;
		List<GalleryItem> list;
		private View.OnClickListener clickListener;

		GalleryViewsAdapter(Context context, List<GalleryItem> list, View.OnClickListener clickListener) {
			this.context = context;
			this.list = list;
			this.clickListener = clickListener;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			View itemView = mInflater.inflate(R.layout.picture_view_item, container, false);

			GalleryItem item = null;
			// Guards against a position past the end of the list; such a page is still added, but
			// empty.
			if (list.size() > position)
				item = list.get(position);

			if (item != null) {
				final ImageViewTouch imageView = (ImageViewTouch) itemView.findViewById(R.id.imageView);
				final ImageView fakeImageView = (ImageView) itemView.findViewById(R.id.fakeImageView);
				final ImageView ivNone = (ImageView) itemView.findViewById(R.id.ivNone);
				final ProgressBar pbImageLoad = (ProgressBar) itemView.findViewById(R.id.pbImageLoad);

				imageView.setOnClickListener(this.clickListener);

				// The image is loaded into a hidden view and the bitmap is then handed to the zoomable view
				ImageLoader.getInstance().displayImage(
						VUtils.getImageUrl(imagesUrl, item.id, ""), fakeImageView,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								pbImageLoad.setVisibility(View.VISIBLE);
								super.onLoadingStarted(imageUri, view);
							}

							@Override
							public void onLoadingComplete(String imageUri,
														  View view, Bitmap loadedImage) {
								Log.v(TAG, "onLoadingComplete " + imageUri);
								imageView.setImageBitmapReset(loadedImage, 0, true);
								pbImageLoad.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
														View view, FailReason failReason) {
								// Shows this page's own placeholder, not the activity-level
								// ivNone, and clears the zoomable view.
								Log.v(TAG, "onLoadingFailed " + imageUri);
								ivNone.setVisibility(View.VISIBLE);
								pbImageLoad.setVisibility(View.GONE);
								imageView.setImageBitmapReset(null, 0, true);
							}
						});
			}
			container.addView(itemView, 0);
			return itemView;
		}
	}
}
