/*
 * Shows an expanded banner in a full-screen dialog with no title bar: a RalteVioWebView centred in
 * a RelativeLayout, with a close button on the right. The constructor builds the layout, which
 * creates the web view, so mWebView exists before onStart starts loading the URL from
 * ExpandedBannerParameters and optionally shows a spinner. ImageListener reports load success or
 * failure to the parent view, and a failure also closes the dialog. Every dismissal, by the close
 * button or otherwise, reaches the parent through onDismiss. Clicks on the layout and touch
 * releases on the banner both go to the caller's listener.
 */
package ru.raltevio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

class RalteVioSplashBanner extends Dialog implements DialogInterface.OnDismissListener {
    private static final String TAG = "RalteVioSplashBanner";
    private static final boolean LOCAL_LOGV = false;
    private RalteVioWebView mWebView;
    private final RalteVioView mParent;
    private final ExpandedBannerParameters mParams;
    private ProgressBar mProgressBar;
    private final RelativeLayout mMainLayout;

    public RalteVioSplashBanner(Context context, RalteVioView parent, final View.OnClickListener listener,
            ExpandedBannerParameters params) {
        super(context, android.R.style.Theme_NoTitleBar);
        setOnDismissListener(this);
        mParent = parent;
        mParams = params;
        // MainLayout reads mParams and mParent while it is being built, so both must be assigned
        // before this line.
        mMainLayout = new MainLayout(context, listener);
        setContentView(mMainLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the dialog is shown, so showing it again reloads the banner.
        loadBannerImage();
    }

    private void loadBannerImage() {
        mWebView.loadBanner(mParams.adUrl, mParams.useCache);
        showProgressBar();
    }

    /**
     * The spinner is created lazily on first use and then reused; nothing is shown when
     * showProgress is false.
     */
    private void showProgressBar() {
        if (mParams.showProgress) {
            if (mProgressBar == null) {
                addProgressBar();
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void addProgressBar() {
        if (mProgressBar != null) {
            return;
        }

        final Context context = getContext();
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The spinner is added after the web view and the close button, so it is drawn above both.
        mMainLayout.addView(mProgressBar, params);
    }

    public void onDismiss(DialogInterface dialog) {
        mParent.onExpBannerClosed();
    }

    private class ImageListener implements RalteVioImageListener {
        public void onImageLoaded() {
            hideProgressBar();
            mWebView.setVisibility(View.VISIBLE);
            mParent.onExpImageLoaded();
        }

        /**
         * Dismissing here also fires onDismiss, so on failure the parent receives both
         * onExpImageFailed and onExpBannerClosed.
         */
        public void onImageLoadingFailed() {
            hideProgressBar();

            mParent.onExpImageFailed();

            dismiss();
        }
    }

    /**
     * width and height are the banner's unscaled size, used for the first layout and as the base
     * for scaling in onMeasure. closeBtnResource is passed to buildCloseBtn.
     */
    static class ExpandedBannerParameters {
        String adUrl;
        int width;
        int height;
        boolean useCache;
        boolean showProgress;
        int closeBtnResource;

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private class MainLayout extends RelativeLayout {
        public MainLayout(Context context, final View.OnClickListener listener) {
            super(context);

            setOnClickListener(listener);

            RelativeLayout.LayoutParams baseLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

            setLayoutParams(baseLayoutParams);

            mWebView = new RalteVioWebView(context, RalteVioSplashBanner.this.mParent, new ImageListener());
            // Returning false leaves the event to the web view as well; only ACTION_UP forwards a
            // click, with the web view as its source.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onClick(mWebView);
                    }

                    return false;
                }
            });

            LayoutParams webParams = new LayoutParams(mParams.width, mParams.height);
            webParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mWebView, webParams);

            Button button = RalteVioUiBuilder.buildCloseBtn(context, mParams.closeBtnResource);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RalteVioSplashBanner.this.dismiss();
                }
            });
            LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(button, btnParams);
        }

        /**
         * Rescales the banner on every measure pass before the children are measured. The factor
         * from resolveScale is truncated to whole percent. For example, 1.237 becomes scale 123
         * and zoom 1.23, so a 320x50 banner is laid out at 393x61 (393.6 and 61.5 truncated), with
         * an initial page scale of 123 percent.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float zoom = RalteVioUiBuilder.resolveScale(widthMeasureSpec, heightMeasureSpec,
                    mParams.width, mParams.height, 100);

            int scale = (int) (zoom * 100);
            zoom = (float) scale / 100f;

            int w = (int) (mParams.width * zoom);
            int h = (int) (mParams.height * zoom);

            LayoutParams params = new LayoutParams(w, h);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mWebView.setLayoutParams(params);

            mWebView.setInitialScale(scale);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
