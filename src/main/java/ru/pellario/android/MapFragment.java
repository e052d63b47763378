/*
 * Shows companies from a server query as clustered markers on a map, and turns a tap on a marker's
 * balloon into either a result for a target fragment or a navigation to a list or detail screen.
 * The newInstance overloads store ids and options in the arguments Bundle. onCreateView reads
 * them, sets up the map, overlay and listeners, then redraws cached data, looks up a metro station
 * first, or requests companies directly. The request callback parses companies into
 * tempCompanyList, which dataLoaded copies into companyList and the overlay, placing the camera on
 * the first successful load. lastPoint and lastZoom hold the camera between view recreations and
 * resumes.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.BaseBalloonItem;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.MetroItem;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * getTitle and getName return the same fixed label, and doSearch handles no query.
 */
public class MapFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "MapFragment";
    ProgressBar pbLoading;
    VApplication app;
    /**
     * Keys of the arguments Bundle; the newInstance overloads write them and onCreateView reads
     * them back.
     */
    private static final String ARG_COMPANY_IDS = "company_ids";
    private static final String ARG_CATEGORY_IDS = "category_ids";
    private static final String ARG_STOLIKI = "stoliki";
    private static final String ARG_METRO_ID = "metro_id";
    private static final String ARG_CENTER_POINT = "center_point";
    private static final String ARG_ZOOM = "zoom";
    /**
     * When both arrays are set, refreshInternal uses companyIds and ignores categoryIds.
     */
    int[] companyIds;
    Integer[] companyUserIds;
    String[] categoryIds;
    /**
     * True only for the no-argument newInstance.
     */
    boolean fromStoliki = false;
    /**
     * A value of 0 or less means no metro station; a positive id makes onCreateView fetch the
     * station list before the company request.
     */
    int metroId;
    /**
     * Camera state kept on the fragment instance, so it outlives the view. The map listener
     * updates it on every map event, and onCreateView and onResume restore it.
     */
    float lastZoom = 10;
    GeoPoint lastPoint = null;

    /**
     * Passes metroId 0, so no metro lookup happens.
     */
    public static MapFragment newInstance(int[] ids) {
        return newInstance(ids, 0);
    }
    /**
     * Stores no category array, so the request is built from these company ids.
     */
    public static MapFragment newInstance(int[] ids, int metroId) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_COMPANY_IDS, ids);
        args.putInt(ARG_METRO_ID, metroId);
        fragment.setArguments(args);

        return fragment;
    }

    public static MapFragment newInstance(String[] ids, int metroId) {
        return newInstance(ids, metroId, null, 0);
    }

    /**
     * geoPoint is optional; without it lastPoint stays null and dataLoaded places the camera. The
     * zoom is stored in every case but applied only together with a center point.
     */
    public static MapFragment newInstance(String[] ids, int metroId, GeoPoint geoPoint, float zoom) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_CATEGORY_IDS, ids);
        args.putInt(ARG_METRO_ID, metroId);
        if (geoPoint != null) {
            args.putParcelable(ARG_CENTER_POINT, geoPoint);
        }
        args.putFloat(ARG_ZOOM, zoom);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets only the flag, so both id arrays are null and the request carries neither a catlist nor
     * a cmplist entry.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_STOLIKI, true);
        fragment.setArguments(args);

        return fragment;
    }


    MapController mapController;
    OverlayManager overlayManager;
    MapView mMapView;
    /**
     * Device position, replaced on every location change reported by the map.
     */
    GeoPoint myLocation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The cast requires the application object to be a VApplication.
        app = (VApplication)this.getActivity().getApplication();
        super.onCreate(savedInstanceState);
    }

    /**
     * Stays true until the camera has been placed once, either from a known center point or by the
     * first load that finds a nearest company. After that, reloads leave the camera alone.
     */
    boolean firstStart = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container held before; the fragment manager attaches the inflated
        // view, so inflate does not attach it.
        container.removeAllViews();
        View view =  inflater.inflate(R.layout.map_layout, container, false);
        companyIds = getArguments().getIntArray(ARG_COMPANY_IDS);
        categoryIds = getArguments().getStringArray(ARG_CATEGORY_IDS);
        fromStoliki = getArguments().getBoolean(ARG_STOLIKI);
        metroId = getArguments().getInt(ARG_METRO_ID);
        // The argument center is used only when no camera state survives from an earlier view of
        // this instance, so a position the user panned to wins over the initial argument.
        if (lastPoint == null) {
            lastPoint = getArguments().getParcelable(ARG_CENTER_POINT);
            lastZoom = getArguments().getFloat(ARG_ZOOM, 10);
        }
        myLocation = VApplication.getLocation();

        mMapView = (MapView) view.findViewById(R.id.map);

        pbLoading = (ProgressBar)view.findViewById(R.id.pbLoading);

        mapController = mMapView.getMapController();
        overlayManager = mapController.getOverlayManager();
        if (lastPoint != null) {
            // A known center disables automatic placement in dataLoaded.
            firstStart = false;
            mapController.setZoomCurrent(lastZoom);
            mapController.setPositionNoAnimationTo(lastPoint);
        }

        // Each fix is pushed to VApplication and stored in myLocation. The local lastPoint shadows
        // the field, so the saved camera state is not changed here.
        overlayManager.getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(MyLocationItem myLocationItem) {
                GeoPoint lastPoint = myLocationItem.getGeoPoint();
                VApplication.setYandexLocation(lastPoint);
                if (myLocation != null && CoordConversion.getDistance(myLocation, lastPoint) < 50) {
                    myLocation = lastPoint;
                    return;
                }
                myLocation = lastPoint;
            }
        });

        // Clustering overlay for the company markers.

        myOverlay = new CommonClasses.ClusteringOverlay(getActivity(), mapController, balloonListener);
        // Registering the overlay with the manager is what makes its items appear on the map.
        overlayManager.addOverlay(myOverlay);

        mapController.addMapListener(new OnMapListener() {

            @Override
            public void onMapActionEvent(MapEvent mapEvent) {
                // Re-cluster when the visible area changes.
                if (mapEvent.getMsg() == 6 || mapEvent.getMsg() == 3 || mapEvent.getMsg() == 9) {
                    myOverlay.update();
                }
                // Recorded for every event type, not only for the ones that trigger re-clustering.
                lastZoom = mapController.getZoomCurrent();
                lastPoint = mapController.getMapCenter();
            }
        });

        mMapView.showZoomButtons(true);
        mMapView.showJamsButton(true);
        mMapView.showFindMeButton(true);

        // A filled companyList means this instance already loaded data and only its view was
        // rebuilt, so the markers are redrawn without a new request. dataLoaded rebuilds from
        // tempCompanyList, which still holds the previous parse.
        if (companyList.size() > 0) {
            dataLoaded(lastResponse);
        }
        else {
            if (metroId > 0) {
                // The station lookup runs first so that metroItem is known when refreshInternal
                // builds its parameters.
                loadMetroItem();
            }
            else {
                refreshInternal();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        // Reapplies the saved camera on each resume, not only when the view is created.
        if (lastPoint != null) {
            mapController.setZoomCurrent(lastZoom);
            mapController.setPositionNoAnimationTo(lastPoint);
        }
        super.onResume();
    }

    /**
     * Shows the progress bar and sends a companylistv3 request. The callback's onError and
     * dataLoaded hide the bar again.
     */
    private void refreshInternal() {
        pbLoading.setVisibility(View.VISIBLE);
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                // The position is read from VApplication when the request is built, not from this
                // fragment's myLocation.
                GeoPoint p = VApplication.getLocation();
                JsonArray pars = new JsonArray();
                // ArrayUtils.toObject boxes the int[] into Integer[] for the joiner. A company
                // request sends an empty catlist, a category request sends an empty cmplist, and
                // neither array means neither entry is sent.
                if (companyIds != null) {
                    pars.add(new JsonPrimitive("catlist:"));
                    pars.add(new JsonPrimitive("cmplist:" + VUtils.joinArrayToString(ArrayUtils.toObject(companyIds), ";")));
                }
                else if (categoryIds != null) {
                    pars.add(new JsonPrimitive("catlist:" + VUtils.joinArrayToString(categoryIds, ";")));
                    pars.add(new JsonPrimitive("cmplist:"));
                }
                pars.add(new JsonPrimitive("city:"+app.getCurrentCityId()));
                // The station's coordinates replace the device position only when the lookup found
                // the station. Otherwise the device position is sent, or 0 for both values when no
                // position is known.
                if (metroId > 0 && metroItem != null) {
                    pars.add(new JsonPrimitive("lat:"+ metroItem.getLatitude()));
                    pars.add(new JsonPrimitive("lon:"+ metroItem.getLongitude()));
                }
                else {
                    if (p != null) {
                        pars.add(new JsonPrimitive("lat:" + p.getLat()));
                        pars.add(new JsonPrimitive("lon:" + p.getLon()));
                    } else {
                        pars.add(new JsonPrimitive("lat:" + 0));
                        pars.add(new JsonPrimitive("lon:" + 0));
                    }
                }
                // Fixed paging options: a single page of at most 1000 companies, sorted by
                // distance.
                pars.add(new JsonPrimitive("name_like:"));
                pars.add(new JsonPrimitive("add_routine:0"));
                pars.add(new JsonPrimitive("filter:WithLocation"));
                pars.add(new JsonPrimitive("limit:1000"));
                pars.add(new JsonPrimitive("page:0"));
                pars.add(new JsonPrimitive("sort:Distance"));
                pars.add(new JsonPrimitive("addcase:0"));
                pars.add(new JsonPrimitive("casecity:0"));
                JsonObject obj = new JsonObject();
                obj.addProperty("IdAuth", getAuthId());
                obj.addProperty("Request", "companylistv3");
                obj.addProperty("Platform", getPlatform());
                obj.add("Parameters", pars);
                obj.addProperty("ApplicationType", 0);
                return obj;
            }

            @Override
            public void onError(String desc) {
                // A null activity means the fragment is detached, so the toast and view updates
                // are skipped.
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), desc, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject result) {
                if (getActivity() == null)
                    return;
                dataLoaded(result);
            }

            @Override
            protected void onPrepare(JsonObject result) throws Exception {
                // Cleared on each parse, so repeated refreshes don't pile up entries. Companies
                // come first, then any FirstPayments entries, all parsed as CompanyItem.
                tempCompanyList.clear();
                JsonArray  companyJArray = result.get("CompanyList").getAsJsonArray();
                // The value is discarded, but the parse throws when NetCompanyList is missing or
                // is not an array.
                result.get("NetCompanyList").getAsJsonArray();
                JsonArray firstPaymentsJArray = null;
                // FirstPayments is optional; an absent key or a JSON null skips the second loop.
                if (result.has("FirstPayments") && !result.get("FirstPayments").isJsonNull()) {
                    firstPaymentsJArray = result.get("FirstPayments").getAsJsonArray();
                }
                for (int i = 0; i < companyJArray.size(); i++) {
                    JsonObject item = companyJArray.get(i).getAsJsonObject();
                    // Parsing stops if the fragment detaches, leaving the list partly filled.
                    if (getActivity() == null)
                        return;
                    CompanyItem company = new CompanyItem(item);
                    tempCompanyList.add(company);
                }

                if (firstPaymentsJArray != null) {
                    for (int i = 0; i < firstPaymentsJArray.size(); i++) {
                        JsonObject item = firstPaymentsJArray.get(i).getAsJsonObject();
                        if (getActivity() == null)
                            return;
                        CompanyItem company = new CompanyItem(item);
                        tempCompanyList.add(company);
                    }
                }

            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    /**
     * Stays null when no station in the response has an id equal to metroId.
     */
    MetroItem metroItem;
    /**
     * Requests the station list for the current city, keeps the first station whose id matches
     * metroId, and then starts the company request. It shows no progress bar itself; onError hides
     * it.
     */
    private void loadMetroItem() {

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public void onCompleted(JsonObject result) {
                if (getActivity() == null)
                    return;
                // The company request runs even if no matching station was found; refreshInternal
                // then falls back to the device position.
                refreshInternal();
            }

            @Override
            public void onError(String desc) {
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), desc, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public JsonObject getRequest() {

                JsonArray pars = new JsonArray();
                JsonObject obj = new JsonObject();
                pars.add(new JsonPrimitive("city:"+app.getCurrentCityId()));
                obj.addProperty("Request", "metrolist");
                obj.addProperty("IdAuth", getAuthId());
                obj.addProperty("Platform", getPlatform());
                obj.add("Parameters", pars);
                obj.addProperty("ApplicationType", 0);
                return obj;
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            // The loop breaks at the first match, so later duplicates with the same id are
            // ignored.
            @Override
            protected void onPrepare(JsonObject result) throws Exception {
                JsonArray itemsJArray = result.get("Infos").getAsJsonArray();
                for (int i = 0; i < itemsJArray.size(); i++) {
                    JsonObject item = itemsJArray.get(i).getAsJsonObject();
                    if (getActivity() == null)
                        return;
                    MetroItem metro = new MetroItem(item);
                    if (metro.getId() == metroId) {
                        metroItem = metro;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Cached so onCreateView can redraw after the view is recreated.
     */
    JsonObject lastResponse = null;
    List<CompanyItem> companyList = new ArrayList<CompanyItem>();
    List<CompanyItem> tempCompanyList = new ArrayList<CompanyItem>();
    CommonClasses.ClusteringOverlay myOverlay;
    /**
     * The argument is only cached. The markers come from tempCompanyList, which the request
     * callback fills.
     */
    private void dataLoaded(JsonObject result) {
        lastResponse = result;
        if (getActivity() == null)
            return;
        // Clears the old markers first, so a reload does not show them twice.
        if (myOverlay != null)
            myOverlay.clearOverlayItems();
        companyList.clear();
        companyList.addAll(tempCompanyList);
        // One pass finds the nearest company, judged by its reported distance, and the bounding
        // box of all coordinates.
        double minDistance = Double.MAX_VALUE;
        double minlat = Double.MAX_VALUE;
        double minlon = Double.MAX_VALUE;
        double maxLat = Double.MIN_VALUE;
        double maxLon = Double.MIN_VALUE;
        double nearlat = 0, nearlon = 0;
        for (CompanyItem companyItem : companyList) {
            // The comparison is strict, so on equal distances the earlier company stays the
            // nearest.
            if (companyItem.getDistanceVal() < minDistance) {
                minDistance = companyItem.getDistanceVal();
                nearlat = companyItem.getLatitude();
                nearlon = companyItem.getLongitude();
            }
            double lat = companyItem.getLatitude();
            double lon = companyItem.getLongitude();
            maxLat = Math.max(lat, maxLat);
            minlat = Math.min(lat, minlat);
            maxLon = Math.max(lon, maxLon);
            minlon = Math.min(lon, minlon);
            myOverlay.addItem(companyItem);
        }
        // Placement needs a nearest company with positive latitude and longitude. An empty list
        // leaves both at 0, skips this step and keeps firstStart true, so the next load tries
        // again.
        if (firstStart && nearlat > 0 && nearlon > 0) {
            if (metroId > 0 && metroItem != null) {
                mapController.setPositionNoAnimationTo(new GeoPoint(metroItem.getLatitude(), metroItem.getLongitude()));
            }
            else {
                // One company: center on it. Two or more: fit the view to the box, e.g. latitudes
                // 55.70 to 55.80 give a padded span of 0.105.
                if (companyList.size() < 2) {
                    mapController.setPositionNoAnimationTo(new GeoPoint(nearlat, nearlon));
                } else {
                    setZoomSpan(maxLat, minlat, maxLon, minlon);
                }
            }
            firstStart = false;
        }
        myOverlay.update();
        mapController.notifyRepaint();
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Pads the box by 0.0025 degrees on every side, centers the map at once, applies the zoom span
     * after 100 ms and re-clusters 100 ms after that. new Handler() binds to the calling thread's
     * looper, so this must run on a looper thread.
     */
    private void setZoomSpan(double maxlat, double minlat, double maxlon, double minlon) {
        final double tempmaxlat = maxlat + 0.0025;
        final double tempminlat = minlat - 0.0025;
        final double tempmaxlon = maxlon + 0.0025;
        final double tempminlon = minlon - 0.0025;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mapController.setZoomToSpan(tempmaxlat - tempminlat, tempmaxlon - tempminlon);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myOverlay.update();
                        mapController.notifyRepaint();
                    }
                }, 100);

            }
        }, 100);
        // The center uses the unpadded bounds; because the padding is the same on both sides, the
        // padded box has the same center.
        mapController.setPositionNoAnimationTo(new GeoPoint((maxlat + minlat) / 2, (maxlon + minlon) / 2));
    }

    /**
     * Only view clicks act; show, hide and animation events do nothing.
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
            BaseBalloonItem balloon = (BaseBalloonItem)balloonItem;
            // Balloons without a source object are ignored.
            if (balloon.source == null)
                return;
            // A balloon covering several companies hands over all their ids, unboxed into an
            // int[]. With a target fragment, the ids go back as a "multiple" intent under the
            // "ids" extra. Otherwise a company list replaces the container and the transaction is
            // added to the back stack.
            if (balloon.getListCount() > 1) {
                ArrayList<Integer> list = balloon.getList();
                int[] arr = new int[list.size()];
                for (int i = 0; i < list.size();i++) {
                    arr[i] = list.get(i);
                }
                if (getTargetFragment() != null) {
                    Intent intent = new Intent("multiple");
                    intent.putExtra("ids", arr);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                else
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyListFragment.newInstance(arr,"С карты")).addToBackStack(null).commit();
            }
            else {
                // A single balloon's source must be a CompanyItem; its id goes back as a "single"
                // intent under "id", or a company screen is opened.
                CompanyItem company = (CompanyItem) balloon.source;
                if (getTargetFragment() != null) {
                    Intent intent = new Intent("single");
                    intent.putExtra("id", company.getId());
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                else
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(company.getId(), 0)).addToBackStack(null).commit();
            }
        }

        @Override
        public void onBalloonAnimationStart(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonAnimationEnd(BalloonItem balloonItem) {

        }
    };

    private void loadStoliki()
    {

    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Карта";
    }


}
