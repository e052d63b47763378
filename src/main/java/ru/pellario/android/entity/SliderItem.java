/*
 * Contract for items that expose a display name and an image id.
 */
package ru.pellario.android.entity;

public interface SliderItem {
    public String getName();
    public int getImageID();
}
