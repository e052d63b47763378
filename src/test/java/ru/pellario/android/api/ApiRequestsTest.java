/*
 * Runs the app's request path end to end under Robolectric against an ApiServer bound to port 80
 * before each test and stopped after it. Each request goes through send, which builds the JSON
 * envelope inside an AsyncConnectCallback, hands it to VAPIServer.request, and pumps the main
 * looper until the callback fills a Result. ok asserts that no error came back and unwraps the
 * answer. signIn stores a fresh session's IdAuth under pref_auth_id before the calls that need a
 * signed-in user. The tests for writes always read the data back afterwards to see the change.
 */
package ru.pellario.android.api;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.callback.CompletedCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import ru.pellario.android.VUtils;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.entity.CompanyInfo;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's API classes (VAPIServer, AsyncConnectCallback and the helpers that send requests)
 * against the API stand-in on port 80 with the data of stubs/api-data.json, one test per family of
 * requests: a read, a write and the read that shows it, a sign-in, an error status.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    /**
     * The app with its own start-up, where the advertising-id service that the Facebook SDK binds
     * at start is unbindable (Robolectric would hand it a null binder, which it cannot take).
     */

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server is created in every setUp and stopped in tearDown, so no data written by one
     * test carries over into the next through the same object.
     */
    private ApiServer server;

    /** What a callback was given: the answer, or the error text. */
    private static class Result {
        /**
         * The flag is volatile so the polling loops in await and favoriteAdd see it when a
         * callback sets it. json and error are written before done, so a reader that sees done
         * also sees them.
         */
        volatile boolean done;
        JsonObject json;
        String error;
    }

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        // Port 80 is the machine's: wait a while for another run that holds it.
        for (long end = System.currentTimeMillis() + 120000; ; sleep(500)) {
            try {
                // start returns only once the port is bound. A BindException before the 120 s
                // deadline falls through to the for-update, which sleeps 500 ms and tries again;
                // after the deadline it is rethrown and the test fails in setup.
                server.start(80);
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, whether or not the test queued anything, and before the server
        // goes away.
        BackgroundSender.onDestroy();
        server.stop();
    }

    @Test
    public void startAndCity() {
        // DatabaseFragment's request: cities with their countries and the image server.
        JsonObject options = ok(call("getoptions_v3", "debug:0"));
        // The data's first city is the one checked; its country is likewise the first entry of
        // Countries.
        JsonObject moscow = options.getAsJsonArray("Cities").get(0).getAsJsonObject();
        assertEquals("Москва", moscow.get("Name").getAsString());
        assertEquals(1, moscow.get("MetroExist").getAsInt());
        assertEquals("Россия", options.getAsJsonArray("Countries").get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals(6, options.getAsJsonArray("EventCategories").size());
        // Image URLs point at the loopback host, so image loads go to this machine.
        assertTrue(options.get("ImageUrl").getAsString().startsWith("http://127.0.0.1"));

        // The city's preset board: a company's image comes from the company.
        JsonObject preset = ok(call("dashboardpreset", "city:1")).getAsJsonArray("Presets").get(0).getAsJsonObject();
        JsonObject first = preset.getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals("101", first.get("value").getAsString());
        assertEquals(10101, first.get("ImageId").getAsInt());

        // An unknown request name comes back through onError, and Result.error holds the server's
        // own message text.
        assertEquals("Неизвестный запрос", call("nosuchrequest", "city:1").error);
    }

    @Test
    public void companies() {
        // CompanyListFragment's category list near Okhotny Ryad, nearest first; the paid one apart.
        JsonObject list = ok(call("companylistv3", "catlist:5", "cmplist:", "city:1", "lat:55.7577", "lon:37.6156",
                "name_like:", "add_routine:1", "filter:WithLocation", "limit:100", "page:0", "sort:Distance",
                "addcase:1", "casecity:1"));
        // Distances start from 0 and must never fall, so equal neighbours pass. For example, 120
        // then 120 then 340 is accepted, but 340 then 120 is not.
        JsonArray companies = list.getAsJsonArray("CompanyList");
        double last = 0;
        for (JsonElement e : companies) {
            CompanyItem item = new CompanyItem(e.getAsJsonObject());
            assertTrue(item.getDistanceVal() >= last);
            last = item.getDistanceVal();
            assertEquals(7, item.getRoutines().size());
        }
        assertEquals(3, companies.size());
        // The paid company is listed apart in FirstPayments, parsed with the same CompanyItem
        // constructor as the main list.
        assertEquals(101, new CompanyItem(list.getAsJsonArray("FirstPayments").get(0).getAsJsonObject()).getId());
        assertEquals(201, list.getAsJsonArray("NetCompanyList").get(0).getAsJsonObject().get("Id").getAsInt());
        assertTrue(list.getAsJsonArray("Cases").size() > 0);

        // CompanyFragment's card of a network's branch.
        CompanyInfo info = new CompanyInfo(ok(call("companyinfo_v3", "cid:102", "cat:52", "review_count:0",
                "lat:0", "lng:0")));
        // Company 102 is a branch: getNetCompany names network 201, the same id that heads
        // NetCompanyList above.
        assertEquals(201, info.getNetCompany());
        assertEquals(3, info.getFilials().size());
        assertEquals("4951234510", info.getPhones().get(0));

        // Favourites need a signed-in user; then the added one is among them.
        favoriteAdd(105, false);
        assertEquals("Ошибка аутентификации", ShadowToast.getTextOfLatestToast());
        signIn("ivan@example.ru", "qwerty");
        // Checked before the add, so the later contains proves the add and not data already
        // present.
        assertFalse(favoriteIds().contains("105"));
        favoriteAdd(105, true);
        assertTrue(favoriteIds().contains("105"));
    }

    @Test
    public void events() {
        // EventsListFragment's films of the next day: each with seances still to come.
        String now = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
        JsonObject films = ok(call("events_v2", "types:1", "hours_count:24", "load_best:1", "city:1",
                "from_date:" + now, "len:120"));
        assertTrue(films.getAsJsonArray("List").size() > 0);
        for (JsonElement e : films.getAsJsonArray("List")) {
            JsonObject event = e.getAsJsonObject();
            assertEquals(1, event.get("Type").getAsInt());
            String begin = event.getAsJsonArray("Seances").get(0).getAsJsonObject().get("Beginning").getAsString();
            // A seance that begins exactly at now is accepted through the string equality, since
            // after() is strict.
            assertTrue(VUtils.stringToCalendar(begin, "dd.MM.yyyy HH:mm:ss").after(VUtils.stringToCalendar(now,
                    "dd.MM.yyyy HH:mm:ss")) || begin.equals(now));
        }
        assertEquals(301, films.getAsJsonArray("Best").get(0).getAsJsonObject().get("Id").getAsInt());

        // EventFragment's subscription: added, then event_v1 shows it.
        signIn("ivan@example.ru", "qwerty");
        // A SubscribeId of 0 means no subscription yet; after eventreminderadd_v1 it must be
        // positive.
        assertEquals(0, ok(call("event_v1", "eid:304", "city:1", "from:" + now)).get("SubscribeId").getAsInt());
        ok(call("eventreminderadd_v1", "event_type:3", "text:Вишнёвый сад", "city:1", "event_id:304"));
        JsonObject event = ok(call("event_v1", "eid:304", "city:1", "from:" + now));
        assertTrue(event.get("SubscribeId").getAsInt() > 0);
        assertEquals("Театр на Бульваре", event.getAsJsonArray("Firms").get(0).getAsJsonObject().get("Name").getAsString());

        // A from_date that does not parse yields the server's format message through onError.
        assertEquals("Передана дата в неверном формате. Использовать: 'dd.MM.yyyy hh:mm:ss' или 'dd.MM.yyyy'.",
                call("events_v2", "types:1", "city:1", "from_date:завтра").error);
    }

    @Test
    public void content() {
        // The home screen's offers of the four showcase categories, each with its firm.
        JsonArray offers = ok(call("showcaselist", "cid:5,9,30000,4", "city:1")).getAsJsonArray("List");
        assertEquals(6, offers.size());
        for (JsonElement e : offers) {
            FirmInfo firm = new FirmInfo(e.getAsJsonObject().getAsJsonObject("FirmInfo"));
            assertTrue(firm.getLatitude() > 55 && firm.getName().length() > 0);
        }

        // A comment goes through BackgroundSender's queue; the event's comments then hold it.
        signIn("maria@example.ru", "123456");
        // The comment is queued, not sent at once, so the loop polls the event's comments every
        // 200 ms for up to 15 s. Each poll is itself a full request that may wait up to 10 s.
        BackgroundSender.getInstance(context).send(new BackgroundSender.CommentPublish(301, "Идём ещё раз!", 0));
        long end = System.currentTimeMillis() + 15000;
        while (!comments(301).contains("Идём ещё раз!")) {
            if (System.currentTimeMillis() > end) {
                fail("the comment did not arrive");
            }
            sleep(200);
        }

        // An unknown id and a non-numeric id give two different server messages, both delivered
        // through onError.
        assertEquals("Передан неверный идентификатор", call("article_v1", "id:999").error);
        assertEquals("Переданы неверные параметры, ошибка парсинга параметров", call("article_v1", "id:abc").error);
    }

    @Test
    public void users() {
        // AuthEmailFragment's sign-in: a wrong password, then the right one.
        assertEquals("Ошибка аутентификации", login("ivan@example.ru", "wrong").error);
        // Sent without IdAuth, as login always is. The answer's IdAuth is then stored by hand,
        // which does what signIn does but keeps the session to check UserId.
        JsonObject session = ok(login("ivan@example.ru", "qwerty"));
        assertEquals(1, session.get("UserId").getAsInt());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_auth_id", session.get("IdAuth").getAsString()).commit();

        JsonObject profile = ok(call("userprofile", "uid:1"));
        assertEquals("Иван Петров", profile.get("Nick").getAsString());
        assertEquals("Москва", profile.get("CityName").getAsString());
        assertEquals(2, profile.getAsJsonArray("Reviews").size());

        // ProfileEditFragment's edit, then the profile shows it.
        ok(call("editprofile", "city:2", "nick:Иван П.", "sex:1", "image:"));
        profile = ok(call("userprofile", "uid:1"));
        assertEquals("Иван П.", profile.get("Nick").getAsString());
        assertEquals("Санкт-Петербург", profile.get("CityName").getAsString());

        // Following a user toggles; Редакция (3) then has one follower more.
        int followers = ok(call("userprofile", "uid:3")).get("FollowsOnMeCount").getAsInt();
        assertTrue(ok(call("followuser", "to_user_id:3")).get("Followed").getAsBoolean());
        assertEquals(followers + 1, ok(call("userprofile", "uid:3")).get("FollowsOnMeCount").getAsInt());
    }

    @Test
    public void aReplyThatIsNoJsonObjectIsAnError() throws Exception {
        // A proxy in between answers with a page of its own.
        server.stop();
        try (final ServerSocket proxy = new ServerSocket()) {
            proxy.setReuseAddress(true);
            proxy.bind(new InetSocketAddress(80));
            new Thread(() -> {
                // Accepts a single connection, reads up to 4096 bytes once, and answers with bare
                // HTML and no HTTP status line. The call must then end in the generic load error
                // rather than in onCompleted.
                try (Socket client = proxy.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("<html>Bad Gateway</html>".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals("Ошибка загрузки данных", call("getoptions_v3", "debug:0").error);
        }
    }

    // ---------------------------------------------------------------- as the app builds its requests

    private Result call(final String request, final String... parameters) {
        // Every test request but login carries IdAuth.
        return send(true, request, parameters);
    }

    /** As AuthEmailFragment sends it: no IdAuth. */
    private Result login(final String user, final String password) {
        return send(false, "login", "usr:" + user, "pwd:" + password);
    }

    /**
     * getRequest builds the envelope in a fixed order: IdAuth only when withAuth is set, then
     * Request, Platform, Parameters as an array of "key:value" strings, and ApplicationType 0.
     */
    private Result send(final boolean withAuth, final String request, final String... parameters) {
        final Result result = new Result();
        VAPIServer.request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                for (String p : parameters) {
                    params.add(new JsonPrimitive(p));
                }
                JsonObject json = new JsonObject();
                if (withAuth) {
                    // getAuthId is called when VAPIServer asks for the request, so it takes up
                    // whatever pref_auth_id holds at that moment.
                    json.addProperty("IdAuth", getAuthId());
                }
                json.addProperty("Request", request);
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onCompleted(JsonObject json) {
                result.json = json;
                result.done = true;
            }

            @Override
            public void onError(String error) {
                result.error = error;
                result.done = true;
            }
        });
        // Blocks the test thread until one of the two callbacks has run, or fails after 10 s.
        await(result);
        return result;
    }

    private void signIn(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_auth_id", ok(login(user, password)).get("IdAuth").getAsString()).commit();
    }

    /**
     * When expectDone is true, the loop waits up to 10 s for the callback. When it is false, it
     * also stops as soon as any toast shows. Then done must match expectDone: signed out, the
     * toast ends the loop with done still false, and the assertion holds.
     */
    private void favoriteAdd(int id, boolean expectDone) {
        final Result result = new Result();
        VAPIServer.favoriteAdd(context, id, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                result.done = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < end
                && (expectDone || ShadowToast.getTextOfLatestToast() == null)) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals(expectDone, result.done);
    }

    private String favoriteIds() {
        // Returns the Favorites array as JSON text, so callers look for an id with a substring
        // test.
        return ok(call("favorites", "city:1")).getAsJsonArray("Favorites").toString();
    }

    private String comments(int eventId) {
        // An empty from value is sent, and the event's CommentInfos are returned as JSON text for
        // a substring test.
        return ok(call("event_v1", "eid:" + eventId, "city:1", "from:")).getAsJsonArray("CommentInfos").toString();
    }

    private static JsonObject ok(Result result) {
        // A failed request fails here with the error text in view; on success the answer is
        // returned unchanged.
        assertNull(result.error);
        return result.json;
    }

    private static void await(Result result) {
        long end = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < end) {
            // Idling the main looper runs whatever the request code has posted there; without it,
            // callbacks that go through the main thread would never fire.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("no answer within 10 s", result.done);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers, including the for-update in setUp, need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
}
