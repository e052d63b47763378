/*
 * Shows a paged, sortable and filterable list of companies fetched from the server, either for one
 * category or for a fixed set of company ids. onCreate reads the arguments and the saved sort
 * bitmask. onCreateView then reuses an already built companyList, resolves a metro station first
 * through loadMetroItem, or calls refreshInternal directly. refreshInternal's onPrepare parses
 * each response into originalList, paymentsList and showcaseListItems, and onCompleted hands off
 * to filteringData. filteringData filters a copy on a worker thread, then replaces or appends
 * companyList. pageInfo holds the paging state shared by the scroll listener, the refresh paths
 * and the request callbacks.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;

import ru.pellario.android.adapters.CompanyAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.MetroItem;
import ru.pellario.android.entity.Routine;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CompanyListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, IFragmentAction, OnItemInfoListener {
    public static final String TAG = "CompanyListFragment";
    /**
     * Bundle keys shared by the newInstance factories and onCreate. A key missing from the bundle
     * reads back as 0, null or false, so each factory leaves out the arguments it does not set.
     */
    private static final String ARG_CATEGORY_ID = "category_id";
    private static final String ARG_LABEL = "label";
    private static final String ARG_SEARCH_FILTER = "search_filter";
    private static final String ARG_COMPANY_IDS = "company_ids";
    private static final String ARG_RETURN_CATEGORY = "return_category";
    private static final String ARG_METRO_ID = "metro_id";

    ListView lvCompanies;
    View pbLoading;
    SwipeRefreshLayout swipeRefreshLayout;
    View footer;
    View footerRefresh;
    View footerProgress;
    String filterString;
    /**
     * Bitmask of list options: 1 rating, 2 name, 4 distance (the three sort bits), 8 open now, 16
     * round-the-clock. It is saved under pref_sort_company and read back in onCreate.
     */
    int sortFlag;
    QuickAction quickAction;
    VApplication app;
    int categoryId;
    String label;
    int metroId;
    MetroItem metroItem;
    /**
     * True only while the first QuickAction is built; initializeAction clears it, so later
     * rebuilds of the popup pass false.
     */
    boolean animate = true;
    /**
     * Set from ARG_RETURN_CATEGORY; adds an extra popup item that opens a categories screen.
     */
    boolean actionCategory = false;
    Toast toastError;
    CommonClasses.ListPageInfo pageInfo = new CommonClasses.ListPageInfo();
    /**
     * Regular and net companies from the latest response, before any client-side filtering;
     * filteringData copies it and never modifies it.
     */
    List<CompanyItem> originalList = new ArrayList<>();
    /**
     * FirstPayments entries from the latest response, put at the top of the first page only.
     */
    List<CompanyItem> paymentsList = new ArrayList<>();
    /**
     * Backing list for the adapter. It mixes CompanyItem rows and ShowcasesItem blocks, which is
     * why it is typed Object.
     */
    List<Object> companyList = new ArrayList<>();
    /**
     * Filled only while empty, so the showcases of the first response that has any are reused for
     * every later page and refresh.
     */
    List<ShowcaseListItem> showcaseListItems = new ArrayList<>();
    /**
     * Ids of the companies in the latest response, rebuilt in onPrepare; the map option uses them
     * in id mode.
     */
    List<Integer> companyIds = new ArrayList<>();
    /**
     * Ids passed to the id factory. They are sent unchanged with every request in id mode.
     */
    List<Integer> originalCompanyIds = new ArrayList<>();
    JsonObject lastResponse = null;
    /**
     * Worker pool for filteringData, created on first use.
     */
    private Executor executors;
    /**
     * Copy of sortFlag taken when the popup opens; onDismiss compares against it to decide whether
     * to reload.
     */
    private int tempSortFlag;

    /**
     * Same as the search variant with a null search filter; the next overload then adds metroId 0.
     */
    public static Fragment newInstance(int categoryId, String label) {
        return newInstance(categoryId, label, (String) null);
    }

    public static Fragment newInstance(int categoryId, String label,
                                       String searchFilter) {
        return newInstance(categoryId, label, searchFilter, 0);
    }

    /**
     * Full factory. A metroId above 0 makes onCreateView resolve the station before the first
     * request.
     */
    public static Fragment newInstance(int categoryId, String label,
                                       String searchFilter, int metroId) {
        Fragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_LABEL, label);
        args.putString(ARG_SEARCH_FILTER, searchFilter);
        args.putInt(ARG_METRO_ID, metroId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts no search filter or metro id, so onCreate reads null and 0 for them; only this factory
     * sets the return-category flag.
     */
    public static Fragment newInstance(int categoryId, String label, boolean returnCategory) {
        Fragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_LABEL, label);
        args.putBoolean(ARG_RETURN_CATEGORY, returnCategory);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Puts no category id, so categoryId reads as 0. That sends refreshInternal into id mode,
     * where it passes these ids instead of a category.
     */
    public static Fragment newInstance(int[] companyIds, String label) {
        Fragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_COMPANY_IDS, companyIds);
        args.putString(ARG_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        SharedPreferences prefs;
        app = (VApplication) getActivity().getApplication();
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        filterString = getArguments().getString(ARG_SEARCH_FILTER);
        int[] ids = getArguments().getIntArray(ARG_COMPANY_IDS);
        label = getArguments().getString(ARG_LABEL);
        metroId = getArguments().getInt(ARG_METRO_ID);
        actionCategory = getArguments().getBoolean(ARG_RETURN_CATEGORY, false);
        // ids is null for every factory except the id one, leaving both id lists empty.
        if (ids != null) {
            for (int id : ids) {
                this.companyIds.add(id);
                this.originalCompanyIds.add(id);
            }
        }
        // Defaults to 4 (distance) when no preference is saved. The round-the-clock bit is then
        // cleared, so it never survives creation: a saved 20 (4|16) becomes 4.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity
                ());
        sortFlag = prefs.getInt("pref_sort_company", 4);
        if (VUtils.checkBits(sortFlag, 16))
            sortFlag = sortFlag ^ 16;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.categories_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * When a search filter is set, from the arguments or from doSearch, the search view is
     * expanded and shows it again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.search);
        if (item != null) {
            SearchView searchText = (SearchView) MenuItemCompat.getActionView(item);
            if (!TextUtils.isEmpty(filterString)) {
                searchText.onActionViewExpanded();
                item.expandActionView();
                searchText.setQuery(filterString, false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup
            container, Bundle savedInstanceState) {
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.company_list_layout, container,
                false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlCompany);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout
                .setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color
                        .v_darkblue, R.color.v_white);
        lvCompanies = (ListView) rootView.findViewById(R.id.lvCompanies);
        pbLoading = rootView.findViewById(R.id.pbLoading);
        // The footer is a loading/refresh row. Because it is added as a list footer, the ListView
        // wraps the adapter in a HeaderViewListAdapter, which filteringData relies on when
        // appending pages.
        footer = inflater.inflate(R.layout.empty_loading_list_view, null, false);
        footerProgress = footer.findViewById(R.id.progressBar2);
        footerRefresh = footer.findViewById(R.id.refresh);
        lvCompanies.addFooterView(footer, "refresh", true);
        lvCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // getItemAtPosition goes through the wrapped adapter. A click on the footer
                // returns its "refresh" data object and falls into the last branch, which shows
                // the footer.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof CompanyItem) {
                    CompanyItem companyItem = (CompanyItem) object;
                    // Net companies open CompanyNetFragment; all other companies open
                    // CompanyFragment with the current category.
                    if (companyItem.isNetcompany()) {
                        getFragmentManager()
                                .beginTransaction().replace(R.id.container, CompanyNetFragment.newInstance(companyItem.getId()))
                                .addToBackStack(null)
                                .commit();
                    } else {
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, CompanyFragment
                                        .newInstance
                                                (companyItem.getId(), categoryId))
                                .addToBackStack(null)
                                .commit();
                    }
                } else if (object instanceof ShowcasesItem) {
                } else {
                    footer.setVisibility(View.VISIBLE);
                }
            }
        });
        lvCompanies.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The last row is visible. If the first row is visible too, the whole list fits on
                // screen, so the footer is hidden and no further page is requested. For example, 5
                // rows plus the footer give 6 total, 6 visible and first 0, so the footer is
                // hidden.
                if (visibleItemCount + firstVisibleItem == totalItemCount && totalItemCount != 0) {
                    if (firstVisibleItem == 0) {
                        footer.setVisibility(View.GONE);
                        return;
                    }
                    // nextPage advances the page that refreshInternal sends as its page parameter;
                    // a page is requested only when pageInfo allows it.
                    if (pageInfo.canLoadNextPage()) {
                        pageInfo.nextPage();
                        footer.setVisibility(View.VISIBLE);
                        refreshInternal();
                    }
                }
            }
        });
        // The popup is rebuilt on every view creation from the current sortFlag.
        initializeAction((ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain));
        // companyList persists across view recreation of the same fragment instance. When it
        // already has rows they are shown again without a request.
        if (companyList.size() > 0) {
            pbLoading.setVisibility(View.GONE);
            lvCompanies.setEnabled(true);
            lvCompanies.setAdapter(new CompanyAdapter(getActivity(),
                    companyList, categoryId, !TextUtils.isEmpty(filterString), this));
        } else {
            // The request needs the station's coordinates. loadMetroItem resolves them and calls
            // refreshInternal itself once it completes.
            if (metroId > 0 && metroItem == null) {
                loadMetroItem();
            } else
                refreshInternal();
        }
        return rootView;
    }

    /**
     * The button is visible only for a category list without search text. Each toggle item starts
     * selected according to its bit in sortFlag.
     */
    @Override
    public void initializeAction(ImageView actionButton) {
        if (actionButton == null)
            return;
        if (categoryId != 0 && TextUtils.isEmpty(filterString)) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        quickAction = new QuickAction(getActivity(), actionButton, R.drawable
                .ic_round_button_ok, R.drawable.ic_round_button, animate);
        animate = false;
        quickAction.addActionItem(new ActionItem(R.drawable
                .ic_sort_rating_active, getString(R.string.by_rating), R.drawable
                .ic_sort_rating_active, R.drawable.ic_sort_rating_disable, true, VUtils.checkBits(sortFlag, 1)));
        // Category 18 gets no distance, open-now or round-the-clock items. The lookups in the
        // click listener can therefore return null.
        if (categoryId != 18) {
            quickAction.addActionItem(new ActionItem(R.drawable
                    .ic_sort_distance_active, getString(R.string.near), R.drawable
                    .ic_sort_distance_active, R.drawable.ic_sort_distance_disable, true, VUtils.checkBits(sortFlag,
                    4)));
        }
        quickAction.addActionItem(new ActionItem(R.drawable
                .ic_sort_name_active, getString(R.string.by_name), R.drawable
                .ic_sort_name_active, R.drawable.ic_sort_name_disable, true, VUtils.checkBits(sortFlag, 2)));
        if (categoryId != 18) {
            quickAction.addActionItem(new ActionItem(R.drawable
                    .ic_sort_work_now, getString(R.string.work_now), R.drawable.ic_sort_work_now, R.drawable
                    .ic_sort_work_now_disable, true, VUtils.checkBits(sortFlag, 8)));
            // Added without a toggle state. Its click opens CategoriesFragment instead of changing
            // sortFlag.
            if (actionCategory) {
                quickAction.addActionItem(new ActionItem(R.drawable
                        .ic_all_events, getString(R.string.category_near), R.drawable
                        .ic_all_events, 0));
            }
            quickAction.addActionItem(new ActionItem(R.drawable
                    .ic_sort_work_daynight, getString(R.string.work_daynight), R.drawable.ic_sort_work_daynight, R.drawable
                    .ic_sort_work_daynight_disable, true, VUtils.checkBits(sortFlag, 16)));
        }


        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Items are looked up by their drawable id. The null checks cover category 18,
                // where some items were never added.
                final ActionItem distanceItem = source.getActionItemById(R.drawable.ic_sort_distance_active);
                final ActionItem nameItem = source.getActionItemById(R.drawable.ic_sort_name_active);
                final ActionItem ratingItem = source.getActionItemById(R.drawable.ic_sort_rating_active);
                switch (actionId) {
                    case R.drawable.ic_all_events:
                        getFragmentManager().beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(5, getString(R.string.food))).addToBackStack(null).commit();
                        break;
                    // Toggles the distance bit and clears the other two sort bits. Toggling off
                    // leaves no sort bit set: 4 becomes 0, and refreshInternal still sends
                    // sort:Distance.
                    case R.drawable.ic_sort_distance_active:
                        sortFlag = VUtils.checkBits(sortFlag, 4) ? sortFlag ^ 4 : sortFlag | 4;
                        sortFlag = VUtils.checkBits(sortFlag, 1) ? sortFlag ^ 1 : sortFlag;
                        sortFlag = VUtils.checkBits(sortFlag, 2) ? sortFlag ^ 2 : sortFlag;
                        if (nameItem != null)
                            nameItem.setSelected(false);
                        if (ratingItem != null)
                            ratingItem.setSelected(false);
                        break;
                    // Toggles name and clears distance and rating. For example, 9 (rating plus
                    // open now) becomes 11 after the toggle, then 10 once rating is cleared, which
                    // is name plus open now.
                    case R.drawable.ic_sort_name_active:
                        sortFlag = VUtils.checkBits(sortFlag, 2) ? sortFlag ^ 2 : sortFlag | 2;
                        sortFlag = VUtils.checkBits(sortFlag, 4) ? sortFlag ^ 4 : sortFlag;
                        sortFlag = VUtils.checkBits(sortFlag, 1) ? sortFlag ^ 1 : sortFlag;
                        if (distanceItem != null)
                            distanceItem.setSelected(false);
                        if (ratingItem != null)
                            ratingItem.setSelected(false);
                        break;
                    // Toggles rating and clears distance and name, so at most one of 1, 2 and 4 is
                    // set after any sort tap.
                    case R.drawable.ic_sort_rating_active:
                        sortFlag = VUtils.checkBits(sortFlag, 1) ? sortFlag ^ 1 : sortFlag | 1;
                        sortFlag = VUtils.checkBits(sortFlag, 4) ? sortFlag ^ 4 : sortFlag;
                        sortFlag = VUtils.checkBits(sortFlag, 2) ? sortFlag ^ 2 : sortFlag;
                        if (distanceItem != null)
                            distanceItem.setSelected(false);
                        if (nameItem != null)
                            nameItem.setSelected(false);
                        break;
                    // The open-now and round-the-clock bits toggle independently of the sort bits
                    // and of each other.
                    case R.drawable.ic_sort_work_now:
                        sortFlag = VUtils.checkBits(sortFlag, 8) ? sortFlag ^ 8 : sortFlag | 8;
                        break;
                    case R.drawable.ic_sort_work_daynight:
                        sortFlag = VUtils.checkBits(sortFlag, 16) ? sortFlag ^ 16 : sortFlag | 16;
                        break;
                }
            }
        });
        quickAction.setOnShowListener(new QuickAction.OnShowListener() {
            @Override
            public void onShow() {
                tempSortFlag = sortFlag;
            }
        });
        // Changes are applied only on dismiss, and only when the flag differs from the snapshot.
        // Tapping one item twice restores the flag, so nothing is saved or reloaded.
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.v(TAG, "onDismiss " + (sortFlag != tempSortFlag));
                if (sortFlag == tempSortFlag)
                    return;
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putInt("pref_sort_company", sortFlag)
                        .commit();
                // The reset makes the reload load the first page and replace the list instead of
                // appending to it.
                pageInfo.reset();
                footer.setVisibility(View.VISIBLE);
                refreshInternal();
            }
        });
    }


    /**
     * Overwrites the saved sort with 4 (distance). A later onCreate then starts from distance sort
     * unless the preference is written again in between.
     */
    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt("pref_sort_company", 4)
                .commit();
        super.onDestroy();
    }


    @Override
    public void onRefresh() {
        // refreshInternal only starts the request; the spinner is cleared when the list is shown
        // or the request fails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                // The reset makes the pulled refresh reload the first page.
                pageInfo.reset();
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Category lists open the map by category. Id lists pass companyIds, the ids the last response
     * returned, rather than the original ids. The metro id is passed in both cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.itShowOnMap) {
            if (categoryId > 0) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, MapFragment.newInstance(new String[]{String.valueOf(categoryId)}, metroId))
                        .addToBackStack(null).commit();
            } else {
                Integer[] integers = companyIds.toArray(new Integer[companyIds.size()]);
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, MapFragment.newInstance(ArrayUtils.toPrimitive(integers), metroId))
                        .addToBackStack(null).commit();
            }
        }
        // The result of super is returned even when the map item was handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * An empty or unchanged query is ignored but still reported as handled. An empty query keeps
     * the previous filterString. A new query resets paging and reloads from the first page.
     */
    @Override
    public boolean doSearch(String searchString) {
        if (TextUtils.isEmpty(searchString))
            return true;
        if (searchString.equals(filterString))
            return true;
        this.filterString = searchString;
        pageInfo.reset();
        footer.setVisibility(View.VISIBLE);
        refreshInternal();
        return true;
    }

    /**
     * Every request reads the fragment's fields when getRequest runs, so changes to sortFlag,
     * filterString or pageInfo before that point are included.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            public JsonObject getRequest() {
                GeoPoint geoPoint = VApplication.getLocation();
                JsonArray params = new JsonArray();

                // Both catlist and cmplist are always sent, and exactly one of them is empty:
                // categories when categoryId is at least 1, otherwise the original id list.
                if (categoryId >= 1) {
                    params.add(new JsonPrimitive("catlist:" + categoryId));
                    params.add(new JsonPrimitive("cmplist:"));
                } else {
                    params.add(new JsonPrimitive("catlist:"));
                    params.add(new JsonPrimitive("cmplist:" + VUtils.joinArrayToString(originalCompanyIds.toArray(), ";")));
                }
                params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                // Location precedence: the resolved metro station, then the device location,
                // otherwise 0 for both.
                if (metroId > 0 && metroItem != null) {
                    params.add(new JsonPrimitive("lat:" + metroItem.getLatitude()));
                    params.add(new JsonPrimitive("lon:" + metroItem.getLongitude()));
                } else if (geoPoint != null) {
                    params.add(new JsonPrimitive("lat:" + geoPoint.getLat()));
                    params.add(new JsonPrimitive("lon:" + geoPoint.getLon()));
                } else {
                    params.add(new JsonPrimitive("lat:" + 0));
                    params.add(new JsonPrimitive("lon:" + 0));
                }
                if (!TextUtils.isEmpty(filterString)) {
                    params.add(new JsonPrimitive("name_like:" + filterString));
                } else
                    params.add(new JsonPrimitive("name_like:"));
                // The client filters open-now and round-the-clock on routines, so routines are
                // always requested.
                params.add(new JsonPrimitive("add_routine:" + 1));
                params.add(new JsonPrimitive("filter:" + "WithLocation"));
                // Pages hold up to 100 entries. The page number comes from pageInfo, which
                // nextPage and reset change.
                params.add(new JsonPrimitive("limit:" + 100));
                params.add(new JsonPrimitive("page:" + pageInfo.getLoadingPage()));
                // Rating wins over name. Distance is used otherwise, including when only bit 4 or
                // no sort bit is set. Bits 8 and 16 are not sent; filteringData applies them on
                // the client.
                if (VUtils.checkBits(sortFlag, 1)) {
                    params.add(new JsonPrimitive("sort:" + "Rating"));
                } else if (VUtils.checkBits(sortFlag, 2)) {
                    params.add(new JsonPrimitive("sort:" + "Name"));
                } else {
                    params.add(new JsonPrimitive("sort:" + "Distance"));
                }
                // Showcases are requested only for lists without search text.
                params.add(new JsonPrimitive("addcase:" + (TextUtils.isEmpty(filterString) ? "1" : "0")));
                params.add(new JsonPrimitive("casecity:" + app.getCurrentCityId()));
                JsonObject object = new JsonObject();
                object.addProperty("IdAuth", getAuthId());
                object.addProperty("Request", "companylistv3");
                object.addProperty("Platform", getPlatform());
                object.add("Parameters", params);
                object.addProperty("ApplicationType", 0);
                return object;
            }

            // Regular and net companies both go into originalList and companyIds. Payment entries
            // go only into paymentsList, so the map in id mode never receives them.
            @Override
            protected void onPrepare(JsonObject object) throws Exception {
                // These lists are rebuilt from every response. In id mode, requests still send the
                // original ids; companyIds holds the ids returned here.
                companyIds.clear();
                originalList.clear();
                paymentsList.clear();
                GeoPoint geoPoint = VApplication.getLocation();
                JsonArray array = object.get("CompanyList").getAsJsonArray();
                JsonArray netArray = object.get("NetCompanyList").getAsJsonArray();
                JsonArray paymentsArray = object.get("FirstPayments").getAsJsonArray();
                JsonArray casesArray = object.get("Cases").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jsonObject = array.get(i).getAsJsonObject();
                    // Parsing stops once the fragment is detached. The lists are then left partly
                    // filled.
                    if (getActivity() == null)
                        return;
                    CompanyItem item = new CompanyItem(jsonObject);
                    companyIds.add(item.getId());
                    originalList.add(item);
                }
                for (int i = 0; i < netArray.size(); i++) {
                    JsonObject jsonObject = netArray.get(i).getAsJsonObject();
                    if (getActivity() == null)
                        return;
                    CompanyItem item = new CompanyItem(jsonObject);
                    companyIds.add(item.getId());
                    originalList.add(item);
                }
                for (int i = 0; i < paymentsArray.size(); i++) {
                    JsonObject jsonObject = paymentsArray.get(i).getAsJsonObject();
                    if (getActivity() == null)
                        return;
                    CompanyItem item = new CompanyItem(jsonObject);
                    paymentsList.add(item);
                }
                // Showcases from later responses are skipped once any have been stored.
                if (showcaseListItems.size() == 0)
                    for (int i = 0; i < casesArray.size(); i++) {
                        JsonObject jsonObject = casesArray.get(i).getAsJsonObject();
                        if (getActivity() == null)
                            return;
                        ShowcaseListItem case_item = new ShowcaseListItem();
                        case_item.id = jsonObject.get("Id").getAsInt();
                        case_item.name = jsonObject.get("Name").getAsString();
                        case_item.imageId = jsonObject.get("ImageId").getAsInt();
                        case_item.companyId = jsonObject.get("Company").getAsInt();
                        case_item.price = jsonObject.get("Price").getAsString();
                        case_item.oldPrice = jsonObject.get("OldPrice").getAsInt();
                        case_item.brief = jsonObject.get("Brief").getAsString();
                        case_item.text = jsonObject.get("Text").getAsString();
                        case_item.companyName = jsonObject.get("CompanyName").getAsString();
                        case_item.forNetCompany = jsonObject.get("ForNetCompany").getAsBoolean();
                        case_item.companyCategory = jsonObject.get("CategoryName").getAsString();
                        case_item.firmInfo = new FirmInfo(jsonObject.get("FirmInfo").getAsJsonObject());
                        // Without a device location, the showcase distance keeps its default
                        // value.
                        if (geoPoint != null)
                            case_item.distance = case_item.firmInfo.getDistanceFor(geoPoint);
                        showcaseListItems.add(case_item);
                    }
            }

            @Override
            public void onError(String errorMessage) {
                if (getActivity() == null)
                    return;
                Log.v(TAG, "onError " + errorMessage);
                // A failed next page switches the footer from its spinner to the refresh icon.
                if (pageInfo.isPageInProcess()) {
                    footerRefresh.setVisibility(View.VISIBLE);
                    footerProgress.setVisibility(View.INVISIBLE);
                }
                // Ends the in-progress page state for every error, whether or not a page was being
                // appended.
                pageInfo.pageDone();
                // A single Toast is reused, so repeated errors replace the text instead of queuing
                // new toasts.
                if (toastError != null) {
                    toastError.setText(errorMessage);
                    toastError.show();
                } else {
                    toastError = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                    toastError.show();
                }
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (getActivity() == null)
                    return;
                // Puts the footer back to its spinner state before the data is filtered and shown.
                footerRefresh.setVisibility(View.INVISIBLE);
                footerProgress.setVisibility(View.VISIBLE);
                pageInfo.pageLoaded();
                dataLoaded(response);
            }
        });
    }

    /**
     * Parsing already happened in onPrepare. This keeps the response and starts client-side
     * filtering from the parsed lists.
     */
    private void dataLoaded(JsonObject response) {
        lastResponse = response;
        if (getActivity() == null)
            return;
        filteringData();
    }

    private void filteringData() {
        if (getActivity() == null)
            return;
        pbLoading.setVisibility(View.VISIBLE);
        // The copy is taken on the main thread, and the worker only edits this copy. companyList
        // changes only in the completion listener.
        final List<Object> tempCompanyList = new ArrayList<Object>(originalList);
        // Captured before the worker starts, so the payment entries are added only when this load
        // is not an appended page.
        final boolean appendPage = pageInfo.isPageInProcess();
        if (executors == null) executors = Executors.newCachedThreadPool();
        Tasks.call(executors, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Open-now and round-the-clock apply only to category lists without search, the
                // same condition that shows the popup button.
                boolean now_checked = VUtils.checkBits(sortFlag, 8) && categoryId != 0 && TextUtils.isEmpty(filterString);
                boolean daynight_checked = VUtils.checkBits(sortFlag, 16) && categoryId != 0 && TextUtils.isEmpty(filterString);
                boolean name_checked = VUtils.checkBits(sortFlag, 2);
                if (now_checked || daynight_checked) {
                    // checkedFlag counts the active filters, and a company stays only if today's
                    // routine satisfies each of them. With both on at minute 600, a 0–1440 routine
                    // scores 2 and is kept; a 540–1200 routine scores 1 and is removed.
                    int checkedFlag = (now_checked ? 1 : 0) + (daynight_checked ? 1 : 0);
                    int current = 0;
                    boolean match;
                    for (int i = 0; i < tempCompanyList.size(); i++) {
                        match = false;
                        // At this point the copy holds only CompanyItem entries from originalList,
                        // so the cast holds.
                        CompanyItem item = (CompanyItem) tempCompanyList.get(i);
                        Log.v(TAG, "filtering " + item.getName() + " size " + item.getRoutines().size());
                        for (Routine routine : item.getRoutines()
                                ) {
                            // Only the first routine for today with type 1 is checked, because of
                            // the break. A company with no such routine is removed by the !match
                            // branch.
                            if (routine.getWeek() == VUtils.getDayOfWeek() && routine.getType() == 1) {
                                current = 0;
                                if (now_checked) {
                                    Calendar start = Calendar.getInstance();
                                    start.set(Calendar.HOUR_OF_DAY, 0);
                                    start.set(Calendar.MINUTE, 0);
                                    start.set(Calendar.SECOND, 0);
                                    // minutes elapsed since midnight
                                    long start_output = (Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis()) / 1000 / 60;
                                    // Both bounds are inclusive. At 09:00 the elapsed value is
                                    // 540, which passes a routine starting at 540.
                                    if (start_output >= routine.getStart() && start_output <= routine.getFinish()) {
                                        ++current;
                                    }
                                }
                                if (daynight_checked && routine.getStart() == 0 && routine.getFinish() == 1440) {
                                    ++current;
                                }
                                // match is still set after a removal, so the !match branch below
                                // does not remove a second entry at the same index.
                                if (checkedFlag != current) {
                                    tempCompanyList.remove(i);
                                    i--;
                                }
                                match = true;
                                break;
                            }
                        }
                        Log.v(TAG, "remove " + item.getName() + " result " + match);
                        if (!match) {
                            tempCompanyList.remove(i);
                            i--;
                        }
                    }
                }
                // With name sort on, entries whose getNetCompany() is above 0 are removed.
                // Otherwise net companies themselves (isNetcompany) are removed.
                if (name_checked) {
                    for (int i = 0; i < tempCompanyList.size(); i++) {
                        CompanyItem item = (CompanyItem) tempCompanyList.get(i);
                        if (item.getNetCompany() > 0) {
                            tempCompanyList.remove(i);
                            i--;
                        }
                    }
                } else {
                    for (int i = 0; i < tempCompanyList.size(); i++) {
                        CompanyItem item = (CompanyItem) tempCompanyList.get(i);
                        if (item.isNetcompany()) {
                            tempCompanyList.remove(i);
                            i--;
                        }
                    }
                }
                // Paid entries go to the top of the first page, ahead of the filtering result.
                if (!appendPage)
                    tempCompanyList.addAll(0, paymentsList);
                // insert a block of showcases after every 14 rows
                if (showcaseListItems.size() > 0) {
                    int id = 0;
                    int step = 14;
                    // Blocks hold 3 showcases when more than 3 exist, otherwise 1. With 2
                    // showcases, each block holds one and they alternate.
                    int max_showcases = showcaseListItems.size() > 3 ? 3 : 1;
                    List<ShowcaseListItem> list;
                    // Indices 14, 28, … are measured on the growing list, so the first block
                    // follows 14 rows and each later block follows 13. With 40 rows, blocks go in
                    // at 14 and 28; the list then has 42 entries and the loop stops.
                    for (int i = 14; i < tempCompanyList.size(); i += step) {
                        list = new ArrayList<>();
                        while (true) {
                            // id carries over between blocks and wraps around, so showcases cycle.
                            // With 4 showcases, the first block holds 0, 1, 2 and the second holds
                            // 3, 0, 1.
                            if (id >= showcaseListItems.size())
                                id = 0;
                            if (list.size() == max_showcases) {
                                tempCompanyList.add(i, new ShowcasesItem(list));
                                break;
                            }
                            list.add(showcaseListItems.get(id));
                            ++id;
                        }
                    }
                }
                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The Tasks completion listener runs on the main thread, so the views and
                // companyList are updated here.
                if (getActivity() == null)
                    return;
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                lvCompanies.setEnabled(true);
                // An empty result hides the footer and stops further paging. companyList is left
                // unchanged, even on a first-page load.
                if (tempCompanyList.size() == 0) {
                    footer.setVisibility(View.INVISIBLE);
                    pageInfo.pageAllLoaded();
                    return;
                }
                // When appending, the wrapped adapter is notified because of the footer. A fresh
                // adapter is created only if none is set yet.
                if (pageInfo.isPageInProcess()) {
                    CompanyListFragment.this.companyList.addAll(tempCompanyList);
                    if (lvCompanies.getAdapter() != null && lvCompanies.getAdapter() instanceof HeaderViewListAdapter) {
                        ((BaseAdapter) ((HeaderViewListAdapter) lvCompanies.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        lvCompanies.setAdapter(new CompanyAdapter(getActivity(),
                                companyList, categoryId, !TextUtils.isEmpty(filterString), CompanyListFragment.this));
                    }
                    pageInfo.pageDone();
                } else {
                    CompanyListFragment.this.companyList.clear();
                    CompanyListFragment.this.companyList.addAll(tempCompanyList);
                    lvCompanies.setAdapter(new CompanyAdapter(getActivity(),
                            companyList, categoryId, !TextUtils.isEmpty(filterString), CompanyListFragment.this));
                }
            }
        });
    }

    /**
     * Loads the metro stations of the current city and keeps the one whose id equals metroId. If
     * none matches, metroItem stays null and refreshInternal falls back to the device location.
     */
    private void loadMetroItem() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                JsonObject object = new JsonObject();
                params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                object.addProperty("Request", "metrolist");
                object.addProperty("IdAuth", getAuthId());
                object.addProperty("Platform", getPlatform());
                object.add("Parameters", params);
                object.addProperty("ApplicationType", 0);
                return object;
            }

            @Override
            protected void onPrepare(JsonObject object) throws Exception {
                JsonArray array = object.get("Infos").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jsonObject = array.get(i).getAsJsonObject();
                    if (getActivity() == null)
                        return;
                    MetroItem item = new MetroItem(jsonObject);
                    if (item.getId() == metroId) {
                        metroItem = item;
                        break;
                    }
                }
            }


            // On failure no company request is made; only the loading indicator is hidden.
            @Override
            public void onError(String errorMessage) {
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (getActivity() == null)
                    return;
                refreshInternal();
            }
        });
    }

    /**
     * The cast means only ShowcaseListItem objects are expected. The click is reported with the
     * showcase's company and id before ShowcaseFragment opens.
     */
    @Override
    public void doItemInfo(Object object) {
        ShowcaseListItem item = (ShowcaseListItem) object;
        VApplication.profileReport(getActivity(), item.companyName, item.companyId, ReportAction.SPECIALCLICK, String.valueOf(item.id));
        getFragmentManager().beginTransaction().replace(R.id.container, ShowcaseFragment.newInstance(item.id, item))
                .addToBackStack(null).commit();
    }

    /**
     * A fixed search title replaces the label whenever a search filter is set.
     */
    @Override
    public String getTitle() {
        if (!TextUtils.isEmpty(filterString))
            return "Поиск";
        return label;
    }

    @Override
    public String getName() {
        return "Список фирм";
    }
}
