/*
 * A project used as a slider item: getName returns name rather than title, and getImageID returns
 * imageId.
 */
package ru.pellario.android.entity;

public class ProjectItem extends SpecialItem implements SliderItem {

    public String title;
    public String name;
    public String text;
    public String htmlText;
    Integer[] images;
    public int imageId;
    public FirmInfo firmInfo;

    public ProjectItem() {
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getImageID() {
        return this.imageId;
    }
}
