/*
 * Shows the user's taxi orders, fetched from the current city's taxi server with the stored login
 * and password, in a list with a header of navigation buttons, and above it a slider of at most
 * ten showcase items fetched from the app's API server. The two requests run independently:
 * refreshInternal hands parsed orders to dataLoaded(List), while refreshShowcaseInternal parses
 * into tempShowcaseList in onPrepare and onCompleted then calls dataLoaded(JsonObject) to show it.
 * The last showcase response and the city it was loaded for stay in fields, so a recreated view
 * for the same city reuses them without a new request. When built with a nonzero company id, the
 * first view creation opens order creation for that company instead of loading anything.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.MainSliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CityItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TaxiOrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, OnItemInfoListener {
    /**
     * Argument key for the company id; the value 0 means no company, and the fragment then shows
     * the order list directly.
     */
    private static final String ARG_COMPANY_ID = "company_id";
    public static final String TAG = "TaxiOrdersFragment";

    ListView lvOrders;
    String login;
    String pass;
    int companyId;
    CityItem city;

    VApplication app;

    String imagesUrl;
    View sliderLayout;
    CirclePageIndicator pagerIndicator;
    ViewPager viewPager;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Makes the company redirect happen once per instance: when the user returns through the back
     * stack, onCreateView runs again and this time takes the list branch.
     */
    boolean processed = false;

    /**
     * showcaseList is the list the slider adapter is built on, while tempShowcaseList is filled by
     * onPrepare and copied into showcaseList only in dataLoaded(JsonObject).
     */
    List<ShowcaseListItem> showcaseList = new ArrayList<>();
    List<ShowcaseListItem> tempShowcaseList = new ArrayList<>();
    /**
     * Cache for the showcase slider: the last response and the city id it was loaded for, compared
     * against the current city when the view is recreated.
     */
    JsonObject lastResponse = null;
    int loadedCityId = 0;

    /**
     * Same as newInstance(0), so no redirect to order creation.
     */
    public static Fragment newInstance() {
        return newInstance(0);
    }

    public static Fragment newInstance(int companyId) {
        Fragment fragment = new TaxiOrdersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_ID, companyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Orders currently shown; dataLoaded(List) replaces this reference, and onCreateView binds a
     * fresh adapter to it so earlier results appear before a refresh completes.
     */
    List<OrderItem> ordersList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container still holds before inflating; the layout is inflated with
        // attachToRoot false so the fragment manager attaches it itself.
        container.removeAllViews();
        View root = inflater.inflate(R.layout.taxi_orders_layout, container, false);
        // Relies on the arguments set by newInstance; a fragment constructed any other way has
        // null arguments and this line throws.
        companyId = getArguments().getInt(ARG_COMPANY_ID);

        app = (VApplication) getActivity().getApplication();
        // The city's ruTaxiUrl is the host that refreshInternal queries, so this must be set
        // before any refresh.
        city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored credentials pass through VUtils.dec; when absent, the default empty string is
        // passed in.
        login = VUtils.dec(shared.getString("pref_taxi_phone", ""));
        pass = VUtils.dec(shared.getString("pref_taxi_pass", ""));

        // Base address handed to the slider adapter for showcase images.
        imagesUrl = shared.getString("pref_images_url", "");

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swlOrders);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvOrders = (ListView) root.findViewById(R.id.lvOrders);

        sliderLayout = root.findViewById(R.id.sliderLayout);
        pagerIndicator = (CirclePageIndicator) root.findViewById(R.id.pagerIndicator);
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);

        View header = LayoutInflater.from(getActivity()).inflate(R.layout.taxi_header, null);
        View btn_begin_order = header.findViewById(R.id.btnBeginOrder);
        View btn_favorite_address = header.findViewById(R.id.btnFavoriteAddress);
        View btn_order_near = header.findViewById(R.id.btnOrderNear);
        btn_begin_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TaxiCreateFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
        btn_favorite_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TaxiAddressFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });
        btn_order_near.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TaxiNearCompanyFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The header is added as selectable, so a tap on it reaches the item listener with
        // position 0, where getItemAtPosition yields the null data object given here.
        lvOrders.addHeaderView(header, null, true);

        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.taxi_footer, null);
        footer.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResetAuth();
            }
        });
        // The footer is not selectable, so only its reset button reacts to taps, never the item
        // listener.
        lvOrders.addFooterView(footer, null, false);

        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "onItemClick " + position + " " + parent.getItemAtPosition(position));
                // Positions count the header row, and getItemAtPosition maps them onto the order
                // list; with one header, position 1 is the first order.
                OrderItem item = (OrderItem) parent.getItemAtPosition(position);
                // the header row carries no order
                if (item == null)
                    return;
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TaxiOrderFragment.newInstance(item.toValues()))
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Redirect branch: no adapter is set and no request is made, because the view is
        // immediately replaced by order creation.
        if (!processed && companyId != 0) {
            processed = true;
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, TaxiCreateFragment.newInstance(companyId))
                    .addToBackStack(null)
                    .commit();
        } else {
            lvOrders.setAdapter(new OrdersAdapter(getActivity(), ordersList));
            refreshInternal();

            // Example: a response loaded for city 7 while the current city is still 7 is re-shown
            // without a request; after switching to city 8 a new request is made.
            if (lastResponse != null && loadedCityId == app.getCurrentCityId())
                dataLoaded(lastResponse);
            else
                refreshShowcaseInternal();
        }
        return root;
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms before refreshing; the Handler posts to the looper of the calling thread,
        // and the spinner is switched back off by either callback of refreshInternal.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    @Override
    public void doItemInfo(Object obj) {
        ShowcaseListItem item = (ShowcaseListItem) obj;
        VApplication.profileReport(getActivity(), item.companyName, item.companyId, ReportAction.SPECIALCLICK, String.valueOf(item.id));

        getFragmentManager().beginTransaction()
                .replace(R.id.container, ShowcaseFragment.newInstance(item.id, item))
                .addToBackStack(null)
                .commit();

    }

    /**
     * Loads the user's orders from the city taxi server and ends in either a toast or a call to
     * dataLoaded(List).
     */
    private void refreshInternal() {
        // Returns when the fragment is detached, since the request needs the fragment's activity.
        if (getActivity() == null)
            return;
        // Ion.with(this) ties the request to this fragment; the fixed t, version and enc values
        // are sent unchanged along with the stored login and password.
        Ion.with(this)
                .load("http://" + city.ruTaxiUrl + "/f.html")
                .addQuery("t", "42")
                .addQuery("version", "5")
                .addQuery("l", login)
                .addQuery("p", pass)
                .addQuery("enc", "utf8")
                .asString()
                .setCallback(new TaxiAuthFragment.TaxiCallback() {
                    @Override
                    public void onResult(Exception e, String result) {
                        // Called with a plain string result, which is shown as a long toast once
                        // the spinner stops.
                        if (TaxiOrdersFragment.this.getActivity() == null)
                            return;
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(TaxiOrdersFragment.this.getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> objects) {
                        Log.v(TAG, "onResultObjects " + objects.size());
                        swipeRefreshLayout.setRefreshing(false);
                        if (TaxiOrdersFragment.this.getActivity() == null)
                            return;

                        // The callback must deliver at least the status block at index 0; its
                        // result field chooses between an error, an empty list and a list of
                        // orders.
                        ContentValues block = objects.get(0);
                        String result = block.getAsString("result");
                        // On error the text is shown and the current list stays as it is, while an
                        // empty result replaces it with an empty list.
                        if (RESULT_ERROR.equals(result)) {
                            Toast.makeText(TaxiOrdersFragment.this.getActivity(), block.getAsString("error"), Toast.LENGTH_LONG).show();
                        } else if (RESULT_EMPTY.equals(result)) {
                            TaxiOrdersFragment.this.dataLoaded(new ArrayList<OrderItem>());
                        } else {
                            ArrayList<OrderItem> list = new ArrayList<>();
                            // Orders start at index 1 after the status block; for example, three
                            // blocks give two orders.
                            for (int i = 1; i < objects.size(); i++) {
                                OrderItem item = new OrderItem();
                                block = objects.get(i);
                                item.id = block.getAsString("id");
                                item.from = block.getAsString("from");
                                item.to = block.getAsString("to");
                                item.price = block.getAsString("price");
                                item.status = block.getAsString("status");
                                item.driverphone = block.getAsString("driverphone");
                                item.status_code = block.getAsString("status_code");
                                // getAsDouble yields null when a coordinate is missing or not
                                // numeric, which is why these fields are Double objects and
                                // toValues falls back to 0.
                                item.drivergpslat = block.getAsDouble("drivergpslat");
                                item.drivergpslon = block.getAsDouble("drivergpslon");
                                list.add(item);
                            }
                            TaxiOrdersFragment.this.dataLoaded(list);
                        }
                    }
                });
    }

    /**
     * Clears the previous list, which the old adapter also references, then adopts the new list
     * and binds a new adapter to it.
     */
    private void dataLoaded(List<OrderItem> list) {
        if (getActivity() == null)
            return;

        ordersList.clear();
        ordersList = list;
        lvOrders.setAdapter(new OrdersAdapter(getActivity(), list));
    }

    /**
     * Requests the showcase list for the current city through VAPIServer with parsing in onPrepare
     * and display in onCompleted; errors are ignored and leave the slider as it was.
     */
    private void refreshShowcaseInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // The first filter string is sent as is, and the second carries the current city
                // id, so city 12 gives "city:12".
                params.add(new JsonPrimitive("cid:5,9,30000,4"));
                params.add(new JsonPrimitive("city:" + TaxiOrdersFragment.this.app.getCurrentCityId()));

                JsonObject jRequest = new JsonObject();
                jRequest.addProperty("IdAuth", getAuthId());
                jRequest.addProperty("Request", "showcaselist");
                jRequest.addProperty("Platform", getPlatform());
                jRequest.add("Parameters", params);
                jRequest.addProperty("ApplicationType", 0);
                return jRequest;
            }

            @Override
            protected void onPrepare(JsonObject jResponse) throws Exception {
                // Stored before any parsing, so the cache holds the response even when parsing is
                // skipped or stopped.
                TaxiOrdersFragment.this.lastResponse = jResponse;

                GeoPoint latlng = VApplication.getLocation();

                // Parses only when nothing has been shown yet or the city changed since the last
                // load; otherwise tempShowcaseList keeps the earlier items.
                if (TaxiOrdersFragment.this.showcaseList.size() == 0
                        || TaxiOrdersFragment.this.loadedCityId != TaxiOrdersFragment.this.app.getCurrentCityId()) {
                    List<ShowcaseListItem> list = new ArrayList<>();
                    JsonArray jList = jResponse.get("List").getAsJsonArray();
                    for (int i = 0; i < jList.size(); i++) {
                        // Stops when the fragment is detached, leaving tempShowcaseList unchanged.
                        if (TaxiOrdersFragment.this.getActivity() == null)
                            return;
                        JsonObject jItem = jList.get(i).getAsJsonObject();
                        ShowcaseListItem item = new ShowcaseListItem();

                        item.id = jItem.get("Id").getAsInt();
                        item.name = jItem.get("Brief").getAsString();
                        item.imageId = jItem.get("ImageId").getAsInt();
                        item.companyId = jItem.get("Company").getAsInt();
                        item.forNetCompany = jItem.get("ForNetCompany").getAsBoolean();
                        item.companyName = jItem.get("CompanyName").getAsString();
                        item.companyCategory = jItem.get("CategoryName").getAsString();
                        item.firmInfo = new FirmInfo(jItem.get("FirmInfo").getAsJsonObject());
                        // Distance is filled only when a location is known; otherwise the item
                        // keeps its default distance.
                        if (latlng != null)
                            item.distance = item.firmInfo.getDistanceFor(latlng);
                        list.add(item);
                    }
                    // Sorts with the comparator built with 4, then keeps the first ten; for
                    // example, 15 items keep indices 0 to 9, and 6 items are all kept, with
                    // subList giving a view of the sorted list.
                    Collections.sort(list, new SpecialItem.SpecialComparator(4));
                    TaxiOrdersFragment.this.tempShowcaseList = list.subList(0, list.size() > 10 ? 10 : list.size());
                }
            }

            @Override
            public void onCompleted(JsonObject jResponse) {
                if (TaxiOrdersFragment.this.getActivity() == null)
                    return;
                // The city id is recorded only here, so the check in onPrepare compares against
                // the city of the previous completed load.
                TaxiOrdersFragment.this.loadedCityId = TaxiOrdersFragment.this.app.getCurrentCityId();
                TaxiOrdersFragment.this.dataLoaded(jResponse);
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            public void onError(String errorDesc) {

            }
        });
    }

    /**
     * Shows tempShowcaseList rather than reading the response; when that list is empty, the
     * slider's visibility is left untouched.
     */
    private void dataLoaded(JsonObject jResponse) {
        if (tempShowcaseList.size() > 0) {
            if (getActivity() == null)
                return;

            // Copies into showcaseList so the slider adapter keeps its own list object while
            // tempShowcaseList may later be replaced.
            showcaseList.clear();
            showcaseList.addAll(tempShowcaseList);
            viewPager.setAdapter(new MainSliderAdapter(getActivity(), showcaseList, imagesUrl, this));
            pagerIndicator.setViewPager(viewPager);

            sliderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One order as delivered by the taxi server, with every text field kept as the received
     * string.
     */
    private class OrderItem {
        String id;
        String from;
        String to;
        String price;
        String status;
        String driverphone;
        String status_code;
        Double drivergpslat;
        Double drivergpslon;

        /**
         * Packs the order for TaxiOrderFragment, writing 0 for any missing driver coordinate.
         */
        ContentValues toValues() {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("from", from);
            values.put("to", to);
            values.put("price", price);
            values.put("status", status);
            values.put("driverphone", driverphone);
            values.put("status_code", status_code);
            values.put("drivergpslat", this.drivergpslat != null ? this.drivergpslat : 0d);
            values.put("drivergpslon", this.drivergpslon != null ? this.drivergpslon : 0d);
            return values;
        }

    }

    /**
     * Shows from-address, to-address and status for each order, reusing recycled rows when the
     * list offers them.
     */
    private class OrdersAdapter extends ArrayAdapter<OrderItem> {

        OrdersAdapter(Context context, List<OrderItem> items) {
            super(context, R.layout.taxi_order_item, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            OrderItem item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.taxi_order_item, parent, false);
            }

            TextView tvFrom = (TextView) convertView.findViewById(R.id.tvAddressFrom);
            TextView tvTo = (TextView) convertView.findViewById(R.id.tvAddressTo);
            TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);

            // Each value is prefixed with its label, and a null field prints as "null" through
            // String.format.
            tvFrom.setText(String.format("От: %s", item.from));
            tvTo.setText(String.format("До: %s", item.to));

            tvStatus.setText(String.format("Статус: %s", item.status));

            return convertView;
        }
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getName() {
        // A fixed title, which getTitle also returns.
        return "Заказать такси";
    }

    /**
     * Asks for confirmation, then empties both stored credentials, pops one back stack entry and
     * replaces the container with the login screen without adding that step to the back stack.
     */
    private void doResetAuth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
        builder.setMessage(R.string.reset_auth);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString("pref_taxi_phone", "")
                        .putString("pref_taxi_pass", "")
                        .apply();

                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TaxiAuthFragment.newInstance())
                        .commit();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public boolean doSearch(String text) {
        return false;
    }
}
