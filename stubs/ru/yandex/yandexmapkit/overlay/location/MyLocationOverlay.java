// Stand-in for the Yandex MapKit library, which is not served: the layer for the user's position.
// The stand-in has no location source of its own; setMyLocation reports a position to the listeners.
package ru.yandex.yandexmapkit.overlay.location;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay extends Overlay {
    private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    public void setMyLocation(GeoPoint point) {
        MyLocationItem item = new MyLocationItem(point, null);
        clearOverlayItems();
        addOverlayItem(item);
        for (OnMyLocationListener listener : new ArrayList<OnMyLocationListener>(listeners))
            listener.onMyLocationChange(item);
    }
}
