/*
 * Shows an event's seances in an expandable list, grouped by cinema and then by day, and rebuilds
 * that tree from each JSON reply of the API server. onCreateView reads the arguments and sets up
 * the list, then either redraws from lastResponse or calls refreshInternal; a swipe calls
 * onRefresh, which reloads after a delay. dataLoaded turns the reply into CompanyGroupItem groups
 * holding DaysGroupItem children, hands them to SeanceTreeAdapter and expands the cinema given in
 * the arguments. A leading group opens the near-seances screen when a seance starts within 3
 * hours, and the adapter's buttons open the cinema page or a ticket purchase page.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.SeanceItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class SeancesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "SeancesFragment";

    /**
     * Keys of the arguments Bundle: newInstance writes them and onCreateView reads them back.
     */
    private static final String ARG_EVENT_ID = "event_id";
    private static final String ARG_EVENT_KINOHOD_ID = "event_kinohod_id";
    private static final String ARG_EVENT_NAME = "name";
    private static final String ARG_COMPANY_ID = "company_id";

    /**
     * The four values go into the arguments Bundle rather than fields, so they are still there
     * when the system recreates the fragment and onCreateView reads them again.
     */
    public static Fragment newInstance(int eventId, String eventName, int eventKinohodId, int companyId) {
        Fragment seanceFragment = new SeancesFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_NAME, eventName);
        args.putInt(ARG_EVENT_KINOHOD_ID, eventKinohodId);
        args.putInt(ARG_COMPANY_ID, companyId);

        seanceFragment.setArguments(args);

        return seanceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    VApplication app;

    SwipeRefreshLayout swipeRefreshLayout;
    ExpandableListView elvSeances;
    ProgressBar pbLoading;

    int eventId;
    String eventName;
    int eventKinohodId;
    int companyId;

    /**
     * Recomputed by every dataLoaded call. The group click listener reads it to choose between
     * opening the near-seances screen and showing a toast.
     */
    boolean hasNearSeances = false;

    /**
     * Kept on the fragment instance, so a view rebuilt by onCreateView, for example when coming
     * back from the back stack, is redrawn from this reply without a new request.
     */
    JsonObject lastResponse = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already shows before this layout is inflated into it.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.seance_layout, container, false);
        app = (VApplication)getActivity().getApplication();
        eventId = getArguments().getInt(ARG_EVENT_ID);
        eventName = getArguments().getString(ARG_EVENT_NAME);
        eventKinohodId = getArguments().getInt(ARG_EVENT_KINOHOD_ID);
        companyId = getArguments().getInt(ARG_COMPANY_ID);

        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swlSeances);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        elvSeances = (ExpandableListView)v.findViewById(R.id.elvSeances);
        pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);

        View header = LayoutInflater.from(getActivity()).inflate(R.layout.seance_header, null);
        TextView tvName = (TextView)header.findViewById(R.id.tvEventName);

        elvSeances.addHeaderView(header);
        // The footer is added as not selectable, and its data object is null.
        elvSeances.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        elvSeances.setGroupIndicator(null);

        tvName.setText(eventName);

        // Only the leading group, marked first, gets special handling. Returning false keeps the
        // normal expand and collapse behaviour for every group; the leading group has no children,
        // so expanding it shows nothing.
        elvSeances.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CompanyGroupItem item = (CompanyGroupItem) parent.getExpandableListAdapter().getGroup(groupPosition);

                if(item.first) {
                    if (hasNearSeances) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, SeancesNearFragment.newInstance(eventId, eventKinohodId))
                                .addToBackStack(null)
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), R.string.seances_near_not_found, Toast.LENGTH_SHORT).show();
                    }
                }

                return false;
            }
        });

        // The stored reply is only null before the first load completes.
        if(lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return v;
    }

    @Override
    public void onRefresh() {
        // The reload starts one second after the swipe. The spinner is turned on here and
        // turned off when the reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);

                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Sends an eventseances_v1 request whose parameters are "key:value" strings: the event id, the
     * current city, today as the start date, and 0 for both company and daycount. The reply
     * arrives in onCompleted or onError, and each returns early when the fragment no longer has an
     * activity.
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
                params.add(new JsonPrimitive("daycount:0"));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "eventseances_v1");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String errorMessage) {
                // The error toast and the hiding of the spinners only happen while the fragment is
                // attached.
                if(getActivity() == null) return;

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject object) {
                if(getActivity() == null) return;

                dataLoaded(object);
            }
        });
    }

    /**
     * The reply is stored before the detach check, so it is kept for the next onCreateView even
     * when this call draws nothing. The tree is built in three passes: firms are parsed and
     * sorted, seances are parsed while day keys are collected, and then each firm's upcoming
     * seances are grouped per day.
     */
    private void dataLoaded(JsonObject object) {
        lastResponse = object;

        if(getActivity() == null) return;

        // curr is now and nr is now plus 3 hours; at 18:00, for example, seances starting after
        // 18:00 and before 21:00 count as near.
        Calendar curr = Calendar.getInstance();
        Calendar nr = Calendar.getInstance();
        nr.add(Calendar.HOUR_OF_DAY, 3);

        hasNearSeances = false;

        JsonArray seances = object.get("Seances").getAsJsonArray();
        JsonArray companies = object.get("Firms").getAsJsonArray();

        List<SeanceItem> seanceItems = new ArrayList<SeanceItem>();
        List<FirmInfo> companyItems = new ArrayList<FirmInfo>();
        List<Long> dates = new ArrayList<Long>();

        GeoPoint currentLocation = VApplication.getLocation();
        for(int j = 0; j < companies.size(); j++) {
            JsonObject jc = companies.get(j).getAsJsonObject();
            FirmInfo fi = new FirmInfo(jc);
            if (currentLocation != null) {
                // Distance is only computed when a location is known, and this happens before the
                // sort below.
                fi.getDistanceFor(currentLocation);
            }
            companyItems.add(fi);
        }

        // The order of this list becomes the order of the cinema groups on screen.
        Collections.sort(companyItems, new FirmInfo.FirmComparator());

        for(int j = 0; j < seances.size(); j++) {
            JsonObject obj = seances.get(j).getAsJsonObject();
            SeanceItem item = new SeanceItem();

            item.id = obj.get("Id").getAsInt();
            item.companyId = obj.get("CompanyId").getAsInt();
            item.beginning = obj.get("Beginning").getAsString();
            item.ending = obj.get("Ending").getAsString();
            item.comment = obj.get("Comment").getAsString();
            item.is3D = obj.get("Ddd").getAsInt() > 0;
            item.isImax = obj.get("Imax").getAsInt() > 0;

            item.kinohodCompanyId = obj.get("KinohodCompanyId").getAsInt();

            // Both times use the same pattern. An empty Ending string leaves dateEnd unset.
            item.dateBegin = VUtils.stringToCalendar(item.beginning, "dd.MM.yyyy HH:mm:ss");
            if(item.ending.length() > 0) item.dateEnd = VUtils.stringToCalendar(item.ending, "dd.MM.yyyy HH:mm:ss");

            // A seance counts as near only if it starts strictly after now and strictly before now
            // plus 3 hours. The flag is reset above and set to true here.
            if(item.dateBegin.after(curr) && item.dateBegin.before(nr)) {
                hasNearSeances = true;
            }

            seanceItems.add(item);

            // The end of the seance's day serves as the key of that day
            Date d = new Date(item.dateBegin.getTimeInMillis());
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);

            long date = c.getTimeInMillis();
            // dates keeps the day keys in the order the seances first appear in the reply; they
            // are never sorted, so the days of a cinema follow that order.
            if(!dates.contains(date)) dates.add(date);
        }

        List<CompanyGroupItem> companiesList = new ArrayList<CompanyGroupItem>();

        DaysGroupItem prevItem = null;

        // selId is the group position of the cinema passed as companyId. It is step + 1 because
        // position 0 holds the near group: the third firm in sorted order (step 2) gives selId 3.
        // If no firm matches, it stays -1 and no group is expanded.
        int selId = -1;
        int step = 0;

        // The near group is always at position 0 and has no children.
        CompanyGroupItem near = new CompanyGroupItem();
        near.first = true;

        companiesList.add(near);

        for(FirmInfo f : companyItems) {
            // Building stops if the fragment is detached partway; lastResponse already holds the
            // reply.
            if(getActivity() == null) return;

            if(companyId == f.getId()) selId = step + 1;

            CompanyGroupItem item = new CompanyGroupItem();
            item.companyId = f.getId();
            item.companyName = f.getName();

            // The "about" item is each cinema's first child, so a cinema with no upcoming seances
            // still has one row.
            DaysGroupItem about = new DaysGroupItem();
            about.first = true;
            about.companyId = f.getId();

            item.items.add(about);

            // For each day key, this cinema's seances on that day are collected. Only those
            // starting after now are kept, so a day whose seances have all begun adds no child.
            for (long date : dates) {
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(new Date(date));

                for (SeanceItem s : seanceItems) {
                    if (s.companyId == f.getId() &&
                            s.dateBegin.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                        if(s.dateBegin.after(curr)) {
                            // The day item is created on the first matching seance and takes that
                            // seance's Kinohod company id. It is reset to null after each day, so
                            // every day starts a fresh item.
                            if(prevItem == null) {
                                prevItem = new DaysGroupItem();
                                prevItem.time = date;
                                prevItem.companyId = f.getId();

                                prevItem.companyKinohod = s.kinohodCompanyId;
                            }

                            prevItem.items.add(s);
                        }
                    }
                }

                if(prevItem != null) {
                    // The cinema takes the Kinohod id of its last day that has seances. It stays 0
                    // when no day has any, and the adapter then hides the buy button.
                    item.companyKinohod = prevItem.companyKinohod;
                    item.items.add(prevItem);
                }

                prevItem = null;
            }

            companiesList.add(item);
            step++;
        }

        if(getActivity() == null) return;

        // A new adapter replaces the old one on every load, which resets the expanded groups; the
        // chosen cinema is expanded again just below.
        SeanceTreeAdapter adapter = new SeanceTreeAdapter(getActivity(), companiesList);
        elvSeances.setAdapter(adapter);
        if(selId > -1) {
            elvSeances.expandGroup(selId);
        }

        // This hides both indicators, covering the first load as well as a swipe refresh.
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The tag is the DaysGroupItem set in getChildView. The URL is built from the kinohod_url
     * resource, the day's Kinohod company id, the event's Kinohod id and the day key formatted as
     * yyyy-MM-dd; a key on the 14th of March, for instance, ends in "-03-14". An analytics event
     * carrying eventKinohodId as its value is sent before the web page opens.
     */
    View.OnClickListener byTicketListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DaysGroupItem item = (DaysGroupItem)v.getTag();

            Calendar curr = Calendar.getInstance();
            curr.setTime(new Date(item.time));
            String url = VApplication.getServiceUrl(getActivity(), R.string.kinohod_url) + "/mobile/cinema/" + item.companyKinohod + "/movie/" + eventKinohodId + "/?date=" + VUtils.calendarToString(curr, "yyyy-MM-dd");

            app.getDefaultTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Функции")
                            .setAction("buy_ticket")
                            .setLabel("Покупка билета")
                            .setValue(eventKinohodId)
                            .build()
            );

            startActivity(WebViewActivity.newInstance(v.getContext(), url, "Покупка билета"));
        }
    };

    /**
     * The tag is the CompanyGroupItem set on the about button. The company screen replaces this
     * one and goes onto the back stack, so Back returns here.
     */
    View.OnClickListener aboutCompanyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CompanyGroupItem item = (CompanyGroupItem)v.getTag();

            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CompanyFragment.newInstance(item.companyId, 0))
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * Groups are the CompanyGroupItem list, with the near group at position 0. Children are the
     * DaysGroupItem list of each group, with the "about" item first.
     */
    private class SeanceTreeAdapter extends BaseExpandableListAdapter {
        Context context;

        LayoutInflater inflater;

        List<CompanyGroupItem> itemsList;

        SeanceTreeAdapter(Context context, List<CompanyGroupItem> items) {
            this.context = context;
            this.itemsList = items;

            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CompanyGroupItem temp = (CompanyGroupItem) getGroup(groupPosition);
            View v;

            // A recycled row may come from either kind of group, which is why both branches below
            // set the arrow's visibility, the text and the colour.
            if(convertView == null) {
                v = inflater.inflate(R.layout.seance_group_item, null);
            } else {
                v = convertView;
            }

            TextView tvCompanyName = (TextView)v.findViewById(R.id.tvCompanyName);
            ImageView img = (ImageView)v.findViewById(R.id.imgIndicator);
            img.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

            // The leading group hides its arrow and shows a fixed label in pink.
            if(temp != null && temp.first) {
                img.setVisibility(View.GONE);

                tvCompanyName.setText("Ближайшие 3 часа");
                tvCompanyName.setTextColor(context.getResources().getColor(R.color.v_pink_dark_text));
            } else if(temp != null) {
                img.setVisibility(View.VISIBLE);
                tvCompanyName.setTextColor(context.getResources().getColor(R.color.v_blue));
                tvCompanyName.setText(temp.companyName);
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CompanyGroupItem companyGroup = (CompanyGroupItem)getGroup(groupPosition);
            DaysGroupItem temp = (DaysGroupItem)getChild(groupPosition, childPosition);

            View v;

            if(convertView == null) {
                v = inflater.inflate(R.layout.seance_item, null);
            } else {
                v = convertView;
            }

            View btnAbout = v.findViewById(R.id.btnAboutCompany);

            TextView tvDate = (TextView)v.findViewById(R.id.tvDate);
            TextView tvTimes = (TextView)v.findViewById(R.id.tvTimes);
            Button btnByTicket = (Button)v.findViewById(R.id.btnBuyTicket);

            // The about child and the day child share one layout, so each branch sets the
            // visibility of all four views to undo whatever state a recycled row carries.
            if(temp != null && temp.first) {
                btnAbout.setTag(companyGroup);
                btnAbout.setOnClickListener(aboutCompanyListener);

                btnAbout.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.GONE);
                tvTimes.setVisibility(View.GONE);
                btnByTicket.setVisibility(View.GONE);
            } else if(temp != null) {
                btnAbout.setVisibility(View.GONE);
                tvDate.setVisibility(View.VISIBLE);
                tvTimes.setVisibility(View.VISIBLE);
                btnByTicket.setVisibility(View.VISIBLE);

                Date currDate = new Date(temp.time);

                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(currDate);

                // The day key is compared by year and day of year with today, tomorrow and the day
                // after. The three Cyrillic words contain no pattern letters from A–Z or a–z, so
                // format prints them unchanged; any other day prints as dd.MM.yyyy.
                Calendar today = Calendar.getInstance();
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                Calendar dayAfterTomorrow = Calendar.getInstance();
                dayAfterTomorrow.add(Calendar.DAY_OF_MONTH, 2);

                SimpleDateFormat df;
                if(dateCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        dateCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    df = new SimpleDateFormat("Сегодня", Locale.getDefault());
                } else if(dateCal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) &&
                        dateCal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
                    df = new SimpleDateFormat("Завтра", Locale.getDefault());
                } else if(dateCal.get(Calendar.YEAR) == dayAfterTomorrow.get(Calendar.YEAR) &&
                        dateCal.get(Calendar.DAY_OF_YEAR) == dayAfterTomorrow.get(Calendar.DAY_OF_YEAR)) {
                    df = new SimpleDateFormat("Послезавтра", Locale.getDefault());
                } else {
                    df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }

                tvDate.setText(df.format(currDate));
                tvTimes.setText(SeanceItem.getSeancesText(temp.items));

                if(companyGroup.companyKinohod > 0) {
                    btnByTicket.setVisibility(View.VISIBLE);
                    btnByTicket.setTag(temp);
                    btnByTicket.setOnClickListener(byTicketListener);
                } else {
                    btnByTicket.setVisibility(View.GONE);
                }
            }

            return v;
        }

        @Override
        public boolean isChildSelectable(int i, int i2) { return true; }

        @Override
        public boolean hasStableIds() { return false; }

        @Override
        public long getGroupId(int p) { return p; }

        /**
         * Group and child are packed into one number, so group 3, child 2 gives 30002; ids stay
         * distinct while a group has fewer than 10000 children.
         */
        @Override
        public long getChildId(int p, int c) { return p * 10000 + c; }

        /**
         * Out-of-range positions give null, which getGroupView and getChildView check for;
         * getChildrenCount does not check.
         */
        @Override
        public Object getGroup(int p) { return itemsList.size() > p ? itemsList.get(p) : null; }

        @Override
        public Object getChild(int p, int c) {
            CompanyGroupItem item = (CompanyGroupItem)getGroup(p);

            if(item != null) {
                return item.getDate(c);
            }

            return null;
        }

        @Override
        public int getGroupCount() { return itemsList.size(); }

        @Override
        public int getChildrenCount(int p) { return itemsList.get(p).getCount(); }
    }

    /**
     * first marks the near group, which keeps an empty items list. For a cinema, items holds the
     * about item followed by one item per day with upcoming seances.
     */
    private class CompanyGroupItem {
        boolean first = false;
        int companyId;
        int companyKinohod;
        String companyName;
        List<DaysGroupItem> items = new ArrayList<DaysGroupItem>();

        DaysGroupItem getDate(int position) {
            return items.get(position);
        }

        public int getCount() { return items.size(); }
    }

    /**
     * first marks the about item. time is the day key, 23:59:59 of that day, and items holds that
     * day's seances that start after the moment of loading.
     */
    private class DaysGroupItem {
        boolean first = false;
        int companyId;
        int companyKinohod;
        long time;
        List<SeanceItem> items = new ArrayList<SeanceItem>();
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
        return "Сеансы";
    }
}
