/*
 * Shows a special-project card: a label, a header image, and HTML text in a WebView. The values
 * arrive as fragment arguments set by newInstance. First each <image_block> in the text is turned
 * into a horizontal slider, then VUtils.convertHtml runs. getHtmlData then wraps the result in a
 * page sized to the screen width, rewriting img sources to sized variants with an onclick that
 * calls the JavaScript bridge named "Android". Tapping a link whose first number equals the firm's
 * user id opens that firm's screen, and other links open WebViewActivity. Image taps, both in the
 * page and on the header, open PictureViewFragment.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.entity.FirmInfo;

public class ProjectInfoFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "ProjectInfoFragment";

    private static final String ARG_LABEL = "label";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_TEXT = "text";
    private static final String ARG_FIRMINFO = "firmInfo";

    String imagesUrl;
    /**
     * Header image id. Values of 0 or below make the header tap do nothing.
     */
    int imageId;

    VApplication app;
    FirmInfo firmInfo;
    WebView webView;
    ImageView ivPhoto;
    TextView tvName;

    /**
     * Packs everything into the argument bundle so the fragment can be recreated from its
     * arguments alone.
     */
    public static Fragment newInstance(String label, int image, String text, FirmInfo firmInfo) {
        Fragment fragment = new ProjectInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL, label);
        args.putInt(ARG_IMAGE, image);
        args.putString(ARG_TEXT, text);
        args.putParcelable(ARG_FIRMINFO, firmInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public ProjectInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before inflating, as the profile screen also does.
        container.removeAllViews();

        View rootView = inflater.inflate(R.layout.project_info_layout, container, false);

        app = (VApplication) getActivity().getApplication();
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        String label = getArguments().getString(ARG_LABEL);
        String text = getArguments().getString(ARG_TEXT);
        imageId = getArguments().getInt(ARG_IMAGE);
        firmInfo = getArguments().getParcelable(ARG_FIRMINFO);

        ivPhoto = (ImageView) rootView.findViewById(R.id.ivPhoto);
        tvName = (TextView) rootView.findViewById(R.id.tvName);

        webView = (WebView) rootView.findViewById(R.id.webView);

        WebViewClient wvc = new WebViewClient() {
            // Matches the first run of digits anywhere in a tapped URL.
            Pattern patternUrl;

            {
                patternUrl = Pattern.compile("([0-9]+)");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                FirmInfo firmInfo = null;
                Matcher m = patternUrl.matcher(url);
                // For example a URL ending in "/firm/123" yields 123, which must equal the card's
                // firm user id. A digit run too long for an int throws here and is caught, and the
                // URL then opens in WebViewActivity.
                if (m.find()) {
                    try {
                        int idFirm = Integer.parseInt(m.group(0));
                        if (ProjectInfoFragment.this.firmInfo != null && idFirm == ProjectInfoFragment.this.firmInfo.getUserId()) {
                            firmInfo = ProjectInfoFragment.this.firmInfo;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Network companies open CompanyNetFragment and others open CompanyFragment with a
                // second argument of 0. Both go on the back stack so Back returns to the card.
                if (firmInfo != null) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, firmInfo.isNetcompany() ? CompanyNetFragment.newInstance(firmInfo.getId()) : CompanyFragment.newInstance(firmInfo.getId(), 0))
                            .addToBackStack(null)
                            .commit();
                } else {
                    startActivity(WebViewActivity.newInstance(getActivity(), url, url));
                }

                // Always true, so the WebView itself never navigates away from the card.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        };

        webView.setWebViewClient(wvc);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // Exposes the handler as window.Android, which the onclick that modifyImgUrl adds calls
        // with the image's src.
        webView.addJavascriptInterface(new IJavascriptHandler(getActivity()), "Android");
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageId > 0) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, PictureViewFragment.newInstance(imageId, null))
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // Sliders are built before convertHtml runs. The img rewrite happens later inside
        // getHtmlData, so slider images get the onclick too.
        text = VUtils.convertHtml(modifyImageBlock(text));

        // A fixed base URL lets relative links and images in the text resolve.
        webView.loadDataWithBaseURL("http://catalog.example/", getHtmlData(text), "text/html", "UTF-8", "");
        tvName.setText(label);
        ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, imageId, ImgSize.SSlider), ivPhoto);

        return rootView;
    }

    @Override
    public String getTitle() {
        return getArguments().getString(ARG_LABEL);
    }

    /**
     * The content width is the screen width in dp minus 30. For example, 1080 px at density 3.0
     * gives 360 - 30 = 330 px, used for the wrapper div and as the iframe max-width.
     */
    private String getHtmlData(String bodyHTML) {
        // get width for content
        Resources resources = getResources();
        float dpWidth = resources.getDisplayMetrics().widthPixels;
        float dpDensity = resources.getDisplayMetrics().density;
        int width = (int) (dpWidth / dpDensity - 30);

        String head = "<head>"
                + "<meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' />"
                + "<style>body { background: #FFFFFF; font-family: sans-serif-light; font-style: normal; color: #2e4552; font-size: large; }"
                + "img { width: 100%; max-height: auto; } a { color: #000000; font-family: sans-serif; font-weight: bold; } iframe { max-width: "
                + width + "px; max-height: auto; }</style></head>";
        bodyHTML = modifyImgUrl(bodyHTML);
        bodyHTML = "<div style='width: " + width + "px; word-break: break-word; word-wrap: break-word; overflow-wrap: break-word;'>" + bodyHTML + "</div>";
        bodyHTML = "<html>" + head + "<body>" + bodyHTML + "</body></html>";

        return bodyHTML;
    }

    /**
     * Only finds img tags written exactly as <img src="...">. Each src gets the ImgSize.SSlider
     * suffix before its last dot, then a closing quote and an onclick attribute that the original
     * closing quote ends. A src without a dot is left unchanged.
     */
    private static String modifyImgUrl(String text) {
        // получим тэги img
        Pattern regex = Pattern.compile("<img src=\"(.*?)\"");
        Matcher regexMatcher = regex.matcher(text);

        // разберем каждый тэг img
        while (regexMatcher.find()) {
            String imgUrl = regexMatcher.group(1);
            int index = imgUrl.lastIndexOf('.');
            if (index > -1) {
                // изменим url картинки
                // добавим обработчик нажатия для доступа к Android из js
                imgUrl = imgUrl.substring(0, index) + ImgSize.SSlider + imgUrl.substring(index) + "\" onclick=\"javascript:window.Android.imageClick(this.src);";
            }

            // The matcher still scans the unmodified input, so the rewritten text does not affect
            // which tags are found.
            text = text.replace(regexMatcher.group(1), imgUrl);

        }
        return text;
    }

    /**
     * Each pass replaces the first remaining <image_block> with a slider, until none are left. The
     * added 14 is the length of "</image_block>".
     */
    private String modifyImageBlock(String content) {
        while (true) {
            int pos = content.indexOf("<image_block>", 0);
            if (pos == -1) {
                break;
            }
            int endPos = content.indexOf("</image_block>", pos) + 14;
            String origString = content.substring(pos, endPos);
            // получим тэги img
            List<String> urlImages = new ArrayList<String>();
            // Captures everything after "src=" up to the next '>', quotes included, so the src is
            // copied into the slider unchanged.
            Pattern regex = Pattern.compile("<img src=([^>]+)>");
            Matcher regexMatcher = regex.matcher(origString);

            while (regexMatcher.find()) {
                urlImages.add(regexMatcher.group(1));
            }

            Resources resources = getResources();
            float dpWidth = resources.getDisplayMetrics().widthPixels;
            float dpDensity = resources.getDisplayMetrics().density;
            int widthSlider = (int) (dpWidth / dpDensity - 30);
            // With two images and a width of 330, the list is 660 px wide inside a 330 px
            // scrolling div, and each item is 330 px wide.
            String tempString = "<div style='overflow: auto; width: " + widthSlider + "px;'><ul style='margin: 0px; padding: 0px; position: relative; list-style-type: none; z-index: 1; width: " + widthSlider * urlImages.size() + "px; left: 0px;'>";
            for (String str : urlImages) {
                tempString += "<li style='overflow: hidden; float: left; width: " + widthSlider + "px; '><img src=" + str + "></li>";
            }
            tempString = tempString.concat("</ul></div>");
            // One dot entity per image, shifted up 25 px so it sits over the bottom of the slider.
            String dotStr = "<div align='center' style='top: -25px; position: relative; color: #FFFFFF;'>";
            for (int i = 0; i < urlImages.size(); i++) dotStr += "&#x25CF;";
            dotStr = dotStr.concat("</div>");
            tempString = tempString.concat(dotStr);

            // изменим <image_block>
            String start = content.substring(0, pos);
            String end = content.substring(endPos);
            content = start + tempString + end;
        }
        return content;
    }

    private final class IJavascriptHandler {
        Context mContext;

        IJavascriptHandler(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void imageClick(String url) {
            Log.v(TAG, "imageClick " + url);
            try {
                URL aURL = new URL(url);
                File file = new File(aURL.getFile());
                int index = file.getName().indexOf(".");
                int imageId = Integer.parseInt(file.getName().substring(0, index));
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, PictureViewFragment.newInstance(imageId, null))
                        .addToBackStack(null)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean doSearch(String searchString) {
        return false;
    }

    @Override
    public String getName() {
        // Fixed screen name, unlike getTitle, which returns the card's label.
        return "Карточка спецпроекта";
    }
}
