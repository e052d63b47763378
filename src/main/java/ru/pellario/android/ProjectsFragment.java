/*
 * Shows a scrollable list of guide projects for one project id and opens a detail screen for the
 * tapped entry. The id and header label come from the fragment arguments, and the image base URL
 * comes from default shared preferences. The list data comes from an asynchronous
 * "specprojectinfo" API request. dataLoaded turns each reply into ProjectItem rows and caches the
 * raw reply in lastResponse, so a recreated view reuses it instead of requesting again.
 * Pull-to-refresh repeats the request. The progress bar and refresh indicator are cleared on both
 * success and error.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ProjectItem;
import ru.pellario.android.entity.SpecialItem;

/**
 * "Путеводитель" fragment
 */
public class ProjectsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    final static public String TAG = "ProjectsFragment";

    private static final String ARG_ID = "id";
    private static final String ARG_LABEL = "label";

    // mandatory public empty constructor
    public ProjectsFragment(){}

    // use static method to create a new instance
    public static Fragment newInstance(int id, String label) {
        Fragment fragment = new ProjectsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    VApplication app;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView lvObjects;
    List<SpecialItem> objectsList = new ArrayList<>();

    ProgressBar pbLoading;   // progress bar

    String imagesUrl;
    int projectId;
    String label;
    /**
     * Holds the last reply received, even while detached, so onCreateView can redraw the list
     * without a network round trip.
     */
    JsonObject lastResponse = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container before inflating so views left by a previous fragment don't stay
        // stacked under this one.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.project_list_layout, container, false);

        app = (VApplication) getActivity().getApplication();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imagesUrl = preferences.getString("pref_images_url", "");

        projectId = getArguments().getInt(ARG_ID);
        label = getArguments().getString(ARG_LABEL);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swlShowcases);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvObjects = (ListView) v.findViewById(R.id.lvShowcases);

        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

        // The header and footer are added as non-selectable, so taps on them never reach the item
        // click listener.
        TextView header = (TextView) inflater.inflate(R.layout.projects_header, null, false);
        header.setText(label);
        lvObjects.addHeaderView(header, null, false);
        View f = inflater.inflate(R.layout.empty_list_view, null, false);
        lvObjects.addFooterView(f, null, false);
        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position counts the header row, and getItemAtPosition resolves that offset. The
                // cast holds because dataLoaded only ever puts ProjectItem objects in the list.
                ProjectItem item = (ProjectItem) parent.getItemAtPosition(position);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, ProjectInfoFragment.newInstance(item.name, item.imageId, item.htmlText, item.firmInfo))
                        .addToBackStack(null).commit();
            }
        });

        // A cached reply is rendered at once; only a first show with no reply triggers a request.
        if (lastResponse != null ) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return v;
    }

    @Override
    public void onRefresh() {
        // refreshInternal only starts an asynchronous request, so the refresh indicator is
        // cleared when the response or the error arrives.
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    refreshInternal();
                }
        }, 1000);
    }

    /**
     * The callback's getActivity() null checks skip all UI work when the reply or error arrives
     * after the fragment has detached.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // The single parameter is a string tagged with the id; for example, projectId 42
                // is sent as "id:42".
                params.add(new JsonPrimitive("id:" + projectId));
                JsonObject request = new JsonObject();
                // getAuthId and getPlatform are inherited from the AsyncConnectCallback base.
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "specprojectinfo");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject doc) {
                if (getActivity() == null) return;
                // parse and store received data
                dataLoaded(doc);
            }
        });
    }

    private void dataLoaded(JsonObject jres) {
        // The reply is cached before the detach check so it isn't lost when it arrives while the
        // fragment is off screen.
        lastResponse = jres;
        if (getActivity() == null) return;

        // Rows are parsed into a temporary list and swapped in only at the end, so leaving
        // mid-loop never shows a half-filled list.
        List<SpecialItem> objectsListTmp = new ArrayList<>();
        JsonArray jobjects = jres.get("Infos").getAsJsonArray();
        for (int i = 0; i < jobjects.size(); ++i) {
            JsonObject jobject = jobjects.get(i).getAsJsonObject();
            if (getActivity() == null) {
                return;
            }

            ProjectItem item = new ProjectItem();
            item.imageId = jobject.get("PreviewImage").getAsInt();
            item.name = jobject.get("Name").getAsString();
            item.htmlText = jobject.get("HtmlText").getAsString();

            item.text = jobject.get("PreviewText").getAsString();
            item.title = jobject.get("PreviewTitle").getAsString();

            // A JSON null "Firm" leaves firmInfo unset, and that value is passed as is to the
            // detail screen on tap.
            if (!jobject.get("Firm").isJsonNull()) {
                item.firmInfo = new FirmInfo(jobject.get("Firm").getAsJsonObject());
            }

            objectsListTmp.add(item);
        }

        if (getActivity() == null) {
            return;
        }

        objectsList = objectsListTmp;
        // A new adapter is built on every load rather than refreshing the old one in place.
        lvObjects.setAdapter(new ProjectsAdapter(getActivity(), objectsList, imagesUrl));
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private static class ProjectsAdapter extends ArrayAdapter<SpecialItem> {
        String imagesUrl;

        ProjectsAdapter(Context context, List<SpecialItem> objectsList, String imagesUrl) {
            super(context, R.layout.showcase_list_item2, objectsList);
            this.imagesUrl = imagesUrl;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The cast relies on the list holding only ProjectItem entries.
            ProjectItem project = (ProjectItem) getItem(position);

            View v = convertView;
            if (v == null) {
                v = View.inflate(getContext(), R.layout.showcase_list_item2, null);
            }

            if (project != null) {
                TextView tvDescription =(TextView)v.findViewById(R.id.tvDescription);
                TextView tvMark =(TextView)v.findViewById(R.id.tvMark);
                ImageView ivPhoto =(ImageView)v.findViewById(R.id.ivPhoto);
                TextView tvPlace =(TextView)v.findViewById(R.id.tvPlace);
                TextView tvPrice =(TextView)v.findViewById(R.id.tvPrice);
                TextView tvOldPrice =(TextView)v.findViewById(R.id.tvOldPrice);
                TextView tvCategory =(TextView)v.findViewById(R.id.tvCategory);

                // These fields are hidden on every bind, so a recycled row never shows stale price
                // or category text.
                tvOldPrice.setVisibility(View.GONE);
                tvCategory.setVisibility(View.GONE);
                tvPrice.setVisibility(View.GONE);

                tvMark.setVisibility(project.isNew? View.VISIBLE: View.GONE);

                tvPlace.setText(project.title);
                tvDescription.setText(project.text);

                // Cancels any pending load on a recycled ImageView, so an earlier row's image
                // can't land in this row after the new one starts.
                ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, project.getImageID(), ImgSize.SSlider),
                        ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            }
            return v;
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the fixed guide title when the label is null or empty.
        if (!TextUtils.isEmpty(label)) {
            return label;
        } else {
            return "Путеводитель";
        }
    }

    @Override
    public String getName() {
        return "Карточка путеводителя";
    }

    @Override
    public boolean doSearch(String pattern) {
        return false;
    }
}
