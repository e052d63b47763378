/*
 * A food offer used as a slider item: getName returns brief and getImageID returns imageId, while
 * callers fill the other public fields directly.
 */
package ru.pellario.android.entity;

public class FoodListItem extends SpecialItem implements SliderItem {

    public int companyId;
    public int cookingTime; //время приготовления
    public String timeFrom;
    public String timeTo;
    public String text;
    public String brief;
    public String price;
    public int imageId;
    public FirmInfo firmInfo;
    public boolean forNetCompany = false;

    public FoodListItem() {
    }

    @Override
    public String getName() {
        return this.brief;
    }

    @Override
    public int getImageID() {
        return this.imageId;
    }
}
