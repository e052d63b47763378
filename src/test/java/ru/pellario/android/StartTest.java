/*
 * Drives the app's first start under Robolectric, from the splash through the city choice to each
 * tab of the main screen, against local HTTP servers on ports 80 and 8080. The class setup starts
 * whichever server no socket answers on, and teardown stops only what it started. The static
 * helpers are shared with other tests. waitFor advances the main looper while real threads finish
 * requests. texts and rows read what a user sees from a view tree or from a list's adapter.
 * position, rowView and clickRow find and tap a row by its text.
 */
package ru.pellario.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.pellario.stub.ApiServer;
import ru.pellario.stub.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as a user goes through it: the splash asks for its permissions, they are granted, the city is
 * chosen, and the main screen shows its tabs with data from the API server stand-in. Each screen's title and
 * texts are printed. The stand-ins run in-process unless they already run (the README's start command runs them
 * as their own processes).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Null when port 80 already answered at setup; only then is the server left alone at teardown.
     */
    private static ApiServer apiServer;
    /**
     * True only when this class started the web services on 8080, so that teardown stops nothing
     * it did not start.
     */
    private static boolean webServices;

    @BeforeClass
    public static void startServers() throws Exception {
        // A successful TCP connect counts as a running server, whatever process it belongs to.
        if (!listening(80)) {
            apiServer = new ApiServer();
            apiServer.start(80);
        }
        if (!listening(8080)) {
            WebServices.start(8080);
            webServices = true;
        }
    }

    @AfterClass
    public static void stopServers() {
        // Each server is stopped only if this class started it.
        if (apiServer != null) apiServer.stop();
        if (webServices) WebServices.stop();
    }

    /** What the app sent with the request last, as the API stand-in run here keeps it. */
    static String sent(String request, String key) {
        // Reads the last value of the key sent with the named request, as kept by the API server
        // started here.
        return apiServer.sent(request, key);
    }

    private static boolean listening(int port) {
        // Any failure to connect, refused or otherwise, is taken as nothing listening.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A check polled by waitFor until it holds.
     */
    public interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper, its clock going on for the screens' delayed steps, while the app's requests come
     * back from the servers.
     */
    public static void waitFor(Condition condition) throws InterruptedException {
        // The deadline is 20 s of wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock 100 ms and runs what falls due. After about
            // 200 passes the looper has gone on some 20 s, so screens' postDelayed steps fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.met()) return;
            // The real pause lets the network threads deliver their answers, which the next pass
            // then runs on the main looper.
            Thread.sleep(50);
        }
        // Reached only if the condition never held within the 20 s.
        throw new AssertionError("timed out");
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Buttons and edit fields are TextViews too, so their labels count. Text is trimmed
            // and empty text dropped, and "a\nb" becomes "a b" so a line break doesn't split a
            // text.
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Till the progress bar goes, when the screen's data has come. */
    static void waitGone(final View progress) throws InterruptedException {
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /** The texts of the data rows of a list (not its headers and footers), as scrolling through it shows them. */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows whose item is null are skipped. Each row is built fresh with no recycled view,
            // so rows beyond the screen are read as well.
            if (adapter.getItem(i) != null) texts.addAll(texts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Returns the first adapter position whose row view holds the text exactly as one of
            // its texts.
            if (list.getAdapter().getItem(i) != null && texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        // The message lists every data row's texts to show what was there instead.
        throw new AssertionError(text + " not in " + rows(list));
    }

    static View rowView(ListView list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    static void clickRow(ListView list, String text) {
        int i = position(list, text);
        // Clicks the row at its adapter position with a freshly built view, so the row need not be
        // on screen.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Runs what the click posted before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> printScreen(Activity activity) {
        // AppCompat screens show their title in the support action bar when they have one.
        // Otherwise the window's own title is used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        List<String> texts = texts(activity.getWindow().getDecorView());
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title);
        System.out.println("   " + texts);
        return texts;
    }

    @Test
    public void startsFromTheSplashToTheMainScreenWithItsTabs() throws Exception {
        // On Wi-Fi, as the banner library requires.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the Wi-Fi network info and the active network are set, so either kind of lookup
        // finds a connected Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadowSplash.getLastRequestedPermission();
        assertNotNull("the splash asks for its permissions", request);
        System.out.println("== SplashScreenActivity asks for " + java.util.Arrays.toString(request.requestedPermissions));
        // The shadow application grants the permissions, but the result still has to be handed to
        // the splash by hand, with every requested one marked granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // The grant must lead the splash to start MainActivity and finish itself.
        Intent mainIntent = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Main is built from the splash's intent. With no city saved yet, it asks for one by
        // starting DatabaseActivity for a result.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DatabaseActivity.class.getName(), cityRequest.intent.getComponent().getClassName());

        final DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        final ListView list = (ListView) cities.findViewById(R.id.lvDbList);
        // texts(list) reads only the child views laid out on screen, so this waits until the row
        // is actually shown.
        waitFor(new Condition() {
            public boolean met() {
                return texts(list).contains("Москва");
            }
        });
        printScreen(cities);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Москва")) {
                // The child index counts from the first visible row: with rows 3 onward visible,
                // child 2 is position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                break;
            }
        }
        assertTrue(cities.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        // 0 is the default when no city is saved, so any positive id means the choice was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_database_id", 0) > 0);
        // The city screen's result is delivered to main by hand.
        shadowOf(main).receiveResult(cityRequest.intent, Activity.RESULT_OK, null);

        // The tabs as a user taps them; the dashboard asks for a preset first.
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // The loop index goes to setCurrentTab, so this order has to match the tab host's order of
        // tabs.
        String[] tags = {"home", "dashboard", "news", "subscriptions", "menu"};
        for (int tab = 0; tab < tags.length; tab++) {
            assertNotNull(tags[tab], shadowOf(tabs).getSpecByTag(tags[tab]));
            tabs.setCurrentTab(tab);
            if (tags[tab].equals("dashboard")) {
                // The dashboard tab first starts a preset chooser for a result, which is answered
                // like the city request.
                ShadowActivity.IntentForResult presetRequest = shadowOf(main).getNextStartedActivityForResult();
                assertEquals(DashboardActivity.class.getName(), presetRequest.intent.getComponent().getClassName());
                final DashboardActivity presets = Robolectric.buildActivity(DashboardActivity.class, presetRequest.intent).setup().get();
                waitFor(new Condition() {
                    public boolean met() {
                        // The chooser's select button exists only once its data has loaded.
                        return presets.findViewById(R.id.btnSelect) != null;
                    }
                });
                printScreen(presets);
                presets.findViewById(R.id.btnSelect).performClick();
                assertTrue(presets.isFinishing());
                // Main gets whatever result code the chooser set when it was clicked.
                shadowOf(main).receiveResult(presetRequest.intent, shadowOf(presets).getResultCode(), null);
            }
            waitFor(new Condition() {
                public boolean met() {
                    // One text alone, a title for example, does not count as the tab's data having
                    // arrived.
                    return texts(main.findViewById(R.id.container)).size() > 1;
                }
            });
            // A real pause for late answers, which idle then runs so the printed screen shows
            // them.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(main);
        }
        // Checks the last tab, menu, once more after its print.
        assertTrue(texts(main.findViewById(R.id.container)).size() > 1);
    }
}
