/*
 * Holds one cinema showing and builds a text summary for a list of showings. Regular showings come
 * first, then a 3D section and then an IMAX section. Each time is written as HH:mm or HH:mm-HH:mm,
 * followed by a tab.
 */
package ru.pellario.android.entity;

import java.util.Calendar;
import java.util.List;

import ru.pellario.android.VUtils;

public class SeanceItem {
    public int id;
    public int companyId;
    public Calendar dateBegin = null;
    public Calendar dateEnd = null;
    public String beginning;
    public String ending;
    public boolean is3D;
    public boolean isImax;
    public int kinohodCompanyId;
    public String comment;

    /**
     * Makes three passes over the same list, so a showing flagged both 3D and IMAX appears in both
     * sections. A 10:00 regular showing and a 12:00 3D showing give 10:00, tab, newline, the 3D
     * heading, newline, 12:00, tab. An empty list gives an empty string.
     */
    public static String getSeancesText(List<SeanceItem> seances) {
        StringBuilder res = new StringBuilder();

        // Whether the current section's heading has been written; its value is saved in threeD
        // before it is reset for the IMAX pass.
        boolean first = false;
        boolean normal = false;
        for (SeanceItem si : seances) {
            if (!si.is3D && !si.isImax) {
                res.append(VUtils.calendarToString(si.dateBegin, "HH:mm"));
                if (si.dateEnd != null) {
                    res.append("-");
                    res.append(VUtils.calendarToString(si.dateEnd, "HH:mm"));
                }
                res.append("	");

                normal = true;
            }
        }

        for (SeanceItem si : seances) {
            if (si.is3D) {
                if (!first) {
                    first = true;
                    // A newline separates sections only when an earlier section wrote something.
                    if (normal) res.append("\n");
                    res.append("Формат 3D\n");
                }
                res.append(VUtils.calendarToString(si.dateBegin, "HH:mm"));
                if (si.dateEnd != null) {
                    res.append("-");
                    res.append(VUtils.calendarToString(si.dateEnd, "HH:mm"));
                }
                res.append("	");
            }
        }

        boolean threeD = first;
        first = false;
        for (SeanceItem si : seances) {
            if (si.isImax) {
                if (!first) {
                    first = true;
                    if (normal || threeD) res.append("\n");
                    res.append("Формат IMAX\n");
                }
                res.append(VUtils.calendarToString(si.dateBegin, "HH:mm"));
                if (si.dateEnd != null) {
                    res.append("-");
                    res.append(VUtils.calendarToString(si.dateEnd, "HH:mm"));
                }
                res.append("	");
            }
        }

        return res.toString();
    }
}
