/*
 * Part of the API server stand-in (see ApiServer): the data of stubs/api-data.json, kept in memory
 * as one JSON tree, and the answer to every request the app sends, computed from that data and the
 * request's parameters (filter, sort, page, join). What the app sends (sign-ins, favourites,
 * follows, reminders, comments, reviews, photos, check-ins, profile edits, feedback) is written
 * into the tree, so later requests see it; the file itself is never written.
 */
package ru.pellario.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiData {

    /** A non-zero Status for the answer. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status) {
            super("status " + status, null, false, false);
            this.status = status;
        }
    }

    /** The request's "key:value" parameters; the value is everything after the first colon. */
    static class Params {
        final Map<String, String> map = new HashMap<>();

        static Params of(JsonElement parameters) {
            Params p = new Params();
            if (parameters == null || parameters.isJsonNull()) {
                return p;
            }
            if (!parameters.isJsonArray()) {
                throw new ApiError(4);
            }
            for (JsonElement item : parameters.getAsJsonArray()) {
                String s = item.isJsonPrimitive() ? item.getAsString() : "";
                int colon = s.indexOf(':');
                if (colon < 1) {
                    throw new ApiError(4);
                }
                p.map.put(s.substring(0, colon).trim(), s.substring(colon + 1));
            }
            return p;
        }

        String str(String key) {
            String v = map.get(key);
            return v == null ? "" : v;
        }

        boolean has(String key) {
            return map.containsKey(key);
        }

        /** A required whole number. */
        int num(String key) {
            if (str(key).trim().isEmpty()) {
                throw new ApiError(4);
            }
            return Integer.parseInt(str(key).trim());
        }

        int num(String key, int def) {
            String v = str(key).trim();
            return v.isEmpty() ? def : Integer.parseInt(v);
        }

        double dbl(String key) {
            String v = str(key).trim();
            return v.isEmpty() ? 0 : Double.parseDouble(v.replace(',', '.'));
        }

        /** Ids separated by commas, semicolons or spaces. */
        List<Integer> ids(String key) {
            List<Integer> ids = new ArrayList<>();
            for (String s : str(key).split("[,;\\s]+")) {
                if (!s.isEmpty()) {
                    ids.add(Integer.parseInt(s));
                }
            }
            return ids;
        }
    }

    private static final Locale RU = new Locale("ru");
    private static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter TIME_IN = DateTimeFormatter.ofPattern("H:mm");
    private static final List<String> OBJECT_LISTS = Arrays.asList("Companies", "NetCompanies", "Events",
            "Articles", "Showcases", "Foods", "Galleries", "Reviews", "Comments");
    /** Requests that need a signed-in user (IdAuth of a session). */
    private static final Set<String> SIGNED_IN = new HashSet<>(Arrays.asList("favoriteadd", "favoriteremove",
            "favorites", "followobject", "followcompanylist_v1", "eventreminderadd_v1", "eventreminderremove",
            "eventreminderlist", "eventreminderdetaillist", "putcomment", "putcompanyreview", "putimage_v1",
            "checkin_v1", "editprofile", "followuser", "followuserlist", "followtouserlist"));

    private final JsonObject root;
    /**
     * Sign-ins live only in this map, filled from the data file's IdAuth fields and by session().
     * A token stays valid until this ApiData is dropped and never expires, so a rebuilt instance
     * forgets every sign-in made since the file was read.
     */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> pushTokens = new HashMap<>();
    /** The parameters each request came with last, for tests to read what the app sent. */
    private final Map<String, Params> sent = new HashMap<>();
    private int lastId;
    private int lastImageId = 1000000;

    public ApiData(File file) throws IOException {
        root = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (String name : OBJECT_LISTS) {
            for (JsonObject o : objects(name)) {
                lastId = Math.max(lastId, i(o, "Id"));
            }
        }
        for (JsonObject u : objects("Users")) {
            if (!s(u, "IdAuth").isEmpty()) {
                sessions.put(s(u, "IdAuth"), i(u, "Id"));
            }
            for (String list : new String[] {"Reminders", "Checkins"}) {
                for (JsonElement e : a(u, list)) {
                    lastId = Math.max(lastId, i(e.getAsJsonObject(), "Id"));
                }
            }
        }
    }

    /** The answer's data (without Status) for one request, or an ApiError with its status. */
    public synchronized JsonObject answer(String request, Params p, String idAuth) {
        sent.put(request, p);
        Integer userId = sessions.get(idAuth == null ? "" : idAuth);
        JsonObject user = userId == null ? null : find("Users", userId);
        if (SIGNED_IN.contains(request) && user == null) {
            throw new ApiError(2);
        }
        return dispatch(request, p, user).deepCopy();
    }

    /** The value of the parameter that the request came with last, null before the request came. */
    public synchronized String sent(String request, String key) {
        return sent.containsKey(request) ? sent.get(request).str(key) : null;
    }

    private JsonObject dispatch(String request, Params p, JsonObject user) {
        switch (request) {
            case "getoptions_v3": return options();
            case "dashboardpreset": return presets(p);
            case "dashboardsync": return presetSync(p);
            case "androidtoken_v1": return pushToken(p);
            case "pushhistory": return pushHistory(p);
            case "widget": return widget(p);
            case "categories": return categories(p);
            case "companylistv3": return companyList(p);
            case "metrolist": return metroList(p);
            case "companyinfo_v3": return companyInfo(p, user);
            case "netcompanyinfo_v1": return netCompanyInfo(p, user);
            case "followobject": return followObject(p, user);
            case "followcompanylist_v1": return followedCompanies(p, user);
            case "companyisfake": return reportFake(p, user);
            case "favoriteadd": return favorite(p, user, true);
            case "favoriteremove": return favorite(p, user, false);
            case "favorites": return favorites(p, user);
            case "events_v2": return events(p);
            case "searchevents_v1": return searchEvents(p);
            case "eventsbycompany": return eventsByCompany(p);
            case "event_v1": return event(p, user);
            case "eventseances_v1": return eventSeances(p);
            case "eventreminderadd_v1": return reminderAdd(p, user);
            case "eventreminderremove": return reminderRemove(p, user);
            case "eventreminderlist": return reminderList(user);
            case "eventreminderdetaillist": return reminderDetails(p, user);
            case "getarticles_v1": return articles(p);
            case "article_v1": return article(p);
            case "specprojectinfo": return specProject(p);
            case "showcase": return showcase(p);
            case "showcaselist": return showcaseList(p);
            case "showcaselistbycompany": return showcasesByCompany(p);
            case "getactualfood": return food(p);
            case "getactualfoodlist": return foodList(p);
            case "gallerylist_v1": return galleries(p);
            case "objectimages_v1": return objectImages(p);
            case "reviewlist_v1": return reviews(p);
            case "comment": return comment(p);
            case "putcomment": return putComment(p, user);
            case "putcompanyreview": return putReview(p, user);
            case "putimage_v1": return putImage(p, user);
            case "checkin_v1": return checkin(p, user);
            case "feedback": return feedback(p, user);
            case "booking": return booking(p, user);
            case "login": return login(p);
            case "loginsocial_v1": return loginSocial(p);
            case "userprofile": return userProfile(p, user);
            case "editprofile": return editProfile(p, user);
            case "useratsocid": return userAtSocial(p);
            case "followuser": return followUser(p, user);
            case "followuserlist": return followList(user, true);
            case "followtouserlist": return followList(user, false);
            case "searchuser": return searchUser(p);
            case "newsfeed": return newsFeed(p);
            default: throw new ApiError(3);
        }
    }

    // ---------------------------------------------------------------- start and city

    private JsonObject options() {
        JsonArray cities = new JsonArray();
        for (JsonObject c : objects("Cities")) {
            JsonObject city = c.deepCopy();
            for (String key : new String[] {"RuTaxiUrl", "BanerStartUrl", "BanerBottomMainViewUrl"}) {
                city.addProperty(key, s(c, key));
            }
            city.addProperty("KinohodId", i(c, "KinohodId"));
            city.addProperty("RamblerId", i(c, "RamblerId"));
            city.add("RuTaxiBrands", a(c, "RuTaxiBrands"));
            city.addProperty("MetroExist", metro(i(c, "Id")).isEmpty() ? 0 : 1);
            cities.add(city);
        }
        JsonObject o = new JsonObject();
        o.add("Cities", cities);
        o.add("Countries", list("Countries"));
        o.add("EventCategories", list("EventCategories"));
        o.add("Genre", list("Genre"));
        o.addProperty("ImageUrl", s(root, "ImageUrl"));
        return o;
    }

    private JsonObject presets(Params p) {
        int city = p.num("city", 0);
        JsonArray presets = new JsonArray();
        for (JsonObject preset : objects("Presets")) {
            if (city > 0 && i(preset, "City") != city) {
                continue;
            }
            JsonObject o = new JsonObject();
            for (String key : new String[] {"Title", "Description1", "Description2"}) {
                o.addProperty(key, s(preset, key));
            }
            o.addProperty("ImageId", i(preset, "ImageId"));
            o.addProperty("BgImageId", i(preset, "BgImageId"));
            o.add("Items", presetItems(a(preset, "Items")));
            presets.add(o);
        }
        return one("Presets", presets);
    }

    /** The board's items as the app sent them (structure), each with its image worked out. */
    private JsonObject presetSync(Params p) {
        JsonElement structure;
        try {
            structure = new JsonParser().parse(p.str("structure"));
        } catch (RuntimeException e) {
            throw new ApiError(4);
        }
        if (!structure.isJsonArray()) {
            throw new ApiError(4);
        }
        return one("Items", presetItems(structure.getAsJsonArray()));
    }

    private JsonArray presetItems(JsonArray items) {
        JsonArray result = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String type = s(item, "type");
            String value = s(item, "value");
            JsonObject o = new JsonObject();
            JsonArray children = presetItems(a(item, "group_value"));
            int image = i(item, "ImageId");
            int prefill = 0;
            if (image == 0 && ("company".equals(type) || "netcompany".equals(type))) {
                image = imageOf(findObject(tryInt(value)));
            }
            if ("group".equals(type) && children.size() > 0) {
                prefill = i(children.get(0).getAsJsonObject(), "ImageId");
            }
            o.addProperty("ImageId", image);
            o.add("prefill_image_id", prefill > 0 ? new JsonPrimitive(prefill) : JsonNull.INSTANCE);
            o.addProperty("title", s(item, "title"));
            o.addProperty("size", tryInt(s(item, "size")) > 0 ? tryInt(s(item, "size")) : 1);
            o.addProperty("type", type);
            o.add("value", value.isEmpty() || "0".equals(value) ? JsonNull.INSTANCE : new JsonPrimitive(value));
            o.add("group_value", "group".equals(type) ? children : JsonNull.INSTANCE);
            result.add(o);
        }
        return result;
    }

    private JsonObject pushToken(Params p) {
        if (p.str("token").isEmpty()) {
            throw new ApiError(4);
        }
        // The token is only remembered, for pushHistory to pick the pushes of its city; nothing
        // here ever sends a push to a device.
        pushTokens.put(p.str("token"), p.num("city_id", 0));
        return new JsonObject();
    }

    /** The pushes sent to the city the token was registered for (all cities for an unknown token). */
    private JsonObject pushHistory(Params p) {
        Integer city = pushTokens.get(p.str("token"));
        JsonArray list = new JsonArray();
        for (JsonObject push : objects("Pushes")) {
            if (city != null && city > 0 && i(push, "City") != city) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("Date", LocalDate.now().plusDays(i(push, "Day")).format(DAY));
            o.addProperty("Params", i(push, "Object") + "|" + i(push, "Type"));
            o.addProperty("Text", s(push, "Text"));
            list.add(o);
        }
        return one("List", list);
    }

    /**
     * One object for the home-screen widget; type (echoed as DataType): 0 the next best event, 1 the
     * nearest special offer, 2 the newest article, 3 the nearest company.
     */
    private JsonObject widget(Params p) {
        int city = p.num("city", 0);
        int type = p.num("type", 0);
        double lat = p.dbl("lat"), lon = p.dbl("lon");
        JsonObject info = null;
        if (type == 0) {
            List<JsonObject> events = upcomingEvents(city, LocalDateTime.now(), null, 0);
            for (JsonObject e : events) {
                if (b(e, "Best") || info == null) {
                    List<Seance> ss = seances(e, city, LocalDateTime.now(), null, 0);
                    info = widgetInfo(i(e, "Id"), type, s(e, "Name"), eventCategory(i(e, "Type")),
                            dateText(ss) + ", " + s(ss.get(0).company, "Name"), i(e, "ImageId"));
                    if (b(e, "Best")) {
                        break;
                    }
                }
            }
        } else if (type == 1) {
            double best = Double.MAX_VALUE;
            for (JsonObject s : objects("Showcases")) {
                if (!showcaseIn(s, city, null)) {
                    continue;
                }
                double d = nearest(showcaseCompanies(s), lat, lon);
                if (info == null || (d >= 0 && d < best)) {
                    best = d >= 0 ? d : best;
                    info = widgetInfo(i(s, "Id"), type, s(s, "Brief"), showcaseCompanyName(s), priceText(s),
                            i(s, "ImageId"));
                }
            }
        } else if (type == 2) {
            for (JsonObject a : objects("Articles")) {
                if ((city <= 0 || i(a, "City") == city) && (info == null || i(a, "Id") > i(info, "ObjId"))) {
                    info = widgetInfo(i(a, "Id"), type, s(a, "Title"), "Путеводитель", s(a, "Brief"),
                            first(a(a, "Images")));
                }
            }
        } else if (type == 3) {
            List<JsonObject> companies = new ArrayList<>();
            for (JsonObject c : objects("Companies")) {
                if (inCity(c, city)) {
                    companies.add(c);
                }
            }
            sortCompanies(companies, "Distance", lat, lon);
            if (!companies.isEmpty()) {
                JsonObject c = companies.get(0);
                double d = distance(lat, lon, c);
                info = widgetInfo(i(c, "Id"), type, s(c, "Name"), categoryName(c),
                        d >= 0 ? Math.round(d) + " м, " + s(c, "Address") : s(c, "Address"), imageOf(c));
            }
        } else {
            throw new ApiError(4);
        }
        return one("WidgetInfo", info == null ? JsonNull.INSTANCE : info);
    }

    private static JsonObject widgetInfo(int id, int type, String name, String category, String comment, int image) {
        JsonObject o = new JsonObject();
        o.addProperty("ObjId", id);
        o.addProperty("DataType", type);
        o.addProperty("Name", name);
        o.addProperty("Category", category);
        o.addProperty("Comment", comment);
        o.addProperty("ImageId", image);
        return o;
    }

    // ---------------------------------------------------------------- companies

    /** The sub-categories of category (1 is the top), with the city's company counts. */
    private JsonObject categories(Params p) {
        int parent = p.num("category", 1);
        int metro = p.num("metro", 0);
        int city = p.num("city", 0);
        JsonArray list = new JsonArray();
        for (JsonObject cat : objects("Categories")) {
            if (i(cat, "Parent") != parent) {
                continue;
            }
            int count = companyCount(i(cat, "Id"), city, metro);
            int subCount = 0;
            for (JsonObject sub : objects("Categories")) {
                if (i(sub, "Parent") == i(cat, "Id") && companyCount(i(sub, "Id"), city, metro) > 0) {
                    subCount++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("CatId", i(cat, "Id"));
            o.addProperty("ParentId", parent);
            o.addProperty("Name", s(cat, "Name"));
            o.addProperty("CompanyCount", count);
            o.addProperty("SubCount", subCount);
            list.add(o);
        }
        return one("Categories", list);
    }

    private int companyCount(int category, int city, int metro) {
        Set<Integer> cats = subtree(Collections.singletonList(category));
        int count = 0;
        for (JsonObject c : objects("Companies")) {
            if (inCity(c, city) && inCategories(c, cats) && (metro <= 0 || ints(c, "Metro").contains(metro))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Companies by category list (catlist) or by id (cmplist, ids of companies or networks), in a
     * city, matching name_like and the filters (WithLocation, WithTaxi), sorted (Rating, Name,
     * Distance from lat/lon) and cut to one page. Paid companies (Rank above 0) of a category list
     * come first on page 0 as FirstPayments; the networks of the companies found come as
     * NetCompanyList; with addcase:1 the special offers of those categories in casecity as Cases.
     */
    private JsonObject companyList(Params p) {
        int city = p.num("city", 0);
        double lat = p.dbl("lat");
        double lon = p.has("lng") ? p.dbl("lng") : p.dbl("lon");
        List<Integer> cats = p.ids("catlist");
        List<Integer> ids = p.ids("cmplist");
        String like = p.str("name_like").trim().toLowerCase(RU);
        boolean routines = p.num("add_routine", 0) == 1;
        Set<String> filters = new HashSet<>(Arrays.asList(p.str("filter").split(";")));
        int limit = p.num("limit", 0);
        int page = p.num("page", 0);
        if (limit < 0 || page < 0) {
            throw new ApiError(4);
        }
        List<JsonObject> found = new ArrayList<>();
        List<JsonObject> nets = new ArrayList<>();
        Set<Integer> catSet = cats.isEmpty() ? null : subtree(cats);
        if (!ids.isEmpty()) {
            for (int id : ids) {
                JsonObject c = find("Companies", id);
                if (c != null) {
                    found.add(c);
                } else if (find("NetCompanies", id) != null) {
                    nets.add(find("NetCompanies", id));
                }
            }
        } else {
            for (JsonObject c : objects("Companies")) {
                if (inCity(c, city) && (catSet == null || inCategories(c, catSet))) {
                    found.add(c);
                }
            }
        }
        for (int k = found.size() - 1; k >= 0; k--) {
            JsonObject c = found.get(k);
            boolean keep = like.isEmpty() || s(c, "Name").toLowerCase(RU).contains(like)
                    || s(c, "SearchTags").toLowerCase(RU).contains(like);
            keep &= !filters.contains("WithLocation") || (d(c, "Lat") != 0 && d(c, "Lon") != 0);
            keep &= !filters.contains("WithTaxi") || !s(c, "RuTaxiStreet").isEmpty();
            if (!keep) {
                found.remove(k);
            }
        }
        Map<Integer, List<JsonObject>> members = new LinkedHashMap<>();
        for (JsonObject n : nets) {
            members.put(i(n, "Id"), filials(i(n, "Id")));
        }
        if (ids.isEmpty()) {
            for (JsonObject c : found) {
                if (i(c, "Net") > 0 && find("NetCompanies", i(c, "Net")) != null) {
                    if (!members.containsKey(i(c, "Net"))) {
                        members.put(i(c, "Net"), new ArrayList<JsonObject>());
                    }
                    members.get(i(c, "Net")).add(c);
                }
            }
        }
        List<JsonObject> paid = new ArrayList<>();
        if (ids.isEmpty()) {
            for (JsonObject c : found) {
                if (i(c, "Rank") > 0) {
                    paid.add(c);
                }
            }
            found.removeAll(paid);
        }
        String sort = p.str("sort");
        sortCompanies(found, sort, lat, lon);
        sortCompanies(paid, sort, lat, lon);
        int from = limit > 0 ? Math.min(page * limit, found.size()) : 0;
        int to = limit > 0 ? Math.min(from + limit, found.size()) : found.size();
        JsonArray companies = new JsonArray();
        for (JsonObject c : found.subList(from, to)) {
            companies.add(companyItem(c, lat, lon, routines));
        }
        JsonArray netList = new JsonArray();
        JsonArray payments = new JsonArray();
        if (page == 0) {
            for (Map.Entry<Integer, List<JsonObject>> e : members.entrySet()) {
                netList.add(netItem(find("NetCompanies", e.getKey()), e.getValue(), lat, lon));
            }
            for (JsonObject c : paid) {
                payments.add(companyItem(c, lat, lon, routines));
            }
        }
        JsonArray cases = new JsonArray();
        if (p.num("addcase", 0) == 1) {
            int caseCity = p.num("casecity", city);
            for (JsonObject s : objects("Showcases")) {
                if (showcaseIn(s, caseCity, catSet)) {
                    cases.add(showcaseJson(s, lat, lon));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("CompanyList", companies);
        o.add("NetCompanyList", netList);
        o.add("FirstPayments", payments);
        o.add("Cases", cases);
        o.addProperty("Count", found.size() + paid.size());
        return o;
    }

    private void sortCompanies(List<JsonObject> list, String sort, final double lat, final double lon) {
        final Collator collator = Collator.getInstance(RU);
        final Comparator<JsonObject> byName = new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject l, JsonObject r) {
                return collator.compare(s(l, "Name"), s(r, "Name"));
            }
        };
        if ("Rating".equals(sort)) {
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject l, JsonObject r) {
                    int c = Double.compare(rating(r), rating(l));
                    return c != 0 ? c : byName.compare(l, r);
                }
            });
        } else if ("Name".equals(sort)) {
            Collections.sort(list, byName);
        } else {
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject l, JsonObject r) {
                    double dl = distance(lat, lon, l), dr = distance(lat, lon, r);
                    if (dl < 0 || dr < 0) {
                        return dl < 0 && dr < 0 ? byName.compare(l, r) : (dl < 0 ? 1 : -1);
                    }
                    int c = Double.compare(dl, dr);
                    return c != 0 ? c : byName.compare(l, r);
                }
            });
        }
    }

    private JsonObject metroList(Params p) {
        JsonArray list = new JsonArray();
        for (JsonObject m : metro(p.num("city", 0))) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", i(m, "Id"));
            o.addProperty("Name", s(m, "Name"));
            o.addProperty("Lat", d(m, "Lat"));
            o.addProperty("Lon", d(m, "Lon"));
            list.add(o);
        }
        return one("Infos", list);
    }

    private JsonObject companyInfo(Params p, JsonObject user) {
        JsonObject c = need("Companies", p.num("cid"));
        double lat = p.dbl("lat");
        double lon = p.has("lng") ? p.dbl("lng") : p.dbl("lon");
        JsonObject o = companyFirm(c);
        o.addProperty("Distance", distance(lat, lon, c));
        int net = i(c, "Net");
        List<JsonObject> group = net > 0 ? filials(net) : new ArrayList<JsonObject>();
        details(o, c, user, group, Collections.singletonList(c));
        o.addProperty("NetCompany", net);
        o.addProperty("EventsExists", !upcomingEventsAt(i(c, "Id")).isEmpty());
        o.addProperty("StolikiId", i(c, "StolikiId"));
        o.addProperty("UserGalleryId", i(c, "UserGalleryId"));
        o.add("Routines", routines(c));
        // Similar: the company's categories (or the one it was opened from), else their parents'.
        Set<Integer> cats = new HashSet<>(ints(c, "Categories"));
        if (p.num("cat", 0) > 1 && cats.contains(p.num("cat", 0))) {
            cats = Collections.singleton(p.num("cat", 0));
        }
        List<JsonObject> others = new ArrayList<>();
        for (int round = 0; round < 2 && others.isEmpty(); round++) {
            for (JsonObject other : objects("Companies")) {
                if (other != c && i(other, "City") == i(c, "City") && inCategories(other, cats)) {
                    others.add(other);
                }
            }
            Set<Integer> parents = new HashSet<>();
            for (int cat : cats) {
                parents.add(i(find("Categories", cat), "Parent"));
            }
            parents.remove(0);
            parents.remove(1);
            cats = subtree(parents);
        }
        JsonArray similars = new JsonArray();
        for (JsonObject other : others) {
            if (similars.size() < 5) {
                JsonObject similar = new JsonObject();
                similar.add("Firm", companyFirm(other));
                JsonObject offer = null;
                for (JsonObject s : showcasesOf(other)) {
                    offer = showcaseJson(s, lat, lon);
                    break;
                }
                similar.add("CaseInfo", offer == null ? JsonNull.INSTANCE : offer);
                similars.add(similar);
            }
        }
        o.add("Semilars", similars);
        JsonArray offers = new JsonArray();
        for (JsonObject s : showcasesOf(c)) {
            offers.add(showcaseJson(s, lat, lon));
        }
        o.add("ShowCaseInfos", offers);
        JsonArray foods = new JsonArray();
        for (JsonObject f : objects("Foods")) {
            if (i(f, "Company") == i(c, "Id") || (b(f, "ForNetCompany") && net > 0 && i(f, "Company") == net)) {
                foods.add(foodJson(f));
            }
        }
        o.add("Foods", foods);
        return o;
    }

    private JsonObject netCompanyInfo(Params p, JsonObject user) {
        JsonObject n = need("NetCompanies", p.num("ncid"));
        List<JsonObject> group = filials(i(n, "Id"));
        JsonObject o = netFirm(n, group, 0, 0);
        details(o, n, user, group, group);
        o.addProperty("NetCompany", i(n, "Id"));
        boolean events = false;
        for (JsonObject c : group) {
            events |= !upcomingEventsAt(i(c, "Id")).isEmpty();
        }
        o.addProperty("EventsExists", events);
        o.add("Routines", new JsonArray());
        JsonArray offers = new JsonArray();
        for (JsonObject s : objects("Showcases")) {
            if (b(s, "ForNetCompany") && i(s, "Company") == i(n, "Id")) {
                offers.add(showcaseJson(s, 0, 0));
            }
        }
        o.add("ShowCaseInfos", offers);
        return o;
    }

    /** The card fields shared by a company and a network; reviews are those of the reviewed ones. */
    private void details(JsonObject o, JsonObject c, JsonObject user, List<JsonObject> group, List<JsonObject> reviewed) {
        o.addProperty("Announcement", s(c, "Announcement"));
        o.addProperty("AvgRating", i(o, "IsNetCompany") > 0 ? d(o, "Raiting") : rating(c));
        o.addProperty("Followed", user != null && ints(user, "FollowCompanies").contains(i(c, "Id")));
        o.addProperty("Descr", s(c, "Descr"));
        boolean photos = false;
        for (JsonObject g : objects("Galleries")) {
            photos |= i(g, "Company") == i(c, "Id") && galleryImages(g).size() > 0;
        }
        o.addProperty("PhotoExists", photos);
        o.addProperty("Rank", i(c, "Rank"));
        o.addProperty("RuTaxiId", i(c, "RuTaxiId"));
        o.addProperty("RuTaxiStreet", s(c, "RuTaxiStreet"));
        o.addProperty("RuTaxiBuilding", s(c, "RuTaxiBuilding"));
        o.addProperty("Www", s(c, "Www"));
        o.add("BestPhotos", a(c, "BestPhotos"));
        o.add("Slider", a(c, "Slider"));
        JsonArray filials = new JsonArray();
        for (JsonObject f : group) {
            filials.add(companyFirm(f));
        }
        o.add("Filials", filials);
        JsonArray phones = new JsonArray();
        for (JsonElement phone : a(c, "Phones")) {
            JsonObject ph = new JsonObject();
            ph.addProperty("Phone", phone.getAsString());
            phones.add(ph);
        }
        o.add("Phones", phones);
        Set<Integer> tagIds = new LinkedHashSet<>();
        for (JsonObject f : c.has("Categories") ? Collections.singletonList(c) : group) {
            tagIds.addAll(ints(f, "Categories"));
        }
        JsonArray tags = new JsonArray();
        for (int id : tagIds) {
            JsonObject tag = new JsonObject();
            tag.addProperty("Id", id);
            tag.addProperty("Name", s(find("Categories", id), "Name"));
            tags.add(tag);
        }
        o.add("Tags", tags);
        JsonArray reviewIds = new JsonArray();
        for (JsonObject f : reviewed) {
            for (JsonObject r : reviewsOf(i(f, "Id"))) {
                reviewIds.add(i(r, "Id"));
            }
        }
        o.add("ReviewId", reviewIds);
        o.add("ReviewIds", reviewIds);
    }

    private JsonObject followObject(Params p, JsonObject user) {
        int id = p.num("to_object_id");
        if (find("Companies", id) == null && find("NetCompanies", id) == null) {
            throw new ApiError(5);
        }
        return one("Followed", new JsonPrimitive(toggle(user, "FollowCompanies", id)));
    }

    private JsonObject followedCompanies(Params p, JsonObject user) {
        int city = p.num("city", 0);
        JsonArray follows = new JsonArray();
        for (int id : ints(user, "FollowCompanies")) {
            JsonObject c = find("Companies", id);
            boolean here = c != null ? inCity(c, city) : false;
            if (c == null && find("NetCompanies", id) != null) {
                c = find("NetCompanies", id);
                for (JsonObject f : filials(id)) {
                    here |= inCity(f, city);
                }
            }
            if (c != null && here) {
                JsonObject o = new JsonObject();
                o.addProperty("Company", id);
                o.addProperty("Name", s(c, "Name"));
                follows.add(o);
            }
        }
        return one("Follows", follows);
    }

    private JsonObject reportFake(Params p, JsonObject user) {
        int id = p.num("cid");
        need("Companies", id);
        JsonObject report = new JsonObject();
        report.addProperty("Company", id);
        report.addProperty("User", user == null ? 0 : i(user, "Id"));
        report.addProperty("Date", LocalDateTime.now().format(SHOWN));
        list("FakeReports").add(report);
        return new JsonObject();
    }

    private JsonObject favorite(Params p, JsonObject user, boolean add) {
        List<Integer> ids = p.ids("ids");
        if (ids.isEmpty()) {
            throw new ApiError(4);
        }
        JsonArray favorites = list(user, "Favorites");
        for (int id : ids) {
            if (find("Companies", id) == null && find("NetCompanies", id) == null && find("Events", id) == null) {
                throw new ApiError(5);
            }
            if (add && !ints(user, "Favorites").contains(id)) {
                favorites.add(id);
            } else if (!add) {
                favorites.remove(new JsonPrimitive(id));
            }
        }
        return one("Favorites", favorites);
    }

    /** The user's favourites in the city: events with their list fields, and every id with its type. */
    private JsonObject favorites(Params p, JsonObject user) {
        int city = p.num("city", 0);
        JsonArray events = new JsonArray();
        JsonArray favorites = new JsonArray();
        for (int id : ints(user, "Favorites")) {
            JsonObject e = find("Events", id);
            JsonObject c = find("Companies", id);
            int type;
            if (e != null) {
                List<Seance> ss = seances(e, city, LocalDateTime.now(), null, 0);
                if (ss.isEmpty() && city > 0 && i(e, "City") != city) {
                    continue;
                }
                events.add(eventItem(e, ss, 0));
                type = 1;
            } else if (c != null) {
                if (!inCity(c, city)) {
                    continue;
                }
                type = 0;
            } else if (find("NetCompanies", id) != null) {
                type = 0;
            } else {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("Id", id);
            o.addProperty("FavoriteType", type);
            favorites.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Events", events);
        o.add("Favorites", favorites);
        return o;
    }

    // ---------------------------------------------------------------- events

    /** One showing: the data file gives Days (from today) and Times per company. */
    private static class Seance {
        int id;
        JsonObject company;
        LocalDateTime begin;
        LocalDateTime end;
        JsonObject source;
    }

    /** The event's seances at companies of city (any city for 0), from..to (open end for null), at company (any for 0). */
    private List<Seance> seances(JsonObject e, int city, LocalDateTime from, LocalDateTime to, int company) {
        List<Seance> result = new ArrayList<>();
        int n = 0;
        int minutes = i(e, "Minutes");
        for (JsonElement el : a(e, "Seances")) {
            JsonObject s = el.getAsJsonObject();
            JsonObject c = find("Companies", i(s, "Company"));
            List<Integer> days = s.has("Days") ? ints(s, "Days") : Collections.singletonList(i(s, "Day"));
            List<String> times = new ArrayList<>();
            if (s.has("Times")) {
                for (JsonElement t : a(s, "Times")) {
                    times.add(t.getAsString());
                }
            } else {
                times.add(s(s, "Time"));
            }
            for (int day : days) {
                for (String time : times) {
                    n++;
                    if (c == null || (city > 0 && i(c, "City") != city) || (company > 0 && i(c, "Id") != company)) {
                        continue;
                    }
                    // Seance days count from the current date, so a file written once always
                    // yields showings around today. Day 0 at "19:30" is tonight, and day 2 is the
                    // day after tomorrow.
                    LocalDateTime begin = LocalDate.now().plusDays(day).atTime(LocalTime.parse(time.trim(), TIME_IN));
                    if (begin.isBefore(from) || (to != null && !begin.isBefore(to))) {
                        continue;
                    }
                    Seance seance = new Seance();
                    seance.id = i(e, "Id") * 1000 + n;
                    seance.company = c;
                    seance.begin = begin;
                    seance.end = minutes > 0 ? begin.plusMinutes(minutes) : null;
                    seance.source = s;
                    result.add(seance);
                }
            }
        }
        Collections.sort(result, new Comparator<Seance>() {
            @Override
            public int compare(Seance l, Seance r) {
                return l.begin.compareTo(r.begin);
            }
        });
        return result;
    }

    private List<JsonObject> upcomingEvents(int city, LocalDateTime from, LocalDateTime to, int company) {
        List<JsonObject> result = new ArrayList<>();
        final Map<JsonObject, LocalDateTime> first = new HashMap<>();
        for (JsonObject e : objects("Events")) {
            List<Seance> ss = seances(e, city, from, to, company);
            if (!ss.isEmpty()) {
                result.add(e);
                first.put(e, ss.get(0).begin);
            }
        }
        Collections.sort(result, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject l, JsonObject r) {
                return first.get(l).compareTo(first.get(r));
            }
        });
        return result;
    }

    private List<JsonObject> upcomingEventsAt(int company) {
        return upcomingEvents(0, LocalDateTime.now(), null, company);
    }

    private JsonObject seanceJson(Seance s) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", s.id);
        o.addProperty("CompanyId", i(s.company, "Id"));
        o.addProperty("Beginning", s.begin.format(API_TIME));
        o.addProperty("Ending", s.end == null ? "" : s.end.format(API_TIME));
        o.addProperty("Comment", s(s.source, "Comment"));
        o.addProperty("Ddd", i(s.source, "Ddd"));
        o.addProperty("Imax", i(s.source, "Imax"));
        o.addProperty("KinohodCompanyId", i(s.company, "KinohodId"));
        return o;
    }

    /** An event as lists show it, with the given seances; len cuts ShortText (0 keeps it whole). */
    private JsonObject eventItem(JsonObject e, List<Seance> ss, int len) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(e, "Id"));
        o.addProperty("Name", s(e, "Name"));
        o.addProperty("ImageId", i(e, "ImageId"));
        o.addProperty("Type", i(e, "Type"));
        o.addProperty("Date", dateText(ss));
        o.addProperty("Genres", genreNames(e));
        JsonArray genres = new JsonArray();
        for (int id : ints(e, "Genres")) {
            JsonObject g = new JsonObject();
            g.addProperty("Id", id);
            g.addProperty("Name", s(find("Genre", id), "Name"));
            genres.add(g);
        }
        o.add("GenreList", genres);
        Set<String> places = new LinkedHashSet<>();
        Set<String> times = new LinkedHashSet<>();
        boolean ddd = false, imax = false;
        JsonArray seances = new JsonArray();
        for (Seance s : ss) {
            places.add(s(s.company, "Name"));
            if (s.begin.toLocalDate().equals(ss.get(0).begin.toLocalDate())) {
                times.add(s.begin.format(HHMM));
            }
            ddd |= i(s.source, "Ddd") > 0;
            imax |= i(s.source, "Imax") > 0;
            seances.add(seanceJson(s));
        }
        String place = places.isEmpty() ? "" : places.iterator().next();
        o.addProperty("PlaceName", places.size() > 1 ? place + " и ещё " + (places.size() - 1) : place);
        String text = s(e, "ShortText");
        o.addProperty("ShortText", len > 0 && text.length() > len ? text.substring(0, len) + "…" : text);
        o.addProperty("ShowTime", String.join(", ", times));
        o.addProperty("KinohodId", i(e, "KinohodId"));
        o.addProperty("Kinopoisk", d(e, "Kinopoisk"));
        o.addProperty("Ddd", ddd);
        o.addProperty("Imax", imax);
        o.add("Seances", seances);
        return o;
    }

    private static String dateText(List<Seance> ss) {
        if (ss.isEmpty()) {
            return "";
        }
        LocalDate first = ss.get(0).begin.toLocalDate(), last = ss.get(ss.size() - 1).begin.toLocalDate();
        return first.equals(last) ? first.format(DAY) : first.format(DAY) + " - " + last.format(DAY);
    }

    /** Events of types (all for none or 0) with seances in the city from from_date for hours_count hours. */
    private JsonObject events(Params p) {
        Set<Integer> types = new HashSet<>(p.ids("types"));
        int city = p.num("city", 0);
        LocalDateTime from = time(p.str("from_date"));
        int hours = p.num("hours_count", 0);
        LocalDateTime to = hours > 0 ? from.plusHours(hours) : null;
        int len = p.num("len", 0);
        JsonArray list = new JsonArray();
        JsonArray best = new JsonArray();
        for (JsonObject e : upcomingEvents(city, from, to, 0)) {
            if (!types.isEmpty() && !types.contains(0) && !types.contains(i(e, "Type"))) {
                continue;
            }
            JsonObject item = eventItem(e, seances(e, city, from, to, 0), len);
            list.add(item);
            if (p.num("load_best", 0) == 1 && b(e, "Best")) {
                best.add(item);
            }
        }
        JsonObject o = new JsonObject();
        o.add("List", list);
        o.add("Best", best);
        return o;
    }

    private JsonObject searchEvents(Params p) {
        String text = p.str("text").trim().toLowerCase(RU);
        int type = p.num("category", 0);
        int city = p.num("city", 0);
        LocalDateTime from = time(p.str("from_date"));
        JsonArray list = new JsonArray();
        for (JsonObject e : upcomingEvents(city, from, null, 0)) {
            boolean match = (s(e, "Name") + " " + s(e, "ShortText") + " " + s(e, "Cast")).toLowerCase(RU).contains(text);
            if (match && (type <= 0 || i(e, "Type") == type)) {
                list.add(eventItem(e, seances(e, city, from, null, 0), p.num("len", 0)));
            }
        }
        return one("List", list);
    }

    private JsonObject eventsByCompany(Params p) {
        int company = p.num("company");
        need("Companies", company);
        LocalDateTime from = time(p.str("from_date"));
        int days = p.num("day_count", 0);
        LocalDateTime to = days > 0 ? from.toLocalDate().plusDays(days).atStartOfDay() : null;
        JsonArray list = new JsonArray();
        for (JsonObject e : upcomingEvents(0, from, to, company)) {
            list.add(eventItem(e, seances(e, 0, from, to, company), p.num("len", 0)));
        }
        return one("List", list);
    }

    private JsonObject event(Params p, JsonObject user) {
        JsonObject e = need("Events", p.num("eid"));
        int city = p.num("city", 0);
        List<Seance> ss = seances(e, city, time(p.str("from")), null, 0);
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(e, "Id"));
        o.addProperty("Title", s(e, "Name"));
        o.addProperty("Name", s(e, "Name"));
        o.addProperty("OriginalTitle", s(e, "OriginalTitle"));
        o.addProperty("Type", i(e, "Type"));
        for (String key : new String[] {"EmbeddedCode", "Text", "ShortText", "Director", "Producers", "Cast",
                "Production", "Duration", "Scenario"}) {
            o.addProperty(key, s(e, key));
        }
        o.addProperty("Genre", genreNames(e));
        o.addProperty("Year", i(e, "Year"));
        o.addProperty("AgeRestriction", i(e, "AgeRestriction"));
        o.addProperty("ImageId", i(e, "ImageId"));
        o.addProperty("KinohodId", i(e, "KinohodId"));
        o.addProperty("Kinopoisk", d(e, "Kinopoisk"));
        Map<LocalDate, Set<String>> byDay = new LinkedHashMap<>();
        Map<Integer, JsonObject> firms = new LinkedHashMap<>();
        for (Seance s : ss) {
            if (!byDay.containsKey(s.begin.toLocalDate())) {
                byDay.put(s.begin.toLocalDate(), new LinkedHashSet<String>());
            }
            byDay.get(s.begin.toLocalDate()).add(s.begin.format(HHMM));
            firms.put(i(s.company, "Id"), companyFirm(s.company));
        }
        // An event at one place names it in CompanyId; one at several places lists them in Firms only.
        o.addProperty("CompanyId", firms.size() == 1 ? firms.keySet().iterator().next() : 0);
        StringBuilder seanceString = new StringBuilder();
        for (Map.Entry<LocalDate, Set<String>> day : byDay.entrySet()) {
            if (seanceString.length() > 0) {
                seanceString.append('\n');
            }
            LocalDate date = day.getKey();
            seanceString.append(date.equals(LocalDate.now()) ? "Сегодня"
                    : date.equals(LocalDate.now().plusDays(1)) ? "Завтра" : date.format(DAY));
            seanceString.append(": ").append(String.join(", ", day.getValue()));
        }
        o.addProperty("SeanceString", seanceString.toString());
        o.add("Firms", jsonArray(firms.values()));
        JsonArray comments = new JsonArray();
        for (JsonObject c : objects("Comments")) {
            if (i(c, "Parent") == i(e, "Id")) {
                comments.add(commentJson(c));
            }
        }
        o.add("CommentInfos", comments);
        int subscribeId = 0;
        if (user != null) {
            for (JsonElement r : a(user, "Reminders")) {
                if (i(r.getAsJsonObject(), "EventId") == i(e, "Id")) {
                    subscribeId = i(r.getAsJsonObject(), "Id");
                }
            }
        }
        o.addProperty("SubscribeId", subscribeId);
        return o;
    }

    private JsonObject eventSeances(Params p) {
        JsonObject e = need("Events", p.num("eid"));
        LocalDateTime from = time(p.str("datestart"));
        int days = p.num("daycount", 0);
        LocalDateTime to = days > 0 ? from.toLocalDate().plusDays(days).atStartOfDay() : null;
        List<Seance> ss = seances(e, p.num("city", 0), from, to, p.num("company", 0));
        JsonArray seances = new JsonArray();
        Map<Integer, JsonObject> firms = new LinkedHashMap<>();
        for (Seance s : ss) {
            seances.add(seanceJson(s));
            firms.put(i(s.company, "Id"), companyFirm(s.company));
        }
        JsonObject o = new JsonObject();
        o.add("Seances", seances);
        o.add("Firms", jsonArray(firms.values()));
        return o;
    }

    private JsonObject reminderAdd(Params p, JsonObject user) {
        int eventId = p.num("event_id", 0);
        if (eventId > 0) {
            need("Events", eventId);
        } else if (p.str("text").trim().isEmpty()) {
            throw new ApiError(4);
        }
        JsonObject reminder = new JsonObject();
        reminder.addProperty("Id", ++lastId);
        reminder.addProperty("CityId", p.num("city", 0));
        reminder.addProperty("EventType", p.num("event_type", 0));
        reminder.addProperty("Text", p.str("text"));
        reminder.addProperty("EventId", eventId);
        list(user, "Reminders").add(reminder);
        return one("Id", new JsonPrimitive(i(reminder, "Id")));
    }

    private JsonObject reminderRemove(Params p, JsonObject user) {
        JsonArray reminders = list(user, "Reminders");
        reminders.remove(reminder(user, p.num("id")));
        return new JsonObject();
    }

    private JsonObject reminder(JsonObject user, int id) {
        for (JsonElement r : a(user, "Reminders")) {
            if (i(r.getAsJsonObject(), "Id") == id) {
                return r.getAsJsonObject();
            }
        }
        throw new ApiError(5);
    }

    private JsonObject reminderList(JsonObject user) {
        return one("Infos", list(user, "Reminders"));
    }

    /** The coming events a reminder matches: its event, or events of its type whose name holds its text. */
    private JsonObject reminderDetails(Params p, JsonObject user) {
        JsonObject r = reminder(user, p.num("id"));
        String text = s(r, "Text").trim().toLowerCase(RU);
        JsonArray infos = new JsonArray();
        for (JsonObject e : upcomingEvents(i(r, "CityId"), LocalDateTime.now(), null, 0)) {
            boolean match = i(r, "EventId") > 0 ? i(e, "Id") == i(r, "EventId")
                    : (i(r, "EventType") <= 0 || i(e, "Type") == i(r, "EventType"))
                    && s(e, "Name").toLowerCase(RU).contains(text);
            if (match) {
                Seance first = seances(e, i(r, "CityId"), LocalDateTime.now(), null, 0).get(0);
                JsonObject o = new JsonObject();
                o.addProperty("EventId", i(e, "Id"));
                o.addProperty("EventName", s(e, "Name"));
                o.addProperty("Message", "«" + s(e, "Name") + "»: " + first.begin.format(SHOWN) + ", "
                        + s(first.company, "Name"));
                // SendDate is only reported, as the day before the first seance or today if that
                // day has passed; nothing here delivers a reminder on that date.
                o.addProperty("SendDate", first.begin.toLocalDate().minusDays(1).isBefore(LocalDate.now())
                        ? LocalDate.now().format(DAY) : first.begin.toLocalDate().minusDays(1).format(DAY));
                infos.add(o);
            }
        }
        return one("Infos", infos);
    }

    // ---------------------------------------------------------------- content

    /** Articles of a type in a city, newest first; limit 0 for all; short:1 gives plain, shortened Text. */
    private JsonObject articles(Params p) {
        int type = p.num("type", 0);
        int city = p.num("city", 0);
        int limit = p.num("limit", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : objects("Articles")) {
            if (i(a, "Type") == type && (city <= 0 || i(a, "City") == city)) {
                found.add(a);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject l, JsonObject r) {
                return Integer.compare(i(r, "Id"), i(l, "Id"));
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject a : found) {
            if (limit <= 0 || list.size() < limit) {
                list.add(articleJson(a, p.num("short", 0) == 1));
            }
        }
        return one("List", list);
    }

    private JsonObject article(Params p) {
        return one("Info", articleJson(need("Articles", p.num("id")), false));
    }

    private JsonObject articleJson(JsonObject a, boolean shortText) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(a, "Id"));
        o.addProperty("Type", i(a, "Type"));
        o.addProperty("Title", s(a, "Title"));
        o.addProperty("IosTitle", s(a, "IosTitle"));
        o.addProperty("Brief", s(a, "Brief"));
        String text = s(a, "Text");
        if (shortText) {
            text = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            text = text.length() > 200 ? text.substring(0, 200) + "…" : text;
        }
        o.addProperty("Text", text);
        o.add("Images", a(a, "Images"));
        o.addProperty("IsSpecProject", b(a, "IsSpecProject"));
        JsonArray firms = new JsonArray();
        for (int id : ints(a, "Companies")) {
            JsonObject firm = firm(id);
            if (firm != null) {
                firms.add(firm);
            }
        }
        o.add("FirmInfos", firms);
        return o;
    }

    /** The parts of a special project (an article with Items; one part for a plain article). */
    private JsonObject specProject(Params p) {
        JsonObject a = need("Articles", p.num("id"));
        JsonArray infos = new JsonArray();
        if (a.has("Items")) {
            for (JsonElement e : a(a, "Items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                for (String key : new String[] {"Name", "PreviewTitle", "PreviewText", "HtmlText"}) {
                    o.addProperty(key, s(item, key));
                }
                o.addProperty("PreviewImage", i(item, "PreviewImage"));
                JsonObject firm = firm(i(item, "Firm"));
                o.add("Firm", firm == null ? JsonNull.INSTANCE : firm);
                infos.add(o);
            }
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("Name", s(a, "Title"));
            o.addProperty("PreviewTitle", s(a, "Title"));
            o.addProperty("PreviewText", s(a, "Brief"));
            o.addProperty("HtmlText", s(a, "Text"));
            o.addProperty("PreviewImage", first(a(a, "Images")));
            JsonObject firm = ints(a, "Companies").isEmpty() ? null : firm(ints(a, "Companies").get(0));
            o.add("Firm", firm == null ? JsonNull.INSTANCE : firm);
            infos.add(o);
        }
        return one("Infos", infos);
    }

    private JsonObject showcase(Params p) {
        return one("Info", showcaseJson(need("Showcases", p.num("id")), 0, 0));
    }

    /** Special offers of the companies in the categories cid (with sub-categories; all for none) in a city. */
    private JsonObject showcaseList(Params p) {
        List<Integer> cats = p.ids("cid");
        Set<Integer> catSet = cats.isEmpty() || cats.contains(0) ? null : subtree(cats);
        JsonArray list = new JsonArray();
        for (JsonObject s : objects("Showcases")) {
            if (showcaseIn(s, p.num("city", 0), catSet)) {
                list.add(showcaseJson(s, 0, 0));
            }
        }
        return one("List", list);
    }

    /** Special offers of the given companies or networks (and of a company's network). */
    private JsonObject showcasesByCompany(Params p) {
        Set<Integer> ids = new HashSet<>(p.ids("companies"));
        JsonArray list = new JsonArray();
        for (JsonObject s : objects("Showcases")) {
            boolean match = ids.contains(i(s, "Company"));
            for (JsonObject c : showcaseCompanies(s)) {
                match |= ids.contains(i(c, "Id"));
            }
            if (match) {
                list.add(showcaseJson(s, 0, 0));
            }
        }
        return one("List", list);
    }

    private JsonObject showcaseJson(JsonObject s, double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(s, "Id"));
        o.addProperty("Name", s(s, "Name"));
        o.addProperty("Brief", s(s, "Brief"));
        o.addProperty("Text", s(s, "Text"));
        o.addProperty("Price", s(s, "Price"));
        o.addProperty("OldPrice", i(s, "OldPrice"));
        o.addProperty("ImageId", i(s, "ImageId"));
        o.addProperty("Company", i(s, "Company"));
        o.addProperty("ForNetCompany", b(s, "ForNetCompany"));
        o.addProperty("CompanyName", showcaseCompanyName(s));
        List<JsonObject> companies = showcaseCompanies(s);
        o.addProperty("CategoryName", companies.isEmpty() ? "" : categoryName(companies.get(0)));
        JsonObject net = b(s, "ForNetCompany") ? find("NetCompanies", i(s, "Company")) : null;
        o.add("FirmInfo", net != null ? netFirm(net, companies, lat, lon)
                : companies.isEmpty() ? new JsonObject() : companyFirm(companies.get(0)));
        return o;
    }

    private JsonObject food(Params p) {
        return one("Info", foodJson(need("Foods", p.num("id"))));
    }

    /** Breakfasts (type 0) or business lunches (type 1) of a city's companies. */
    private JsonObject foodList(Params p) {
        int type = p.num("type", 0);
        int city = p.num("city", 0);
        JsonArray list = new JsonArray();
        for (JsonObject f : objects("Foods")) {
            boolean here = false;
            for (JsonObject c : b(f, "ForNetCompany") ? filials(i(f, "Company"))
                    : Collections.singletonList(find("Companies", i(f, "Company")))) {
                here |= c != null && inCity(c, city);
            }
            if (i(f, "Type") == type && here) {
                list.add(foodJson(f));
            }
        }
        return one("List", list);
    }

    private JsonObject foodJson(JsonObject f) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(f, "Id"));
        o.addProperty("Type", i(f, "Type"));
        o.addProperty("ImageId", i(f, "ImageId"));
        o.addProperty("CompanyId", i(f, "Company"));
        for (String key : new String[] {"Price", "Brief", "Text", "TimeFrom", "TimeTo"}) {
            o.addProperty(key, s(f, key));
        }
        o.addProperty("CookingTime", i(f, "CookingTime"));
        o.addProperty("ForNetCompany", b(f, "ForNetCompany"));
        JsonObject firm = firm(i(f, "Company"));
        o.add("Firm", firm == null ? new JsonObject() : firm);
        return o;
    }

    private JsonObject galleries(Params p) {
        int company = p.num("cid");
        JsonArray list = new JsonArray();
        for (JsonObject g : objects("Galleries")) {
            if (i(g, "Company") == company) {
                JsonObject o = new JsonObject();
                o.addProperty("Id", i(g, "Id"));
                o.addProperty("Name", s(g, "Name"));
                o.addProperty("Description", s(g, "Description"));
                JsonArray firstImages = new JsonArray();
                for (JsonObject image : galleryImages(g)) {
                    if (firstImages.size() < 4) {
                        firstImages.add(i(image, "ImageId"));
                    }
                }
                o.add("FirstImages", firstImages);
                list.add(o);
            }
        }
        return one("List", list);
    }

    /** The pictures of a gallery or of any other object (photos users sent for it). */
    private JsonObject objectImages(Params p) {
        JsonObject object = findObject(p.num("oid"));
        if (object == null) {
            throw new ApiError(5);
        }
        JsonObject place = object.has("Company") ? findObject(i(object, "Company")) : object;
        JsonArray images = new JsonArray();
        for (JsonObject image : galleryImages(object)) {
            JsonObject o = new JsonObject();
            o.addProperty("ImageId", i(image, "ImageId"));
            o.addProperty("Description", s(image, "Description"));
            if (i(image, "User") > 0) {
                o.addProperty("UserId", i(image, "User"));
                o.addProperty("UserName", s(profileJson(i(image, "User")), "Nick"));
            }
            o.addProperty("PlaceId", i(place, "Id"));
            o.addProperty("PlaceName", s(place, "Name"));
            images.add(o);
        }
        return one("Images", images);
    }

    private List<JsonObject> galleryImages(JsonObject object) {
        List<JsonObject> images = new ArrayList<>();
        if (object.has("Images") && object.has("Company")) {
            for (JsonElement e : a(object, "Images")) {
                images.add(e.getAsJsonObject());
            }
        }
        for (JsonObject image : objects("Images")) {
            if (i(image, "Object") == i(object, "Id")) {
                images.add(image);
            }
        }
        return images;
    }

    private JsonObject reviews(Params p) {
        List<Integer> ids = p.ids("ids");
        boolean withComments = p.num("with_comments", 0) == 1;
        JsonArray infos = new JsonArray();
        for (int id : ids) {
            JsonObject r = need("Reviews", id);
            JsonObject o = new JsonObject();
            o.addProperty("ReviewId", id);
            o.addProperty("Id", id);
            o.addProperty("ParentId", i(r, "Company"));
            o.addProperty("Date", s(r, "Date"));
            o.addProperty("Rating", i(r, "Rating"));
            o.addProperty("Review", s(r, "Text"));
            o.addProperty("UserId", i(r, "User"));
            JsonObject firm = firm(i(r, "Company"));
            o.add("Firm", firm == null ? new JsonObject() : firm);
            o.add("UserProfile", profileJson(i(r, "User")));
            if (withComments) {
                JsonArray comments = new JsonArray();
                for (JsonObject c : objects("Comments")) {
                    if (i(c, "Parent") == id) {
                        comments.add(commentJson(c));
                    }
                }
                o.add("Comments", comments);
            }
            infos.add(o);
        }
        return one("Infos", infos);
    }

    private JsonObject comment(Params p) {
        return one("Info", commentJson(need("Comments", p.num("id"))));
    }

    private JsonObject commentJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("CommentId", i(c, "Id"));
        o.addProperty("ParentId", i(c, "Parent"));
        o.addProperty("Date", s(c, "Date"));
        o.addProperty("Comment", s(c, "Text"));
        o.addProperty("UserId", i(c, "User"));
        JsonObject profile = profileJson(i(c, "User"));
        o.addProperty("Nick", s(profile, "Nick"));
        o.add("UserProfile", profile);
        return o;
    }

    private JsonObject putComment(Params p, JsonObject user) {
        int parent = p.num("pid");
        if (findObject(parent) == null) {
            throw new ApiError(5);
        }
        if (p.str("text").trim().isEmpty()) {
            throw new ApiError(4);
        }
        JsonObject c = new JsonObject();
        c.addProperty("Id", ++lastId);
        c.addProperty("Parent", parent);
        c.addProperty("User", i(user, "Id"));
        c.addProperty("Date", LocalDateTime.now().format(SHOWN));
        c.addProperty("Text", p.str("text"));
        list("Comments").add(c);
        return one("CommentId", new JsonPrimitive(i(c, "Id")));
    }

    private JsonObject putReview(Params p, JsonObject user) {
        int company = p.num("cid");
        need("Companies", company);
        int mark = p.num("mrk");
        if (mark < 1 || mark > 5) {
            throw new ApiError(4);
        }
        JsonObject r = new JsonObject();
        r.addProperty("Id", ++lastId);
        r.addProperty("Company", company);
        r.addProperty("User", i(user, "Id"));
        r.addProperty("Date", LocalDateTime.now().format(SHOWN));
        r.addProperty("Rating", mark);
        r.addProperty("Text", p.str("txt"));
        list("Reviews").add(r);
        return one("ReviewId", new JsonPrimitive(i(r, "Id")));
    }

    /** A photo (base64 in img) for a gallery or another object. */
    private JsonObject putImage(Params p, JsonObject user) {
        int object = p.num("id");
        if (findObject(object) == null) {
            throw new ApiError(5);
        }
        JsonObject image = new JsonObject();
        image.addProperty("ImageId", storeImage(p.str("img")));
        image.addProperty("Object", object);
        image.addProperty("User", i(user, "Id"));
        image.addProperty("Description", p.str("comment"));
        list("Images").add(image);
        return one("ImageId", new JsonPrimitive(i(image, "ImageId")));
    }

    /**
     * Checks only that img is non-empty base64 that decodes to at least one byte, or status 21. It
     * then drops the bytes and returns the next number above 1000000. No picture is kept, so the
     * returned id names no image that can be fetched.
     */
    private int storeImage(String base64) {
        try {
            if (base64.trim().isEmpty() || Base64.getMimeDecoder().decode(base64.trim()).length == 0) {
                throw new ApiError(21);
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(21);
        }
        return ++lastImageId;
    }

    /**
     * A check-in at a company or an event: not twice at one place within an hour (19), and at an
     * event only on a day it is on (22).
     */
    private JsonObject checkin(Params p, JsonObject user) {
        int place = p.num("place");
        JsonObject event = find("Events", place);
        if (event == null && find("Companies", place) == null) {
            throw new ApiError(5);
        }
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : a(user, "Checkins")) {
            JsonObject c = e.getAsJsonObject();
            if (i(c, "Place") == place && c.has("Time") && LocalDateTime.parse(s(c, "Time")).isAfter(now.minusHours(1))) {
                throw new ApiError(19);
            }
        }
        if (event != null && seances(event, 0, now.toLocalDate().atStartOfDay(),
                now.toLocalDate().plusDays(1).atStartOfDay(), 0).isEmpty()) {
            throw new ApiError(22);
        }
        JsonObject c = new JsonObject();
        c.addProperty("Id", ++lastId);
        c.addProperty("Place", place);
        c.addProperty("Date", p.str("date").trim().isEmpty() ? now.format(SHOWN) : p.str("date"));
        c.addProperty("Time", now.toString());
        c.addProperty("Text", p.str("comment"));
        list(user, "Checkins").add(c);
        return one("Id", new JsonPrimitive(i(c, "Id")));
    }

    private JsonObject feedback(Params p, JsonObject user) {
        if (p.str("text").trim().isEmpty()) {
            throw new ApiError(4);
        }
        JsonObject f = new JsonObject();
        f.addProperty("User", user == null ? 0 : i(user, "Id"));
        f.addProperty("City", p.num("city", 0));
        f.addProperty("AppVersion", p.str("appver"));
        f.addProperty("Text", p.str("text"));
        f.addProperty("From", p.str("from"));
        f.addProperty("Category", p.str("cat"));
        f.addProperty("Attachment", p.str("attach").isEmpty() ? 0 : storeImage(p.str("attach")));
        f.addProperty("Date", LocalDateTime.now().format(SHOWN));
        list("Feedback").add(f);
        return new JsonObject();
    }

    /** A table booking at the company whose user id is given; the answer's Token names it. */
    private JsonObject booking(Params p, JsonObject user) {
        if (p.str("name").trim().isEmpty() || p.str("phone").trim().isEmpty() || p.num("persons", 0) <= 0) {
            throw new ApiError(4);
        }
        JsonObject b = new JsonObject();
        // The booking is only appended to the in-memory Bookings list with a random token. No
        // company is contacted and no confirmation follows.
        b.addProperty("Token", UUID.randomUUID().toString());
        b.addProperty("Company", p.num("company", 0));
        b.addProperty("Date", p.str("date"));
        b.addProperty("Persons", p.num("persons", 0));
        b.addProperty("Name", p.str("name"));
        b.addProperty("Phone", p.str("phone"));
        b.addProperty("Comment", p.str("comment"));
        b.addProperty("User", user == null ? 0 : i(user, "Id"));
        list("Bookings").add(b);
        JsonObject answer = new JsonObject();
        answer.addProperty("Token", s(b, "Token"));
        return answer;
    }

    // ---------------------------------------------------------------- users

    /** Sign-in by e-mail (or nick) and password; a wrong pair is an authentication error (2). */
    private JsonObject login(Params p) {
        String login = p.str("usr").trim();
        for (JsonObject u : objects("Users")) {
            boolean named = s(u, "Email").equalsIgnoreCase(login) || s(u, "Nick").equalsIgnoreCase(login);
            // The password is compared as plain text with the data file's Password. A user with an
            // empty Password, such as one registered through loginSocial, can never sign in here.
            if (named && !s(u, "Password").isEmpty() && s(u, "Password").equals(p.str("pwd"))) {
                return session(u);
            }
        }
        throw new ApiError(2);
    }

    /** Sign-in through a social network (typ, soc_id); an unknown account is registered. */
    private JsonObject loginSocial(Params p) {
        String socialId = p.str("soc_id").trim();
        int type = p.num("typ");
        if (socialId.isEmpty()) {
            throw new ApiError(4);
        }
        JsonObject user = socialUser(type, socialId);
        String email = p.str("eml").trim();
        if (user == null && !email.isEmpty()) {
            for (JsonObject u : objects("Users")) {
                if (s(u, "Email").equalsIgnoreCase(email)) {
                    user = u;
                }
            }
        }
        if (user == null) {
            String nick = p.str("nik").trim().isEmpty() ? p.str("usr").trim() : p.str("nik").trim();
            if (nick.isEmpty()) {
                throw new ApiError(11);
            }
            int id = 0;
            for (JsonObject u : objects("Users")) {
                id = Math.max(id, i(u, "Id"));
            }
            user = new JsonObject();
            user.addProperty("Id", id + 1);
            user.addProperty("Email", email);
            user.addProperty("Password", "");
            user.addProperty("Nick", nick);
            user.addProperty("Sex", p.num("sex", 0));
            user.addProperty("UserType", 0);
            user.addProperty("Avatar", 0);
            user.addProperty("AvatarLink", p.str("avalink"));
            user.addProperty("City", p.num("cid", 0));
            list("Users").add(user);
        }
        if (socialUser(type, socialId) == null) {
            JsonObject social = new JsonObject();
            social.addProperty("Type", type);
            social.addProperty("Id", socialId);
            social.addProperty("Login", p.str("usr"));
            list(user, "Social").add(social);
        }
        return session(user);
    }

    private JsonObject socialUser(int type, String socialId) {
        for (JsonObject u : objects("Users")) {
            for (JsonElement e : a(u, "Social")) {
                if (i(e.getAsJsonObject(), "Type") == type && s(e.getAsJsonObject(), "Id").equals(socialId)) {
                    return u;
                }
            }
        }
        return null;
    }

    private JsonObject session(JsonObject user) {
        // Each sign-in gets a fresh random token, and earlier tokens of the same user stay valid
        // alongside it.
        String idAuth = UUID.randomUUID().toString();
        sessions.put(idAuth, i(user, "Id"));
        JsonObject o = new JsonObject();
        o.addProperty("UserId", i(user, "Id"));
        o.addProperty("IdAuth", idAuth);
        return o;
    }

    /** A user's profile (uid, or the signed-in user for none or 0), with reviews, check-ins and photos. */
    private JsonObject userProfile(Params p, JsonObject me) {
        int uid = p.num("uid", 0);
        if (uid <= 0 && me == null) {
            throw new ApiError(2);
        }
        JsonObject u = uid > 0 ? need("Users", uid) : me;
        int id = i(u, "Id");
        JsonObject o = profileJson(id);
        o.addProperty("UserId", id);
        o.addProperty("City", i(u, "City"));
        JsonObject city = find("Cities", i(u, "City"));
        o.add("CityName", city == null ? JsonNull.INSTANCE : new JsonPrimitive(s(city, "Name")));
        JsonArray reviews = new JsonArray();
        for (JsonObject r : objects("Reviews")) {
            if (i(r, "User") == id) {
                JsonObject review = new JsonObject();
                review.addProperty("Id", i(r, "Id"));
                review.addProperty("ParentId", i(r, "Company"));
                reviews.add(review);
            }
        }
        o.add("Reviews", reviews);
        JsonArray checkins = new JsonArray();
        for (JsonElement e : a(u, "Checkins")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject place = findObject(i(c, "Place"));
            JsonObject company = place != null && place.has("Address") ? place : null;
            JsonObject checkin = new JsonObject();
            checkin.addProperty("Id", i(c, "Id"));
            checkin.addProperty("PlaceId", i(c, "Place"));
            checkin.addProperty("Name", s(place, "Name"));
            checkin.addProperty("Text", s(c, "Text"));
            checkin.addProperty("Date", s(c, "Date"));
            int cityId = company != null ? i(company, "City") : i(place, "City");
            checkin.addProperty("CityId", cityId);
            checkin.addProperty("CityName", s(find("Cities", cityId), "Name"));
            checkins.add(checkin);
        }
        o.add("Chekins", checkins);
        JsonArray images = new JsonArray();
        for (JsonObject image : objects("Images")) {
            if (i(image, "User") == id) {
                images.add(i(image, "ImageId"));
            }
        }
        o.add("Images", images);
        o.addProperty("Followed", me != null && ints(me, "Follows").contains(id));
        o.addProperty("FollowsCount", a(u, "Follows").size());
        int followers = 0;
        for (JsonObject other : objects("Users")) {
            followers += ints(other, "Follows").contains(id) ? 1 : 0;
        }
        o.addProperty("FollowsOnMeCount", followers);
        return o;
    }

    private JsonObject profileJson(int userId) {
        JsonObject u = find("Users", userId);
        JsonObject o = new JsonObject();
        o.addProperty("Id", userId);
        o.addProperty("Nick", u == null ? "Гость" : s(u, "Nick"));
        o.addProperty("Avatar", i(u, "Avatar"));
        o.addProperty("Sex", i(u, "Sex"));
        o.addProperty("UserType", i(u, "UserType"));
        return o;
    }

    private JsonObject editProfile(Params p, JsonObject user) {
        if (p.has("nick")) {
            if (p.str("nick").trim().isEmpty()) {
                throw new ApiError(11);
            }
            user.addProperty("Nick", p.str("nick").trim());
        }
        int city = p.num("city", 0);
        if (city > 0) {
            if (find("Cities", city) == null) {
                throw new ApiError(12);
            }
            user.addProperty("City", city);
        }
        if (p.has("sex")) {
            user.addProperty("Sex", p.num("sex"));
        }
        if (!p.str("image").trim().isEmpty()) {
            user.addProperty("Avatar", storeImage(p.str("image")));
        }
        return profileJson(i(user, "Id"));
    }

    private JsonObject userAtSocial(Params p) {
        JsonObject u = socialUser(p.num("auth_type", 0), p.str("social_id").trim());
        return one("UserId", new JsonPrimitive(u == null ? 0 : i(u, "Id")));
    }

    private JsonObject followUser(Params p, JsonObject user) {
        int id = p.num("to_user_id");
        need("Users", id);
        if (id == i(user, "Id")) {
            throw new ApiError(4);
        }
        return one("Followed", new JsonPrimitive(toggle(user, "Follows", id)));
    }

    /** Whom the user follows (mine) or who follows the user. */
    private JsonObject followList(JsonObject user, boolean mine) {
        JsonArray users = new JsonArray();
        if (mine) {
            users = list(user, "Follows");
        } else {
            for (JsonObject other : objects("Users")) {
                if (ints(other, "Follows").contains(i(user, "Id"))) {
                    users.add(i(other, "Id"));
                }
            }
        }
        return one("Users", users);
    }

    private JsonObject searchUser(Params p) {
        String name = p.str("name").trim().toLowerCase(RU);
        JsonArray users = new JsonArray();
        for (JsonObject u : objects("Users")) {
            if (!name.isEmpty() && s(u, "Nick").toLowerCase(RU).contains(name)) {
                users.add(profileJson(i(u, "Id")));
            }
        }
        return one("Users", users);
    }

    /**
     * One page of the city's news not yet shown (showed_ids): a block of up to three special offers
     * (nearest to lat/lng first), then coming events and articles in turn, six entries at most.
     */
    private JsonObject newsFeed(Params p) {
        int city = p.num("city", 0);
        Set<Integer> shown = new HashSet<>(p.ids("showed_ids"));
        final double lat = p.dbl("lat");
        final double lon = p.has("lng") ? p.dbl("lng") : p.dbl("lon");
        JsonArray feed = new JsonArray();
        List<JsonObject> offers = new ArrayList<>();
        for (JsonObject s : objects("Showcases")) {
            if (!shown.contains(i(s, "Id")) && showcaseIn(s, city, null)) {
                offers.add(s);
            }
        }
        Collections.sort(offers, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject l, JsonObject r) {
                return Double.compare(rank(nearest(showcaseCompanies(l), lat, lon)),
                        rank(nearest(showcaseCompanies(r), lat, lon)));
            }
        });
        if (!offers.isEmpty()) {
            JsonArray data = new JsonArray();
            JsonArray ids = new JsonArray();
            for (JsonObject s : offers.subList(0, Math.min(3, offers.size()))) {
                data.add(showcaseJson(s, lat, lon));
                ids.add(i(s, "Id"));
            }
            feed.add(feedEntry(0, "Спецпредложения", ids, data));
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : upcomingEvents(city, LocalDateTime.now(), null, 0)) {
            if (!shown.contains(i(e, "Id"))) {
                events.add(e);
            }
        }
        List<JsonObject> articles = new ArrayList<>();
        for (JsonObject a : objects("Articles")) {
            if (!shown.contains(i(a, "Id")) && (city <= 0 || i(a, "City") == city)) {
                articles.add(a);
            }
        }
        for (int k = 0; feed.size() < 6 && (k < events.size() || k < articles.size()); k++) {
            if (k < events.size()) {
                JsonObject e = events.get(k);
                JsonObject data = eventItem(e, seances(e, city, LocalDateTime.now(), null, 0), 200);
                data.remove("Seances");
                feed.add(feedEntry(1, eventCategory(i(e, "Type")), single(i(e, "Id")), data));
            }
            if (k < articles.size() && feed.size() < 6) {
                JsonObject a = articles.get(k);
                feed.add(feedEntry(2, b(a, "IsSpecProject") ? "Спецпроект" : "Статья", single(i(a, "Id")),
                        articleJson(a, true)));
            }
        }
        JsonObject o = new JsonObject();
        o.add("Feed", feed);
        o.addProperty("Page", p.num("page", 0));
        return o;
    }

    private static double rank(double distance) {
        return distance < 0 ? Double.MAX_VALUE : distance;
    }

    private static JsonObject feedEntry(int type, String text, JsonArray ids, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("FeedType", type);
        o.addProperty("TypeText", text);
        o.add("Ids", ids);
        o.add("Data", data);
        return o;
    }

    // ---------------------------------------------------------------- joins

    private JsonObject companyFirm(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(c, "Id"));
        o.addProperty("Name", s(c, "Name"));
        o.addProperty("Addres", s(c, "Address"));
        o.addProperty("Address", s(c, "Address"));
        o.addProperty("IsNetCompany", 0);
        o.addProperty("Raiting", rating(c));
        o.addProperty("UserId", i(c, "UserId"));
        o.addProperty("Lat", d(c, "Lat"));
        o.addProperty("Lon", d(c, "Lon"));
        return o;
    }

    /** A network as a firm: its rating is its branches' mean, its place the branch nearest lat/lon. */
    private JsonObject netFirm(JsonObject n, List<JsonObject> branches, double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i(n, "Id"));
        o.addProperty("Name", s(n, "Name"));
        o.addProperty("Addres", s(n, "Address"));
        o.addProperty("Address", s(n, "Address"));
        o.addProperty("IsNetCompany", 1);
        double sum = 0;
        JsonObject near = null;
        for (JsonObject c : branches) {
            sum += rating(c);
            if (near == null || distance(lat, lon, c) < distance(lat, lon, near)) {
                near = c;
            }
        }
        o.addProperty("Raiting", branches.isEmpty() ? 0 : Math.round(sum / branches.size() * 10) / 10.0);
        o.addProperty("UserId", i(n, "UserId"));
        o.addProperty("Lat", near == null ? 0 : d(near, "Lat"));
        o.addProperty("Lon", near == null ? 0 : d(near, "Lon"));
        return o;
    }

    private JsonObject firm(int id) {
        JsonObject c = find("Companies", id);
        if (c != null) {
            return companyFirm(c);
        }
        JsonObject n = find("NetCompanies", id);
        return n == null ? null : netFirm(n, filials(id), 0, 0);
    }

    private JsonObject companyItem(JsonObject c, double lat, double lon, boolean withRoutines) {
        JsonObject o = companyFirm(c);
        int net = i(c, "Net");
        o.addProperty("Distance", distance(lat, lon, c));
        o.addProperty("FilialsCount", net > 0 ? filials(net).size() : 0);
        o.addProperty("NetCompany", net);
        listFields(o, c);
        o.addProperty("searchTreeName", treeName(c));
        if (withRoutines) {
            o.add("Routines", routines(c));
        }
        return o;
    }

    private JsonObject netItem(JsonObject n, List<JsonObject> branches, double lat, double lon) {
        JsonObject o = netFirm(n, branches, lat, lon);
        double nearest = nearest(branches, lat, lon);
        o.addProperty("Distance", nearest);
        o.addProperty("FilialsCount", branches.size());
        o.addProperty("NetCompany", 0);
        listFields(o, n);
        o.addProperty("searchTreeName", branches.isEmpty() ? "" : treeName(branches.get(0)));
        return o;
    }

    private void listFields(JsonObject o, JsonObject c) {
        o.addProperty("IsWiFi", i(c, "WiFi"));
        o.addProperty("PriceSegment", s(c, "PriceSegment"));
        o.addProperty("Rank", i(c, "Rank"));
        o.addProperty("RuTaxiId", i(c, "RuTaxiId"));
        o.addProperty("RuTaxiStreet", s(c, "RuTaxiStreet"));
        o.addProperty("RuTaxiBuilding", s(c, "RuTaxiBuilding"));
        o.addProperty("SearchTags", s(c, "SearchTags"));
    }

    /**
     * Opening hours as the app reads them, Monday (1) to Sunday (7): type 1 for the day's hours
     * (-1/-1 for a day off, 0..1440 for round the clock) followed by type -1 for the break.
     */
    private JsonArray routines(JsonObject c) {
        JsonArray result = new JsonArray();
        JsonElement hours = c.get("Hours");
        if (hours == null || hours.isJsonNull()) {
            return result;
        }
        int[] lunch = span(s(c, "Break"));
        for (int day = 1; day <= 7; day++) {
            String spec = hours.isJsonArray()
                    ? (hours.getAsJsonArray().size() >= day ? hours.getAsJsonArray().get(day - 1).getAsString() : "")
                    : hours.getAsString();
            int[] open = span(spec);
            result.add(routine(open == null ? -1 : open[0], open == null ? -1 : open[1], 1, day));
            if (open != null && lunch != null) {
                result.add(routine(lunch[0], lunch[1], -1, day));
            }
        }
        return result;
    }

    private static JsonObject routine(int start, int finish, int type, int day) {
        JsonObject o = new JsonObject();
        o.addProperty("Start", start);
        o.addProperty("Finish", finish);
        o.addProperty("Type", type);
        o.addProperty("WeekDay", day);
        return o;
    }

    /** "HH:mm-HH:mm" in minutes since midnight (an end past midnight goes beyond 1440), else null. */
    private static int[] span(String spec) {
        String[] parts = spec.trim().split("\\s*-\\s*");
        if (parts.length != 2 || !parts[0].matches("\\d{1,2}:\\d{2}") || !parts[1].matches("\\d{1,2}:\\d{2}")) {
            return null;
        }
        int start = minutes(parts[0]), finish = minutes(parts[1]);
        return new int[] {start, finish <= start ? finish + 1440 : finish};
    }

    private static int minutes(String hhmm) {
        String[] t = hhmm.split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    private List<JsonObject> filials(int net) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject c : objects("Companies")) {
            if (i(c, "Net") == net) {
                result.add(c);
            }
        }
        return result;
    }

    private List<JsonObject> showcaseCompanies(JsonObject s) {
        if (b(s, "ForNetCompany")) {
            return filials(i(s, "Company"));
        }
        JsonObject c = find("Companies", i(s, "Company"));
        return c == null ? new ArrayList<JsonObject>() : Collections.singletonList(c);
    }

    private String showcaseCompanyName(JsonObject s) {
        JsonObject c = findObject(i(s, "Company"));
        return c == null ? "" : s(c, "Name");
    }

    /** Whether a special offer is at a company of the city (any for 0) and of the categories (any for null). */
    private boolean showcaseIn(JsonObject s, int city, Set<Integer> cats) {
        for (JsonObject c : showcaseCompanies(s)) {
            if (inCity(c, city) && (cats == null || inCategories(c, cats))) {
                return true;
            }
        }
        return false;
    }

    /** A company's own offers and its network's. */
    private List<JsonObject> showcasesOf(JsonObject c) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject s : objects("Showcases")) {
            boolean own = !b(s, "ForNetCompany") && i(s, "Company") == i(c, "Id");
            boolean net = b(s, "ForNetCompany") && i(c, "Net") > 0 && i(s, "Company") == i(c, "Net");
            if (own || net) {
                result.add(s);
            }
        }
        return result;
    }

    private static String priceText(JsonObject s) {
        return s(s, "Price").matches("\\d+") ? s(s, "Price") + " руб." : s(s, "Price");
    }

    private List<JsonObject> reviewsOf(int company) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject r : objects("Reviews")) {
            if (i(r, "Company") == company) {
                result.add(0, r);
            }
        }
        return result;
    }

    /** The mean of the company's reviews, rounded to tenths; the file's Rating while it has none. */
    private double rating(JsonObject c) {
        List<JsonObject> reviews = reviewsOf(i(c, "Id"));
        if (reviews.isEmpty()) {
            return d(c, "Rating");
        }
        double sum = 0;
        for (JsonObject r : reviews) {
            sum += i(r, "Rating");
        }
        return Math.round(sum / reviews.size() * 10) / 10.0;
    }

    private Set<Integer> subtree(Collection<Integer> cats) {
        Set<Integer> result = new HashSet<>(cats);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (JsonObject cat : objects("Categories")) {
                if (result.contains(i(cat, "Parent")) && result.add(i(cat, "Id"))) {
                    grown = true;
                }
            }
        }
        return result;
    }

    private static boolean inCategories(JsonObject c, Set<Integer> cats) {
        for (int id : ints(c, "Categories")) {
            if (cats.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inCity(JsonObject c, int city) {
        return city <= 0 || i(c, "City") == city;
    }

    private String categoryName(JsonObject c) {
        List<Integer> cats = ints(c, "Categories");
        return cats.isEmpty() ? "" : s(find("Categories", cats.get(0)), "Name");
    }

    /** The path of the company's first category below the top, e.g. "Еда / Кафе". */
    private String treeName(JsonObject c) {
        List<Integer> cats = ints(c, "Categories");
        List<String> names = new ArrayList<>();
        JsonObject cat = cats.isEmpty() ? null : find("Categories", cats.get(0));
        while (cat != null && i(cat, "Parent") > 0 && names.size() < 10) {
            names.add(0, s(cat, "Name"));
            cat = find("Categories", i(cat, "Parent"));
        }
        return String.join(" / ", names);
    }

    private List<JsonObject> metro(int city) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject m : objects("Metro")) {
            if (city <= 0 || i(m, "City") == city) {
                result.add(m);
            }
        }
        return result;
    }

    private String eventCategory(int type) {
        return s(find("EventCategories", type), "Name");
    }

    private String genreNames(JsonObject e) {
        List<String> names = new ArrayList<>();
        for (int id : ints(e, "Genres")) {
            names.add(s(find("Genre", id), "Name"));
        }
        return String.join(", ", names);
    }

    private int imageOf(JsonObject o) {
        if (o == null) {
            return 0;
        }
        int image = first(a(o, "Slider"));
        if (image == 0) {
            image = first(a(o, "BestPhotos"));
        }
        return image != 0 ? image : i(o, "ImageId");
    }

    /** Metres from lat/lon to the company; -1 when either place is unknown (0,0). */
    private static double distance(double lat, double lon, JsonObject c) {
        double lat2 = d(c, "Lat"), lon2 = d(c, "Lon");
        if ((lat == 0 && lon == 0) || (lat2 == 0 && lon2 == 0)) {
            return -1;
        }
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private static double nearest(List<JsonObject> companies, double lat, double lon) {
        double best = -1;
        for (JsonObject c : companies) {
            double d = distance(lat, lon, c);
            if (d >= 0 && (best < 0 || d < best)) {
                best = d;
            }
        }
        return best;
    }

    private boolean toggle(JsonObject user, String listName, int id) {
        JsonArray list = list(user, listName);
        if (list.remove(new JsonPrimitive(id))) {
            return false;
        }
        list.add(id);
        return true;
    }

    // ---------------------------------------------------------------- the JSON tree

    private JsonArray list(String name) {
        return list(root, name);
    }

    private static JsonArray list(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            o.add(name, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    private List<JsonObject> objects(String name) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(name)) {
            result.add(e.getAsJsonObject());
        }
        return result;
    }

    private JsonObject find(String name, int id) {
        for (JsonElement e : list(name)) {
            if (i(e.getAsJsonObject(), "Id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The object or status 5 (unknown id). */
    private JsonObject need(String name, int id) {
        JsonObject o = find(name, id);
        if (o == null) {
            throw new ApiError(5);
        }
        return o;
    }

    private JsonObject findObject(int id) {
        for (String name : OBJECT_LISTS) {
            JsonObject o = find(name, id);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /** A time as the app sends it (dd.MM.yyyy HH:mm:ss, or a day); now for none; status 15 otherwise. */
    private static LocalDateTime time(String text) {
        text = text.trim();
        if (text.isEmpty()) {
            return LocalDateTime.now();
        }
        for (String pattern : new String[] {"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy H:mm:ss", "dd.MM.yyyy HH:mm"}) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException ignored) {
            }
        }
        try {
            return LocalDate.parse(text, DAY).atStartOfDay();
        } catch (DateTimeParseException e) {
            throw new ApiError(15);
        }
    }

    private static JsonObject one(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray jsonArray(Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }

    private static JsonArray single(int id) {
        JsonArray a = new JsonArray();
        a.add(id);
        return a;
    }

    private static int first(JsonArray a) {
        return a.size() > 0 ? a.get(0).getAsInt() : 0;
    }

    private static int tryInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static double d(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray a(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<Integer> ints(JsonObject o, String key) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement e : a(o, key)) {
            result.add(e.getAsInt());
        }
        return result;
    }
}
