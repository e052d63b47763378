/*
 * Drives MainActivity through the cinema screens under Robolectric against local HTTP servers that
 * StartTest starts. Each test reaches the cinema section through openCinema, or a film through
 * openFilm, then moves between fragments by clicking rows and buttons. It checks titles, list
 * rows, toasts and the Intent that opens WebViewActivity with a ticket URL on the local cinema
 * service, whose page it then fetches over HTTP. The main field is shared state set by openCinema;
 * current and title idle the main looper first so that posted fragment changes have run.
 */
package ru.pellario.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import ru.pellario.android.classes.BackgroundSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pellario.android.StartTest.clickRow;
import static ru.pellario.android.StartTest.rowView;
import static ru.pellario.android.StartTest.rows;
import static ru.pellario.android.StartTest.texts;
import static ru.pellario.android.StartTest.waitGone;
import static ru.pellario.android.StartTest.waitFor;

/**
 * The cinema schedule: a film opened from the home screen's cinema section, its seances by cinema from the cinema
 * service stand-in (port 8080, set as pref_kinohod_url) and the ticket pages that a seance or a day opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaScreensTest {

    /**
     * Base of every ticket URL asserted below; openCinema writes it into pref_kinohod_url.
     */
    private static final String KINOHOD = "http://127.0.0.1:8080";

    /**
     * Set only by openCinema, so each test reaches openCinema, directly or through openFilm,
     * before using current, title or action.
     */
    private MainActivity main;

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        // Servers are started before every test but stopped only once, after the whole class.
        StartTest.startServers();
        BackgroundSender.onDestroy();
    }

    @After
    public void tearDown() {
        BackgroundSender.onDestroy();
    }

    @Test
    public void aFilmsTicketMenuListsItsCinemasByFormatAndASeanceOpensItsTicketPage() throws Exception {
        openFilm();
        action("Купить билет");
        final KinohodFragment kinohod = (KinohodFragment) current();
        waitGone(kinohod.pbLoading);
        assertEquals("Купить билет", title());
        // Both Moscow cinemas that show film 9301, by short title; Октябрь has 2D and 3D seances.
        List<String> rows = rows(kinohod.lvSeances);
        assertEquals("Киномакс Центральный", rows.get(0));
        assertEquals("Октябрь", rows.get(2));
        assertTrue(rows.get(1), rows.get(1).contains("Формат IMAX 11:00\t15:30\t21:00"));
        TextView times = (TextView) rowView(kinohod.lvSeances, "Октябрь").findViewById(R.id.tvTimes);
        // Five 2D times, then a "Формат 3D" line, then two 3D times, each time followed by a tab.
        // That gives 5 + 2 = 7 clickable spans, one per time, with the format line not clickable.
        // The last span, index 6, is checked to be 18:30.
        assertEquals("10:20\t13:40\t17:00\t20:15\t23:10\t\nФормат 3D\n12:00\t18:30\t", times.getText().toString());
        Spanned text = (Spanned) times.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(7, spans.length);
        ClickableSpan evening3d = spans[6];
        assertEquals("18:30", text.subSequence(text.getSpanStart(evening3d), text.getSpanEnd(evening3d)).toString());
        // Calls the span's handler as a tap would; Robolectric records the started activity
        // instead of launching it.
        evening3d.onClick(times);

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The extras read here use the same "title" and "url" keys as WebViewActivity.newInstance.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Покупка билета", intent.getStringExtra("title"));
        String url = intent.getStringExtra("url");
        // The seance id is not fixed, so only the URL's shape is checked before the page is
        // fetched.
        assertTrue(url, url.matches(KINOHOD + "/mobile/seance/\\d+/"));
        String page = get(url);
        assertTrue(page, page.contains("Северный ветер") && page.contains("Октябрь") && page.contains("18:30"));
    }

    @Test
    public void theTicketMenuStopsLoadingWhenTheCinemaServiceCannotBeReached() throws Exception {
        openFilm();
        // Changed after openFilm, so only the ticket menu's request uses an address where the test
        // expects no service to answer.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_kinohod_url", "http://127.0.0.1:9").commit();
        action("Купить билет");
        waitGone(((KinohodFragment) current()).pbLoading);
        assertEquals("Сеансы не найдены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFilmsSeancesShowACinemasDaysAndADaysButtonOpensItsTicketPage() throws Exception {
        EventFragment card = openFilm();
        card.tvTime.performClick();
        SeancesFragment seances = (SeancesFragment) current();
        waitGone(seances.pbLoading);
        assertEquals("Сеансы", title());
        List<String> groups = rows(seances.elvSeances);
        // containsAll ignores the order and any other groups.
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList(
                "Ближайшие 3 часа", "Кинотеатр «Октябрь»", "Кинотеатр «Звезда»")));

        clickRow(seances.elvSeances, "Кинотеатр «Октябрь»");
        // The first day with seances still to come: today, or tomorrow late at night.
        Calendar day = Calendar.getInstance();
        // 22:50 is the latest seance the row must still offer. From 22:50 on, the expected day
        // moves to tomorrow: for example 23:05 gives 23 * 60 + 5 = 1385, which is not below 22 *
        // 60 + 50 = 1370.
        if (day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE) >= 22 * 60 + 50) day.add(Calendar.DAY_OF_MONTH, 1);
        // Comparing DAY_OF_YEAR still yields "Завтра" across a year end, because the next day's
        // number differs from today's there too.
        String label = day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? "Сегодня" : "Завтра";
        View row = rowView(seances.elvSeances, label);
        assertTrue(texts(row).toString(), texts(row).get(1).contains("22:50"));
        row.findViewById(R.id.btnBuyTicket).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Locale.US keeps the digits and the yyyy-MM-dd form independent of the device locale,
        // matching the date query of the URL.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        assertEquals(KINOHOD + "/mobile/cinema/11/movie/9301/?date=" + date, intent.getStringExtra("url"));
        String page = get(intent.getStringExtra("url"));
        assertTrue(page, page.contains("Северный ветер") && page.contains("Октябрь") && page.contains("23:10"));
    }

    @Test
    public void aCinemasFilmsOfferTicketsAtThatCinema() throws Exception {
        clickRow(openCinema().lvCategories, "Кинотеатры");
        CompanyListFragment cinemas = (CompanyListFragment) current();
        waitGone(cinemas.pbLoading);
        clickRow(cinemas.lvCompanies, "Кинотеатр «Октябрь»");
        CompanyFragment card = (CompanyFragment) current();
        waitGone(card.pbLoading);
        card.btnShowEvents.performClick();
        EventsListFragment films = (EventsListFragment) current();
        waitGone(films.pbLoading);
        rowView(films.lvEvents, "Путешествие на север").findViewById(R.id.btnBuyTicket).performClick();
        // Opened from the cinema's film list, the ticket URL names the same cinema and film but
        // carries no date query.
        assertEquals(KINOHOD + "/mobile/cinema/11/movie/9301/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    // ---------------------------------------------------------------- the way there

    /** Home, "Кино", "Все фильмы", the film whose cinema service id is 9301. */
    private EventFragment openFilm() throws Exception {
        EventCinemaFragment cinema = openCinema();
        clickRow(cinema.lvCategories, "Все фильмы");
        EventsListFragment films = (EventsListFragment) current();
        waitGone(films.pbLoading);
        clickRow(films.lvEvents, "Путешествие на север");
        EventFragment card = (EventFragment) current();
        waitGone(card.pbLoading);
        assertEquals("Путешествие на север", card.tvName.getText().toString());
        return card;
    }

    /** Home, "Кино", with the cinema service stand-in set, on Wi-Fi. */
    private EventCinemaFragment openCinema() throws Exception {
        // The preference and a connected, active Wi-Fi network are in place before MainActivity is
        // built, so its first requests already see them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_kinohod_url", KINOHOD).commit();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is expected to ask for a city with startActivityForResult as soon as it is
        // set up. The test runs DatabaseActivity with that request, waits until "Москва" is listed
        // and clicks it, then returns RESULT_OK with no result data.
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        final DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        final ListView list = (ListView) cities.findViewById(R.id.lvDbList);
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return rows(list).contains("Москва");
            }
        });
        clickRow(list, "Москва");
        shadowOf(main).receiveResult(cityRequest.intent, Activity.RESULT_OK, null);

        // The button whose section must title the screen "Кино".
        main.findViewById(R.id.btnTitle13).performClick();
        EventCinemaFragment cinema = (EventCinemaFragment) current();
        waitGone(cinema.pbLoading);
        assertEquals("Кино", title());
        return cinema;
    }

    /** Taps the main round button and the item of its menu with this title. */
    private void action(String item) {
        main.findViewById(R.id.btnMain).performClick();
        // The menu is the latest popup window the application's shadow recorded; the button click
        // is what opens it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = clickable(popup.getContentView(), item);
        assertTrue(item, view != null);
        view.performClick();
        // Runs the work the item click posted, so the next fragment is in place for current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view, String text) {
        // A view is checked before its children, so the first match in depth-first order is
        // returned; null means no clickable view has that text.
        if (view.hasOnClickListeners() && texts(view).contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // With "\\A" as the delimiter the Scanner returns the whole UTF-8 body as one token;
            // an empty body makes next throw. The try block closes the stream.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    // ---------------------------------------------------------------- what the user sees

    private android.app.Fragment current() {
        // Idling first applies fragment transactions that clicks posted to the main looper before
        // the current fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment();
    }

    private String title() {
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns the CharSequence title into a String for assertEquals, and a null
        // title into "null" rather than an exception.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }
}
