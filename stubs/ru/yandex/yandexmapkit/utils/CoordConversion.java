// Stand-in for the Yandex MapKit library, which is not served: great-circle distances in metres
// (haversine formula on a sphere of the Earth's mean radius).
package ru.yandex.yandexmapkit.utils;

public final class CoordConversion {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private CoordConversion() {
    }

    public static double getDistance(GeoPoint a, GeoPoint b) {
        return getDistance(a.getLat(), a.getLon(), b.getLat(), b.getLon());
    }

    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
