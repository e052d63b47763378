// Stand-in for the Yandex MapKit library, which is not served: the user's position on the map.
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem extends OverlayItem {
    public MyLocationItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
    }
}
