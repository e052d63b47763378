/*
 * Robolectric tests of three helpers nested in CommonClasses: the phone-number text watcher, the
 * normalisation of preset tiles in a grid, and the overlay that puts company markers on a map.
 * Each test builds a bare Activity only for a context, feeds the helper its input directly and
 * checks what the helper leaves in the text, the tile sizes or the overlay's item list.
 */
package ru.pellario.android;

import android.app.Activity;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.entity.CompanyItem;
import ru.yandex.yandexmapkit.MapView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonClassesTest {

    @Test
    public void telephoneWatcherKeepsThePrefixAndTenDigits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The watcher gets the prefix "+7" and an EditText. The assertions below show that it
        // rewrites the Editable it is handed in place.
        CommonClasses.TelephoneWatcher watcher = new CommonClasses.TelephoneWatcher("+7", new EditText(activity));

        Editable text = new SpannableStringBuilder("+");
        // A lone "+" is shorter than the prefix, and it is restored to the whole prefix.
        watcher.afterTextChanged(text);
        assertEquals("+7", text.toString());

        text = new SpannableStringBuilder("89123456789");
        // Text that does not begin with the prefix is not converted: the whole text, including all
        // of its digits, is replaced by the bare prefix.
        watcher.afterTextChanged(text);
        assertEquals("+7", text.toString());

        text = new SpannableStringBuilder("+7 912 345-67-890");
        watcher.afterTextChanged(text);
        // Only digits and "+" are compared, so any separators the watcher leaves or inserts are
        // ignored. The eleventh digit after "+7" (the trailing 0) is dropped, which leaves the
        // prefix and ten digits.
        assertEquals("+79123456789", text.toString().replaceAll("[^+0-9]", ""));
    }

    @Test
    public void presetGridIsNormalizedToWholeRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridLayout grid = new GridLayout(activity);
        List<CommonClasses.ViewData> list = new ArrayList<>();
        // Sizes 1, 2 and 1 go in, and after normalize every item reports size 2.
        for (int size : new int[]{1, 2, 1}) {
            CommonClasses.PresetItem item = new CommonClasses.PresetItem("p");
            item.size = size;
            CommonClasses.ViewData data = new CommonClasses.ViewData(item);
            View view = new View(activity);
            // The view is added to the grid before setView, so that it carries the grid's layout
            // params, whose width is read below.
            grid.addView(view);
            data.setView(view);
            list.add(data);
        }
        CommonClasses.ViewData.normalize(list);
        for (CommonClasses.ViewData data : list) {
            assertEquals(2, data.getSize());
        }

        // The width of a tile after normalisation to size 2 serves as the full-width reference.
        int full = grid.getChildAt(0).getLayoutParams().width;
        List<CommonClasses.ViewData> even = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            CommonClasses.PresetItem item = new CommonClasses.PresetItem("p");
            item.size = 1;
            CommonClasses.ViewData data = new CommonClasses.ViewData(item);
            View view = new View(activity);
            grid.addView(view);
            data.setView(view);
            even.add(data);
        }
        CommonClasses.ViewData.normalize(even);
        // Two size-1 tiles on their own keep size 1. Child 4 is the second of them, after the
        // three earlier views, and it must come out narrower than the full-width tile.
        assertEquals(1, even.get(1).getSize());
        assertEquals(true, grid.getChildAt(4).getLayoutParams().width < full);
    }

    @Test
    public void aMapBelowAToolbarMarksACompanyNearItsTopEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity);
        map.layout(0, 100, 400, 500);    // 400 x 400, 100 px below the top of its parent
        CommonClasses.ClusteringOverlay overlay = new CommonClasses.ClusteringOverlay(activity, map.getMapController(), null);
        CompanyItem company = new CompanyItem();
        company.latitude = 55.87;    // about 50 px below the map's top edge at the default centre and zoom
        company.longitude = 37.6176;
        overlay.addItem(company);
        // prepareDraw decides which items get drawn. Exactly one overlay item must result, so the
        // map's 100 px offset inside its parent must not push the company near its top edge out of
        // view.
        overlay.prepareDraw();
        assertEquals(1, overlay.getOverlayItems().size());
    }
}
