/*
 * Shows a paged news feed that mixes showcase carousels, events and articles, fetched with the
 * "newsfeed" API request. refreshInternal builds each request from the current page and the ids
 * already received, and dataLoaded parses the "Feed" array into NewsItem wrappers. A
 * scroll-triggered load appends to the list; a first load or a pull-to-refresh replaces it. The
 * scroll listener, onRefresh and the request callbacks all share page, flag_addItems and the two
 * shown-id lists, and those ids are sent back so later pages can leave out entries already
 * delivered. Taps replace the fragment in R.id.container with a detail screen and add it to the
 * back stack.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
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

import ru.pellario.android.adapters.ShowcaseSliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.ArticleListItem;
import ru.pellario.android.entity.EventItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class NewsFeedFragment extends Fragment implements IFragmentMenu, SwipeRefreshLayout.OnRefreshListener, OnItemInfoListener {
    public static final String TAG = "NewsFeedFragment";

    VApplication app;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView lvObjects;
    ProgressBar pbLoading;

    /**
     * Entries now bound to the list. A non-append load replaces the whole list; a scroll-triggered
     * load appends to it in place.
     */
    List<NewsItem> newsList = new ArrayList<>();
    /**
     * True while a scroll-triggered next-page load is in flight. It stops onScroll from stepping
     * the page again, and it tells dataLoaded to append rather than replace.
     */
    boolean flag_addItems = false;

    /**
     * Page number sent as "page:<n>". The scroll handler increments it and onRefresh sets it back
     * to 0.
     */
    int page = 0;
    /**
     * Non-null once a response has been handled, so onCreateView can rebind newsList instead of
     * sending a new request.
     */
    JsonObject lastResponse = null;

    /**
     * Ids of article entries already received, sent back in "showed_ids". Only onRefresh clears
     * them.
     */
    List<String> showedArticleIds = new ArrayList<>();
    /**
     * Ids of every non-article entry (events and showcases) already received. They are cleared on
     * refresh and also every third page.
     */
    List<String> showedEventsSpecIds = new ArrayList<>();

    public static Fragment newInstance() {
        return new NewsFeedFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setHasOptionsMenu(true); //Use own menu
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Removes whatever views the container already holds before this layout is inflated into
        // it.
        container.removeAllViews();

        View root_view = inflater.inflate(R.layout.news_list_layout, container, false);
        this.app = (VApplication) getActivity().getApplication();

        swipeRefreshLayout = (SwipeRefreshLayout) root_view.findViewById(R.id.swlObjects);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvObjects = (ListView) root_view.findViewById(R.id.lvObjects);
        pbLoading = (ProgressBar) root_view.findViewById(R.id.pbLoading);

        View emptyView = inflater.inflate(R.layout.empty_loading_list_view, null, false);
        // The footer is added non-selectable. Because a footer exists, ListView wraps any adapter
        // set later in a HeaderViewListAdapter, and dataLoaded relies on that wrapper when it
        // notifies changes.
        lvObjects.addFooterView(emptyView, null, false);

        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only event and article rows are handled here. Showcase rows pass this fragment
                // to their slider adapter as its OnItemInfoListener instead.
                NewsItem item = (NewsItem)adapterView.getItemAtPosition(i);

                if (item.feedType == NewsItem.EVENTS) {
                    EventItem eventItem = (EventItem) item.data;

                    getFragmentManager() //Replace main content fragment
                            .beginTransaction()
                            .replace(R.id.container, EventFragment.newInstance(eventItem.getCategory(), eventItem.getID(), eventItem.getName(), 0))
                            .addToBackStack(null)
                            .commit();
                } else if (item.feedType == NewsItem.ARTICLE) {
                    ArticleListItem articleItem = (ArticleListItem) item.data;

                    // Spec-project articles open ProjectsFragment and all other articles open
                    // ArticleFragment; both receive the article id and title.
                    if (articleItem.isSpecProject) {
                        getFragmentManager() //Replace main content fragment
                                .beginTransaction()
                                .replace(R.id.container, ProjectsFragment.newInstance(articleItem.id, articleItem.title))
                                .addToBackStack(null)
                                .commit();
                    } else {
                        getFragmentManager() //Replace main content fragment
                                .beginTransaction()
                                .replace(R.id.container, ArticleFragment.newInstance(articleItem.id, articleItem.title))
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        });

        lvObjects.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int visibleItemIndex, int visibleItemCount, int totalItemCount) {
                // This is true when the last visible row is the last row overall, footer included;
                // for example first=10, count=5, total=15. It is skipped while the list is empty
                // (total 0). onScroll fires many times, so flag_addItems limits each arrival at
                // the end to one page step and one request.
                if (visibleItemIndex + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!flag_addItems) {
                        flag_addItems = true;
                        // The page is incremented before the request, so getRequest sends the new
                        // page number. onError steps it back if the load fails.
                        page++;

                        if (page % 3 == 0) { //Reset events spec id's every third page
                            showedEventsSpecIds.clear();
                        }

                        //download next chunk
                        refreshInternal();
                    }
                }
            }
        });

        // When the view is rebuilt, for example after returning from a detail screen, the list
        // already loaded is reused instead of fetched again.
        if (lastResponse != null) {
            lvObjects.setAdapter(new NewsAdapter(getActivity(), newsList));
            pbLoading.setVisibility(View.GONE);
        } else {
            refreshInternal();
        }

        return root_view;
    }

    /**
     * Resetting page and both id lists makes the next request start the feed again. When
     * flag_addItems is false, dataLoaded replaces newsList rather than appending to it.
     */
    @Override
    public void onRefresh() {
        //Reset list
        page = 0;
        showedArticleIds.clear();
        showedEventsSpecIds.clear();

        // The request is sent one second after the pull. setRefreshing(false) runs when the
        // response or an error arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);

                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Sends one "newsfeed" request through VAPIServer. getRequest reads page and the shown-id
     * lists, so the values they hold when the body is built are what the server receives. The
     * result arrives in onCompleted, or in onError on failure.
     */
    private void refreshInternal()
    {
        VAPIServer.request(new AsyncConnectCallback(
                getActivity()
        ) {
            @Override
            public JsonObject getRequest() {
                // Article ids come first, then event and showcase ids, joined by
                // VUtils.joinArrayToString into a single "showed_ids:" parameter. Each parameter
                // is a "key:value" string.
                List<String> showedIds = new ArrayList<>();
                showedIds.addAll(showedArticleIds);
                showedIds.addAll(showedEventsSpecIds);

                GeoPoint point = VApplication.getLocation();

                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                params.add(new JsonPrimitive("showed_ids:" + VUtils.joinArrayToString(showedIds)));
                params.add(new JsonPrimitive("page:" + page));
                // With no known location, 0.0 is sent for both lat and lng.
                params.add(new JsonPrimitive("lat:" + (point != null ? point.getLat() : 0.0)));
                params.add(new JsonPrimitive("lng:" + (point != null ? point.getLon() : 0.0)));

                JsonObject query = new JsonObject();
                query.addProperty("IdAuth", getAuthId());
                query.addProperty("Request", "newsfeed");
                query.addProperty("Platform", getPlatform());
                query.add("Parameters", params);
                query.addProperty("ApplicationType", 0);
                return query;
            }

            @Override
            public void onError(String message) {
                // The callback can run after the fragment has been detached, when getActivity()
                // returns null. The Toast and view updates below need an attached activity.
                if (getActivity() == null) return;

                // Stepping a scroll-triggered page back and clearing flag_addItems lets the next
                // scroll to the end retry the same page, since the scroll handler increments first.
                if (flag_addItems) page--;
                flag_addItems = false;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                lvObjects.setEnabled(true);
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (getActivity() == null) return;

                // Stops the refresh spinner for every completed request, whether a pull or a
                // scroll started it.
                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(response);
            }
        });
    }

    private void dataLoaded(JsonObject response) {
        lastResponse = response;

        // The activity is checked again here and inside the loop, because SqlHelper below needs it
        // as a context.
        if (getActivity() == null) return;

        GeoPoint point = VApplication.getLocation();
        List<NewsItem> newsItems = new ArrayList<>();
        // Each element of "Feed" is expected to carry "Ids", "FeedType", "TypeText" and "Data". A
        // missing key throws during parsing.
        JsonArray feed = response.get("Feed").getAsJsonArray();

        for (int i = 0; i < feed.size(); i++) {
            if (getActivity() == null) return;

            JsonObject newsItem = feed.get(i).getAsJsonObject();
            JsonArray ids = newsItem.getAsJsonArray("Ids");
            int feedType = newsItem.get("FeedType").getAsInt();
            String typeText = newsItem.get("TypeText").getAsString();
            Object data = null;

            // Every id in "Ids" is recorded before "Data" is read, so it is reported as shown even
            // if the entry is dropped further down. Showcase ids fall into the non-article list.
            for (int j = 0; j < ids.size(); j++) {
                if (feedType == NewsItem.ARTICLE) {
                    showedArticleIds.add(String.valueOf(ids.get(j).getAsInt()));
                } else {
                    showedEventsSpecIds.add(String.valueOf(ids.get(j).getAsInt()));
                }
            }

            // For showcase entries, "Data" is an array with one ShowcaseListItem per element.
            // Distance is set only when a location is known.
            if (feedType == NewsItem.SHOWCASE) {
                JsonArray showcases = newsItem.get("Data").getAsJsonArray();
                List<ShowcaseListItem> objects = new ArrayList<>();

                for (int j = 0; j < showcases.size(); j++) {
                    JsonObject obj = showcases.get(j).getAsJsonObject();
                    ShowcaseListItem item = new ShowcaseListItem();

                    item.id = obj.get("Id").getAsInt();
                    item.name = obj.get("Name").getAsString();
                    item.imageId = obj.get("ImageId").getAsInt();
                    item.companyId = obj.get("Company").getAsInt();
                    item.price = obj.get("Price").getAsString();
                    item.oldPrice = obj.get("OldPrice").getAsInt();
                    item.brief = obj.get("Brief").getAsString();
                    item.text = obj.get("Text").getAsString();
                    item.companyName = obj.get("CompanyName").getAsString();
                    item.forNetCompany = obj.get("ForNetCompany").getAsBoolean();
                    item.companyCategory = obj.get("CategoryName").getAsString();
                    item.firmInfo = new FirmInfo(obj.get("FirmInfo").getAsJsonObject());

                    if (point != null) {
                        item.distance = item.firmInfo.getDistanceFor(point);
                    }

                    objects.add(item);
                }

                // An empty showcase array leaves data null, so that entry is not added to the
                // feed.
                if (objects.size() > 0) data = objects;
            } else if (feedType == NewsItem.EVENTS) {
                JsonObject obj = newsItem.get("Data").getAsJsonObject();
                EventItem item = new EventItem();

                item.setID(obj.get("Id").getAsInt());
                item.setName(obj.get("Name").getAsString());
                item.setImageID(obj.get("ImageId").getAsInt());
                item.setCategory(obj.get("Type").getAsInt());
                item.setShortText(obj.get("ShortText").getAsString());

                // For events, the server's TypeText is replaced by the category name that
                // SqlHelper looks up from the event's Type.
                typeText = SqlHelper.getEventCategories(getActivity(), item.getCategory());
                data = item;
            } else if (feedType == NewsItem.ARTICLE) {
                JsonObject articleObj = newsItem.get("Data").getAsJsonObject();
                JsonArray images_ar = articleObj.get("Images").getAsJsonArray();
                ArticleListItem item = new ArticleListItem();

                item.id = articleObj.get("Id").getAsInt();
                item.images = new Integer[images_ar.size()];
                for (int j = 0; j < images_ar.size(); j++) {
                    item.images[j] = images_ar.get(j).getAsInt();
                }
                item.brief = articleObj.get("Brief").getAsString();
                item.text = articleObj.get("Text").getAsString();
                String iosTitle = articleObj.get("IosTitle").getAsString();

                // The title prefers "IosTitle" and falls back to "Title" when it is empty.
                if (TextUtils.isEmpty(iosTitle)) {
                    iosTitle = articleObj.get("Title").getAsString();
                }
                item.title = iosTitle;
                item.isSpecProject = articleObj.get("IsSpecProject").getAsBoolean();
                data = item;
            }

            // Entries with an unknown FeedType, or empty showcase lists, leave data null and are
            // skipped.
            if (data != null) {
                NewsItem item = new NewsItem();

                item.feedType = feedType;
                item.typeText = typeText;
                item.data = data;

                newsItems.add(item);
            }
        }

        if (getActivity() == null) return;

        // On the append path newsList grows in place. If an adapter already wraps that same list,
        // notifying the wrapped adapter is enough; a new adapter is set only when none is attached
        // or it is not wrapped. On the replace path a new list gets a new adapter.
        if (flag_addItems) {
            newsList.addAll(newsItems);

            if (lvObjects.getAdapter() == null
                    || !(lvObjects.getAdapter() instanceof HeaderViewListAdapter)) {
                lvObjects.setAdapter(new NewsAdapter(getActivity(), newsList));
            } else ((BaseAdapter) ((HeaderViewListAdapter) lvObjects.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

            // Cleared only after a successful append, so the next time the list reaches its end it
            // loads the page after this one.
            flag_addItems = false;
        } else {
            newsList = newsItems;
            lvObjects.setAdapter(new NewsAdapter(getActivity(), newsList));
        }

        lvObjects.setEnabled(true);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * feedType decides what data holds: SHOWCASE a List<ShowcaseListItem>, EVENTS an EventItem,
     * ARTICLE an ArticleListItem. typeText is the label shown above the row.
     */
    private class NewsItem {
        static final int SHOWCASE = 0;
        static final int EVENTS = 1;
        static final int ARTICLE = 2;

        int feedType;
        String typeText;
        Object data;
    }

    private class NewsAdapter extends ArrayAdapter<NewsItem> {
        /**
         * Base URL for images, read once per adapter from the "pref_images_url" preference; it
         * defaults to an empty string.
         */
        private String imagesUrl;

        NewsAdapter(Context context, List<NewsItem> list) {
            super(context, 0, list);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            this.imagesUrl = sharedPref.getString("pref_images_url", "");
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            NewsItem item = getItem(position);
            View view = convertView;

            // A null item gets the empty-list layout. Each non-null branch inflates a new view, so
            // convertView survives only when feedType matches no branch.
            if (item == null)
            {
                view = View.inflate(getContext(), R.layout.empty_list_view, null);
            }
            else
            {
                if (item.feedType == NewsItem.SHOWCASE) {
                    view = View.inflate(getContext(), R.layout.showcases_pager_item, null);

                    ViewPager pager = (ViewPager)view.findViewById(R.id.showcasePager);
                    List<ShowcaseListItem> showcases = (List)item.data;

                    // Each showcase row gets its own ViewPager, and its slider adapter reports
                    // taps back through doItemInfo.
                    pager.setAdapter(new ShowcaseSliderAdapter(getContext(), showcases, imagesUrl, NewsFeedFragment.this));
                } else if (item.feedType == NewsItem.EVENTS) {
                    view = View.inflate(getContext(), R.layout.news_list_item, null);

                    TextView typeText = (TextView)view.findViewById(R.id.tvTypeText);
                    ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
                    TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
                    TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

                    EventItem eventItem = (EventItem)item.data;

                    typeText.setText(item.typeText);
                    tvLabel.setText(eventItem.getName());
                    tvDescription.setText(eventItem.getShortText());

                    // Cancels any image load still pending for this ImageView before a new one
                    // starts.
                    ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
                    ImageLoader.getInstance().displayImage(
                            VUtils.getImageUrl(imagesUrl, eventItem.getImageID(), ImgSize.SSlider),
                            ivPhoto,
                            new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
                } else if (item.feedType == NewsItem.ARTICLE) {
                    view = View.inflate(getContext(), R.layout.news_list_item, null);

                    TextView typeText = (TextView)view.findViewById(R.id.tvTypeText);
                    ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
                    TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
                    TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

                    ArticleListItem articleItem = (ArticleListItem)item.data;

                    typeText.setText(item.typeText);
                    tvLabel.setText(articleItem.title);
                    tvDescription.setText(articleItem.brief);

                    ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
                    // The article row shows its first image id at the SSlider size.
                    ImageLoader.getInstance().displayImage(
                            VUtils.getImageUrl(imagesUrl, articleItem.images[0], ImgSize.SSlider),
                            ivPhoto,
                            new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
                }
            }

            return view;
        }
    }

    @Override
    public String getTitle() {
        // Uses the same fixed label as getName.
        return getName();
    }

    @Override
    public boolean doSearch(String text) {
        // Search is not handled by this screen, so it returns false.
        return false;
    }

    @Override
    public void doItemInfo(Object dataItem) {
        // The item is expected to be a ShowcaseListItem. The click is first reported as
        // SPECIALCLICK with the company name and id and the showcase id, and then ShowcaseFragment
        // opens.
        final ShowcaseListItem item = (ShowcaseListItem)dataItem;

        VApplication.profileReport(
                getActivity(),
                item.companyName,
                item.companyId,
                ReportAction.SPECIALCLICK,
                String.valueOf(item.id));

        getFragmentManager() //Replace main content fragment
                .beginTransaction()
                .replace(R.id.container, ShowcaseFragment.newInstance(item.id, item))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public String getName() {
        return "Лента";
    }
}
