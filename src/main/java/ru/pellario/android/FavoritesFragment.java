/*
 * Shows the signed-in user's favourite events and companies in a swipe-to-refresh list, with a
 * popup filter offering all, companies or events. A load first sends the favorites request.
 * dataLoaded turns its events into EventItem rows and collects the ids of company entries; when
 * there are any, loadCompanyInfos fetches those companies and appends them before setupData binds
 * the list to a new FavoriteAdapter. tempFavoriteList holds the list being built and favoriteList
 * the one on screen, so clicks and deletions index the data actually shown. Deleting an entry asks
 * for confirmation, calls the server, then reloads.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.callback.CompletedCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.EventItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FavoritesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, IFragmentAction {

	public static final String TAG = "FavoritesFragment";
	VApplication app;
	SwipeRefreshLayout swipeRefreshLayout;
	ListView lvFavorite;
	ProgressBar pbLoading;
	View emptyHeaderView;
	View authLayout;
	ImageView menu;

	/**
	 * dataLoaded builds events when this passes checkBits for 32 and companies when it passes for
	 * 16. The popup only ever stores 48 (32 + 16), 16 or 32, and the value is saved under
	 * pref_filter_favorite.
	 */
	int filterFlag;
	/**
	 * Copy of filterFlag taken when the popup opens; on dismiss a different value means another
	 * filter was picked and a reload is due.
	 */
	private int tempFilterFlag;
	/**
	 * True only for the first QuickAction built and cleared right after, so popups rebuilt when
	 * the view is recreated get false.
	 */
	boolean animate = true;

	/**
	 * The list held by the current adapter; clickListener indexes it with the adapter position
	 * stored in each row's tag, so it must stay the adapter's list.
	 */
	List<Object> favoriteList = new ArrayList<>();
	/**
	 * List built by the latest load; it becomes favoriteList only in setupData.
	 */
	List<Object> tempFavoriteList = new ArrayList<>();
	JsonObject lastResponse = null;

	public static Fragment newInstance() {
		return new FavoritesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		View view = inflater.inflate(R.layout.favorite_list_layout, container, false);

		app = (VApplication) getActivity().getApplication();
		// The default of 48 shows both events and companies until the user picks a filter.
		filterFlag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_filter_favorite", 48);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlFavorite);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		lvFavorite = (ListView)view.findViewById(R.id.lvFavorite);
		pbLoading = (ProgressBar)view.findViewById(R.id.pbLoading);
		emptyHeaderView = inflater.inflate(R.layout.empty_favorites_view, null, false);
		authLayout = view.findViewById(R.id.authLayout);
		TextView authLabel = (TextView)view.findViewById(R.id.authLabel);
		View authButton = view.findViewById(R.id.authButton);

		// The footer here and the empty-state header in setupData are added as not selectable, so
		// onItemClick never receives their null data items.
		lvFavorite.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
		lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				// getItemAtPosition goes through the ListView's header-aware adapter, so i can be
				// used as is even while the empty header is shown.
				Object item = parent.getItemAtPosition(i);
				if (item.getClass() == EventItem.class) {
					EventItem eventItem = (EventItem) item;
					// Detail screens replace this fragment on the back stack, so Back returns here
					// and onCreateView and onResume run again, rebuilding the popup and reloading
					// the list.
					getFragmentManager().beginTransaction()
							.replace(R.id.container, EventFragment.newInstance(eventItem.getCategory(), eventItem.getID(), eventItem.getName(), 0))
							.addToBackStack(null)
							.commit();
				} else if (item.getClass() == CompanyItem.class) {
					CompanyItem companyItem = (CompanyItem) item;
					getFragmentManager().beginTransaction()
							.replace(R.id.container, CompanyFragment.newInstance(companyItem.getId(), 0))
							.addToBackStack(null)
							.commit();
				}
			}
		});

		authLabel.setText(R.string.auth_favorite);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.container, AuthFragment.newInstance())
						.addToBackStack(null)
						.commit();
			}
		});

		// btnMain is looked up in the surrounding layout; when it is not found, initializeAction
		// returns at once and no filter popup exists.
		initializeAction((ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain));

		return view;
	}

	@Override
	public void initializeAction(ImageView menu) {
		if (menu == null) return;
		this.menu = menu;
		this.menu.setVisibility(View.VISIBLE);
		QuickAction qa = new QuickAction(getActivity(), this.menu, R.drawable.ic_round_button_ok, R.drawable.ic_round_button, animate);
		animate = false;

		// The click listener looks items up and switches on these same drawable ids. Initial
		// selection mirrors the stored flag: All when it passes checkBits for 48, Companies when
		// it fails for 32 (no events), Events when it fails for 16 (no companies).
		qa.addActionItem(new ActionItem(
				R.drawable.ic_sort_rating_active, // Normal Icon
				"Все",                            // Normal Title
				R.drawable.ic_sort_rating_active,
				R.drawable.ic_sort_rating_disable,
				false,
				VUtils.checkBits(filterFlag, 48)));

		qa.addActionItem(new ActionItem(
				R.drawable.ic_sort_name_active,
				"Компании",
				R.drawable.ic_sort_name_active,
				R.drawable.ic_sort_name_disable,
				false,
				!VUtils.checkBits(filterFlag, 32)));

		qa.addActionItem(new ActionItem(
				R.drawable.ic_sort_event_active,
				"События",
				R.drawable.ic_sort_event_active,
				R.drawable.ic_sort_event_disable,
				false,
				!VUtils.checkBits(filterFlag, 16)));

		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int position, int actionId) {
				ActionItem itemAll = source.getActionItemById(R.drawable.ic_sort_rating_active);
				ActionItem itemByName = source.getActionItemById(R.drawable.ic_sort_name_active);
				ActionItem itemByDate = source.getActionItemById(R.drawable.ic_sort_event_active);
				// The tapped item is selected first; each case then clears the other two, with
				// null checks in case an item is not found.
				source.getActionItemById(actionId).setSelected(true);

				switch (actionId) {
					case R.drawable.ic_sort_rating_active:
						filterFlag = 48;
						if (itemByName != null) itemByName.setSelected(false);
						if (itemByDate != null) itemByDate.setSelected(false);
						break;

					case R.drawable.ic_sort_name_active:
						// Companies stores 16 and Events stores 32, the bits dataLoaded tests, so
						// tapping Events sets 32 and only events are built on the next load.
						filterFlag = 16;
						if (itemAll != null) itemAll.setSelected(false);
						if (itemByDate != null) itemByDate.setSelected(false);
						break;

					case R.drawable.ic_sort_event_active:
						filterFlag = 32;
						if (itemByName != null) itemByName.setSelected(false);
						if (itemAll != null) itemAll.setSelected(false);
						break;
				}

				// The popup is closed right after a pick; whether to reload is decided by the
				// dismiss listener, not here.
				source.onDismiss();
			}
		});

		qa.setOnShowListener(new QuickAction.OnShowListener() {
			@Override
			public void onShow() {
				// Taken on every show, so reopening the popup and picking the filter already in
				// use causes no reload.
				tempFilterFlag = filterFlag;
			}
		});

		qa.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				Log.v(TAG, "onDismiss " + (filterFlag != tempFilterFlag));
				// Only a changed filter reloads: for example 48 on show and 32 on dismiss saves 32
				// and refreshes, while picking the same filter does nothing. The list stays
				// disabled until setupData or an onError handler enables it again.
				if (filterFlag != tempFilterFlag) {
					pbLoading.setVisibility(View.VISIBLE);
					lvFavorite.setEnabled(false);
					PreferenceManager.getDefaultSharedPreferences(getActivity())
							.edit()
							.putInt("pref_filter_favorite", filterFlag)
							.apply();
					onRefresh();
				}
			}
		});

		// Hidden while logged out, since there is nothing to filter; onResume repeats this check
		// whenever the fragment resumes.
		if (!app.isUserLoggedIn()) {
			this.menu.setVisibility(View.GONE);
		} else {
			this.menu.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to the fragment, so logging in on the auth screen and coming back
		// loads the list. The logged-out branch drops the adapter so no old rows stay visible
		// under the auth prompt.
		if (!app.isUserLoggedIn()) {
			if (menu != null) menu.setVisibility(View.GONE);
			pbLoading.setVisibility(View.GONE);
			authLayout.setVisibility(View.VISIBLE);
			lvFavorite.setAdapter(null);
		} else {
			if (menu != null) menu.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.VISIBLE);
			authLayout.setVisibility(View.GONE);
			// Loads directly, without onRefresh's one-second delay or the swipe spinner; pbLoading
			// shows progress instead.
			refreshInternal();
		}
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "Избранное";
	}

	@Override
	public boolean doSearch(String text) {
		return false;
	}

	@Override
	public void onRefresh() {
		// Проводим задачи по обновлению
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The spinner is switched on here because this method is also called from the
				// filter popup and after a delete, not only from a swipe gesture.
				swipeRefreshLayout.setRefreshing(true);
				// refreshInternal only sends the request, so the swipe spinner is cleared when the
				// list is shown or the request fails.
				refreshInternal();
			}
		}, 1000);
	}

	private void refreshInternal() {
		// The favorites call carries only the current city as a parameter; identity and platform
		// fields come from getAuthId and getPlatform.
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "favorites");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parameters);
				request.addProperty("ApplicationType", 0);

				return request;
			}

			@Override
			public void onCompleted(JsonObject response) {
				// Responses that arrive after the fragment has been detached are dropped, as
				// getActivity then returns null.
				if (getActivity() == null) return;
				dataLoaded(response);
			}

			@Override
			public void onError(String errorMessage) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				// On failure the list is enabled again and both progress indicators are cleared,
				// while the rows shown before stay in place.
				lvFavorite.setEnabled(true);
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void dataLoaded(JsonObject response) {
		lastResponse = response;
		if (getActivity() == null) return;

		JsonObject companyItem;
		JsonObject eventItem;

		JsonArray events = response.get("Events").getAsJsonArray();
		JsonArray favorites = response.get("Favorites").getAsJsonArray();

		// A fresh list is built, so the list currently bound to the adapter (see favoriteList) is
		// left untouched until setupData.
		tempFavoriteList = new ArrayList<>();

		// Events are built only when the flag passes checkBits for 32; each category name is
		// looked up locally with SqlHelper from the numeric Type.
		if (VUtils.checkBits(filterFlag, 32)) {
			for (int i = 0; i < events.size(); i++) {
				// Checked on every item because getActivity is needed for the category lookup
				// below.
				if (getActivity() == null) return;

				eventItem = events.get(i).getAsJsonObject();
				EventItem item = new EventItem();
				item.setID(eventItem.get("Id").getAsInt());
				item.setDate(eventItem.get("Date").getAsString());
				item.setName(eventItem.get("Name").getAsString());
				item.setImageID(eventItem.get("ImageId").getAsInt());
				item.setCategory(eventItem.get("Type").getAsInt());
				item.setCategoryName(SqlHelper.getEventCategories(getActivity(), item.getCategory()));
				item.setGenre(eventItem.get("Genres").getAsString());
				item.setPlaceName(eventItem.get("PlaceName").getAsString());
				item.setShortText(eventItem.get("ShortText").getAsString());
				item.setShowTime(eventItem.get("ShowTime").getAsString());
				tempFavoriteList.add(item);
			}
		}

		if (VUtils.checkBits(filterFlag, 16)) {
			// 0 - This is a company
			List<Integer> companyIds = new ArrayList<>();

			// Only ids are collected here and entries of any other FavoriteType are skipped; the
			// full company data comes from a second request.
			for (int i = 0; i < favorites.size(); i++) {
				if (getActivity() == null) return;

				companyItem = favorites.get(i).getAsJsonObject();
				int id = companyItem.get("Id").getAsInt();
				int t = companyItem.get("FavoriteType").getAsInt();
				if (t == 0) companyIds.add(id);
			}

			// With at least one company id, the second request finishes the load and calls
			// setupData itself. Otherwise, as with filter 32 or no company favourites, the list is
			// shown at once.
			if (companyIds.size() > 0) {
				loadCompanyInfos(companyIds);
				return;
			}
		}

		setupData();
	}

	/**
	 * Requests company details for exactly the favourite ids, passed with ';' as the separator in
	 * the cmplist parameter.
	 */
	private void loadCompanyInfos(final List<Integer> ids) {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			// The list this load's dataLoaded built; a later load builds its own.
			final List<Object> loadedList = tempFavoriteList;

			@Override
			public JsonObject getRequest() {
				GeoPoint geoPoint = VApplication.getLocation();
				JsonArray parameters = new JsonArray();
				parameters.add(new JsonPrimitive("catlist:"));
				parameters.add(new JsonPrimitive("cmplist:" + VUtils.joinArrayToString(ids.toArray(), ";")));
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				// Without a known location, lat:0 and lon:0 are still sent.
				if (geoPoint != null) {
					parameters.add(new JsonPrimitive("lat:" + geoPoint.getLat()));
					parameters.add(new JsonPrimitive("lon:" + geoPoint.getLon()));
				} else {
					parameters.add(new JsonPrimitive("lat:0"));
					parameters.add(new JsonPrimitive("lon:0"));
				}
				parameters.add(new JsonPrimitive("name_like:"));
				parameters.add(new JsonPrimitive("add_routine:0"));
				parameters.add(new JsonPrimitive("filter:WithLocation"));
				parameters.add(new JsonPrimitive("limit:1000"));
				parameters.add(new JsonPrimitive("page:0"));
				parameters.add(new JsonPrimitive("sort:Name"));
				parameters.add(new JsonPrimitive("addcase:0"));
				parameters.add(new JsonPrimitive("casecity:0"));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "companylistv3");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parameters);
				request.addProperty("ApplicationType", 0);

				return request;
			}

			@Override
			protected void onPrepare(JsonObject response) throws Exception {
				JsonArray companyList = response.get("CompanyList").getAsJsonArray();
				response.get("NetCompanyList").getAsJsonArray(); //не используется

				// Companies are appended after any events already in loadedList, so events
				// always come first.
				for (int i = 0; i < companyList.size(); i++) {
					JsonObject companyItem = companyList.get(i).getAsJsonObject();

					// Appending stops if the fragment is detached while parsing, so loadedList may
					// hold only part of the companies.
					if (getActivity() == null) return;
					final CompanyItem item = new CompanyItem(companyItem);
					loadedList.add(item);
				}
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (getActivity() == null) return;
				// setupData reads tempFavoriteList, so this load's own list is assigned back to it
				// first.
				tempFavoriteList = loadedList;
				setupData();
			}

			@Override
			public void onError(String errorMessage) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				// On failure the events already collected are still shown, along with any
				// companies onPrepare managed to add.
				tempFavoriteList = loadedList;
				setupData();
			}

			@Override
			protected boolean needPrepare() {
				return true;
			}
		});
	}

	private void setupData() {
		// The empty-state header is added only when the list has no header yet and is removed as
		// soon as there are rows; both steps come before setAdapter below.
		if (tempFavoriteList.size() > 0) {
			lvFavorite.removeHeaderView(emptyHeaderView);
		} else if (lvFavorite.getHeaderViewsCount() == 0) {
			lvFavorite.addHeaderView(emptyHeaderView, null, false);
		}
		if (getActivity() == null) return;
		// From here favoriteList and the new adapter hold the same list, which clickListener
		// relies on.
		favoriteList = tempFavoriteList;
		lvFavorite.setEnabled(true);
		lvFavorite.setAdapter(new FavoriteAdapter(getActivity(), favoriteList));
		pbLoading.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);
	}

	private class FavoriteAdapter extends ArrayAdapter<Object> {
		private String imagesUrl;

		FavoriteAdapter(Context context, List<Object> list) {
			super(context, 0, list);
			// Read once per adapter, so once per setupData.
			imagesUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_images_url", "");
		}

		@Override @NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view;
			Object item = getItem(position);

			// convertView is never reused: every call inflates a new row. Null items and items of
			// any other class get the empty row layout.
			if (item == null) view = View.inflate(getContext(), R.layout.empty_list_view, null);
			else if (item.getClass() == EventItem.class) {
				view = View.inflate(getContext(), R.layout.event_item, null);
				final EventItem eventItem = (EventItem)item;

				ImageView ivPhoto = (ImageView)view.findViewById(R.id.ivPhoto);
				TextView tvEventName = (TextView)view.findViewById(R.id.tvEventName);
				TextView tvDateTime = (TextView)view.findViewById(R.id.tvDateTime);
				TextView tvEventText = (TextView)view.findViewById(R.id.tvEventText);
				TextView tvEventGenre = (TextView)view.findViewById(R.id.tvEventGenre);
				TextView tvCategoryName = (TextView)view.findViewById(R.id.tvCategoryName);
				ImageView ivDelete = (ImageView)view.findViewById(R.id.ivDelete);

				tvEventName.setText(eventItem.getName());
				tvDateTime.setText(eventItem.getShowTime());
				tvEventText.setText(eventItem.getShortText());
				tvEventGenre.setText(eventItem.getGenre());
				tvCategoryName.setText(eventItem.getCategoryName());
				ivDelete.setVisibility(View.VISIBLE);
				// Stores the adapter position; clickListener reads it back to find the item in
				// favoriteList.
				ivDelete.setTag(position);
				ivDelete.setOnClickListener(clickListener);

				if (eventItem.getImageID() > 0) {
					ivPhoto.setVisibility(View.VISIBLE);
					// Any pending load into this ImageView is cancelled before a new one starts;
					// events without a positive image id hide the photo.
					ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
					ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, eventItem.getImageID(), ImgSize.SSlider), ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
				} else {
					ivPhoto.setVisibility(View.GONE);
				}
			}
			else if (item.getClass() == CompanyItem.class) {
				view = View.inflate(getContext(), R.layout.nearby_item, null);
				final CompanyItem companyItem = (CompanyItem)item;

				TextView tvCompanyName = (TextView)view.findViewById(R.id.tvCompanyName);
				TextView tvAddress = (TextView)view.findViewById(R.id.tvAddress);
				TextView tvDistance = (TextView)view.findViewById(R.id.tvDistance);
				TextView tvCategoryName = (TextView)view.findViewById(R.id.tvCategoryName);
				ImageView ivInfo = (ImageView)view.findViewById(R.id.ivInfo);

				// A company with a rank above 0 gets a tinted background, a crown icon and the
				// brown map pin; a colour of 0 clears the background for the others.
				view.setBackgroundColor(companyItem.getRank() > 0 ? 0x40FFCB00 : 0);
				tvCompanyName.setText(companyItem.getName());
				tvCompanyName.setCompoundDrawablesWithIntrinsicBounds(companyItem.getRank() > 0 ? R.drawable.ic_crown : 0, 0, 0, 0);

				if (companyItem.getAddress() != null && companyItem.getAddress().length() > 0) {
					tvAddress.setVisibility(View.VISIBLE);
					tvAddress.setText(companyItem.getAddress());
				} else {
					tvAddress.setVisibility(View.GONE);
				}

				// A distance value of -1.0 marks an unknown distance, and the distance text is
				// then hidden.
				if (companyItem.getDistanceVal() == -1.0) tvDistance.setVisibility(View.GONE);
				else {
					tvDistance.setVisibility(View.VISIBLE);
					tvDistance.setText(companyItem.getDistance());
				}

				tvDistance.setCompoundDrawablesWithIntrinsicBounds(companyItem.getRank() > 0 ? R.drawable.map_pin2_brown : R.drawable.map_pin2_dark, 0, 0, 0);
				tvCategoryName.setText(companyItem.getSearchTreeName());
				ivInfo.setImageResource(R.drawable.ic_drop_cell);
				ivInfo.setTag(position);
				ivInfo.setOnClickListener(clickListener);
			}
			else view = View.inflate(getContext(), R.layout.empty_list_view, null);

			return view;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the adapter position set in getView, which does not count header rows,
			// so it indexes favoriteList directly.
			int i = (int)v.getTag();
			Object item = favoriteList.get(i);
			int id = 0;

			if (item.getClass() == EventItem.class) id = ((EventItem)item).getID();
			else if (item.getClass() == CompanyItem.class) id = ((CompanyItem)item).getId();

			// Only a positive id opens the confirmation; the item's toString supplies the name
			// shown in the dialog.
			if (id > 0) doDeleteFavorite(id, item.toString());
		}
	};

	private void doDeleteFavorite(final int id, String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		builder.setMessage(getString(R.string.do_delete, name));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFavorite(id);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void deleteFavorite(final int id) {
		// Once the server call completes, the favourite is also removed from local storage and the
		// list reloads, whether or not an Exception is passed.
		VAPIServer.favoriteRemove(getActivity(), id, new CompletedCallback() {
			@Override
			public void onCompleted(Exception e) {
				SqlHelper.removeFavorites(getActivity(), id);
				onRefresh();
			}
		});
	}
}
