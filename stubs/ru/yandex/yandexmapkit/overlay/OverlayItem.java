// Stand-in for the Yandex MapKit library, which is not served: a marker (a drawable centred on a
// point) that may open a balloon when tapped.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayItem {
    private final GeoPoint geoPoint;
    private Drawable drawable;
    private BalloonItem balloonItem;
    /** Set by the overlay that holds or draws the item. */
    MapController mapController;

    public OverlayItem(GeoPoint point, Drawable drawable) {
        this.geoPoint = point;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    /**
     * The marker's bounds in map view pixels; throws IllegalStateException while the item is on no map.
     */
    public Rect getRectBounds() {
        if (mapController == null)
            throw new IllegalStateException("The item is on no map");
        ScreenPoint p = mapController.getScreenPoint(geoPoint);
        int w = drawable == null ? 0 : Math.max(0, drawable.getIntrinsicWidth());
        int h = drawable == null ? 0 : Math.max(0, drawable.getIntrinsicHeight());
        int left = Math.round(p.getX() - w / 2f);
        int top = Math.round(p.getY() - h / 2f);
        return new Rect(left, top, left + w, top + h);
    }
}
