package ru.raltevio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * RalteVioView - класс, используемый для показа рекламного баннера RalteVio.
 * Полное название класса рекламного баннера - <code>ru.raltevio.android.RalteVioView</code>
 * Для показа баннера требуется добавить экземпляр RalteVioView в иерархию View.
 * Иерархию View можно изменить из xml файла разметки при помощи указания
 * полного названия класса.
 */
public final class RalteVioView extends ViewGroup {

    private static final String TAG = "RalteVioView";
    private static final boolean LOCAL_LOG = false;
    private static final boolean LOCAL_LOGV = false;

    private final RalteVioConfig mConfig = new RalteVioConfig();

    //UI макет баннера
    private RalteVioWebView mWebView = null;
    private ProgressBar mProgressBar = null;
    private RelativeLayout mTopBar;

    private TextView mTimeLine;
    private RalteVioSplashBanner mExpandedBanner = null;
    private Dialog mCustomConfirmationDialog = null;
    private Button mBtnClose;
    private Button mRealCloseBtn;
    private boolean mShowDialog = true;
    /**
     * -1 until the first measure; getRealScale falls back to the configured scale until then.
     */
    private int mRealScale = -1;
    private int mWebViewWidth = -1;
    private int mWebViewHeight = -1;

    private RalteVioData mTemporaryData;

    //Данные баннера
    private RalteVioData mAdsData = null;
    private String mRedirectUrl = null;
    private boolean mLoadImageOnCheckFinished;
    private RalteVioDataLoader.XmlLoadingTask mBannerDataLoadingTask = null;
    private DataCallback mDataCallback = null;
    private Throwable mLastLoadingException = null;

    private RalteVioTimer mTimer = null;
    //Состояние объекта
    private boolean mIsLoading;
    private boolean mImageLoaded;
    private boolean mNeedLoadControl;
    private boolean mNeedLoadExpand;
    private boolean mBannerShown;

    //Слушатели событий UI
    private OnDataLoadingFailedListener mOnLoadingFailedListener = null;
    private OnNoBannerDataListener mOnNoBannerListener = null;
    private OnDataLoadedListener mOnDataLoadedListener = null;
    private OnImageLoadedListener mOnImageLoadedListener = null;
    private OnImageLoadingFailedListener mOnImageLoadingFailedListener = null;
    private OnBannerClickListener mOnBannerClickListener = null;
    private OnPressedOKListener mOnPressedOKListener = null;
    private OnPressedCancelListener mOnPressedCancelListener = null;
    private OnDialogClosedListener mOnDialogClosedListener = null;
    private OnDialogCancelledListener mOnDialogCancelledListener = null;
    private OnBannerShownListener mOnBannerShownListener = null;
    private OnBannerHiddenListener mOnBannerHiddenListener = null;
    private OnExpandedImageLoadedListener mOnExpandedImageLoadedListener = null;
    private OnExpandedImageFailedListener mOnExpandedImageFailedListener = null;
    private OnExpandedBannerClickedListener mOnExpandedBannerClickedListener = null;
    private OnExpandedBannerClosedListener mOnExpandedBannerClosedListener = null;
    private OnTimeOutListener mOnTimeOutListener = null;
    private boolean isConstructed = false;

    /**
     * Конструктор по умолчанию. Параметры баннера в этом случае
     * задаются через сеттеры, загрузка данных запускается вручную.
     *
     * @param context Контекст приложения
     */
    public RalteVioView(Context context) {
        super(context);
        initRalteVioManager(context);
        // Set before initialize(), so this constructor never starts loading on its own.
        mConfig.manualLoading = true;
        initialize(context);
    }

    /**
     * Конструктор для использования RalteVioView в xml файлах разметки.
     *
     * @param context Контекст приложения
     * @param attrs   Набор аттрибутов RalteVioView
     */
    public RalteVioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRalteVioManager(context);
        // Attributes are parsed before initialize(), because they decide whether loading starts
        // automatically.
        RalteVioConfig.parseAttributes(mConfig, attrs);
        initialize(context);
    }

    /**
     * Конструктор для использования RalteVioView в xml файлах разметки.
     *
     * @param context      Контекст приложения
     * @param attrs        Набор аттрибутов RalteVioView
     * @param defaultStyle Стандартный стиль для RalteVioView
     */
    public RalteVioView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initRalteVioManager(context);
        RalteVioConfig.parseAttributes(mConfig, attrs);
        initialize(context);
    }


    /**
     * Конструктор, создающий баннер с заданными адресом и размерами.
     *
     * @param context      - контекст
     * @param bannerUrl    - адрес xml баннера
     * @param bannerWidth  - ширина баннера
     * @param bannerHeight - высота баннера
     * @throws IllegalArgumentException - если размеры не положительны или адрес некорректен
     */
    public RalteVioView(Context context, String bannerUrl, int bannerWidth, int bannerHeight) throws IllegalArgumentException {
        super(context);
        initRalteVioManager(context);
        // Sizes are checked before the URL, so an invalid size is reported first.
        if (bannerWidth < 1 || bannerHeight < 1) {
            throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
        }
        mConfig.bannerWidth = bannerWidth;
        mConfig.bannerHeight = bannerHeight;
        mConfig.mRalteVioXmlUri = parseBannerUrl(bannerUrl);
        initialize(context);
    }

    private boolean mFlagFS = false;

    /**
     * Конструктор, который позволяет создать экземляр класса и указать url баннера.
     * При flagFS размеры баннера берутся из загруженных данных.
     *
     * @param context
     * @param bannerUrl
     * @param flagFS
     * @throws IllegalArgumentException - если адрес некорректен или размеры из данных не положительны
     */
    public RalteVioView(Context context, String bannerUrl, boolean flagFS) throws IllegalArgumentException {
        super(context);
        // Must be set before initialize(), because initialize() may call loadBannerData(), and
        // that only waits for the data when mFlagFS is true.
        mFlagFS = flagFS;
        initRalteVioManager(context);
        mConfig.mRalteVioXmlUri = parseBannerUrl(bannerUrl);
        initialize(context);
        // mTemporaryData stays null when loading is manual or the wait failed. In that case the
        // size check is skipped and bannerWidth and bannerHeight keep their configured values.
        if (mTemporaryData != null) {
            if (mTemporaryData.getFSBannerWidth() < 1 || mTemporaryData.getFSBannerHeight() < 1) {
                throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
            }
            mConfig.bannerWidth = mTemporaryData.getFSBannerWidth();
            mConfig.bannerHeight = mTemporaryData.getFSBannerHeight();
        }
    }

    public void setUserAgent(String sUserAgent) {
        // Stored in a static field, so it applies to every banner, not just this one.
        RalteVioConfig.sUserAgent = sUserAgent;
    }

    private static URI parseBannerUrl(String url) throws IllegalArgumentException {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Illegal banner url.", e);
        }

    }

    //Обслуживающие функции
    private static void initRalteVioManager(Context context) {
        // Runs before initialize() in every constructor, because initialize() may start loading.
        AdManager.init(context);
        RalteVioDataLoader.init(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is treated as a click, and the event is still passed to the children so
        // the WebView keeps receiving touches.
        if (ev.getAction() == MotionEvent.ACTION_UP && isBannerClick(ev.getX(), ev.getY())) {
            onBannerClicked();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true when the touch should count as a banner click. In fullscreen, a touch with x
     * beyond the close button's left edge and y above its bottom edge (both compared in screen
     * coordinates) hides the banner instead and suppresses the click.
     */
    private boolean isBannerClick(float x, float y) {
        int[] coord = {-5, -5};
        if (mConfig.isFullscreen) {
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            mRealCloseBtn.getLocationOnScreen(coord);
            if (x + origin[0] > coord[0] && y + origin[1] < coord[1] + mRealCloseBtn.getHeight()) { //here we check that touch is in the upper-right corner
                // A shown close button hides the banner through its own click listener.
                if (mRealCloseBtn.getVisibility() != View.VISIBLE) hideBanner();
                return false;
            }
            return true;
        }
        return true;
    }

    /*package*/ Context context;

    /**
     * Must run on the UI thread. The top bar, close button, timer line and real close button are
     * all created hidden. Loading starts here unless manualLoading is set. isConstructed is set
     * last, so diagnostics show whether setup completed.
     */
    private void initialize(Context context) {
        if (!isUiThread()) {
            throw new IllegalStateException("Called from wrong thread");
        }
        this.context = context;
        mTopBar = new RelativeLayout(context);
        mTopBar.setVisibility(View.GONE);
        mTopBar.setBackgroundColor(mConfig.barColor);
        mTopBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mTopBar);
        mBtnClose = RalteVioUiBuilder.buildCloseBtn(context, mConfig.closeBtnResource);
        mTopBar.addView(mBtnClose, RalteVioUiBuilder.CLOSE_BTN_LAYOUT_PARAMS);
        mTimeLine = RalteVioUiBuilder.buildTimeoutLine(context);
        mTopBar.addView(mTimeLine, RalteVioUiBuilder.TIMEOUT_LINE_LAYOUT_PARAMS);
        mTimeLine.setVisibility(View.GONE);
        mRealCloseBtn = RalteVioUiBuilder.buildRealCloseBtn(context);
        addView(mRealCloseBtn);
        mRealCloseBtn.setOnClickListener(closeListener);
        mRealCloseBtn.setVisibility(View.GONE);
        if (!mConfig.manualLoading) {
            loadBannerData();
        }
        isConstructed = true;
    }

    View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideBanner();
        }
    };

    private boolean isUiThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first, because the children and this view are sized from mWebViewWidth and
        // mWebViewHeight computed here.
        updateWebViewSize(widthMeasureSpec, heightMeasureSpec);
        if (mProgressBar != null) {
            measureChild(mProgressBar, widthMeasureSpec, heightMeasureSpec);
        }
        if (mWebView != null) {
            measureChild(mWebView, widthMeasureSpec, heightMeasureSpec);
        }
        if (mTopBar != null) {
            measureChild(mTopBar, widthMeasureSpec, heightMeasureSpec);
        }
        // The real close button is measured and laid out only in fullscreen.
        if (mRealCloseBtn != null && mConfig.isFullscreen) {
            measureChild(mRealCloseBtn, widthMeasureSpec, heightMeasureSpec);
        }
        // resolveSize lets an EXACTLY spec override the computed banner size.
        setMeasuredDimension(resolveSize(mWebViewWidth, widthMeasureSpec), resolveSize(mWebViewHeight, heightMeasureSpec));
    }

    private void updateWebViewSize(int widthMeasureSpecs, int heightMeasureSpecs) {
        float scale = mConfig.scale;
        if (mConfig.isFullscreen) {
            int topbarHeight = getTopBarHeight();
            // The full bar height is used even while the bar is hidden. This keeps the fullscreen
            // scale from changing when the bar toggles between visible and hidden.
            scale = RalteVioUiBuilder.resolveScale(widthMeasureSpecs, heightMeasureSpecs, mConfig.bannerWidth, mConfig.bannerHeight, topbarHeight, mConfig.scale);
        } else {
            // Outside fullscreen the scale is the width the parent grants divided by the banner
            // width. With bannerWidth 320 and scale 100 the view asks for 320; under an AT_MOST
            // limit of 300 this gives 0.9375. The result is capped at 1.65, so an EXACTLY spec of
            // 600 (1.875) becomes 1.65. The argument uses integer arithmetic: 320 * 75 / 100 =
            // 240.
            scale = (float) View.resolveSize(mConfig.bannerWidth * mConfig.scale / 100, widthMeasureSpecs) / mConfig.bannerWidth;
            scale = Math.min(scale, RalteVioConfig.MAX_SCALE);
        }
        // Truncates to a whole percent before deriving the pixel size, so the WebView's initial
        // scale and its layout size agree. For example, 0.9375 becomes 93, then 0.93; a 320x50
        // banner gives 297x46 (46.5 truncated).
        mRealScale = (int) (scale * 100);
        scale = mRealScale / 100F;
        mWebViewWidth = (int) (mConfig.bannerWidth * scale);
        mWebViewHeight = (int) (mConfig.bannerHeight * scale);

        if (mWebView != null) {
            mWebView.setLayoutParams(new LinearLayout.LayoutParams(mWebViewWidth, mWebViewHeight));
            mWebView.setInitialScale(mRealScale);
        }
    }

    private int getCurrentTopBarHeight() {
        // Counts the bar only while it is visible, so the WebView is shifted down by half the bar
        // only when the bar shows.
        return (mTopBar == null || mTopBar.getVisibility() != View.VISIBLE) ? 0 : mTopBar.getHeight() + 1;
    }

    private int getTopBarHeight() {
        return (mTopBar == null) ? 0 : mTopBar.getHeight() + 1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int centerX = width / 2;
        int centerY = height / 2;
        if (mConfig.showProgressBar) {
            // The progress bar is created on the first layout when enabled, and it is positioned
            // from the next layout pass on.
            if (mProgressBar == null) {
                addProgressBar();
            } else {
                RalteVioUiBuilder.layoutCentered(mProgressBar, centerX, centerY);
            }
        }
        if (mWebView != null) {
            // The WebView is centered, then offset down by half of the visible bar height.
            RalteVioUiBuilder.layoutCentered(mWebView, centerX, centerY, 0, getCurrentTopBarHeight() / 2);
        }
        if (mTopBar != null) {
            RalteVioUiBuilder.layoutAt(mTopBar, 0, 0);
        }
        if (mRealCloseBtn != null && mConfig.isFullscreen) {
            RalteVioUiBuilder.layoutCornered(mRealCloseBtn, width, 0);
        }
        updateBackground();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is discarded, not paused; only the next onDataLoaded creates a new one.
        stopTimer();
        mRedirectUrl = null;
        super.onDetachedFromWindow();
    }

    private RuntimeException constructNPE(String name) {
        // The message records whether construction finished, whether the caller is on the UI
        // thread, and whether loading is manual.
        return new NullPointerException(name + "==null. " + "isC=" + isConstructed + ", " + "isUIT=" + isUiThread() + ", " + "isML=" + mConfig.manualLoading);
    }

    /*package private*/void updateTopBar() {
        if (!isUiThread()) {
            throw new IllegalStateException("Called from wrong thread");
        }
        if (mTopBar == null) {
            throw constructNPE("mTopBar");
        }
        if (mBtnClose == null) {
            throw constructNPE("mBtnClose");
        }
        if (mRealCloseBtn == null) {
            throw constructNPE("mRealCloseBtn");
        }
        if (!mConfig.isFullscreen) {
            mTopBar.setVisibility(View.GONE);
            mBtnClose.setVisibility(View.GONE);
            mRealCloseBtn.setVisibility(View.GONE);
        } else {
            // While loading, the bar is INVISIBLE rather than GONE, so its measured height still
            // counts for the scale.
            int visibility = mIsLoading ? View.INVISIBLE : View.VISIBLE;
            mTopBar.setVisibility(visibility);
            mBtnClose.setVisibility(visibility);
            // The real close button is 16 px larger than the visible close button in each
            // dimension.
            int width = mBtnClose.getMeasuredWidth() + 16;
            int height = mBtnClose.getMeasuredHeight() + 16;
            mRealCloseBtn.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            mRealCloseBtn.setVisibility(visibility);
            boolean hasTimeout = false;
            // A NullPointerException from the data is rethrown with the view's construction and
            // thread state.
            try {
                hasTimeout = mAdsData != null && mAdsData.hasTimeout();
            } catch (NullPointerException ex) {
                throw constructNPE("mAdsData");
            }
            if (hasTimeout) {
                if (mTimeLine == null) {
                    throw constructNPE("mTimeLine");
                }
                mTimeLine.setVisibility(visibility);
                mTopBar.setBackgroundColor(mConfig.barColor);
                if (mTimer != null) {
                    // Timer text is only updated while a timer exists; the line is still shown
                    // without it.
                    String text = mAdsData.getTimerText() + "..." + mTimer.getTimeLeft();
                    mTimeLine.setText(text);
                    mTimeLine.setTextColor(mAdsData.getTextColor());
                }
            } else {
                if (mTimeLine == null) {
                    throw constructNPE("mTimeLine");
                }
                mTimeLine.setVisibility(View.GONE);
                mTopBar.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void updateBackground() {
        // Priority runs from the data's nonzero background color, to the configured resource, to
        // the configured color. super is called so the overridden setters do not overwrite the
        // configured fallbacks with the data color.
        if (mAdsData != null && mAdsData.getBkgColor() != 0) {
            super.setBackgroundColor(mAdsData.getBkgColor());
        } else if (mConfig.bkgResource != 0) {
            super.setBackgroundResource(mConfig.bkgResource);
        } else {
            super.setBackgroundColor(mConfig.bkgColor);
        }
    }

    private void initTimer() {
        // A timer exists only for data with a timeout.
        if (mAdsData != null && mAdsData.hasTimeout()) {
            mTimer = new RalteVioTimer(this, mAdsData);
        }
    }

    private void startTimer() {
        if (mTimer != null) {
            mTimer.start();
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }

    private void pauseTimer() {
        if (mTimer != null) {
            mTimer.setPaused(true);
        }
    }

    private void unpauseTimer() {
        if (mTimer != null) {
            mTimer.setPaused(false);
        }
    }

    private void updateProgressBar() {
        if (mIsLoading && mConfig.showProgressBar) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    private void showProgressBar() {
        if (mConfig.showProgressBar) {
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
        Log.v(TAG, "Adding PB...");
        Context context = getContext();
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar);
    }

    /*package*/void onMediaChecked() {
        if (mLoadImageOnCheckFinished) {
            mLoadImageOnCheckFinished = false;
            beginImageLoading();
        }
    }

    /*package*/void onDataLoaded(RalteVioData data) {
        // A new data set resets the image and shown state and arms the control pixel to load once.
        // A data-loaded listener returning true suppresses image loading, and the caller must then
        // call loadBannerImage itself.
        mAdsData = data;
        mImageLoaded = false;
        mBannerShown = false;
        mNeedLoadControl = true;
        initTimer();
        if (!reportDataLoaded()) {
            loadBannerImage();
        }
    }

    /*package*/void onDataLoadingFailed(Throwable e) {
        // A loading listener returning true keeps the view visible after the failure.
        e.printStackTrace();
        if (!reportDataLoadingFailed(e)) {
            hideBanner();
        }
    }

    /*package*/void onNoBannerData() {
        if (!reportNoBanner()) {
            hideBanner();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reports the banner as shown at most once per loaded data set, on the first draw after
        // the image has loaded and the WebView is visible. onDataLoaded resets mBannerShown.
        if (mImageLoaded && !mBannerShown && mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            mBannerShown = true;
            onBannerShown();
        }
    }

    /*package*/void onBannerShown() {
        // The timer starts when the banner is first drawn, not when its data or image arrives.
        startTimer();
        if (!reportBannerShown()) {
            loadControlPixel();
        }
    }

    /*package*/void onBannerHidden() {
        if (!reportBannerHidden()) {
            // The close control is only reported for a banner whose image actually loaded.
            if (mImageLoaded) {

                loadCloseControl();
            }
        }
    }

    /*package*/void onBannerClicked() {
        // Clicks on a banner with no click URL that is not expandable are ignored entirely; the
        // click listener is not even told.
        if (mAdsData != null && (!mAdsData.isClickUrlEmpty() || mAdsData.isExpandable()) && !reportBannerClicked()) {
            processClickOnBanner();
        }
    }

    /*package*/void onOkClicked() {
        if (!reportOkClicked()) {
            openAdsUrl();
        }
    }

    /*package*/void onCancelClicked() {
        // Dropping the redirect makes a later openAdsUrl use the data's click URL.
        mRedirectUrl = null;
        if (!reportCancelClicked()) {
            /*nothing*/
        }
    }

    /*package*/void onDialogClosed() {
        unpauseTimer();
        if (!reportDialogClosed()) {
            // By default, closing the dialog hides the banner only in fullscreen.
            if (mConfig.isFullscreen) {
                hideBanner();
            }
        }
    }

    /*package*/void onDialogCancelled() {
        unpauseTimer();
        if (!reportDialogCancelled()) {
            /*nothing*/
        }
    }

    /*package*/void onExpImageLoaded() {
        // Arms the expand control before reporting, so the control still loads after a listener
        // that returns false.
        mNeedLoadExpand = true;
        if (!reportExpandedImageLoaded()) {
            loadExpandControl();
        }
    }

    /*package*/void onExpImageFailed() {
        if (!reportExpandedImageFailed()) {
            hideExpandedBanner();
        }
    }

    /*package*/void onExpBannerClicked() {
        if (!reportExpandedBannerClicked()) {
            processClickOnBanner();
        }
    }

    /*package*/void onExpBannerClosed() {
        // Cleared before reporting, so isBannerExpanded is already false inside the listener.
        mExpandedBanner = null;
        if (!reportExpandedBannerClosed()) {
            loadCloseControl();
        }
    }

    /*package*/void onTimedOut() {
        if (!reportTimeOut()) {
            hideBanner();
        }
    }

    public void setShowDialog(boolean showDialog) {
        mShowDialog = showDialog;
    }

    private void showDefaultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A resource id greater than zero takes precedence over the plain text; the same rule
        // applies to both buttons.
        if (mConfig.confirmMessageRes > 0) {
            builder.setMessage(mConfig.confirmMessageRes);
        } else {
            builder.setMessage(mConfig.confirmMessageText);
        }

        // Both buttons end with onDialogClosed, which also hides a fullscreen banner. Back or
        // outside cancellation goes to onDialogCancelled instead, which only unpauses the timer.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkClicked();
                onDialogClosed();
            }
        };

        if (mConfig.confirmPositiveRes > 0) {
            builder.setPositiveButton(mConfig.confirmPositiveRes, okListener);
        } else {
            builder.setPositiveButton(mConfig.confirmPositiveText, okListener);
        }

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelClicked();
                onDialogClosed();
            }
        };
        if (mConfig.confirmNegativeRes > 0) {
            builder.setNegativeButton(mConfig.confirmNegativeRes, cancelListener);
        } else {
            builder.setNegativeButton(mConfig.confirmNegativeText, cancelListener);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogCancelled();
            }
        });
        // With mShowDialog false this behaves as an immediate OK. The timer paused by
        // processClickOnBanner is unpaused again through onDialogClosed.
        if (mShowDialog) {
            builder.create().show();
        } else {
            onOkClicked();
            onDialogClosed();
        }
    }

    /**
     * Creates the WebView lazily and inserts it at index 0, so it is drawn beneath the top bar and
     * the close button. It stays invisible, with the progress bar showing, until showBanner.
     */
    private void beginImageLoading() {
        Log.d(TAG, "BEGIN IMAGE LOADING");
        if (mAdsData == null) {
            return;
        }
        if (mWebView == null) {
            mWebView = RalteVioUiBuilder.buildWebView(this, getContext(), new AdImageListener(), mWebViewWidth, mWebViewHeight, mRealScale);
            addView(mWebView, 0);
        }
        mWebView.setVisibility(View.INVISIBLE);
        mIsLoading = true;
        updateTopBar();
        updateProgressBar();

        // Format versions other than V1 and V2 start no load, so the view stays in its loading
        // state.
        switch (mAdsData.getFormatVersion()) {
            case V1:
                Log.d(TAG, "BEGIN IMAGE LOADINGV1");
                String staticUrl = mAdsData.getStaticBannerUrl();
                String flashUrl = mAdsData.getFlashBannerUrl();
                String animatedUrl = mAdsData.getAnimatedBannerUrl();
                Log.d("USECACHING:", String.valueOf(mConfig.useCaching));

                mWebView.loadBanner(getBestUrl(staticUrl, animatedUrl, flashUrl), mConfig.useCaching);
                break;
            case V2:
                Log.d(TAG, "BEGIN IMAGE LOADINGV2");
                mWebView.loadHtmlData(mAdsData.getHtmlResource());
                break;
            default:
                break;
        }
    }

    /**
     * The preference order is flash, then animated GIF, then static. Each one requires its URL to
     * be non-null, the config flag to be on and device support. The static URL is returned even
     * when it is null.
     */
    private String getBestUrl(String staticUrl, String animatedUrl, String flashUrl) {
        if (flashUrl != null && mConfig.useFlash && AdManager.isFlashSupported()) {
            return flashUrl;
        } else if (animatedUrl != null && mConfig.useAnimatedGif && AdManager.isGifAnimationSupported()) {
            return animatedUrl;
        } else {
            return staticUrl;
        }
    }

    /**
     * @return Текущий объект RalteVioData или null, если данные баннера не загружены.
     */
    public RalteVioData getRalteVioData() {
        return mAdsData;
    }

    /**
     * Загружает данные для рекламы RalteVio в фоновом потоке. Если ручная загрузка
     * не задана, вызывается автоматически при создании объекта RalteVioView.
     */
    public void loadBannerData() {
        if (!isUiThread()) {
            throw new IllegalStateException("Called from wrong thread");
        }
        if (mConfig.mRalteVioXmlUri == null) {
            throw new IllegalStateException("Banner URL is not specified.");
        }
        mAdsData = null;
        stopTimer();
        mIsLoading = true;
        updateProgressBar();
        updateTopBar();
        updateBackground();
        if (mBannerDataLoadingTask != null) {
            mBannerDataLoadingTask.cancel(true);
        }

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setVisibility(View.INVISIBLE);
        }
        mDataCallback = new DataCallback();
        mBannerDataLoadingTask = RalteVioDataLoader.loadRalteVioData(mConfig.mRalteVioXmlUri, mDataCallback, mConfig.dataTimeout);

        // With mFlagFS set, this waits for the loading task's result before returning, so the
        // flagFS constructor can read the banner size from mTemporaryData. An interrupted or
        // failed wait is only printed, and mTemporaryData keeps its previous value.
        try{
            if(mFlagFS){
                mTemporaryData  = mBannerDataLoadingTask.get();
            }
        }
        catch(InterruptedException ex){
            ex.printStackTrace();
        }
        catch(ExecutionException e){
            e.printStackTrace();
        }

    }

    /**
     * Загружает изображение рекламного баннера и отображает его.
     */
    public void loadBannerImage() {
        // If the media check has not finished, loading resumes from onMediaChecked; the flag there
        // ensures it runs only once.
        Log.d(TAG, "loadBannerImage");
        if (AdManager.isMediaCheckFinished()) {
            beginImageLoading();
        } else {
            mLoadImageOnCheckFinished = true;
            AdManager.waitForMediaCheck(this);
        }
    }

    /**
     * Loads at most once per data set, and only after the banner has been drawn.
     */
    private void loadControlPixel() {
        if (mNeedLoadControl && mBannerShown && mAdsData != null) {
            mNeedLoadControl = false;
            RalteVioDataLoader.loadControlPixel(mAdsData.getLoadControlUri());
        }
    }

    /**
     * Переводит текущий объект RalteVioView в вид visible.
     */
    public void showBanner() {
        // Expects the WebView created by beginImageLoading; it is set visible here after the
        // loading state is cleared.
        mIsLoading = false;
        updateProgressBar();
        updateTopBar();
        updateBackground();
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Скрывает текущий объект RalteVioView (в полноэкранном режиме - gone,
     * иначе - invisible) и сообщает о скрытии баннера.
     */
    public void hideBanner() {
        // In fullscreen the banner is set to GONE so it releases its layout space; otherwise it is
        // set to INVISIBLE and keeps its space. The overridden setVisibility applies the same
        // state to the WebView.
        if (mConfig.isFullscreen) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.INVISIBLE);
        }
        onBannerHidden();
    }

    /**
     * Вызывает стандартную или кастомную реакцию на клик по рекламному баннеру.
     *
     * @see RalteVioView#setConfirmationDialog
     */
    public boolean processClickOnBanner() {
        if (mAdsData == null) {
            return false;
        }
        // для баннеров V2 переход выполняется только по явно переданному адресу
        if (mAdsData.getFormatVersion() == RalteVioData.FormatVersion.V2 && mRedirectUrl == null) {
            return false;
        }
        if (mAdsData.isExpandable() && !isBannerExpanded()) {
            showExpandedBanner();
            return true;
        }
        if (!mConfig.needToShowConfirmation) {
            openAdsUrl();
            return true;
        }
        pauseTimer();
        // A custom dialog is only shown here; nothing here attaches listeners to it. Its owner
        // must call back for OK, cancel and timer unpause.
        if (mCustomConfirmationDialog != null) {
            mCustomConfirmationDialog.show();
        } else {
            showDefaultDialog();
        }
        return true;
    }

    /**
     * @param redirectUrl - URL, на который необходимо будет перейти на клик по баннеру.
     */
    public boolean processClickOnBanner(String redirectUrl) {
        mRedirectUrl = redirectUrl;
        return processClickOnBanner();
    }

    /**
     * Открывает рекламную ссылку, содержащуюся в рекламном баннере RalteVio.
     */
    public void openAdsUrl() {
        if (mAdsData == null) {
            return;
        }
        String click_url;
        // A redirect URL is consumed by one opening; later clicks fall back to the data's click
        // URL.
        if (mRedirectUrl != null) {
            click_url = mRedirectUrl;
            mRedirectUrl = null;
        } else {
            click_url = mAdsData.getClickUrl();
        }
        Context context = getContext();
        context.startActivity(
                Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(click_url)),
                        "Open URL with.."));
    }


    /**
     * Same once-only rule as the control pixel, driven by mNeedLoadExpand, which is armed when the
     * expanded image loads.
     */
    private void loadExpandControl() {
        if (mNeedLoadExpand && mBannerShown && mAdsData != null) {
            mNeedLoadExpand = false;
            RalteVioDataLoader.loadExpandControl(mAdsData.getExpandControlUri());
        }
    }

    private void loadCloseControl() {
        if (mAdsData == null) {
            return;
        }
        RalteVioDataLoader.loadCloseControl(mAdsData.getCloseControlUri());
    }

    public boolean showExpandedBanner() {
        // Calling this again while already expanded reports success without creating a second
        // banner.
        if (mAdsData != null && mAdsData.isExpandable()) {
            if (isBannerExpanded()) {
                return true;
            }
            RalteVioSplashBanner.ExpandedBannerParameters params = new RalteVioSplashBanner.ExpandedBannerParameters();
            params.adUrl = getBestUrl(mAdsData.getExpStaticBannerUrl(), mAdsData.getExpAnimatedBannerUrl(), mAdsData.getExpFlashBannerUrl());
            params.setSize(mConfig.expandedWidth, mConfig.expandedHeight);
            params.showProgress = mConfig.showProgressBar;
            params.useCache = mConfig.useCaching;
            params.closeBtnResource = mConfig.closeBtnResource;
            mExpandedBanner = new RalteVioSplashBanner(getContext(), this, new ExpandedClickListener(), params);
            mExpandedBanner.show();
            return true;
        }
        return false;
    }

    public void hideExpandedBanner() {
        if (isBannerExpanded()) {
            mExpandedBanner.dismiss();
            mExpandedBanner = null;
        }
    }

    public boolean isBannerExpanded() {
        return mExpandedBanner != null;
    }

    private class AdImageListener implements RalteVioImageListener {
        @Override
        public void onImageLoaded() {
            mImageLoaded = true;
            if (!reportImageLoaded()) {
                showBanner();
            }
        }

        @Override
        public void onImageLoadingFailed() {
            if (!reportImageLoadingFailed()) {
                hideBanner();
            }
        }
    }

    private class ExpandedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Expanded clicks are forwarded only when the data has a click URL.
            if (mAdsData != null && !mAdsData.isClickUrlEmpty()) {
                onExpBannerClicked();
            }
        }
    }

    private class RalteVioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBannerClicked();
        }
    }

    private class DataCallback implements RalteVioDataLoader.RalteVioDataCallback {
        @Override
        public void onDataReceived(RalteVioData data) {
            onDataLoaded(data);
        }

        @Override
        public void onNoBanner() {
            onNoBannerData();
        }

        @Override
        public void onDataFailed(Throwable e) {
            onDataLoadingFailed(e);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mWebView != null) {
            mWebView.setVisibility(visibility);
        }
    }

    /**
     * Переопределенный метод для изменения цвета заднего фона баннера.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Kept as the fallback that updateBackground uses when the data has no color and no
        // resource is set.
        mConfig.bkgColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Переопределенный метод для изменения ресурса заднего фона баннера.
     */
    @Override
    public void setBackgroundResource(int resId) {
        mConfig.bkgResource = resId;
        super.setBackgroundResource(resId);
    }

    /**
     * Изменяет цвет фона верхней планки баннера.
     */
    public void setBarColor(int color) {
        mConfig.barColor = color;
        if (mTopBar != null) {
            mTopBar.setBackgroundColor(color);
        }
    }

    public void setCloseBtnResource(int resource) {
        mConfig.closeBtnResource = resource;
        if (mBtnClose != null) {
            RalteVioUiBuilder.setCloseButtonResource(mBtnClose, resource);
        }
    }

    /**
     * Изменяет адрес, с которого загружаются данные о баннере.
     *
     * @param bannerUrl URL, с которого загружаются данные баннера.
     * @throws IllegalArgumentException если адрес некорректен
     */
    public void setBannerUrl(String bannerUrl) throws IllegalArgumentException {
        mConfig.mRalteVioXmlUri = parseBannerUrl(bannerUrl);
    }

    /**
     * Изменяет ширину и высоту баннера RalteVio.
     *
     * @param width  Новая ширина баннера.
     * @param height Новая высота баннера.
     */
    public void setBannerSize(int width, int height) {
        // No relayout is requested here; the new size applies on the next measure pass.
        mConfig.bannerWidth = width;
        mConfig.bannerHeight = height;
    }

    /**
     * Изменяет ширину и высоту расширенного баннера RalteVio.
     *
     * @param width  Новая ширина баннера.
     * @param height Новая высота баннера.
     */
    public void setExpandedSize(int width, int height) {
        mConfig.expandedWidth = width;
        mConfig.expandedHeight = height;
    }

    /**
     * Переключает баннер между полноэкранным и частичноэкранным режимом.
     *
     * @param fs <code>true</code>, если нужно использовать полноэкранный режим,
     *           <code>false</code>, если нужно использовать частичноэкранный режим.
     */
    public void setFullscreen(boolean fs) {
        mConfig.isFullscreen = fs;
    }

    /**
     * Включает или выключает процесс кэширования.
     *
     * @param caching <code>true</code>, если нужно кэшировать загружаемые с сервера файлы,
     *                <code>false</code> - в противном случае.
     */
    public void setCaching(boolean caching) {
        mConfig.useCaching = caching;
    }

    /**
     * Задает максимальное время ожидания ответа сервера
     * при загрузке данных баннера.
     *
     * @param timeout Время ожидания ответа сервера
     */
    public void setDataTimeout(int timeout) {
        mConfig.dataTimeout = timeout;
    }

    /**
     * Включение/выключение показа Flash.
     *
     * @param show <code>true</code>, если Flash должен показываться,
     *             <code>false</code> иначе.
     */
    public void setUseFlash(boolean show) {
        mConfig.useFlash = show;
    }

    /**
     * Включение/выключение анимированных изображений.
     *
     * @param show <code>true</code>, если анимация должна присутствовать,
     *             <code>false</code> иначе.
     */
    public void setUseAnimGif(boolean show) {
        mConfig.useAnimatedGif = show;
    }

    /**
     * Включение/выключение показа progress bar во время загрузки.
     *
     * @param show <code>true</code>, если во время загрузки следует отображать progress bar,
     *             <code>false</code> иначе.
     */
    public void setProgressbar(boolean show) {
        mConfig.showProgressBar = show;
        // Applies immediately, unlike the size and scale setters, which take effect on the next
        // measure pass.
        updateProgressBar();
    }

    /**
     * Задает масштаб баннера в процентах.
     *
     * @param scale масштаб в процентах
     */
    public void setScale(int scale) {
        mConfig.scale = scale;
    }

    /**
     * @return заданный масштаб баннера в процентах
     */
    public int getScale() {
        return mConfig.scale;
    }

    /**
     * @return масштаб, вычисленный при измерении view, или заданный масштаб, если измерения еще не было
     */
    public int getRealScale() {
        // mRealScale is only greater than zero after a measure pass.
        return mRealScale > 0 ? mRealScale : mConfig.scale;
    }

    /**
     * Задает текст кастомизированного диалога по умолчанию.
     *
     * @param message  Текст сообщения
     * @param positive Текст кнопки подтверждения
     * @param negative Текст кнопки отмены
     */
    public void setDialogText(String message, String positive, String negative) {
        mConfig.confirmMessageText = message;
        mConfig.confirmPositiveText = positive;
        mConfig.confirmNegativeText = negative;
    }

    /**
     * Задает текст кастомизированного диалога по умолчанию с помощью id ресурсов.
     *
     * @param res_message  Id текста сообщения
     * @param res_positive Id текста кнопки подтверждения
     * @param res_negative Id текста кнопки отмены
     */
    public void setDialogText(int res_message, int res_positive, int res_negative) {
        mConfig.confirmMessageRes = res_message;
        mConfig.confirmPositiveRes = res_positive;
        mConfig.confirmNegativeRes = res_negative;
    }

    /**
     * Задает кастомизированный диалог переключения по рекламной ссылке.
     *
     * @param dialog Экземпляр диалога
     */
    public void setConfirmationDialog(Dialog dialog) {
        mCustomConfirmationDialog = dialog;
    }

    /**
     * Включает/выключает диалог подтверждения перехода по рекламной ссылке.
     *
     * @param skipDialog <code>true</code>, если диалог показывать не нужно
     */
    public void setSkipDialog(boolean skipDialog) {
        mConfig.needToShowConfirmation = !skipDialog;
    }

    /**
     * Задает слушатель ошибки загрузки данных.
     *
     * @param listener слушатель ошибки загрузки данных
     */
    public void setOnLoadingFailedListener(OnDataLoadingFailedListener listener) {
        mOnLoadingFailedListener = listener;
    }

    /**
     * Задает слушатель ситуации, когда баннер не получен.
     *
     * @param listener слушатель ошибки
     */
    public void setOnNoBannerListener(OnNoBannerDataListener listener) {
        mOnNoBannerListener = listener;
    }

    /**
     * Задает слушатель получения данных баннера.
     *
     * @param listener слушатель
     */
    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        mOnDataLoadedListener = listener;
    }

    /**
     * Задает слушатель загрузки рекламной картинки.
     *
     * @param listener слушатель
     */
    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mOnImageLoadedListener = listener;
    }

    /**
     * Задает слушатель ошибки загрузки рекламной картинки.
     *
     * @param listener слушатель
     */
    public void setOnImageLoadingFailedListener(OnImageLoadingFailedListener listener) {
        mOnImageLoadingFailedListener = listener;
    }

    /**
     * Задает слушатель клика по рекламному баннеру.
     *
     * @param listener слушатель
     */
    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mOnBannerClickListener = listener;
    }

    /**
     * Задает слушатель клика по кнопке подтверждения диалога
     *
     * @param listener слушатель
     */
    public void setOnPressedOKListener(OnPressedOKListener listener) {
        mOnPressedOKListener = listener;
    }

    /**
     * Задает слушатель клика по кнопке отмены диалога
     *
     * @param listener слушатель
     */
    public void setOnPressedCancelListener(OnPressedCancelListener listener) {
        mOnPressedCancelListener = listener;
    }

    /**
     * Задает слушатель закрытия диалога переключения по рекламной ссылке.
     *
     * @param listener слушатель
     */
    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        mOnDialogClosedListener = listener;
    }

    /**
     * Задает слушатель отмены диалога переключения по рекламной ссылке.
     *
     * @param listener слушатель
     */
    public void setOnDialogCancelledListener(OnDialogCancelledListener listener) {
        mOnDialogCancelledListener = listener;
    }

    /**
     * Задает слушатель показа рекламной картинки.
     *
     * @param listener слушатель
     */
    public void setOnBannerShownListener(OnBannerShownListener listener) {
        mOnBannerShownListener = listener;
    }

    /**
     * Задает слушатель исчезновения рекламной картинки.
     *
     * @param listener слушатель
     */
    public void setOnBannerHiddenListener(OnBannerHiddenListener listener) {
        mOnBannerHiddenListener = listener;
    }

    /**
     * Задает событие загрузки и показа увеличенной картинки.
     *
     * @param listener слушатель
     */
    public void setOnExpandedImageLoadedListener(OnExpandedImageLoadedListener listener) {
        mOnExpandedImageLoadedListener = listener;
    }

    /**
     * Задает событие ошибки загрузки увеличенной картинки.
     *
     * @param listener слушатель
     */
    public void setOnExpandedImageFailedListener(OnExpandedImageFailedListener listener) {
        mOnExpandedImageFailedListener = listener;
    }

    /**
     * Слушатель клика по увеличенному баннеру.
     *
     * @param listener слушатель
     */
    public void setOnExpandedBannerClickedListener(OnExpandedBannerClickedListener listener) {
        mOnExpandedBannerClickedListener = listener;
    }

    /**
     * Задает событие закрытия увеличенного баннера.
     *
     * @param listener слушатель
     */
    public void setOnExpandedBannerClosedListener(OnExpandedBannerClosedListener listener) {
        mOnExpandedBannerClosedListener = listener;
    }

    /**
     * Задает событие превышения лимита времени показа.
     *
     * @param listener слушатель
     */
    public void setOnTimeOutListener(OnTimeOutListener listener) {
        mOnTimeOutListener = listener;
    }

    /**
     * Each report method returns true only when a listener exists and asks to skip the default
     * action.
     */
    private boolean reportDataLoaded() {
        return (mOnDataLoadedListener != null) && mOnDataLoadedListener.onDataLoaded(this);
    }

    private boolean reportDataLoadingFailed(Throwable e) {
        // Kept after later successful loads; this is the only place it is assigned.
        mLastLoadingException = e;
        return (mOnLoadingFailedListener != null) && mOnLoadingFailedListener.onDataLoadingFailed(this, e);
    }

    /**
     * Бросает последнее исключение, возникшее при загрузке данных, если оно есть.
     *
     * @deprecated Используйте {@link #getLastLoadingException()} или
     * {@link OnDataLoadingFailedListener}.
     * @throws Throwable - последнее исключение загрузки данных.
     */
    @Deprecated
    public void throwLastLoadingException() throws Throwable {
        if (mLastLoadingException != null) {
            throw mLastLoadingException;
        }
    }

    /**
     * @return последнее исключение загрузки данных или <code>null</code>, если ошибок не было.
     */
    public Throwable getLastLoadingException() {
        return mLastLoadingException;
    }

    private boolean reportNoBanner() {
        return (mOnNoBannerListener != null) && mOnNoBannerListener.onNoBannerData(this);
    }

    private boolean reportImageLoaded() {
        return (mOnImageLoadedListener != null) && mOnImageLoadedListener.onImageLoaded(this);
    }

    private boolean reportImageLoadingFailed() {
        return (mOnImageLoadingFailedListener != null) && mOnImageLoadingFailedListener.onImageLoadingFailed(this);
    }

    private boolean reportBannerClicked() {
        return (mOnBannerClickListener != null) && mOnBannerClickListener.onBannerClick(this);
    }

    private boolean reportOkClicked() {
        return (mOnPressedOKListener != null) && mOnPressedOKListener.onPressedOK(this);
    }

    private boolean reportCancelClicked() {
        return (mOnPressedCancelListener != null) && mOnPressedCancelListener.onPressedCancel(this);
    }

    private boolean reportDialogClosed() {
        return (mOnDialogClosedListener != null) && mOnDialogClosedListener.onDialogClosed(this);
    }

    private boolean reportDialogCancelled() {
        return (mOnDialogCancelledListener != null) && mOnDialogCancelledListener.onDialogCancelled(this);
    }

    private boolean reportBannerShown() {
        return (mOnBannerShownListener != null) && mOnBannerShownListener.onBannerShown(this);
    }

    private boolean reportBannerHidden() {
        return (mOnBannerHiddenListener != null) && mOnBannerHiddenListener.onBannerHidden(this);
    }

    private boolean reportExpandedImageLoaded() {
        return (mOnExpandedImageLoadedListener != null) && mOnExpandedImageLoadedListener.onExpandedImageLoaded(this);
    }

    private boolean reportExpandedImageFailed() {
        return (mOnExpandedImageFailedListener != null) && mOnExpandedImageFailedListener.onExpandedImageFailed(this);
    }

    private boolean reportExpandedBannerClicked() {
        return (mOnExpandedBannerClickedListener != null) && mOnExpandedBannerClickedListener.onExpandedBannerClicked(this);
    }

    private boolean reportExpandedBannerClosed() {
        return (mOnExpandedBannerClosedListener != null) && mOnExpandedBannerClosedListener.onExpandedBannerClosed(this);

    }

    private boolean reportTimeOut() {
        return (mOnTimeOutListener != null) && mOnTimeOutListener.onTimeOut(this);
    }

    /**
     * Слушатель клика по баннеру. Вызывается до стандартной обработки клика.
     * Вернет <code>true</code>, если нужно отключить стандартную обработку клика.
     */
    public interface OnBannerClickListener {
        public boolean onBannerClick(RalteVioView view);
    }


    /**
     * Слушатель клика по кнопке подтверждения диалога, согласие на переход.
     */
    public interface OnPressedOKListener {
        public boolean onPressedOK(RalteVioView view);
    }

    /**
     * Слушатель клика по кнопке отмены диалога.
     */
    public interface OnPressedCancelListener {

        public boolean onPressedCancel(RalteVioView view);
    }

    /**
     * Слушатель отсечения баннера по таймауту.
     */
    public interface OnTimeOutListener {
        public boolean onTimeOut(RalteVioView view);
    }


    /**
     * Слушатель получения данных о баннере.
     */
    public interface OnDataLoadedListener {
        public boolean onDataLoaded(RalteVioView view);
    }

    /**
     * Интерфейс для реализации кастомной обработки ошибок загрузки данных баннера.
     * Вернет <code>true</code>, если нужно отключить
     * стандартное действие - скрытие view.
     */
    public interface OnDataLoadingFailedListener {
        public boolean onDataLoadingFailed(RalteVioView view, Throwable e);
    }

    /**
     * Интерфейс для реализации кастомной обработки отсутствующих данных баннера.
     * Вызывается, когда на сервере RalteVio нет рекламного контента для данного RalteVioView.
     * Вернет <code>true</code>, если нужно отключить
     * стандартное действие - скрытие view.
     */
    public interface OnNoBannerDataListener {
        public boolean onNoBannerData(RalteVioView view);
    }

    /**
     * Интерфейс для реализации действий после загрузки картинки.
     * Вернет <code>true</code>, если нужно отключить стандартное действие - показ view.
     */
    public interface OnImageLoadedListener {
        public boolean onImageLoaded(RalteVioView view);
    }

    /**
     * Интерфейс для реализации кастомной обработки ошибки загрузки изображения.
     * По умолчанию RalteVioView вызывает hideBanner().
     * Вернет <code>true</code>, если нужно отключить стандартное действие - скрытие view.
     */
    public interface OnImageLoadingFailedListener {
        public boolean onImageLoadingFailed(RalteVioView view);
    }

    /**
     * Слушатель закрытия диалога переключения по рекламной ссылке.
     * Вернет <code>true</code>, если нужно отключить стандартное действие -
     * скрытие view в полноэкранном режиме.
     */
    public interface OnDialogClosedListener {
        public boolean onDialogClosed(RalteVioView view);
    }

    /**
     * Слушатель отмены диалога переключения по рекламной ссылке.
     */
    public interface OnDialogCancelledListener {
        public boolean onDialogCancelled(RalteVioView view);
    }

    /**
     * Слушатель показа баннера RalteVio.
     * Вернет <code>true</code>, если нужно отключить стандартное действие - загрузку контрольного пикселя.
     */
    public interface OnBannerShownListener {
        public boolean onBannerShown(RalteVioView view);
    }

    /**
     * Слушатель исчезновения баннера RalteVio.
     * Вернет <code>true</code>, если нужно отключить стандартное действие - загрузку контрольного пикселя закрытия.
     */
    public interface OnBannerHiddenListener {
        public boolean onBannerHidden(RalteVioView view);
    }

    /**
     * Для увеличенной картинки
     * Слушатель показа баннера RalteVio.
     * Вернет <code>true</code>, если нужно отключить стандартное действие - загрузку контрольного пикселя.
     */
    public interface OnExpandedImageLoadedListener {
        public boolean onExpandedImageLoaded(RalteVioView view);
    }

    public interface OnExpandedImageFailedListener {
        public boolean onExpandedImageFailed(RalteVioView view);
    }

    public interface OnExpandedBannerClickedListener {
        public boolean onExpandedBannerClicked(RalteVioView view);
    }

    public interface OnExpandedBannerClosedListener {
        public boolean onExpandedBannerClosed(RalteVioView view);
    }
}
