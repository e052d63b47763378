/*
 * Shows one category of articles for the current city as a list. Every few rows the list also
 * holds a group of showcase offers. onCreateView reuses objectsList if it is already filled and
 * otherwise calls refreshInternal. That request fills articlesList, with new articles first.
 * dataLoaded(result) then fetches showcases once, and only when there are more than four articles.
 * dataLoaded() merges the two lists into objectsList and sets a fresh adapter. A swipe passes the
 * listed ids to SqlHelper and reloads. Article taps open a detail fragment, and showcase taps come
 * back through doItemInfo.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.ArticleListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.ArticleListItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ArticleListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, OnItemInfoListener {
    public static final String TAG = "ArticleListFragment";

    /**
     * Category codes. newInstance takes one of them, it is sent to the server as "type:N", and
     * getTitle maps it to a title.
     */
    public static final int TYPE_GUIDE = 0;
    public static final int TYPE_NEWCOMPANIES = 1;
    public static final int TYPE_FOOD = 2;
    public static final int TYPE_CLUBS = 3;
    public static final int TYPE_ACTIVITY = 4;
    public static final int TYPE_KIDS = 5;
    private static final String ARG_TYPE = "type";

    VApplication app;
    int type;
    View tvEmpty;
    ListView lvObjects;
    ProgressBar pbLoading;

    /**
     * What the adapter shows: articles with ShowcasesItem rows inserted among them. The field
     * outlives the view, so onCreateView can rebuild the list from it without a request.
     */
    List<Object> objectsList = new ArrayList<>();
    /**
     * Articles parsed from the last response. New ones come first, in server order, and old ones
     * follow.
     */
    List<ArticleListItem> articlesList = new ArrayList<>();
    /**
     * At most ten showcases. Once it is non-empty, dataLoaded(result) never requests it again, so
     * later refreshes reuse the same offers.
     */
    List<ShowcaseListItem> showcaseList = new ArrayList<>();

    /**
     * Written by both the article request and the showcase request, so it holds whichever response
     * was handled last.
     */
    JsonObject lastResponse = null;

    /** Picture from remote server */
    String imagesUrl;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The type travels in the arguments bundle, and onCreateView reads it back from there.
     */
    public static Fragment newInstance(int type) {
        Fragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Clears any views the container still holds before the new layout is inflated.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.article_list_layout, container,
                false);

        // The application object supplies the current city id that both requests send.
        app = (VApplication) getActivity().getApplication();

        type = getArguments().getInt(ARG_TYPE);
        // Base address for list images, handed to every ArticleListAdapter. It defaults to an
        // empty string when the preference is unset.
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("pref_images_url", "");

        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swlShowcases);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.v_blue_50alpha,
                R.color.v_blue,
                R.color.v_darkblue,
                R.color.v_white);

        lvObjects = (ListView) view.findViewById(R.id.lvShowcases);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvEmpty);

        // The footer is added as not selectable and with null data, so a click on it yields null
        // and fails the instanceof check below.
        lvObjects.addFooterView(
                inflater.inflate(R.layout.empty_list_view, null, false),
                null, false);
        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                // Only ArticleListItem rows react here. ShowcasesItem rows are ignored, and their
                // taps reach doItemInfo through the listener passed to the adapter.
                Object object = parent.getItemAtPosition(pos);
                if (object instanceof ArticleListItem) {
                    final ArticleListItem item = (ArticleListItem) object;
                    Fragment frag = null;
                    // Special-project articles open ProjectsFragment, and all others open
                    // ArticleFragment, each with the same id and title.
                    if (item.isSpecProject) {
                        frag = ProjectsFragment.newInstance(item.id, item.title);
                    } else {
                        frag = ArticleFragment.newInstance(item.id, item.title);
                    }
                    // The transaction is added to the back stack, so Back returns here. Because
                    // the fragment keeps objectsList, onCreateView then shows the cached list
                    // instead of reloading.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, frag)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // A non-empty cached list is shown as is, with no request and no spinner.
        if (objectsList.size() > 0) {
            lvObjects.setAdapter(new ArticleListAdapter(
                    getActivity(), objectsList, imagesUrl, this));
            pbLoading.setVisibility(View.GONE);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Collects the id of every article currently listed and passes them to
        // SqlHelper.setReadArticle. This happens before the reload, which recomputes isNew for
        // each article with SqlHelper.isNewArticle.
        Integer[] ids = new Integer[articlesList.size()];
        for (int i = 0; i < articlesList.size(); i++) {
            ids[i] = articlesList.get(i).id;
        }
        SqlHelper.setReadArticle(getActivity(), 0, ids);

        // The reload starts 1 s after the swipe. The indicator stays on until the list is shown
        // or the request fails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Requests the article list from the server
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                // Parameters are "key:value" strings. For example, type 3 in city 7 sends "type:3"
                // and "city:7".
                parameters.add(new JsonPrimitive("type:" + type));
                parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                parameters.add(new JsonPrimitive("limit:0"));
                parameters.add(new JsonPrimitive("short:1"));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "getarticles_v1");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String state) {
                // The fragment may have lost its activity while the request ran. In that case the
                // toast and the view updates are skipped.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), state, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onPrepare(JsonObject result) throws Exception {
                // Only the articles are reset here. showcaseList keeps its previous contents.
                articlesList.clear();
                JsonArray list = result.get("List").getAsJsonArray();
                // newItems is the next insertion slot for new articles at the top. For server
                // order A(new), B(old), C(new), A goes to 0, B is appended, and C goes to 1,
                // giving A, C, B.
                int newItems = 0;
                for (int i = 0; i < list.size(); i++) {
                    // If the fragment detaches mid-parse, the loop stops and articlesList keeps
                    // only the items parsed so far.
                    if (getActivity() == null) {
                        return;
                    }
                    JsonObject item = list.get(i).getAsJsonObject();
                    JsonArray imgList = item.get("Images").getAsJsonArray();
                    ArticleListItem object = new ArticleListItem();
                    object.id = item.get("Id").getAsInt();
                    object.images = new Integer[imgList.size()];
                    for (int j = 0; j < imgList.size(); j++) {
                        object.images[j] = imgList.get(j).getAsInt();
                    }
                    object.brief = item.get("Brief").getAsString();
                    object.text = item.get("Text").getAsString();
                    // IosTitle is preferred, and Title is used only when IosTitle is empty.
                    String title = item.get("IosTitle").getAsString();
                    if (TextUtils.isEmpty(title)) {
                        title = item.get("Title").getAsString();
                    }
                    object.title = title;
                    object.isNew = SqlHelper.isNewArticle(getContext(), object.id);
                    object.isSpecProject = item.get("IsSpecProject").getAsBoolean();

                    if (object.isNew) {
                        // add item in the top of list
                        articlesList.add(newItems, object);
                        newItems++;
                    } else {
                        // add item in the bottom of list
                        articlesList.add(object);
                    }
                }
            }

            @Override
            public void onCompleted(JsonObject result) {
                if (getActivity() == null) {
                    return;
                }
                // Showing the result and any showcase request both go through dataLoaded(result).
                dataLoaded(result);
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    private void dataLoaded(JsonObject result) {
        lastResponse = result;
        if (getActivity() == null) {
            return;
        }
        // Groups are inserted from index 4 while that index is below the article count. With four
        // or fewer articles no group could be placed, so the showcase request is skipped.
        if (showcaseList.size() == 0 && articlesList.size() > 4) {
            refreshShowcaseInternal();
        } else {
            dataLoaded();
        }
    }

    private void refreshShowcaseInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("cid:5,9,30000,4"));
                parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "showcaselist");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String state) {
                if (getActivity() == null) {
                    return;
                }
                // If the showcase request fails, the articles are still shown, using whatever
                // showcaseList already holds.
                dataLoaded();
            }

            @Override
            protected void onPrepare(JsonObject result) throws Exception {
                lastResponse = result;
                GeoPoint p = VApplication.getLocation();
                List<ShowcaseListItem> list = new ArrayList<>();
                JsonArray resultList = result.get("List").getAsJsonArray();
                for (int i = 0; i < resultList.size(); i++) {
                    if (getActivity() == null) {
                        return;
                    }
                    JsonObject item = resultList.get(i).getAsJsonObject();
                    ShowcaseListItem object = new ShowcaseListItem();
                    object.id = item.get("Id").getAsInt();
                    object.name = item.get("Brief").getAsString();
                    object.imageId = item.get("ImageId").getAsInt();
                    object.companyId = item.get("Company").getAsInt();
                    object.brief = item.get("Brief").getAsString();
                    object.text = item.get("Text").getAsString();
                    object.forNetCompany = item.get("ForNetCompany").getAsBoolean();
                    object.companyName = item.get("CompanyName").getAsString();
                    object.companyCategory = item.get("CategoryName").getAsString();
                    object.firmInfo = new FirmInfo(item.get("FirmInfo").getAsJsonObject());
                    // Distance is filled in only when a location is known. Otherwise it stays at
                    // its default.
                    if (p != null) {
                        object.distance = object.firmInfo.getDistanceFor(p);
                    }
                    list.add(object);
                }
                // Sorted with the TYPE_ACTIVITY comparator whatever this fragment's type is, then
                // cut to the first ten. For example, 14 parsed offers keep 10, and 6 keep all 6.
                // The kept part is a subList view of the sorted list.
                Collections.sort(list, new SpecialItem.SpecialComparator(TYPE_ACTIVITY));
                int subListSize = list.size() <= 10 ? list.size() : 10 ;
                showcaseList = list.subList(0, subListSize);
            }

            @Override
            public void onCompleted(JsonObject result) {
                if (getActivity() == null) {
                    return;
                }
                dataLoaded();
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    /**
     * Builds the list from #articlesList and inserts groups of
     * #showcaseList items into it, then shows it.
     */
    private void dataLoaded() {
        List<Object> tempList = new ArrayList<>();
        tempList.addAll(articlesList);
        // insert showcase items into articles list
        if (showcaseList.size() > 0) {
            // shIndex walks showcaseList cyclically across all groups. perCount is 1 when there
            // are three or fewer showcases and 3 otherwise.
            int shIndex = 0;
            int perCount = 1;
            if (showcaseList.size() > 3) {
                perCount = 3;
            }
            // i indexes tempList, but the bound is the article count. With 10 articles and 5
            // showcases, [s0,s1,s2] goes in at 4 and [s3,s4,s0] at 8, and i=12 stops. The result
            // is 4 articles, a group, 3 articles, a group, 3 articles.
            int i = 4;
            while (i < articlesList.size()) {
                List<ShowcaseListItem> subList = new ArrayList<>();
                do {
                    // Wrapping to 0 repeats offers when the groups need more than the list holds.
                    // For example, with two showcases the single-item groups alternate s0, s1, s0.
                    if (shIndex >= showcaseList.size()) {
                        shIndex = 0;
                    }
                    subList.add(showcaseList.get(shIndex));
                    shIndex++;
                } while (subList.size() != perCount);

                tempList.add(i, new ShowcasesItem(subList));

                i += 4;
            }
        }
        // The merge needs no activity, but the view updates below do, so they are skipped after
        // detaching.
        if (getActivity() == null) {
            return;
        }

        // A new list and a new adapter replace the old ones rather than updating them in place.
        objectsList = tempList;
        lvObjects.setAdapter(new ArticleListAdapter(
                getActivity(), objectsList, imagesUrl, ArticleListFragment.this));

        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // The empty view depends only on objectsList, so the footer row does not count.
        tvEmpty.setVisibility(objectsList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getTitle() {
        // Any type not matched here, TYPE_FOOD included, gets the food title.
        if (type == TYPE_CLUBS) {
            return "Клубы";
        } else if (type == TYPE_ACTIVITY) {
            return "Активный отдых";
        } else if (type == TYPE_KIDS) {
            return "Дети";
        } else if (type == TYPE_NEWCOMPANIES) {
            return "Новые заведения";
        } else if (type == TYPE_GUIDE) {
            return "Путеводители";
        } else {
            return "Еда";
        }
    }

    @Override
    public boolean doSearch(String newText) {
        // Always returns false; this list does no filtering.
        return false;
    }

    @Override
    public String getName() {
        return "Статьи";
    }

    /**
     * from showcase
     */
    @Override
    public void doItemInfo(Object item) {
        // Only ShowcaseListItem objects are expected here, and any other object makes the cast
        // throw. The click is reported with the company name, the company id and the showcase id
        // before ShowcaseFragment opens on the back stack.
        ShowcaseListItem object = (ShowcaseListItem) item;
        VApplication.profileReport(getActivity(), object.companyName, object.companyId, ReportAction.SPECIALCLICK, String.valueOf(object.id));
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, ShowcaseFragment.newInstance(object.id, object))
                .addToBackStack(null)
                .commit();
    }
}
