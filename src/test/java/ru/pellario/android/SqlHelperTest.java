/*
 * Exercises the local SQLite database through SqlManager and SqlHelper's static calls on the
 * Robolectric application: the tables made at start, city upserts and the rollback of a failing
 * batch, favourites, presets with their nested items, and typed parameters. Every test passes the
 * same context field and relies on the database that start-up has already made, with no setup of
 * its own.
 */
package ru.pellario.android;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pellario.android.entity.CityItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The local database as VApplication's start-up leaves it: the schema from SqlHelper.onUpgrade and its
 * reads and writes.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlHelperTest {

    /**
     * The Robolectric application; each SqlHelper call is given it to reach the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a city as JSON with Gson's lenient parsing, which takes the unquoted keys and single
     * quotes; only id, name and taxi URL vary, and MetroExist is 1.
     */
    private static JsonObject city(int id, String name, String taxiUrl) {
        return new JsonParser().parse("{Id:" + id + ",Name:'" + name + "',Country:1,KinohodId:2,Latitude:55.75,"
                + "Longitude:37.62,RamblerId:3,RuTaxiUrl:'" + taxiUrl + "',RuTaxiBrands:[],BanerBottomMainViewUrl:'b',"
                + "BanerStartUrl:'s',MetroExist:1}").getAsJsonObject();
    }

    @Test
    public void schemaIsMadeAtStartAndUpgradeRunsAgain() {
        SqlManager sql = new SqlManager(context);
        sql.openDataBase();
        // Each table start-up should make is checked by name.
        for (String table : Arrays.asList("cities", "favorites", "presets", "presets_data", "publish_objects",
                "sys_params_table", "city_banners", "booking_history")) {
            assertTrue(table, sql.isTableExists(table));
        }
        assertTrue(sql.isFieldExists("cities", "metroExist"));
        // onUpgrade runs again on a schema that already has its columns; it must not fail and must
        // leave prefillImageId in presets_data.
        SqlHelper.onUpgrade(sql);
        assertTrue(sql.isFieldExists("presets_data", "prefillImageId"));
        sql.close();

        // A new manager opens the same database by itself on its first query.
        SqlManager fresh = new SqlManager(context);
        // No openDataBase here: isTableExists opens the database on its own.
        assertTrue(fresh.isTableExists("cities"));
        fresh.close();
    }

    @Test
    public void citiesAreUpsertedAndABadOneRollsBackTheCall() {
        JsonArray cities = new JsonArray();
        cities.add(city(1, "Москва", "taxi/1"));
        SqlHelper.setCities(context, cities);
        cities = new JsonArray();
        cities.add(city(1, "Москва-2", "taxi/1"));
        // The same id 1 with a new name updates the row instead of adding one, as the count of 1
        // below shows.
        SqlHelper.setCities(context, cities);

        CityItem item = SqlHelper.getCity(context, 1);
        assertEquals("Москва-2", item.name);
        // MetroExist 1 is read back as true.
        assertTrue(item.metroExist);
        assertEquals("taxi/1", item.ruTaxiUrl);
        assertEquals(1, SqlHelper.getCities(context).size());

        JsonArray bad = new JsonArray();
        bad.add(city(2, "Казань", "t"));
        JsonObject broken = city(3, "Сочи", "t");
        // Without MetroExist the second city fails, and the whole call is rolled back, so Казань,
        // which came first, is not stored.
        broken.remove("MetroExist");
        bad.add(broken);
        SqlHelper.setCities(context, bad);
        // For a city not stored, getCity returns an item with id 0, not null.
        assertEquals(0, SqlHelper.getCity(context, 2).id);
    }

    @Test
    public void favouritesAreAddedAndRemovedByIdAndType() {
        SqlHelper.setFavorites(context, 10, 1);
        // The second argument is the type, so removeFavoritesByType with 2 below takes 11 away and
        // not 10.
        SqlHelper.setFavorites(context, 11, 2);
        assertTrue(SqlHelper.inFavorites(context, 10));
        SqlHelper.removeFavorites(context, 10);
        assertFalse(SqlHelper.inFavorites(context, 10));
        SqlHelper.removeFavoritesByType(context, 2);
        assertFalse(SqlHelper.inFavorites(context, 11));
    }

    @Test
    public void presetsReplaceTheOldSetAndKeepTheirItemTree() {
        CommonClasses.Preset old = new CommonClasses.Preset();
        old.title = "Старый";
        // An earlier set is saved first so the next call can be seen to replace it, leaving one
        // preset.
        SqlHelper.setPresets(context, Arrays.asList(old));

        CommonClasses.Preset preset = new CommonClasses.Preset();
        preset.title = "Еда";
        // Each item is made with its parent's guid: the group with the preset's, the company with
        // the group's.
        CommonClasses.PresetItem group = new CommonClasses.PresetItem(preset.guid);
        group.type = CommonClasses.PresetItem.TYPE_GROUP;
        group.title = "Кафе";
        group.size = 2;
        CommonClasses.PresetItem company = new CommonClasses.PresetItem(group.guid);
        company.type = CommonClasses.PresetItem.TYPE_COMPANY;
        company.value = "42";
        group.group_value = new ArrayList<>(Arrays.asList(company));
        preset.items = new ArrayList<>(Arrays.asList(group));
        SqlHelper.setPresets(context, Arrays.asList(preset));

        List<CommonClasses.Preset> presets = SqlHelper.getPresets(context);
        assertEquals(1, presets.size());
        assertEquals("Еда", presets.get(0).title);
        // getPresetData returns the items under the given parent guid, one level at a time.
        List<CommonClasses.PresetItem> top = SqlHelper.getPresetData(context, preset.guid);
        assertEquals(1, top.size());
        assertEquals(2, top.get(0).size);
        List<CommonClasses.PresetItem> inner = SqlHelper.getPresetData(context, group.guid);
        assertEquals("42", inner.get(0).value);
        // The inner item carries the top preset's guid as globalGuid, though it was made only with
        // the group's guid.
        assertEquals(preset.guid, inner.get(0).globalGuid);
    }

    @Test
    public void paramsKeepTheirTypeAndFallBackToDefaults() {
        // A missing key gives the type's default: an empty string, or 0.
        assertEquals("", SqlHelper.getParam(context, "missing", String.class));
        assertEquals(Integer.valueOf(0), SqlHelper.getParam(context, "missing", Integer.class));
        SqlHelper.setParam(context, "flag", true, Boolean.class);
        SqlHelper.setParam(context, "count", 5L, Long.class);
        // Writing count again overwrites it, so 7 is read back.
        SqlHelper.setParam(context, "count", 7L, Long.class);
        assertTrue(SqlHelper.getParam(context, "flag", Boolean.class));
        assertEquals(Long.valueOf(7), SqlHelper.getParam(context, "count", Long.class));
    }
}
