// Stand-in for the Yandex MapKit library, which is not served: receives the map's events.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent mapEvent);
}
