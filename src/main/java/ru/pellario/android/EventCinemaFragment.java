/*
 * Shows the cinema section: a swipe-to-refresh list with a recommendations slider as its header
 * and three fixed category rows below it. onCreateView builds the views, then either replays the
 * cached lastResponse or calls refreshInternal. Unless the device was offline when the view was
 * made, refreshInternal asks the events_v2 API for the best items. dataLoaded turns the reply's
 * Best array into EventItem objects for SliderAdapter and installs the category adapter. Taps on
 * category rows and on slides replace this fragment in R.id.container and push it onto the back
 * stack.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.pellario.android.adapters.CategoriesAdapter;
import ru.pellario.android.adapters.SliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.entity.Category;
import ru.pellario.android.entity.EventItem;

public class EventCinemaFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, OnItemInfoListener, IFragmentMenu {
	public static final String TAG = "EventCinemaFragment";
	VApplication app;
	ListView lvCategories;
	ViewPager vpRecomended;
	CirclePageIndicator recomendedIndicator;
	ProgressBar pbLoading;
	SwipeRefreshLayout swipeRefreshLayout;
	TextView tvHeaderLabel;
	/**
	 * Base URL for slide images, read from the pref_images_url preference each time the view is
	 * created; it is an empty string when the preference is unset.
	 */
	String imagesUrl;
	/**
	 * Read once per onCreateView and branched on in refreshInternal, so a connection lost later is
	 * not noticed until the view is rebuilt.
	 */
	boolean isOffline = false;
	/**
	 * Last reply passed to dataLoaded. It lives on the fragment instance, not the view, so a
	 * rebuilt view reuses it without a request; only a later reply replaces it.
	 */
	JsonObject lastResponse = null;

	public static Fragment newInstance() {
		Fragment fragment = new EventCinemaFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears whatever the container holds before inflating; this needs a non-null container,
		// so the fragment must be placed into a view container.
		container.removeAllViews();
		View v = inflater
				.inflate(R.layout.event_and_category_layout, container, false);

		
		app = (VApplication) getActivity().getApplication();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		imagesUrl = preferences.getString("pref_images_url", "");

		isOffline = VApplication.isOffline(getActivity());

		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swlCategory);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
				R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		lvCategories = (ListView) v.findViewById(R.id.lvCategories);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		// The header is inflated with no parent and added as a ListView header, so it takes list
		// position 0 and the category rows start at position 1.
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.recomended_header, null);
		tvHeaderLabel = (TextView) header.findViewById(R.id.tvLabel);
		
		this.recomendedIndicator = (CirclePageIndicator) header.findViewById(R.id.recomendedIndicator);
		this.vpRecomended = (ViewPager) header.findViewById(R.id.vpRecomended);
		tvHeaderLabel.setText("Рекомендуем к просмотру:");
		lvCategories.addHeaderView(header);
		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count the header: 1, 2 and 3 are the three category rows in the order
				// they are given to CategoriesAdapter. A tap on the header at 0 matches no branch
				// and does nothing.
				if (position == 1) {
					// Positions 1 and 3 return early when checkOffline reports offline; position 2
					// opens the company list without that check.
					if(VApplication.checkOffline(getActivity()))
						return;
					Fragment fragment = EventsListFragment.newInstance(EventsListFragment.TYPE_CINEMA);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.container, fragment)
							.addToBackStack(null).commit();
				}
				else if (position == 2) {
					Fragment fragment = CompanyListFragment.newInstance(8, getString(R.string.cinema));
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.container, fragment)
							.addToBackStack(null).commit();
				}
				else if (position == 3) {
					if(VApplication.checkOffline(getActivity()))
						return;
					// Same list type as position 1, with the extra arguments 3, false and a null
					// query; doSearch uses this overload with 24 and the search text.
					Fragment fragment = EventsListFragment.newInstance(EventsListFragment.TYPE_CINEMA, 3, false, null);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.container, fragment)
							.addToBackStack(null).commit();
				}
			}
		});
		// A cached reply is shown straight away, so coming back to this fragment from the back
		// stack shows the previous data without a request.
		if (lastResponse != null)
			dataLoaded(lastResponse);
		else
			refreshInternal();
		return v;
	}
	
	@Override
	public void onRefresh() {
		// The refresh starts one second after the swipe. The spinner is cleared when the data is
		// shown or the request fails.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				refreshInternal();
			}
		}, 1000);
	}
	
	private void refreshInternal() {
		// Offline mode sends no request: the slider, indicator, label, progress bar and swipe
		// spinner are hidden or stopped, only the fixed categories are shown, and lastResponse is
		// left unchanged.
		if(isOffline) {
			vpRecomended.setVisibility(View.GONE);
			recomendedIndicator.setVisibility(View.GONE);
			pbLoading.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			tvHeaderLabel.setVisibility(View.GONE);
			lvCategories.setAdapter(new CategoriesAdapter(getActivity(),
					Arrays.asList(new Category[] { new Category(0, "Все фильмы"),
							new Category(0, "Кинотеатры"),
							new Category(0, "Ближайшие 3 часа") }), null));
		} else {
			VAPIServer.request(new AsyncConnectCallback(getActivity()) {
	
				@Override
				public JsonObject getRequest() {
					// Parameters are sent as key:value strings. from_date is the current time
					// formatted by VUtils.calendarToString, and city is the application's current
					// city id.
					JsonArray params = new JsonArray();
	
					params.add(new JsonPrimitive("types:1"));
					params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
					params.add(new JsonPrimitive("from_date:"
							+ VUtils.calendarToString(Calendar.getInstance())));
					params.add(new JsonPrimitive("hours_count:24"));
					params.add(new JsonPrimitive("len:1"));
					params.add(new JsonPrimitive("load_best:1"));
	
					JsonObject request = new JsonObject();
					request.addProperty("IdAuth", getAuthId());
					request.addProperty("Request", "events_v2");
					request.addProperty("Platform", getPlatform());
					request.add("Parameters", params);
					request.addProperty("ApplicationType", 0);
	
					return request;
				}
	
				@Override
				public void onError(String result) {
					// The reply can arrive after the fragment is detached; with no activity there
					// is no context for the Toast, so the views are left as they are.
					if (getActivity() == null)
						return;
	
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
					pbLoading.setVisibility(View.GONE);
					swipeRefreshLayout.setRefreshing(false);
				}
	
				@Override
				public void onCompleted(JsonObject result) {
					if (getActivity() == null)
						return;
	
					swipeRefreshLayout.setRefreshing(false);
					dataLoaded(result);
	
				}
			});
		}
	}
	
	private void dataLoaded(JsonObject result) {
		// Cached before the detach check, so a reply that lands while detached is still shown by
		// the next onCreateView.
		lastResponse = result;
		if (getActivity() == null)
			return;
		
		// Expects a Best array whose entries each carry Id, Date, Name, ImageId and Type. Gson
		// returns null for a missing key, so an absent field makes the getter call on it throw.
		JsonArray arr = result.get("Best").getAsJsonArray();
		List<EventItem> offers = new ArrayList<EventItem>();
		for (int i = 0; i < arr.size(); i++) {
			// Checked on every pass because SqlHelper.getEventCategories uses the activity as its
			// context to turn the Type number into a category name.
			if (getActivity() == null)
				return;

			JsonObject object = arr.get(i).getAsJsonObject();
			EventItem offer = new EventItem();
			offer.setID(object.get("Id").getAsInt());
			offer.setDate(object.get("Date").getAsString());
			offer.setName(object.get("Name").getAsString());
			offer.setImageID(object.get("ImageId").getAsInt());
			offer.setCategory(object.get("Type").getAsInt());
			offer.setCategoryName(SqlHelper.getEventCategories(getActivity(),
					offer.getCategory()));
			offers.add(offer);
		}
		if (getActivity() == null)
			return;

		// An empty Best array hides the whole recommendation header. Otherwise the slider gets the
		// items and the indicator is bound to the pager so that it follows its pages.
		if (offers.size() > 0) {
			tvHeaderLabel.setVisibility(View.VISIBLE);
			vpRecomended.setVisibility(View.VISIBLE);
			recomendedIndicator.setVisibility(View.VISIBLE);
			vpRecomended.setAdapter(new SliderAdapter(getActivity(),
					offers, imagesUrl, this));
			this.recomendedIndicator.setViewPager(vpRecomended);
		}
		else {
			tvHeaderLabel.setVisibility(View.GONE);
			vpRecomended.setVisibility(View.GONE);
			recomendedIndicator.setVisibility(View.GONE);
		}
		// The same three rows as in the offline branch, so the position checks in the click
		// handler hold in both modes.
		lvCategories.setAdapter(new CategoriesAdapter(getActivity(),
				Arrays.asList(new Category[] { new Category(0, "Все фильмы"),
						new Category(0, "Кинотеатры"),
						new Category(0, "Ближайшие 3 часа") }), null));
		pbLoading.setVisibility(View.GONE);
	}

	@Override
	public void doItemInfo(Object obj) {
		Log.v(TAG, "object " + obj);
		EventItem eventItem = (EventItem) obj;
		Fragment fragment = EventFragment.newInstance(1, eventItem.getID(),
				eventItem.getName(), 0);
		getFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).addToBackStack(null)
				.commit();
	}

	@Override
	public String getTitle() {
		// The title comes from the event category lookup for id 1 rather than from a fixed string.
		return SqlHelper.getEventCategories(getActivity(), 1);
	}

	@Override
	public String getName() {
		return "Кино";
	}

	@Override
	public boolean doSearch(String query) {
		// Opens the cinema events list filtered by the query, with 24 as the second argument, and
		// returns true to report that the search was handled.
		Fragment fragment = EventsListFragment.newInstance(EventsListFragment.TYPE_CINEMA, 24, false, query);
		getFragmentManager().beginTransaction().replace(R.id.container, fragment)
		.addToBackStack(null).commit();
		return true;
	}
}
