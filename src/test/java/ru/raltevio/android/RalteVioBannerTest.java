/*
 * Tests the banner code: parsing the banner XML into RalteVioData, the countdown timer on the main
 * looper with pause and resume, the close button of a full-screen banner, and the loader's
 * handling of a server that accepts but never answers. Time and the main thread are driven by
 * Robolectric's looper, so the timer checks step through simulated milliseconds instead of waiting
 * in real time.
 */
package ru.raltevio.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.SAXException;

import ru.pellario.android.StartTest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RalteVioBannerTest {

    @Test
    public void parsesBannerDataAndRejectsBadDocuments() throws Exception {
        // Each child element fills one field. For example, the timeout 3 becomes getTimeOut() ==
        // 3.
        RalteVioData data = RalteVioXmlParser.parseAdsData("<banner><staticBannerUrl>http://127.0.0.1/b.png</staticBannerUrl>"
                + "<loadControlUrl>http://127.0.0.1/l</loadControlUrl><clickUrl>http://127.0.0.1/c</clickUrl>"
                + "<timeout>3</timeout><bkgColor>#FF0000</bkgColor></banner>");
        assertEquals("http://127.0.0.1/b.png", data.getStaticBannerUrl());
        assertEquals("http://127.0.0.1/c", data.getClickUrl());
        assertEquals(3, data.getTimeOut());
        // "#FF0000" gives 0xFFFF0000, with the colour made fully opaque.
        assertEquals(0xFFFF0000, data.getBkgColor());
        assertFalse(data.isNoBanner());
        // An empty noBanner element alone is enough to set the flag.
        assertTrue(RalteVioXmlParser.parseAdsData("<banner><noBanner/></banner>").isNoBanner());

        // A wrong root element, a non-numeric timeout and an unclosed document must each throw
        // SAXException; a parse that returns fails the test with the bad text as its message.
        for (String bad : new String[]{"<ads/>", "<banner><timeout>x</timeout></banner>", "<banner>"}) {
            try {
                RalteVioXmlParser.parseAdsData(bad);
                fail(bad);
            } catch (SAXException expected) {
            }
        }
    }

    @Test
    public void timerCountsDownAndReportsTheTimeOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RalteVioView view = new RalteVioView(activity);
        final boolean[] timedOut = {false};
        view.setOnTimeOutListener(new RalteVioView.OnTimeOutListener() {
            @Override
            public boolean onTimeOut(RalteVioView bannerView) {
                timedOut[0] = true;
                return true;
            }
        });
        // Traced with timeout 3: 1000 ms of looper time leaves 2, 2000 ms while paused still
        // leaves 2, and 2000 ms after resuming reaches 0 and calls the listener.
        RalteVioTimer timer = new RalteVioTimer(view, RalteVioXmlParser.parseAdsData("<banner><timeout>3</timeout></banner>"));
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, timer.getTimeLeft());
        timer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, timer.getTimeLeft());
        timer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, timer.getTimeLeft());
        assertTrue(timedOut[0]);
    }

    @Test
    public void theCloseButtonOfAFullScreenBannerClosesItOnceAndIsNoClick() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RalteVioView view = new RalteVioView(activity);
        // Full screen must be set, and the data loaded, before updateTopBar and the fixed 480 ×
        // 800 layout that place the close button.
        view.setFullscreen(true);
        final int[] clicksAndHides = {0, 0};
        view.setOnDataLoadedListener(v -> true);
        view.setOnBannerClickListener(v -> { clicksAndHides[0]++; return true; });
        view.setOnBannerHiddenListener(v -> { clicksAndHides[1]++; return true; });
        activity.setContentView(view);
        view.onDataLoaded(RalteVioXmlParser.parseAdsData("<banner><clickUrl>http://127.0.0.1/c</clickUrl></banner>"));
        view.updateTopBar();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        // A tap in the upper-right corner, on the close button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 475, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 475, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, clicksAndHides[0]);
        assertEquals(1, clicksAndHides[1]);
    }

    @Test
    public void aControlPixelThatNeverAnswersDoesNotHoldBackTheNextBannerLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network is registered before init, so the loader sees a network when
        // it starts.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        RalteVioDataLoader.init(context);
        // The server takes connections but never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            URI uri = URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The control pixel goes first to the same silent server. The data load after it must
            // still fail on its own with SocketTimeoutException rather than hang.
            RalteVioDataLoader.loadControlPixel(uri);
            final Throwable[] failure = {null};
            RalteVioDataLoader.RalteVioDataCallback callback = new RalteVioDataLoader.RalteVioDataCallback() {
                public void onNoBanner() {
                }

                public void onDataReceived(RalteVioData ads) {
                }

                public void onDataFailed(Throwable e) {
                    failure[0] = e;
                }
            };
            RalteVioDataLoader.loadRalteVioData(uri, callback, 500);
            // StartTest.waitFor keeps checking until onDataFailed has stored an error.
            StartTest.waitFor(() -> failure[0] != null);
            java.lang.ref.Reference.reachabilityFence(callback);    // the loader holds it weakly
            assertTrue(failure[0] instanceof java.net.SocketTimeoutException);
        }
    }
}
