/*
 * Displays a gallery pager inside the app's fragment container, with labels under the current
 * image that open a profile screen or a company screen. onCreateView reads the selected image id
 * and an optional JSON image list from the fragment arguments. dataLoaded parses the list, and
 * loadImage attaches the pager adapter and fills the labels for the starting page. Tapping a
 * picture opens PictureViewActivity for a result, passing the same JSON, and onActivityResult
 * moves the pager to the page the user left there. createGalleryData builds JSON in the shape
 * dataLoaded reads, so callers can open the gallery for a given set of image ids.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.imagetouch.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.GalleryItem;

public class PictureViewFragment extends Fragment implements IFragmentMenu {

	public static final String TAG = "PictureViewFragment";
	/**
	 * Request code that onActivityResult matches to recognise the return from the full-screen
	 * activity.
	 */
	private static final int REQUEST_FULLSCREEN = 501;
	String imagesUrl;
	int selectedIndex = 0;
	List<GalleryItem> galleryItems = new ArrayList<>();
	ViewPager galleryPager;
	ImageView ivNone;
	TextView tvDescription, tvPlace;

	private static final String ARG_IMAGE_ID = "image_id";
	private static final String ARG_JSON_RESPONSE = "json_response";
	int selectedId;
	/**
	 * Keeps the parsed arguments so the full-screen activity can rebuild an identical list, which
	 * keeps page indexes in step between the two screens.
	 */
	JsonObject lastResponse = null;


	public PictureViewFragment() {
	}

	/**
	 * The values go into the arguments Bundle, which onCreateView reads. A null jsonResponse
	 * yields a one-image gallery.
	 */
	public static PictureViewFragment newInstance(int imageId, String jsonResponse) {
		PictureViewFragment fragment = new PictureViewFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_IMAGE_ID, imageId);
		args.putString(ARG_JSON_RESPONSE, jsonResponse);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getName() {
		return "Галерея";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Clears any views the container already holds before this layout is inflated for it.
		container.removeAllViews();

		final View view = inflater.inflate(
				R.layout.picture_view_layout, container,
				false);

		selectedId = getArguments().getInt(ARG_IMAGE_ID);
		String jsonArg = getArguments().getString(ARG_JSON_RESPONSE);
		JsonObject json = null;

		if (jsonArg != null) {
			json = new JsonParser().parse(jsonArg).getAsJsonObject();
		}

		imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_images_url", "");

		galleryPager = (ViewPager) view.findViewById(R.id.galleryPager);
		ivNone = (ImageView) view.findViewById(R.id.ivNone);
		tvDescription = (TextView) view.findViewById(R.id.tvDescription);
		tvPlace = (TextView) view.findViewById(R.id.tvPlace);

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
					// The labels are refilled from the item at the new position on every page
					// change.
					viewDescription(position);
				}
			});

		tvPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag is the page position set by viewDescription, so it names the item whose
				// place is shown.
				int pos = (int) v.getTag();
				GalleryItem item = galleryItems.get(pos);

				getFragmentManager().beginTransaction()
					.replace(R.id.container, CompanyFragment.newInstance(
						item.placeId, 0))
					.addToBackStack(null).commit();
			}
		});

		tvDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int pos = (int) v.getTag();
				GalleryItem item = galleryItems.get(pos);
				// Without a user id the label can only be showing the title, so the tap does
				// nothing.
				if (item.userId > 0) {
					getFragmentManager().beginTransaction()
						.replace(R.id.container, ProfileFragment.newInstance(item.userId)).addToBackStack(null)
						.commit();
				}
			}
		});

		dataLoaded(json);
		loadImage();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen may rotate while the gallery is visible; onPause locks it back to portrait on
		// leaving.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Uses the pager's current page, since this class keeps no selected index of its own
			// after loading.
			GalleryItem item = galleryItems.get(galleryPager.getCurrentItem());

			Intent intent = new Intent(getActivity(), PictureViewActivity.class);
			intent.putExtra("imageId", item.id);
			// When there is no parsed JSON, the null extra makes the activity show only the given
			// image id.
			intent.putExtra("jsonArg", lastResponse != null ? lastResponse.toString() : null);
			// The request is started through the hosting activity, so the result is delivered
			// there first.
			getActivity().startActivityForResult(intent, REQUEST_FULLSCREEN);
		}
	};

	/**
	 * Parses the same way as the full-screen activity, and stores the JSON in lastResponse before
	 * rebuilding the list.
	 */
	private void dataLoaded(JsonObject json) {

		lastResponse = json;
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
				item.userId = jia.has("UserId") ? jia.get("UserId").getAsInt()
						: 0;
				item.userName = jia.has("UserName") ? jia.get("UserName").getAsString()
						: "";
				item.placeId = jia.has("PlaceId") ? jia.get("PlaceId").getAsInt()
						: 0;
				item.placeName = jia.has("PlaceName") ? jia.get("PlaceName").getAsString()
						: "";

				// Example: ids 10, 20 and 30 with selectedId 30 give selectedIndex 2. When nothing
				// matches, the field keeps its earlier value.
				if (item.id == selectedId)
					selectedIndex = i;

				galleryItems.add(item);
			}
		}
	}

	/**
	 * The place label appears only for a positive placeId. The description label shows the user
	 * name when userId is positive, otherwise the title, and is hidden when the title is empty.
	 * The one-item list built without JSON has a null title, so both labels are hidden.
	 */
	private void viewDescription(int position) {
		if (galleryItems.size() == 0) return;

		GalleryItem item = galleryItems.get(position);

		if (item.placeId > 0) {
			tvPlace.setText(item.placeName);
			tvPlace.setVisibility(View.VISIBLE);
		} else {
			tvPlace.setVisibility(View.GONE);
		}

		if (item.userId > 0) {
			tvDescription.setText(item.userName);
			tvDescription.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(item.title)) {
			tvDescription.setText(item.title);
			tvDescription.setVisibility(View.VISIBLE);
		} else {
			tvDescription.setVisibility(View.GONE);
		}

		tvPlace.setTag(position);
		tvDescription.setTag(position);
	}

	private void loadImage() {
		if (galleryItems.size() == 0) {
			ivNone.setVisibility(View.VISIBLE);
			return;
		}
		ivNone.setVisibility(View.GONE);

		galleryPager.setAdapter(new GalleryViewsAdapter(getActivity(), galleryItems, onClickListener));
		galleryPager.setCurrentItem(selectedIndex);
		// ViewPager fires onPageSelected only when the page actually changes, so a start index of
		// 0 on a new adapter gets no callback. The labels for the start page are therefore filled
		// here.
		viewDescription(selectedIndex);
	}

	/**
	 * Builds pages the same way as the full-screen activity; here a tap on the picture runs
	 * onClickListener, which opens that activity.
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
							Log.v(TAG, "onLoadingFailed " + imageUri);
							// Shows this page's own placeholder, not the fragment-level ivNone,
							// and clears the zoomable view.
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

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public boolean doSearch(String query) {
		return false;
	}

	/**
	 * Builds the JSON that dataLoaded parses. Example: placeId 5, placeName "Cafe" and ids 7 and 8
	 * give
	 * {"Images":[{"ImageId":7,"Description":"","PlaceId":5,"PlaceName":"Cafe"},{"ImageId":8,...}]}.
	 * With placeId 0 the place keys are left out, so parsed items get placeId 0 and show no place
	 * label. With no ids the array is empty, and loadImage shows ivNone.
	 */
	public static String createGalleryData(int placeId, String placeName, Integer... newIds) {
		JsonArray jaGal = new JsonArray();
		for (Integer id : newIds) {
			JsonObject joGal = new JsonObject();
			joGal.addProperty("ImageId", id);
			joGal.addProperty("Description", "");
			if (placeId > 0) {
				joGal.addProperty("PlaceId", placeId);
				joGal.addProperty("PlaceName", placeName);
			}
			jaGal.add(joGal);
		}

		JsonObject joGal = new JsonObject();
		joGal.add("Images", jaGal);

		return joGal.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

		// Only a RESULT_OK from the full-screen request moves the pager. The returned index fits
		// this pager because both screens built their lists from the same JSON.
		if (requestCode == REQUEST_FULLSCREEN && resultCode == Activity.RESULT_OK)
			if (data != null)
				galleryPager.setCurrentItem(data.getIntExtra("selectedIndex", 0));

		super.onActivityResult(requestCode, resultCode, data);
	}
}
