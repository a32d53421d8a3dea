/*
 * Orders Race values by the case-insensitive text of their toString, so "asian" and "Asian" tie.
 * getComparator returns a single shared instance. Nulls sort first, and a non-Race argument is
 * logged and placed first or last according to its position.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Race;
import org.slf4j.LoggerFactory;

public class RaceComparator implements Comparator
{
	private static final Comparator sf_comparator = new RaceComparator();

	public static Comparator getComparator()
	{
		return sf_comparator;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;

		if (o1 == null)
			return -1;

		if (o2 == null)
			return 1;

		Race obj1;
		try
		{
			obj1 = (Race)o1;
		}
		catch (ClassCastException ex)
		{
			LoggerFactory.getLogger(RaceComparator.class).warn("o1 not a Race, it's a " + o1.getClass().getName());
			return -1;
		}
		Race obj2;
		try
		{
			obj2 = (Race)o2;
		}
		catch (ClassCastException ex)
		{
			LoggerFactory.getLogger(RaceComparator.class).warn("o2 not a Race, it's a " + o2.getClass().getName());
			return 1;
		}

		int rez;

		rez = obj1.toString().compareToIgnoreCase(obj2.toString());

		return rez;
	}
}
