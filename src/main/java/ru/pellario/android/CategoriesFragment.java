/*
 * Shows one level of the catalog: server categories in a list, under a swipeable slider of
 * showcase offers or articles, plus rows built on the device such as specials, breakfasts, metro
 * search and a rate-app prompt. Creating the view either replays the cached categories response or
 * calls refreshInternal, which sends the categories request and then chains refreshShowcase for
 * the slider. categoriesLoaded and dataLoaded rebuild the list and slider adapters from the JSON.
 * Taps, the sort quick action, search and the map menu each replace this fragment in
 * R.id.container and push it on the back stack.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.CategoriesAdapter;
import ru.pellario.android.adapters.SliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.SmartViewPager;
import ru.pellario.android.classes.VoteAppListener;
import ru.pellario.android.entity.Category;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * All state is kept in instance fields, so it survives while the fragment instance waits on the
 * back stack after its view is destroyed. onCreateView then rebuilds the screen from those fields.
 */
public class CategoriesFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, OnItemInfoListener, IFragmentMenu, IFragmentAction {
	public static final String TAG = CategoriesFragment.class.getSimpleName();
	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_CATEGORY_ID = "category_id";
	private static final String ARG_METRO_ID = "metro_id";
	private static final String ARG_CATEGORY_NAME = "category_name";
	private static final String ARG_PARENT_ID = "parent_id";
	private static final String ARG_METRO_NAME = "metro_name";
	private static final String ARG_FULL_VIEW = "full_view";
	/**
	 * True only until the first initializeAction call, so the quick-action button animates once
	 * per fragment instance and not on each view rebuild.
	 */
	boolean animate = true;
	int categoryId;
	int metroId;
	/**
	 * categoriesLoaded adds the metro row only when this equals 1. The short newInstance overloads
	 * pass 1, and nested levels pass their parent's categoryId.
	 */
	int parentId;
	String categoryName;
	String metroName;
	/**
	 * When set, categoriesLoaded prepends a fixed block of rows and keeps the specials and
	 * new-openings rows even when their counts are zero.
	 */
	boolean fullView = false;
	VApplication app;
	ListView lvCategories;
	CirclePageIndicator recomendedIndicator;
	SmartViewPager vpRecomended;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Replaced as a whole by categoriesLoaded and then handed to a new CategoriesAdapter, not
	 * mutated in place.
	 */
	List<Category> categoriesList = new ArrayList<Category>();
	/**
	 * Backs the slider. dataLoaded clears and refills this same list, and onPageSelected indexes
	 * into it by page position.
	 */
	List<ShowcaseListItem> showcaseList = new ArrayList<ShowcaseListItem>();
	/**
	 * Slider page to restore when the view is rebuilt. dataLoaded clamps it when a refresh returns
	 * fewer items.
	 */
	int selectedPage = 0;
	/**
	 * The last categories response, null included after an error. When it is non-null,
	 * onCreateView rebuilds the list from it without a network call.
	 */
	JsonObject lastResponse = null;
	String imagesUrl;
	/**
	 * Handles the three choices on the rate-app row that CategoriesAdapter draws. Each handler
	 * returns early when the fragment is detached, because the tracker calls, intents and
	 * SqlHelper writes all need the activity.
	 */
	VoteAppListener voteListener = new VoteAppListener() {

		@Override
		public void onVote() {
			if (getActivity() == null)
				return;

			app.getDefaultTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("Функции").setAction("rateapp_market")
							.setLabel("RateApp: AppStore").build());

			// Builds a market: URI from this package name and opens it with ACTION_VIEW.
			final Uri marketUri = Uri.parse("market://details?id="
					+ getActivity().getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));

			// onVote and onReview both end in onClose, which stores the current version code as
			// voteVersion. After any choice the row therefore stays hidden until the version code
			// changes.
			onClose();
		}

		@Override
		public void onReview() {
			if (getActivity() == null)
				return;

			app.getDefaultTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("Функции")
							.setAction("rateapp_feedback")
							.setLabel("RateApp: Улучшайзер").build());

			// Shows the feedback screen in place of this fragment, and the back button returns
			// here.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, FeedbackFragment.newInstance())
					.addToBackStack(null).commit();

			onClose();
		}

		@Override
		public void onClose() {
			if (getActivity() == null)
				return;

			app.getDefaultTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("Функции").setAction("rateapp_cancel")
							.setLabel("RateApp: Отказались").build());

			// Storing the current version code makes appVersionCode equal voteVersion, which hides
			// the rate-app row until the app version changes. The count is written under
			// voteViewCount, the key that onCreate and categoriesLoaded read.
			SqlHelper.setParam(getActivity(), "voteVersion",
					VUtils.getAppVersionCode(getActivity()), Integer.class);
			SqlHelper.setParam(getActivity(), "voteViewCount", 3,
					Integer.class);
		}
	};

	/**
	 * Full factory. The shorter overloads fill in parentId 1, metroId 0, an empty metroName and
	 * fullView false.
	 */
	public static Fragment newInstance(int categoryId, String categoryName,
			int parentId, int metroId, String metroName, boolean fullView) {
		Fragment fragment = new CategoriesFragment();
		Bundle args = new Bundle();

		args.putInt(ARG_CATEGORY_ID, categoryId);
		args.putString(ARG_CATEGORY_NAME, categoryName);
		args.putInt(ARG_PARENT_ID, parentId);
		args.putInt(ARG_METRO_ID, metroId);
		args.putString(ARG_METRO_NAME, metroName);
		args.putBoolean(ARG_FULL_VIEW, fullView);
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment newInstance(int categoryId, String categoryName,
			int parentId, int metroId, String metroName) {
		return newInstance(categoryId, categoryName, parentId, metroId,
				metroName, false);
	}

	public static Fragment newInstance(int categoryId, String categoryName,
			int parentId) {
		return newInstance(categoryId, categoryName, parentId, 0, "");
	}

	/**
	 * Keeps parentId at 1, so the metro row can still appear, and lets the caller switch on
	 * fullView.
	 */
	public static Fragment newInstance(int categoryId, String categoryName,
			boolean fullView) {
		return newInstance(categoryId, categoryName, 1, 0, "", fullView);
	}

	public static Fragment newInstance(int categoryId, String categoryName) {
		return newInstance(categoryId, categoryName, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		app = (VApplication) getActivity().getApplication();
		categoryId = getArguments().getInt(ARG_CATEGORY_ID);
		metroId = getArguments().getInt(ARG_METRO_ID);
		categoryName = getArguments().getString(ARG_CATEGORY_NAME);
		parentId = getArguments().getInt(ARG_PARENT_ID);
		metroName = getArguments().getString(ARG_METRO_NAME);
		fullView = getArguments().getBoolean(ARG_FULL_VIEW, false);

		// Each creation of a fragment for category 5, 30000 or 30007 lowers the counter by one
		// while it is above -1. For example, after onClose stores 3, four such visits take it to
		// 2, 1, 0 and -1, and from -1 on it no longer changes.
		int voteViewCount = SqlHelper.getParam(getActivity(), "voteViewCount",
				Integer.class);

		if (voteViewCount > -1)
			if (categoryId == 5 || categoryId == 30000 || categoryId == 30007)
				SqlHelper.setParam(getActivity(), "voteViewCount",
						voteViewCount - 1, Integer.class);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.categories_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Empties the container before this layout is inflated for it.
		container.removeAllViews();

		View result = inflater.inflate(R.layout.categories_layout, container,
				false);
		// Base URL for slider images, read from the default preferences and empty when never set.
		// Every SliderAdapter built here receives it.
		imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_images_url", "");

		swipeRefreshLayout = (SwipeRefreshLayout) result
				.findViewById(R.id.swlCategory);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
				R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		lvCategories = (ListView) result.findViewById(R.id.lvCategories);
		// The slider sits in a list header, so it scrolls with the categories. Its label is
		// hidden, and the pager starts with an empty list and an invisible indicator until data
		// arrives.
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.recomended_header, null);

		headerView.findViewById(R.id.tvLabel).setVisibility(View.GONE);
		recomendedIndicator = (CirclePageIndicator) headerView
				.findViewById(R.id.recomendedIndicator);
		vpRecomended = (SmartViewPager) headerView
				.findViewById(R.id.vpRecomended);
		vpRecomended.setAdapter(new SliderAdapter(getActivity(),
				CommonClasses.EMPTY_SLIDER_LIST, imagesUrl, this));
		recomendedIndicator.setVisibility(View.INVISIBLE);

		// Header and footer are added as not selectable, so taps on them never reach onItemClick.
		// getItemAtPosition resolves positions through the header offset.
		lvCategories.addHeaderView(headerView, null, false);
		lvCategories.addFooterView(
				inflater.inflate(R.layout.empty_list_view, null, false), null,
				false);

		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentManager fm = getFragmentManager();
				// Dispatches on category.type. A type without its own branch falls through to the
				// final else, which only opens rows with a positive id.
				Category category = (Category) parent
						.getItemAtPosition(position);

				if (category.type == 1) {
					fm.beginTransaction()
							.replace(
									R.id.container,
									ShowcaseListFragment.newInstance(
											categoryId, null, 0))
							.addToBackStack(null).commit();
				} else if (category.type == 5 || category.type == 6) {
					// завтраки, бизнес-ланчи
					fm.beginTransaction()
							.replace(
									R.id.container,
									FoodsListFragment.newInstance(category.type == 5 ? 0
											: 1)).addToBackStack(null).commit();
				} else if (category.type == 7) {
					// Новые заведения
					fm.beginTransaction()
							.replace(
									R.id.container,
									ArticleListFragment
											.newInstance(1))
							.addToBackStack(null).commit();
				} else if (category.type == 3) {
					// Returns without navigating whenever checkOffline returns true.
					if (VApplication.checkOffline(getActivity()))
						return;

					fm.beginTransaction()
							.replace(
									R.id.container,
									EventsListFragment
											.newInstance(3))
							.addToBackStack(null).commit();
				} else if (category.type == 4) {
					// The metro list receives this level's categoryId and name, not those of the
					// tapped row.
					fm.beginTransaction()
							.replace(
									R.id.container,
									MetroListFragment.newInstance(categoryId,
											categoryName)).addToBackStack(null)
							.commit();
				} else if (category.type == 9) {
					fm.beginTransaction()
							.replace(R.id.container,
									EventsDashboardFragment.newInstance())
							.addToBackStack(null).commit();
				} else if (category.type == 10) {
					fm.beginTransaction()
							.replace(
									R.id.container,
									ArticleListFragment
											.newInstance(0))
							.addToBackStack(null).commit();
				} else if (category.type == 11) {
					fm.beginTransaction()
							.replace(R.id.container,
									NearbyFragment.newInstance())
							.addToBackStack(null).commit();
				} else if (category.type == 12) {
					// Opens the orders screen when the taxi login check passes, and the taxi auth
					// screen otherwise.
					if (VApplication.isTaxiLoggedIn(getActivity()))
						fm.beginTransaction()
								.replace(R.id.container,
										TaxiOrdersFragment.newInstance())
								.addToBackStack(null).commit();
					else
						fm.beginTransaction()
								.replace(R.id.container,
										TaxiAuthFragment.newInstance())
								.addToBackStack(null).commit();
				} else if (category.type == 13) {
					fm.beginTransaction()
							.replace(R.id.container,
									EventCinemaFragment.newInstance())
							.addToBackStack(null).commit();
				} else {
					// Rows parsed from the server carry CatId as their id. With no subcategories
					// they open the company list. Otherwise they open a nested CategoriesFragment
					// whose parentId is this level's categoryId and which carries the metro filter
					// down.
					if (category.id > 0) {
						if (category.cats_count == 0)
							fm.beginTransaction()
									.replace(
											R.id.container,
											CompanyListFragment.newInstance(
													category.id, category.name,
													null, metroId))
									.addToBackStack(null).commit();
						else
							fm.beginTransaction()
									.replace(
											R.id.container,
											CategoriesFragment.newInstance(
													category.id, category.name,
													categoryId, metroId,
													metroName))
									.addToBackStack(null).commit();
					}
				}
			}
		});

		// Tracks the visible slider page and, for showcase offers, reports each selected offer as
		// a view against its company.
		recomendedIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored before the detach check, so the page is kept even when no activity is
				// attached.
				selectedPage = position;

				if (getActivity() == null)
					return;

				if (!isArticle()) {
					final ShowcaseListItem showcaseListItem = showcaseList
							.get(position);

					VApplication.profileReport(getActivity(),
							showcaseListItem.companyName,
							showcaseListItem.companyId, ReportAction.SPECIALVIEW,
							String.valueOf(showcaseListItem.id));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});

		// First binds the list, possibly empty. categoriesLoaded later installs a new adapter once
		// rows exist.
		lvCategories.setAdapter(new CategoriesAdapter(getActivity(),
				categoriesList, voteListener));

		// The main round button is looked up in the surrounding coordinator layout, not in this
		// fragment's layout. initializeAction ignores a null result.
		initializeAction((ImageView) VUtils.findInCoordinatorLayout(container,
				R.id.btnMain));

		// A cached response means the view is being rebuilt on the same instance, for example
		// after popping the back stack. The list and slider are then restored from fields and the
		// saved page instead of being refetched.
		if (lastResponse != null) {
			categoriesLoaded(lastResponse);

			// showcaseList still holds the last slider items, so the empty adapter from the header
			// setup is replaced with one over them.
			if (showcaseList.size() > 0) {
				recomendedIndicator.setVisibility(View.VISIBLE);
				vpRecomended.setVisibility(View.VISIBLE);
				vpRecomended.setAdapter(new SliderAdapter(getActivity(),
						showcaseList, imagesUrl, this));
				recomendedIndicator.setViewPager(vpRecomended, selectedPage);
				recomendedIndicator.onPageSelected(selectedPage);
			} else {
				recomendedIndicator.setVisibility(View.GONE);
				vpRecomended.setVisibility(View.GONE);
			}
			vpRecomended.setAutoScroll(true);
		} else {
			refreshInternal();
		}

		return result;
	}

	@Override
	public void initializeAction(ImageView btn) {
		if (btn == null)
			return;

		btn.setVisibility(View.VISIBLE);

		// The button shows the ok icon while the menu is open and the round icon otherwise. The
		// last argument animates it only on this instance's first call.
		final QuickAction mQuickAction = new QuickAction(getActivity(), btn,
				R.drawable.ic_round_button_ok, R.drawable.ic_round_button,
				animate);

		animate = false;

		mQuickAction.addActionItem(new ActionItem(
				R.drawable.ic_sort_rating_active, getString(R.string.by_rating),
				R.drawable.ic_sort_rating_active, 0));
		mQuickAction.addActionItem(new ActionItem(
				R.drawable.ic_sort_distance_active, getString(R.string.near),
				R.drawable.ic_sort_distance_active, 0));
		mQuickAction.addActionItem(new ActionItem(
				R.drawable.ic_sort_name_active, getString(R.string.by_name),
				R.drawable.ic_sort_name_active, 0));
		mQuickAction.addActionItem(new ActionItem(R.drawable.ic_sort_work_now,
				getString(R.string.work_now), R.drawable.ic_sort_work_now, 0));

		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						FragmentManager fm = getFragmentManager();
						// pref_sort_company is a bit set that defaults to 4 when unset. The first
						// three choices clear the other two of bits 1, 2 and 4 and set their own.
						// For example, the default 4 becomes 0 and then 1 under "by rating". Every
						// choice then opens the company list for this category.
						int sortOrder = sp.getInt("pref_sort_company", 4);

						switch (actionId) {
						case R.drawable.ic_sort_rating_active:
							if (VUtils.checkBits(sortOrder, 4))
								sortOrder -= 4;

							if (VUtils.checkBits(sortOrder, 2))
								sortOrder -= 2;

							sortOrder |= 1;
							// SharedPreferences.commit writes synchronously, so the new order is
							// stored before the company list fragment is created.
							sp.edit().putInt("pref_sort_company", sortOrder)
									.commit();

							fm.beginTransaction()
									.replace(
											R.id.container,
											CompanyListFragment.newInstance(
													categoryId, categoryName))
									.addToBackStack(null).commit();
							break;
						case R.drawable.ic_sort_distance_active:
							if (VUtils.checkBits(sortOrder, 1))
								sortOrder -= 1;

							if (VUtils.checkBits(sortOrder, 2))
								sortOrder -= 2;

							sortOrder |= 4;
							sp.edit().putInt("pref_sort_company", sortOrder)
									.commit();

							fm.beginTransaction()
									.replace(
											R.id.container,
											CompanyListFragment.newInstance(
													categoryId, categoryName))
									.addToBackStack(null).commit();
							break;
						case R.drawable.ic_sort_name_active:
							if (VUtils.checkBits(sortOrder, 4))
								sortOrder -= 4;

							if (VUtils.checkBits(sortOrder, 1))
								sortOrder -= 1;

							sortOrder |= 2;
							sp.edit().putInt("pref_sort_company", sortOrder)
									.commit();

							fm.beginTransaction()
									.replace(
											R.id.container,
											CompanyListFragment.newInstance(
													categoryId, categoryName))
									.addToBackStack(null).commit();
							break;
						case R.drawable.ic_sort_work_now:
							// Overwrites the whole value instead of toggling bits. 12 has bit 4
							// set and bits 1 and 2 clear, so an earlier rating or name choice is
							// dropped.
							sortOrder = 12;

							sp.edit().putInt("pref_sort_company", sortOrder)
									.commit();
							fm.beginTransaction()
									.replace(
											R.id.container,
											CompanyListFragment.newInstance(
													categoryId, categoryName))
									.addToBackStack(null).commit();
							break;
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		// The reload starts one second after the swipe. The spinner is turned off when the slider's
		// response or error arrives, after the categories request.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Turns the spinner on explicitly before reloading.
				swipeRefreshLayout.setRefreshing(true);

				refreshInternal();
			}
		}, 1000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the map filtered to this category id and the current metro id. The call then still
		// passes to the superclass.
		case R.id.itShowOnMap:
			getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.container,
							MapFragment.newInstance(
									new String[] { String.valueOf(categoryId) },
									metroId)).addToBackStack(null).commit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean doSearch(String query) {
		// The search runs in this category's company list, not in the category tree. Returning
		// true reports the query as handled.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container,
						CompanyListFragment.newInstance(categoryId,
								categoryName, query)).addToBackStack(null)
				.commit();

		return true;
	}

	private void refreshInternal() {
		// Requests the subcategories for this category, metro and city. Success and failure both
		// go through onCompleted, so an error still rebuilds the list from null, keeping only the
		// rows built on the device, and still starts the slider request.
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();
				JsonObject request = new JsonObject();

				// Parameters are sent as "key:value" strings, for example "category:5", "metro:0"
				// and "city:" followed by the current city id.
				parameters.add(new JsonPrimitive("category:" + categoryId));
				parameters.add(new JsonPrimitive("metro:" + metroId));
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				request.addProperty("Request", "categories");
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parameters);
				request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null)
					return;

				// Passes null on purpose: categoriesLoaded treats null as "no server categories".
				onCompleted(null);
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null)
					return;

				categoriesLoaded(result);
				// The slider request starts only after the categories are applied, so a refresh
				// makes the two requests one after the other.
				refreshShowcase();
			}
		});
	}

	private void refreshShowcase() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();
				JsonObject request = new JsonObject();

				// Article categories ask getarticles_v1 for at most ten short items, with a type
				// chosen by category id. Every id in isArticle has a branch here, so exactly one
				// type parameter is added. All other categories ask showcaselist for this
				// category.
				if (isArticle()) {
					if (categoryId == 5)
						parameters.add(new JsonPrimitive("type:2"));
					else if (categoryId == 9)
						parameters.add(new JsonPrimitive("type:3"));
					else if (categoryId == 30000)
						parameters.add(new JsonPrimitive("type:4"));
					else if (categoryId == 4)
						parameters.add(new JsonPrimitive("type:5"));

					parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
					parameters.add(new JsonPrimitive("limit:10"));
					parameters.add(new JsonPrimitive("short:1"));
					request.addProperty("Request", "getarticles_v1");
				} else {
					parameters.add(new JsonPrimitive("cid:" + categoryId));
					parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
					request.addProperty("Request", "showcaselist");
				}

				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parameters);
				request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null)
					return;

				// Shows the server message, hides the slider and stops the spinner. The slider
				// items shown before are not brought back.
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
						.show();

				recomendedIndicator.setVisibility(View.GONE);
				vpRecomended.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null)
					return;

				// Stops the spinner before parsing, so the spinner ends even if dataLoaded returns
				// early on detach.
				swipeRefreshLayout.setRefreshing(false);
				dataLoaded(result);
			}
		});
	}

	private void categoriesLoaded(JsonObject result) {
		// Caches the response, null included, before parsing, so onCreateView can replay it later.
		lastResponse = result;

		final List<Category> catList = new ArrayList<Category>();

		// A null response skips parsing and leaves only the rows added below.
		if (result != null) {
			final JsonArray categories = result.get("Categories")
					.getAsJsonArray();

			for (int i = 0; i < categories.size(); i++) {
				JsonObject jsonObjectCategory = categories.get(i)
						.getAsJsonObject();

				// Stops without touching the list if the fragment detached mid-parse, leaving the
				// previous adapter in place.
				if (getActivity() == null)
					return;

				Category category = new Category();
				category.id = jsonObjectCategory.get("CatId").getAsInt();
				category.company_count = jsonObjectCategory.get("CompanyCount")
						.getAsInt();
				category.name = jsonObjectCategory.get("Name").getAsString();
				category.cats_count = jsonObjectCategory.get("SubCount")
						.getAsInt();
				if (metroId > 0)
					category.metro = true;

				// Server categories with neither companies nor subcategories are dropped.
				if (category.company_count != 0 || category.cats_count != 0)
					catList.add(category);
			}
		}

		// Device-built rows are inserted at startInsert, which grows by one with each insert, so
		// they appear in the order added and ahead of the server categories. With fullView and a
		// taxi URL, for example, the fixed rows take indexes 0 to 4, specials index 5, and
		// startInsert reaches at least 6.
		final List<Category> rows = new ArrayList<Category>(catList);
		int startInsert = 0;

		if (fullView) {
			rows.add(startInsert++, new Category(9, "Афиша"));

			Category categoryGuides = new Category(10, "Путеводители");
			// A positive count is the number of new items. When nothing is new, the negated total
			// is stored instead, so 0 means there are no items at all. For example, 0 new out of 7
			// gives -7.
			categoryGuides.count = SqlHelper.getNewArticlesCount(
					getActivity(), null, 0);

			if (categoryGuides.count == 0)
				categoryGuides.count = -SqlHelper.getArticlesCount(
						getActivity(), 0);

			rows.add(startInsert++, categoryGuides);
			rows.add(startInsert++, new Category(11, "Рядом"));

			// The taxi row is added only when the current city has a non-empty ruTaxiUrl.
			if (!TextUtils.isEmpty(SqlHelper.getCity(getActivity(),
					app.getCurrentCityId()).ruTaxiUrl))
				rows.add(startInsert++, new Category(12, "Такси"));

			rows.add(startInsert++, new Category(13, "Кино"));
		}

		Category showcaseCategory = new Category(1, "Спецпредложения");
		showcaseCategory.count = SqlHelper.getNewShowcaseCount(getActivity(),
				categoryId, null);

		if (showcaseCategory.count == 0)
			showcaseCategory.count = -SqlHelper.getShowcaseCount(getActivity(),
					categoryId);

		// Specials stay when any items exist or when fullView is set.
		if (showcaseCategory.count != 0 || fullView)
			rows.add(startInsert++, showcaseCategory);

		// Breakfasts and business lunches are added only on category 5, and each only when its
		// count is non-zero.
		if (categoryId == 5) {
			Category breakFasts = new Category(5, "Завтраки");
			breakFasts.count = SqlHelper.getNewBreakfastsCount(getActivity(),
					null);

			if (breakFasts.count == 0)
				breakFasts.count = -SqlHelper
						.getBreakfastsCount(getActivity());

			if (breakFasts.count != 0)
				rows.add(startInsert++, breakFasts);

			Category businessLunch = new Category(6, "Бизнес-ланчи");
			businessLunch.count = SqlHelper.getNewBusinessLunchsCount(
					getActivity(), null);

			if (businessLunch.count == 0)
				businessLunch.count = -SqlHelper
						.getBusinessLunchsCount(getActivity());

			if (businessLunch.count != 0)
				rows.add(startInsert++, businessLunch);
		}

		if (categoryId == 5 || fullView) {
			// Added on category 5 or in fullView, and under category 5 alone only when the count
			// is non-zero.
			Category categoryOpenings = new Category(7, "Новые заведения");
			categoryOpenings.count = SqlHelper.getNewArticlesCount(
					getActivity(), null, 1);

			if (categoryOpenings.count == 0)
				categoryOpenings.count = -SqlHelper.getArticlesCount(
						getActivity(), 1);

			if (categoryOpenings.count != 0 || fullView)
				rows.add(startInsert++, categoryOpenings);
		}

		boolean metroExist = SqlHelper.getMetroExist(getActivity());

		if (categoryId == 9)
			rows.add(startInsert++, new Category(3, "Вечеринки"));

		// The metro row appears only when parentId is 1. With a chosen metro it carries the metro
		// name, otherwise a generic search label when getMetroExist returns true.
		if (metroId > 0 && parentId == 1)
			rows.add(startInsert++, new Category(4, metroName));
		else if (metroExist && parentId == 1)
			rows.add(startInsert++, new Category(4, "Поиск по метро"));

		// The rate-app row needs the counter that onCreate lowers to be above -1, a stored vote
		// version different from the current version code, and one of the three category ids.
		int appVersionCode = VUtils.getAppVersionCode(getActivity());
		int appVersionCodeRate = SqlHelper.getParam(getActivity(),
				"voteVersion", Integer.class);
		int voteStartCount = SqlHelper.getParam(getActivity(), "voteViewCount",
				Integer.class);

		// the rate-app item replaces the separator while voting is pending
		if (voteStartCount > -1 && appVersionCode != appVersionCodeRate
				&& (categoryId == 5 || categoryId == 30000 || categoryId == 30007)) {
			// Goes at index 3 or later, and only when that index still has a row after it. With
			// seven rows it lands at index 3. With three rows it is skipped, and since this is the
			// if branch, no separator is added either.
			if (startInsert < 3)
				startInsert = 3;

			if (startInsert < rows.size()) {
				app.getDefaultTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("Функции")
								.setAction("rateapp_show")
								.setLabel("RateApp: Показано").build());

				rows.add(startInsert, new Category(8));
			}
		} else if (startInsert > 0)
			rows.add(startInsert, new Category(2));

		categoriesList = rows;
		// A new adapter is built because categoriesList now refers to a different list object.
		lvCategories.setAdapter(new CategoriesAdapter(getActivity(),
				categoriesList, voteListener));
	}

	private void dataLoaded(JsonObject result) {
		// When null, article distances stay at Double.MAX_VALUE and showcase distances are not
		// set.
		GeoPoint currentLocation = VApplication.getLocation();
		final List<ShowcaseListItem> recomendedList = new ArrayList<ShowcaseListItem>();

		if (isArticle()) {
			JsonArray list = result.get("List").getAsJsonArray();

			for (int i = 0; i < list.size(); i++) {
				JsonObject firm = list.get(i).getAsJsonObject();

				if (getActivity() == null)
					return;

				JsonArray images = firm.get("Images").getAsJsonArray();
				JsonArray firmInfos = firm.get("FirmInfos").getAsJsonArray();

				ShowcaseListItem item = new ShowcaseListItem();
				item.id = firm.get("Id").getAsInt();
				// Uses the first image id, or 0 when the article has none.
				item.imageId = images.size() > 0 ? images.get(0)
						.getAsInt() : 0;
				item.name = firm.get("Title").getAsString();
				item.distance = Double.MAX_VALUE;
				item.isSpecProject = firm.get("IsSpecProject").getAsBoolean();

				if (currentLocation != null) {
					// An article may list several addresses, and its distance is the nearest of
					// them.
					for (int j = 0; j < firmInfos.size(); j++) {
						FirmInfo firmInfo = new FirmInfo(firmInfos.get(j)
								.getAsJsonObject());
						item.distance = Math.min(item.distance,
								firmInfo.getDistanceFor(currentLocation));
					}
				}

				recomendedList.add(item);
			}
		} else {
			final JsonArray selectedTabList = result.get("List")
					.getAsJsonArray();
			final Integer selectedItems[] = new Integer[selectedTabList.size()];

			for (int i = 0; i < selectedTabList.size(); i++) {
				JsonObject firm = selectedTabList.get(i).getAsJsonObject();
				ShowcaseListItem item = new ShowcaseListItem();
				item.id = firm.get("Id").getAsInt();
				item.name = firm.get("Name").getAsString();
				item.imageId = firm.get("ImageId").getAsInt();
				item.companyId = firm.get("Company").getAsInt();
				item.forNetCompany = firm.get("ForNetCompany").getAsBoolean();
				item.companyName = firm.get("CompanyName").getAsString();
				item.firmInfo = new FirmInfo(firm.get("FirmInfo")
						.getAsJsonObject());

				if (currentLocation != null)
					item.distance = item.firmInfo
							.getDistanceFor(currentLocation);

				recomendedList.add(item);
				selectedItems[i] = firm.get("Id").getAsInt();
			}
		}

		// Both kinds are sorted with the same comparator before trimming, so the kept showcase
		// items are the first five in that order.
		Collections.sort(recomendedList, new SpecialItem.SpecialComparator(4));
		// Showcase offers are cut to at most five, while articles are shown in full because the
		// request already caps them at ten. subList is only a view, and its items are copied into
		// showcaseList below.
		final List<ShowcaseListItem> listToShow = !isArticle() ? recomendedList
				.subList(
						0,
						recomendedList.size() <= 5 ? recomendedList
								.size() : 5)
								: recomendedList;

		// Checked here, just before any view is touched, because parsing may run after detach.
		if (getActivity() == null)
			return;

		if (listToShow.size() > 0) {
			recomendedIndicator.setVisibility(View.VISIBLE);
			vpRecomended.setVisibility(View.VISIBLE);
			showcaseList.clear();
			showcaseList.addAll(listToShow);
			vpRecomended.setAdapter(new SliderAdapter(getActivity(),
					showcaseList, imagesUrl, this));
			// Keeps the restored page in range. If page 4 was selected and only 3 items return,
			// selectedPage becomes 2.
			if (selectedPage >= showcaseList.size())
				selectedPage = showcaseList.size() - 1;
			recomendedIndicator.setViewPager(vpRecomended, selectedPage);
			recomendedIndicator.onPageSelected(selectedPage);
		} else {
			recomendedIndicator.setVisibility(View.GONE);
			vpRecomended.setVisibility(View.GONE);
		}

		// Auto-scroll is switched on in both branches, including when the slider is hidden.
		vpRecomended.setAutoScroll(true);
	}

	@Override
	public void doItemInfo(Object object) {
		Log.v(TAG, "object " + object);
		final ShowcaseListItem selectedItem = (ShowcaseListItem) object;

		if (isArticle()) {
			if (selectedItem.isSpecProject)
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.container,
								ProjectsFragment.newInstance(selectedItem.id,
										selectedItem.name))
						.addToBackStack(null).commit();
			else
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.container,
								ArticleFragment.newInstance(selectedItem.id,
										selectedItem.name))
						.addToBackStack(null).commit();
		} else {
			VApplication.profileReport(getActivity(),
					selectedItem.companyName, selectedItem.companyId,
					ReportAction.SPECIALCLICK,
					String.valueOf(selectedItem.id));

			if (selectedItem.forNetCompany)
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.container,
								CompanyNetFragment
										.newInstance(selectedItem.companyId))
						.addToBackStack(null).commit();
			else
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.container,
								CompanyFragment.newInstance(
										selectedItem.companyId, 0))
						.addToBackStack(null).commit();
		}
	}

	/**
	 * The four category ids whose slider shows articles rather than showcase offers. The result
	 * picks the request, the JSON parsing, the list trimming and the tap handling.
	 */
	private boolean isArticle() {
		return categoryId == 5 || categoryId == 9
				|| categoryId == 30000
				|| categoryId == 4;
	}

	@Override
	public String getTitle() {
		// The title is the category name from the arguments, which may be null if the caller
		// passed null.
		return categoryName;
	}

	@Override
	public String getName() {
		// The same fixed name is returned at every level of the category tree.
		return "Каталог";
	}
}
