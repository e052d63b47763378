/*
 * Shows the images of one gallery in a grid with swipe-to-refresh. With a non-zero gallery id, the
 * images are fetched from the server with an objectimages_v1 request. With id 0, the fragment
 * instead parses a JSON object passed in its arguments and never contacts the server. Either way
 * the response goes through dataLoaded and is kept in lastResponse, so a recreated view redraws
 * without a new request. The whole response is also handed to PictureViewFragment when an image is
 * tapped.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import ru.pellario.android.adapters.GalleryAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.GalleryItem;

public class GalleryFragment extends Fragment implements IFragmentMenu, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "GalleryFragment";

    private static final String ARG_COMPANY_ID = "company_id";
    private static final String ARG_COMPANY_NAME = "company_name";
    private static final String ARG_GALLERY_ID = "gallery_id";
    private static final String ARG_JSON_IMAGES = "json_images";

    int companyId;
    String companyName;
    int galleryId;
    
    GridView gridView;
    SwipeRefreshLayout swipeRefreshLayout;

    ArrayList<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
    /**
     * Last parsed response, written only in onCreateView and dataLoaded; onCreateView reuses it
     * instead of requesting again when the view is recreated.
     */
    JsonObject lastResponse = null;

    public static GalleryFragment newInstance(int companyId, String companyName, int galleryId) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_ID, companyId);
        args.putString(ARG_COMPANY_NAME, companyName);
        args.putInt(ARG_GALLERY_ID, galleryId);
        fragment.setArguments(args);
        return fragment;
    }

    public static GalleryFragment newInstance(JsonObject obj) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        // No company id or name is stored, so getInt yields 0 in onCreateView and taps in this
        // mode send no photo-view report.
        args.putInt(ARG_GALLERY_ID, 0);
        args.putString(ARG_JSON_IMAGES, obj.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whatever views the container already holds are removed before the new layout is
        // inflated.
        container.removeAllViews();

        View view = inflater.inflate(R.layout.gallery_layout, container, false);
        companyId = getArguments().getInt(ARG_COMPANY_ID);
        companyName = getArguments().getString(ARG_COMPANY_NAME);
        galleryId = getArguments().getInt(ARG_GALLERY_ID);
        // In argument mode the JSON is re-parsed on each view creation, replacing any cached
        // response; it must hold an Images array or dataLoaded throws.
        if (galleryId == 0) {
            String s = getArguments().getString(ARG_JSON_IMAGES);
            Log.v(TAG, "jsonString " + s);
            lastResponse = new JsonParser().parse(s).getAsJsonObject();
        }

        // рефреш на свайп
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlGallery);
        swipeRefreshLayout.setOnRefreshListener(this);
        // цвета выбираем синие уровня "v_blue"
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
        R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                GalleryItem g = (GalleryItem) parent.getItemAtPosition(position);
                // The tapped image id and the full cached response JSON go to the picture view,
                // and the back stack returns to this grid.
                getFragmentManager().beginTransaction().replace(R.id.container, PictureViewFragment.newInstance(g.id, lastResponse.toString())).addToBackStack(null).commit();

                if (companyId > 0) {
                    VApplication.profileReport(getActivity(), companyName, companyId, ReportAction.PHOTOVIEW, null);
                }
            }
        });

        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Runs on the main thread 1000 ms after the swipe. The indicator is reset when the images
        // are shown or the request fails.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // In argument mode refreshInternal switches the indicator straight back off, so a
                // swipe only shows it briefly.
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    private void refreshInternal() {
        // Id 0 means the images came from the arguments, so there is nothing to reload.
        if (galleryId == 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
        
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // For gallery 15 the parameters are ["oid:15"].
                params.add(new JsonPrimitive("oid:" + galleryId));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "objectimages_v1");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
                
                return request;
            }
            
            @Override
            public void onError(String message) {
                // The request may finish after the fragment is detached; then no UI is touched.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
            
            @Override
            public void onCompleted(JsonObject response) {
                if (getActivity() == null) return;
                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(response);
            }
        });
    }

    private void dataLoaded(JsonObject response) {

        // Caching happens before the activity check, so the response is kept even if no grid is
        // built.
        lastResponse = response;
        if (getActivity() == null) {
            return;
        }

        // Base address for image files, empty when the preference is not set, passed on to the
        // adapter.
        String imageRoot = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        JsonArray images = response.get("Images").getAsJsonArray();
        ArrayList<GalleryItem> l = new ArrayList<GalleryItem>();

        for (int i = 0; i < images.size(); i++) {
            JsonObject img = images.get(i).getAsJsonObject();

            GalleryItem item = new GalleryItem();
            // Only ImageId and Description are read; a missing field or a non-object entry throws.
            item.id = img.get("ImageId").getAsInt();
            item.title = img.get("Description").getAsString();

            l.add(item);
        }
        
        if (getActivity() == null) {
            return;
        }

        // Each load replaces the list and sets a new adapter rather than updating the old one.
        galleryItems = l;
        gridView.setAdapter(new GalleryAdapter(getActivity(), galleryItems, imageRoot));
    }

    @Override
    public String getTitle() {
        // The title is the same text as the name.
        return getName();
    }
    @Override
    public boolean doSearch(String query) { return false; }
    @Override
    public String getName() { return "Галерея"; }
}
