/*
 * Banner address and timeout; toString gives the address, empty by default.
 */
package ru.pellario.android.entity;

public class Banner
{
	public String url = "";
	public int timeout;

	@Override
	public String toString()
	{
		return url;
	}
}
