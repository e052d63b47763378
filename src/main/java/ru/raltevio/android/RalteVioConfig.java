/*
 * Holds the settings of one ad view, starting from defaults and then overwritten by layout XML
 * attributes through `parseAttributes`. Each known attribute name sets one or two fields, and
 * unknown names are ignored. Most reads pass the field's current value as the fallback, so an
 * attribute of the wrong kind leaves the setting unchanged.
 */
package ru.raltevio.android;

import android.util.AttributeSet;

import java.net.URI;
import java.net.URISyntaxException;

class RalteVioConfig {
    private static final String TAG = "RalteVioConfig";
    private static final boolean LOCAL_LOG = false;
    public static final float MAX_SCALE = 1.65f;

    static final int DEFAULT_BANNER_WIDTH = 320;
    static final int DEFAULT_BANNER_HEIGHT = 80;
    
    /**
     * As an ARGB color int, 0 is fully transparent.
     */
    static final int DEFAULT_BKG_COLOR = 0;

    /**
     * In milliseconds; the loader uses one value for both the connect timeout and the socket read
     * timeout.
     */
    static final int DEFAULT_DATA_TIMEOUT = 10 * 1000; // 10 sec
    
    // Http request user-agent. Needs to be set from outside
    public static String sUserAgent = "Android";

    /**
     * Stays null unless a non-empty ad_url attribute is given.
     */
    URI mRalteVioXmlUri = null;
    
    boolean isFullscreen = false;
    
    boolean useCaching = true;
    
    boolean showProgressBar = true;

    // Show dialog about to open web browser on click 
    boolean needToShowConfirmation = true;
    
    // Use flash if available
    boolean useFlash = true;
    
    boolean useAnimatedGif = true;

    /**
     * Unlike the other int settings, an unreadable scale attribute resets this to 100 rather than
     * keeping the current value.
     */
    int scale = 100;

    int bannerWidth = DEFAULT_BANNER_WIDTH;

    int bannerHeight = DEFAULT_BANNER_HEIGHT;

    int expandedWidth = 240;

    int expandedHeight = 400;

    int bkgColor = DEFAULT_BKG_COLOR;

    /**
     * Resource ids here use 0 for none, which is also the fallback `getAttributeResourceValue`
     * gets when the attribute isn't a reference.
     */
    int bkgResource = 0;

    int barColor = 0;
    
    int closeBtnResource = 0;
    
    /**
     * Set from dialog_text only when that attribute is a literal string; a resource reference sets
     * `confirmMessageRes` instead and leaves this text as it was.
     */
    String confirmMessageText = "Open Browser?";

    String confirmPositiveText = "Yes";

    String confirmNegativeText = "No";
    
    // Resource id to confirm message
    int confirmMessageRes = 0;
    
    // Resource id to positive button caption
    int confirmPositiveRes = 0;
    
    // Resource id to negative button caption
    int confirmNegativeRes = 0;
    
    /**
     * Inverse of the auto_loading attribute.
     */
    boolean manualLoading = false;

    int dataTimeout = DEFAULT_DATA_TIMEOUT;

    void parseAttributes(AttributeSet attrs) {
        parseAttributes(this, attrs);
    }

    /**
     * A null attrs leaves every field as it is. Attributes are applied in order, so a repeated
     * name ends with its last value.
     */
    static void parseAttributes(RalteVioConfig conf, AttributeSet attrs) {
        if (attrs == null)
            return;

        int count = attrs.getAttributeCount();

        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);

            if ("ad_url".equals(name)) {
                try {
                    // An empty ad_url leaves the URI unchanged. An unparseable one throws
                    // RuntimeException, which also stops the remaining attributes from being read.
                    if (value.length() > 0) {
                        conf.mRalteVioXmlUri = new URI(value);
                    }
                } catch (URISyntaxException e) {
                    throw new RuntimeException("Bad url in ad_url attribute:"
                            + value, e);
                }

            } else if ("scale".equals(name)) {

                conf.scale = attrs.getAttributeIntValue(i, 100);

            } else if ("caching".equals(name)) {

                conf.useCaching = attrs.getAttributeBooleanValue(i,
                        conf.useCaching);

            } else if ("data_timeout".equals(name)) {

                conf.dataTimeout = attrs.getAttributeUnsignedIntValue(i,
                        conf.dataTimeout);

            } else if ("auto_loading".equals(name)) {

                // The fallback is passed inverted so that an unreadable value keeps the setting:
                // with `manualLoading` false the fallback is true, giving true and then false
                // again. auto_loading="false" gives `manualLoading` true.
                conf.manualLoading = !attrs.getAttributeBooleanValue(i,
                        !conf.manualLoading);

            }  else if ("use_flash".equals(name)) {

                conf.useFlash = attrs.getAttributeBooleanValue(i,
                        conf.useFlash);

            } else if ("use_anim_gif".equals(name)) {

                conf.useAnimatedGif = attrs.getAttributeBooleanValue(i,
                        conf.useAnimatedGif);

            } else if ("fullscreen".equals(name)) {

                conf.isFullscreen = attrs.getAttributeBooleanValue(i,
                        conf.isFullscreen);

            } else if ("progressbar".equals(name)) {

                conf.showProgressBar = attrs.getAttributeBooleanValue(i,
                        conf.showProgressBar);

            } else if ("banner_width".equals(name)) {

                conf.bannerWidth = attrs.getAttributeIntValue(i,
                        conf.bannerWidth);

            } else if ("banner_height".equals(name)) {

                conf.bannerHeight = attrs.getAttributeIntValue(i,
                        conf.bannerHeight);

            } else if ("expanded_width".equals(name)) {

                conf.expandedWidth = attrs.getAttributeIntValue(i,
                        conf.expandedWidth);

            } else if ("expanded_height".equals(name)) {

                conf.expandedHeight = attrs.getAttributeIntValue(i,
                        conf.expandedHeight);

            } else if ("background".equals(name)) {

                // bkg can be both color or drawable resource

                conf.bkgResource = attrs.getAttributeResourceValue(i,
                        conf.bkgResource);

                // Both fields read the same attribute; each call falls back to its field's current
                // value when the attribute can't be read as that kind.
                conf.bkgColor = attrs.getAttributeUnsignedIntValue(i,
                        conf.bkgColor);

            } else if ("bar_background".equals(name)) {

                // Read as a resource id, so only a resource reference changes `barColor`.
                conf.barColor = attrs.getAttributeResourceValue(i,
                        conf.barColor);

            } else if ("close_btn_bkg".equals(name)) {

                conf.closeBtnResource = attrs.getAttributeResourceValue(i,
                        conf.closeBtnResource);

            } else {

                // Read once for all remaining names; 0 means the attribute isn't a resource
                // reference, so the raw string is used instead.
                int id = attrs.getAttributeResourceValue(i, 0);

                // simple string or string resource id

                if ("dialog_text".equals(name)) {

                    // dialog_text="Proceed?" sets the text; dialog_text="@string/x" sets the
                    // resource id. Whichever field isn't chosen keeps its earlier value.
                    if (id == 0) {
                        conf.confirmMessageText = value;
                    } else
                        conf.confirmMessageRes = id;

                } else if ("dialog_yes".equals(name)) {

                    if (id == 0)
                        conf.confirmPositiveText = value;
                    else
                        conf.confirmPositiveRes = id;

                } else if ("dialog_no".equals(name)) {

                    if (id == 0)
                        conf.confirmNegativeText = value;
                    else
                        conf.confirmNegativeRes = id;

                }
            }
        }
    }

}
