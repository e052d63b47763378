package ru.pellario.android.entity;

/**
 * A feedback topic: its name and type (0 plain, 1 a company missing from the catalogue, 2 needs a
 * social network login). toString gives the name, as the choice list shows it.
 */
public class FeedbackCategory {
    public int type;
    public String name = "";

    public FeedbackCategory() {
    }

    public FeedbackCategory(int type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
