/*
 * Event category id and name; toString returns the name, which may be null.
 */
package ru.pellario.android.entity;

public class EventCategory
{
	public int id;
	public String name;

	@Override
	public String toString()
	{
		return name;
	}
}
