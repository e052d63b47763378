/*
 * Taxi brand with a phone; toString returns only the name, which is empty unless set.
 */
package ru.pellario.android.entity;

public class TaxiBrandItem {
    public int id;
    public String name = "";
    public String phone;

    @Override
    public String toString() {
        return this.name;
    }
}
