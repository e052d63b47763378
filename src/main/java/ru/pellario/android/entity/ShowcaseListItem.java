/*
 * Data for one showcase offer, with company, text and price fields; through SliderItem it exposes
 * only its name and image id.
 */
package ru.pellario.android.entity;

public class ShowcaseListItem extends SpecialItem implements SliderItem {
    public int companyId;
    public String companyName;
    public String name;
    public String text;
    public String brief;
    public String companyCategory;
    public String price;
    public int oldPrice;
    public int imageId;
    public FirmInfo firmInfo;
    public boolean forNetCompany = false;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getImageID() {
        return this.imageId;
    }
}
