/*
 * Category record whose type holds one of the TYPE_ constants, or 0 when unset. The constructors
 * chain, so each sets type and optionally name. toString returns the name, which may be null.
 */
package ru.pellario.android.entity;

public class Category
{
	public static final int
		TYPE_SPECIAL = 1,
		TYPE_DELIMETER = 2,
		TYPE_EVENT = 3,
		TYPE_METRO = 4,
		TYPE_BREAKFAST = 5,
		TYPE_LUNCH = 6,
		TYPE_NEWCOMPANY = 7,
		TYPE_VOTE_APP = 8,
		TYPE_EVENTS = 9,
		TYPE_GUIDE = 10,		
		TYPE_NEAR = 11,
		TYPE_TAXI = 12,
		TYPE_CINEMA = 13;

	/**
	 * The default 0 matches none of the constants above.
	 */
	public int type = 0;

	public int id;
	public String name;
	public int count;
	public int company_count;		
	public boolean metro = false;
	public int cats_count;

	public Category() {}

	public Category(int type)
	{
		this();
		this.type = type;
	}

	public Category(int type, String name)
	{
		this(type);
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
