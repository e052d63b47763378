// Stand-in for the Yandex MapKit library, which is not served: told when the user's position changes.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
