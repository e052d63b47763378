/*
 * Shows one banner image by wrapping its URL in a minimal HTML page, with a fallback chain over
 * cached copies. With caching on, loadBanner takes the cached URLs from RalteVioCacheManager, and
 * tryLoadFromCache tries each in cache-only mode. Each load error removes the failing URL from the
 * cache and moves on, then falls back to one network load of the requested URL; when that fails
 * too, the image listener is told. A finished page records the requested URL as cached, reports
 * success and becomes current. Link navigation goes to the parent view, and Flash banners are
 * blanked when hidden and reloaded when shown.
 */
package ru.raltevio.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

class RalteVioWebView extends WebView {
    private static final String TAG = "RalteVioWebView";
    static final boolean LOCAL_LOGV = true;

    public interface OnUrlLoadingListener {
        void onUrlLoading(String url);
    }

    private List<String> urlsToTry = new ArrayList<String>(0);
    private String mCurrentUrl;
    private String mRequestedUrl;
    private RalteVioView mParent;
    /**
     * Marks the single network attempt as used, so the next error ends the chain with a failure
     * instead of retrying.
     */
    private boolean mTriedLoadingFromServer;
    private boolean mUsingCache;
    private OnUrlLoadingListener mLoadingListener;
    private RalteVioImageListener mImageListener;

    RalteVioWebView(Context context, RalteVioView parent, RalteVioImageListener imageListener) {
        super(context);
        mParent = parent;
        mImageListener = imageListener;
        init(context);
    }

    private void init(Context context) {

        // Starts invisible; the owner makes it visible once the image reports loaded.
        setVisibility(INVISIBLE);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        getSettings().setJavaScriptEnabled(true);

        getSettings().setPluginState(WebSettings.PluginState.ON);

        // Add client to web view to track events on it
        setWebViewClient(new RalteVioWebViewClient());
        Log.d(TAG + "init_w:" + getWidth(), "init_h:" + getHeight());
    }

    /**
     * mCurrentUrl is cleared so that a visibility change during this load does not reload the
     * previous banner. Without caching, the page is loaded once with LOAD_NO_CACHE and has no
     * fallback chain.
     */
    public void loadBanner(String url, boolean cached) {
        mRequestedUrl = url;
        mCurrentUrl = null;
        mUsingCache = cached;

        stopLoading();
        if (cached) {
            synchronized (urlsToTry) {
                urlsToTry = RalteVioCacheManager.getCachedUrls(url);
                mTriedLoadingFromServer = false;
                tryLoadFromCache();
            }
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(url), "text/html",
                    "en_US", null);
        }
    }

    /**
     * Reports success as soon as the load is queued, not when the page finishes.
     */
    public void loadHtmlData(String html) {
        stopLoading();
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        mImageListener.onImageLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Example with cached [a, b]: a is loaded and the list becomes [b]. An error loads b and
     * leaves []. Another error, with the list empty and no server try yet, loads the requested URL
     * with LOAD_DEFAULT, and a third error calls onImageLoadingFailed.
     */
    private void tryLoadFromCache() {
        synchronized (urlsToTry) {
            if (urlsToTry.size() > 0) {
                String urlToTry = urlsToTry.get(0);
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Seems cached. Trying: " + urlToTry);
                }

                mTriedLoadingFromServer = false;
                getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(urlToTry), "text/html",
                        "en_US", null);
                urlsToTry.remove(0);
            } else if (mTriedLoadingFromServer) {
                mImageListener.onImageLoadingFailed();
            } else {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Not cached. Loading: " + mRequestedUrl);
                }
                mTriedLoadingFromServer = true;

                getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                loadDataWithBaseURL("file:///android_asset/", packUrlToHTML(mRequestedUrl),
                        "text/html", "en_US", null);
            }
        }
    }

    /**
     * htmlEncode escapes quotes and angle brackets, so the URL stays inside the src attribute. The
     * image is stretched to fill the view.
     */
    private String packUrlToHTML(String url) {
        return "<html><body>" + "<img src=\"" + TextUtils.htmlEncode(url) + "\" "
                + "width=\"100%\" height=\"100%\">" + "</body></html>";
    }

    private boolean isShowingFlash() {
        return mRequestedUrl != null ? mRequestedUrl.contains(".swf") : false;
    }

    /**
     * Identical visibility returns early to avoid a needless reload. A null mCurrentUrl means
     * nothing has loaded yet, so Flash handling is skipped.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == getVisibility()) {
            return;
        }

        super.setVisibility(visibility);

        if (!isShowingFlash() || mCurrentUrl == null) {
            return;
        }

        if (visibility == GONE) {
            if (LOCAL_LOGV) {
                Log.v(TAG, "HIDING FLASH");
            }
            stopLoading();

            // Loading about:blank unloads the plugin content; onPageFinished ignores this URL, so
            // it is not reported as a banner load.
            loadUrl("about:blank");
        } else if (visibility == VISIBLE) {
            // Reload the flash banner when it becomes visible again
            loadBanner(mCurrentUrl, mUsingCache);
        }
    }

    private class RalteVioWebViewClient extends WebViewClient {
        private static final String TAG = "RalteVioWebView.WebViewClient";
        /**
         * Set by onReceivedError so that the onPageFinished following a failed page is not counted
         * as success; it is reset there.
         */
        private boolean failedPageLoading = false;

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (LOCAL_LOGV) {
                Log.v(TAG, "onPageFinished: url = " + url);
            }
            if ("about:blank".equals(url)) {
                return;
            }

            if (failedPageLoading) {
                failedPageLoading = false;
            } else {
                // Caches the requested URL even when a cached alternative was the one that loaded.
                RalteVioCacheManager.addCachedUrl(mRequestedUrl);
                mImageListener.onImageLoaded();
                capturePicture();
                mCurrentUrl = mRequestedUrl;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (LOCAL_LOGV) {
                Log.v(TAG, "onReceivedError: failingUrl = " + failingUrl + " errorCode = "
                        + String.valueOf(errorCode) + " description = " + description);
            }

            if (LOCAL_LOGV) {
                Log.v(TAG, failingUrl + " failed. Trying next...");
            }
            failedPageLoading = true;

            RalteVioCacheManager.removeCachedUrl(failingUrl);
            tryLoadFromCache();
        }

        /**
         * Returning true keeps the banner page in place and leaves the click target to the parent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (LOCAL_LOGV)
                Log.v(TAG, "overrideUrlLoading: url = " + url);
            mParent.processClickOnBanner(url);
            return true;
        }

    }
}
