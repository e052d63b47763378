// Stand-in for the Yandex MapKit library, which is not served: a latitude/longitude pair in degrees.
package ru.yandex.yandexmapkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a fixed latitude and longitude, compared and hashed by both, and parcels latitude then
 * longitude, the order CREATOR reads them back.
 */
public class GeoPoint implements Parcelable {
    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint))
            return false;
        GeoPoint p = (GeoPoint) o;
        return Double.compare(lat, p.lat) == 0 && Double.compare(lon, p.lon) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(lat).hashCode() * 31 + Double.valueOf(lon).hashCode();
    }

    @Override
    public String toString() {
        return lat + "," + lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel source) {
            double lat = source.readDouble();
            return new GeoPoint(lat, source.readDouble());
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
