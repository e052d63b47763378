/*
 * Lists the photo galleries of one company, fetched with a gallerylist_v1 request for the company
 * id. Each row shows the gallery name and a strip of preview thumbnails, limited to what fits
 * across the screen width. Tapping a row opens GalleryFragment for that gallery with this
 * company's id and name. The last response is cached in lastResponse, so returning from a gallery
 * through the back stack redraws the list without a new request, while swipe-to-refresh fetches it
 * again.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;

public class GalleryListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "GalleryListFragment";

    private static final String ARG_COMPANY_ID = "company_id";
    private static final String ARG_COMPANY_NAME = "company_name";

    int companyId;
    String companyName;
    
    ListView lvGallery;
    SwipeRefreshLayout swipeRefreshLayout;

    ArrayList<GalleryListItem> galleryItems = new ArrayList<GalleryListItem>();
    /**
     * Written only by dataLoaded; onCreateView reads it to choose between redrawing and
     * requesting.
     */
    JsonObject lastResponse = null;

    public static GalleryListFragment newInstance(int companyId, String companyName) {
        GalleryListFragment fragment = new GalleryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_ID, companyId);
        args.putString(ARG_COMPANY_NAME, companyName);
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
        container.removeAllViews();

        View view = inflater.inflate(R.layout.gallery_list_layout, container, false);
        companyId = getArguments().getInt(ARG_COMPANY_ID);
        companyName = getArguments().getString(ARG_COMPANY_NAME);

        // рефреш на свайп
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlGalleryList);
        swipeRefreshLayout.setOnRefreshListener(this);
        // цвета выбираем синие уровня "v_blue"
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
        R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvGallery = (ListView) view.findViewById(R.id.lvGalleryList);
        lvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                GalleryListItem g = (GalleryListItem) parent.getItemAtPosition(position);
                // The company id and name travel on so GalleryFragment can report photo views for
                // this company.
                getFragmentManager().beginTransaction().replace(R.id.container, GalleryFragment.newInstance(companyId, companyName, g.id)).addToBackStack(null).commit();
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
        // Runs on the main thread 1000 ms after the swipe. The indicator is reset when the list
        // is shown or the request fails.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    private void refreshInternal() {
        // Unlike the gallery grid, there is no argument mode here, so every call sends a request.
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
        
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // For company 42 the parameters are ["cid:42"].
                params.add(new JsonPrimitive("cid:" + companyId));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "gallerylist_v1");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
                
                return request;
            }
            
            @Override
            public void onError(String message) {
                // The request may complete after the fragment is detached; then the toast and
                // indicator are skipped.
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

        // Cached before the activity check, so the response is kept even when no list is built.
        lastResponse = response;
        if (getActivity() == null) {
            return;
        }

        String imageRoot = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        // Each entry of List must carry Id, Name, Description and a FirstImages array of image
        // ids; a missing field throws.
        JsonArray images = response.get("List").getAsJsonArray();
        ArrayList<GalleryListItem> l = new ArrayList<GalleryListItem>();

        for (int i = 0; i < images.size(); i++) {
            JsonObject img = images.get(i).getAsJsonObject();

            GalleryListItem item = new GalleryListItem();
            item.id = img.get("Id").getAsInt();
            item.name = img.get("Name").getAsString();
            item.description = img.get("Description").getAsString();
            JsonArray fi = img.get("FirstImages").getAsJsonArray();
            // The preview ids are copied into a plain array sized to the JSON array, so an empty
            // FirstImages gives a row with no thumbnails.
            item.firstImages = new int[fi.size()];
            for (int j = 0; j < fi.size(); j++) {
                item.firstImages[j] = fi.get(j).getAsInt();
            }
            l.add(item);
        }
        
        if (getActivity() == null) {
            return;
        }

        // The full display width in pixels, not the list's own width, bounds how many thumbnails a
        // row shows.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        galleryItems = l;
        lvGallery.setAdapter(new GalleryListAdapter(getActivity(), galleryItems, imageRoot, dm.widthPixels));
    }

    @Override
    public boolean doSearch(String query) { return false; }
    @Override
    public String getName() { return "Список галерей"; }
    @Override
    public String getTitle() { return "Фотогалереи"; }

    /**
     * Holder for one gallery row; firstImages keeps the server's order, and the adapter shows a
     * prefix of it.
     */
    private class GalleryListItem {
        public int id;
        public String name;
        public String description;
        public int[] firstImages;
    }

    /**
     * Builds each row by hand: it fills the title and adds a fresh ImageView for each visible
     * preview.
     */
    private class GalleryListAdapter  extends ArrayAdapter<GalleryListItem> {
        String imagesUrl;
        int width, imageWidth;

        public GalleryListAdapter(Context context, List<GalleryListItem> objects, String imagesUrl, int width) {
            super(context, R.layout.gallery_item, objects);
            this.imagesUrl = imagesUrl;
            this.width = width;
            // Thumbnail box side in pixels from the galleryPreviewSize dimension, used both for
            // the fit calculation and for each ImageView's size.
            this.imageWidth = context.getResources().getDimensionPixelSize(R.dimen.galleryPreviewSize);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GalleryListItem item = getItem(position);
            
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, parent, false);
            }

            // A null item leaves the inflated or recycled view unchanged.
            if (item != null) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tvGalleryName);
                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.llImages);

                tvTitle.setText(item.name);

                // Rows are recycled, so a reused view still holds the previous gallery's
                // thumbnails until they are removed here.
                layout.removeAllViews();

                // сколько превью помещается в ширину экрана
                int wdth = width / (imageWidth + 5 + 5);
                // For example, width 1080 and imageWidth 100 give 1080 / 110 = 9 slots. A gallery
                // with 4 preview ids is capped here to 4, and one with 12 shows only the first 9.
                if (wdth > item.firstImages.length) {
                    wdth = item.firstImages.length;
                }

                for (int i = 0; i < wdth; i++) {
                    int id = item.firstImages[i];

                    ImageView img = new ImageView(getContext());
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The 5-pixel side padding lies inside the fixed imageWidth box, so the
                    // picture is drawn 10 pixels narrower and FIT_CENTER scales it into that
                    // space.
                    img.setPadding(5, 0, 5, 0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                    img.setLayoutParams(lp);
                    // ImageLoader fetches asynchronously, so the view is added at once and the
                    // picture appears when the S100x100 image arrives.
                    ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, id, ImgSize.S100x100), img);
                    layout.addView(img);
                }
            }
            return convertView;
        }
    }
}
