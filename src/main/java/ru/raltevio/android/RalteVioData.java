/*
 * Holds one parsed ad description: normal and expanded banner URLs in static, animated and flash
 * forms, click and tracking URLs, a close timer, colors, a fullscreen size and optional HTML
 * markup. URL setters parse strings into URIs and throw URISyntaxException on bad input; URL
 * getters return the string form or null when unset. Data counts as format V2 once HTML is set and
 * as V1 otherwise, and `hasEnoughData` checks the minimum each format needs. Int fields set to -1
 * mean the value was never given.
 */
package ru.raltevio.android;

import android.graphics.Color;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public class RalteVioData {
    private static final String TAG = "AdsData";

    private static final boolean LOCAL_LOGV = false;
    
    /**
     * Non-null makes the data V2 and on its own satisfies `hasEnoughData`.
     */
    private String mHtmlResource;
    
    // Static banner, required for the V1 format of ads
    private URI mStaticBannerUri;

    private URI mAnimatedBannerUri;

    private URI mFlashBannerUri;
    
    private URI mExpStaticBannerUri;

    private URI mExpAnimatedBannerUri;

    private URI mExpFlashBannerUri;
    
    private URI mClickUri;
    
    private URI mLoadControlUri;
    
    private URI mExpandControlUri;
    
    private URI mCloseControlUri;
    
    private boolean mNoBanner;
    
    /**
     * -1 until set; the same holds for the width below.
     */
    private int mFSBannerHeight = -1;
    
    private int mFSBannerWidth = -1;
    
    /**
     * -1 until set; `hasTimeout` accepts only positive values, so 0 also means no timer.
     */
    private int mTimeOut = -1;
    
    /**
     * -1 as an ARGB int is 0xFFFFFFFF, opaque white.
     */
    private int mTextColor = -1;
    
    /**
     * 0 is transparent until a color is set.
     */
    private int mBkgColor = 0;
    
    private String mTimerText = "Banner will be closed in";
    
    public static enum FormatVersion {
        V1,
        V2
    }
    
    /**
     * Decided only by whether HTML markup was set; banner URLs play no part.
     */
    public FormatVersion getFormatVersion() {
        return mHtmlResource != null ? FormatVersion.V2 : FormatVersion.V1;
    }
    
    public void setStaticBannerUrl(String url) throws URISyntaxException {
        // A bad string throws before assignment, so the previous URI stays; each URL setter below
        // works the same way.
        mStaticBannerUri = new URI(url);
    }
    
    public String getStaticBannerUrl() {
        return mStaticBannerUri != null ? mStaticBannerUri.toString() : null;
    }
    
    public void setAnimatedBannerUrl(String url) throws URISyntaxException {
        mAnimatedBannerUri = new URI(url);
    }
    
    public String getAnimatedBannerUrl() {
        return mAnimatedBannerUri != null ? mAnimatedBannerUri.toString() : null;
    }
    
    public void setFlashBannerUrl(String url) throws URISyntaxException {
        mFlashBannerUri = new URI(url);
    }
    
    public String getFlashBannerUrl() {
        return mFlashBannerUri != null ? mFlashBannerUri.toString() : null;
    }
    
    public void setExpStaticBannerUrl(String url) throws URISyntaxException {
        mExpStaticBannerUri = new URI(url);
    }
    
    public String getExpStaticBannerUrl() {
        return mExpStaticBannerUri != null ? mExpStaticBannerUri.toString() : null;
    }
    
    public void setExpAnimatedBannerUrl(String url) throws URISyntaxException {
        mExpAnimatedBannerUri = new URI(url);
    }
    
    public String getExpAnimatedBannerUrl() {
        return mExpAnimatedBannerUri != null ? mExpAnimatedBannerUri.toString() : null;
    }
    
    public void setExpFlashBannerUrl(String url) throws URISyntaxException {
        mExpFlashBannerUri = new URI(url);
    }
    
    public String getExpFlashBannerUrl() {
        return mExpFlashBannerUri != null ? mExpFlashBannerUri.toString() : null;
    }

    public void setClickUrl(String url) throws URISyntaxException {
        mClickUri = new URI(url);
    }
    
    public String getClickUrl() {
        return mClickUri != null ? mClickUri.toString() : null;
    }
    
    /**
     * True when no click URL was set and also when the stored URI's string form is empty.
     */
    public boolean isClickUrlEmpty() {
        String clickUrl = getClickUrl();
        return (clickUrl == null || clickUrl.length() == 0);
    }
    
    public URI getClickUri() {
        return mClickUri;
    }
    
    public void setLoadControlUrl(String url) throws URISyntaxException {
        mLoadControlUri = new URI(url);
    }
    
    public String getLoadControlUrl() {
        return mLoadControlUri != null ? mLoadControlUri.toString() : null;
    }
    
    public URI getLoadControlUri() {
        return mLoadControlUri;
    }
    
    public void setExpandControlUrl(String url) throws URISyntaxException {
        mExpandControlUri = new URI(url);
    }
    
    public String getExpandControlUrl() {
        return mExpandControlUri != null ? mExpandControlUri.toString() : null;
    }
    
    public URI getExpandControlUri() {
        return mExpandControlUri;
    }

    public void setCloseControlUrl(String url) throws URISyntaxException {
        mCloseControlUri = new URI(url);
    }
    
    public String getCloseControlUrl() {
        return mCloseControlUri != null ? mCloseControlUri.toString() : null;
    }
    
    public URI getCloseControlUri() {
        return mCloseControlUri;
    }
    
    public boolean hasEnoughData() {
        // V1 needs both the static banner and the load-control URL; V2 needs only HTML. A static
        // banner alone gives false.
        return (mStaticBannerUri != null && mLoadControlUri != null) || mHtmlResource != null;
    }
    
    public void setNoBanner(boolean noBanner) {
        this.mNoBanner = noBanner;
    }
    
    public boolean isNoBanner() {
        return mNoBanner;
    }
    
    public boolean isExpandable() {
        // Animated or flash expanded banners don't count; the static expanded banner and the
        // expand-control URL are both required.
        return mExpStaticBannerUri != null && mExpandControlUri != null;
    }
    
    public boolean hasTimeout() {
        return mTimeOut > 0;
    }
    
    public void setTimeout(int timeout) {
        this.mTimeOut = timeout;
    }
    
    public void setTimeout(String timeout) {
        // A non-numeric string throws NumberFormatException and leaves the old value.
        this.mTimeOut = Integer.parseInt(timeout);
    }
    
    public int getTimeOut() {
        return mTimeOut;
    }
    
    public void setTimerText(String text) {
        this.mTimerText = text;
    }
    
    public String getTimerText() {
        return mTimerText;
    }
    
    public void setBkgColor(String bkgColor) {
        // The OR forces full alpha, so "#80FF0000" is stored as 0xFFFF0000, opaque red. An unknown
        // color string makes `Color.parseColor` throw IllegalArgumentException before assignment.
        this.mBkgColor = Color.parseColor(bkgColor) | 0xFF000000;
        Log.v(TAG, "bkgColor:" + mBkgColor);
    }

    public int getBkgColor() {
        return mBkgColor;
    }
    
    public void setTextColor(String textColor) {
        // Same alpha forcing as the background color.
        this.mTextColor = Color.parseColor(textColor) | 0xFF000000;
        Log.v(TAG, "mTextColor:" + mTextColor);
    }
    
    public int getTextColor() {
        return mTextColor;
    }
    
    public String getHtmlResource() {
        // Wraps the stored markup in html and body tags on each call; the stored string itself is
        // never changed.
        return "<html><body>" + mHtmlResource + "</body></html>";
    }
    
    public void setHtmlResource(String htmlResource) {
        this.mHtmlResource = htmlResource;
    }
    
    public void setFSBannerHeight(int height) {
        this.mFSBannerHeight = height;
        Log.v(TAG, "mFSBannerHeight:" + mFSBannerHeight);
    }
    
    public int getFSBannerHeight() {
        return mFSBannerHeight;
    }
    
    public void setFSBannerWidth(int width) {
        this.mFSBannerWidth = width;
        Log.v(TAG, "mFSBannerWidth:" + mFSBannerWidth);
    }
    
    public int getFSBannerWidth() {
        return mFSBannerWidth;
    }

}
