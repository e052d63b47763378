/*
 * End-to-end Robolectric tests of events, reminders, comments, articles, a special project,
 * offers, food and galleries. Each test enters through openMain, which sets Wi-Fi connectivity,
 * builds MainActivity into the field main and answers the city request with Москва. It then moves
 * with tap, action and clickRow. current() and title() idle the main looper before reading, so
 * pending transactions have been committed. Waiting and reading go through StartTest (waitFor,
 * waitGone, rows, texts, rowView). The servers are started before each test and stopped after the
 * class, and BackgroundSender is dropped before and after each test. publishQueue reads the local
 * publish_objects table to tell when a background send is done.
 */
package ru.pellario.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.auth.AuthEmailFragment;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.BackgroundSender;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pellario.android.StartTest.clickRow;
import static ru.pellario.android.StartTest.rowView;
import static ru.pellario.android.StartTest.rows;
import static ru.pellario.android.StartTest.texts;
import static ru.pellario.android.StartTest.waitGone;
import static ru.pellario.android.StartTest.waitFor;

/**
 * Events, reminders, comments, articles, a special project, offers, food offers and galleries, each opened the
 * way the app opens it from the main screen, with data from the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * Set anew by openMain in every test. Every helper below reads it, so openMain, or a way in
     * that calls it, must run first.
     */
    private MainActivity main;

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    /**
     * The stand-ins are started unless they listen (one that another run started may have stopped meanwhile), and
     * the sender, a singleton that keeps the context of the test that made it, is dropped.
     */
    @Before
    public void setUp() throws Exception {
        StartTest.startServers();
        BackgroundSender.onDestroy();
    }

    @After
    public void tearDown() {
        // The sender is dropped after the test too, so no test leaves one holding its context.
        BackgroundSender.onDestroy();
    }

    @Test
    public void theEventsListOpensAnEventCardWithItsDescriptionSeancesAndPlaces() throws Exception {
        openEvents();
        EventsListFragment list = (EventsListFragment) current();
        assertEquals("Афиша", title());
        List<String> rows = rows(list.lvEvents);
        // Both events must be listed, and in this order: the first before the second.
        int first = rows.indexOf("Путешествие на север"), second = rows.indexOf("Тихий город");
        assertTrue(rows.toString(), first >= 0 && second > first);
        // The recommended slider shows only when the list has an event to recommend.
        assertEquals("the best event is recommended", View.VISIBLE, list.vpRecomended.getVisibility());

        EventFragment card = openEvent(list, "Путешествие на север");
        assertEquals("Путешествие на север", title());
        assertTrue(card.tvDescription.getText().toString().startsWith("Трое друзей отправляются на старом автобусе к Белому морю, чтобы"));
        // (?s) lets .* run over line breaks. The time must begin with today or tomorrow and an
        // HH:MM time, since the list holds the events of the next 24 hours.
        assertTrue(card.tvTime.getText().toString(), card.tvTime.getText().toString().matches("(?s)(Сегодня|Завтра): \\d\\d:\\d\\d.*"));
        assertEquals("О фильме", card.btnShowInfo.getText().toString());
        assertEquals("Анна Лебедева", card.tvDirector.getText().toString());
        assertEquals("12+", card.tvAgeRestriction.getText().toString());
        // Shown in two cinemas: no single place, a list of both.
        assertEquals(View.GONE, card.placeLayout.getVisibility());
        // The button shows the list of all places, which is read after the tap.
        card.btnShowPlaces.performClick();
        List<String> places = texts(card.layoutSeveralPlaces);
        assertTrue(places.toString(), places.containsAll(asList("Кинотеатр «Октябрь»", "Кинотеатр «Звезда»")));
    }

    @Test
    public void aPullToRefreshOfTheEventsListKeepsItsIndicatorUntilTheListIsShownAgain() throws Exception {
        openEvents();
        final EventsListFragment list = (EventsListFragment) current();
        // A fresh adapter is set when the refreshed answer is shown, so a different adapter object
        // marks the moment the answer appears.
        final Object shown = list.lvEvents.getAdapter();
        // An array, so that the anonymous Runnable can write the value it sees.
        final boolean[] refreshingOnceSent = new boolean[1];
        list.onRefresh();
        // Runs right after the pull's delayed step has sent the request, before its answer can be handled.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Records whether the indicator is still on at that moment.
                refreshingOnceSent[0] = list.swipeRefreshLayout.isRefreshing();
            }
        }, 1000);
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return list.lvEvents.getAdapter() != shown;
            }
        });
        // The indicator must have stayed on from the pull until the request was sent.
        assertTrue("refreshing while the request runs", refreshingOnceSent[0]);
        assertFalse("not refreshing once the answer is shown", list.swipeRefreshLayout.isRefreshing());
        assertTrue(rows(list.lvEvents).contains("Тихий город"));
    }

    @Test
    public void aFilmTappedInTheRecommendedSliderOpensAsAFilm() throws Exception {
        openEvents();
        ViewPager slider = ((EventsListFragment) current()).vpRecomended;
        for (int i = 0; i < slider.getChildCount(); i++)
            if (texts(slider.getChildAt(i)).contains("Путешествие на север")) slider.getChildAt(i).performClick();
        waitGone(((EventFragment) current()).pbLoading);
        main.findViewById(R.id.btnMain).performClick();
        // A popup that offers to buy a ticket is what marks the card as opened as a film.
        assertTrue(texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).contains("Купить билет"));
    }

    @Test
    public void aSignedInUserSubscribesToAnEventAndSeesTheReminderInTheListWhereItIsRemoved() throws Exception {
        openEvents();
        EventFragment card = openEvent((EventsListFragment) current(), "Тихий город");
        // The user is not signed in, so this tap opens the sign-in screen.
        card.btnSubscribe.performClick();
        signIn();
        // Sign-in must return to the same card instance, not to a new one.
        assertEquals(card, current());
        // The second tap subscribes for real. subscribeId becomes positive once the server has
        // answered.
        card.btnSubscribe.performClick();
        final EventFragment subscribed = card;
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return subscribed.subscribeId > 0;
            }
        });
        assertEquals("Отписаться", card.btnSubscribe.getText().toString());

        // Back to the events dashboard, whose button opens the user's reminders.
        main.getFragmentManager().popBackStackImmediate();
        // Two pops lead from the card back through the list to the events dashboard.
        main.getFragmentManager().popBackStackImmediate();
        ((EventsDashboardFragment) current()).btnSubscription.performClick();
        final EventsReminderFragment reminders = (EventsReminderFragment) current();
        waitGone(reminders.pbLoading);
        assertEquals("Мои подписки", title());
        // Reminders from earlier runs may also name the event, so the rows are counted rather than
        // checked for a single one.
        final int count = Collections.frequency(rows(reminders.lvObjects), "Тихий город");
        assertTrue(rows(reminders.lvObjects).toString(), count > 0);

        View row = rowView(reminders.lvObjects, "Тихий город");
        row.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // The wait ends either when the list is hidden, because the last reminder is gone,
                // or when one row fewer names the event.
                return reminders.lvObjects.getVisibility() != View.VISIBLE
                        || Collections.frequency(rows(reminders.lvObjects), "Тихий город") == count - 1;
            }
        });
    }

    @Test
    public void anEventsTrailerOpensThePlayerTitledWithTheEventWithItsVideoCued() throws Exception {
        openEvents();
        EventFragment card = openEvent((EventsListFragment) current(), "Тихий город");
        card.ivStartVideo.performClick();
        // The trailer starts the player activity, which Robolectric records instead of launching.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, YouTubeActivity.class), intent.getComponent());
        // The player is built from the recorded intent, so it gets the video id and title the card
        // put in it.
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        assertEquals("Тихий город", player.getSupportActionBar().getTitle());
        // The trailer of stubs/api-data.json, as the player stand-in shows what it has cued.
        assertTrue(texts(player.getWindow().getDecorView()).contains("YouTube: video Tx3gHq9LmPw cued"));
    }

    @Test
    public void thePlayerRecreatedByTheSystemCuesItsVideoAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)
                .putExtra("videoId", "Tx3gHq9LmPw").putExtra("label", "Тихий город");
        // recreate() destroys and rebuilds the activity as the system would. The cued-video text
        // must be there again after it.
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().recreate().get();
        assertTrue(texts(player.getWindow().getDecorView()).contains("YouTube: video Tx3gHq9LmPw cued"));
    }

    @Test
    public void aTrailerLinkWithoutAQueryStringCuesItsVideo() throws Exception {
        openMain();
        // Event 308 of stubs/api-data.json: its link ends at the video id, with no "?rel=0".
        main.getFragmentManager().beginTransaction().replace(R.id.container, EventFragment.newInstance(1, 308, "Тихий город", 0)).commit();
        EventFragment card = (EventFragment) current();
        waitGone(card.pbLoading);
        card.ivStartVideo.performClick();
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(texts(player.getWindow().getDecorView()).contains("YouTube: video Tx3gHq9LmPw cued"));
    }

    @Test
    public void aCommentIsReadInFullAndANewOneIsSentAndSeenWhenTheEventIsOpenedAgain() throws Exception {
        openEvents();
        EventsListFragment list = (EventsListFragment) current();
        EventFragment card = openEvent(list, "Путешествие на север");
        // The rows of the card's info list include both the comments and their authors' names.
        List<String> comments = rows(card.lvEventInfoList);
        assertTrue(comments.toString(), comments.contains("Смотрели всей семьёй, очень понравилось!") && comments.contains("Мария Смирнова"));

        clickRow(card.lvEventInfoList, "Смотрели всей семьёй, очень понравилось!");
        final CommentFragment comment = (CommentFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // commentItem is set once the comment has loaded from the server.
                return comment.commentItem != null;
            }
        });
        assertEquals("Комментарий", title());
        assertEquals("Путешествие на север", comment.tvCompanyName.getText().toString());
        assertTrue(rows(comment.lvReviewInfo).contains("Смотрели всей семьёй, очень понравилось!"));
        // Back to the event card, whose main button offers a new comment.
        main.getFragmentManager().popBackStackImmediate();

        // The first try opens the sign-in screen, since signIn requires it.
        action("Комментарий");
        signIn();
        action("Комментарий");
        CommentAddFragment add = (CommentAddFragment) current();
        // The nanoTime suffix keeps this comment apart from the ones earlier runs left on the
        // server.
        String text = "Отличный фильм, " + System.nanoTime();
        add.etComment.setText(text);
        add.btnWrite.performClick();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // Done means back on the event with nothing left in the local publication queue,
                // so the background sender has sent the comment.
                return current() instanceof EventFragment && publishQueue() == 0;
            }
        });

        // A later read: back to the list and into the event again.
        main.getFragmentManager().popBackStackImmediate();
        card = openEvent((EventsListFragment) current(), "Путешествие на север");
        comments = rows(card.lvEventInfoList);
        // The new comment must show under the signed-in user's name.
        assertTrue(comments.toString(), comments.contains(text) && comments.contains("Иван Петров"));
    }

    @Test
    public void leavingTheCommentFormRightAfterSendingStaysOnTheEvent() throws Exception {
        openEvents();
        openEvent((EventsListFragment) current(), "Путешествие на север");
        action("Комментарий");
        signIn();
        action("Комментарий");
        CommentAddFragment add = (CommentAddFragment) current();
        add.etComment.setText("Хороший фильм");
        add.btnWrite.performClick();
        main.getFragmentManager().popBackStackImmediate();
        // A second of looper time lets the delayed steps after sending run. The event card must
        // still be the screen afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current() instanceof EventFragment);
    }

    @Test
    public void aGuideArticleShowsItsTextAndCompanies() throws Exception {
        final ArticleListFragment list = openGuides();
        clickRow(list.lvObjects, "Куда пойти в выходные");
        final ArticleFragment article = (ArticleFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return article.articleItem != null;
            }
        });
        assertEquals("Куда пойти в выходные", title());
        assertEquals("Куда пойти в выходные", article.tvName.getText().toString());
        // The article's HTML is handed to the WebView through loadDataWithBaseURL, whose last data
        // the shadow keeps.
        assertTrue(shadowOf(article.webView).getLastLoadDataWithBaseURL().data.contains("Начните субботу с завтрака в кофейне"));
        // The company links must be exactly these three, in this order.
        assertEquals(asList("Ресторан «Старый дворик»", "Кинотеатр «Октябрь»", "Боулинг «Страйк»"), texts(article.layoutCompanies));
        // The page loads (as a web engine tells its client), then the article shows.
        shadowOf(article.webView).getWebViewClient().onPageFinished(article.webView, "http://articles.example/");
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return article.rootView.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aNetworkLinkedFromAnArticleOpensTheNetworkCard() throws Exception {
        openMain();
        // Article 403 is opened directly, with a null second argument.
        main.getFragmentManager().beginTransaction().replace(R.id.container, ArticleFragment.newInstance(403, null)).addToBackStack(null).commit();
        final ArticleFragment article = (ArticleFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return article.articleItem != null;
            }
        });
        for (int i = 0; i < article.layoutCompanies.getChildCount(); i++)
            if (texts(article.layoutCompanies.getChildAt(i)).contains("Пельменная №1")) article.layoutCompanies.getChildAt(i).performClick();
        // A network link opens the network card, not a company card.
        assertTrue(String.valueOf(current()), current() instanceof CompanyNetFragment);
    }

    @Test
    public void aSpecialProjectListsItsPartsAndOpensOne() throws Exception {
        ArticleListFragment list = openGuides();
        clickRow(list.lvObjects, "Гастрономическая карта центра");
        final ProjectsFragment project = (ProjectsFragment) current();
        waitGone(project.pbLoading);
        assertEquals("Гастрономическая карта центра", title());
        List<String> parts = rows(project.lvObjects);
        // The project's list mixes part titles with text from the parts.
        assertTrue(parts.toString(), parts.containsAll(asList("Квартал первый: Тверская", "Пельмени ручной лепки.", "И напоследок")));

        clickRow(project.lvObjects, "Квартал первый: Тверская");
        ProjectInfoFragment info = (ProjectInfoFragment) current();
        // The part's screen is titled with the part's short name, not with the row text that was
        // tapped.
        assertEquals("Тверская", title());
        assertEquals("Тверская", info.tvName.getText().toString());
        assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.contains("Начинаем с «Старого дворика»: щи, пироги и летняя веранда."));
    }

    @Test
    public void theFoodOffersOfTheCityOpenAnOfferCard() throws Exception {
        openFood();
        clickRow(categories(), "Спецпредложения");
        final ShowcaseListFragment list = (ShowcaseListFragment) current();
        waitGone(list.pbLoading);
        assertEquals("Спецпредложения", title());
        List<String> offers = rows(list.lvShowcases);
        assertTrue(offers.toString(), offers.containsAll(asList(
                "Банкет со скидкой 20%", "Ресторан «Старый дворик»", "2400 руб.", "3000 руб", "Второй кофе бесплатно")));
        // Only food offers are listed, so the cinema's offer must be absent.
        assertFalse("a cinema's offer is not food", offers.contains("Билеты по будням до 17:00"));

        clickRow(list.lvShowcases, "Банкет со скидкой 20%");
        ShowcaseFragment card = (ShowcaseFragment) current();
        // The card's title is the offer's full name, which differs from the list row.
        assertEquals("Скидка 20% на банкеты", title());
        assertEquals("Скидка 20% на банкеты", card.tvName.getText().toString());
        assertEquals("При заказе банкета от 10 гостей — скидка 20% на всё меню.", card.tvDescription.getText().toString());
        assertEquals("Ресторан «Старый дворик»", card.tvPlace.getText().toString());
        assertEquals("2400 руб.", card.tvPrice.getText().toString());
    }

    @Test
    public void theBreakfastsOfTheCityOpenABreakfastCard() throws Exception {
        openFood();
        clickRow(categories(), "Завтраки");
        final FoodsListFragment list = (FoodsListFragment) current();
        waitGone(list.pbLoading);
        assertEquals("Завтраки", title());
        List<String> foods = rows(list.lvObjects);
        assertTrue(foods.toString(), foods.containsAll(asList(
                "Сырники со сметаной", "Круассан и капучино", "Завтрак с варениками", "С 08:00 по 12:00", "До 15 минут")));
        // Only breakfasts are listed, so the lunch must be absent.
        assertFalse("a lunch is not a breakfast", foods.contains("Бизнес-ланч «Классика»"));

        clickRow(list.lvObjects, "Сырники со сметаной");
        final FoodFragment card = (FoodFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // foodItem is set once the card's data has loaded.
                return card.foodItem != null;
            }
        });
        assertEquals("Сырники со сметаной", card.tvName.getText().toString());
        assertEquals("Ресторан «Старый дворик»", card.tvPlace.getText().toString());
        assertEquals("Сырники, сметана и ягодный соус, чай или кофе.", card.tvDescription.getText().toString());
        assertEquals("С 08:00 по 12:00", card.tvTime.getText().toString());
        // The price is formatted through the app's R.string.price resource with 390.
        assertEquals(main.getString(R.string.price, 390), card.tvPrice.getText().toString());
    }

    @Test
    public void aCompanysGalleriesOpenOneGalleryWithItsPictures() throws Exception {
        openMain();
        // As an article's company link opens a company.
        main.getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(101, 0)).addToBackStack(null).commit();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // The test waits until the company's data is in, since the photo buttons depend on
                // it.
                return current() instanceof CompanyFragment && ((CompanyFragment) current()).companyInfo != null;
            }
        });
        CompanyFragment company = (CompanyFragment) current();
        (company.btnShowPhotos.getVisibility() == View.VISIBLE ? company.btnShowPhotos : company.layoutBestPhotos).performClick();
        final GalleryListFragment galleries = (GalleryListFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return galleries.lvGallery.getAdapter() != null;
            }
        });
        assertEquals("Фотогалереи", title());
        // Exactly two galleries, in this order.
        assertEquals(asList("Интерьер", "Фото посетителей"), rows(galleries.lvGallery));

        clickRow(galleries.lvGallery, "Интерьер");
        final GalleryFragment gallery = (GalleryFragment) current();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return gallery.gridView.getAdapter() != null;
            }
        });
        assertEquals("Галерея", title());
        // The gallery has three pictures, and the first has id 70101.
        assertEquals(3, gallery.gridView.getAdapter().getCount());
        assertEquals(70101, gallery.galleryItems.get(0).id);
    }

    // ---------------------------------------------------------------- the ways in

    /** The main screen with Moscow chosen, as the start leaves it, on Wi-Fi. */
    private void openMain() throws Exception {
        // A connected Wi-Fi network is set as both the Wi-Fi entry and the active network, so a
        // connectivity check by the app finds it online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        // On this first start, setup makes the app ask for a city through startActivityForResult.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        final DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        final ListView list = (ListView) cities.findViewById(R.id.lvDbList);
        // The test waits until the city list has loaded Москва from the server before tapping it.
        waitFor(new StartTest.Condition() {
            public boolean met() {
                return rows(list).contains("Москва");
            }
        });
        clickRow(list, "Москва");
        // RESULT_OK is passed directly, rather than the code the city list set.
        shadowOf(main).receiveResult(cityRequest.intent, Activity.RESULT_OK, null);
        // The home screen shows once the city has been chosen.
        assertTrue(current() instanceof HomeFragment);
    }

    /** Home, "Афиша", "Все": the events of the next 24 hours. */
    private void openEvents() throws Exception {
        openMain();
        // The same id serves the home tile and the dashboard's button for all events. The first
        // tap opens the dashboard, titled «Афиша», and the second opens the list.
        tap(R.id.btnTitle11);
        assertEquals("Афиша", title());
        tap(R.id.btnTitle11);
        final EventsListFragment list = (EventsListFragment) current();
        waitGone(list.pbLoading);
    }

    private EventFragment openEvent(EventsListFragment list, String name) throws Exception {
        clickRow(list.lvEvents, name);
        final EventFragment card = (EventFragment) current();
        // The card is complete once its loading indicator is gone, and its name must match the row
        // that was tapped.
        waitGone(card.pbLoading);
        assertEquals(name, card.tvName.getText().toString());
        return card;
    }

    /** Home, "Путеводитель", once the city's guides are known locally. */
    private ArticleListFragment openGuides() throws Exception {
        openMain();
        // The ids must be stored before the tile is tapped, since the guides list is built from
        // them.
        waitForActualIds();
        tap(R.id.btnTitle23);
        final ArticleListFragment list = (ArticleListFragment) current();
        waitGone(list.pbLoading);
        assertEquals("Путеводители", title());
        return list;
    }

    /** Home, "Еда", once the city's actual offers and breakfasts are known locally. */
    private void openFood() throws Exception {
        openMain();
        waitForActualIds();
        tap(R.id.btnTitle12);
        assertEquals("Еда", title());
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // The categories adapter may still be null right after the tap, which is why it is
                // checked first.
                return categories().getAdapter() != null && rows(categories()).contains("Завтраки");
            }
        });
    }

    /** The ids of the city's actual offers, breakfasts and guides that the city choice has the app store. */
    private void waitForActualIds() throws Exception {
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // All three counts must be positive. The arguments 5 and 0 are passed to SqlHelper
                // as they stand.
                return SqlHelper.getShowcaseCount(main, 5) > 0 && SqlHelper.getBreakfastsCount(main) > 0
                        && SqlHelper.getArticlesCount(main, 0) > 0;
            }
        });
    }

    private ListView categories() {
        // The cast fails when the current screen is not a categories screen.
        return ((CategoriesFragment) current()).lvCategories;
    }

    /** Over the sign-in screen that a signed-in-only action opened: by e-mail, as ivan. */
    private void signIn() throws Exception {
        // Only valid when a signed-in-only action has just opened the sign-in screen.
        assertTrue(String.valueOf(current()), current() instanceof AuthFragment);
        main.findViewById(R.id.btnByEmail).performClick();
        assertTrue(current() instanceof AuthEmailFragment);
        ((EditText) main.findViewById(R.id.etEmail)).setText("ivan@example.ru");
        ((EditText) main.findViewById(R.id.etPassword)).setText("qwerty");
        main.findViewById(R.id.ibAuth).performClick();
        waitFor(new StartTest.Condition() {
            public boolean met() {
                // Sign-in is done when neither sign-in screen is current, meaning the app has
                // moved back to where the action began.
                return !(current() instanceof AuthEmailFragment) && !(current() instanceof AuthFragment);
            }
        });
        // A signed-in user has a non-empty auth id.
        assertFalse(VApplication.getAuthId(main).isEmpty());
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        // Idling after the tap runs the transaction it started, before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main round button and the item of its menu with this title. */
    private void action(String item) {
        main.findViewById(R.id.btnMain).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup must be showing, or the item could not be tapped by a user.
        assertTrue(popup.isShowing());
        View view = clickable(popup.getContentView(), item);
        assertTrue(item, view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view, String text) {
        // A view is checked before its children, so the outermost clickable view holding the text
        // wins over a TextView inside it.
        if (view.hasOnClickListeners() && texts(view).contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- what the user sees

    private android.app.Fragment current() {
        // Idling first commits any pending fragment transaction, so the fragment returned is the
        // one on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment();
    }

    private String title() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /** Publications the background sender still has to send. */
    private int publishQueue() {
        SqlManager sql = new SqlManager(main);
        // The count is read while holding the SqlManager class monitor, and the database is closed
        // in finally even if the query throws.
        synchronized (SqlManager.class) {
            try {
                sql.openDataBase();
                // COUNT(*) yields a single row, read by moveToFirst and then getInt(0).
                Cursor cursor = sql.db.query("publish_objects", new String[]{"COUNT(*)"}, null, null, null, null, null);
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            } finally {
                sql.close();
            }
        }
    }
}
