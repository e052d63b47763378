/*
 * Checks Routine's texts and open state and FirmInfo's distance text and ordering, all on objects
 * built in the test with no server involved.
 */
package ru.pellario.android.entity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RoutineFirmInfoTest {

    @Test
    public void routineTextsAndOpenState() {
        // Times are minutes from midnight: 570 is 09:30 and 1440 is 24:00; the dinner's 780 to 840
        // is 13:00 to 14:00. toString(false) leaves the dinner line out.
        Routine day = new Routine(570, 1440, 0, 1);
        day.setDinner(new Routine(780, 840, -1, 1));
        assertEquals("09:30-24:00\nОбед: 13:00-14:00", day.toString());
        assertEquals("09:30-24:00", day.toString(false));
        // A -1 to -1 routine prints as a day off and is not open. The 0 to 1440 routine prints as
        // open round the clock.
        assertEquals("Выходной", new Routine(-1, -1, 0, 7).toString());
        assertEquals("Круглосуточно", new Routine(0, 1440, 0, 2).toString());
        assertFalse(new Routine(-1, -1, 0, 7).isOpen());
        assertTrue(new Routine(-1, 1441, 0, 1).isOpen());
    }

    @Test
    public void firmDistanceIsShownOnlyWhenMeasuredAndSortsNearestFirst() {
        // Gson's JsonParser accepts the unquoted keys and single quotes here. The third firm has
        // no coordinates at all.
        FirmInfo near = new FirmInfo(new JsonParser().parse("{Id:1,Name:'Кафе',Lat:55.75,Lon:37.62}").getAsJsonObject());
        FirmInfo far = new FirmInfo(new JsonParser().parse("{Id:2,Name:'Бар',Lat:59.93,Lon:30.31}").getAsJsonObject());
        FirmInfo unmeasured = new FirmInfo(new JsonParser().parse("{Id:3,Name:'Клуб'}").getAsJsonObject());
        assertEquals("Неизвестно", unmeasured.getDistance());

        GeoPoint me = new GeoPoint(55.76, 37.62);
        // me lies 0.01° of latitude north of near at the same longitude. At about 111 km per
        // degree that is about 1.1 km, hence the range 1000 to 1200 and the km text.
        double d = near.getDistanceFor(me);
        assertTrue(d > 1000 && d < 1200);
        assertTrue(near.getDistance().endsWith(" км"));
        // Measuring again from another point leaves getDistanceVal at the first result, as the
        // next assertion requires.
        near.getDistanceFor(new GeoPoint(59.0, 30.0));
        assertEquals(d, near.getDistanceVal(), 0.001);
        far.getDistanceFor(me);
        // Below a kilometre the text is whole metres: 850 shows as "850 м".
        near.setDistanceVal(850);
        assertEquals("850 м", near.getDistance());

        List<FirmInfo> firms = new ArrayList<>(Arrays.asList(unmeasured, far, near));
        // The comparator puts the nearest first and the unmeasured firm last.
        Collections.sort(firms, new FirmInfo.FirmComparator());
        assertEquals(Arrays.asList(near, far, unmeasured), firms);
    }
}
