/*
 * Shows companies near the user both as a list and as clustered markers on a Yandex map.
 * onCreateView wires up the map, its overlays and the list. It then either reuses data kept in the
 * fragment's fields or calls refreshInternal. refreshInternal requests companies for the
 * categories selected in filterFlag. Its onPrepare fills originalList and showcaseListItems, and
 * dataLoaded turns them into list rows (via createList) and map markers. Location changes re-sort
 * the list through updateDistances. A filter change in the quick-action popup is saved to
 * preferences and triggers a new request. Taps on rows, balloons or the map push other fragments
 * onto the back stack.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.ShowcaseSliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.BaseBalloonItem;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Instance fields outlive the view. When the fragment comes back from the back stack, onCreateView
 * finds originalList already filled and redraws from it without a new request.
 */
public class NearbyFragment extends Fragment implements OnItemInfoListener, IFragmentMenu, IFragmentAction {

    public static final String TAG = "NearbyFragment";
    ListView lvNearby;
    ProgressBar pbLoading;
    VApplication app;
    /**
     * Bit set of selected categories, read from the "pref_filter_near" preference in onCreateView
     * with default 1, so only the first bit is set on a fresh install.
     */
    int filterFlag;
    /**
     * Snapshot of filterFlag taken when the filter popup opens, so onDismiss can tell whether
     * anything changed.
     */
    private int tempFilterFlag;
    /**
     * Only the first QuickAction built by this fragment gets the animated flag; initializeAction
     * clears it right after use.
     */
    boolean animate = true;

    private static final int DEFAULT_ZOOM = 15;
    MapView mMapView;
    CommonClasses.ClusteringOverlay myOverlay;
    OverlayManager overlayManager;
    GeoPoint myLocation;

    MapController mapController;

    /**
     * Last zoom and centre, recorded on every map event and restored in onResume. lastPoint stays
     * null until the first event arrives.
     */
    float lastZoom = 10;
    GeoPoint lastPoint = null;

    /**
     * Lets dataLoaded fit the map around the results only once per fragment instance. Later
     * reloads keep whatever view the user has.
     */
    boolean firstStart = true;

    /**
     * Companies from the latest response. onPrepare clears and refills it, and updateDistances
     * sorts it in place.
     */
    List<CompanyItem> originalList = new ArrayList<>();
    /**
     * Showcase cases, filled only while empty, so later reloads keep the first set received.
     */
    List<ShowcaseListItem> showcaseListItems = new ArrayList<>();
    /**
     * Rows actually given to the adapter: companies plus inserted ShowcasesItem sliders. An empty
     * list tells dataLoaded to rebuild it with createList.
     */
    List<Object> companyList = new ArrayList<>();
    /**
     * Kept so onCreateView can pass it back into dataLoaded. dataLoaded only stores it and does
     * not read its contents.
     */
    JsonObject lastResponse = null;

    /**
     * Shared by the clustering overlay and by balloons opened from list clicks, so both paths
     * route balloon taps the same way.
     */
    private OnBalloonListener balloonListener = new OnBalloonListener() {
        @Override
        public void onBalloonShow(BalloonItem balloonItem) {
        }

        @Override
        public void onBalloonHide(BalloonItem balloonItem) {
        }

        @Override
        public void onBalloonViewClick(BalloonItem balloonItem, View view) {
            Log.v(TAG, "onBalloonViewClick");
            // Every balloon on these overlays is expected to be a BaseBalloonItem; any other type
            // would throw ClassCastException here.
            BaseBalloonItem bi = (BaseBalloonItem) balloonItem;

            // A balloon without a source company has nothing to open, so the tap is ignored.
            if (bi.source == null)
                return;

            // A balloon covering several companies opens a list fragment of their ids. A balloon
            // for a single company goes straight to its info screen through doItemInfo.
            if (bi.getListCount() > 1) {
                ArrayList<Integer> arr = bi.getList();
                // The list fragment takes a primitive array, so the boxed ids are copied one by
                // one.
                int[] ids = new int[arr.size()];

                for (int i = 0; i < arr.size(); i++)
                    ids[i] = arr.get(i);

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, CompanyListFragment.newInstance(ids, "С карты")).addToBackStack(null)
                        .commit();

            } else
                doItemInfo(bi.source);

        }

        @Override
        public void onBalloonAnimationStart(BalloonItem balloonItem) {
        }

        @Override
        public void onBalloonAnimationEnd(BalloonItem balloonItem) {
        }
    };

    public static Fragment newInstance() {
        return new NearbyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set for onCreateOptionsMenu to be called, which adds the full-screen map item.
        setHasOptionsMenu(true);
        app = (VApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container still holds before this layout is inflated into it.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.nearby_layout, container, false);

        // Starts from the location the application already knows; this may be null until the map
        // reports one.
        myLocation = VApplication.getLocation();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        filterFlag = sp.getInt("pref_filter_near", 1);

        mMapView = (MapView) rootView.findViewById(R.id.map);
        lvNearby = (ListView) rootView.findViewById(R.id.lvNearby);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        mapController = mMapView.getMapController();
        overlayManager = mapController.getOverlayManager();
        overlayManager.getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(MyLocationItem myLocationItem) {
                GeoPoint lastMyLocation = myLocationItem.getGeoPoint();
                // Every reported position is pushed to VApplication, even small moves that skip
                // the list update below.
                VApplication.setYandexLocation(lastMyLocation);
                // Small moves only update the position, without recalculating the list
                if (myLocation != null && CoordConversion.getDistance(myLocation, lastMyLocation) < 50) {
                    myLocation = lastMyLocation;
                    return;
                }
                // A first fix, or a move of at least 50 units from the last stored position,
                // replaces the position and re-sorts the list by distance.
                myLocation = lastMyLocation;
                updateDistances();
            }
        });
        // The clustering overlay holds the company markers. ClickOverlay is added after it and
        // opens the full-screen map on any single tap.
        myOverlay = new CommonClasses.ClusteringOverlay(getActivity(), mapController, balloonListener);
        overlayManager.addOverlay(myOverlay);
        overlayManager.addOverlay(new ClickOverlay(mapController));

        mapController.addMapListener(new OnMapListener() {
            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                // Only these three map event codes trigger re-clustering; every event still
                // records the current zoom and centre below.
                if (mapEvent.getMsg() == 6 || mapEvent.getMsg() == 3 || mapEvent.getMsg() == 9) {
                    myOverlay.update();
                }
                lastZoom = mapController.getZoomCurrent();
                lastPoint = mapController.getMapCenter();
            }
        });

        // Footer added as not selectable, so taps on it are not treated as item clicks, and its
        // item at that position is not a CompanyItem.
        lvNearby.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        lvNearby.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "onItemClick " + position);
                Object item = parent.getItemAtPosition(position);

                // ShowcasesItem rows handle their own clicks inside their pager, so only company
                // rows react here.
                if (item instanceof CompanyItem) {

                    CompanyItem c = (CompanyItem) item;
                    // Zooms to DEFAULT_ZOOM, animates to the company and opens its balloon. The
                    // balloon gets balloonListener, so tapping it behaves like tapping a map
                    // marker.
                    mapController.setZoomCurrent(DEFAULT_ZOOM);
                    mapController.setPositionAnimationTo(new GeoPoint(c.latitude, c.longitude));
                    BalloonItem balloon = c.getOverlayItem(getActivity()).getBalloonItem();
                    balloon.setOnBalloonListener(balloonListener);
                    mapController.showBalloon(balloon);
                }

            }
        });

        // The action button lives in the surrounding coordinator layout, not in this fragment's
        // view, and may be absent.
        initializeAction((ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain));
        // Non-empty originalList means data survived from an earlier view, so it is redrawn
        // without a network call.
        if (originalList.size() > 0) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        mMapView.showZoomButtons(true);
        mMapView.showJamsButton(true);
        mMapView.showFindMeButton(true);

        return rootView;
    }

    @Override
    public void initializeAction(ImageView v) {
        if (v == null)
            return;
        // The button may have been hidden by another screen, so it is shown again every time this
        // view is built.
        v.setVisibility(View.VISIBLE);

        final QuickAction qa = new QuickAction(getActivity(), v, R.drawable.ic_round_button_ok,
                R.drawable.ic_round_button, animate);
        animate = false;
        // Filter bits: 1 - food, 2 - movies, 4 - clubs, 8 - sport
        qa.addActionItem(new ActionItem(R.drawable.ic_food, "Еда", R.drawable.ic_food, R.drawable.ic_food_disable, true,
                VUtils.checkBits(filterFlag, 1)));
        qa.addActionItem(new ActionItem(R.drawable.ic_movies, "Кино", R.drawable.ic_movies, R.drawable.ic_movies_disable,
                true, VUtils.checkBits(filterFlag, 2)));
        qa.addActionItem(new ActionItem(R.drawable.ic_clubs, "Клубы", R.drawable.ic_clubs, R.drawable.ic_clubs_disable,
                true, VUtils.checkBits(filterFlag, 4)));
        qa.addActionItem(new ActionItem(R.drawable.ic_sport, "Отдых", R.drawable.ic_sport, R.drawable.ic_sport_disable,
                true, VUtils.checkBits(filterFlag, 8)));

        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case R.drawable.ic_food:
                        // Each case toggles one bit. The check-then-xor or or-pattern amounts to
                        // flipping it: with filterFlag 5, choosing movies gives 7, then choosing
                        // food gives 6.
                        filterFlag = VUtils.checkBits(filterFlag, 1) ? filterFlag
                                ^ 1 : filterFlag | 1;
                        break;
                    case R.drawable.ic_movies:
                        filterFlag = VUtils.checkBits(filterFlag, 2) ? filterFlag
                                ^ 2 : filterFlag | 2;
                        break;
                    case R.drawable.ic_clubs:
                        filterFlag = VUtils.checkBits(filterFlag, 4) ? filterFlag
                                ^ 4 : filterFlag | 4;
                        break;
                    case R.drawable.ic_sport:
                        filterFlag = VUtils.checkBits(filterFlag, 8) ? filterFlag
                                ^ 8 : filterFlag | 8;
                        break;
                }
            }
        });
        qa.setOnShowListener(new QuickAction.OnShowListener() {
            @Override
            public void onShow() {
                tempFilterFlag = filterFlag;
            }
        });
        qa.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.v(TAG, "onDismiss " + (filterFlag != tempFilterFlag));
                // Closing the popup without a net change does nothing. For example, toggling clubs
                // twice leaves filterFlag equal to tempFilterFlag, so no request is sent.
                if (filterFlag == tempFilterFlag)
                    return;

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Saved before reloading, so the next onCreateView reads the new selection.
                sp.edit().putInt("pref_filter_near", filterFlag).apply();

                // The spinner is shown and the list disabled until dataLoaded or onError reverse
                // both.
                pbLoading.setVisibility(View.VISIBLE);
                lvNearby.setEnabled(false);
                refreshInternal();
            }
        });
    }

    @Override
    public void onResume() {

        // A recorded centre wins over the user's position, so returning to the fragment keeps the
        // map where the user left it.
        if (lastPoint != null) {
            mapController.setZoomCurrent(lastZoom);
            mapController.setPositionNoAnimationTo(lastPoint);
        } else if (myLocation != null)
            mapController.setPositionNoAnimationTo(myLocation);

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the full-screen item is handled here; every item still goes to the superclass.
        if (item.getItemId() == R.id.itFullScreen) {
            openFullScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens MapFragment with the same category ids that refreshInternal sends, plus the current
     * centre and zoom. The bit-to-id mapping must stay identical in both methods.
     */
    private void openFullScreen() {
        List<String> categories = new ArrayList<>();

        // With filterFlag 6, only the second and third checks match, so the array is {"8", "9"}.
        if (VUtils.checkBits(filterFlag, 1))
            categories.add("5");
        if (VUtils.checkBits(filterFlag, 2))
            categories.add("8");
        if (VUtils.checkBits(filterFlag, 4))
            categories.add("9");
        if (VUtils.checkBits(filterFlag, 8))
            categories.add("30000");

        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.container,
                        MapFragment.newInstance(categories.toArray(new String[categories.size()]), 0,
                                mapController.getMapCenter(), mapController.getZoomCurrent())).addToBackStack(null)
                .commit();
    }

    /**
     * Starts an asynchronous request whose callbacks run onPrepare, then onCompleted, or onError.
     * All of them share this fragment's fields.
     */
    private void refreshInternal() {

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {

                // The location is read when the request is built, not when refresh was asked for.
                GeoPoint gp = VApplication.getLocation();

                List<String> categories = new ArrayList<>();

                if (VUtils.checkBits(filterFlag, 1))
                    categories.add("5");
                if (VUtils.checkBits(filterFlag, 2))
                    categories.add("8");
                if (VUtils.checkBits(filterFlag, 4))
                    categories.add("9");
                if (VUtils.checkBits(filterFlag, 8))
                    categories.add("30000");

                JsonArray ja = new JsonArray();

                // Parameters are "key:value" strings. Categories are joined with semicolons, so
                // filterFlag 3 gives "catlist:5;8".
                ja.add(new JsonPrimitive("catlist:" + VUtils.joinArrayToString(categories, ";")));
                ja.add(new JsonPrimitive("cmplist:"));
                ja.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                // Without a known location the request still goes out, with both coordinates sent
                // as 0.
                if (gp != null) {
                    ja.add(new JsonPrimitive("lat:" + gp.getLat()));
                    ja.add(new JsonPrimitive("lon:" + gp.getLon()));
                } else {
                    ja.add(new JsonPrimitive("lat:0"));
                    ja.add(new JsonPrimitive("lon:0"));
                }
                ja.add(new JsonPrimitive("name_like:"));
                ja.add(new JsonPrimitive("add_routine:0"));
                ja.add(new JsonPrimitive("filter:WithLocation"));
                ja.add(new JsonPrimitive("limit:" + 1000));
                ja.add(new JsonPrimitive("page:0"));
                ja.add(new JsonPrimitive("sort:Distance"));
                ja.add(new JsonPrimitive("addcase:1"));
                ja.add(new JsonPrimitive("casecity:" + app.getCurrentCityId()));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "companylistv3");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", ja);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String msg) {
                // The fragment may have been detached while the request ran; without this check
                // the Toast would get a null context.
                if (getActivity() == null)
                    return;

                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                lvNearby.setEnabled(true);
            }

            @Override
            public void onCompleted(JsonObject o) {

                // No activity means the view is gone, so the rows are not built.
                if (getActivity() == null)
                    return;
                dataLoaded(o);
            }

            @Override
            protected void onPrepare(JsonObject o) throws Exception {

                // companyList is replaced here so dataLoaded rebuilds it from the new companies.
                companyList = new ArrayList<>();
                originalList.clear();

                GeoPoint gp = VApplication.getLocation();

                // CompanyList and Cases are required: a missing key makes get return null and the
                // call throws.
                JsonArray ja_company_list = o.get("CompanyList").getAsJsonArray();
                o.get("NetCompanyList").getAsJsonArray();
                JsonArray ja_cases = o.get("Cases").getAsJsonArray();

                for (int i = 0; i < ja_company_list.size(); i++) {
                    JsonObject c = ja_company_list.get(i).getAsJsonObject();

                    // Parsing stops as soon as the fragment is detached; anything already added to
                    // originalList stays there.
                    if (getActivity() == null)
                        return;

                    CompanyItem ci = new CompanyItem(c);
                    originalList.add(ci);

                }

                // Cases are parsed only while showcaseListItems is empty, so a filter change does
                // not reload them.
                if (showcaseListItems.size() == 0)
                    for (int i = 0; i < ja_cases.size(); i++) {
                        JsonObject c = ja_cases.get(i).getAsJsonObject();

                        if (getActivity() == null)
                            return;

                        ShowcaseListItem item = new ShowcaseListItem();

                        item.id = c.get("Id").getAsInt();
                        item.name = c.get("Name").getAsString();
                        item.imageId = c.get("ImageId").getAsInt();
                        item.companyId = c.get("Company").getAsInt();
                        item.price = c.get("Price").getAsString();
                        item.oldPrice = c.get("OldPrice").getAsInt();
                        item.brief = c.get("Brief").getAsString();
                        item.text = c.get("Text").getAsString();
                        item.companyName = c.get("CompanyName").getAsString();
                        item.forNetCompany = c.get("ForNetCompany").getAsBoolean();
                        item.companyCategory = c.get("CategoryName").getAsString();
                        item.firmInfo = new FirmInfo(c.get("FirmInfo").getAsJsonObject());

                        // Without a location the item keeps its default distance.
                        if (gp != null)
                            item.distance = item.firmInfo.getDistanceFor(gp);

                        showcaseListItems.add(item);
                    }
            }

            @Override
            protected boolean needPrepare() {
                // Returning true makes the callback run onPrepare on the response before
                // onCompleted.
                return true;
            }
        });
    }

    /**
     * Recomputes each company's distance from myLocation, re-sorts and rebuilds companyList and
     * the list adapter, so a view recreated from the back stack keeps the new order.
     */
    private void updateDistances() {
        Log.v(TAG, "updateDistances");

        // Without a position there is nothing to measure from. Without companies there is nothing
        // to sort or show.
        if (myLocation == null)
            return;

        if (originalList.size() == 0)
            return;
        for (CompanyItem c : originalList) {
            double distance = CoordConversion.getDistance(myLocation, new GeoPoint(c.latitude, c.longitude));
            c.setDistanceVal(distance);
        }

        // Sorting in place changes originalList itself, so createList and any later dataLoaded use
        // the new order.
        Collections.sort(originalList, new CompanyItem.CompanyItemComparator(4, true));

        companyList = createList();
        // A new adapter is set because companyList is a new list object; the old adapter still
        // holds the previous one.
        lvNearby.setAdapter(new NearbyAdapter(getActivity(), companyList, this));
    }

    // Inserts a showcase slider after every 14 companies
    private List<Object> createList() {
        // Companies come first. Sliders are then inserted by index, and each insert shifts later
        // rows by one.
        List<Object> list = new ArrayList<Object>();

        list.addAll(originalList);


        // Sliders are built only when there are more than three cases. Each page then takes three
        // cases in turn, wrapping to the start: with five cases, pages hold 0,1,2 then 3,4,0.
        if (showcaseListItems.size() > 3) {
            int itemsPerPage = showcaseListItems.size() > 3 ? 3 : 1;

            // The loop is bounded by the company count, not the row count. With 30 companies,
            // sliders go in at rows 14 and 28; with exactly 14 companies, none are inserted.
            for (int i = 14, start = 0; i < originalList.size(); i += 14) {
                List<ShowcaseListItem> page = new ArrayList<>();

                for (int j = 0; j < itemsPerPage; ++j) {
                    if (start >= showcaseListItems.size())
                        start = 0;
                    page.add(showcaseListItems.get(start++));
                }

                list.add(i, new ShowcasesItem(page));
            }
        }

        return list;
    }

    private void dataLoaded(JsonObject o) {
        lastResponse = o;
        if (getActivity() == null)
            return;

        // An existing non-empty companyList, such as one kept from before a view rebuild, is shown
        // as it is.
        if (companyList.size() == 0)
            companyList = createList();

        NearbyAdapter na = new NearbyAdapter(getActivity(), companyList, this);
        lvNearby.setAdapter(na);

        // Old markers are removed so a reload with a new filter does not leave stale companies on
        // the map.
        if (myOverlay != null)
            myOverlay.clearOverlayItems();

        // The bounds start at opposite extremes so the first company replaces them. With no
        // companies they stay extreme, and only setZoomSpan's use of myLocation makes them usable.
        double maxLat = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;

        int i = 0;
        for (CompanyItem c : originalList) {
            // Only the first company in originalList feeds the bounds; every company still gets a
            // marker.
            if (i == 0) {
                double lat = c.getLatitude();
                double lon = c.getLongitude();

                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }

            myOverlay.addItem(c);
            ++i;
        }

        // The map is fitted only on the first load, and only when the user's position is known.
        if (firstStart && myLocation != null) {
            setZoomSpan(maxLat, minLat, maxLon, minLon);

            firstStart = false;
        }

        // Re-clustering and repaint are needed for the newly added markers to appear.
        myOverlay.update();
        mapController.notifyRepaint();

        lvNearby.setEnabled(true);
        pbLoading.setVisibility(View.GONE);
    }

    private void setZoomSpan(double maxLat, double minLat, double maxLon, double minLon) {

        // Extending the bounds by the user's position keeps both the user and the companies in
        // view. With no companies, all four bounds collapse onto myLocation.
        if (myLocation != null) {
            maxLat = Math.max(myLocation.getLat(), maxLat);
            minLat = Math.min(myLocation.getLat(), minLat);
            maxLon = Math.max(myLocation.getLon(), maxLon);
            minLon = Math.min(myLocation.getLon(), minLon);
        }

        // Each side is padded by this many degrees. For a user at 55.750 and a company at 55.760,
        // the latitude span becomes 0.010 + 0.005 = 0.015.
        final double span = 0.0025;

        final double tempmaxLat = maxLat + span;
        final double tempminLat = minLat - span;
        final double tempmaxLon = maxLon + span;
        final double tempminLon = minLon - span;

        // The zoom runs 100 ms later and the re-cluster another 100 ms after that. The centring at
        // the end of this method happens at once, before both.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mapController.setZoomToSpan(tempmaxLat - tempminLat, tempmaxLon - tempminLon);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        myOverlay.update();
                        mapController.notifyRepaint();
                    }
                }, 100);
            }
        }, 100);

        // Centres on the midpoint of the unpadded bounds. Padding is symmetric, so the padded box
        // has the same centre; the example above gives latitude 55.755.
        mapController.setPositionNoAnimationTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
    }

    @Override
    public void doItemInfo(Object item) {
        Log.v(TAG, "object " + item);

        // Only companies and showcase cases open a screen; any other object, including null, is
        // ignored.
        if (item instanceof CompanyItem) {
            CompanyItem c = (CompanyItem) item;

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container,
                            CompanyFragment.newInstance(c.getId(), 0)).addToBackStack(null)
                    .commit();
        } else if (item instanceof ShowcaseListItem) {
            ShowcaseListItem specialItem = (ShowcaseListItem) item;

            // The showcase click is reported before its fragment opens, passing the case id as a
            // string.
            VApplication.profileReport(getActivity(), specialItem.companyName, specialItem.companyId, ReportAction.SPECIALCLICK, String.valueOf(specialItem.id));

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, ShowcaseFragment.newInstance(specialItem.id, specialItem))
                    .addToBackStack(null)
                    .commit();
        }

    }

    /**
     * Mixes company rows and slider rows in one ListView. Each row type uses its own layout.
     */
    private class NearbyAdapter extends ArrayAdapter<Object> {
        private OnItemInfoListener itemInfoListener;
        private String imagesUrl;

        NearbyAdapter(Context context, List<Object> arrList, OnItemInfoListener itemInfoListener) {
            super(context, R.layout.nearby_item, arrList);
            this.itemInfoListener = itemInfoListener;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Base address for showcase images, handed to every slider adapter this instance
            // creates.
            imagesUrl = sp.getString("pref_images_url", "");
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final Object o = getItem(position);

            // A new view is inflated on every call and convertView is never reused. This avoids
            // putting a company layout into a slider row or the other way round.
            if (o == null)
                convertView = View.inflate(getContext(), R.layout.empty_list_view, null);
            else if (o instanceof CompanyItem) {
                convertView = View.inflate(getContext(), R.layout.nearby_item, null);
                CompanyItem c = (CompanyItem) o;
                TextView tvCompanyName = (TextView) convertView.findViewById(R.id.tvCompanyName);
                TextView tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                TextView tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
                ImageView ivInfo = (ImageView) convertView.findViewById(R.id.ivInfo);

                tvCompanyName.setText(c.getName());
                tvAddress.setText(c.getAddress());
                // A distance of -1 hides both the text and the pin icon.
                tvDistance.setText(c.distance == -1 ? "" : c.getDistance());
                tvDistance
                        .setCompoundDrawablesWithIntrinsicBounds(c.distance == -1 ? 0 : R.drawable.map_pin2_dark, 0, 0, 0);
                tvCategoryName.setText(c.getSearchTreeName());
                // The company is stored as the tag, so the shared click handler reads it from the
                // clicked view.
                ivInfo.setTag(c);
                if (itemInfoListener != null)
                    ivInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            itemInfoListener.doItemInfo(clicked.getTag());
                        }
                    });
            } else if (o instanceof ShowcasesItem) {
                convertView = View.inflate(getContext(), R.layout.showcases_pager_item, null);
                ShowcasesItem showcases = (ShowcasesItem) o;
                ViewPager vp = (ViewPager) convertView.findViewById(R.id.showcasePager);

                vp.setAdapter(new ShowcaseSliderAdapter(getContext(), showcases, imagesUrl, itemInfoListener));
                // Restores the slider page kept in the ShowcasesItem, so scrolling the row out of
                // view and back keeps its position.
                vp.setCurrentItem(showcases.selectedIndex);
            }
            return convertView;
        }
    }

    @Override
    public String getTitle() {
        // The title shown for this fragment is the same fixed name that getName returns.
        return getName();
    }

    @Override
    public boolean doSearch(String text) {
        // Returning false reports that this screen does not handle search.
        return false;
    }

    @Override
    public String getName() {
        return "Рядом";
    }

    /**
     * Placed on top of the clustering overlay, so any single tap on the map opens the full-screen
     * map. The tap is still passed to the superclass.
     */
    private class ClickOverlay extends Overlay {

        ClickOverlay(MapController controller) {
            super(controller);
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            openFullScreen();
            return super.onSingleTapUp(x, y);
        }

    }
}
