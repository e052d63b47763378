/*
 * Plain data holder: entry id, name and text, plus its city id and city name.
 */
package ru.pellario.android.entity;

public class CheckinItem
{
	public int id;
	public int cityId;
	public String name;
	public String text;
	public String cityName;
}
