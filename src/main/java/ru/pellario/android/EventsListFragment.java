/*
 * Shows a city's event listings from the API server as a list, with a swipeable header of
 * recommended events, blocks of showcase items mixed into the list, and an optional rate-the-app
 * entry. newInstance arguments set either an event type or a company id. onCreateView reads them,
 * builds the list with two headers and a footer, then reuses the existing objectsList or calls
 * refreshInternal. Filter menu items, the two filter dialogs, search and pull-to-refresh change
 * shared fields such as dayCount, hours, from_date, selectedTypes and filterString, then call
 * onRefresh to rerun the request. Parsed results go through dataLoaded(JsonObject), which may
 * fetch showcases once before dataLoaded() assembles the mixed list and updates the header and
 * empty-state views.
 */
package ru.pellario.android;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.pellario.android.adapters.EventsAdapter;
import ru.pellario.android.adapters.SliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.VoteAppListener;
import ru.pellario.android.entity.EventItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.GenreItem;
import ru.pellario.android.entity.SeanceItem;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.pellario.android.entity.SpecialItem;
import ru.pellario.android.entity.VoteAppItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Acts as the swipe-refresh listener and is passed as the item-info listener to both adapters, so
 * their taps come back to doItemInfo.
 */
public class EventsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnItemInfoListener, IFragmentMenu, IFragmentAction {
	public static final String TAG = "EventsListFragment";

	/**
	 * A typeId equal to this makes the manual filter open cinemaFilter, and makes onPrepare apply
	 * the 3D, IMAX and genre selections.
	 */
	public static final int TYPE_CINEMA = 1;
	
	private static final String ARG_TYPE = "type";
	private static final String ARG_COMPANY_ID = "company_id";
	private static final String ARG_HOURS = "hours";
	private static final String ARG_BEST = "best";
	private static final String ARG_FILTER = "filter";
	
	/**
	 * Only the first QuickAction built by this instance animates; initializeAction clears the
	 * flag, so later view recreations show the button without animation.
	 */
	boolean animate = true;
	
	/**
	 * Read from ARG_TYPE, so it is 0 when the fragment was created for a company. customFilter's
	 * button sets it to -1, which makes the request send the joined selectedTypes instead of a
	 * single type.
	 */
	int typeId = 0;
	int companyId = 0;
	/**
	 * Kept equal to dayCount * 24 wherever it changes; it is sent as hours_count only in the plain
	 * events request.
	 */
	int hours = 0;
	boolean loadBest;
	String filterString = null;
	
	String imagesUrl;
	
	ListView lvEvents;
	QuickAction quickAction;
	CirclePageIndicator recomendedIndicator;
	ViewPager vpRecomended;

	/**
	 * Backing list for EventsAdapter, mixing EventItem, ShowcasesItem and VoteAppItem objects. It
	 * outlives the view, so onCreateView rebuilds from it instead of reloading when it is not
	 * empty.
	 */
	List<Object> objectsList = new ArrayList<>();
	List<EventItem> eventsList = new ArrayList<>();
	List<ShowcaseListItem> showcaseList = new ArrayList<>();
	/**
	 * recomendedEvents is what the slider shows. tempRecomendedEvents is refilled while parsing
	 * and copied over only in dataLoaded(), so the slider's list is not touched during parsing.
	 */
	List<EventItem> recomendedEvents = new ArrayList<>();
	List<EventItem> tempRecomendedEvents = new ArrayList<>();
	
	/**
	 * Last slider page the user picked, restored with setViewPager whenever the header is rebuilt.
	 */
	int selectedPage = 0;
	/**
	 * Holds the drawable id of the chosen filter item, which also serves as its action id. The
	 * list click handler, parsing and the empty-state texts all branch on it.
	 */
	int selectedFilter = R.drawable.ic_afisha_filter_now;
	/**
	 * Offset in days from today chosen in either dialog's date gallery. Both dialogs and
	 * DatePickerAdapter's highlight share it.
	 */
	int selectedDate = 0;
	int dayCount;
	String from_date;
	
	/**
	 * Indexes of the category icons in customFilter. Index 0 is the all-events icon, and the click
	 * handler keeps it exclusive with the others. It is reset to the single typeId each time the
	 * view is created.
	 */
	List<Integer> selectedTypes = new ArrayList<>();
	
	/**
	 * These three selections affect results only when selectedFilter is the custom filter and
	 * typeId is TYPE_CINEMA.
	 */
	boolean selected3D = false;
	boolean selectedIMAX = false;
	List<Integer> selectedGenres = new ArrayList<>();

    View tvHeaderLabel;
    ProgressBar pbLoading;

	Menu menu;

	SwipeRefreshLayout swipeRefreshLayout;
	TextView tvEventsNotFound;
	TextView tvEventsClause;
	
	VApplication app;
	
	/**
	 * Shortcut for a 24-hour window that loads the best events and has no search text.
	 */
	public static Fragment newInstance(int type) {
		return newInstance(type, 24, true, null);
	}

	/**
	 * A negative type is stored as a company id instead: -15 puts company_id 15 and no type, so
	 * typeId later reads back as 0. Zero or positive values are stored as the type.
	 */
	public static Fragment newInstance(int type, int hours, boolean loadBest, String filter) {
		Fragment fragment = new EventsListFragment();
		Bundle args = new Bundle();
		if(type >= 0) {
			args.putInt(ARG_TYPE, type);
		} else {
			args.putInt(ARG_COMPANY_ID, Math.abs(type));
		}
		args.putInt(ARG_HOURS, hours);
		args.putBoolean(ARG_BEST, loadBest);
		args.putString(ARG_FILTER, filter);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Asks for onCreateOptionsMenu, whose stored menu is used by doSearch and the cancel item.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events_fragment_menu, menu);
		// Kept so doSearch and onOptionsItemSelected can find the search and cancel items later.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		  // Cancel collapses the search view and reruns the request without text through
		  // doSearch(null). doSearch shows the cancel item, so hiding it has to come after that
		  // call.
		  if (item.getItemId() == R.id.itCancel) {
			  MenuItem itemSearchMenuItem = menu.findItem(R.id.search);
			  itemSearchMenuItem.collapseActionView();
			  doSearch(null);
			  item.setVisible(false);
		  }
		  return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views the container already holds before this layout is inflated for it.
        container.removeAllViews();
		View rootView = inflater.inflate(R.layout.event_list, container, false);
		app = (VApplication) getActivity().getApplication();
		
		// getInt returns 0 for the key that newInstance did not put, so a company fragment gets
		// typeId 0 and a type fragment gets companyId 0.
		typeId = getArguments().getInt(ARG_TYPE);
		companyId = getArguments().getInt(ARG_COMPANY_ID);
		hours = getArguments().getInt(ARG_HOURS);
		loadBest = getArguments().getBoolean(ARG_BEST);
		filterString = getArguments().getString(ARG_FILTER);
		imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        // The first load covers one day from now, while hours still comes from the arguments (24
        // by default).
        dayCount = 1;
        from_date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
		selectedTypes.clear();
		selectedTypes.add(typeId);
		
		swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swlEvents);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);
		
		lvEvents = (ListView)rootView.findViewById(R.id.lvEvents);
		pbLoading = (ProgressBar)rootView.findViewById(R.id.pbLoading);
		
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.recomended_header, null);
		tvHeaderLabel = header.findViewById(R.id.tvLabel);
		recomendedIndicator = (CirclePageIndicator)header.findViewById(R.id.recomendedIndicator);
		vpRecomended = (ViewPager)header.findViewById(R.id.vpRecomended);
		View emptyHeader = LayoutInflater.from(getActivity()).inflate(R.layout.event_empty_header, null);
		tvEventsNotFound = (TextView)emptyHeader.findViewById(R.id.tvEventsNotFound);
		tvEventsClause = (TextView)emptyHeader.findViewById(R.id.tvEventsClause);
		// Header order matters: position 0 is the recommended header and position 1 the
		// empty-state header, which the item click listener depends on.
		lvEvents.addHeaderView(header);
		lvEvents.addHeaderView(emptyHeader);
		// The footer is added as not selectable, so taps on it do not reach the click listener.
		lvEvents.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
		
		lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the empty-state header widens the range one step: today becomes week (7
				// days, 168 hours), and week becomes month (30 days, 720 hours). With month it
				// falls through to the header check and does nothing. With weekend or custom,
				// neither branch runs, so only from_date is reset to now before the refresh.
				if(position == 1 && selectedFilter != R.drawable.ic_afisha_filter_month) {
					tvEventsNotFound.setVisibility(View.GONE);
					tvEventsClause.setVisibility(View.GONE);
					pbLoading.setVisibility(View.VISIBLE);
					lvEvents.setEnabled(false);
					quickAction.setSelected(false);
					if(selectedFilter == R.drawable.ic_afisha_filter_now) {
						selectedFilter = R.drawable.ic_afisha_filter_week;
						quickAction.getActionItemById(selectedFilter).setSelected(true);
                        dayCount = 7;
                        hours = dayCount * 24;
					} else if(selectedFilter == R.drawable.ic_afisha_filter_week) {
						selectedFilter = R.drawable.ic_afisha_filter_month;
						quickAction.getActionItemById(selectedFilter).setSelected(true);
                        dayCount = 30;
                        hours = dayCount * 24;
					}
                    from_date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
					onRefresh();
					return;
				} else if(position < lvEvents.getHeaderViewsCount()) {
					return;
				}
				
				// getItemAtPosition already accounts for the header views, so the raw position is
				// passed through.
				EventItem item = (EventItem)parent.getItemAtPosition(position);
				getFragmentManager().beginTransaction()
					.replace(R.id.container, EventFragment.newInstance(item.getCategory(), item.getID(), item.getName(), companyId))
					.addToBackStack(null)
					.commit();
			}
		});
		
		recomendedIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectedPage = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// The round main button is looked up from the container. initializeAction builds a new
		// QuickAction around it each time the view is created.
		ImageView imv = (ImageView)VUtils.findInCoordinatorLayout(container, R.id.btnMain);
		
		initializeAction(imv);
		
		// A non-empty objectsList means this instance still holds data from an earlier view, so
		// the adapter and slider are rebuilt without a network request.
		if(objectsList.size() > 0) {
			lvEvents.setAdapter(new EventsAdapter(getActivity(), objectsList, voteListener, this));
			if(recomendedEvents.size() > 0) {
				tvHeaderLabel.setVisibility(View.VISIBLE);
				vpRecomended.setVisibility(View.VISIBLE);
				recomendedIndicator.setVisibility(View.VISIBLE);
				vpRecomended.setAdapter(new SliderAdapter(getActivity(), recomendedEvents, imagesUrl, this));
				recomendedIndicator.setViewPager(vpRecomended, selectedPage);
			} else {
				tvHeaderLabel.setVisibility(View.GONE);
				vpRecomended.setVisibility(View.GONE);
				recomendedIndicator.setVisibility(View.GONE);
			}
			lvEvents.setEnabled(true);
			pbLoading.setVisibility(View.GONE);
		} else {
			refreshInternal();
		}	

		return rootView;
	}

	@Override
	public void initializeAction(final ImageView imv) {
		// With no button found, quickAction stays as it was and no filter menu is attached.
		if (imv == null) return;

		imv.setVisibility(View.VISIBLE);

		// The last argument animates the button only on the first call, since animate is cleared
		// straight after.
		quickAction = new QuickAction(getActivity(), imv, R.drawable.ic_round_button_ok, R.drawable.ic_round_button, animate);
		animate = false;

		ActionItem item;
		// Each item uses its drawable id as both action id and icon, and its final flag is
		// computed from selectedFilter so the current choice shows as selected after recreation.
		quickAction.addActionItem(item = new ActionItem(
				R.drawable.ic_afisha_filter_now,
				"Сегодня",
				R.drawable.ic_afisha_filter_now,
				R.drawable.ic_afisha_filter_now_disable,
				false,
				selectedFilter == R.drawable.ic_afisha_filter_now
		));

		quickAction.addActionItem(item = new ActionItem(
				R.drawable.ic_afisha_filter_week,
				"Неделя",
				R.drawable.ic_afisha_filter_week,
				R.drawable.ic_afisha_filter_week_disable,
				false,
				selectedFilter == R.drawable.ic_afisha_filter_week
		));

		quickAction.addActionItem(item = new ActionItem(
				R.drawable.ic_afisha_filter_month,
				"Месяц",
				R.drawable.ic_afisha_filter_month,
				R.drawable.ic_afisha_filter_month_disable,
				false,
				selectedFilter == R.drawable.ic_afisha_filter_month
		));

		quickAction.addActionItem(item = new ActionItem(
				R.drawable.ic_afisha_filter_weekend,
				"Выходные",
				R.drawable.ic_afisha_filter_weekend,
				R.drawable.ic_afisha_filter_weekend_disable,
				false,
				selectedFilter == R.drawable.ic_afisha_filter_weekend
		));

		quickAction.addActionItem(item = new ActionItem(
				R.drawable.ic_afisha_filter_custom,
				"Вручную",
				R.drawable.ic_afisha_filter_custom,
				R.drawable.ic_afisha_filter_custom_disable,
				false,
				selectedFilter == R.drawable.ic_afisha_filter_custom
		));

		//set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Stored before the switch, so choosing the custom item marks it selected as soon
				// as the dialog opens, before the user confirms.
				selectedFilter = actionId;

				//here we can filter which action item was clicked with pos or actionId parameter
					source.setSelected(false);
					source.getActionItem(pos).setSelected(true);

				switch (actionId) {
					// Each range case shows the spinner, disables the list, sets dayCount and
					// hours together, restarts from the current moment, then refreshes.
					case R.drawable.ic_afisha_filter_now:
						pbLoading.setVisibility(View.VISIBLE);
						lvEvents.setEnabled(false);
						dayCount = 1;
						hours = dayCount * 24;
						from_date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
						onRefresh();
						break;

					case R.drawable.ic_afisha_filter_week:
						pbLoading.setVisibility(View.VISIBLE);
						lvEvents.setEnabled(false);
						dayCount = 7;
						hours = dayCount * 24;
						from_date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
						onRefresh();
						break;

					case R.drawable.ic_afisha_filter_month:
						pbLoading.setVisibility(View.VISIBLE);
						lvEvents.setEnabled(false);
						dayCount = 30;
						hours = dayCount * 24;
						from_date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
						onRefresh();
						break;

					case R.drawable.ic_afisha_filter_custom:
						// Cinema lists get the format and genre dialog, and every other type gets
						// the category dialog.
						if (typeId == EventsListFragment.TYPE_CINEMA) {
							cinemaFilter();
						} else {
							customFilter();
						}
						break;

					case R.drawable.ic_afisha_filter_weekend:
						// Moves to Saturday within the calendar's current week at 00:00:01 and
						// covers two days. This from_date uses calendarToString's own format
						// rather than the explicit pattern used by the other cases.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 1);
						pbLoading.setVisibility(View.VISIBLE);
						lvEvents.setEnabled(false);
						dayCount = 2;
						hours = dayCount * 24;
						from_date = VUtils.calendarToString(cal);
						onRefresh();
						break;
				}
			}
		});
	}

    public void onRefresh() {
    	// new Handler() binds to the calling thread's Looper, and the callers here are UI
    	// callbacks, so after 1000 ms the spinner and request start on that same thread.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				// The refresh indicator is cleared when the list is shown or the request fails.
				refreshInternal();
			}
		}, 1000);
	}
	
	/**
	 * Empty or null text counts as no search, because refreshInternal checks it with
	 * TextUtils.isEmpty. Always returns true.
	 */
	public boolean doSearch(String searchTerms) {
		filterString = searchTerms;
		pbLoading.setVisibility(View.VISIBLE);
		lvEvents.setEnabled(false);
		onRefresh();
		
		menu.findItem(R.id.itCancel).setVisible(true);
		
		return true;
	}
	
	private void refreshInternal() {
		// Builds one of three requests by priority: search text first, then company, then plain
		// events. onPrepare fills eventsList and tempRecomendedEvents from the response, and
		// onCompleted hands over to dataLoaded.
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {

				JsonArray parameters = new JsonArray();
				// Each parameter is a "key:value" string. A search sends only text and category,
				// with no hours or best flag.
				if(!TextUtils.isEmpty(filterString)) {
					parameters.add(new JsonPrimitive("text:" + filterString));
					parameters.add(new JsonPrimitive("category:" + typeId));
				} else if(companyId > 0) {
					parameters.add(new JsonPrimitive("company:" + companyId));
				} else {
					// When typeId is -1, set by customFilter, the selected category indexes are
					// sent joined by VUtils.joinArrayToString instead of the single type.
					parameters.add(new JsonPrimitive("types:" + ((typeId == -1) ? VUtils.joinArrayToString(selectedTypes.toArray()) : typeId)));
					parameters.add(new JsonPrimitive("hours_count:" + hours));
					parameters.add(new JsonPrimitive("load_best:" + (loadBest ? 1 : 0)));
				}
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				parameters.add(new JsonPrimitive("from_date:" + from_date));
                // day_count is sent only with the company request.
                if (companyId > 0) {
                    parameters.add(new JsonPrimitive("day_count:" + dayCount));
                }
				parameters.add(new JsonPrimitive("len:120"));

				JsonObject obj = new JsonObject();
				obj.addProperty("IdAuth", getAuthId());
				obj.addProperty("Platform", getPlatform());
				
				// The request name follows the same priority as the parameters above, so both
				// checks must be changed together.
				if(!TextUtils.isEmpty(filterString)) {
					obj.addProperty("Request", "searchevents_v1");
				} else if(companyId > 0) {
					obj.addProperty("Request", "eventsbycompany");
				} else {
					obj.addProperty("Request", "events_v2");
				}
				
				obj.add("Parameters", parameters);
				obj.addProperty("ApplicationType", 0);
				
				return obj;
			}
			
			@Override
			public void onError(String errorString) {
				// A detached fragment has no activity to show the toast or update views.
				if(getActivity() == null) return;
				
				Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
				lvEvents.setEnabled(true);
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}
			
			@Override
			protected void onPrepare(JsonObject obj) throws Exception {
				// Both lists are cleared before parsing. If the fragment detaches midway, parsing
				// returns early and the lists stay partly filled.
				eventsList.clear();
				tempRecomendedEvents.clear();

				JsonElement bestEl = obj.get("Best");
				// This local shadows the eventsList field, which is why the field is reached
				// through EventsListFragment.this below.
				JsonElement eventsList = obj.get("List");
				JsonArray events = eventsList.getAsJsonArray();
				
				// "Best" is optional. Its entries carry only the basic fields the slider needs and
				// are not filtered.
				if(bestEl != null) {
					JsonArray bests = bestEl.getAsJsonArray();
					for (int j = 0; j < bests.size(); j++) {
						if(getActivity() == null) return;

						JsonObject event = bests.get(j).getAsJsonObject();

						EventItem item = new EventItem();
						item.setID(event.get("Id").getAsInt());
						item.setDate(event.get("Date").getAsString());
						item.setName(event.get("Name").getAsString());
						item.setImageID(event.get("ImageId").getAsInt());
						item.setCategory(event.get("Type").getAsInt());
						
						tempRecomendedEvents.add(item);
					}
				}

				parentFor:
				for (int i = 0; i < events.size(); i++) {
					JsonObject event = events.get(i).getAsJsonObject();
					if(getActivity() == null) return;

					EventItem item = new EventItem();
					item.setID(event.get("Id").getAsInt());
					item.setDate(event.get("Date").getAsString());
					item.setName(event.get("Name").getAsString());
					item.setImageID(event.get("ImageId").getAsInt());
					item.setCategory(event.get("Type").getAsInt());
					item.setCategoryName(SqlHelper.getEventCategories(getActivity(), item.getCategory()));
					item.setGenre(event.get("Genres").getAsString());
					item.setPlaceName(event.get("PlaceName").getAsString());
					item.setShortText(event.get("ShortText").getAsString());
					item.setShowTime(event.get("ShowTime").getAsString());
					item.setKinohodId(event.get("KinohodId").getAsInt());
					item.setRating(event.get("Kinopoisk").getAsDouble());

					// In the cinema custom filter, an event is dropped if 3D is selected and it
					// lacks 3D, or if IMAX is selected and it lacks IMAX. With genres selected, it
					// is kept only if any id in its GenreList is selected, for example [2,7]
					// selected and genres [7] keeps it. An empty genre selection keeps all events.
					if(selectedFilter == R.drawable.ic_afisha_filter_custom && typeId == EventsListFragment.TYPE_CINEMA) {
						boolean movie3D = event.get("Ddd").getAsBoolean();
						boolean movieIMAX = event.get("Imax").getAsBoolean();
						
						if((selected3D && !movie3D) || (selectedIMAX && !movieIMAX)) {
							continue;
						}
						
						if(selectedGenres.size() > 0) {
							JsonArray jsonGenres = event.get("GenreList").getAsJsonArray();
							boolean hasGenre = false;
							for (int j = 0; j < jsonGenres.size(); j++) {
								JsonObject jsonItem = jsonGenres.get(j).getAsJsonObject();
								int id = jsonItem.get("Id").getAsInt();
								if(selectedGenres.contains(id)) {
									hasGenre = true;
									break;
								}
							}
							if(!hasGenre) {
								continue;
							}
						}
					}
					
					JsonArray seances = event.get("Seances").getAsJsonArray();
					// Only seances starting after this moment are attached. Each later one
					// overwrites the event's cinema id, so the last future seance wins. An event
					// with no future seances is still added.
					Calendar nowDate = Calendar.getInstance();
					for (int j = 0; j < seances.size(); j++) {
						JsonObject seance = seances.get(j).getAsJsonObject();

						SeanceItem sItem = new SeanceItem();
						sItem.id = seance.get("Id").getAsInt();
						sItem.companyId = seance.get("CompanyId").getAsInt();
						sItem.beginning = seance.get("Beginning").getAsString();
						sItem.ending = seance.get("Ending").getAsString();
						sItem.comment = seance.get("Comment").getAsString();
						sItem.is3D = seance.get("Ddd").getAsInt() > 0;
						sItem.isImax = seance.get("Imax").getAsInt() > 0;
						sItem.kinohodCompanyId = seance.get("KinohodCompanyId").getAsInt();
						
						sItem.dateBegin = VUtils.stringToCalendar(sItem.beginning, "dd.MM.yyyy HH:mm:ss");
						// An empty ending leaves dateEnd unset.
						if (sItem.ending.length() > 0) {
							sItem.dateEnd = VUtils.stringToCalendar(sItem.ending, "dd.MM.yyyy HH:mm:ss");
						}

						if(sItem.dateBegin.after(nowDate)) {
							item.setCinemaKinohod(sItem.kinohodCompanyId);
							item.seancesList.add(sItem);
						}
					}

					EventsListFragment.this.eventsList.add(item);
				}
				
				// Sorts by rating in descending order, so 8.1 comes before 7.4. Multiplying
				// compareTo by -1 reverses the natural order, and equal ratings keep a result of
				// 0.
				Collections.sort(EventsListFragment.this.eventsList, new Comparator<Object>() {
					@Override
					public int compare(Object lhs, Object rhs) {
						EventItem eventLHS = (EventItem)lhs;
						EventItem eventRHS = (EventItem)rhs;
						
						return Double.valueOf(eventLHS.getRating()).compareTo(eventRHS.getRating()) * -1;
					}
				});
			}
			
			@Override
			public void onCompleted(JsonObject obj) {
				if(getActivity() == null) return;
				
				dataLoaded(obj);
			}
			
			@Override
			protected boolean needPrepare() {
				return true;
			}
		});
	}

	/**
	 * Used by the vote item's onClose to rebuild the list without a new request.
	 * dataLoaded(JsonObject) only stores it and never reads its content, so the already parsed
	 * lists are what get rebuilt.
	 */
	JsonObject lastResponse = null;

	private void dataLoaded(JsonObject obj) {
		lastResponse = obj;
		if(getActivity() == null) return;

		// Showcases are fetched while showcaseList is empty and there are more than 4 events,
		// since the first block goes at index 4. If a fetch yields none, later loads try again.
		if (showcaseList.size() == 0 && eventsList.size() > 4) {
			refreshShowcaseInternal();
		} else {
			dataLoaded();
		}
	}
	
	private void refreshShowcaseInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();
				parameters.add(new JsonPrimitive("cid:5,9,30000,4"));
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				JsonObject obj = new JsonObject();
				obj.addProperty("IdAuth", getAuthId());
				obj.addProperty("Request", "showcaselist");
				obj.addProperty("Platform", getPlatform());
				obj.add("Parameters", parameters);
				obj.addProperty("ApplicationType", 0);
				
				return obj;
			}
			
			@Override
			public void onError(String errorString) {
				if(getActivity() == null) return;
				
				dataLoaded();
			}
			
			@Override
			protected void onPrepare(JsonObject obj) throws Exception {
				// Replaces lastResponse with the showcase response. This is harmless because that
				// field is only passed back to dataLoaded, which does not read it.
				lastResponse = obj;
				// Without a known location, distance keeps its default value.
				GeoPoint location = VApplication.getLocation();
				
				List<ShowcaseListItem> tempShowcaseList = new ArrayList<>();
				JsonArray jarray = obj.get("List").getAsJsonArray();
				for (int i = 0; i < jarray.size(); i++) {
					if(getActivity() == null) return;
					
					JsonObject jsonItem = jarray.get(i).getAsJsonObject();
					ShowcaseListItem item = new ShowcaseListItem();
					item.id = jsonItem.get("Id").getAsInt();
					item.name = jsonItem.get("Brief").getAsString();
					item.imageId = jsonItem.get("ImageId").getAsInt();
					item.companyId = jsonItem.get("Company").getAsInt();
					item.forNetCompany = jsonItem.get("ForNetCompany").getAsBoolean();
					item.companyName = jsonItem.get("CompanyName").getAsString();
					item.companyCategory = jsonItem.get("CategoryName").getAsString();
					
					JsonObject firmInfo = jsonItem.get("FirmInfo").getAsJsonObject();
					item.firmInfo = new FirmInfo(firmInfo);
					if(location != null)
						item.distance = item.firmInfo.getDistanceFor(location);
					
					tempShowcaseList.add(item);
				}
				
				// Sorted with SpecialComparator(4), then capped at 10: 14 items keep the first 10,
				// and 6 keep all 6. subList returns a view backed by the temporary list.
				Collections.sort(tempShowcaseList, new SpecialItem.SpecialComparator(4));
				final int maxCount = tempShowcaseList.size() <= 10 ? tempShowcaseList.size() : 10;
				EventsListFragment.this.showcaseList = tempShowcaseList.subList(0, maxCount);
			}
			
			@Override
			public void onCompleted(JsonObject obj) {
				if(getActivity() == null) return;
				
				dataLoaded();
			}
			
			@Override
			protected boolean needPrepare() {
				return true;
			}
		});
	}
	
	private void dataLoaded() {
		List<Object> tempObjectsList = new ArrayList<>();
		tempObjectsList.addAll(eventsList);
		
		if(showcaseList.size() > 0) {
			// Blocks hold 3 showcases when more than 3 exist, otherwise 1. With 5 showcases the
			// blocks cycle as [0,1,2],[3,4,0] and so on. With 2 they go [0],[1],[0].
			final int showCaseItemCount = (showcaseList.size() > 3) ? 3 : 1;
			// showcase blocks go at index 4 and then every 4 positions
			int index = 4;
			int counter = 0;
			while (index < eventsList.size()) {
				List<ShowcaseListItem> showcaseListForIndex = new ArrayList<>();
				while (true) {
					// counter wraps to 0, so showcases repeat across blocks.
					if (counter >= showcaseList.size()) counter = 0;
					if (showcaseListForIndex.size() == showCaseItemCount) {
						tempObjectsList.add(index, new ShowcasesItem(showcaseListForIndex));
						index += 4;
						break;
					}
					showcaseListForIndex.add(showcaseList.get(counter));
					counter++;
				}
			}
		}
		
		if(getActivity() == null) return;
		int vCurrent = VUtils.getAppVersionCode(getActivity());
		// The vote entry appears only while voteViewCount is above -1 and the saved version
		// differs from the running one. Each time it appears, the count drops by one: starting
		// from 2 it shows three more times, then stops.
		int vSaved = (int) SqlHelper.getParam(getActivity(), "voteVersion", Integer.class);
		int voteCounter = (int) SqlHelper.getParam(getActivity(), "voteViewCount", Integer.class);
		
		if(voteCounter > -1) {
			if(vCurrent != vSaved && tempObjectsList.size() > 3) {
				// Index 3 places the entry after the first three objects, which is why more than 3
				// objects are required.
				tempObjectsList.add(3, new VoteAppItem());
				SqlHelper.setParam(getActivity(), "voteViewCount", voteCounter - 1, Integer.class);
			}
		}
		
		objectsList.clear();
		objectsList.addAll(tempObjectsList);
		
		// A new adapter is set on every load, reading the shared objectsList.
		lvEvents.setAdapter(new EventsAdapter(getActivity(), objectsList, voteListener, this));
		// The cinema custom filter with no matches shows only the not-found message, without the
		// widen-range hint.
		if(selectedFilter == R.drawable.ic_afisha_filter_custom && typeId == EventsListFragment.TYPE_CINEMA && eventsList.size() == 0) {
			tvEventsNotFound.setVisibility(View.VISIBLE);
			tvEventsClause.setVisibility(View.GONE);
			tvEventsNotFound.setText("События, удовлетворяющие условиям Вашего поиска, не найдены.");
		} else if(eventsList.size() > 0 || tempRecomendedEvents.size() > 0) {
			tvEventsNotFound.setVisibility(View.GONE);
			tvEventsClause.setVisibility(View.GONE);
		} else {
			tvEventsNotFound.setVisibility(View.VISIBLE);
			tvEventsClause.setVisibility(View.VISIBLE);
			String tempEvents = "";
			String tempClause = "";
			// The hint asks the user to tap the empty-state header, which the click listener
			// handles by widening the range. Month has no hint, and weekend or custom leave both
			// texts empty while they stay visible.
			if(selectedFilter == R.drawable.ic_afisha_filter_now) {
				tempEvents = "События на сегодня не найдены.";
				tempClause = "Нажмите, чтобы посмотреть события на неделю";
			} else if(selectedFilter == R.drawable.ic_afisha_filter_week) {
				tempEvents = "События на неделю не найдены.";
				tempClause = "Нажмите, чтобы посмотреть события на ближайший месяц";
			} else if(selectedFilter == R.drawable.ic_afisha_filter_month) {
				tempEvents = "События на ближайший месяц не найдены.";
			}
			tvEventsNotFound.setText(tempEvents);
			tvEventsClause.setText(tempClause);
		}
		
		// With no recommended events the header is hidden, but recomendedEvents keeps its previous
		// content.
		if(tempRecomendedEvents.size() > 0) {
			tvHeaderLabel.setVisibility(View.VISIBLE);
			vpRecomended.setVisibility(View.VISIBLE);
			recomendedIndicator.setVisibility(View.VISIBLE);
			
			recomendedEvents.clear();
			recomendedEvents.addAll(tempRecomendedEvents);

			vpRecomended.setAdapter(new SliderAdapter(getActivity(), recomendedEvents, imagesUrl, this));
			recomendedIndicator.setViewPager(vpRecomended, selectedPage);
		} else {
			tvHeaderLabel.setVisibility(View.GONE);
			vpRecomended.setVisibility(View.GONE);
			recomendedIndicator.setVisibility(View.GONE);
		}
		
		lvEvents.setEnabled(true);
		pbLoading.setVisibility(View.GONE);
		// onError also resets the list, spinner and refresh indicator, so the three always end
		// loading together.
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void doItemInfo(Object object) {
		Log.v("EventsListFragment", "object " + object);
		if(object instanceof EventItem) {
			EventItem item = (EventItem)object;
			getFragmentManager().beginTransaction()
			.replace(R.id.container, EventFragment.newInstance(item.getCategory(), item.getID(), item.getName(), companyId))
			.addToBackStack(null)
			.commit();
		} else if(object instanceof ShowcaseListItem) {
			ShowcaseListItem item = (ShowcaseListItem)object;
			VApplication.profileReport(getActivity(), item.companyName, item.companyId, ReportAction.SPECIALCLICK, String.valueOf(item.id));
			getFragmentManager().beginTransaction()
			.replace(R.id.container, ShowcaseFragment.newInstance(item.id, item))
			.addToBackStack(null)
			.commit();
		}
	}
	
	private void customFilter() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.custom_filter_layout);
		dialog.setTitle(R.string.manual_filter);
		dialog.setCancelable(true);
		
		// These three arrays run in parallel over category positions 0 to 8. An icon's tag i is
		// the value stored in selectedTypes and indexes both icon arrays.
		final int[] eventsImgIds = new int[] {
				R.drawable.ic_all_events,
				R.drawable.ic_movies,
				R.drawable.ic_theatres,
				R.drawable.ic_clubs,
				R.drawable.ic_concert,
				R.drawable.ic_sport,
				R.drawable.ic_exhibition,
				R.drawable.ic_other,
				R.drawable.ic_kids
		};
		
		final int[] eventsImgIdsDisable = new int[] {
				R.drawable.ic_all_events_disable,
				R.drawable.ic_movies_disable,
				R.drawable.ic_theatres_disable,
				R.drawable.ic_clubs_disable,
				R.drawable.ic_concert_disable,
				R.drawable.ic_sport_disable,
				R.drawable.ic_exhibition_disable,
				R.drawable.ic_other_disable,
				R.drawable.ic_kids_disable
		};
		
		final int[] imgHandlerIds = new int[] {
				R.id.ivEvent0,
				R.id.ivEvent1,
				R.id.ivEvent2,
				R.id.ivEvent3,
				R.id.ivEvent4,
				R.id.ivEvent5,
				R.id.ivEvent6,
				R.id.ivEvent7,
				R.id.ivEvent8
		};
		
		Gallery gallery = (Gallery)dialog.findViewById(R.id.galleryDatePicker);
		final TextView tvDate = (TextView)dialog.findViewById(R.id.tvDate);
		Button btnFilter = (Button)dialog.findViewById(R.id.btnFilter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the picked offset, shows today plus that many days, and redraws the
				// gallery so DatePickerAdapter moves its highlight.
				selectedDate = position;
				Log.v("EventsListFragment", "onItemSelected " + position);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, position);
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
				tvDate.setText(formatter.format(cal.getTime()));
				BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		gallery.setAdapter(new DatePickerAdapter(getActivity(), Calendar.getInstance()));
		// Reopens the gallery on the day chosen last time.
		gallery.setSelection(selectedDate);
		
		View.OnClickListener eventItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is boxed, so remove(position) removes by value rather than by index.
				// Example: {0} tap 3 gives {0,3}, then 0 is dropped, leaving {3}. Tapping 3 again
				// empties the set, which falls back to {0}. Tapping 0 always resets the set to
				// {0}.
				Integer position = (Integer)v.getTag();
				ImageView imv = (ImageView)v;
				if(selectedTypes.contains(position)) selectedTypes.remove(position);
				else selectedTypes.add(position);
				imv.setImageResource(selectedTypes.contains(position) ? eventsImgIds[position] : eventsImgIdsDisable[position]);
				
				if(position == 0) {
					selectedTypes.clear();
					selectedTypes.add(0);
					for (int i = 0; i < imgHandlerIds.length; i++) {
						((ImageView)dialog.findViewById(imgHandlerIds[i])).setImageResource(selectedTypes.contains(i) ? eventsImgIds[i] : eventsImgIdsDisable[i]);
					}
				} else {
					selectedTypes.remove((Integer)0);
					((ImageView)dialog.findViewById(imgHandlerIds[0])).setImageResource(selectedTypes.contains(0) ? R.drawable.ic_all_events : R.drawable.ic_all_events_disable);
				}
				
				if(selectedTypes.size() == 0) {
					selectedTypes.add(0);
					((ImageView)dialog.findViewById(imgHandlerIds[0])).setImageResource(selectedTypes.contains(0) ? R.drawable.ic_all_events : R.drawable.ic_all_events_disable);
				}
			}
		};
		
		for (int i = 0; i < imgHandlerIds.length; i++) {
			ImageView imv = (ImageView)dialog.findViewById(imgHandlerIds[i]);
			imv.setTag(i);
			imv.setOnClickListener(eventItemListener);
			imv.setImageResource(selectedTypes.contains(i) ? eventsImgIds[i] : eventsImgIdsDisable[i]);
		}
		
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                // Switches the request to the joined selectedTypes. typeId stays -1 afterwards, so
                // getTitle falls back to the generic title.
                typeId = -1;
				pbLoading.setVisibility(View.VISIBLE);
				lvEvents.setEnabled(false);
                dayCount = 1;
                hours = dayCount * 24;
                Calendar cal = Calendar.getInstance();
                // One day starting from today plus the chosen offset, at the current time of day.
                cal.add(Calendar.DAY_OF_MONTH, selectedDate);
                from_date = VUtils.calendarToString(cal);
				onRefresh();
			}
		});
		
		dialog.show();
	}
	
	private void cinemaFilter() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.cinema_filter_layout);
		dialog.setTitle(R.string.manual_filter);
		dialog.setCancelable(true);
		
		Gallery gallery = (Gallery)dialog.findViewById(R.id.galleryDatePicker);
		final TextView tvDate = (TextView)dialog.findViewById(R.id.tvDate);
		
		ExpandableListView listGenres = (ExpandableListView)dialog.findViewById(R.id.elvTypes);
		Button btnFilter = (Button)dialog.findViewById(R.id.btnFilter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedDate = position;
				Log.v("EventsListFragment", "onItemSelected " + position);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, position);
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
				tvDate.setText(formatter.format(cal.getTime()));
				BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		gallery.setAdapter(new DatePickerAdapter(getActivity(), Calendar.getInstance()));
		gallery.setSelection(selectedDate);
		
		// Genre rows come from the local database through SqlHelper.
		List<GenreItem> data = SqlHelper.getGenres(getActivity());
		
		listGenres.setGroupIndicator(null);
		listGenres.setAdapter(new GenresAdapter(getActivity(), data));
		// Each group opens already expanded when it has active selections: group 0 for the format
		// flags and group 1 for genres.
		if(selected3D || selectedIMAX) {
			listGenres.expandGroup(0);
		}
		if(selectedGenres.size() > 0) {
			listGenres.expandGroup(1);
		}
		
		listGenres.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The two children of group 0 toggle the format flags, and every other child
				// toggles its genre id by value. Returning false leaves the default child-click
				// handling in place.
				if(groupPosition == 0 && childPosition == 0) {
					selected3D = !selected3D;
				} else if(groupPosition == 0 && childPosition == 1) {
					selectedIMAX = !selectedIMAX;
				} else {
					GenreItem item = (GenreItem)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
					if(selectedGenres.contains(item.id)) selectedGenres.remove((Integer)item.id);
					else selectedGenres.add(item.id);
				}
				
				BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)parent.getExpandableListAdapter();
				adapter.notifyDataSetChanged();
				return false;
			}
		});
		
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				pbLoading.setVisibility(View.VISIBLE);
				lvEvents.setEnabled(false);
				// Unlike customFilter, typeId is left as it is, so the plain events request is
				// sent and the format and genre selections are applied during parsing.
				dayCount = 1;
				hours = dayCount * 24;
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, selectedDate);
				from_date = VUtils.calendarToString(cal);
				onRefresh();
			}
		});
		
		dialog.show();
	}
	
	@Override
	public String getTitle() {
		// Company lists and non-positive types, including -1 after a manual category filter, use
		// the generic title. Otherwise the category name comes from the database.
		if(companyId > 0)
			return "Афиша";
		return typeId > 0 ? SqlHelper.getEventCategories(getActivity(), typeId) : "Афиша";
	}

	@Override
	public String getName() {
		return "Афиша список";
	}
	
	/**
	 * Each position is that many days after startDate.
	 */
	private class DatePickerAdapter extends BaseAdapter { 
		private int count = 30;
		private Context context;
		private Calendar startDate;
		
		DatePickerAdapter(Context c, Calendar currentCalendar) {
			context = c;
			startDate = currentCalendar;
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// keep the list growing as the user scrolls forward
			count = 30 + position;
			View view = convertView;
			if(view == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.date_item, parent, false);
			}
			
			// Works on a clone so the shared startDate is not moved.
			Calendar cDate = (Calendar)startDate.clone();
			cDate.add(Calendar.DAY_OF_MONTH, position);
			
			TextView tvDateWeek = (TextView)view.findViewById(R.id.tvDateWeek);
			TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
			
			ImageView ivSelected = (ImageView)view.findViewById(R.id.ivSelected);
			
			String week = "";
			switch(cDate.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					week = "ВС";
					break;
				case Calendar.MONDAY:
					week = "ПН";
					break;
				case Calendar.TUESDAY:
					week = "ВТ";
					break;
				case Calendar.WEDNESDAY:
					week = "СР";
					break;
				case Calendar.THURSDAY:
					week = "ЧТ";
					break;
				case Calendar.FRIDAY:
					week = "ПТ";
					break;
				case Calendar.SATURDAY:
					week = "СБ";
					break;
			}
			tvDateWeek.setText(week);
			tvDate.setText(String.valueOf(cDate.get(Calendar.DAY_OF_MONTH)));
			
			// Marks the day whose offset matches the fragment's selectedDate.
			if(position == selectedDate) {
				tvDate.setTextColor(Color.RED);
				ivSelected.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
		
		
	}
	
	/**
	 * Group 0 has two fixed format entries and group 1 lists the genres. Check marks are drawn
	 * from the fragment's selection fields, so notifyDataSetChanged after a toggle updates them.
	 */
	private class GenresAdapter extends BaseExpandableListAdapter {
		Context context;
		List<GenreItem> itemsList;
		LayoutInflater inflater;
		
		GenresAdapter(Context context, List<GenreItem> itemsList) {
			this.context = context;
			this.itemsList = itemsList;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			if(view == null) {
				view = inflater.inflate(R.layout.genre_group_item, null);
			}
			
			TextView tvName = (TextView)view.findViewById(R.id.tvName);
			ImageView imgIndicator = (ImageView)view.findViewById(R.id.imgIndicator);
			
			imgIndicator.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
			tvName.setText((String)getGroup(groupPosition));
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			Object obj = getChild(groupPosition, childPosition);
			if(view == null) {
				view = inflater.inflate(R.layout.genre_item, null);
			}
			
			ImageView ivCheck = (ImageView)view.findViewById(R.id.ivCheck);
			TextView tvName = (TextView)view.findViewById(R.id.tvName);
			
			if(groupPosition == 0 && childPosition == 0) {
				ivCheck.setImageResource(selected3D ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open);
			} else if(groupPosition == 0 && childPosition == 1) {
				ivCheck.setImageResource(selectedIMAX ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open);
			} else {
				GenreItem item = (GenreItem)obj;
				ivCheck.setImageResource(selectedGenres.contains(item.id) ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open);
			}
			
			tvName.setText(obj.toString());
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Group 0 always has two children, 3D and IMAX.
			return groupPosition == 0 ? 2 : itemsList.size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition == 0) {
				return childPosition == 0 ? "3D" : "IMAX";
			}
			// Returns null for an index past the end of the genre list.
			return itemsList.size() > childPosition ? itemsList.get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids combine both positions, so group 1 child 5 becomes 10005. Ids stay
			// distinct while a group has fewer than 10000 children.
			return (groupPosition * 10000) + childPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition == 0 ? "Формат" : "Жанры";
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	/**
	 * Handles the rate-the-app entry. onVote opens the app's store page and onReview opens
	 * feedback, and both end in onClose.
	 */
	VoteAppListener voteListener = new VoteAppListener() {
		@Override
		public void onVote() {
			if(getActivity() == null) return;
			
			final Uri appMarket = Uri.parse("market://details?id=" + getActivity().getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, appMarket);
			startActivity(intent);
			onClose();
		}
		
		@Override
		public void onReview() {
			if(getActivity() == null) return;
			
			getFragmentManager().beginTransaction()
				.replace(R.id.container, FeedbackFragment.newInstance())
				.addToBackStack(null)
				.commit();
			onClose();
		}
		
		@Override
		public void onClose() {
			if(getActivity() == null) return;

			// Saves the running version and resets the view count to 3, so the entry is not
			// inserted again until the app version changes. The list is then rebuilt from data
			// already parsed, or reloaded if no response has been stored yet.
			SqlHelper.setParam(getActivity(), "voteVersion", VUtils.getAppVersionCode(getActivity()), Integer.class);
			SqlHelper.setParam(getActivity(), "voteViewCount", 3, Integer.class);
			if(lastResponse != null) 
				dataLoaded(lastResponse);
			else
				refreshInternal();
		}
	};
}
