/*
 * Shows the users the current user follows and lets the same screen search all users by name
 * through the action-bar SearchView. The followed list comes from a followuserlist request handled
 * by refreshInternal and dataLoaded, which cache it in lastResponse and objectsItems. Typing three
 * or more characters sends a searchuser request through searchRequest, and searchLoaded shows its
 * result from searchItems without touching objectsItems. Clearing the query cancels any running
 * search and puts the cached followed list back. cancellable and connectCallback hold the latest
 * search so it can be stopped before a newer one starts, and a speech result arriving in
 * onActivityResult is fed into the same search path.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Cancellable;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.FollowsListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.FollowItem;

public class FollowsListFragment extends Fragment implements IFragmentMenu {
    /**
     * Request code matched in onActivityResult; only results returned with 300 are read as speech
     * input.
     */
    private static final int REQUEST_CODE = 300;
    public static final String TAG = "FollowsListFragment";

    ListView lvObjects;
    SearchView searchView;
    ProgressBar pbLoading;
    TextView tvNotify;
    /**
     * Shown only while the search view is expanded, toggled by the expand listener in
     * onCreateOptionsMenu.
     */
    private MenuItem searchSpeech;

    public static Fragment newInstance() {
        return new FollowsListFragment();
    }

    List<FollowItem> objectsItems = new ArrayList<>();
    /**
     * Results of the latest search, kept apart from objectsItems so that clearing the query can
     * restore the followed list without a new request.
     */
    List<FollowItem> searchItems = new ArrayList<>();
    JsonObject lastResponse = null;
    /**
     * Handle returned by VAPIServer.request for the latest search; null until the first search.
     */
    Cancellable cancellable = null;
    /**
     * Callback of the latest search, cancelled together with cancellable so that neither part of
     * an older search carries on.
     */
    AsyncConnectCallback connectCallback = null;
    String imagesUrl;

    public FollowsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        searchSpeech = menu.findItem(R.id.search_speech);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Set only when a search starts, so it stays non-empty after the first search and any
            // later empty text restores the followed list.
            String lastQuery = "";

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the SearchView's default handling in place; the search
                // itself is driven by onQueryTextChange.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs when the text becomes empty after at least one search, for example when the
                // last letter of a typed abc is deleted. The pending search is stopped and the
                // followed list, or its empty notice, is shown again.
                if (newText.length() == 0 && lastQuery.length() > 0) {
                    if (cancellable != null && !cancellable.isCancelled()) {
                        cancellable.cancel();
                    }

                    if (connectCallback != null && !connectCallback.isCancelled()) {
                        connectCallback.cancel();
                    }

                    pbLoading.setVisibility(View.GONE);
                    lvObjects.setAdapter(new FollowsListAdapter(getActivity(), objectsItems));
                    tvNotify.setText(R.string.empty_follows);
                    // Notice and list visibility follow objectsItems, so an empty followed list
                    // shows the empty_follows text instead of an empty ListView.
                    tvNotify.setVisibility(objectsItems.size() > 0 ? View.GONE : View.VISIBLE);
                    lvObjects.setVisibility(objectsItems.size() > 0 ? View.VISIBLE : View.GONE);
                    return false;
                }

                // Queries of one or two characters start nothing and leave the current list as it
                // is; three or more cancel any earlier search and start a new one.
                if (newText.length() > 2) {
                    lastQuery = newText;

                    if (cancellable != null && !cancellable.isCancelled()) {
                        cancellable.cancel();
                    }

                    if (connectCallback != null && !connectCallback.isCancelled()) {
                        connectCallback.cancel();
                    }

                    searchRequest(newText);
                }

                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The speech item is visible only while the search field is expanded; returning
                // true lets the expand or collapse go ahead.
                searchSpeech.setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchSpeech.setVisible(false);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        View rootView = inflater.inflate(R.layout.follows_list_layout, container, false);

        lvObjects = (ListView) rootView.findViewById(R.id.lvObjects);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        tvNotify = (TextView) rootView.findViewById(R.id.tvNotify);

        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");
        lvObjects.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FollowItem item = (FollowItem) parent.getItemAtPosition(position);
                if (item.id != 0) {
                    getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(item.id)).addToBackStack(null).commit();
                }
            }
        });

        // A cached followed list is reused when the view is rebuilt, so no new followuserlist
        // request is sent then.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first entry of EXTRA_RESULTS is taken as the recognised text. setQuery
                    // with submit true puts it in the search view, which fires onQueryTextChange
                    // and so searches when the text has three or more characters.
                    if (results.size() > 0) {
                        String strSpeech = results.get(0);
                        Log.v(TAG, "EXTRA_RESULTS " + strSpeech);

                        searchView.setQuery(strSpeech, true);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "followuserlist");
                request.addProperty("Platform", getPlatform());
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onError(String message) {
                if (FollowsListFragment.this.getActivity() == null) return;

                pbLoading.setVisibility(View.GONE);
                Toast.makeText(FollowsListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (FollowsListFragment.this.getActivity() == null) return;

                dataLoaded(response);
            }
        });
    }

    private void searchRequest(final String query) {
        // Shown at once and hidden by whichever of onError or searchLoaded runs.
        pbLoading.setVisibility(View.VISIBLE);

        connectCallback = new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray args = new JsonArray();
                // The query is sent as a single name: parameter; typing anna sends name:anna.
                args.add(new JsonPrimitive("name:" + query));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "searchuser");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", args);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String message) {
                if (FollowsListFragment.this.getActivity() == null) return;

                pbLoading.setVisibility(View.GONE);
                Toast.makeText(FollowsListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (FollowsListFragment.this.getActivity() == null) return;

                searchLoaded(response);
            }
        };

        // The callback was stored in connectCallback before this request, so onQueryTextChange can
        // cancel both the handle and the callback.
        cancellable = VAPIServer.request(connectCallback);
    }

    /**
     * Same parsing as the followers screen: Users holds plain integer ids. Unlike the search path,
     * this updates lastResponse and objectsItems, the data that a cleared search falls back to.
     */
    private void dataLoaded(JsonObject response) {
        lastResponse = response;

        if (getActivity() == null)
            return;

        pbLoading.setVisibility(View.GONE);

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
            tvNotify.setVisibility(View.GONE);
        } else {
            // The notice text is set each time because the search path reuses the same TextView
            // for empty_search.
            tvNotify.setText(R.string.empty_follows);
            tvNotify.setVisibility(View.VISIBLE);
            lvObjects.setVisibility(View.GONE);
        }
    }

    private void searchLoaded(JsonObject response) {
        if (getActivity() == null)
            return;

        pbLoading.setVisibility(View.GONE);

        // Here Users holds objects. Each must carry Id, Nick, Avatar, Sex and UserType, or get
        // returns null and the conversion throws.
        JsonArray users = response.get("Users").getAsJsonArray();

        if (users.size() > 0) {
            List<FollowItem> newItems = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                JsonObject user = users.get(i).getAsJsonObject();

                FollowItem item = new FollowItem(getActivity(), user.get("Id").getAsInt(), imagesUrl);
                // Fields are filled from the search result itself and dataLoaded is set to true,
                // unlike the id-only items built in dataLoaded.
                item.dataLoaded = true;
                item.userName = user.get("Nick").getAsString();
                item.userAvatar = user.get("Avatar").getAsInt();
                item.userSex = user.get("Sex").getAsInt();
                item.userType = user.get("UserType").getAsInt();

                newItems.add(item);
            }

            // Only searchItems is replaced, leaving objectsItems and lastResponse for the followed
            // list.
            searchItems = newItems;

            lvObjects.setAdapter(new FollowsListAdapter(getActivity(), searchItems));
            lvObjects.setVisibility(View.VISIBLE);
            tvNotify.setVisibility(View.GONE);
        } else {
            tvNotify.setText(R.string.empty_search);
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
        return "Мои подписки";
    }
}
