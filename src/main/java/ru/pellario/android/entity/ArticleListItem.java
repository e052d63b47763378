/*
 * Article fields adapted to SliderItem, with the brief reported as the name.
 */
package ru.pellario.android.entity;

public class ArticleListItem extends SpecialItem implements SliderItem
{
	public String title;
	public String brief;
	public String text;
	public Integer[] images;	

	@Override
	public String getName()
	{
		return brief;
	}

	@Override
	public int getImageID()
	{
		// Falls back to 0 when the array is null or empty.
		return images != null && images.length > 0 
				? images[0] : 0;
	}
}
