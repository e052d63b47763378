/*
 * Fixed set of action kinds, each carrying a string equal to its constant's name, read back
 * through getAction.
 */
package ru.pellario.android.classes;

public enum ReportAction {
    URL("URL"),
    PHONE("PHONE"),
    MAP("MAP"),
    EMAIL("EMAIL"),
    PROFILEVIEW("PROFILEVIEW"),
    PHOTOVIEW("PHOTOVIEW"),

    FAVOURITE("FAVOURITE"),
    RESERVATION("RESERVATION"),
    REVIEWSVIEW("REVIEWSVIEW"),
    SPECIALVIEW("SPECIALVIEW"),
    SPECIALCLICK("SPECIALCLICK");

    private String action;

    private ReportAction(String action){
        this.action = action;
    }

    public String getAction(){
        return action;
    }
}
