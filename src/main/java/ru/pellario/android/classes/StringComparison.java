/*
 * Scores how similar two strings are as a whole percentage, ignoring case under the device's
 * default locale. get_like_percent builds a maximum from a position-by-position mismatch count
 * plus the length difference. It then subtracts the Levenshtein edit distance and scales what
 * remains to the range 0 to 100.
 */
package ru.pellario.android.classes;

import java.util.Locale;

public class StringComparison {

    final static int cost_ins = 1; //the cost of insertion
    final static int cost_del = 1; //the cost of deletion
    final static int cost_sub = 1; //the cost of replacement

    /**
     * Edit distance computed with two rows of the usual table: previous_distance holds row i-1 and
     * current_distance holds row i, swapped after each row. Example: "cat" to "cats" gives 1; an
     * empty s returns the length of t.
     */
    private static int levinshtein_distance(String s, String t) {

        int[] current_distance = new int[t.length() + 1];
        int[] previous_distance = new int[t.length() + 1];

        for (int j = 0; j < t.length() + 1; j++) {
            previous_distance[j] = j * cost_ins;
        }

        for (int i = 1; i < s.length() + 1; i++) {
            // Column 0 of row i is the cost of deleting the first i characters of s.
            current_distance[0] = previous_distance[0] + cost_del;

            for (int j = 1; j < t.length() + 1; j++) {
                int insert = previous_distance[j] + cost_ins;
                int delete = current_distance[j - 1] + cost_del;
                int replace = previous_distance[j - 1] + ((s.charAt(i - 1) == t.charAt(j - 1)) ? 0 : cost_sub);
                current_distance[j] = Math.min(Math.min(insert, delete), replace);
            }

            //flip flop
            int temp[] = previous_distance;
            previous_distance = current_distance;
            current_distance = temp;
        }

        // After the last swap the final row is in previous_distance, so its last cell is the full
        // distance.
        return previous_distance[t.length()];
    }

    /**
     * Counts the positions where the strings differ over their shared length, then adds one per
     * extra character. Example: "cat" and "cut" give 1; "cat" and "cats" also give 1.
     */
    private static int hemming_distance(String a, String b) {
        int mismatches = 0;
        int sharedLength = Math.min(a.length(), b.length());
        for (int i = 0; i < sharedLength; i++) {
            if (a.charAt(i) != b.charAt(i)) mismatches++;
        }
        mismatches += Math.abs(a.length() - b.length());
        return mismatches;
    }

    public static int get_like_percent(String src, String dst) {
        // A null argument throws NullPointerException here.
        src = src.toLowerCase(Locale.getDefault());
        dst = dst.toLowerCase(Locale.getDefault());

        int maxCount = hemming_distance(src, dst);
        if(src.length() != dst.length()) {
            // The length difference is added a second time, on top of the one already inside the
            // mismatch count.
            maxCount += Math.abs(src.length() - dst.length());
        }

        if (maxCount > 0) {
            // Examples: "cat" and "cats" give maxCount 2 and distance 1, so 50; "cat" and "cut"
            // give maxCount 1 and distance 1, so 0. The cast truncates the fraction.
            float maxPercent = (float) (maxCount - levinshtein_distance(src, dst)) / (float) maxCount;
            return (int) (100f * maxPercent);
        } else return 100; //если строки совпадают
    }
}
