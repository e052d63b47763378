/*
 * City record with coordinates, country id, metro flag and service URLs and ids; toString returns
 * the name, empty by default.
 */
package ru.pellario.android.entity;

public class CityItem
{
	public int id;
	public String name = "";
	public double latitude;
	public double longitude;
	public int country;
	public boolean metroExist;
	public String banerStartUrl;
	public String banerBottomUrl;
	public String ruTaxiUrl;
	public int ramblerId;
	public int kinohodId;

	@Override
	public String toString()
	{
		return name;
	}
}
