/*
 * Shows one article: the fragment asks the server for it by id, parses the JSON reply into an
 * ArticleListItem and a FirmInfo list, and renders the result. The body goes into a WebView, the
 * linked companies become clickable rows, and the images go into a slider. Links tapped inside the
 * WebView are routed in Java: article links open another ArticleFragment, a number matching a
 * listed company's user id opens that company's screen, and anything else goes to WebViewActivity.
 * The last reply is cached in lastResponse, so a recreated view is filled again without a new
 * request, and the scroll position saved in onPause is restored once the page finishes loading.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.ArticleListItem;
import ru.pellario.android.entity.FirmInfo;

public class ArticleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public final static String TAG = "ArticleFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate and onCreateView.
     */
    private final static String ARG_ID = "id";
    private final static String ARG_LABEL = "label";
    ViewPager vpSlider;
    CirclePageIndicator sliderIndicator;
    View layoutSlider;
    TextView tvName;
    WebView webView;
    LinearLayout layoutCompanies;
    View rootView;
    View pbLoading;
    String label;
    /**
     * Written in onPause and applied by the delayed runnable in onPageFinished, so returning to
     * the fragment restores where the reader was.
     */
    int scrollPos = 0;
    /**
     * Shared by dataLoaded, which clears and refills it on each reply, by the WebView URL router
     * and by companyClickListener, which both search it by id.
     */
    List<FirmInfo> companiesItems = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the reply between view recreations; onCreateView renders from it instead of requesting
     * again when it is set.
     */
    JsonObject lastResponse = null;


    int articleId;
    VApplication app;
    String imagesUrl;

    /**
     * Required empty public constructor
     */
    public ArticleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the app field, which is only assigned later in onCreateView.
        VApplication app = (VApplication) getActivity().getApplication();
        String label = getArguments().getString(ARG_LABEL);
        int id = getArguments().getInt(ARG_ID);
        // Marks the article as read as soon as the fragment is created, before any content is
        // loaded.
        SqlHelper.setReadArticle(getActivity(), id, null);
        // Analytics event: the category is fixed, the action is the current city, and the label
        // joins id and label, e.g. id 42 opened from a link with a null label gives "42|null".
        app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Статьи")
                .setAction(app.getCurrentCity())
                .setLabel(id + "|" + label)
                .setValue(id)
                .build());

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Factory that stores id and label in the arguments bundle; label may be null, as it is when
     * an article is opened from a link in the page.
     */
    public static Fragment newInstance(int id, String label) {
        Fragment instance = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_LABEL, label);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears whatever views the container already holds before this layout is inflated into
        // it.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.article_layout, container, false);
        app = (VApplication) getActivity().getApplication();
        // Base URL for slider images, passed to SliderAdapter and through to VUtils.getImageUrl.
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");
        Bundle args = getArguments();
        articleId = args.getInt(ARG_ID);
        label = args.getString(ARG_LABEL);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swlShowcase);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
                R.color.v_blue,
                R.color.v_darkblue,
                R.color.v_white);
        pbLoading = v.findViewById(R.id.pbLoading);
        rootView = v.findViewById(R.id.scrollView1);

        sliderIndicator = (CirclePageIndicator) v.findViewById(R.id.sliderIndicator);
        vpSlider = (ViewPager) v.findViewById(R.id.vpSlider);
        tvName = (TextView) v.findViewById(R.id.tvName);
        webView = (WebView) v.findViewById(R.id.webView);
        layoutCompanies = (LinearLayout) v.findViewById(R.id.layoutCompanies);
        layoutSlider = v.findViewById(R.id.layoutSlider);

        // Content stays hidden until onPageFinished reveals it, or stays hidden after onError.
        rootView.setVisibility(View.GONE);
        WebViewClient webViewClient = new WebViewClient() {
            // Matches a hyphen followed by digits; Math.abs later drops the hyphen's sign, e.g.
            // ".../articles/some-title-123" matches "-123" and gives id 123.
            Pattern patternArticleUrl = Pattern.compile("(-[0-9]+)");
            // Matches the first run of digits anywhere in the URL; that number is compared with
            // each company's user id.
            Pattern patternUrl = Pattern.compile("([0-9]+)");

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);

                // Article links are tried first; if nothing matches or parsing throws, control
                // falls through to the company lookup below.
                if (url.contains("articles")) {
                    Matcher matcher = patternArticleUrl.matcher(url);
                    if (matcher.find()) {
                        try {
                            int articleId = Math.abs(Integer.parseInt(matcher.group(0)));
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction trans = fm.beginTransaction();
                            // Opens the linked article in place of this one and keeps this one on
                            // the back stack; the label is null, so the title comes from the
                            // reply.
                            trans.replace(R.id.container, newInstance(articleId, null)).addToBackStack(null).commit();
                            return true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                FirmInfo firmInfoFound = null;
                Matcher matcher = patternUrl.matcher(url);
                if (matcher.find()) {
                    try {
                        int providerId = Integer.parseInt(matcher.group(0));
                        // The loop does not stop at a match, so when several companies share the
                        // user id, the last one in the list is used.
                        for (FirmInfo firmInfo : companiesItems) {
                            if (firmInfo.getUserId() == providerId) {
                                firmInfoFound = firmInfo;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A matching company opens CompanyNetFragment or CompanyFragment depending on
                // isNetcompany, and the loading indicator is shown first.
                if (firmInfoFound != null) {
                    pbLoading.setVisibility(View.VISIBLE);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    Fragment targetFragment = firmInfoFound.isNetcompany() ? CompanyNetFragment.newInstance(firmInfoFound.getId())
                            : CompanyFragment.newInstance(firmInfoFound.getId(), 0);
                    trans.replace(R.id.container, targetFragment).addToBackStack(null).commit();
                    return true;

                } else {
                    // Any other URL opens in WebViewActivity, with the URL passed as both
                    // arguments; returning true in both branches keeps this WebView from ever
                    // navigating away from the article.
                    startActivity(WebViewActivity.newInstance(getActivity(), url, url));
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 300 ms after the page reports it has finished, the spinner is hidden, the
                // content shown and the saved scroll offset reapplied.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        rootView.setVisibility(View.VISIBLE);
                        rootView.setScrollY(scrollPos);
                    }
                }, 300);

            }

        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // Exposes IJavascriptHandler to page scripts as window.Android; modifyImgUrl adds onclick
        // handlers that call window.Android.imageClick.
        webView.addJavascriptInterface(new IJavascriptHandler(getActivity()), "Android");

        WebSettings webSettings = webView.getSettings();
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A cached reply is rendered directly; only a fresh fragment goes to the server.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }
        return v;
    }

    @Override
    public void onPause() {
        // Saves the scroll offset so it survives the view being torn down and rebuilt.
        scrollPos = rootView.getScrollY();
        super.onPause();
    }


    @Override
    public void onRefresh() {
        // The Handler is created on the thread calling onRefresh and runs the request one second
        // later, with the refresh spinner forced on.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);

    }

    /**
     * Sends an "article_v1" request whose Parameters array holds a single string, e.g. "id:42" for
     * article 42, along with the auth id and platform supplied by the callback.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("id:" + articleId));

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("IdAuth", getAuthId());
                jsonObject.addProperty("Request", "article_v1");
                jsonObject.addProperty("Platform", getPlatform());
                jsonObject.add("Parameters", params);
                jsonObject.addProperty("ApplicationType", 0);
                return jsonObject;
            }

            @Override
            public void onError(String message) {
                // The callback can arrive after the fragment has left its activity; in that case
                // no UI is touched.
                Activity activity = ArticleFragment.this.getActivity();

                if (activity == null) {
                    return;
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
                pbLoading.setVisibility(View.GONE);
                // After an error the article area stays hidden and only the toast explains why.
                rootView.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject jsonObject) {
                Activity activity = ArticleFragment.this.getActivity();

                if (activity == null) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(jsonObject);
            }
        });
    }

    /**
     * Set by dataLoaded and read by imagePagerClickListener to find the images behind the slider.
     */
    ArticleListItem articleItem;

    private void dataLoaded(JsonObject jsonObject) {
        // The reply is cached before the activity check, so a detached fragment still keeps it for
        // its next view.
        lastResponse = jsonObject;

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Expects an "Info" object with FirmInfos, Images, Id, Brief, Text, IosTitle and Title;
        // Gson's get returns null for a missing key, so a missing key throws here.
        JsonObject info = jsonObject.get("Info").getAsJsonObject();
        JsonArray firmInfos = info.get("FirmInfos").getAsJsonArray();
        JsonArray images = info.get("Images").getAsJsonArray();

        articleItem = new ArticleListItem();
        articleItem.id = info.get("Id").getAsInt();

        articleItem.images = new Integer[images.size()];
        for (int i = 0; i < images.size(); i++) {
            articleItem.images[i] = images.get(i).getAsInt();
        }

        articleItem.brief = info.get("Brief").getAsString();
        articleItem.text = info.get("Text").getAsString();
        String titleIos = info.get("IosTitle").getAsString();
        // IosTitle is used when it is non-empty; otherwise Title is used.
        articleItem.title = TextUtils.isEmpty(titleIos) ? info.get("Title").getAsString() : titleIos;

        companiesItems.clear();
        for (int i = 0; i < firmInfos.size(); i++) {
            JsonObject jsonFirmInfo = firmInfos.get(i).getAsJsonObject();
            FirmInfo firmInfo = new FirmInfo(jsonFirmInfo);
            companiesItems.add(firmInfo);
        }
        // The title becomes the label that getTitle returns and the action bar shows.
        this.label = articleItem.title;
        // The cast or the action bar lookup can fail; the exception is only logged and rendering
        // continues.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (getActivity() == null) {
            return;
        }
        tvName.setText(articleItem.title);


        // The body goes through modifyImageBlock, then VUtils.convertHtml, then getHtmlData, which
        // also applies modifyImgUrl; relative links resolve against the base URL, which contains
        // "articles", so they reach the article branch of the router.
        webView.loadDataWithBaseURL("http://articles.example/", getHtmlData(VUtils.convertHtml(modifyImageBlock(articleItem.text))), "text/html", "UTF-8", "");
        // Old rows are removed so that a refresh does not duplicate the company list.
        layoutCompanies.removeAllViews();
        for (FirmInfo item : companiesItems) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.company_branch_item, null);
            TextView tvCompanyName = (TextView) view.findViewById(R.id.tvCompanyName);
            view.findViewById(R.id.tvAddress).setVisibility(View.GONE);
            view.findViewById(R.id.tvSpecial).setVisibility(View.GONE);
            tvCompanyName.setText(item.getName());
            // The firm id is stored as the tag so companyClickListener can find the matching
            // FirmInfo.
            view.setTag(item.getId());
            view.setOnClickListener(companyClickListener);
            layoutCompanies.addView(view);
        }

        // The slider, its indicator and its container are shown only when the article has at least
        // one image.
        if (articleItem.images.length > 0) {
            vpSlider.setVisibility(View.VISIBLE);
            sliderIndicator.setVisibility(View.VISIBLE);
            layoutSlider.setVisibility(View.VISIBLE);
            vpSlider.setAdapter(new SliderAdapter(getActivity(), articleItem.images, imagesUrl, imagePagerClickListener));
            sliderIndicator.setViewPager(vpSlider);
        } else {
            vpSlider.setVisibility(View.GONE);
            sliderIndicator.setVisibility(View.GONE);
            layoutSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the first company whose id equals the tapped row's tag and opens its screen, choosing
     * the fragment type as the URL router does.
     */
    View.OnClickListener companyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (Integer) v.getTag();
            for (FirmInfo item : companiesItems) {
                if (item.getId() == id) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();

                    Fragment targetFragment = item.isNetcompany() ? CompanyNetFragment.newInstance(item.getId())
                            : CompanyFragment.newInstance(item.getId(), 0);
                    trans.replace(R.id.container, targetFragment).addToBackStack(null).commit();
                    break;
                }
            }
        }
    };

    /**
     * Opens the picture viewer at the image on the slider's current page, passing all article
     * images as gallery data.
     */
    View.OnClickListener imagePagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentImageId = articleItem.images[vpSlider.getCurrentItem()];
            String galleryData = PictureViewFragment.createGalleryData(0, null, articleItem.images);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.container, PictureViewFragment.newInstance(currentImageId, galleryData)).addToBackStack(null).commit();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds a plain-text ACTION_SEND intent with the article's share text; the super
        // result is returned for every item.
        if (item.getItemId() == R.id.itShare) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(android.content.Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, VApplication.getShareText(getString(R.string.good_article), articleId));
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pager adapter that makes one ImageView per image id and loads it at slider size; the click
     * listener is shared by all pages.
     */
    private static class SliderAdapter extends PagerAdapter {
        Context context;
        Integer[] list;
        String imagesUrl;
        View.OnClickListener clickListener;

        SliderAdapter(Context context, Integer[] list, String imagesUrl, View.OnClickListener clickListener) {
            this.context = context;
            this.list = list;
            this.imagesUrl = imagesUrl;
            this.clickListener = clickListener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView sliderItem = new ImageView(context);
            sliderItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sliderItem.setOnClickListener(clickListener);
            Integer imageId = list[position];
            // A null id leaves that page as an empty ImageView.
            if (imageId != null) {

                // The view starts as CENTER_INSIDE and is handed a ScaleImageLoadingListener
                // configured with CENTER_CROP.
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, imageId, ImgSize.SSlider), sliderItem, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            }
            // The page view is added to the container and returned as its own key object, which
            // isViewFromObject relies on.
            container.addView(sliderItem, 0);
            return sliderItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so equality with the returned object identifies
            // the page.
            return view.equals(object);
        }
    }

    private final class IJavascriptHandler {
        Context context;

        IJavascriptHandler(Context context) {
            this.context = context;
        }

        /**
         * Called from page JavaScript with the clicked image's src; the image id is the file name
         * up to its first dot, e.g. ".../photos/123.jpg" gives "123.jpg" and id 123, and any parse
         * or URL failure is caught and logged.
         */
        @JavascriptInterface
        public void imageClick(String img) {
            Log.v(TAG, "imageClick " + img);
            try {
                URL url = new URL(img);
                File file = new File(url.getFile());
                int position = file.getName().indexOf(".");
                int id = Integer.parseInt(file.getName().substring(0, position));
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, PictureViewFragment.newInstance(id, null)).addToBackStack(null).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed title while no label is known, e.g. before the first reply for an
        // article opened from a link.
        return !TextUtils.isEmpty(label) ? label : "Статья";
    }

    private String getHtmlData(String bodyHTML) {
        Resources r = getResources();
        // Content width in dp minus a 30 dp margin, e.g. 1080 px at density 3.0 gives 360 − 30 =
        // 330.
        int px = (int) (r.getDisplayMetrics().widthPixels / r.getDisplayMetrics().density - 30);

        // Images stretch to the content width and iframes are capped at it, so embedded media
        // cannot overflow the WebView.
        String head = "<head><meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' /><style>body { background: #FFFFFF; font-family: sans-serif-light; font-style: normal; color: #2e4552; font-size: large; }img { width: 100%; max-height: auto; } a { color: #000000; font-family: sans-serif; font-weight: bold; } iframe { max-width: " + px + "px; max-height: auto; }</style></head>";
        String bodyStart = "<div style='width: " + px + "px; word-break: break-word; word-wrap: break-word; overflow-wrap: break-word;'>";

        // Wraps the body in a fixed-width div with word breaking, so long words and links wrap
        // inside the computed width.
        return "<html>" + head + "<body>" + bodyStart + modifyImgUrl(bodyHTML) + "</div></body></html>";
    }

    /**
     * Rewrites every double-quoted img src, inserting ImgSize.SSlider before the last dot and
     * appending a closing quote plus an onclick attribute, e.g. "a/7.jpg" becomes "a/7" + SSlider
     * + ".jpg" followed by the handler; a src with no dot is left as it is.
     */
    private static String modifyImgUrl(String html) {
        Matcher matcher = Pattern.compile("<img src=\"(.*?)\"").matcher(html);
        while (matcher.find()) {
            String url = matcher.group(1);
            int dotPosition = url.lastIndexOf('.');
            if (dotPosition > -1) {
                url = url.substring(0, dotPosition) + ImgSize.SSlider + url.substring(dotPosition) + "\" onclick=\"javascript:window.Android.imageClick(this.src);";
            }
            // String.replace swaps every occurrence of that URL in the whole document, while the
            // matcher keeps scanning the original text.
            html = html.replace(matcher.group(1), url);
        }
        return html;
    }

    /**
     * Replaces each image_block element with a horizontally scrolling row of full-width images and
     * a line of dots beneath it; each pass searches from the start because a replaced block no
     * longer contains the tag.
     */
    private String modifyImageBlock(String html) {
        int blockStartPosition;
        while ((blockStartPosition = html.indexOf("<image_block>", 0)) != -1) {
            int blockEndPosition = html.indexOf("</image_block>", blockStartPosition) + "</image_block>".length();
            String block = html.substring(blockStartPosition, blockEndPosition);

            List<String> images = new ArrayList<>();
            // Captures everything between "src=" and the closing bracket, quotes and any later
            // attributes included, and copies it into the new img tags unchanged.
            Matcher matcher = Pattern.compile("<img src=([^>]+)>").matcher(block);
            while (matcher.find()) {
                images.add(matcher.group(1));
            }

            int size = images.size();
            Resources r = getResources();
            int px = (int) (r.getDisplayMetrics().widthPixels / r.getDisplayMetrics().density - 30);
            // The list is as wide as all the images side by side, e.g. 3 images at 330 dp give 990
            // dp inside a 330 dp scrolling box.
            String list = "<div style='overflow: auto; width: " + px + "px;'><ul style='margin: 0px; padding: 0px; position: relative; list-style-type: none; z-index: 1; width: " + px * size + "px; left: 0px;'>";
            for (String imageUrl : images) {
                list += "<li style='overflow: hidden; float: left; width: " + px + "px; '><img src=" + imageUrl + "></li>";
            }
            list += "</ul></div>";
            // One white dot per image, shifted up 25 px so that it sits over the bottom of the
            // images.
            list += "<div align='center' style='top: -25px; position: relative; color: #FFFFFF;'>";
            for (int i = 0; i < size; i++) {
                list += "&#x25CF;";
            }
            list += "</div>";

            html = html.substring(0, blockStartPosition) + list + html.substring(blockEndPosition);
        }
        return html;
    }

    /**
     * Search is not supported on this screen, so every query is declined.
     */
    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Карточка статьи";
    }
}
