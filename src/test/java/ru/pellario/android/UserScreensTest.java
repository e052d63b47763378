package ru.pellario.android;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.pellario.android.auth.AuthEmailFragment;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.GlobalSuggestionProvider;
import ru.pellario.android.widget.NewsWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's entries into the app, each opened as the app opens it: signing in by e-mail from the
 * menu, the profile with its follows, its edit and the logout, the push history, a push message, the
 * home-screen widget, search suggestions and the taxi sign-in, against the stand-ins of StartTest.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void startServers() throws Exception {
        StartTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    /** The main screen after the city list chose Москва, as at the first start. */
    private void openMain() throws Exception {
        StartTest.startServers();    // again, should another run's stand-in have gone since the class began
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        clickRow((ListView) cities.findViewById(R.id.lvDbList), "Москва");
        shadowOf(main).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), null);
        showing(HomeFragment.class);
    }

    private void menu(String entry) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        clickRow((ListView) screen().findViewById(R.id.lvObjects), entry);
    }

    /** The toolbar's Up (Robolectric's Back finishes the activity without popping fragments). */
    private void back() {
        assertTrue(main.onSupportNavigateUp());
    }

    private View screen() {
        return main.findViewById(R.id.container);
    }

    /** Waits for the fragment in the container and for its texts to hold the given ones. */
    private <T extends Fragment> T showing(final Class<T> type, final String... texts) throws Exception {
        try {
            StartTest.waitFor(new StartTest.Condition() {
                public boolean met() {
                    return type.isInstance(main.getCurrentFragment()) && StartTest.texts(screen()).containsAll(Arrays.asList(texts));
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(type.getSimpleName() + " " + Arrays.toString(texts) + " not shown: "
                    + main.getCurrentFragment() + " " + StartTest.texts(screen()));
        }
        return type.cast(main.getCurrentFragment());
    }

    private static void clickRow(final ListView list, final String text) throws Exception {
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.isShown() && StartTest.texts(list.getChildAt(i)).contains(text)) {
                        int position = list.getFirstVisiblePosition() + i;
                        list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                        return true;
                    }
                }
                // Scrolled on as a user would, for a row below the screen.
                if (list.getChildCount() > 0) list.scrollListBy(list.getHeight() / 2);
                return false;
            }
        });
    }

    private static void waitForToast(final String text) throws Exception {
        try {
            StartTest.waitFor(new StartTest.Condition() {
                public boolean met() {
                    return text.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no toast " + text + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /** Menu "Войти", then "by e-mail" (AuthFragment's button), and the given login and password. */
    private void signIn(String email, String password) throws Exception {
        menu("Войти");
        showing(AuthFragment.class).getView().findViewById(R.id.btnByEmail).performClick();
        showing(AuthEmailFragment.class);
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        screen().findViewById(R.id.ibAuth).performClick();
    }

    @Test
    public void signsInByEmailFromTheMenuAndShowsAWrongPasswordAsAnError() throws Exception {
        openMain();
        signIn("ivan@example.ru", "wrong");
        waitForToast("Ошибка аутентификации");
        assertTrue(screen().findViewById(R.id.ibAuth).isShown());
        assertTrue(screen().findViewById(R.id.etPassword).isEnabled());
        assertEquals("", VApplication.getAuthId(context));

        type(R.id.etPassword, "qwerty");
        screen().findViewById(R.id.ibAuth).performClick();
        // Both screens of the sign-in close; the menu shows the user, named by the profile request.
        showing(MenuFragment.class);
        assertEquals(1, prefs().getInt("pref_user_id", 0));
        assertFalse(VApplication.getAuthId(context).isEmpty());
        String name = prefs().getString("pref_user_name", "");
        List<String> texts = StartTest.texts(screen());
        assertTrue(texts.toString(), texts.contains(name));
        assertFalse(texts.contains("Войти"));
    }

    @Test
    public void showsTheProfileWithItsFollowsTakesAnEditAndLogsOut() throws Exception {
        openMain();
        signIn("ivan@example.ru", "qwerty");
        showing(MenuFragment.class);
        String name = prefs().getString("pref_user_name", "");
        menu(name);
        showing(ProfileFragment.class, name, "Отзывы");

        // Whom Иван follows (Мария) and who follows him (Мария, Алексей), each user loaded by its row.
        clickRow((ListView) screen().findViewById(R.id.lvProfile), "Мои подписки");
        showing(FollowsListFragment.class, "Мария Смирнова");
        back();
        clickRow((ListView) showing(ProfileFragment.class).getView().findViewById(R.id.lvProfile), "Мои подписчики");
        showing(FollowersListFragment.class, "Мария Смирнова", "Алексей");
        back();
        showing(ProfileFragment.class, name);

        // The toolbar's edit item; the saved name is what the profile reads next.
        final Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return toolbar.getMenu().findItem(R.id.itEdit) != null;
            }
        });
        toolbar.getMenu().performIdentifierAction(R.id.itEdit, 0);
        showing(ProfileEditFragment.class, name);
        String edited = "Иван " + System.nanoTime() % 100000;
        type(R.id.etName, edited);
        screen().findViewById(R.id.btnSave).performClick();
        showing(ProfileFragment.class, edited);
        assertEquals(edited, prefs().getString("pref_user_name", ""));

        // Logging out, confirmed, forgets the user: the menu offers "Войти" again.
        clickRow((ListView) screen().findViewById(R.id.lvProfile), "Выход");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showing(MenuFragment.class, "Войти");
        assertEquals("", VApplication.getAuthId(context));
        assertEquals(0, prefs().getInt("pref_user_id", 0));
        assertFalse(prefs().contains("pref_user_name"));
    }

    @Test
    public void opensTheObjectOfAnItemOfThePushHistory() throws Exception {
        openMain();
        menu("Уведомления");
        // Params "101|3" ("id|type"): the company 101.
        clickRow((ListView) showing(NotificationsFragment.class).getView().findViewById(R.id.lvNotifications),
                "«Старый дворик» открыл летнюю веранду");
        showing(CompanyFragment.class, "Ресторан «Старый дворик»");
    }

    @Test
    public void aPushMessageIsShownAndItsNotificationOpensTheArticle() throws Exception {
        openMain();
        Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).addCategory(context.getPackageName());
        push.putExtra("message", "Новый путеводитель");
        push.putExtra("vb_message_type", "4");
        push.putExtra("vb_message_id", "401");
        context.sendBroadcast(push);
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // What the service's worker thread hands on for RECEIVE (GCMBaseIntentService.onHandleIntent).
        Robolectric.buildService(GCMIntentService.class, service).create().get().onMessage(context, service);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Новый путеводитель", shadowOf(shown.get(0)).getContentText());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // MainActivity is singleTop: the running screen takes the intent.
        controller.newIntent(open);
        showing(ArticleFragment.class);
        // The article's body waits for its WebView's page, which Robolectric never finishes: the loaded title shows it.
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return "Куда пойти в выходные".equals(String.valueOf(main.getSupportActionBar().getTitle()));
            }
        });
    }

    @Test
    public void registersForPushesWithTheTimeZoneAndItsSummerTime() throws Exception {
        openMain();
        TimeZone given = TimeZone.getDefault();
        TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
        // Sydney in its summer time (UTC+10 and 1 hour), at any date of the run.
        TimeZone.setDefault(new SimpleTimeZone(sydney.getRawOffset(), sydney.getID(), Calendar.JANUARY, 1, 0, 0,
                Calendar.DECEMBER, 31, 0, 24 * 3600000, sydney.getDSTSavings()));
        try {
            // GCM hands the app its id: its receiver starts GCMIntentService, which sends it to the API.
            context.sendBroadcast(new Intent(GCMRegistrar.ACTION_REGISTRATION).addCategory(context.getPackageName())
                    .putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, "sydney"));
            StartTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            Robolectric.buildService(GCMIntentService.class, shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()).create().startCommand(0, 1);
            StartTest.waitFor(() -> "sydney".equals(StartTest.sent("androidtoken_v1", "token")));
            assertEquals("11", StartTest.sent("androidtoken_v1", "gmt"));
        } finally {
            TimeZone.setDefault(given);
        }
    }

    /**
     * Robolectric drops an update addressed to the provider (every placed widget), which NewsWidget
     * sends: here it reaches each of the provider's widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void theWidgetShowsTheNextEventAndItsClickOpensIt() throws Exception {
        openMain();
        final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Placing the widget updates it: the "widget" request's event fills its views.
        final int id = shadowOf(widgets).createWidget(NewsWidget.class, R.layout.widget_news);
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.tvName)).getText().length() > 0;
            }
        });
        View view = shadowOf(widgets).getViewFor(id);
        String name = ((TextView) view.findViewById(R.id.tvName)).getText().toString();
        // The event tab (DataType 0) is marked, the loading is over.
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonSel1).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());

        view.findViewById(R.id.ivEvent).performClick();
        Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsWidget.ACTION_WIDGET_CLICK, click.getAction());
        controller.newIntent(click);
        showing(EventFragment.class, name);
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void theWidgetSaysThereIsNoDataWhenTheCityHasNone() throws Exception {
        openMain();
        // Минск has no events: the "widget" answer's WidgetInfo is null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_database_id", 3).commit();
        final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        final int id = shadowOf(widgets).createWidget(NewsWidget.class, R.layout.widget_news);
        StartTest.waitFor(() -> shadowOf(widgets).getViewFor(id).findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shadowOf(widgets).getViewFor(id).findViewById(R.id.progressBar).getVisibility());
    }

    /** The suggestions for the text as the search dialog asks for them (res/xml/searchable.xml). */
    private Cursor suggestions(final String text) throws Exception {
        // The query in the selection arguments, off the main thread.
        final Uri uri = new Uri.Builder().scheme("content").authority(GlobalSuggestionProvider.AUTHORITY)
                .appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();
        final Cursor[] result = new Cursor[1];
        final Thread search = new Thread(new Runnable() {
            public void run() {
                result[0] = context.getContentResolver().query(uri, null, " ?", new String[]{text}, null);
            }
        });
        search.start();
        // The provider's request starts from the main thread, which runs meanwhile.
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return !search.isAlive();
            }
        });
        assertNotNull(result[0]);
        return result[0];
    }

    @Test
    public void suggestsCompaniesAsTheSearchDialogAsksAndOpensTheChosenOne() throws Exception {
        openMain();
        Cursor cursor = suggestions("Пельм");
        String chosen = null;
        List<String> names = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            names.add(name + " / " + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            if (name.equals("Пельменная №1 на Арбате"))
                chosen = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
        }
        // A company with its address, a network with its number of companies.
        assertTrue(names.toString(), names.contains("Пельменная №1 на Арбате / ул. Арбат, 20"));
        assertTrue(names.toString(), names.contains("Пельменная №1 / Количество компаний 2"));

        // The chosen suggestion comes back as the searchable's VIEW intent with the row's query.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, chosen));
        showing(CompanyFragment.class, "Пельменная №1 на Арбате");
    }

    @Test
    public void aNetworksSuggestionOpensTheNetworkWithItsBranches() throws Exception {
        openMain();
        Cursor cursor = suggestions("Пельм");
        String chosen = null;
        while (cursor.moveToNext())
            if (cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).equals("Количество компаний 2"))
                chosen = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, chosen));
        showing(CompanyNetFragment.class, "Сеть пельменных");
        screen().findViewById(R.id.btnBranch).performClick();
        showing(CompanyNetFragment.class, "Пельменная №1 на Арбате", "Пельменная №1 на Петровке");
    }

    @Test
    public void signsInToTheTaxiFromTheHomeScreen() throws Exception {
        openMain();
        // The ninth button of a city with a taxi service.
        screen().findViewById(R.id.btnTitle33).performClick();
        showing(TaxiAuthFragment.class);
        // The field keeps ten digits (CommonClasses.TelephoneWatcher): +7 900 123-45-67 without its 7.
        type(R.id.etPhone, "9001234567");
        type(R.id.etPassword, "12345");
        screen().findViewById(R.id.btnActivate).performClick();
        waitForToast("Неверный пароль");
        assertTrue(screen().findViewById(R.id.btnActivate).isShown());
        assertFalse(VApplication.isTaxiLoggedIn(context));

        type(R.id.etPassword, "1234");
        screen().findViewById(R.id.btnActivate).performClick();
        showing(TaxiOrdersFragment.class);
        assertEquals("Вход выполнен", ShadowToast.getTextOfLatestToast());
        assertTrue(VApplication.isTaxiLoggedIn(context));
    }
}
