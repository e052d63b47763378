/*
 * Shows the metro stations of the current city as a pull-to-refresh list and opens a category
 * screen filtered by the tapped station. The category id and name arrive through newInstance
 * arguments and are passed on unchanged with each click. Data comes from a metrolist server
 * request. dataLoaded turns its Infos array into MetroItem rows, attaches distances when a
 * location fix exists, and keeps the whole response in lastResponse so that a recreated view is
 * filled without a new request. Errors are shown as a toast and clear the loading and refresh
 * indicators.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.MetroItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MetroListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    private static final String ARG_CATEGORY_ID = "category_id";
    private static final String ARG_CATEGORY_NAME = "category_name";

    public static final String TAG = "MetroListFragment";
    VApplication app;

    View pbLoading;
    ListView lvMetro;
    SwipeRefreshLayout swipeRefreshLayout;

    int categoryId;
    String categoryName;

    /**
     * Last successful response; it lasts as long as the fragment instance, so it outlives view
     * recreation, and each new load overwrites it.
     */
    JsonObject lastResponse = null;

    public static MetroListFragment newInstance(int categoryId, String categoryName) {
        MetroListFragment f = new MetroListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_CATEGORY_ID, categoryId);
        b.putString(ARG_CATEGORY_NAME, categoryName);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedState) {
        setHasOptionsMenu(true);
        app = (VApplication)getActivity().getApplication();

        // Arguments are required here, so a fragment built without newInstance has no bundle to
        // read.
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
        categoryName = getArguments().getString(ARG_CATEGORY_NAME);

        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        View view = inflater.inflate(R.layout.metro_list_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlMetro);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvMetro = (ListView) view.findViewById(R.id.lvMetro);
        pbLoading = view.findViewById(R.id.pbLoading);

        lvMetro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MetroItem item = (MetroItem) parent.getItemAtPosition(position);
                // Passes the category on together with 1 and the station's id and name.
                getFragmentManager().beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(categoryId, categoryName, 1, item.getId(), item.getName())).addToBackStack(null).commit();
            }
        });

        // When the view is rebuilt, for example on return from the back stack, the cached response
        // is rendered again instead of asking the server.
        if (lastResponse != null)
            dataLoaded(lastResponse);
        else {
            refreshInternal();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        // Runs on the main thread after 1000 ms. The refreshing flag is cleared when the request
        // finishes, or here if refreshInternal throws.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try{
                    refreshInternal();
                }catch (RuntimeException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    throw e;
                }
            }
        }, 1000);
    }

    private void refreshInternal(){
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray array = new JsonArray();
                JsonObject request = new JsonObject();
                // The only parameter is a city tag; a city id of 5, for example, gives "city:5".
                array.add(new JsonPrimitive("city:"+app.getCurrentCityId()));
                request.addProperty("Request", "metrolist");
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", array);
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onError(String errorText) {
                // The response can arrive after the fragment has detached; with no activity, the
                // UI work is skipped.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject Response) {
                if (getActivity() == null) return;

                dataLoaded(Response);

            }
        });
    }

    private void dataLoaded(@NonNull JsonObject Response) {
        lastResponse = Response;
        List<MetroItem> m = new ArrayList<>();

        GeoPoint location = VApplication.getLocation();

        // Infos must be present and must be an array; each element becomes one MetroItem, in
        // server order.
        JsonArray categories = Response.get("Infos").getAsJsonArray();
        for (int i=0; i<categories.size(); i++) {
            JsonObject category = categories.get(i).getAsJsonObject();
            // Stops if the fragment detached during the loop, leaving the list and the indicators
            // untouched.
            if (getActivity() == null) return;
            MetroItem mi = new MetroItem(category);
            // Without a location fix, getDistance is not called; rows whose getDistanceVal is -1
            // hide the distance text.
            if (location != null) {
                mi.getDistance(location.getLat(), location.getLon());
            }
            m.add(mi);
        }
        lvMetro.setAdapter(new MetroAdapter(getActivity(), m));
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private class MetroAdapter extends ArrayAdapter<MetroItem> {
        MetroAdapter(Context context, List<MetroItem> metros){
            super(context, R.layout.metro_item, metros);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
            MetroItem item = getItem(position);
            // All rows share one layout, so a recycled view is reused as it is, and only its texts
            // and the distance visibility are reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.metro_item, parent, false);
            }
            if (item != null) {
                TextView nameTextView = (TextView) convertView.findViewById(R.id.tvMetroName);
                TextView distanceTextView = (TextView) convertView.findViewById(R.id.tvDistance);
                nameTextView.setText(item.getName());
                if (item.getDistanceVal() == -1) {
                    distanceTextView.setVisibility(View.GONE);
                } else {
                    distanceTextView.setVisibility(View.VISIBLE);
                    distanceTextView.setText(item.getDistance());
                }
            }

        return convertView;
        }
    }

    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String text) {
        // This screen has no search; any text returns false.
        return false;
    }

    @Override
    public String getName() {
        return "Поиск по метро";
    }


}
