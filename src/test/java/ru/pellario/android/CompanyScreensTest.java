/*
 * End-to-end Robolectric tests of the company catalogue, each driven as a user would drive it. A
 * test starts MainActivity through startInMoscow, which answers the app's city request with
 * Москва. It then taps tiles, list rows and items of the main button's popup, and reads the screen
 * through screen(), which waits for a fragment class with a text in R.id.container and returns
 * every text shown. All waiting goes through StartTest.waitFor against the servers StartTest
 * starts. Shared state that tests set or read: the pref_sort_company, pref_user_name and
 * pref_database_id preferences, SqlHelper's parameters and favourites, and the static
 * BackgroundSender, which is dropped after each test.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.util.List;

import ru.pellario.android.auth.AuthEmailFragment;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.BackgroundSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company catalogue as a user goes through it in Moscow: categories, a category's companies
 * with the sort the user picks, the company card, the network card, the metro search, favourites
 * and a review, each against the API stand-in. A tall screen keeps every row of a list laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CompanyScreensTest {

    /** Before each test too: a stand-in of another run that this one reused may have stopped. */
    @BeforeClass
    public static void startServers() throws Exception {
        StartTest.startServers();
    }

    @Before
    public void serversListen() throws Exception {
        StartTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    @After
    public void dropTheSenderOfThisTest() {
        // BackgroundSender is held statically. Calling onDestroy after every test keeps a later
        // test from reusing a sender made with this test's context.
        BackgroundSender.onDestroy();
    }

    @Test
    public void fromTheFoodTileToACafesCardWithItsHoursPhoneAndReview() throws Exception {
        MainActivity main = startInMoscow();
        main.findViewById(R.id.btnTitle12).performClick();    // «Еда»
        clickRow(main, "Кафе");
        // screen waits for one branch only; the other branch must already be listed with it under
        // the default sort.
        assertTrue(screen(main, CompanyListFragment.class, "Пельменная №1 на Арбате").contains("Пельменная №1 на Петровке"));
        clickRow(main, "Пельменная №1 на Петровке");

        // Waiting for the description makes sure the card has its data before the title, address,
        // phone and review author are checked.
        List<String> card = screen(main, CompanyFragment.class, "Пельмени как у бабушки.");
        assertEquals("Пельменная №1 на Петровке", main.getSupportActionBar().getTitle());
        assertTrue(card.contains("ул. Петровка, 5"));
        assertTrue(card.contains("+74951234510"));
        assertTrue(card.contains("Мария Смирнова"));
        // Hours of stubs/api-data.json, Monday first.
        String[] week = {"09:00-22:00", "09:00-22:00", "09:00-22:00", "09:00-22:00", "09:00-23:00", "10:00-23:00", "10:00-21:00"};
        // getValue runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes week. For
        // example, Friday is 5, which gives week[4] = "09:00-23:00".
        String today = week[java.time.LocalDate.now().getDayOfWeek().getValue() - 1];
        assertTrue(card.contains(today));
        LocalTime now = LocalTime.now();
        // Both ends are inclusive. substring(0, 5) is the opening time and substring(6) is the
        // closing time after the dash. For example, on a Monday at 22:30, "09:00-22:00" gives
        // closed. The test reads the same clock as the app.
        boolean open = !now.isBefore(LocalTime.parse(today.substring(0, 5))) && !now.isAfter(LocalTime.parse(today.substring(6)));
        assertTrue(card.contains(open ? "Сейчас открыто" : "Сейчас закрыто"));
    }

    @Test
    public void aRestaurantsCardShowsItsBestPhotoFromTheImageServer() throws Exception {
        MainActivity main = startInMoscow();
        main.findViewById(R.id.btnTitle12).performClick();    // «Еда»
        clickRow(main, "Рестораны");
        clickRow(main, "Ресторан «Старый дворик»");
        screen(main, CompanyFragment.class, "ул. Тверская, 12");
        // Its best photo, 10104 of stubs/api-data.json, asked for 145 wide (".w145"), comes 145x108.
        final ImageView photo = (ImageView) ((CompanyFragment) main.getCurrentFragment()).layoutBestPhotos.getChildAt(0);
        // The photo loads asynchronously, so the test waits until the drawable is a bitmap with
        // exactly the 145 x 108 size that the image server returns for the 145-wide request.
        StartTest.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 145
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 108);
    }

    @Test
    public void sortingByNameShowsTheNetworkInsteadOfItsBranchesAndOpensItsCard() throws Exception {
        MainActivity main = startInMoscow();
        main.findViewById(R.id.btnTitle12).performClick();
        clickRow(main, "Кафе");
        screen(main, CompanyListFragment.class, "Пельменная №1 на Петровке");

        // btnMain opens the popup of sort and filter choices that pick taps.
        main.findViewById(R.id.btnMain).performClick();
        PopupWindow popup = pick("По названию");
        // pick returns the popup, so the test closes it before reading the reloaded list.
        popup.dismiss();
        List<String> list = screen(main, CompanyListFragment.class, "Пельменная №1");
        // With the name sort, the branches collapse into a single network row, so no branch row is
        // left.
        assertFalse(list.contains("Пельменная №1 на Петровке"));
        // The name sort is stored as 2 in pref_sort_company.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_sort_company", 0));

        clickRow(main, "Пельменная №1");
        // Tapping the network row opens the network card, not a company card.
        screen(main, CompanyNetFragment.class, "Сеть пельменных");
        // btnBranch switches the network card to its list of branches, where the branch addresses
        // show.
        main.findViewById(R.id.btnBranch).performClick();
        List<String> card = screen(main, CompanyNetFragment.class, "Пельменная №1 на Арбате");
        assertTrue(card.contains("ул. Арбат, 20"));
    }

    @Test
    public void aTapOnTheCardAboveTheReviewsOpensNothingAndTheNetworkCardOffersTheDashboard() throws Exception {
        MainActivity main = startInMoscow();
        open(main, CompanyFragment.newInstance(101, 0));
        screen(main, CompanyFragment.class, "ул. Тверская, 12");
        ListView list = ((CompanyFragment) main.getCurrentFragment()).lvCompanyInfoList;
        // The test asserts nothing after this tap. It passes when the tap on row 0 does not throw
        // and the next screen still opens.
        list.performItemClick(list.getChildAt(0), 0, 0);

        open(main, CompanyNetFragment.newInstance(201));
        screen(main, CompanyNetFragment.class, "Сеть пельменных");
        CompanyNetFragment card = (CompanyNetFragment) main.getCurrentFragment();
        card.lvCompanyInfoList.performItemClick(card.lvCompanyInfoList.getChildAt(0), 0, 0);
        // After a tap on row 0 of the network card, the dashboard button must be visible.
        assertEquals(View.VISIBLE, card.btnDashboard.getVisibility());
    }

    @Test
    public void aChangedSearchInABranchListSearchesAllItsBranches() throws Exception {
        MainActivity main = startInMoscow();
        // The branch list is opened directly with two company ids and the network's name as its
        // title.
        open(main, CompanyListFragment.newInstance(new int[]{102, 103}, "Пельменная №1"));
        screen(main, CompanyListFragment.class, "Пельменная №1 на Арбате");
        CompanyListFragment list = (CompanyListFragment) main.getCurrentFragment();
        // A search on part of a street name leaves only the Петровка branch, so the test waits
        // until the Арбат row is gone.
        list.doSearch("Петровк");
        StartTest.waitFor(() -> !StartTest.texts(list.lvCompanies).contains("Пельменная №1 на Арбате"));
        // The changed search must bring the Арбат branch back. This shows that it runs over every
        // id the list was opened with, not over the previous result.
        list.doSearch("Арбат");
        screen(main, CompanyListFragment.class, "Пельменная №1 на Арбате");
    }

    @Test
    public void openNowFromTheCategoriesMenuThenRoundTheClockFromTheList() throws Exception {
        MainActivity main = startInMoscow();
        main.findViewById(R.id.btnTitle21).performClick();    // «Клубы»
        screen(main, CategoriesFragment.class, "Ночные клубы");
        main.findViewById(R.id.btnMain).performClick();
        // pick idles the main looper itself, so the filtered list loads without the popup being
        // dismissed first.
        pick("Работает сейчас");
        // Клуб «Луна» (stubs/api-data.json): Monday and Tuesday off, Wednesday to Friday
        // 20:00-24:00, the weekend round the clock; Бар «Маяк» round the clock.
        int day = java.time.LocalDate.now().getDayOfWeek().getValue();
        // && binds tighter than ||. Days 6 and 7 are the weekend, which is round the clock. Days 3
        // to 5 count from 20:00, and Monday and Tuesday (1 and 2) are closed. For example,
        // Thursday at 21:00 gives 4 and 21, so the club is open; Tuesday at 21:00 gives closed.
        boolean lunaOpen = day >= 6 || day >= 3 && LocalTime.now().getHour() >= 20;
        List<String> list = screen(main, CompanyListFragment.class, "Бар «Маяк»");
        assertEquals(lunaOpen, list.contains("Клуб «Луна»"));

        main.findViewById(R.id.btnMain).performClick();
        // After the popup is dismissed, the looper is idled so the reload the new filter asks for
        // can run.
        pick("Круглосуточно").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        list = screen(main, CompanyListFragment.class, "Бар «Маяк»");
        // Only at the weekend is the club round the clock, so it shows under this filter only on
        // days 6 and 7.
        assertEquals(day >= 6, list.contains("Клуб «Луна»"));
        // The round-the-clock filter is stored as 28 in the same preference as the sort.
        assertEquals(28, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_sort_company", 0));
    }

    @Test
    public void aRefreshBringingFewerOffersThanTheSlideShownKeepsTheCatalogue() throws Exception {
        MainActivity main = startInMoscow();
        open(main, CategoriesFragment.newInstance(1, "Справочник"));
        screen(main, CategoriesFragment.class, "Кинотеатры");
        final CategoriesFragment catalogue = (CategoriesFragment) main.getCurrentFragment();
        // The Moscow catalogue's slider shows five offers once they have loaded.
        StartTest.waitFor(() -> catalogue.showcaseList.size() == 5);
        // The slider is left on page 4, an index the single offer after the refresh does not have.
        catalogue.vpRecomended.setCurrentItem(4);    // the last offer
        // Минск, with a single offer, as the city list sets it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("pref_database_id", 3).commit();
        catalogue.onRefresh();
        // The test passes when the refresh reaches the single offer without failing while the
        // slider still points past it.
        StartTest.waitFor(() -> catalogue.showcaseList.size() == 1);
    }

    @Test
    public void aMetroStationNarrowsTheCategoriesAndOrdersCompaniesByItsDistance() throws Exception {
        MainActivity main = startInMoscow();
        main.findViewById(R.id.btnTitle12).performClick();
        clickRow(main, "Поиск по метро");
        clickRow(main, "Охотный ряд");

        // The station's categories screen names the station and keeps only the categories with
        // companies near it.
        List<String> categories = screen(main, CategoriesFragment.class, "Кафе");
        assertTrue(categories.contains("Охотный ряд"));
        assertTrue(categories.contains("Кофейни"));
        assertFalse("no restaurant near Охотный ряд", categories.contains("Рестораны"));

        clickRow(main, "Кафе");
        List<String> list = screen(main, CompanyListFragment.class, "Пельменная №1 на Арбате");
        // Companies are ordered by their distance from the station, so Петровка must come before
        // Арбат.
        assertTrue(list.indexOf("Пельменная №1 на Петровке") < list.indexOf("Пельменная №1 на Арбате"));
    }

    @Test
    public void aFavouriteNeedsSignInAndThenShowsAmongTheFavourites() throws Exception {
        MainActivity main = startInMoscow();
        open(main, CompanyFragment.newInstance(109, 0));
        screen(main, CompanyFragment.class, "Садовая-Триумфальная ул., 4");

        main.findViewById(R.id.btnMain).performClick();
        // The user is not signed in yet, so this pick leads to the sign-in screen that signIn
        // expects.
        pick("В избранное");
        signIn(main, "maria@example.ru", "123456");

        // Sign-in returns to the card, where the favourite is added for real the second time.
        screen(main, CompanyFragment.class, "Боулинг «Страйк»");
        main.findViewById(R.id.btnMain).performClick();
        pick("В избранное");
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return "Добавлено в избранное".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The favourite is also stored in the local database under the company's id.
        assertTrue(SqlHelper.inFavorites(main, 109));

        open(main, FavoritesFragment.newInstance());
        screen(main, FavoritesFragment.class, "Боулинг «Страйк»");
    }

    @Test
    public void aReviewIsCheckedSentInTheBackgroundAndListedAmongTheUsersReviews() throws Exception {
        MainActivity main = openReviewForm();
        View form = main.findViewById(R.id.container);

        form.findViewById(R.id.btnWrite).performClick();
        // Sending an empty form is refused with a toast, and nothing is sent.
        assertEquals("Напишите отзыв", ShadowToast.getTextOfLatestToast());
        // The nanoTime suffix makes the text unique, so the review list later matches this run's
        // review and not one the server kept from an earlier run.
        String text = "Спектакль удался " + System.nanoTime();
        ((EditText) form.findViewById(R.id.etComment)).setText(text);
        form.findViewById(R.id.btnWrite).performClick();
        // With text but no rating, the form is still refused.
        assertEquals("Поставьте оценку", ShadowToast.getTextOfLatestToast());
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        form.findViewById(R.id.btnWrite).performClick();
        // Advancing the main looper by a second lets the delayed steps after sending run, which
        // return to the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(main, CompanyFragment.class, "Театр на Бульваре");
        // The confirming toast comes once the background sender has had the server's answer.
        StartTest.waitFor(() -> "Ваш отзыв добавлен".equals(ShadowToast.getTextOfLatestToast()));

        // A later read: the user's reviews, as the profile opens them.
        open(main, ReviewListFragment.newInstance(1));
        List<String> reviews = screen(main, ReviewListFragment.class, text);
        // The user's review list labels each review with the company it is on.
        assertTrue(reviews.contains("На компанию: Театр на Бульваре"));
    }

    @Test
    public void leavingTheReviewFormRightAfterSendingStaysOnTheCard() throws Exception {
        MainActivity main = openReviewForm();
        ((EditText) main.findViewById(R.id.etComment)).setText("Хороший спектакль");
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(5);
        main.findViewById(R.id.btnWrite).performClick();
        // Leaving the form at once must not break the return: after the delayed steps run, the
        // card must still be showing.
        main.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(main, CompanyFragment.class, "Театр на Бульваре");
    }

    @Test
    public void aTableIsBookedFromTheCardsActionButtonAndShowsOnTheCard() throws Exception {
        MainActivity main = startInMoscow();
        // The company's booking id is the one the existing comment names; the booking button
        // depends on it.
        open(main, CompanyFragment.newInstance(101, 0));    // StolikiId 301
        screen(main, CompanyFragment.class, "ул. Тверская, 12");
        main.findViewById(R.id.btnMain).performClick();
        pick("Забронировать");
        screen(main, BookingFragment.class, null);
        ((EditText) main.findViewById(R.id.etPersons)).setText("2");
        ((EditText) main.findViewById(R.id.etName)).setText("Иван");
        ((EditText) main.findViewById(R.id.etPhone)).setText("+79161234567");
        // The date and time shown on the form are read before booking, so the text the card later
        // shows can be built from them.
        String time = ((TextView) main.findViewById(R.id.tvDate)).getText() + " на " + ((TextView) main.findViewById(R.id.tvTime)).getText();
        main.findViewById(R.id.btnBook).performClick();
        screen(main, CompanyFragment.class, "Здесь у вас забронирован столик " + time);
    }

    @Test
    public void theRateAppRowDeclinedComesBackOnANewAppVersion() throws Exception {
        MainActivity main = startInMoscow();
        // The view counter is set so that the rate-app row shows on the next categories screen.
        SqlHelper.setParam(main, "voteViewCount", 1, Integer.class);    // one more view of it due
        main.findViewById(R.id.btnTitle12).performClick();    // «Еда»
        screen(main, CategoriesFragment.class, "Нет");
        // The first "Нет" leads to a second prompt, whose "Нет, спасибо" declines the rating.
        main.findViewById(R.id.btnNegative).performClick();
        screen(main, CategoriesFragment.class, "Нет, спасибо");
        main.findViewById(R.id.btnNegative).performClick();
        // Going back leaves the categories screen, so the next tap on the tile builds it anew.
        main.getFragmentManager().popBackStackImmediate();

        // Raising the versionCode that the package manager reports stands for an update of the
        // app. The declined row must show again after it.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode++;
        main.findViewById(R.id.btnTitle12).performClick();
        screen(main, CategoriesFragment.class, "Нет");
    }

    // ---------------------------------------------------------------- as the user does it

    /** The first start: the city list comes first and Москва is picked, as StartTest does. */
    private static MainActivity startInMoscow() throws Exception {
        // setup runs the full start of the activity; on this first start the app asks for a city
        // through startActivityForResult.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        // The city list is built from the very intent MainActivity sent, so it has the extras that
        // MainActivity set.
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        ListView list = (ListView) cities.findViewById(R.id.lvDbList);
        clickRow(list, "Москва");
        // The result code is the one the city list set when Москва was tapped, handed back as the
        // system would hand it.
        shadowOf(main).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), null);
        screen(main, HomeFragment.class, null);
        return main;
    }

    /** Opens a screen over the current one, as the app's screens do. */
    private static void open(MainActivity main, Fragment fragment) {
        // The fragment goes on the back stack, so popBackStackImmediate in the tests returns to
        // the screen below.
        main.getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /** The e-mail sign-in from the sign-in screen; it returns to the screen before it. */
    /** Signed in as ivan, the review form of the theatre from its card's action button. */
    private static MainActivity openReviewForm() throws Exception {
        // The sign-in screen is opened directly, and the theatre card follows the sign-in.
        MainActivity main = startInMoscow();
        open(main, AuthFragment.newInstance());
        signIn(main, "ivan@example.ru", "qwerty");
        open(main, CompanyFragment.newInstance(112, 0));
        screen(main, CompanyFragment.class, "Страстной бульвар, 8");
        main.findViewById(R.id.btnMain).performClick();
        // The popup item's title holds a line break, and pick matches the text exactly.
        pick("Добавить\nотзыв");
        screen(main, ReviewAddFragment.class, null);
        return main;
    }

    /**
     * The user is signed in from AuthFragment by e-mail. Success is known only when pref_user_name
     * is stored, which happens once the server has accepted the credentials.
     */
    private static void signIn(MainActivity main, String email, String password) throws Exception {
        screen(main, AuthFragment.class, null);
        main.findViewById(R.id.btnByEmail).performClick();
        screen(main, AuthEmailFragment.class, null);
        ((EditText) main.findViewById(R.id.etEmail)).setText(email);
        ((EditText) main.findViewById(R.id.etPassword)).setText(password);
        main.findViewById(R.id.ibAuth).performClick();
        final Activity activity = main;
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_user_name", null) != null;
            }
        });
    }

    /** Waits for the given screen in the container to show the text; returns its texts. */
    private static List<String> screen(final MainActivity main, final Class<?> fragment, final String text) throws Exception {
        try {
            StartTest.waitFor(new StartTest.Condition() {
                public boolean met() {
                    // A null text means the fragment class alone is enough.
                    return fragment.isInstance(main.getCurrentFragment())
                            && (text == null || StartTest.texts(main.findViewById(R.id.container)).contains(text));
                }
            });
        } catch (AssertionError e) {
            // On a timeout, the screen's texts are printed for the log. A new error naming the
            // expected fragment and text, and the one actually shown, replaces the one from
            // waitFor.
            StartTest.printScreen(main);
            throw new AssertionError("no " + fragment.getSimpleName() + " showing " + text + " but " + main.getCurrentFragment());
        }
        // printScreen both prints the screen and returns the texts that callers search.
        return StartTest.printScreen(main);
    }

    /** Taps the row of the current screen's list that shows the text. */
    private static void clickRow(MainActivity main, String text) throws Exception {
        final ViewGroup container = (ViewGroup) main.findViewById(R.id.container);
        final String wanted = text;
        // The text is waited for anywhere in the container first, because the list that holds it
        // may not exist until the data has loaded.
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return StartTest.texts(container).contains(wanted);
            }
        });
        // The list to tap is the one that shows the text, which matters on screens with more than
        // one list.
        clickRow(findList(container, text), text);
    }

    private static void clickRow(final ListView list, final String text) throws Exception {
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return StartTest.texts(list).contains(text);
            }
        });
        // Only laid-out rows are children, which is why the class asks for a tall screen. The
        // child index becomes an adapter position by adding the first visible position; for
        // example, first visible 3 and child 2 gives 5.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartTest.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                // The id comes from the adapter, so the item listener gets the same position and
                // id a real tap would give.
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The search is depth-first, and an outer list whose texts include the text wins over any list
     * nested in it.
     */
    private static ListView findList(View view, String text) {
        if (view instanceof ListView && StartTest.texts(view).contains(text))
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps an item of the action button's popup. */
    private static PopupWindow pick(String title) {
        // The popup is the latest one shown in the application, which is the one btnMain just
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), title);
        // The matching TextView is walked up to its nearest ancestor with a click listener, since
        // the listener may sit on the item's container.
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        item.performClick();
        // Idling runs the work the item posted, such as a fragment transaction, before the caller
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    /**
     * The TextView is found depth-first and must match the whole text exactly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
