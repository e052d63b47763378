/*
 * Stand-in for the outside HTTP services that the app calls besides its own API server, none of
 * which is reachable here. Written from the app's callers, it answers from the data in
 * stubs/web-data.json (read at each start) and keeps what the app sends in memory:
 *
 *  - the city taxi service, at the city's RuTaxiUrl = host:port/taxi/<city id>:
 *    GET /taxi/<city>/a.php and /taxi/<city>/f.html (the same service; query t selects the action)
 *      t=13   l=phone                 registers the phone, "1 <text with the password>" (no SMS here)
 *      t=15   l, p                    checks the password: "1 <text>" or "0 <error>"
 *      t=order a=cost|send, pn, brand, ob1.., h1.., e1.., no (1 now, 0 pre-order at dt
 *             "yyyy-MM-dd HH:mm"), com1, option keys =1; send also needs l, p:
 *             cost -> "1 <price>", send -> "1 Заказ <id> принят"
 *      t=42   l, p                    the phone's orders, their state computed from the time:
 *             "result=1" then one "id=..|from=..|to=..|price=..|status=..|status_code=..|
 *             driverphone=..|drivergpslat=..|drivergpslon=.." line per order ("result=2": none)
 *      t=5    l, p, z=order id        cancels an order
 *      t=myobjs l, p                  favourite addresses: "result=1" then "id|title|o|type|n|h|e" lines
 *      t=7    l, p, n, o, h, e        adds a favourite address; t=9 l, p, i deletes one
 *      t=find q and/or lat, lon       streets (type 1) and objects (type 2) by name or distance
 *      t=opts                         the order options (id, name, price)
 *    Errors are "0 <text>" or, for lists, "result=0|error=<text>". enc=utf8 answers in UTF-8,
 *    else in windows-1251.
 *  - the banner server, at the city's banner URLs:
 *    GET /banner/<city>/<place> or /banner/<place>?city=<city> (place "start" for the splash,
 *      "bottom" for the main view) gives the XML document that RalteVioXmlParser reads, choosing
 *      the place's banners for the city in turn per user (cookie luid1), or <noBanner/>;
 *    GET /banner/img/<id>.png and <id>-exp.png (the image), /banner/click?b=&u= (redirects to the
 *      banner's link), /banner/event?b=&e=load|expand|close&u= (the control pixels),
 *      /banner/stats (the counts, JSON).
 *  - the cinema schedule service (resource kinohod_url):
 *    GET /api/rest/partner/v1/movies/<movie>/schedules?city=<KinohodId>[&date=yyyy-MM-dd] gives
 *      [{cinema:{id,shortTitle,title,address}, schedules:[{id,time,startTime,is3d,isImax,minPrice}]}]
 *      or an object with "error" when there is none;
 *    GET /mobile/seance/<id>/ and /mobile/cinema/<cinema>/movie/<movie>/[?date=] (ticket pages, HTML).
 *  - the image server, at the API data's ImageUrl (VUtils.getImageUrl: <ImageUrl><id><size>.jpg):
 *    GET /images/<id><size>.jpg gives a plain placeholder picture (a PNG), one disc in a colour
 *      from the id on a light ground. Its size comes from the suffix: .100x100 and .r640x320
 *      (width x height), .w145 (145 wide, 3:4 high), .100 (100 square), none (the full picture,
 *      800x600).
 *  - the reverse geocoder (resource geocoder_url):
 *    GET /1.x/?format=json&geocode=<lon>,<lat>[&results=N][&sco=latlong] gives the known addresses
 *      nearest first (a text geocode searches them by words).
 *
 * In-process: start(port) / stop(). As its own process: main [port (8080)] [data file].
 * It listens on the loopback address only.
 */
package ru.pellario.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class WebServices {

    public static final String DEFAULT_DATA = "stubs/web-data.json";

    private static WebServices running;

    private final Data data;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // what the app sends, kept while the server runs
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<Order> orders = new ArrayList<Order>();
    private int nextOrderId = 1001;
    private int nextFavoriteId = 1;
    private final Map<String, Integer> bannerTurns = new HashMap<String, Integer>();
    private final Map<Integer, Map<String, Integer>> bannerStats = new LinkedHashMap<Integer, Map<String, Integer>>();

    private static final LocalDate SEANCE_EPOCH = LocalDate.of(2020, 1, 1);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    // ---------------------------------------------------------------- start / stop

    public WebServices(File dataFile) throws IOException {
        Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            data = new Gson().fromJson(reader, Data.class);
        } finally {
            reader.close();
        }
        for (Account a : data.taxi.accounts) {
            accounts.put(a.phone, a);
            for (Favorite f : a.favorites)
                nextFavoriteId = Math.max(nextFavoriteId, f.id + 1);
        }
    }

    /** Starts the stand-in on 127.0.0.1:port with stubs/web-data.json (or -Dwebservices.data). */
    public static synchronized void start(int port) throws IOException {
        start(port, System.getProperty("webservices.data", DEFAULT_DATA));
    }

    public static synchronized void start(int port, String dataFile) throws IOException {
        stop();
        WebServices ws = new WebServices(new File(dataFile));
        ws.listen(port);
        running = ws;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The port of the running stand-in (useful after start(0)), or -1. */
    public static synchronized int getPort() {
        return running != null ? running.server.getAddress().getPort() : -1;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : System.getProperty("webservices.data", DEFAULT_DATA);
        final WebServices ws = new WebServices(new File(file));
        ws.listen(port);
        Runtime.getRuntime().addShutdownHook(new Thread(ws::close));
        System.out.println("WebServices on http://127.0.0.1:" + port + " with " + file);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] p = path.split("/");
            if (path.startsWith("/taxi/") && p.length == 4 && (p[3].equals("a.php") || p[3].equals("f.html"))) {
                Charset cs = "utf8".equalsIgnoreCase(q.get("enc")) || "utf-8".equalsIgnoreCase(q.get("enc"))
                        ? StandardCharsets.UTF_8 : Charset.forName("windows-1251");
                String body;
                synchronized (lock) {
                    body = taxi(toInt(p[2], -1), q);
                }
                send(ex, 200, "text/plain; charset=" + cs.name(), body.getBytes(cs));
            } else if (path.startsWith("/banner/")) {
                banner(ex, p, q);
            } else if (path.startsWith("/images/")) {
                picture(ex, path.substring(8));
            } else if (path.matches("/api/rest/partner/v1/movies/\\d+/schedules/?")) {
                String json = schedules(Integer.parseInt(p[6]), toInt(q.get("city"), 0), day(q.get("date")));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/mobile/seance/\\d+/?")) {
                html(ex, seancePage(Integer.parseInt(p[3])));
            } else if (path.matches("/mobile/cinema/\\d+/movie/\\d+/?")) {
                html(ex, cinemaPage(Integer.parseInt(p[3]), Integer.parseInt(p[5]), day(q.get("date"))));
            } else if (path.equals("/1.x") || path.equals("/1.x/")) {
                // Any format other than json gets a 400 in this stub, unlike the public geocoder
                // it imitates, which answers in XML by default and when format=xml is asked.
                if (!"json".equals(q.get("format"))) {
                    send(ex, 400, "text/plain; charset=utf-8", "only format=json is served".getBytes(StandardCharsets.UTF_8));
                } else if (q.get("geocode") == null || q.get("geocode").trim().isEmpty()) {
                    send(ex, 400, "text/plain; charset=utf-8", "geocode is required".getBytes(StandardCharsets.UTF_8));
                } else {
                    String json = geocode(q.get("geocode"), toInt(q.get("results"), 10), "latlong".equals(q.get("sco")));
                    send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        int code = page.contains("<!--404-->") ? 404 : 200;
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!q.containsKey(k))
                q.put(k, v);
        }
        return q;
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static LocalDate day(String s) {
        return s == null || s.isEmpty() ? LocalDate.now() : LocalDate.parse(s, DAY);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Wall-clock time (java.time, which Robolectric does not replace with its own clock, unlike System). */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /** Metres between two points. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- taxi

    private String taxi(int cityId, Map<String, String> q) {
        TaxiCity city = null;
        for (TaxiCity c : data.taxi.cities)
            if (c.id == cityId)
                city = c;
        String t = q.get("t") == null ? "" : q.get("t");
        boolean list = t.equals("42") || t.equals("myobjs") || t.equals("find") || t.equals("opts");
        if (city == null)
            return list ? "result=0|error=Город не обслуживается" : "0 Город не обслуживается";
        switch (t) {
            case "13":
                return register(q.get("l"));
            case "15": {
                String err = authError(q);
                return err != null ? "0 " + err : "1 Вход выполнен";
            }
            case "order":
                return order(city, q);
            case "42":
                return orderList(city, q);
            case "5":
                return cancel(city, q);
            case "myobjs":
                return favorites(city, q);
            case "7":
                return addFavorite(city, q);
            case "9":
                return deleteFavorite(q);
            case "find":
                return find(city, q);
            case "opts":
                return options();
            default:
                return "0 Неизвестный запрос t=" + t;
        }
    }

    private static String phone(String l) {
        String digits = l == null ? "" : l.replaceAll("[^0-9]", "");
        // the app's phone field (TaxiAuthFragment) keeps ten digits: the number without its leading 7
        return digits.length() == 10 ? "7" + digits : digits;
    }

    private String register(String l) {
        String phone = phone(l);
        if (phone.length() < 10)
            return "0 Неверный номер телефона";
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.password = String.valueOf(1000 + random.nextInt(9000));
            accounts.put(phone, a);
        }
        // no SMS can be sent from here: the text that the SMS would carry is the answer
        return "1 SMS с паролем для +" + phone + ": " + a.password;
    }

    private String authError(Map<String, String> q) {
        String phone = phone(q.get("l"));
        if (phone.isEmpty() || empty(q.get("p")))
            return "Нужна авторизация";
        Account a = accounts.get(phone);
        if (a == null)
            return "Номер не зарегистрирован";
        if (!a.password.equals(q.get("p")))
            return "Неверный пароль";
        return null;
    }

    private Place place(TaxiCity city, String id) {
        int n = toInt(id, -1);
        for (Place p : city.objects)
            if (p.id == n)
                return p;
        return null;
    }

    /** The point of a house on a street (interpolated between its ends), or of an object. */
    private static double[] locate(Place p, String house) {
        if (p.type == 1 && p.lat2 != null && p.lon2 != null && p.houses > 1) {
            int n = 0;
            String digits = house == null ? "" : house.trim().replaceAll("^([0-9]*).*$", "$1");
            if (!digits.isEmpty())
                n = Integer.parseInt(digits);
            double f = n <= 0 ? 0.5 : Math.min(1.0, (n - 1) / (double) (p.houses - 1));
            return new double[] {p.lat + (p.lat2 - p.lat) * f, p.lon + (p.lon2 - p.lon) * f};
        }
        return new double[] {p.lat, p.lon};
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[|\\]\\n\\r}]", " ").trim();
    }

    private static String addressText(Place p, String house, String porch) {
        String s = p.name;
        if (!empty(house))
            s += ", " + house.trim();
        if (!empty(porch))
            s += ", подъезд " + porch.trim();
        return clean(s);
    }

    private Tariff tariff(TaxiCity city, int brand) {
        for (Tariff t : city.tariffs)
            if (t.brand == brand)
                return t;
        return city.tariffs.isEmpty() ? null : city.tariffs.get(0);
    }

    private String order(TaxiCity city, Map<String, String> q) {
        String action = q.get("a");
        if (!"cost".equals(action) && !"send".equals(action))
            return "0 Неизвестное действие";
        int count = toInt(q.get("pn"), -1) + 1;
        if (count < 1)
            return "0 Не указан маршрут";
        List<double[]> points = new ArrayList<double[]>();
        List<String> texts = new ArrayList<String>();
        for (int i = 1; i <= count; i++) {
            Place p = place(city, q.get("ob" + i));
            if (p == null)
                return "0 Адрес " + i + " не найден";
            if (p.type == 1 && empty(q.get("h" + i)) && "send".equals(action))
                return "0 Укажите номер дома: " + p.name;
            points.add(locate(p, q.get("h" + i)));
            texts.add(addressText(p, q.get("h" + i), q.get("e" + i)));
        }
        Tariff tariff = tariff(city, toInt(q.get("brand"), 0));
        if (tariff == null)
            return "0 Нет тарифов";
        boolean now = !"0".equals(q.get("no"));
        LocalDateTime at = null;
        if (!now) {
            try {
                at = LocalDateTime.parse(q.get("dt"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            } catch (Exception e) {
                return "0 Неверное время заказа";
            }
            if (at.isBefore(LocalDateTime.now()))
                return "0 Время заказа уже прошло";
        }
        double km = routeMetres(points) * data.taxi.roadFactor / 1000;
        double price = Math.max(tariff.minPrice, tariff.base + tariff.perKm * km);
        for (Option o : data.taxi.options)
            if ("1".equals(q.get(o.id)))
                price += o.price;
        if (!now)
            price += tariff.preorder;
        int total = (int) (Math.ceil(price / 10) * 10);
        if ("cost".equals(action))
            return "1 " + total;

        String err = authError(q);
        if (err != null)
            return "0 " + err;
        Order o = new Order();
        o.id = nextOrderId++;
        o.phone = phone(q.get("l"));
        o.city = city.id;
        o.points = points;
        o.from = texts.get(0);
        o.to = count > 1 ? texts.get(count - 1) : "по городу";
        o.price = total;
        o.comment = q.get("com1");
        o.created = now();
        o.startAt = now ? o.created
                : at.minusMinutes(data.taxi.timing.preorderLeadMinutes).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        o.preorderAt = at;
        orders.add(o);
        return "1 Заказ " + o.id + " принят";
    }

    private static double routeMetres(List<double[]> points) {
        double m = 0;
        for (int i = 1; i < points.size(); i++)
            m += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        return m;
    }

    /** A point at fraction f of the way along the polyline. */
    private static double[] along(List<double[]> points, double f) {
        double total = routeMetres(points), goal = total * Math.max(0, Math.min(1, f));
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double d = distance(a[0], a[1], b[0], b[1]);
            if (goal <= d && d > 0)
                return new double[] {a[0] + (b[0] - a[0]) * goal / d, a[1] + (b[1] - a[1]) * goal / d};
            goal -= d;
        }
        return points.get(points.size() - 1);
    }

    /** The order's state now: status text, code, driver and position. */
    private State state(Order o) {
        Timing tm = data.taxi.timing;
        State s = new State();
        if (o.cancelled) {
            s.code = 6;
            s.text = "Отменён";
            return s;
        }
        long now = now();
        if (now < o.startAt) {
            s.code = 0;
            s.text = "Предварительный заказ на " + o.preorderAt.format(DateTimeFormatter.ofPattern("dd.MM HH:mm"));
            return s;
        }
        double t = (now - o.startAt) / 1000.0;
        if (t < tm.searchSeconds) {
            s.code = 1;
            s.text = "Поиск машины";
            return s;
        }
        Driver d = data.taxi.drivers.isEmpty() ? new Driver() : data.taxi.drivers.get(o.id % data.taxi.drivers.size());
        if (d.car == null) {
            d.car = "машина";
            d.number = "";
            d.phone = "";
        }
        double[] pickup = o.points.get(0);
        t -= tm.searchSeconds;
        if (t < tm.approachSeconds) {
            // the driver comes from about 2 km away, from a side that depends on the order
            double bearing = Math.toRadians((o.id * 137) % 360);
            double[] start = {pickup[0] + 0.018 * Math.cos(bearing),
                    pickup[1] + 0.018 * Math.sin(bearing) / Math.cos(Math.toRadians(pickup[0]))};
            List<double[]> way = new ArrayList<double[]>();
            way.add(start);
            way.add(pickup);
            s.code = 2;
            s.text = "Назначена машина " + d.car + " " + d.number + ", будет через "
                    + (int) Math.ceil((tm.approachSeconds - t) / 60) + " мин";
            s.driver = d;
            s.position = along(way, t / tm.approachSeconds);
            return s;
        }
        t -= tm.approachSeconds;
        if (t < tm.waitSeconds) {
            s.code = 3;
            s.text = "Машина ожидает: " + d.car + " " + d.number;
            s.driver = d;
            s.position = pickup;
            return s;
        }
        t -= tm.waitSeconds;
        double trip = Math.max(60, routeMetres(o.points) * data.taxi.roadFactor / 1000 / tm.speedKmh * 3600);
        if (t < trip && o.points.size() > 1) {
            s.code = 4;
            s.text = "В пути";
            s.driver = d;
            s.position = along(o.points, t / trip);
            return s;
        }
        s.code = 5;
        s.text = "Выполнен";
        return s;
    }

    private String orderList(TaxiCity city, Map<String, String> q) {
        String err = authError(q);
        if (err != null)
            return "result=0|error=" + err;
        String phone = phone(q.get("l"));
        long dayAgo = now() - 24L * 3600 * 1000;
        StringBuilder sb = new StringBuilder();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (!o.phone.equals(phone) || o.city != city.id || o.created < dayAgo)
                continue;
            State s = state(o);
            sb.append("\nid=").append(o.id).append("|from=").append(o.from).append("|to=").append(o.to)
                    .append("|price=").append(o.price).append("|status=").append(clean(s.text))
                    .append("|status_code=").append(s.code);
            if (s.driver != null)
                sb.append("|driverphone=").append(s.driver.phone);
            if (s.position != null)
                sb.append(String.format(Locale.ROOT, "|drivergpslat=%.6f|drivergpslon=%.6f", s.position[0], s.position[1]));
        }
        return sb.length() == 0 ? "result=2" : "result=1" + sb;
    }

    private String cancel(TaxiCity city, Map<String, String> q) {
        String err = authError(q);
        if (err != null)
            return "0 " + err;
        int id = toInt(q.get("z"), -1);
        for (Order o : orders) {
            if (o.id != id || !o.phone.equals(phone(q.get("l"))) || o.city != city.id)
                continue;
            int code = state(o).code;
            if (code == 6)
                return "0 Заказ уже отменён";
            if (code == 5)
                return "0 Заказ уже выполнен";
            if (code == 4)
                return "0 Поездка уже началась";
            o.cancelled = true;
            return "1 Заказ " + o.id + " отменён";
        }
        return "0 Заказ не найден";
    }

    private String favorites(TaxiCity city, Map<String, String> q) {
        String err = authError(q);
        if (err != null)
            return "result=0|error=" + err;
        StringBuilder sb = new StringBuilder();
        for (Favorite f : accounts.get(phone(q.get("l"))).favorites) {
            Place p = place(city, String.valueOf(f.o));
            if (p == null)
                continue; // an address of another city
            sb.append("\nid=").append(f.id).append("|title=").append(clean(f.title)).append("|o=").append(p.id)
                    .append("|type=").append(p.type).append("|n=").append(clean(p.name));
            if (!empty(f.h))
                sb.append("|h=").append(clean(f.h));
            if (!empty(f.e))
                sb.append("|e=").append(clean(f.e));
        }
        return sb.length() == 0 ? "result=2" : "result=1" + sb;
    }

    private String addFavorite(TaxiCity city, Map<String, String> q) {
        String err = authError(q);
        if (err != null)
            return "0 " + err;
        if (empty(q.get("n")))
            return "0 Укажите название адреса";
        Place p = place(city, q.get("o"));
        if (p == null)
            return "0 Адрес не найден";
        if (p.type == 1 && empty(q.get("h")))
            return "0 Укажите номер дома";
        Favorite f = new Favorite();
        f.id = nextFavoriteId++;
        f.title = q.get("n").trim();
        f.o = p.id;
        f.h = q.get("h");
        f.e = q.get("e");
        accounts.get(phone(q.get("l"))).favorites.add(f);
        return "1";
    }

    private String deleteFavorite(Map<String, String> q) {
        String err = authError(q);
        if (err != null)
            return "0 " + err;
        int id = toInt(q.get("i"), -1);
        List<Favorite> list = accounts.get(phone(q.get("l"))).favorites;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id == id) {
                list.remove(i);
                return "1";
            }
        return "0 Адрес не найден";
    }

    private String find(TaxiCity city, Map<String, String> q) {
        final String[] words = q.get("q") == null ? new String[0] : q.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+");
        final boolean near = q.get("lat") != null && q.get("lon") != null;
        final double lat = near ? Double.parseDouble(q.get("lat")) : 0, lon = near ? Double.parseDouble(q.get("lon")) : 0;
        List<Place> found = new ArrayList<Place>();
        for (Place p : city.objects) {
            boolean all = true;
            for (String w : words)
                all &= w.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(w);
            if (all)
                found.add(p);
        }
        Collections.sort(found, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return near ? Double.compare(nearest(a, lat, lon), nearest(b, lat, lon)) : a.name.compareTo(b.name);
            }
        });
        int limit = toInt(q.get("n"), 20);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < found.size() && i < limit; i++) {
            Place p = found.get(i);
            sb.append("\nid=").append(p.id).append("|type=").append(p.type).append("|n=").append(clean(p.name))
                    .append(String.format(Locale.ROOT, "|lat=%.6f|lon=%.6f", p.lat, p.lon));
        }
        return sb.length() == 0 ? "result=2" : "result=1" + sb;
    }

    /** Metres from a point to the nearest point of a street (sampled) or to an object. */
    private static double nearest(Place p, double lat, double lon) {
        if (p.type != 1 || p.lat2 == null || p.lon2 == null)
            return distance(p.lat, p.lon, lat, lon);
        double best = Double.MAX_VALUE;
        for (int i = 0; i <= 20; i++) {
            double f = i / 20.0;
            best = Math.min(best, distance(p.lat + (p.lat2 - p.lat) * f, p.lon + (p.lon2 - p.lon) * f, lat, lon));
        }
        return best;
    }

    private String options() {
        StringBuilder sb = new StringBuilder();
        for (Option o : data.taxi.options)
            sb.append("\nid=").append(o.id).append("|n=").append(clean(o.name)).append("|price=").append(o.price);
        return sb.length() == 0 ? "result=2" : "result=1" + sb;
    }

    // ---------------------------------------------------------------- banners

    private void banner(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/banner/";
        if (p.length == 4 && p[2].equals("img") && p[3].matches("\\d+(-exp)?\\.png")) {
            Banner b = bannerById(toInt(p[3].replaceAll("\\D.*$", ""), -1));
            boolean exp = p[3].contains("-exp");
            if (b == null || b.html != null || (exp && b.expWidth <= 0)) {
                send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "image/png", exp ? image(b.expWidth, b.expHeight, b) : image(b.width, b.height, b));
        } else if (p.length == 3 && p[2].equals("click")) {
            Banner b = bannerById(toInt(q.get("b"), -1));
            if (b == null || empty(b.url)) {
                send(ex, 404, "text/plain", "no such banner".getBytes(StandardCharsets.UTF_8));
                return;
            }
            count(b.id, "clicks");
            ex.getResponseHeaders().set("Location", b.url);
            send(ex, 302, "text/plain", new byte[0]);
        } else if (p.length == 3 && p[2].equals("event")) {
            Banner b = bannerById(toInt(q.get("b"), -1));
            String e = q.get("e");
            if (b == null || !("load".equals(e) || "expand".equals(e) || "close".equals(e))) {
                send(ex, 404, "text/plain", "no such banner or event".getBytes(StandardCharsets.UTF_8));
                return;
            }
            count(b.id, "load".equals(e) ? "shows" : e + "s");
            send(ex, 200, "image/png", image(1, 1, null));
        } else if (p.length == 3 && p[2].equals("stats")) {
            String json;
            synchronized (lock) {
                json = new Gson().toJson(bannerStats);
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if ((p.length == 4 && p[2].matches("\\d+")) || p.length == 3) {
            // /banner/<city>/<place> or /banner/<place>?city=<city>
            int city = p.length == 4 ? Integer.parseInt(p[2]) : toInt(q.get("city"), 0);
            String place = p[p.length - 1];
            String uid = cookie(ex, "luid1");
            if (uid == null) {
                uid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                String expires = ZonedDateTime.now(ZoneId.of("GMT")).plusYears(1)
                        .format(DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US));
                ex.getResponseHeaders().add("Set-Cookie", "luid1=" + uid + "; Path=/; Expires=" + expires);
            }
            String xml = bannerXml(base, city, place, uid);
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty())
                        return kv[1];
                }
        return null;
    }

    private Banner bannerById(int id) {
        for (Banner b : data.banners)
            if (b.id == id)
                return b;
        return null;
    }

    private void count(int id, String what) {
        synchronized (lock) {
            Map<String, Integer> m = bannerStats.get(id);
            if (m == null)
                bannerStats.put(id, m = new LinkedHashMap<String, Integer>());
            m.put(what, m.containsKey(what) ? m.get(what) + 1 : 1);
        }
    }

    private int counted(int id, String what) {
        Map<String, Integer> m = bannerStats.get(id);
        return m != null && m.containsKey(what) ? m.get(what) : 0;
    }

    private String bannerXml(String base, int city, String place, String uid) {
        List<Banner> fit = new ArrayList<Banner>();
        LocalDate today = LocalDate.now();
        Banner b;
        synchronized (lock) {
            for (Banner c : data.banners) {
                if (!place.equals(c.place) || (!c.cities.isEmpty() && !c.cities.contains(city)))
                    continue;
                if ((c.from != null && today.isBefore(LocalDate.parse(c.from))) || (c.to != null && today.isAfter(LocalDate.parse(c.to))))
                    continue;
                if (c.maxShows > 0 && counted(c.id, "shows") >= c.maxShows)
                    continue;
                fit.add(c);
            }
            if (fit.isEmpty())
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<banner>\n  <noBanner/>\n</banner>\n";
            // each user sees the place's banners in turn
            String key = uid + "/" + city + "/" + place;
            int turn = bannerTurns.containsKey(key) ? bannerTurns.get(key) : 0;
            bannerTurns.put(key, turn + 1);
            b = fit.get(turn % fit.size());
        }
        count(b.id, "requests");
        String u = "&amp;u=" + uid;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<banner>\n");
        if (b.html != null)
            x.append("  <htmlResource><![CDATA[").append(b.html.replace("]]>", "]]]]><![CDATA[>")).append("]]></htmlResource>\n");
        else
            x.append("  <staticBannerUrl>").append(base).append("img/").append(b.id).append(".png</staticBannerUrl>\n");
        if (b.html == null && b.expWidth > 0) {
            x.append("  <expStaticBannerUrl>").append(base).append("img/").append(b.id).append("-exp.png</expStaticBannerUrl>\n");
            x.append("  <expandControlUrl>").append(base).append("event?b=").append(b.id).append("&amp;e=expand").append(u).append("</expandControlUrl>\n");
        }
        if (!empty(b.url))
            x.append("  <clickUrl>").append(base).append("click?b=").append(b.id).append(u).append("</clickUrl>\n");
        x.append("  <loadControlUrl>").append(base).append("event?b=").append(b.id).append("&amp;e=load").append(u).append("</loadControlUrl>\n");
        x.append("  <closeControlUrl>").append(base).append("event?b=").append(b.id).append("&amp;e=close").append(u).append("</closeControlUrl>\n");
        if (b.timeout != null)
            x.append("  <timeout>").append(b.timeout).append("</timeout>\n");
        if (b.timerText != null)
            x.append("  <timerText>").append(xml(b.timerText)).append("</timerText>\n");
        if (b.bkgColor != null)
            x.append("  <bkgColor>").append(xml(b.bkgColor)).append("</bkgColor>\n");
        if (b.textColor != null)
            x.append("  <textColor>").append(xml(b.textColor)).append("</textColor>\n");
        x.append("  <fsBannerWidth>").append(b.width).append("</fsBannerWidth>\n");
        x.append("  <fsBannerHeight>").append(b.height).append("</fsBannerHeight>\n");
        return x.append("</banner>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int rgb(String color, int def) {
        try {
            return Integer.parseInt(color.replace("#", ""), 16) & 0xFFFFFF;
        } catch (Exception e) {
            return def;
        }
    }

    /** A PNG of the banner's size: diagonal stripes of its two colours in a frame (1x1 white for a pixel). */
    static byte[] image(int w, int h, Banner b) {
        int c1 = b == null ? 0xFFFFFF : rgb(b.color, 0x1565C0), c2 = b == null ? 0xFFFFFF : rgb(b.color2, 0xFFFFFF);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean frame = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
                pixels[y * w + x] = frame || ((x + y) / 24) % 4 == 0 ? c2 : c1;
            }
        return png(w, h, pixels);
    }

    // ---------------------------------------------------------------- images

    /** id, then width x height (.WxH, .rWxH), a width (.wW) or a square's side (.N). */
    private static final Pattern PICTURE = Pattern.compile("(\\d+)(?:\\.r?(\\d+)x(\\d+)|\\.w(\\d+)|\\.(\\d+))?\\.jpg");

    /** GET /images/<id><size>.jpg: the placeholder picture of the id, sized from the suffix. */
    private static void picture(HttpExchange ex, String name) throws IOException {
        Matcher m = PICTURE.matcher(name);
        if (!m.matches()) {
            send(ex, 404, "text/plain", ("no such image: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int w = 800, h = 600;
        if (m.group(2) != null) {
            w = Integer.parseInt(m.group(2));
            h = Integer.parseInt(m.group(3));
        } else if (m.group(4) != null) {
            w = Integer.parseInt(m.group(4));
            h = Math.max(1, w * 3 / 4);
        } else if (m.group(5) != null) {
            w = h = Integer.parseInt(m.group(5));
        }
        if (w < 1 || h < 1 || w > 2000 || h > 2000) {
            send(ex, 400, "text/plain", "size out of 1..2000".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", picture(Long.parseLong(m.group(1)), w, h));
    }

    /** A light ground with one disc in the colour of the id (its hue turns by the golden ratio per id). */
    static byte[] picture(long id, int w, int h) {
        int color = Color.HSBtoRGB((float) ((id * 0.6180339887) % 1), 0.55f, 0.85f) & 0xFFFFFF;
        double r = Math.min(w, h) * 0.4, cx = w / 2.0, cy = h / 2.0;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                pixels[y * w + x] = dx * dx + dy * dy <= r * r ? color : 0xF0F0F0;
            }
        return png(w, h, pixels);
    }

    /** An RGB PNG of the pixels (0xRRGGBB, row by row). */
    static byte[] png(int w, int h, int[] pixels) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished())
            z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        int n = body.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(body, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    // ---------------------------------------------------------------- cinema

    private CinemaItem cinemaById(int id) {
        for (CinemaItem c : data.cinema.cinemas)
            if (c.id == id)
                return c;
        return null;
    }

    private Movie movieById(int id) {
        for (Movie m : data.cinema.movies)
            if (m.id == id)
                return m;
        return null;
    }

    private static boolean runs(Show s, LocalDate date) {
        if (s.from != null && date.isBefore(LocalDate.parse(s.from)))
            return false;
        if (s.to != null && date.isAfter(LocalDate.parse(s.to)))
            return false;
        return s.days == null || s.days.isEmpty() || s.days.contains(date.getDayOfWeek().getValue());
    }

    /** A seance's id codes its day, show and time: ((days since 2020-01-01) * 1000 + show) * 20 + time. */
    private static int seanceId(LocalDate date, int show, int time) {
        return (int) ((ChronoUnit.DAYS.between(SEANCE_EPOCH, date) * 1000 + show) * 20 + time);
    }

    /** The seances of a date, optionally of one cinema / movie / kinohod city (0: any), by time. */
    private List<Seance> seances(LocalDate date, int cinema, int movie, int city) {
        List<Seance> list = new ArrayList<Seance>();
        if (date.isBefore(SEANCE_EPOCH))
            return list;
        List<Show> shows = data.cinema.shows;
        for (int i = 0; i < shows.size(); i++) {
            Show s = shows.get(i);
            CinemaItem c = cinemaById(s.cinema);
            if (c == null || (cinema != 0 && s.cinema != cinema) || (movie != 0 && s.movie != movie)
                    || (city != 0 && c.city != city) || !runs(s, date))
                continue;
            for (int k = 0; k < s.times.size() && k < 20; k++) {
                Seance se = new Seance();
                se.id = seanceId(date, i, k);
                se.show = s;
                se.cinema = c;
                se.start = date.atTime(LocalTime.parse(s.times.get(k), HM));
                list.add(se);
            }
        }
        Collections.sort(list, new Comparator<Seance>() {
            @Override
            public int compare(Seance a, Seance b) {
                return a.start.compareTo(b.start);
            }
        });
        return list;
    }

    private Seance seanceById(int id) {
        int k = id % 20, i = (id / 20) % 1000;
        LocalDate date = SEANCE_EPOCH.plusDays(id / 20000);
        if (id < 0 || i >= data.cinema.shows.size())
            return null;
        Show s = data.cinema.shows.get(i);
        CinemaItem c = cinemaById(s.cinema);
        if (c == null || k >= s.times.size() || !runs(s, date))
            return null;
        Seance se = new Seance();
        se.id = id;
        se.show = s;
        se.cinema = c;
        se.start = date.atTime(LocalTime.parse(s.times.get(k), HM));
        return se;
    }

    private String schedules(int movie, int city, LocalDate date) {
        Map<Integer, JsonArray> byCinema = new LinkedHashMap<Integer, JsonArray>();
        List<Seance> list = seances(date, 0, movie, city);
        for (Seance se : list) {
            if (!byCinema.containsKey(se.cinema.id))
                byCinema.put(se.cinema.id, new JsonArray());
            JsonObject o = new JsonObject();
            o.addProperty("id", se.id);
            o.addProperty("time", se.start.format(HM));
            o.addProperty("startTime", se.start.toString() + ":00");
            o.addProperty("is3d", se.show.format != null && se.show.format.toLowerCase(Locale.ROOT).contains("3d"));
            o.addProperty("isImax", se.show.format != null && se.show.format.toLowerCase(Locale.ROOT).startsWith("imax"));
            o.addProperty("minPrice", se.show.price);
            byCinema.get(se.cinema.id).add(o);
        }
        if (byCinema.isEmpty()) {
            JsonObject none = new JsonObject();
            none.addProperty("error", movieById(movie) == null ? "Movie not found" : "No schedules");
            none.addProperty("movie", movie);
            none.addProperty("city", city);
            none.addProperty("date", date.format(DAY));
            return none.toString();
        }
        List<CinemaItem> cinemas = new ArrayList<CinemaItem>();
        for (int id : byCinema.keySet())
            cinemas.add(cinemaById(id));
        Collections.sort(cinemas, new Comparator<CinemaItem>() {
            @Override
            public int compare(CinemaItem a, CinemaItem b) {
                return a.shortTitle.compareTo(b.shortTitle);
            }
        });
        JsonArray out = new JsonArray();
        for (CinemaItem c : cinemas) {
            JsonObject co = new JsonObject();
            co.addProperty("id", c.id);
            co.addProperty("shortTitle", c.shortTitle);
            co.addProperty("title", c.title);
            co.addProperty("address", c.address);
            JsonObject item = new JsonObject();
            item.add("cinema", co);
            item.add("schedules", byCinema.get(c.id));
            out.add(item);
        }
        return out.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : xml(s);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif\">\n"
                + "<h2>" + esc(title) + "</h2>\n" + body + "\n</body></html>\n";
    }

    private static String format(Show s) {
        return s.format == null ? "2D" : s.format.toUpperCase(Locale.ROOT).replace("IMAX3D", "IMAX 3D");
    }

    private String seancePage(int id) {
        Seance se = seanceById(id);
        if (se == null)
            return page("Сеанс не найден", "<!--404--><p>Сеанс " + id + " не найден.</p>");
        Movie m = movieById(se.show.movie);
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(se.cinema.title)).append(", ").append(esc(se.cinema.address)).append("</p>\n");
        b.append("<p>").append(se.start.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))).append(", ")
                .append(format(se.show));
        if (m != null && m.duration > 0)
            b.append(", ").append(m.duration).append(" мин");
        b.append("</p>\n");
        if (se.start.isBefore(LocalDateTime.now()))
            b.append("<p id=\"state\">Продажа закрыта: сеанс уже начался.</p>");
        else
            b.append("<p id=\"state\">Билеты от ").append(se.show.price).append(" ₽</p>\n<form><button type=\"button\">Выбрать места</button></form>");
        return page(m != null ? m.title : "Сеанс", b.toString());
    }

    private String cinemaPage(int cinema, int movie, LocalDate date) {
        CinemaItem c = cinemaById(cinema);
        Movie m = movieById(movie);
        if (c == null || m == null)
            return page("Не найдено", "<!--404--><p>Кинотеатр " + cinema + " или фильм " + movie + " не найден.</p>");
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(c.title)).append(", ").append(esc(c.address)).append("</p>\n<p>")
                .append(date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("</p>\n<ul>\n");
        List<Seance> list = seances(date, cinema, movie, 0);
        for (Seance se : list)
            b.append("<li><a href=\"/mobile/seance/").append(se.id).append("/\">").append(se.start.format(HM))
                    .append("</a> ").append(format(se.show)).append(", от ").append(se.show.price).append(" ₽</li>\n");
        b.append("</ul>");
        if (list.isEmpty())
            b.append("<p>Сеансов в этот день нет.</p>");
        return page(m.title, b.toString());
    }

    // ---------------------------------------------------------------- geocoder

    private String geocode(String geocode, int results, boolean latFirst) {
        final List<Address> found = new ArrayList<Address>();
        String[] parts = geocode.split("[,\\s]+");
        double[] point = null;
        try {
            if (parts.length == 2) {
                double a = Double.parseDouble(parts[0]), b = Double.parseDouble(parts[1]);
                point = latFirst ? new double[] {a, b} : new double[] {b, a};
            }
        } catch (NumberFormatException e) {
            point = null;
        }
        if (point != null) {
            final double lat = point[0], lon = point[1];
            for (Address a : data.addresses)
                if (distance(lat, lon, a.lat, a.lon) <= 50000)
                    found.add(a);
            Collections.sort(found, new Comparator<Address>() {
                @Override
                public int compare(Address a, Address b) {
                    return Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon));
                }
            });
        } else {
            String[] words = geocode.toLowerCase(Locale.ROOT).split("[,\\s]+");
            for (Address a : data.addresses) {
                boolean all = true;
                for (String w : words)
                    all &= a.text.toLowerCase(Locale.ROOT).contains(w);
                if (all)
                    found.add(a);
            }
        }
        JsonArray members = new JsonArray();
        for (int i = 0; i < found.size() && i < results; i++) {
            Address a = found.get(i);
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", a.kind != null ? a.kind : "house");
            meta.addProperty("text", a.text);
            // Every result is marked "exact" here, whatever was matched, while the public geocoder
            // sets the precision by how closely the found object matches the request.
            meta.addProperty("precision", "exact");
            JsonObject metaProp = new JsonObject();
            metaProp.add("GeocoderMetaData", meta);
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", String.format(Locale.ROOT, "%.6f %.6f", a.lon, a.lat));
            JsonObject geo = new JsonObject();
            geo.add("metaDataProperty", metaProp);
            geo.addProperty("name", a.name != null ? a.name : a.text);
            int cut = a.text.lastIndexOf(", " + a.name);
            geo.addProperty("description", a.name != null && cut > 0 ? a.text.substring(0, cut) : "");
            geo.add("Point", pos);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geo);
            members.add(member);
        }
        JsonObject respMeta = new JsonObject();
        respMeta.addProperty("request", geocode);
        respMeta.addProperty("found", String.valueOf(found.size()));
        respMeta.addProperty("results", String.valueOf(results));
        JsonObject collMeta = new JsonObject();
        collMeta.add("GeocoderResponseMetaData", respMeta);
        JsonObject coll = new JsonObject();
        coll.add("metaDataProperty", collMeta);
        coll.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", coll);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return root.toString();
    }

    // ---------------------------------------------------------------- data (web-data.json) and state

    static class Data {
        Taxi taxi = new Taxi();
        Cinema cinema = new Cinema();
        List<Address> addresses = new ArrayList<Address>();
        List<Banner> banners = new ArrayList<Banner>();
    }

    static class Taxi {
        double roadFactor = 1.3;
        Timing timing = new Timing();
        List<Account> accounts = new ArrayList<Account>();
        List<Driver> drivers = new ArrayList<Driver>();
        List<Option> options = new ArrayList<Option>();
        List<TaxiCity> cities = new ArrayList<TaxiCity>();
    }

    static class Timing {
        int searchSeconds = 30;
        int approachSeconds = 240;
        int waitSeconds = 120;
        double speedKmh = 30;
        int preorderLeadMinutes = 20;
    }

    static class Account {
        String phone;
        String password;
        List<Favorite> favorites = new ArrayList<Favorite>();
    }

    static class Favorite {
        int id;
        String title;
        int o;
        String h;
        String e;
    }

    static class Driver {
        String name;
        String car;
        String number;
        String phone;
    }

    static class Option {
        String id;
        String name;
        int price;
    }

    static class TaxiCity {
        int id;
        List<Tariff> tariffs = new ArrayList<Tariff>();
        List<Place> objects = new ArrayList<Place>();
    }

    static class Tariff {
        int brand;
        String name;
        int base;
        int perKm;
        int minPrice;
        int preorder;
    }

    /** type 1: a street from (lat, lon) to (lat2, lon2) with houses 1..houses; type 2: an object. */
    static class Place {
        int id;
        int type;
        String name;
        double lat;
        double lon;
        Double lat2;
        Double lon2;
        int houses;
    }

    static class Order {
        int id;
        String phone;
        int city;
        List<double[]> points;
        String from;
        String to;
        int price;
        String comment;
        long created;
        long startAt;
        LocalDateTime preorderAt;
        boolean cancelled;
    }

    static class State {
        int code;
        String text;
        Driver driver;
        double[] position;
    }

    static class Cinema {
        List<CinemaItem> cinemas = new ArrayList<CinemaItem>();
        List<Movie> movies = new ArrayList<Movie>();
        List<Show> shows = new ArrayList<Show>();
    }

    static class CinemaItem {
        int id;
        int city;
        String shortTitle;
        String title;
        String address;
    }

    static class Movie {
        int id;
        String title;
        int duration;
    }

    /** Daily seances of a movie in a cinema: times "HH:mm", format 2d/3d/imax/imax3d, days 1 (Mon)..7, from/to dates. */
    static class Show {
        int cinema;
        int movie;
        String format;
        List<String> times = new ArrayList<String>();
        int price;
        List<Integer> days;
        String from;
        String to;
    }

    static class Seance {
        int id;
        Show show;
        CinemaItem cinema;
        LocalDateTime start;
    }

    static class Address {
        String text;
        String name;
        String kind;
        double lat;
        double lon;
    }

    static class Banner {
        int id;
        String place;
        List<Integer> cities = new ArrayList<Integer>();
        int width = 320;
        int height = 80;
        int expWidth;
        int expHeight;
        String color;
        String color2;
        String html;
        String url;
        Integer timeout;
        String timerText;
        String bkgColor;
        String textColor;
        int maxShows;
        String from;
        String to;
    }
}
