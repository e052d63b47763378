// Stand-in for the Yandex MapKit library, which is not served: a layer of markers on the map. The
// map view draws the list prepareDraw returns and hands touches, scrolls and taps to each layer.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        item.mapController = mapController;
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    /** The items to draw now, in drawing order. */
    protected List<OverlayItem> getPrepareDrawList() {
        return getOverlayItems();
    }

    /** Called by the map view before each draw; returns the items to draw. */
    public List<OverlayItem> prepareDraw() {
        List<OverlayItem> list = getPrepareDrawList();
        for (OverlayItem item : list)
            item.mapController = mapController;
        return list;
    }

    /** A drag over the map: the current finger position and the distance moved since the last call. */
    public boolean onScroll(float x, float y, float distanceX, float distanceY) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /** A single tap; by default opens the balloon of the topmost item under the tap. */
    public boolean onSingleTapUp(float x, float y) {
        List<OverlayItem> list = getPrepareDrawList();
        for (int i = list.size() - 1; i >= 0; i--) {
            OverlayItem item = list.get(i);
            item.mapController = mapController;
            Rect bounds = item.getRectBounds();
            if (item.getBalloonItem() != null && bounds.contains((int) x, (int) y)) {
                mapController.showBalloon(item.getBalloonItem());
                return true;
            }
        }
        return false;
    }
}
