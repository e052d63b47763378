/*
 * Shows a history of push notifications, grouped under one date header row per day, and opens the
 * matching event, company or article screen when a row is tapped. onCreateView builds the views
 * and calls refreshInternal, which sends a "pushhistory" request through VAPIServer carrying the
 * device's GCM registration id. The callback's onPrepare fills a list with notification rows and
 * date headers and sorts it newest first, and onCompleted passes that same list to dataLoaded,
 * which binds a NotificationsAdapter. Swipe-to-refresh reruns the same request after a one-second
 * delay. Each callback first checks getActivity(), so results that arrive after the fragment is
 * detached are dropped.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.pellario.android.adapters.NotificationsAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.Notification;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {

    public static final String TAG = "NotificationsFragment";

    /**
     * Looked up in onCreateView and null before it; the request callbacks and dataLoaded rely on
     * them being set.
     */
    private ProgressBar pbLoading;
    private PinnedSectionListView lvNotifications;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Attaches an empty argument bundle, so getArguments() returns a Bundle rather than null.
     */
    public static Fragment newInstance() {
        Fragment fr = new NotificationsFragment();
        Bundle bundle = new Bundle(); // Парметры если нужны
        fr.setArguments(bundle);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views still in the container; the layout is inflated with attachToRoot false
        // so that the fragment manager attaches it.
        container.removeAllViews();
        View layout = inflater.inflate(R.layout.notifications_layout, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swlNotifications);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Colours the refresh spinner cycles through while a reload runs.
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        pbLoading = (ProgressBar) layout.findViewById(R.id.pbLoading);
        lvNotifications = (PinnedSectionListView) layout.findViewById(R.id.lvNotifications);
        lvNotifications.setShadowVisible(false);
        // Date header rows are clickable too, but they carry id 0 and type 0, so
        // notificationSelected ignores them.
        lvNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Notification item = (Notification) adapterView.getItemAtPosition(position);
                Log.v(TAG, "Notification " + item.getMessageId() + " " + item.getMessageType());
                notificationSelected(item.getMessageId(), String.valueOf(item.getMessageType()));
            }
        });
        // First load; the progress bar stays visible until dataLoaded or onError hides it.
        refreshInternal();
        return layout;
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms before showing the spinner and reloading; the spinner is turned off again
        // in dataLoaded or onError.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * The type arrives as String.valueOf of the int parsed from Params, so a GCMUtilities constant
     * matches only if it equals that decimal text. Each branch swaps the R.id.container content
     * and adds it to the back stack, so Back returns to this list. An id of 0 or less, or an
     * unknown type, does nothing.
     */
    private void notificationSelected(int messageId, String messageType) {
        if (GCMUtilities.EXTRA_TYPE_EVENT.equals(messageType) && messageId > 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, EventFragment.newInstance(0, messageId, null, 0))
                    .addToBackStack(null)
                    .commit();
        } else if (GCMUtilities.EXTRA_TYPE_COMPANY.equals(messageType) && messageId > 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CompanyFragment.newInstance(messageId, 0))
                    .addToBackStack(null)
                    .commit();
        } else if (GCMUtilities.EXTRA_TYPE_ARTICLE.equals(messageType) && messageId > 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ArticleFragment.newInstance(messageId, null))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The callback needs the activity as its context, so a detached fragment sends no request.
     */
    private void refreshInternal() {
        if (getActivity() == null) {
            return;
        }

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            // A new list per request; onPrepare fills it and onCompleted hands it on, so two
            // overlapping refreshes never share one list.
            List<Notification> list = new ArrayList<Notification>();

            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // The only parameter is "token:" followed by this device's GCM registration id.
                params.add(new JsonPrimitive("token:" + GCMRegistrar.getRegistrationId(getContext())));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "pushhistory");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String error) {
                // When attached, shows the error text as a toast and stops both loading
                // indicators, leaving any previously shown list in place.
                if (NotificationsFragment.this.getActivity() == null) {
                    return;
                }
                Log.v(NotificationsFragment.TAG, "onError " + error);
                Toast.makeText(NotificationsFragment.this.getActivity(), error, Toast.LENGTH_SHORT).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (NotificationsFragment.this.getActivity() == null) {
                    return;
                }
                dataLoaded(list);
            }

            @Override
            protected void onPrepare(JsonObject data) throws Exception {
                // Clearing first keeps rows from piling up if onPrepare runs again on this
                // callback.
                list.clear();
                // Each element needs Date as dd.MM.yyyy, Params and Text; a missing field makes
                // get() return null, and the call on it then throws out of onPrepare.
                JsonArray dataArr = data.get("List").getAsJsonArray();
                String params;
                List<Long> dates = new ArrayList<Long>();
                long timeValue;
                for (int i = 0; i < dataArr.size(); i++) {
                    JsonObject element = dataArr.get(i).getAsJsonObject();

                    // Parsing stops partway if the fragment detaches; onCompleted then drops the
                    // partial list because it repeats this check.
                    if (NotificationsFragment.this.getActivity() == null) {
                        return;
                    }

                    String dateStr =  element.get("Date").getAsString();
                    params =  element.get("Params").getAsString();
                    String title =  element.get("Text").getAsString();
                    long valuesDateTime = VUtils.stringToCalendar(dateStr, "dd.MM.yyyy").getTimeInMillis();
                    // Params must be "id|type": "15|3" gives id 15 and type 3. With limit 2,
                    // "15|3|x" leaves "3|x" as the type and parseInt throws; without a '|' there
                    // is no p[1].
                    String[] p = params.split("\\|", 2);
                    int messageType = Integer.parseInt(p[1]);

                    int id = Integer.parseInt(p[0]);

                    // Moves the day to 23:59:59.999. Every entry of that day has a time at or
                    // before this, so after the descending sort the header comes first. For
                    // example, entries dated 05.03 fall under a header at 05.03 23:59:59.999.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(valuesDateTime));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    timeValue = cal.getTimeInMillis();

                    // List.contains compares boxed Longs with equals, so each calendar day gets
                    // exactly one header however many notifications share it.
                    if (!dates.contains(timeValue)) {
                        dates.add(timeValue);
                    }
                    list.add(new Notification(title, valuesDateTime, id, messageType));
                }

                for (long date : dates) {
                    // Header rows show the formatted date and use id 0 and type 0, which is what
                    // makes clicks on them do nothing.
                    list.add(new Notification(VUtils.timeToString(date, "dd.MM.yyyy"), date, 0, 0));
                }

                // rhs is compared to lhs, giving newest first; Collections.sort is stable, so
                // entries with equal times keep the server's order.
                Collections.sort(list, new Comparator<Notification>() {
                    @Override
                    public int compare(Notification lhs, Notification rhs) {
                        Long thisTime = lhs.getTime();
                        Long anotherTime = rhs.getTime();
                        return anotherTime.compareTo(thisTime);
                    }
                });
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    /**
     * Hides the initial progress bar, stops the swipe spinner and binds a fresh adapter on every
     * successful load.
     */
    private void dataLoaded(List<Notification> list) {
        if (getActivity() == null) {
            return;
        }
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        lvNotifications.setAdapter(new NotificationsAdapter(getActivity(), list));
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
     * The same fixed label serves as the title, since getTitle delegates here.
     */
    @Override
    public String getName() {
        return "Уведомления";
    }

}
