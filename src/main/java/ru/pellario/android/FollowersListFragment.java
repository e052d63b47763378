/*
 * Shows the list of users returned by the server's followtouserlist request and opens a profile
 * when one is tapped. onCreateView binds the views, then either rebuilds the list from the cached
 * lastResponse or calls refreshInternal, whose callback passes the result to dataLoaded.
 * dataLoaded turns each entry of the Users array into a FollowItem and sets a new adapter, or
 * shows tvNotify when the array is empty. lastResponse outlives the view, so a recreated view
 * reuses the earlier result without a new request.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.FollowsListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.FollowItem;

public class FollowersListFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "FollowersListFragment";

    ListView lvObjects;
    ProgressBar pbLoading;
    View tvNotify;

    public static Fragment newInstance() {
        return new FollowersListFragment();
    }

    /**
     * Replaced as a whole by dataLoaded rather than changed in place, and a new adapter is given
     * the new list each time.
     */
    List<FollowItem> objectsItems = new ArrayList<>();
    /**
     * Kept across view recreation; null means no response has arrived yet, which makes
     * onCreateView start a request.
     */
    JsonObject lastResponse = null;
    String imagesUrl;

    public FollowersListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container still holds; the view below is inflated with attachToRoot
        // false so the fragment manager attaches it.
        container.removeAllViews();

        View rootView = inflater.inflate(R.layout.followers_list_layout, container, false);

        lvObjects = (ListView) rootView.findViewById(R.id.lvObjects);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        tvNotify = rootView.findViewById(R.id.tvNotify);

        // Base address passed to every FollowItem; an empty string when the preference is unset.
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");
        // The footer is added as non-selectable with no data, so taps on it do not reach the click
        // listener below.
        lvObjects.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FollowItem item = (FollowItem) parent.getItemAtPosition(position);
                // An id of 0 opens nothing; any other id replaces the container with that user's
                // profile and adds the change to the back stack, so Back returns here.
                if (item.id != 0) {
                    getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(item.id)).addToBackStack(null).commit();
                }
            }
        });

        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return rootView;
    }

    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "followtouserlist");
                request.addProperty("Platform", getPlatform());
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onError(String message) {
                // The callback can arrive after the fragment has left its activity, and then
                // neither the views nor the Toast are touched.
                if (FollowersListFragment.this.getActivity() == null) return;

                pbLoading.setVisibility(View.GONE);
                Toast.makeText(FollowersListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (FollowersListFragment.this.getActivity() == null) return;

                dataLoaded(response);
            }
        });
    }

    private void dataLoaded(JsonObject response) {
        // Stored before the activity check, so the response is kept for the next onCreateView even
        // when the UI is not updated now.
        lastResponse = response;

        if (getActivity() == null)
            return;

        pbLoading.setVisibility(View.GONE);

        // Users is read as an array of plain integer ids; for example [12, 40] yields two
        // FollowItems with ids 12 and 40. A missing Users key or a non-integer entry throws.
        JsonArray users = response.get("Users").getAsJsonArray();

        if (users.size() > 0) {
            List<FollowItem> newItems = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                FollowItem item = new FollowItem(getActivity(), users.get(i).getAsInt(), imagesUrl);
                newItems.add(item);
            }

            objectsItems = newItems;

            lvObjects.setAdapter(new FollowsListAdapter(getActivity(), objectsItems));
            lvObjects.setVisibility(View.VISIBLE);
        } else {
            tvNotify.setVisibility(View.VISIBLE);
            lvObjects.setVisibility(View.GONE);
        }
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
        return "Мои подписчики";
    }
}
