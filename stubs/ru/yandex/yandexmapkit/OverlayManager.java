// Stand-in for the Yandex MapKit library, which is not served: the map's layers, drawn in the order
// they were added, and the layer of the user's position.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation;

    OverlayManager(MapController mapController) {
        myLocation = new MyLocationOverlay(mapController);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    /** The layers, the user's position last. */
    List<Overlay> getOverlays() {
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        list.add(myLocation);
        return list;
    }
}
