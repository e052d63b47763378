/*
 * Public-field record of a gallery entry with its author and place.
 */
package ru.pellario.android.entity;

public class GalleryItem {
    public int id;
    public String title;
    public int userId;
    public String userName;
    public String placeName;
    public int placeId;
}
