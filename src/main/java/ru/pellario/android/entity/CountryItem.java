/*
 * Country record with id, name and phone prefix; toString gives the name.
 */
package ru.pellario.android.entity;

public class CountryItem
{
	public int id;
	public String name = "";
	public String phonePrefix = "";

	@Override
	public String toString()
	{
		return name;
	}
}
