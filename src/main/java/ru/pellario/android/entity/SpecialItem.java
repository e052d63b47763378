/*
 * Base item with an id, flags and a distance in metres that is formatted for display. A nested
 * comparator sorts items by the isNew flag and then by distance.
 */
package ru.pellario.android.entity;

import java.util.Comparator;
import java.util.Locale;

public class SpecialItem {
    public int id;
    public boolean isNew = false;
    public boolean isSpecProject = false;
    /**
     * -1 means unknown; getDistance then returns the unknown text.
     */
    public double distance = -1;

    /**
     * Above 1000 the value is shown in kilometres with two decimals, otherwise in whole metres:
     * 1500 gives 1.50 км, 850 gives 850 м, and exactly 1000 stays 1000 м.
     */
    public String getDistance() {
        if (distance != -1) {
            String unit = distance > 1000 ? "км" : "м";
            String format = distance > 1000 ? "%2.2f" : "%2.0f";
            return String.format(Locale.US, format, distance > 1000 ? distance / 1000 : distance) + " " + unit;
        } else
            return "Неизвестно";
    }

    public static class SpecialComparator implements Comparator<SpecialItem> {
        int sortFlag;

        public SpecialComparator(int sortFlag) {
            this.sortFlag = sortFlag;
        }

        @Override
        public int compare(SpecialItem lhs, SpecialItem rhs) {
            // New items first, then by distance
            int res = ((Boolean)lhs.isNew).compareTo(rhs.isNew);
            if (res != 0) return res * -1;

            // Distances are compared in thousandths truncated to long, so values less than 0.001
            // apart can tie; an unknown -1 sorts before any non-negative distance.
            return Long.valueOf((long)(lhs.distance * 1000)).compareTo((long)(rhs.distance * 1000));
        }
    }
}
