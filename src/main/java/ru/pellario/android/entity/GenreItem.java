/*
 * A genre id and name; toString gives the name, empty by default.
 */
package ru.pellario.android.entity;

// ид, название
public class GenreItem {
    public int id;
    public String name = "";

    public GenreItem() {
    }

    @Override
    public String toString() {
        return name;
    }
}
