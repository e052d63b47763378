/*
 * Shows, for one event, the cinemas in the current city that have seances starting within the next
 * three hours, with one row per cinema. onCreateView reads the event ids from the arguments. It
 * then either re-renders the cached lastResponse or calls refreshInternal, which sends an
 * "eventseances_v1" request through VAPIServer and passes the JSON reply to dataLoaded. dataLoaded
 * filters the seances by time, groups them under firms sorted with FirmInfo.FirmComparator, and
 * binds the rows through SeanceAdapter. A row whose cinema has a positive kinohodCompanyId gets a
 * buy button, which opens a ticket page in WebViewActivity.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.SeanceItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class SeancesNearFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "SeancesNearFragment";
    VApplication app;
    /**
     * Cached last server reply; onCreateView reuses it, so a rebuilt view is filled without a new
     * request while this fragment object lives.
     */
    JsonObject lastResponse = null;
    SwipeRefreshLayout swipeRefreshLayout;
    ProgressBar pbLoading;
    ListView lvSeances;

    /**
     * Sent as the "eid" request parameter, while eventKinohodId goes into the ticket URL and the
     * analytics event value.
     */
    int eventId;
    int eventKinohodId;

    private static final String ARG_EVENT_ID = "event_id";
    private static final String ARG_EVENT_KINOHOD_ID = "event_kinohod_id";

    /**
     * One list row: a firm plus its seances that passed the time filter, kept in server order;
     * kinohodCompanyId is copied from the matching seances and stays 0 when none is set.
     */
    private class CompanySeancesItem {
        FirmInfo firmInfo;
        List<SeanceItem> items = new ArrayList<SeanceItem>();
        int kinohodCompanyId;
    }

    private class SeanceAdapter extends ArrayAdapter<CompanySeancesItem> {
        SeanceAdapter(Context context, List<CompanySeancesItem> seances) {
            super(context, R.layout.seance_company_item, seances);
        }

        /**
         * Reuses convertView when the list offers one and inflates a new row otherwise; every
         * field is set on each call, so a recycled row keeps nothing from its previous item.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            CompanySeancesItem si = getItem(position);
            View v = convertView;

            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.seance_company_item, parent, false);
            }

            if (si != null) {
                TextView tvName = (TextView) v.findViewById(R.id.tvCompanyName);
                TextView tvAddr = (TextView) v.findViewById(R.id.tvAddress);
                TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
                TextView tvSeances = (TextView) v.findViewById(R.id.tvSeances);
                View btnBuy = v.findViewById(R.id.btnBuyTicket);

                tvName.setText(si.firmInfo.getName());
                tvAddr.setText(si.firmInfo.getAddress());
                // A distance value of -1 hides the distance text but keeps its space in the row
                // (INVISIBLE rather than GONE).
                if (si.firmInfo.getDistanceVal() == -1) {
                    tvDistance.setVisibility(View.INVISIBLE);
                } else {
                    tvDistance.setText(si.firmInfo.getDistance());
                    tvDistance.setVisibility(View.VISIBLE);
                }
                tvSeances.setText(SeanceItem.getSeancesText(si.items));

                // The row item is stored as the button's tag so the single shared byTicketListener
                // can tell which cinema was tapped.
                if (si.kinohodCompanyId > 0) {
                    btnBuy.setVisibility(View.VISIBLE);
                    btnBuy.setTag(si);
                    btnBuy.setOnClickListener(byTicketListener);
                } else {
                    btnBuy.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }

    /**
     * Builds the ticket URL from the tagged row, taking the date from its first seance; dataLoaded
     * only makes rows with at least one seance, so items.get(0) has an element. For cinema 12 and
     * movie 345 the path is "/mobile/cinema/12/movie/345/?date=" followed by the date in
     * yyyy-MM-dd, appended to the kinohod_url service address.
     */
    View.OnClickListener byTicketListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CompanySeancesItem si = (CompanySeancesItem) v.getTag();
            Calendar date = si.items.get(0).dateBegin;
            String url = VApplication.getServiceUrl(getActivity(), R.string.kinohod_url) + "/mobile/cinema/" + si.kinohodCompanyId +
                    "/movie/" + eventKinohodId + "/?date=" + VUtils.calendarToString(date, "yyyy-MM-dd");

            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Функции")
                    .setAction("buy_ticket")
                    .setLabel("Покупка билета")
                    .setValue(eventKinohodId)
                    .build());

            startActivity(WebViewActivity.newInstance(v.getContext(), url, "Покупка билета"));
        }
    };

    /**
     * Ids travel in the arguments Bundle so the framework can restore them when it recreates the
     * fragment.
     */
    public static Fragment newInstance(int eventId, int eventKinohodId) {
        Fragment f = new SeancesNearFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID, eventId);
        args.putInt(ARG_EVENT_KINOHOD_ID, eventKinohodId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before this layout is inflated; the inflated
        // view is returned unattached so the framework adds it.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.seance_near_layout, container, false);
        app = (VApplication) getActivity().getApplication();
        eventId = getArguments().getInt(ARG_EVENT_ID);
        eventKinohodId = getArguments().getInt(ARG_EVENT_KINOHOD_ID);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlSeances);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue,
                R.color.v_darkblue, R.color.v_white);

        lvSeances = (ListView) view.findViewById(R.id.lvSeances);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);

        // The empty-list footer is added as not selectable, so taps on it are ignored.
        View empty = inflater.inflate(R.layout.empty_list_view, null, false);
        lvSeances.addFooterView(empty, null, false);

        // A cached reply is rendered directly; only a first view triggers a network request.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread, then shows the spinner and reloads.
     */
    @Override
    public void onRefresh() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Parameters are "key:value" strings: event id, current city, today's date as the start,
     * company 0 and a one-day count. Both callbacks return early when the fragment has no
     * activity, since the reply may arrive after it was detached.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("eid:" + eventId));
                params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                params.add(new JsonPrimitive("datestart:" + VUtils.calendarToString(Calendar.getInstance())));
                params.add(new JsonPrimitive("company:0"));
                params.add(new JsonPrimitive("daycount:1"));

                JsonObject ret = new JsonObject();
                ret.addProperty("IdAuth", getAuthId());
                ret.addProperty("Request", "eventseances_v1");
                ret.addProperty("Platform", getPlatform());
                ret.add("Parameters", params);
                ret.addProperty("ApplicationType", 0);
                return ret;
            }

            @Override
            public void onError(String errorText) {
                if (SeancesNearFragment.this.getActivity() == null) return;
                Toast.makeText(SeancesNearFragment.this.getActivity(), errorText, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject ret) {
                if (SeancesNearFragment.this.getActivity() == null) return;
                dataLoaded(ret);
            }
        });
    }

    /**
     * The reply is cached before the activity check, so a reply that arrives while detached is
     * still reused by the next onCreateView.
     */
    private void dataLoaded(JsonObject ret) {
        lastResponse = ret;
        if (getActivity() == null) return;

        // The window runs from now to three hours later; before/after are strict, so seances
        // exactly at either edge are kept. At 18:00, seances from 18:00 to 21:00 stay, while 17:59
        // and 21:01 are dropped.
        Calendar curTime = Calendar.getInstance();
        Calendar timeLimit = Calendar.getInstance();
        timeLimit.add(Calendar.HOUR_OF_DAY, 3);

        JsonArray jsonSeances = ret.get("Seances").getAsJsonArray();
        JsonArray jsonFirms = ret.get("Firms").getAsJsonArray();
        List<SeanceItem> seances = new ArrayList<SeanceItem>();
        List<FirmInfo> firms = new ArrayList<FirmInfo>();

        GeoPoint location = VApplication.getLocation();
        // Distances are computed only when a location is known, and before sorting, so the
        // comparator sees them.
        for (int i = 0; i < jsonFirms.size(); ++i) {
            FirmInfo fi = new FirmInfo(jsonFirms.get(i).getAsJsonObject());
            if (location != null) {
                fi.getDistanceFor(location);
            }
            firms.add(fi);
        }
        Collections.sort(firms, new FirmInfo.FirmComparator());

        for (int i = 0; i < jsonSeances.size(); ++i) {
            JsonObject obj = jsonSeances.get(i).getAsJsonObject();
            Calendar dateBegin = VUtils.stringToCalendar(obj.get("Beginning").getAsString(), "dd.MM.yyyy HH:mm:ss");
            // keep only seances starting within the next three hours
            if (dateBegin.before(curTime) || dateBegin.after(timeLimit)) {
                continue;
            }

            SeanceItem si = new SeanceItem();
            si.id = obj.get("Id").getAsInt();
            si.companyId = obj.get("CompanyId").getAsInt();
            si.beginning = obj.get("Beginning").getAsString();
            si.ending = obj.get("Ending").getAsString();
            si.comment = obj.get("Comment").getAsString();
            si.is3D = obj.get("Ddd").getAsInt() > 0;
            si.isImax = obj.get("Imax").getAsInt() > 0;
            si.kinohodCompanyId = obj.get("KinohodCompanyId").getAsInt();
            si.dateBegin = dateBegin;
            // An empty Ending leaves dateEnd unset.
            if (si.ending.length() > 0) {
                si.dateEnd = VUtils.stringToCalendar(si.ending, "dd.MM.yyyy HH:mm:ss");
            }
            seances.add(si);
        }

        // Rows follow the sorted firm order, and firms with no kept seance are skipped. A seance
        // whose companyId matches no firm appears nowhere. Each match overwrites kinohodCompanyId,
        // so the last matching seance's value wins.
        List<CompanySeancesItem> totalList = new ArrayList<CompanySeancesItem>();
        for (FirmInfo fi : firms) {
            // Stops building if the fragment is detached partway through, leaving the current list
            // untouched.
            if (getActivity() == null) return;
            CompanySeancesItem csi = new CompanySeancesItem();
            csi.firmInfo = fi;
            for (SeanceItem si : seances) {
                if (si.companyId == fi.getId()) {
                    csi.items.add(si);
                    csi.kinohodCompanyId = si.kinohodCompanyId;
                }
            }
            if (csi.items.size() == 0) continue;
            totalList.add(csi);
        }

        if (getActivity() == null) return;
        // A new adapter replaces the previous list, then the progress bar and the refresh spinner
        // are cleared.
        lvSeances.setAdapter(new SeanceAdapter(getActivity(), totalList));
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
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
        // Fixed screen label that matches the three-hour window used in dataLoaded.
        return "Ближайшие 3 часа";
    }
}
