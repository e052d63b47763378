/*
 * Shows one web page in a WebView under a toolbar. Callers build the Intent with newInstance,
 * which packs the URL and the title as extras. onCreate reads them back, titles the toolbar,
 * drives the progress bar from the page's load progress, and either loads the URL or, when the
 * activity is recreated, restores the WebView state that onSaveInstanceState stored. Back steps
 * through the page's history before leaving, while the toolbar's Up arrow leaves at once.
 */
package ru.pellario.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A web page inside the app (a company's site, a ticket purchase, a link of an article): the
 * toolbar shows the given title, Back goes back in the page's history first.
 */
public class WebViewActivity extends AppCompatActivity {
    public static final String TAG = "WebViewActivity";

    /**
     * Extra keys shared by newInstance and onCreate; other code that builds this Intent by hand
     * must use the same strings.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    WebView webView;
    ProgressBar pbLoading;

    public static Intent newInstance(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pbLoading.setProgress(newProgress);
                // The bar stays visible below 100 percent and is removed from layout once loading
                // completes.
                pbLoading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing or empty URL closes the screen; the return keeps the null URL away from the
        // contains and loadUrl calls below.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // Sites are given as "www.site.ru" too.
        if (!url.contains("://"))
            url = "http://" + url;
        // On recreation the WebView's own history and page come back from the Bundle and the URL
        // is not loaded again.
        if (savedInstanceState == null)
            webView.loadUrl(url);
        else
            webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while there is one; only on the first page does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up ignores the page history and closes the activity directly.
        finish();
        return true;
    }
}
