package ru.pellario.android;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.BaseBalloonItem;
import ru.pellario.android.entity.CompanyItem;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map of a category, the places near the user and taxi orders in Moscow, against the API server
 * stand-in and the taxi service of the web services stand-in (stubs/web-data.json: the phone
 * 9001234567 with the password 1234, its favourite addresses «Дом» and «Работа»).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MapTaxiScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @BeforeClass
    public static void startServers() throws Exception {
        StartTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StartTest.stopServers();
    }

    @Before
    public void openMain() throws Exception {
        StartTest.startServers();    // again, should another run's stand-in have gone since the class began
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        ShadowActivity.IntentForResult cityRequest = shadowOf(main).getNextStartedActivityForResult();
        DatabaseActivity cities = Robolectric.buildActivity(DatabaseActivity.class, cityRequest.intent).setup().get();
        clickRow((ListView) cities.findViewById(R.id.lvDbList), "Москва");
        shadowOf(main).receiveResult(cityRequest.intent, shadowOf(cities).getResultCode(), null);
        showing(HomeFragment.class);
    }

    @After
    public void forgetTheLocation() {
        ((VApplication) context).stopRequestLocation();
        VApplication.setYandexLocation(null);
        BackgroundSender.onDestroy();
    }

    @Test
    public void theMapOfACategoryShowsItsCompaniesAndABalloonOpensTheTappedOne() throws Exception {
        tap(R.id.btnTitle12);    // «Еда»
        clickRow(null, "Кафе");
        showing(CompanyListFragment.class, "Пельменная №1 на Петровке");
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        until("the map item", () -> toolbar.getMenu().findItem(R.id.itShowOnMap) != null);
        toolbar.getMenu().performIdentifierAction(R.id.itShowOnMap, 0);

        showing(MapFragment.class);
        MapFragment map = (MapFragment) main.getCurrentFragment();
        until("the companies", () -> map.pbLoading.getVisibility() == View.GONE);
        MapView mapView = (MapView) screen().findViewById(R.id.map);
        tapMarker(mapView, map.myOverlay.getOverlayItems(), "Пельменная №1 на Петровке");
        assertEquals("the two cafés lie apart", 2, map.myOverlay.getOverlayItems().size());
        List<String> balloon = StartTest.texts(mapView);
        assertTrue(balloon.toString(), balloon.contains("Пельменная №1 на Петровке"));
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        showing(CompanyFragment.class, "ул. Петровка, 5");
    }

    @Test
    public void nearbyListsTheFoodByDistanceAndFollowsTheUserAndTheFilter() throws Exception {
        // Where the device's location service puts the user: by Пельменная №1 на Арбате.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((VApplication) context).startRequestLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7508);
        here.setLongitude(37.5950);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        tap(R.id.btnTitle31);    // «Рядом»
        List<String> near = showing(NearbyFragment.class, "Пельменная №1 на Арбате", "Пельменная №1 на Петровке", "Кофейня «Зерно»");
        assertInOrder(near, "Пельменная №1 на Арбате", "Пельменная №1 на Петровке", "Кофейня «Зерно»");
        assertFalse(near.contains("Кинотеатр «Октябрь»"));

        // The map reports the user at Никольская: the list follows.
        MapView mapView = (MapView) screen().findViewById(R.id.map);
        mapView.getMapController().getOverlayManager().getMyLocation().setMyLocation(new GeoPoint(55.7575, 37.6235));
        near = showing(NearbyFragment.class);
        assertInOrder(near, "Кофейня «Зерно»", "Пельменная №1 на Петровке", "Пельменная №1 на Арбате");

        // A row shows its balloon on the map; the balloon opens the company, and back is the list as it
        // was left (NearbyFragment.updateDistances kept the order of before the move for it).
        clickRow(null, "Кофейня «Зерно»");
        assertTrue(StartTest.texts(mapView).contains("Кофейня «Зерно»"));
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        showing(CompanyFragment.class, "Никольская ул., 8");
        assertTrue(main.onSupportNavigateUp());
        near = showing(NearbyFragment.class, "Кофейня «Зерно»");
        assertInOrder(near, "Кофейня «Зерно»", "Пельменная №1 на Петровке", "Пельменная №1 на Арбате");

        // The filter adds the cinemas, kept for the next time.
        main.findViewById(R.id.btnMain).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(filter.getContentView(), "Кино");
        filter.dismiss();
        showing(NearbyFragment.class, "Кинотеатр «Октябрь»", "Кофейня «Зерно»");
        assertEquals(1 | 2, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_filter_near", 0));
    }

    @Test
    public void aNewNearbyFilterLeavesTheShownListAsItIsUntilItsCompaniesCome() throws Exception {
        tap(R.id.btnTitle31);    // «Рядом»
        showing(NearbyFragment.class, "Кофейня «Зерно»");
        NearbyFragment nearby = (NearbyFragment) main.getCurrentFragment();
        ListView list = (ListView) find(screen(), null);
        main.findViewById(R.id.btnMain).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(filter.getContentView(), "Кино");
        filter.dismiss();
        // The main thread stands (its looper is not run) while the request's worker takes the reply
        // (onPrepare starts with an empty companyList): the list on screen must not change under it.
        for (long end = System.currentTimeMillis() + 20000; !nearby.companyList.isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        showing(NearbyFragment.class, "Кинотеатр «Октябрь»");
    }

    @Test
    public void anOrderTakesAFoundAddressAFavouriteAndAnOptionIntoItsPriceAndIsListed() throws Exception {
        beginOrder();
        showing(TaxiCreateFragment.class, "Откуда", "Куда", "Тариф: Такси «Столица»");

        // Откуда: found by name, with the house and the porch.
        findAddress("Откуда", "ленина", "ул. Ленина");
        String porch = String.valueOf(System.nanoTime() % 100000);
        type(R.id.etBuilding, "7");
        type(R.id.etPorch, porch);
        tap(R.id.btnUse);
        showing(TaxiCreateFragment.class, "ул. Ленина, 7");

        // Куда: a favourite address of the phone.
        path("Куда", "Избранные адреса");
        clickRow(null, "Работа");
        int price = price(0);

        // An air conditioner costs 30 more.
        tap(R.id.btnAdditionally);
        clickRow(null, "Кондиционер (+30 руб.)");
        tap(R.id.btnDone);
        showing(TaxiCreateFragment.class, "ул. Ленина, 7", "Бизнес-центр «Северный»");
        assertEquals(price + 30, price(price));

        tap(R.id.btnOrder);
        waitForToast("Такси заказано");
        List<String> orders = showing(TaxiOrdersFragment.class, "От: ул. Ленина, 7, подъезд " + porch);
        int row = orders.indexOf("От: ул. Ленина, 7, подъезд " + porch);
        assertEquals(Arrays.asList("До: Бизнес-центр «Северный»", "Статус: Поиск машины"), orders.subList(row + 1, row + 3));
    }

    @Test
    public void anObjectFoundForAnAddressWithAHouseTakesNoHouse() throws Exception {
        beginOrder();
        findAddress("Откуда", "ленина", "ул. Ленина");
        type(R.id.etBuilding, "7");
        tap(R.id.btnUse);
        path("ул. Ленина, 7", "Найти");
        tap(R.id.tvAddress);
        ShadowActivity.IntentForResult find = shadowOf(main).getNextStartedActivityForResult();
        TaxiFindActivity finder = Robolectric.buildActivity(TaxiFindActivity.class, find.intent).setup().get();
        ((EditText) finder.findViewById(R.id.etSearch)).setText("бизнес");
        clickRow((ListView) finder.findViewById(R.id.lvPlaces), "Бизнес-центр «Северный»");
        shadowOf(main).receiveResult(find.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        tap(R.id.btnUse);
        showing(TaxiCreateFragment.class, "Бизнес-центр «Северный»");
    }

    @Test
    public void aFavouritePickedAfterTheScreenTurnedBringsBackTheOrderForm() throws Exception {
        beginOrder();
        path("Куда", "Избранные адреса");
        showing(TaxiAddressFragment.class, "Работа");
        main = mainController.recreate().get();
        clickRow(null, "Работа");
        showing(TaxiCreateFragment.class, "Откуда", "Куда");
    }

    @Test
    public void aNearCompanyAndAFavouriteMakeAPreOrderWhoseStateShowsItsTimeAndPriceAndCancels() throws Exception {
        signedInToTheTaxi("9001234567", "1234");
        tap(R.id.btnTitle33);
        showing(TaxiOrdersFragment.class);
        tap(R.id.btnOrderNear);
        showing(TaxiNearCompanyFragment.class, "Кинотеатр «Октябрь»");
        clickRow(null, "Кинотеатр «Октябрь»");
        click(dialog(), "Сюда");
        showing(TaxiCreateFragment.class, "Откуда", "Новый Арбат ул., 24", "Подъехать к Кинотеатр «Октябрь»");

        path("Откуда", "Избранные адреса");
        clickRow(null, "Дом");
        int price = price(0);
        // A pre-order, an hour on by default, costs the tariff's 50 more (stubs/web-data.json); the
        // switch alone now asks for the price again, as the time dialog does.
        tap(R.id.togglePreOrder);
        String time = ((TextView) screen().findViewById(R.id.tvToTime)).getText().toString();
        assertEquals(price + 50, price(price));
        price += 50;
        tap(R.id.btnOrder);
        waitForToast("Такси заказано");
        showing(TaxiNearCompanyFragment.class);
        assertTrue(main.onSupportNavigateUp());

        // The newest order comes first.
        clickRow(null, "От: ул. Ленина, 12, подъезд 2");
        List<String> order = showing(TaxiOrderFragment.class, "От: ул. Ленина, 12, подъезд 2", "До: Новый Арбат ул., 24");
        assertTrue(order.get(1), order.get(1).matches("Предварительный заказ на \\d\\d\\.\\d\\d " + time.substring(time.length() - 5)));
        assertTrue(order.contains("Цена: " + price + " рублей"));
        assertTrue("the service's phone, kept with the order", order.contains("Позвонить в службу такси"));
        assertFalse("no driver yet", order.contains("Позвонить водителю"));

        tap(R.id.btnCancel);
        waitForToast("Заказ отменён");
        // The list shows the orders it had until the service's answer comes.
        until("the order cancelled in the list", () -> {
            List<String> orders = StartTest.texts(screen());
            int row = orders.indexOf("От: ул. Ленина, 12, подъезд 2");
            return main.getCurrentFragment() instanceof TaxiOrdersFragment && row >= 0 && row + 3 <= orders.size()
                    && orders.subList(row + 1, row + 3).equals(Arrays.asList("До: Новый Арбат ул., 24", "Статус: Отменён"));
        });
    }

    @Test
    public void anOpenOrderShowsItsNewStateWhileItHasNoDriverOnTheMap() throws Exception {
        signedInToTheTaxi("9001234567", "1234");
        String porch = String.valueOf(System.nanoTime() % 100000);
        String id = taxiService("t=order&a=send&pn=0&ob1=101&h1=12&e1=" + porch + "&brand=1&no=1").split(" ")[2];
        tap(R.id.btnTitle33);
        clickRow(null, "От: ул. Ленина, 12, подъезд " + porch);
        showing(TaxiOrderFragment.class, "Поиск машины");
        taxiService("t=5&z=" + id);    // the service cancels it
        // The screen asks for the state every 10 s.
        showing(TaxiOrderFragment.class, "Отменён");
    }

    @Test
    public void aFoundAddressSavedAsAFavouriteIsListedAndDeleted() throws Exception {
        signedInToTheTaxi("9007654321", "5555");    // no favourites
        tap(R.id.btnTitle33);
        showing(TaxiOrdersFragment.class);
        tap(R.id.btnBeginOrder);
        findAddress("Откуда", "мира", "пр. Мира");
        type(R.id.etBuilding, "3");
        tap(R.id.toggleInFav);
        String name = "Дача " + System.nanoTime() % 100000;
        type(R.id.etFavorite, name);
        tap(R.id.btnUse);
        showing(TaxiCreateFragment.class, "пр. Мира, 3");

        assertTrue(main.onSupportNavigateUp());
        showing(TaxiOrdersFragment.class);
        tap(R.id.btnFavoriteAddress);
        showing(TaxiAddressFragment.class, name);
        View row = (View) find(screen(), name).getParent();
        row.findViewById(R.id.ivDelete).performClick();
        click(dialog(), "Да");
        // The last one gone, the list is empty (TaxiAddressFragment kept it on an empty answer).
        until("no " + name, () -> !StartTest.texts(screen()).contains(name));
    }

    // ---------------------------------------------------------------- as the user does it

    /** As TaxiAuthFragment keeps the phone (ten digits) and the password once the service takes them. */
    private void signedInToTheTaxi(String phone, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_taxi_phone", VUtils.enc(phone))
                .putString("pref_taxi_pass", VUtils.enc(password))
                .apply();
    }

    /** Signed in to the taxi, the order form from the taxi's list of orders. */
    private void beginOrder() throws Exception {
        signedInToTheTaxi("9001234567", "1234");
        tap(R.id.btnTitle33);    // the taxi
        showing(TaxiOrdersFragment.class, "Заказать такси");
        tap(R.id.btnBeginOrder);
    }

    /** The taxi service's answer to a request of the signed-in phone, as another of its clients sends it. */
    private static String taxiService(String query) throws Exception {
        java.net.URL url = new java.net.URL("http://127.0.0.1:8080/taxi/1/a.php?l=9001234567&p=1234&enc=utf8&" + query);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** An address of the order found by name: the address screen, then the search screen it starts. */
    private void findAddress(String label, String query, String place) throws Exception {
        path(label, "Найти");
        showing(TaxiPathFragment.class);
        tap(R.id.tvAddress);
        ShadowActivity.IntentForResult find = shadowOf(main).getNextStartedActivityForResult();
        TaxiFindActivity finder = Robolectric.buildActivity(TaxiFindActivity.class, find.intent).setup().get();
        ((EditText) finder.findViewById(R.id.etSearch)).setText(query);
        until("found " + place, () -> StartTest.texts(finder.findViewById(R.id.lvPlaces)).equals(Arrays.asList(place, "Улица")));
        clickRow((ListView) finder.findViewById(R.id.lvPlaces), place);
        assertTrue(finder.isFinishing());
        shadowOf(main).receiveResult(find.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        showing(TaxiPathFragment.class, place);
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /** Taps the order's address row that shows the label, then the dialog's button. */
    private void path(String label, String button) throws Exception {
        showing(TaxiCreateFragment.class, label);
        click(screen().findViewById(R.id.llPath), label);
        click(dialog(), button);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The order's price once the service has computed one other than the given. */
    private int price(int old) throws Exception {
        showing(TaxiCreateFragment.class);
        TextView tvPrice = (TextView) screen().findViewById(R.id.tvPrice);
        // Settled too: the same for several rounds, as an earlier request's answer may still come.
        String[] shown = {""};
        int[] rounds = {0};
        until("a price", () -> {
            String now = tvPrice.isShown() ? tvPrice.getText().toString() : "";
            rounds[0] = now.equals(shown[0]) ? rounds[0] + 1 : 0;
            shown[0] = now;
            return rounds[0] >= 5 && now.matches("[1-9][0-9]* рублей") && !now.equals(old + " рублей");
        });
        return Integer.parseInt(tvPrice.getText().toString().split(" ")[0]);
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        for (int i = 1; i < expected.length; i++)
            assertTrue(texts.toString(), texts.indexOf(expected[i - 1]) < texts.indexOf(expected[i]));
    }

    /** Taps the view under the root that shows the text, or the tappable view that holds it. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no " + text + " in " + StartTest.texts(root), view != null);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under the given one that is a list (text null) or shows the text. */
    private static View find(View view, String text) {
        if (text == null ? view instanceof ListView && view.isShown()
                : view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private View screen() {
        return main.findViewById(R.id.container);
    }

    private void tap(int id) {
        screen().findViewById(id).performClick();
    }

    private void until(String what, StartTest.Condition condition) throws Exception {
        try {
            StartTest.waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError(what + " not shown: " + main.getCurrentFragment() + " " + StartTest.texts(screen())
                    + ", the last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for the fragment in the container and for its texts to hold the given ones. */
    private List<String> showing(Class<?> type, String... texts) throws Exception {
        until(type.getSimpleName() + " " + Arrays.toString(texts), () -> type.isInstance(main.getCurrentFragment())
                && StartTest.texts(screen()).containsAll(Arrays.asList(texts)));
        return StartTest.printScreen(main);
    }

    private void waitForToast(String text) throws Exception {
        until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the row that shows the text, of the given list or else of the screen's list. */
    private void clickRow(ListView given, String text) throws Exception {
        until("row " + text, () -> {
            ListView list = given != null ? given : (ListView) find(screen(), null);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (StartTest.texts(list.getChildAt(i)).contains(text)) {
                    int position = list.getFirstVisiblePosition() + i;
                    return list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position)) || true;
                }
            }
            return false;
        });
    }

    /** Draws the map as the screen does, then taps the marker of the named company as a finger does. */
    private static void tapMarker(MapView mapView, List<?> markers, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        for (Object o : markers) {
            OverlayItem marker = (OverlayItem) o;
            if (!((CompanyItem) ((BaseBalloonItem) marker.getBalloonItem()).source).getName().equals(name))
                continue;
            ScreenPoint p = mapView.getMapController().getScreenPoint(marker.getGeoPoint());
            long now = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));    // no second tap: a single one
            return;
        }
        throw new AssertionError("no marker of " + name);
    }
}
