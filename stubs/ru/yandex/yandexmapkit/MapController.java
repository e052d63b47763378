// Stand-in for the Yandex MapKit library, which is not served: the camera of a MapView (centre and
// zoom) with a Web Mercator projection, 256 * 2^zoom pixels around the world, for screen points.
// Changes made through this class report no events; the view reports the user's gestures.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private static final float MIN_ZOOM = 1;
    private static final float MAX_ZOOM = 20;

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
    private double centerLat = 55.7558;
    private double centerLon = 37.6176;
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
        overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public MapView getMapView() {
        return mapView;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        notifyRepaint();
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLat, centerLon);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        centerLat = point.getLat();
        centerLon = point.getLon();
        notifyRepaint();
    }

    public void setPositionAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point);
    }

    /** Zooms so that a span of the given degrees around the centre fits the view. */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        double w = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
        double h = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
        double z = MAX_ZOOM;
        if (lonSpan > 0)
            z = Math.min(z, log2(w * 360 / (256 * lonSpan)));
        double ySpan = mercator(centerLat + latSpan / 2) - mercator(centerLat - latSpan / 2);
        if (ySpan > 0)
            z = Math.min(z, log2(h * 360 / (256 * ySpan)));
        setZoomCurrent((float) z);
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    public void notifyRepaint() {
        mapView.repaint();
    }

    public void showBalloon(BalloonItem balloonItem) {
        mapView.showBalloon(balloonItem);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double scale = pixelsPerDegree();
        float x = (float) (mapView.getWidth() / 2.0 + (point.getLon() - centerLon) * scale);
        float y = (float) (mapView.getHeight() / 2.0 - (mercator(point.getLat()) - mercator(centerLat)) * scale);
        return new ScreenPoint(x, y);
    }

    /** Moves the centre by a drag of the given pixels. */
    void scrollBy(float dx, float dy) {
        double scale = pixelsPerDegree();
        centerLon += dx / scale;
        if (centerLon > 180)
            centerLon -= 360;
        else if (centerLon < -180)
            centerLon += 360;
        centerLat = Math.max(-85, Math.min(85, inverseMercator(mercator(centerLat) - dy / scale)));
    }

    void fireEvent(int msg) {
        MapEvent event = new MapEvent(msg);
        for (OnMapListener listener : new ArrayList<OnMapListener>(listeners))
            listener.onMapActionEvent(event);
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /** Latitude in degrees to the Mercator ordinate, in degrees of longitude. */
    private static double mercator(double lat) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    private static double inverseMercator(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
