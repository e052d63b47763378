/*
 * Robolectric tests that drive the app's activities and fragments the way a user would. They cover
 * the board, the splash banner, feedback, gallery photos, the tutorial, the licence, the menu
 * screens and check-ins, then check what the screens, the preferences, the SQL tables and the
 * toasts hold afterwards. Most tests first call openMain, which sets the shared `main` field that
 * every screen helper reads. The helpers waitFor, showing and clickRow poll until the expected
 * fragment or row appears, and published polls the publish_objects table until a queued upload is
 * gone. setUp and tearDown reset the sender and the static location between tests, and setUp
 * reports a connected Wi-Fi network.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pellario.android.auth.AuthEmailFragment;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.BackgroundSender;
import ru.raltevio.android.RalteVioView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard, the start banner, feedback, a company photo and its viewer, the tutorial, the
 * licence and check-ins, each opened as the app opens it in Moscow, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MiscScreensTest {

    /**
     * The Robolectric application, used both for the default shared preferences and for SqlHelper
     * and SqlManager, so the tests read the same data the screens wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openMain, or directly in the city-list test; screen(), showing, menu, type and tile
     * all read it, so they need it set first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, while stopServers runs once after the whole class.
        StartTest.startServers();
        BackgroundSender.onDestroy();
        // On Wi-Fi, as the banner library requires.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow lets the test set what the connectivity service reports without a real
        // network.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Wi-Fi is registered both by type and as the active network, so code asking either way
        // sees a connected Wi-Fi link.
        connectivity.setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        BackgroundSender.onDestroy();
        VApplication.setYandexLocation(null);    // static: kept from one test to the next
    }

    @AfterClass
    public static void stopServers() {
        // Runs once for the class, after the last test.
        StartTest.stopServers();
    }

    /**
     * Chooses the first preset from the board tab, signs in through a long press, deletes one
     * tile, adds a named group, applies the board, and checks the stored order and that the group
     * opens as a board.
     */
    @Test
    public void theBoardOfAChosenPresetTakesANewGroupAndLosesATileForGood() throws Exception {
        openMain();
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // With no preset chosen yet, the board tab starts the preset list for a result; the next
        // line takes that request.
        tabs.setCurrentTab(1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Built from the request's own intent, so it gets whatever extras the main screen put
        // there.
        final DashboardActivity presets = Robolectric.buildActivity(DashboardActivity.class, request.intent).setup().get();
        StartTest.waitFor(() -> StartTest.texts(presets.getWindow().getDecorView()).containsAll(Arrays.asList("Моя Москва", "Любимые места")));
        presets.findViewById(R.id.btnSelect).performClick();
        // The result code is read from the preset activity after btnSelect; no data intent is
        // passed back.
        shadowOf(main).receiveResult(request.intent, shadowOf(presets).getResultCode(), null);
        showing(DashboardFragment.class, "Старый дворик", "Пельменная №1", "Кино", "Зерно", "Луна");
        // The chosen preset's guid, read from preferences; the default empty string is only the
        // fallback when the key is missing.
        String preset = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_dashboard_preset_guid", "");
        // The group's picture is its first company's, which only the board's sync (dashboardsync) brings.
        StartTest.waitFor(() -> SqlHelper.getPresetData(context, preset).get(2).prefillImageId > 0);
        // Index 2 is the third stored item, which matches the third tile shown above.
        assertEquals("Кино", SqlHelper.getPresetData(context, preset).get(2).title);

        // Signed out, a long press asks for the sign-in instead of editing.
        tile("Зерно").performLongClick();
        // The long press opened the sign-in screen, which signIn expects to be showing first.
        signIn("ivan@example.ru", "qwerty");
        showing(DashboardFragment.class, "Зерно");

        // Signed in, the long press now puts the tile into editing, where its delete icon can be
        // tapped.
        tile("Зерно").performLongClick();
        tile("Зерно").findViewById(R.id.ivDelete).performClick();
        screen().findViewById(R.id.btnNewBoard).performClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button2));    // «Группу»
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        // nanoTime modulo 100000 gives a suffix from 0 to 99999, so runs against the same server
        // add differently named groups; for example 123456789 ns gives "Театры 56789".
        String group = "Театры " + System.nanoTime() % 100000;
        find(named.getWindow().getDecorView(), EditText.class, null).setText(group);
        click(named.getButton(AlertDialog.BUTTON_POSITIVE));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itApply, 0);

        List<String> stored = new ArrayList<>();
        for (CommonClasses.PresetItem item : SqlHelper.getPresetData(context, preset)) stored.add(item.title);
        // The deleted tile is gone and the new group is appended after the four remaining items.
        assertEquals(Arrays.asList("Старый дворик", "Пельменная №1", "Кино", "Луна", group), stored);
        // A later start of the tab reads the board back; the new group opens as a board of its own.
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(1);
        // showing returns the board fragment once the group title is on screen; its view must no
        // longer hold the deleted tile.
        assertFalse(StartTest.texts(showing(DashboardFragment.class, group).getView()).contains("Зерно"));
        click(tile(group));
        // Tapping the group's tile replaces the board with a BoardFragment titled with the group's
        // name.
        showing(BoardFragment.class);
        assertEquals(group, main.getSupportActionBar().getTitle());
    }

    /**
     * First stores the city's start banner through the city list, then starts the splash and
     * checks that the banner is shown and then replaced by the main screen.
     */
    @Test
    public void theSplashShowsTheCitysBannerKeptForItAndThenTheMainScreen() throws Exception {
        // A chosen city keeps its start banner; the server gives the banners in turn (an HTML one
        // has no picture to keep), so the city is chosen again until the picture comes.
        openMain();
        // Tries at most three choices of the city (chosen takes the values 1, 2 and 3) and stops
        // as soon as city 1 has a stored banner picture.
        for (int chosen = 1; SqlHelper.getCityBanner(context, 1).url.isEmpty() && chosen < 4; chosen++) {
            menu("Сменить город");
            clickRow((ListView) showing(DatabaseFragment.class, "Москва").getView().findViewById(R.id.lvDbList), "Москва");
            // Up to 40 rounds of 100 ms looper time plus 50 ms real sleep, which is about 4 s of
            // looper time and 2 s of wall time for each choice.
            for (int round = 0; round < 40 && SqlHelper.getCityBanner(context, 1).url.isEmpty(); round++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
        // The kept banner's picture address and its timeout of 5 are read back from the database.
        assertEquals("http://127.0.0.1:8080/banner/img/1.png", SqlHelper.getCityBanner(context, 1).url);
        assertEquals(5, SqlHelper.getCityBanner(context, 1).timeout);

        // The next start, the permissions granted before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        while (shadowOf(main).getNextStartedActivity() != null) ;    // the city list of the first start
        // The permissions are granted before the splash is built, so it goes straight on to its
        // banner.
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The banner view is the first child of the activity's content view.
        final RalteVioView banner = (RalteVioView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        StartTest.waitFor(() -> banner.getRalteVioData() != null);
        // Without this answer the banner library would wait for a script result that Robolectric's
        // web view never gives.
        answerMediaCheck();
        StartTest.waitFor(() -> find(banner, WebView.class, null) != null);
        WebView page = find(banner, WebView.class, null);
        // The picture's page (finished as the web view would) or an HTML banner.
        boolean picture = banner.getRalteVioData().getStaticBannerUrl() != null;
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(picture ? "/banner/img/1.png" : "Скидка 20% на такси"));
        // Robolectric never finishes a page load on its own, so the picture page's finish is
        // reported by hand to the web view client.
        if (picture)
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        assertEquals(View.VISIBLE, page.getVisibility());
        // While the banner is up, the splash has not yet started the next activity.
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);

        // Drawn, its time runs out (4 or 5 s) and the main screen starts.
        banner.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
        // waitFor keeps polling until the banner's timer has run out and the splash finishes.
        StartTest.waitFor(() -> splash.isFinishing());
        // The activity started on finishing is the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Makes the stored banner address of city 1 invalid and checks that the splash skips the
     * banner and opens the main screen.
     */
    @Test
    public void theSplashGoesOnToTheMainScreenWhenTheCitysStartBannerCannotBeShown() throws Exception {
        openMain();
        // The city's start banner address has a space, which the banner view refuses.
        SqlManager sql = new SqlManager(context);
        // The database is opened, changed and closed before the splash reads the cities table.
        sql.openDataBase();
        // The space comes after "city=1", so the address names the same city but can no longer be
        // shown.
        sql.exec("UPDATE cities SET banerStartUrl = 'http://127.0.0.1:8080/banner/start?city=1 2' WHERE id = 1");
        sql.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        while (shadowOf(main).getNextStartedActivity() != null) ;    // the city list of the first start
        // Everything happens inside setup: the splash is already finishing when it returns.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With the location in Moscow, checks that the city list orders Москва before Санкт-Петербург
     * and puts Астрахань after both.
     */
    @Test
    public void theCityListPutsACityWithoutCoordinatesAfterTheNearestOnes() throws Exception {
        // Set before the main screen is built, so the city list can use it for ordering; tearDown
        // resets this static value.
        VApplication.setYandexLocation(new GeoPoint(55.758, 37.622));    // in Moscow
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At the first start the main screen asks for the city list for a result, and its intent
        // builds the list activity.
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        final ListView list = (ListView) cities.findViewById(R.id.lvDbList);
        // Waits until the list has loaded a row for Астрахань before the order is read.
        StartTest.waitFor(() -> StartTest.rows(list).contains("Астрахань"));
        // Астрахань of stubs/api-data.json has no coordinates.
        List<String> rows = StartTest.rows(list);
        // rows.toString() is the failure message, so a wrong order shows the whole list.
        assertTrue(rows.toString(), rows.indexOf("Москва") < rows.indexOf("Санкт-Петербург")
                && rows.indexOf("Санкт-Петербург") < rows.indexOf("Астрахань"));
    }

    /**
     * Sends feedback with a missing category, then with a missing text, then complete, and checks
     * each toast and the cleared form.
     */
    @Test
    public void feedbackNeedsACategoryAndTextAndIsSentInTheBackground() throws Exception {
        openMain();
        menu("Улучшайзер");
        showing(FeedbackFragment.class);
        // With nothing filled in, the category is checked first.
        screen().findViewById(R.id.btnSend).performClick();
        assertEquals("Выберите категорию", ShadowToast.getTextOfLatestToast());

        TextView category = (TextView) screen().findViewById(R.id.etCategory);
        // The category field is opened by a touch-up event at (1, 1) rather than by performClick,
        // and it shows its choices in an AlertDialog.
        category.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        clickRow(choices, "Ошибка в программе");
        assertEquals("Ошибка в программе", category.getText().toString());
        // With a category chosen, the next check is for the text.
        screen().findViewById(R.id.btnSend).performClick();
        assertEquals("Введите текст отзыва", ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix makes each sent text differ from earlier runs.
        type(R.id.etComment, "Не открывается карта " + System.nanoTime());
        screen().findViewById(R.id.btnSend).performClick();
        // The progress bar is visible right after the tap, before the upload finishes.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pbSend).getVisibility());
        // Returns once the queued feedback task has left publish_objects.
        published("feedback");
        // The form is cleared for the next one.
        assertEquals("", ((TextView) screen().findViewById(R.id.etComment)).getText().toString());
        // Once sent, the send button is shown again.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.btnSend).getVisibility());
    }

    /**
     * Picks a gallery picture whose provider query returns no cursor and checks that no attachment
     * is added.
     */
    @Test
    public void aGalleryAnswerWithoutRowsLeavesTheFeedbackWithoutAnAttachment() throws Exception {
        openMain();
        menu("Улучшайзер");
        showing(FeedbackFragment.class);
        // The attach label starts the gallery for a result, which the next line takes.
        screen().findViewById(R.id.tvAttach).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The gallery's provider gives no cursor for the picked picture.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new GalleryProvider(null));
        // The result is RESULT_OK with a media URI; the registered provider returns a null cursor
        // for it.
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        // The label keeps its default text, so no attachment was taken.
        assertEquals("Добавить вложение", ((TextView) screen().findViewById(R.id.tvAttach)).getText().toString());
    }

    /**
     * Sends a complete feedback and waits for the main screen's toast that it went out.
     */
    @Test
    public void theMainScreenTellsThatTheFeedbackWentOut() throws Exception {
        openMain();
        menu("Улучшайзер");
        showing(FeedbackFragment.class).getView().findViewById(R.id.etCategory)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Ошибка в программе");
        type(R.id.etComment, "Не открывается карта");
        screen().findViewById(R.id.btnSend).performClick();
        // Polls the latest toast until it is the sent message.
        StartTest.waitFor(() -> "Ваш отзыв отправлен".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Signs in, adds a gallery photo with a comment to company 101, finds it among the visitors'
     * photos and opens it full screen and back.
     */
    @Test
    public void aPhotoFromTheGalleryShowsAmongTheVisitorsPhotosAndOpensFullScreen() throws Exception {
        openMain();
        menu("Войти");
        signIn("ivan@example.ru", "qwerty");
        // Company 101 replaces the container's fragment and goes on the back stack.
        openOver(CompanyFragment.newInstance(101, 0));
        showing(CompanyFragment.class, "Ресторан «Старый дворик»");
        // The action button opens a popup whose items pick taps.
        main.findViewById(R.id.btnMain).performClick();
        pick("Добавить\nфото");
        pick("Выбрать из галереи");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        // The device's gallery holds one picture, a file of the app.
        File picture = new File(context.getFilesDir(), "veranda.png");
        // Writes a 40×30 RGB PNG into the app's files folder as the gallery's one picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        // The cursor gives a file path in DATA and the id 1 in _ID.
        MatrixCursor gallery = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
        gallery.addRow(new Object[]{picture.getPath(), 1});
        // Registered before PhotoSelectActivity is built, so its MediaStore query returns this
        // cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new GalleryProvider(gallery));
        PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, request.intent).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.gridView);
        // Idling lets the grid lay out its children, so child 0 exists for the click.
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the only picture sets the select activity's result, which is then handed to
        // the main screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        // The main screen answers the picked photo with a dialog for its comment.
        AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
        String comment = "Вид с веранды " + System.nanoTime();
        ((EditText) upload.findViewById(R.id.etImgComment)).setText(comment);
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns once the queued photo upload has left publish_objects.
        published("photo");

        CompanyFragment company = (CompanyFragment) main.getCurrentFragment();
        // The photos can be opened through btnShowPhotos when it is visible, otherwise through
        // layoutBestPhotos.
        click(company.btnShowPhotos.getVisibility() == View.VISIBLE ? company.btnShowPhotos : company.layoutBestPhotos);
        clickRow(showing(GalleryListFragment.class, "Фото посетителей").lvGallery, "Фото посетителей");
        final GalleryFragment photos = showing(GalleryFragment.class);
        StartTest.waitFor(() -> photos.gridView.getAdapter() != null);
        // Keeps the last gallery item whose title equals the comment, and -1 when none does.
        int index = -1;
        for (int i = 0; i < photos.galleryItems.size(); i++)
            if (comment.equals(photos.galleryItems.get(i).title))
                index = i;
        assertTrue("the uploaded photo is in the gallery", index >= 0);

        // Its picture, then full screen, which reports the page shown when it closes.
        photos.gridView.performItemClick(null, index, 0);
        showing(PictureViewFragment.class, "Иван Петров", "Ресторан «Старый дворик»");
        // Tapping the current page's image starts the full-screen viewer for a result.
        click(current(main.findViewById(R.id.galleryPager)).findViewById(R.id.imageView));
        ShadowActivity.IntentForResult full = shadowOf(main).getNextStartedActivityForResult();
        PictureViewActivity viewer = Robolectric.buildActivity(PictureViewActivity.class, full.intent).setup().get();
        // The viewer opens at the same index as the tapped photo.
        assertEquals(index, viewer.galleryPager.getCurrentItem());
        click(current(viewer.galleryPager).findViewById(R.id.imageView));
        // Tapping the image in the viewer finishes it, and its result intent carries the shown
        // index under "selectedIndex".
        assertTrue(viewer.isFinishing());
        assertEquals(index, shadowOf(viewer).getResultIntent().getIntExtra("selectedIndex", -1));
    }

    /**
     * Pages through the tutorial to its closing page and closes it, then opens the licence from
     * the menu.
     */
    @Test
    public void theMenuOpensTheTutorialToItsLastPageAndTheLicence() throws Exception {
        openMain();
        menu("Помощь");
        // "Помощь" starts the tutorial as a plain activity, not for a result.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        // Seven pictures, each tap on «next» a page on, then the closing page.
        for (int page = 0; page < 7; page++) {
            // Until the seventh tap, the closing layout stays hidden.
            assertEquals(View.GONE, tutorial.findViewById(R.id.layoutDone).getVisibility());
            // Each tap on ivDone moves the pager on by one page.
            tutorial.findViewById(R.id.ivDone).performClick();
            // The frames of the pager's scroll, which Robolectric does not draw.
            for (int frame = 0; frame < 20; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                tutorial.findViewById(R.id.vpSlider).computeScroll();
            }
        }
        // After seven taps the closing layout is shown and the slider is hidden.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.layoutDone).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.layoutSlider).getVisibility());
        tutorial.findViewById(R.id.btnBeginWork).performClick();
        // btnBeginWork finishes the tutorial.
        assertTrue(tutorial.isFinishing());

        menu("Соглашение с пользователем");
        TextView text = (TextView) showing(LicenceFragment.class).getView().findViewById(R.id.tvLicence);
        // The licence text must contain this opening sentence, and the action bar shows the
        // licence title.
        assertTrue(text.getText().toString().contains("Устанавливая и используя приложение «Пеллярио»"));
        assertEquals("Лицензионное соглашение", main.getSupportActionBar().getTitle());
    }

    /**
     * Opens the bookings and the app list from the menu, then the board's presets, and chooses
     * one.
     */
    @Test
    public void theMenuOpensTheBookingsOurAppsAndTheBoardsPresets() throws Exception {
        openMain();
        menu("Бронирование столиков");
        showing(StolikiFragment.class, "Забронированных столиков нет");
        menu("Наши приложения");
        showing(OurAppsFragment.class, "Пеллярио");

        menu("Доска");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // "Доска" starts the preset list for a result, as the board tab does.
        assertEquals(DashboardActivity.class.getName(), request.intent.getComponent().getClassName());
        DashboardActivity presets = Robolectric.buildActivity(DashboardActivity.class, request.intent).setup().get();
        presets.findViewById(R.id.btnReftesh).performClick();    // none kept yet
        StartTest.waitFor(() -> StartTest.texts(presets.getWindow().getDecorView()).contains("Моя Москва"));
        presets.findViewById(R.id.btnSelect).performClick();
        // The preset's result code is handed back with no data intent, as in the first test.
        shadowOf(main).receiveResult(request.intent, shadowOf(presets).getResultCode(), null);
        // The board shows tiles of the chosen preset.
        showing(DashboardFragment.class, "Старый дворик", "Зерно");
    }

    /**
     * Tries a check-in from Saint Petersburg and then from Moscow, and checks the refusal toast,
     * the default comment and the check-in listed under the profile.
     */
    @Test
    public void aCheckinNeedsToBeNearThePlaceAndShowsAmongTheProfilesCheckins() throws Exception {
        openMain();
        menu("Войти");
        signIn("ivan@example.ru", "qwerty");
        // Company 104 is opened over the home screen and put on the back stack.
        openOver(CompanyFragment.newInstance(104, 0));
        showing(CompanyFragment.class, "Кофейня «Зерно»");
        // In Saint Petersburg: too far away.
        VApplication.setYandexLocation(new GeoPoint(59.935, 30.33));
        main.findViewById(R.id.btnMain).performClick();
        // The tap is refused, so the test closes the popup itself before the next try.
        pick("Чекин").dismiss();
        assertEquals("Вы слишком далеко, чтобы отметиться здесь", ShadowToast.getTextOfLatestToast());

        // A street away.
        VApplication.setYandexLocation(new GeoPoint(55.758, 37.622));
        main.findViewById(R.id.btnMain).performClick();
        pick("Чекин");
        showing(ChekinAddFragment.class);
        // The check-in form starts with "Я здесь" as its comment.
        assertEquals("Я здесь", ((EditText) screen().findViewById(R.id.etComment)).getText().toString());
        String comment = "За кофе " + System.nanoTime();
        type(R.id.etComment, comment);
        screen().findViewById(R.id.btnWrite).performClick();
        // Returns once the check-in upload has left publish_objects; the screen then goes back to
        // the company.
        published("chekin");
        showing(CompanyFragment.class);

        // The signed-in name is also the profile's entry in the menu.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_user_name", "");
        menu(name);
        clickRow((ListView) showing(ProfileFragment.class, name).getView().findViewById(R.id.lvProfile), "Чекины");
        // The profile's check-in list must show the company, the comment and the city.
        showing(CheckinListFragment.class, "Кофейня «Зерно»", comment, "Москва");
    }

    // ---------------------------------------------------------------- as the user does it

    /** The device's gallery (MediaStore) holding the given rows. */
    static class GalleryProvider extends android.content.ContentProvider {
        /**
         * The cursor returned for every query; a null cursor gives an empty gallery answer.
         */
        private final android.database.Cursor rows;
        GalleryProvider(android.database.Cursor rows) { this.rows = rows; }
        /**
         * Ignores the URI, projection, selection, arguments and sort order, and returns the same
         * rows each time.
         */
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return rows; }
        /**
         * Returning true marks the provider as created.
         */
        public boolean onCreate() { return true; }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The main screen after the city list chose Москва, as at the first start. */
    private void openMain() throws Exception {
        // At the first start the main screen starts the city list for a result.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        // Choosing Москва sets the list's result code, which is then handed back to the main
        // screen.
        clickRow((ListView) cities.findViewById(R.id.lvDbList), "Москва");
        shadowOf(main).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), null);
        // Returns only once HomeFragment is showing.
        showing(HomeFragment.class);
    }

    /**
     * Puts the fragment into the container; addToBackStack lets back return to the screen under
     * it.
     */
    private void openOver(Fragment fragment) {
        main.getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * Tab 4 holds the menu list, where the entry is tapped by its text.
     */
    private void menu(String entry) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        clickRow((ListView) showing(MenuFragment.class).getView().findViewById(R.id.lvObjects), entry);
    }

    /** By e-mail from the sign-in screen, which closes with its e-mail screen. */
    private void signIn(String email, String password) throws Exception {
        // The sign-in screen has to be showing already, for example after a menu tap or a refused
        // long press.
        showing(AuthFragment.class);
        screen().findViewById(R.id.btnByEmail).performClick();
        showing(AuthEmailFragment.class);
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        screen().findViewById(R.id.ibAuth).performClick();
        // Done once the current fragment is neither sign-in screen, since both close after a
        // successful sign-in.
        StartTest.waitFor(() -> !(main.getCurrentFragment() instanceof AuthFragment || main.getCurrentFragment() instanceof AuthEmailFragment));
    }

    /**
     * The container that holds the current fragment's view; most lookups by id start here.
     */
    private View screen() {
        return main.findViewById(R.id.container);
    }

    /**
     * Fills an EditText inside the current screen; the id must be of an EditText.
     */
    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper after the click runs whatever the click posted before the caller's
     * next step.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the fragment in the container and for its texts to hold the given ones. */
    private <T extends Fragment> T showing(final Class<T> type, final String... texts) throws Exception {
        // On timeout, the AssertionError is replaced by one naming the wanted texts, the current
        // fragment and all texts on screen.
        try {
            StartTest.waitFor(() -> type.isInstance(main.getCurrentFragment()) && StartTest.texts(screen()).containsAll(Arrays.asList(texts)));
        } catch (AssertionError e) {
            throw new AssertionError(Arrays.toString(texts) + " not shown: " + main.getCurrentFragment() + " " + StartTest.texts(screen()));
        }
        // Casts the fragment that satisfied the wait, so the type always matches.
        return type.cast(main.getCurrentFragment());
    }

    /**
     * Taps the first visible row holding the text, scrolling until it appears or waitFor gives up.
     */
    private static void clickRow(final ListView list, final String text) throws Exception {
        StartTest.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A hidden list is never clicked, so a list behind another screen waits until it
                // shows.
                if (list.isShown() && StartTest.texts(list.getChildAt(i)).contains(text)) {
                    // Child indexes count from the first visible row, so a list scrolled to row 10
                    // has its child 2 at position 12.
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                    return true;
                }
            }
            // Half a height per round moves the list without skipping a row.
            if (list.getChildCount() > 0) list.scrollListBy(list.getHeight() / 2);    // as a user scrolls
            return false;
        });
    }

    /** The board's tile that shows the title. */
    private View tile(String title) {
        // Searches the board's grid for a TextView with the exact title.
        View tile = find(screen().findViewById(R.id.grid_layout), TextView.class, title);
        // Climbs from the text view up to the direct child of the grid, which is the whole tile.
        while (tile.getParent() != screen().findViewById(R.id.grid_layout))
            tile = (View) tile.getParent();
        return tile;
    }

    /** Taps an item of the action button's popup. */
    private static PopupWindow pick(String title) {
        // The latest popup the application showed, from the action button.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), TextView.class, title);
        // Climbs from the text to the nearest view with a click listener, the tappable item.
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        click(item);
        // Returned so a caller can dismiss it.
        return popup;
    }

    /** The first view under the root that is of the type and, given a text, shows it. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The text, when given, is read through TextView, so callers with a text pass a TextView
        // type.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        // Depth-first: children are searched in order, so the first match in that order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        // null when nothing under the root matches.
        return null;
    }

    /** The page a pager shows. */
    private static View current(View pager) {
        // The page whose left edge equals the pager's horizontal scroll is the one shown.
        for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++)
            if (((ViewGroup) pager).getChildAt(i).getLeft() == pager.getScrollX())
                return ((ViewGroup) pager).getChildAt(i);
        // Fails the test when no page lines up with the scroll.
        throw new AssertionError("no current page");
    }

    /** Robolectric's web views run no script: the banner library's media check is answered as its page does without flash. */
    private static void answerMediaCheck() throws Exception {
        // Reads the checker's static web view through reflection.
        java.lang.reflect.Field field = Class.forName("ru.raltevio.android.MediaSupportChecker").getDeclaredField("flashCheckWebView");
        field.setAccessible(true);
        WebView check = (WebView) field.get(null);
        // A null field means there is no check waiting, and nothing is called.
        if (check == null) return;    // answered in an earlier test
        Object bridge = shadowOf(check).getJavascriptInterface("flash_check");
        // Calls the bridge's flashAbsent through reflection, as the check page would, then runs
        // what it posted on the main looper.
        java.lang.reflect.Method absent = bridge.getClass().getDeclaredMethod("flashAbsent");
        absent.setAccessible(true);
        absent.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the background sender drops its task (publish_objects) of the method: the server took it. */
    private void published(String method) throws Exception {
        // Opens a fresh SqlManager on each poll and closes it in finally even when the query
        // fails.
        StartTest.waitFor(() -> {
            SqlManager sql = new SqlManager(context);
            // Held on SqlManager.class for the whole open, count and close.
            synchronized (SqlManager.class) {
                try {
                    sql.openDataBase();
                    // True once no row for the method is left in publish_objects.
                    return android.database.DatabaseUtils.queryNumEntries(sql.db, "publish_objects", "method=?", new String[]{method}) == 0;
                } finally {
                    sql.close();
                }
            }
        });
        // One more second of looper time lets the screens handle the finished upload before the
        // caller's checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
