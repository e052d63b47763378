/*
 * Works out whether the device's WebView reports a Flash plugin and whether GIF animation counts
 * as supported, and stores both in static state that AdManager reads. Below Froyo (both absent) or
 * on an emulator (Flash absent, GIF present), beginChecking settles everything at once and returns
 * true. Otherwise it loads a small script into an off-screen WebView, which calls back through the
 * "flash_check" JavaScript interface. The callback posts the state ordinal to a Handler, which
 * records it, destroys the WebView and tells AdManager the check is finished. A false return means
 * the result comes later or a check is already running.
 */
package ru.raltevio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

class MediaSupportChecker {
    private static final String TAG = "FlashSupportChecker";
    private static final boolean LOCAL_LOGV = false;

    private static final String SUPPORT_STATE_TAG = "MediaSupportChecker.SUPPORT_STATE_TAG";

    /**
     * Tests navigator.mimeTypes for the Flash MIME type and calls exactly one of the two interface
     * methods.
     */
    private static final String checkFlashJavascript = "<script language='javascript'>if(navigator.mimeTypes[\"application/x-shockwave-flash\"]){window.flash_check.flashPresent();}"
            + " else {window.flash_check.flashAbsent();}</script>";
    private static WebView flashCheckWebView;
    private static Handler handler;
    private static boolean isChecked;

    private static SupportState flashPluginState = SupportState.UNCHECKED;
    private static SupportState gifAnimationSupport = SupportState.UNCHECKED;

    /**
     * JavaScript interface methods are invoked on a WebView background thread, so results are
     * handed to the Handler instead of changing state here.
     */
    private static class JScriptInterface {
        @JavascriptInterface
        public void flashPresent() {
            sendMessage(SupportState.PRESENT);
        }

        @JavascriptInterface
        public void flashAbsent() {
            sendMessage(SupportState.ABSENT);
        }

        private void sendMessage(SupportState state) {
            Message message = new Message();
            Bundle data = new Bundle();
            // Sends the ordinal; the handler reads it with default 0, which maps back to UNCHECKED
            // if the key were missing.
            data.putInt(SUPPORT_STATE_TAG, state.ordinal());
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    public enum SupportState {
        UNCHECKED, CHECKING, ABSENT, PRESENT;
    }

    @SuppressLint("NewApi")
    public static boolean beginChecking(Context context) {
        // Only blocks a second check while one is running; once finished, a new call runs the
        // check again.
        if (flashPluginState == SupportState.CHECKING) {
            return false;
        }
        flashPluginState = SupportState.CHECKING;

        if (getSDKInt() < Build.VERSION_CODES.FROYO) {
            flashPluginState = SupportState.ABSENT;
            gifAnimationSupport = SupportState.ABSENT;
            isChecked = true;
            return true;
        }
        gifAnimationSupport = SupportState.PRESENT;

        if (AdManager.isEmulator()) {
            flashPluginState = SupportState.ABSENT;
            isChecked = true;
            return true;
        }

        // The no-argument Handler binds to the calling thread's Looper, so beginChecking must be
        // called on a thread that has one, and results are delivered on that same thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                int tag = message.getData().getInt(SUPPORT_STATE_TAG, 0);
                onSupportChecked(SupportState.values()[tag]);
            }
        };

        flashCheckWebView = new WebView(context);
        flashCheckWebView.getSettings().setJavaScriptEnabled(true);

        flashCheckWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        flashCheckWebView.addJavascriptInterface(new JScriptInterface(), "flash_check");
        flashCheckWebView.loadData(checkFlashJavascript, "text/html", "UTF-8");

        return false;
    }

    /**
     * @return int representing current SDK version
     */
    private static int getSDKInt() {
        // Parses the string SDK field; a non-numeric value would throw NumberFormatException.
        return Integer.valueOf(android.os.Build.VERSION.SDK);
    }

    /**
     * Runs on the handler's thread. It destroys the check WebView only once, because the field is
     * nulled after destroy.
     */
    private static void onSupportChecked(SupportState state) {
        flashPluginState = state;
        isChecked = true;

        if (flashCheckWebView != null) {
            flashCheckWebView.destroy();
            flashCheckWebView = null;
        }

        AdManager.onMediaCheckFinished();
    }

    public static boolean isCheckFinished() {
        return isChecked;
    }

    public static boolean isFlashSupported() {
        return SupportState.PRESENT.equals(flashPluginState);
    }

    public static boolean isGifAnimationSupported() {
        return SupportState.PRESENT.equals(gifAnimationSupport);
    }
}
