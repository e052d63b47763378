/*
 * Drives the signed-in main screen under Robolectric through following companies and users,
 * another user's profile, the news feed, a reminder's details and the follows search, asserting on
 * the texts each screen shows. Each test signs in first through openMainSignedIn, which builds a
 * fresh MainActivity into the shared main field that every helper reads. Navigation and checks go
 * through a chain of waiting helpers: showing polls until the container holds a fragment of the
 * wanted type with all the given texts, fragment and list build on it, and row scrolls a list
 * until a row with a text is drawn, so clickRow can tap it. StartTest.startServers and
 * BackgroundSender.onDestroy run before every test, and the servers are stopped once after the
 * class.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.auth.AuthEmailFragment;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.BackgroundSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Following companies and users as Иван does it in Moscow: the company card's follow and the followed
 * companies under «Подписки», the user search of the follows list and a user's profile with her reviews
 * and photos, the news feed tab and a reminder's details, against the stand-ins of StartTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SocialScreensTest {

    /**
     * Set anew by openMainSignedIn in each test; every helper reaches the activity and its
     * container through it, so that call must come first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Called before every test; theFollowersThatCannotBeLoadedLeaveNoSpinner stops the servers
        // midway, and this call comes again before the next test.
        StartTest.startServers();
        // BackgroundSender.onDestroy is called here and again in tearDown, so each test both
        // begins and ends with it called.
        BackgroundSender.onDestroy();
    }

    @After
    public void tearDown() {
        BackgroundSender.onDestroy();
    }

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    @Test
    public void aCompanyFollowedFromItsCardIsListedUnderTheSubscriptionsAndUnfollowedThere() throws Exception {
        openMainSignedIn();
        // Company 109's card, put straight into the container; the returned view is its follow
        // button, read only once the card has loaded.
        TextView follow = companyCard(109);
        if (follow.getText().toString().equals("Отписаться")) {    // as another test may have left it
            follow.performClick();
            until(follow, "Подписаться");
        }
        follow.performClick();
        // The follow request answers asynchronously, so the button's text is polled until it turns
        // to «Отписаться».
        until(follow, "Отписаться");

        openSubscription("Подписки на компании");
        // list waits for the CompanySubscriptionsFragment first, so the title check below runs on
        // the opened screen.
        ListView companies = list(CompanySubscriptionsFragment.class, R.id.lvCompanies);
        assertEquals("Подписки на компании", main.getSupportActionBar().getTitle());
        // Both the new company and its address must show; the restaurant is a follow already on
        // the account and must stay listed beside it.
        List<String> listed = showing(CompanySubscriptionsFragment.class, "Боулинг «Страйк»", "Садовая-Триумфальная ул., 4");
        assertTrue(listed.toString(), listed.contains("Ресторан «Старый дворик»"));
        clickRow(companies, "Боулинг «Страйк»");
        // The row opens the company card, which shows the followed state as «Отписаться».
        showing(CompanyFragment.class, "Отписаться", "Садовая-Триумфальная ул., 4");
        // Up returns to the subscriptions list; back fails the test if the activity does not
        // handle it.
        back();

        // The row's delete icon, confirmed: the list is asked for again and the company is gone.
        companies = list(CompanySubscriptionsFragment.class, R.id.lvCompanies);
        // The delete icon sits inside the row view, so it is found through row, which waits for
        // the row and scrolls to it.
        row(companies, "Боулинг «Страйк»").findViewById(R.id.ivDelete).performClick();
        // ShadowDialog gives the last dialog shown, so it is taken right after the delete click
        // that shows it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The container is captured once as a final local for the anonymous Condition; waiting for
        // the other company to stay listed keeps an empty list from passing.
        final View screen = screen();
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                List<String> texts = StartTest.texts(screen);
                return !texts.contains("Боулинг «Страйк»") && texts.contains("Ресторан «Старый дворик»");
            }
        });
        // A newly opened card shows «Подписаться» again, so the unfollow reached the server and
        // not only the list.
        until(companyCard(109), "Подписаться");
    }

    @Test
    public void aUserFoundByNameInTheFollowsListIsFollowedFromHerProfileAndUnfollowed() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на пользователей");
        // Waiting for «Мария Смирнова» makes sure the full follows list is loaded before the
        // search replaces it.
        FollowsListFragment follows = (FollowsListFragment) fragment(FollowsListFragment.class, "Мария Смирнова");
        // Typed into the screen's own search.
        follows.searchView.setQuery("редак", false);
        // setQuery with submit false only changes the query text; the filtered list is awaited
        // through showing.
        List<String> found = showing(FollowsListFragment.class, "Редакция");
        // The search results must replace the follows, not be added to them.
        assertFalse(found.toString(), found.contains("Мария Смирнова"));

        clickRow(list(FollowsListFragment.class, R.id.lvObjects), "Редакция");
        // The profile's follow button is tvFollowed, taken here from the profile fragment's view;
        // later it is found through followButton.
        TextView follow = (TextView) fragment(ProfileFragment.class, "Редакция").getView().findViewById(R.id.tvFollowed);
        if (follow.getText().toString().equals("Отписаться")) {    // as another test may have left it
            follow.performClick();
            // followButton looks the view up anew on each poll, so the reference is refreshed
            // here.
            follow = followButton("Подписаться");
        }
        follow.performClick();
        followButton("Отписаться");

        // The list as the subscriptions tab opens it anew.
        openSubscription("Подписки на пользователей");
        // The list loaded anew holds both the earlier follow and the new one.
        showing(FollowsListFragment.class, "Мария Смирнова", "Редакция");
        clickRow(list(FollowsListFragment.class, R.id.lvObjects), "Редакция");
        fragment(ProfileFragment.class, "Редакция");
        // Unfollowing now from the profile reached through the fresh list.
        followButton("Отписаться").performClick();
        followButton("Подписаться");
        openSubscription("Подписки на пользователей");
        List<String> left = showing(FollowsListFragment.class, "Мария Смирнова");
        // The list opened anew no longer holds «Редакция», so the unfollow was stored on the
        // server.
        assertFalse(left.toString(), left.contains("Редакция"));
    }

    @Test
    public void anotherUsersProfileShowsHerReviewsAndPhotosButNoneOfTheOwnersRows() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на пользователей");
        clickRow(list(FollowsListFragment.class, R.id.lvObjects), "Мария Смирнова");
        // Another user's profile shows «Отписаться» because she is reached from Иван's follows.
        List<String> profile = showing(ProfileFragment.class, "Мария Смирнова", "Отзывы", "Фотографии", "Отписаться");
        // «Мои подписки» and «Выход» belong to the owner's own profile and must be absent here.
        assertFalse(profile.toString(), profile.contains("Мои подписки"));
        assertFalse(profile.toString(), profile.contains("Выход"));
        assertEquals("Профиль", main.getSupportActionBar().getTitle());

        clickRow(list(ProfileFragment.class, R.id.lvProfile), "Отзывы");
        List<String> reviews = showing(ReviewListFragment.class, "Пельмени как у бабушки.", "Музыка отличная, но очень громко.");
        // A review of Иван's own must not appear in her list.
        assertFalse("Иван's review", reviews.contains("Лучший зал IMAX в городе."));
        back();

        clickRow(list(ProfileFragment.class, R.id.lvProfile), "Фотографии");
        final GalleryFragment gallery = (GalleryFragment) fragment(GalleryFragment.class);
        // The gallery fills its grid asynchronously; a non-null adapter marks it loaded, and only
        // then is galleryItems read.
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return gallery.gridView.getAdapter() != null;
            }
        });
        assertEquals(90102, gallery.galleryItems.get(0).id);
    }

    @Test
    public void theNewsFeedTabShowsTheCitysNewsOpensAnEventAndPagesOnToASpecialProject() throws Exception {
        openMainSignedIn();
        // Tab index 2 is the news feed; every tab switch goes through the TabHost in MainActivity.
        tab(2);
        List<String> first = showing(NewsFeedFragment.class, "Путешествие на север");
        NewsFeedFragment feed = (NewsFeedFragment) main.getCurrentFragment();
        assertEquals("Лента", main.getSupportActionBar().getTitle());
        // The offers' slider, then events under their category (the local name) and articles in turn.
        assertTrue(first.toString(), first.containsAll(Arrays.asList("Второй кофе бесплатно", "Кино",
                "Путешествие на север", "Трое друзей отправляются на старом автобусе к Белому морю.",
                "Статья", "Куда пойти в выходные")));
        // The project is not on the first page; it is only reached by scrolling on, below.
        assertFalse(first.contains("Гастрономическая карта центра"));

        // An event row opens EventFragment, whose toolbar title is the event's name.
        clickRow(feed.lvObjects, "Путешествие на север");
        fragment(EventFragment.class);
        assertEquals("Путешествие на север", main.getSupportActionBar().getTitle());

        // A new feed, as the tabs make it. Scrolled on, it asks for the next pages with what it
        // showed: an article comes once.
        tab(0);
        // Leaving for tab 0 and coming back builds a new feed, so the paging below starts from the
        // first page.
        tab(2);
        feed = (NewsFeedFragment) fragment(NewsFeedFragment.class, "Путешествие на север");
        // row jumps the selection to the last visible row on each poll until the project is drawn,
        // which makes the feed load further pages.
        View project = row(feed.lvObjects, "Гастрономическая карта центра");
        // rows reads every adapter item, drawn or not, so an article repeated anywhere in the
        // loaded pages fails this count.
        assertEquals(rows(feed.lvObjects).toString(), 1, Collections.frequency(rows(feed.lvObjects), "Куда пойти в выходные"));
        // Unlike clickRow, the click passes 0 as the item id.
        feed.lvObjects.performItemClick(project, feed.lvObjects.getPositionForView(project), 0);
        // The project opens ProjectsFragment with its sections from the first to the last.
        showing(ProjectsFragment.class, "Квартал первый: Тверская", "И напоследок");
        assertEquals("Гастрономическая карта центра", main.getSupportActionBar().getTitle());
    }

    @Test
    public void theFeedScrolledOnKeepsItsEarlierPagesWhenLeftForAProjectAndBack() throws Exception {
        openMainSignedIn();
        tab(2);
        NewsFeedFragment feed = (NewsFeedFragment) fragment(NewsFeedFragment.class, "Путешествие на север");
        // The project row only comes on a later page, so finding it means the feed has paged on.
        View project = row(feed.lvObjects, "Гастрономическая карта центра");
        feed.lvObjects.performItemClick(project, feed.lvObjects.getPositionForView(project), 0);
        fragment(ProjectsFragment.class);
        back();
        // Back from the project, the feed must still hold both the first page's event and the
        // later page's project.
        feed = (NewsFeedFragment) fragment(NewsFeedFragment.class);
        List<String> shown = rows(feed.lvObjects);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Путешествие на север", "Гастрономическая карта центра")));
    }

    @Test
    public void aRemindersDetailsListItsComingEventsAndOpenOne() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на события");
        // Иван's reminder of films named like «Путешествие».
        clickRow(list(EventsReminderFragment.class, R.id.lvObjects), "Путешествие");
        // showing returns the texts of the printed screen in order; that list is read by position
        // below.
        List<String> details = showing(EventsReminderDetailsFragment.class, "Путешествие на север");
        assertEquals("Путешествие", main.getSupportActionBar().getTitle());
        assertFalse(details.toString(), details.contains("Тихий город"));
        // The event's message sits two texts after its title, e.g. a title at index 3 gives the
        // message at index 5.
        String message = details.get(details.indexOf("Путешествие на север") + 2);
        // The message must be the quoted title, a dd.MM.yyyy date, an HH:mm time and a cinema name
        // in guillemets.
        assertTrue(message, message.matches("«Путешествие на север»: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d, Кинотеатр «.*»"));

        clickRow(list(EventsReminderDetailsFragment.class, R.id.lvObjects), "Путешествие на север");
        final EventFragment card = (EventFragment) fragment(EventFragment.class);
        // The card's description arrives after the card opens, so its text is polled.
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return card.tvDescription.getText().toString().startsWith("Трое друзей");
            }
        });
    }

    @Test
    public void aSearchThatFindsNobodySaysSoAndClearingItBringsBackTheFollows() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на пользователей");
        FollowsListFragment follows = (FollowsListFragment) fragment(FollowsListFragment.class, "Мария Смирнова");
        // A query that matches nobody must show «Ничего не найдено».
        follows.searchView.setQuery("Никто", false);
        showing(FollowsListFragment.class, "Ничего не найдено");
        // Clearing the query brings back the follows and must remove the empty-result text.
        follows.searchView.setQuery("", false);
        List<String> shown = showing(FollowsListFragment.class, "Мария Смирнова");
        assertFalse(shown.toString(), shown.contains("Ничего не найдено"));
    }

    @Test
    public void twoLoadsOfTheFollowedCompaniesAtOnceListEachCompanyOnce() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на компании");
        CompanySubscriptionsFragment subscriptions = (CompanySubscriptionsFragment) fragment(CompanySubscriptionsFragment.class, "Ресторан «Старый дворик»");
        subscriptions.onRefresh();
        // Two refreshes in a row start two loads that run together.
        subscriptions.onRefresh();
        // Robolectric's main looper runs posted tasks only when it is advanced.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));    // both loads start
        Thread.sleep(1000);    // their follow lists come
        showing(CompanySubscriptionsFragment.class, "Ресторан «Старый дворик»");
        Thread.sleep(1000);    // and then their companies
        List<String> listed = showing(CompanySubscriptionsFragment.class, "Ресторан «Старый дворик»");
        // rows reads the whole adapter, so a company added by both loads would count twice.
        assertEquals(listed.toString(), 1, Collections.frequency(rows(subscriptions.lvCompanies), "Ресторан «Старый дворик»"));
    }

    @Test
    public void aSearchClearedBeforeItsAnswerLeavesTheFollowsShown() throws Exception {
        openMainSignedIn();
        openSubscription("Подписки на пользователей");
        FollowsListFragment follows = (FollowsListFragment) fragment(FollowsListFragment.class, "Мария Смирнова");
        follows.searchView.setQuery("редак", false);
        Thread.sleep(1000);    // the search's answer has come, not yet shown
        // The query is cleared after the search's answer came: that late answer must not replace
        // the follows.
        follows.searchView.setQuery("", false);
        List<String> shown = showing(FollowsListFragment.class, "Мария Смирнова");
        assertFalse(shown.toString(), shown.contains("Редакция"));
        // The spinner must be hidden once the search is given up.
        assertEquals(View.GONE, follows.pbLoading.getVisibility());
    }

    @Test
    public void theFollowersThatCannotBeLoadedLeaveNoSpinner() throws Exception {
        openMainSignedIn();
        tab(3);
        StartTest.stopServers();    // the server is out of reach
        // The servers were stopped after the subscriptions tab opened, so only the followers load
        // fails.
        clickRow(list(SubscriptionsFragment.class, R.id.lvSubscriptions), "Подписчики");
        StartTest.waitGone(((FollowersListFragment) fragment(FollowersListFragment.class)).pbLoading);
    }

    // ---------------------------------------------------------------- as the user does it

    /** The main screen after the city list chose Москва, and Иван signed in from the menu. */
    private void openMainSignedIn() throws Exception {
        // The activity is built and set up; on start it asks for a city, which is caught below as
        // the next intent started for a result.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        // The city list is built from that very intent, as when the main screen launched it.
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        clickRow((ListView) cities.findViewById(R.id.lvDbList), "Москва");
        // The city screen's result code is handed back to main with the same request intent and no
        // data intent.
        shadowOf(main).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), null);
        fragment(HomeFragment.class);
        // Tab 4 is the menu, which offers «Войти» while signed out.
        tab(4);
        clickRow(list(MenuFragment.class, R.id.lvObjects), "Войти");
        fragment(AuthFragment.class).getView().findViewById(R.id.btnByEmail).performClick();
        fragment(AuthEmailFragment.class);
        ((EditText) screen().findViewById(R.id.etEmail)).setText("ivan@example.ru");
        ((EditText) screen().findViewById(R.id.etPassword)).setText("qwerty");
        screen().findViewById(R.id.ibAuth).performClick();
        // After signing in, the menu shows «Сменить город».
        fragment(MenuFragment.class, "Сменить город");
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                // Signed in means both a non-empty auth id for the app and a menu that no longer
                // offers «Войти».
                return VApplication.getAuthId(main).length() > 0 && !StartTest.texts(screen()).contains("Войти");
            }
        });
    }

    /** The card of a company as an article's link opens it; its follow button once the card is loaded. */
    private TextView companyCard(int id) throws Exception {
        // The card replaces the container's content with a back-stack entry, so Up later returns
        // from it.
        main.getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(id, 0)).addToBackStack(null).commit();
        final CompanyFragment card = (CompanyFragment) fragment(CompanyFragment.class);
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                // The button is read only once companyInfo is set and the button is on screen, so
                // its text reflects the loaded follow state.
                return card.companyInfo != null && card.btnSubscribe.isShown();
            }
        });
        return card.btnSubscribe;
    }

    private TextView followButton(final String text) throws Exception {
        // A one-element array lets the anonymous Condition hand the found view out.
        final TextView[] button = new TextView[1];
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                // Looked up on every poll rather than once, so a view that appears later is still
                // found.
                button[0] = (TextView) screen().findViewById(R.id.tvFollowed);
                return button[0] != null && button[0].isShown() && text.equals(button[0].getText().toString());
            }
        });
        return button[0];
    }

    /**
     * Polls the text of the same view throughout, unlike followButton.
     */
    private static void until(final TextView view, final String text) throws Exception {
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                return text.equals(view.getText().toString());
            }
        });
    }

    private void tab(int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
    }

    /** The subscriptions tab, and its row with the given name. */
    private void openSubscription(String row) throws Exception {
        tab(3);
        clickRow(list(SubscriptionsFragment.class, R.id.lvSubscriptions), row);
    }

    /** The toolbar's Up. */
    private void back() {
        // onSupportNavigateUp must return true, or the test fails here.
        assertTrue(main.onSupportNavigateUp());
    }

    private View screen() {
        return main.findViewById(R.id.container);
    }

    private Fragment fragment(Class<? extends Fragment> type, String... texts) throws Exception {
        // Waits first, so the returned current fragment is of the wanted type with its texts on
        // screen.
        showing(type, texts);
        return main.getCurrentFragment();
    }

    private ListView list(Class<? extends Fragment> type, int id) throws Exception {
        // Waits for the fragment but for no texts, so the list may still be empty; row then waits
        // for its rows.
        return (ListView) fragment(type).getView().findViewById(id);
    }

    /** Waits for the fragment in the container and for its texts to hold the given ones; returns the texts. */
    private List<String> showing(final Class<? extends Fragment> type, final String... texts) throws Exception {
        try {
            StartTest.waitFor(new StartTest.Condition() {
                public boolean met() {
                    return type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null
                            && StartTest.texts(screen()).containsAll(Arrays.asList(texts));
                }
            });
        } catch (AssertionError e) {
            // The rethrown error names the wanted type and texts beside the fragment and texts
            // actually showing, so a timeout tells what the screen held.
            throw new AssertionError(type.getSimpleName() + " " + Arrays.toString(texts) + " not shown: "
                    + main.getCurrentFragment() + " " + StartTest.texts(screen()));
        }
        // The returned texts come from StartTest.printScreen of the whole activity.
        return StartTest.printScreen(main);
    }

    /** The texts of the list's data rows, as scrolling through it shows them. */
    private static List<String> rows(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called with no recycled view for every item, so rows off screen are read
            // too; null items are skipped.
            if (list.getAdapter().getItem(i) != null) texts.addAll(StartTest.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static View row(final ListView list, final String text) throws Exception {
        final View[] found = new View[1];
        StartTest.waitFor(new StartTest.Condition() {
            public boolean met() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    // A hidden list matches nothing, even when its children hold the text.
                    if (list.isShown() && StartTest.texts(list.getChildAt(i)).contains(text)) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                // When no drawn row holds the text, the selection jumps to the last visible
                // position so the next poll sees further rows.
                if (list.getChildCount() > 0) list.setSelection(list.getLastVisiblePosition());    // as a user scrolls on
                return false;
            }
        });
        return found[0];
    }

    private static void clickRow(ListView list, String text) throws Exception {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // The position comes from the row view and the item id from the adapter, as a real tap
        // passes them.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }
}
