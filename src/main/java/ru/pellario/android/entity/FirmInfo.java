/*
 * Describes a firm with a name, address, rating, owner id and coordinates. It is built either from
 * a server JSON object or from a Parcel, and it can measure and format its distance to a point.
 * getDistanceFor keeps the smaller of the new and the cached distance, getDistance formats that
 * cached value, and FirmComparator sorts by it, so getDistanceFor has to run before sorting or
 * display for the distance to mean anything. writeToParcel and CREATOR must keep their fields in
 * the same order.
 */
package ru.pellario.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FirmInfo implements Parcelable {
    public String name;
    public String address;
    /**
     * -1 until set; the JSON constructor replaces it with 0 when "Raiting" is absent.
     */
    public float rating = -1;
    /**
     * Double.MAX_VALUE marks a distance that has not been measured: it sorts last in
     * FirmComparator and makes getDistance return the unknown label.
     */
    public double distance = Double.MAX_VALUE;
    protected int id;
    private int user_id;
    public double latitude, longitude;
    private boolean is_netcompany;

    public FirmInfo() {

    }

    /**
     * Reads the fields one by one inside a single try. A missing key or a wrong type (for example
     * a JSON null "Name") throws, the stack trace is printed, and the remaining fields keep their
     * defaults, so the object can end up half filled instead of the constructor failing.
     */
    public FirmInfo(JsonObject object) {
        try {
            id = object.get("Id").getAsInt();
            name = object.get("Name").getAsString();
            // Accepts both "Addres" and "Address", with the first taking priority; a JSON null or
            // a missing key gives an empty string rather than null.
            if (object.has("Addres"))
                address = (object.get("Addres").isJsonNull()) ? "" : object.get("Addres").getAsString();
            else if (object.has("Address"))
                address = (object.get("Address").isJsonNull()) ? "" : object.get("Address").getAsString();
            else address = "";
            // Any positive integer counts as a net company; a missing key gives false.
            is_netcompany = (object.has("IsNetCompany") && object.get("IsNetCompany").getAsInt() > 0);
            rating = (object.has("Raiting")) ? object.get("Raiting").getAsFloat() : 0f;
            user_id = (object.has("UserId")) ? object.get("UserId").getAsInt() : 0;
            // Missing or null coordinates give 0, which getDistance treats as unknown because it
            // needs both coordinates above 0.
            latitude = (object.has("Lat")) ? (object.get("Lat").isJsonNull() ? 0f : object.get("Lat").getAsDouble()) : 0d;
            longitude = (object.has("Lon")) ? (object.get("Lon").isJsonNull() ? 0f : object.get("Lon").getAsDouble()) : 0d;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isNetcompany() {
        return is_netcompany;
    }

    public float getRating() {
        return rating;
    }

    public int getUserId() {
        return user_id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistanceVal() {
        return distance;
    }

    public void setDistanceVal(double distance) {
        this.distance = distance;
    }

    public double getDistanceFor(GeoPoint point) {
        // Keeps the minimum across calls, so the value can only shrink: after measuring 5000 from
        // one point and then 8000 from another, the field stays 5000. Reset it with setDistanceVal
        // before measuring from a farther point.
        distance = Math.min(CoordConversion.getDistance(point, new GeoPoint(latitude, longitude)), distance);
        return distance;
    }

    public String getDistance() {
        // A value is shown only when the distance was measured, is under 40000000, and both
        // coordinates are positive; otherwise the unknown label is returned.
        if (distance != -1f && distance != Double.MAX_VALUE && distance < 40000000 && latitude > 0 && longitude > 0) {
            // Above 1000 the value is divided by 1000 and shown with two decimals as км, otherwise
            // in whole units as м: 1534.6 gives "1.53 км" and 742.3 gives "742 м".
            String km = (distance > 1000) ? "км" : "м";
            String format = (distance > 1000) ? "%2.2f" : "%2.0f";

            return String.format(Locale.US, format, (distance > 1000) ? distance / 1000 : distance)
                    + " " + km;
        } else {
            return "Неизвестно";
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(address);
        // Written as 1 or 0 and read back as true for any value above 0.
        parcel.writeInt((is_netcompany) ? 1 : 0);
        parcel.writeFloat(rating);
        parcel.writeInt(user_id);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(distance);
    }

    public static final Parcelable.Creator<FirmInfo> CREATOR = new Creator<FirmInfo>() {

        @Override
        public FirmInfo[] newArray(int size) {
            return new FirmInfo[size];
        }

        @Override
        public FirmInfo createFromParcel(Parcel source) {
            FirmInfo firm = new FirmInfo();
            firm.id = source.readInt();
            firm.name = source.readString();
            firm.address = source.readString();
            firm.is_netcompany = source.readInt() > 0;
            firm.rating = source.readFloat();
            firm.user_id = source.readInt();
            firm.latitude = source.readDouble();
            firm.longitude = source.readDouble();
            firm.distance = source.readDouble();
            return firm;
        }
    };

    public static class FirmComparator implements Comparator<FirmInfo> {
        public int compare(FirmInfo firm1, FirmInfo firm2) {
            // Distances are scaled by 1000 and cut to long, so values closer than 0.001 compare
            // equal. Double.MAX_VALUE times 1000 is infinity, and the cast turns it into
            // Long.MAX_VALUE, so unmeasured firms still sort last.
            long distance1 = (long) (firm1.distance * 1000l);
            long distance2 = (long) (firm2.distance * 1000l);
            return distance1 < distance2 ? -1 : (distance1 > distance2 ? 1 : 0);
        }
    }
}
