package ru.pellario.android.classes;

/**
 * Gives a name and title and takes a search query, returning a boolean.
 */
public interface IFragmentMenu {
    String getName();
    String getTitle();
    boolean doSearch(String query);


}
