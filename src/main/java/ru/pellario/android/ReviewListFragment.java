/*
 * Lists the reviews written by one user. refreshInternal asks the server for the user's profile
 * with a single uid parameter, and dataLoaded turns the Reviews array of the reply into
 * ReviewListItem rows. Tapping a row opens ReviewFragment for that review and its parent. The last
 * reply is cached in lastResponse, so a recreated view rebuilds its rows without a new request.
 * Until a reply arrives, and when Reviews is empty, the list holds a single placeholder item.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import ru.pellario.android.adapters.ReviewListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.ReviewListItem;

public class ReviewListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {

    public static final String TAG = "ReviewListFragment";
    private static final String ARG_USER_ID = "user_id";
    ArrayList<ReviewListItem> reviewItems = new ArrayList<ReviewListItem>();
    String imagesUrl;
    ListView lvReviews;
    /**
     * Set at the start of dataLoaded, before its detach check, so it survives view recreation and
     * lets onCreateView rebuild rows without requesting again.
     */
    JsonObject lastResponse = null;
    SwipeRefreshLayout swipeRefreshLayout;

    int userId;

    /**
     * Returns the base Fragment type; the user id travels in the arguments bundle read by
     * onCreateView.
     */
    public static Fragment newInstance(int userId) {
        Fragment fragment = new ReviewListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    public ReviewListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for the options menu callbacks to reach this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's current views before this screen's view is attached.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.review_list_layout, container, false);

        userId = getArguments().getInt(ARG_USER_ID);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swlReviews);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);


        lvReviews = (ListView) v.findViewById(R.id.lvReviews);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imagesUrl = sharedPreferences.getString("pref_images_url", "");

        View eFooter = inflater.inflate(R.layout.empty_list_view, null, false);
        // Added as not selectable, so the footer never reaches the click listener and its cast to
        // ReviewListItem.
        lvReviews.addFooterView(eFooter, null, false);

        lvReviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReviewListItem item = (ReviewListItem) parent.getItemAtPosition(position);
                // Rows with id 0 do nothing; other rows open the review and pass parentId as its
                // company id.
                if (item.id != 0) {
                    getFragmentManager().beginTransaction().replace(R.id.container, ReviewFragment.newInstance(item.id, item.parentId)).addToBackStack(null).commit();
                }
            }
        });

        // A cached reply is parsed again into fresh rows; otherwise a placeholder is shown and a
        // request is sent.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        }
        else {
            reviewItems.clear();
            reviewItems.add(new ReviewListItem(false));
            lvReviews.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
            refreshInternal();
        }
        return v;
    }

    @Override
    public void onRefresh() {
        // Runs one second after the swipe starts.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try {
                    refreshInternal();
                } catch (RuntimeException e) {
                    // Cleared here when refreshInternal throws, otherwise when the response arrives.
                    swipeRefreshLayout.setRefreshing(false);
                    throw e;
                }
            }
        }, 1000);
    }

    private void refreshInternal() {

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // The single parameter is the user id prefixed with uid:, for example user 42
                // becomes uid:42.
                params.add(new JsonPrimitive("uid:" + ReviewListFragment.this.userId));

                JsonObject json = new JsonObject();
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Request", "userprofile");
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);

                return json;
            }

            @Override
            public void onError(String message) {
                // The spinner is stopped before the detach check; the error text is only shown
                // while attached.
                swipeRefreshLayout.setRefreshing(false);
                if (ReviewListFragment.this.getActivity() == null) return;
                Toast.makeText(ReviewListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject json) {
                // A reply that arrives after detach is dropped and not cached, because dataLoaded
                // is never reached.
                swipeRefreshLayout.setRefreshing(false);
                if (ReviewListFragment.this.getActivity() == null) return;
                dataLoaded(json);
            }
        });
    }

    private void dataLoaded(JsonObject json) {
        lastResponse = json;
        if (getActivity() == null) return;

        // Only Id and ParentId are read from each review, and every row gets showParent set.
        JsonArray js = json.get("Reviews").getAsJsonArray();
        if (js.size() > 0) {
            ArrayList<ReviewListItem> ritems = new ArrayList<ReviewListItem>();
            for (int i = 0; i < js.size(); i++) {
                JsonObject item = js.get(i).getAsJsonObject();
                ReviewListItem ritem = new ReviewListItem(getActivity(), imagesUrl);
                ritem.id = item.get("Id").getAsInt();
                ritem.parentId = item.get("ParentId").getAsInt();
                ritem.showParent = true;
                ritems.add(ritem);
            }
            // On a non-empty reply a new list replaces the field and the placeholder list is
            // discarded. An empty reply instead clears the current list and reuses it.
            reviewItems = ritems;
            lvReviews.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
        }
        else {
            reviewItems.clear();
            reviewItems.add(new ReviewListItem(true));
            lvReviews.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
        }
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Профиль. Отзывы";
    }

    @Override
    public String getTitle() {
        return "Отзывы";
    }
}
