/*
 * Shows, for one film, the cinemas in the user's current city and their session times, where each
 * time is a link that opens ticket purchase in a web view. The film id goes into the fragment
 * arguments in newInstance and is read back in onCreateView, which also resolves the city and
 * starts getSeances. The network callback builds CinemaItem and ScheduleItem objects into
 * tempCinemaItems, then calls dataLoaded on the UI thread, which moves them into cinemaItems and
 * binds SeancesListAdapter. Each rendered time carries a SeanceURLSpan that sends an analytics
 * event and launches the purchase page.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.util.Log;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.InternalURLSpan;
import ru.pellario.android.classes.LinkTouchMovementMethod;
import ru.pellario.android.entity.CityItem;

public class KinohodFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "KinohodFragment";
    private static final String ARG_FILM_ID = "id";
    /**
     * Items currently bound to the list; dataLoaded replaces the whole list rather than changing
     * it in place.
     */
    ArrayList<CinemaItem> cinemaItems = new ArrayList<>();
    /**
     * Filled by the request callback off the UI thread and only published to cinemaItems in
     * dataLoaded, so the adapter never sees a half-filled list.
     */
    ArrayList<CinemaItem> tempCinemaItems = new ArrayList<>();
    VApplication app;
    CityItem city;
    int filmId;
    ListView lvSeances;
    ProgressBar pbLoading;

    public KinohodFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the film id under ARG_FILM_ID so it survives fragment recreation; onCreateView reads
     * it back from the arguments.
     */
    public static KinohodFragment newInstance(int id) {
        KinohodFragment fragment = new KinohodFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILM_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever views the previous screen left in the container before this layout is
        // inflated into it.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.kinohod_layout, container, false);
        app = ((VApplication) getActivity().getApplication());
        filmId = getArguments().getInt(ARG_FILM_ID);

        lvSeances = (ListView) rootView.findViewById(R.id.lvSeances);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        // Non-selectable footer shown below the cinema rows; it is added before any adapter is
        // set.
        lvSeances.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        // The city must be resolved before getSeances runs, because the request reads its
        // kinohodId for the city query parameter.
        city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());

        getSeances();

        return rootView;
    }

    /**
     * Requests the film's schedules for the current city; the URL is the configured service base
     * plus a path such as /api/rest/partner/v1/movies/42/schedules for film 42, with city and
     * apikey sent as query parameters.
     */
    private void getSeances() {
        Ion.with(this)
                .load(String.format(VApplication.getServiceUrl(getActivity(), R.string.kinohod_url) + "/api/rest/partner/v1/%s", "movies/" + filmId + "/schedules"))
                .addQuery("city", String.valueOf(city.kinohodId))
                .addQuery("apikey", "YOUR_KINOHOD_API_KEY")
                .as(JsonElement.class)
                .setCallback(new FutureCallback<JsonElement>() {
                    @Override
                    public void onCompleted(Exception e, JsonElement jsonElement) {
                        // The exception is only logged here; the check below decides what the user
                        // sees.
                        if (e != null)
                            e.printStackTrace();

                        // A failed request, or an object instead of an array, means no schedules were found
                        if (e != null || jsonElement.isJsonObject()) {
                            // The fragment may have been detached while the request was running,
                            // and with no activity there is nothing to update.
                            if (getActivity() == null)
                                return;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.seances_not_found, Toast.LENGTH_LONG).show();
                                    pbLoading.setVisibility(View.GONE);
                                }
                            });

                            return;
                        }

                        // Expected shape: an array of entries, each holding a cinema object with
                        // shortTitle and address, and a schedules array whose items have id, time,
                        // is3d and isImax.
                        JsonArray cinemas = jsonElement.getAsJsonArray();

                        // A fresh list for each response, so a repeated load does not append to
                        // earlier results.
                        tempCinemaItems = new ArrayList<CinemaItem>();
                        for (int i = 0; i < cinemas.size(); ++i) {
                            JsonObject cinemaObj = cinemas.get(i).getAsJsonObject();
                            JsonObject jsonObject = cinemaObj.get("cinema").getAsJsonObject();

                            CinemaItem cinemaItem = new CinemaItem();
                            cinemaItem.title = jsonObject.get("shortTitle").getAsString();
                            cinemaItem.address = jsonObject.get("address").getAsString();

                            JsonArray schedules = cinemaObj.get("schedules").getAsJsonArray();
                            for (int j = 0; j < schedules.size(); ++j) {
                                JsonObject scheduleObj = schedules.get(j).getAsJsonObject();

                                ScheduleItem scheduleItem = new ScheduleItem();
                                scheduleItem.id = scheduleObj.get("id").getAsInt();
                                scheduleItem.time = scheduleObj.get("time").getAsString();
                                scheduleItem.is3d = scheduleObj.get("is3d").getAsBoolean();
                                scheduleItem.isImax = scheduleObj.get("isImax").getAsBoolean();

                                cinemaItem.scheduleItems.add(scheduleItem);
                            }

                            tempCinemaItems.add(cinemaItem);
                        }

                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread because dataLoaded touches the ListView
                                // and the progress bar.
                                dataLoaded();
                            }
                        });
                    }
                });
    }

    private void dataLoaded() {
        cinemaItems = tempCinemaItems;
        lvSeances.setAdapter(new SeancesListAdapter(getActivity(), cinemaItems));
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public boolean doSearch(String searchString) {
        // This screen does not support search.
        return false;
    }

    @Override
    public String getName() {
        return "Киноход. Сеансы";
    }

    @Override
    public String getTitle() {
        return "Купить билет";
    }

    private class SeancesListAdapter extends ArrayAdapter<CinemaItem> {
        public SeancesListAdapter(Context context, List<CinemaItem> items) {
            super(context, R.layout.seance_kinohod_item, items);
        }

        /**
         * Renders one cinema as its title plus one block of times, grouped as plain sessions, then
         * 3D, then IMAX, with a grey header before each of the last two groups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CinemaItem cinemaItem = getItem(position);

            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.seance_kinohod_item, parent, false);

            if (cinemaItem != null) {
                TextView tvCinema = (TextView) convertView.findViewById(R.id.tvCinema);
                TextView tvTimes = (TextView) convertView.findViewById(R.id.tvTimes);

                tvCinema.setText(cinemaItem.title);

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                // Set once at least one plain time has been written, so the block gets a line
                // break before any 3D or IMAX group.
                boolean shown2dHeader = false;

                for (ScheduleItem scheduleItem : cinemaItem.scheduleItems) {
                    // A session flagged both 3D and IMAX is skipped here and appears in both of
                    // the later groups.
                    if (!scheduleItem.is3d && !scheduleItem.isImax) {
                        SeanceURLSpan urlSpan = new SeanceURLSpan(scheduleItem.id);
                        // The span covers only the time text and not the trailing tab; for a first
                        // time of "10:30", start is 0 and end is 5.
                        int start = stringBuilder.length();
                        int end = start + scheduleItem.time.length();
                        stringBuilder.append(scheduleItem.time).append("\t");
                        stringBuilder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        shown2dHeader = true;
                    }
                }

                if (shown2dHeader)
                    stringBuilder.append("\n");

                boolean shown3dHeader = false;
                for (ScheduleItem scheduleItem : cinemaItem.scheduleItems) {
                    if (scheduleItem.is3d) {
                        if (!shown3dHeader) {
                            stringBuilder.append(Html.fromHtml("<font color='grey'>Формат 3D</font><br>"));
                            shown3dHeader = true;
                        }

                        SeanceURLSpan urlSpan = new SeanceURLSpan(scheduleItem.id);
                        int start = stringBuilder.length();
                        int end = start + scheduleItem.time.length();
                        stringBuilder.append(scheduleItem.time).append("\t");
                        stringBuilder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                boolean shownImaxHeader = false;
                for (ScheduleItem scheduleItem : cinemaItem.scheduleItems) {
                    if (scheduleItem.isImax) {
                        if (!shownImaxHeader) {
                            // Separates the IMAX header from the last 3D time, because the 3D
                            // group ends without a newline.
                            if (shown3dHeader)
                                stringBuilder.append("\n");
                            stringBuilder.append(Html.fromHtml("<font color='grey'>Формат IMAX</font><br>"));
                            shownImaxHeader = true;
                        }

                        SeanceURLSpan urlSpan = new SeanceURLSpan(scheduleItem.id);
                        int start = stringBuilder.length();
                        int end = start + scheduleItem.time.length();
                        stringBuilder.append(scheduleItem.time).append("\t");
                        stringBuilder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Without this movement method the spans would still be drawn, but taps would not
                // reach SeanceURLSpan.onClick.
                tvTimes.setMovementMethod(new LinkTouchMovementMethod());
                tvTimes.setText(stringBuilder);
            }

            return convertView;
        }
    }

    private class CinemaItem {
        String title;
        String address;
        ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    }

    private class ScheduleItem {
        int id;
        String time;
        boolean is3d;
        boolean isImax;
    }

    /**
     * Link span for one session; id is the schedule id taken from the response.
     */
    private class SeanceURLSpan extends InternalURLSpan {
        int id;

        public SeanceURLSpan(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View widget) {
            Log.v(TAG, "SeanceURLSpan " + id);

            // Builds the purchase page for this session, for example base + "/mobile/seance/123/"
            // for id 123.
            String url = VApplication.getServiceUrl(getActivity(), R.string.kinohod_url) + "/mobile/seance/" + id + "/";

            // Sends an analytics event with the session id as its value before the page is opened.
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Функции")
                    .setAction("buy_ticket")
                    .setLabel("Покупка билета")
                    .setValue(id)
                    .build());

            startActivity(WebViewActivity.newInstance(widget.getContext(), url, "Покупка билета"));
        }
    }
}
