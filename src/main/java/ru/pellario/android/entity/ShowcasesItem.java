/*
 * Groups showcase items with the index of the selected one, starting at 0.
 */
package ru.pellario.android.entity;

import java.util.List;

public class ShowcasesItem {
    public List<ShowcaseListItem> items;
    public int selectedIndex = 0;

    public ShowcasesItem(List<ShowcaseListItem> items) {
        this.items = items;
    }

    public ShowcasesItem() {

    }
}
