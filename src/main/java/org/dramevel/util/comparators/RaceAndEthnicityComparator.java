/*
 * Orders RaceAndEthnicity values by race and then by ethnicity, with ComparatorUtils comparing
 * each field. Nulls sort first. An argument of another type is logged as a warning and then placed
 * first when it is the first argument, or last when it is the second, instead of throwing.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.RaceAndEthnicity;
import org.dramevel.util.ComparatorUtils;
import org.slf4j.LoggerFactory;

public class RaceAndEthnicityComparator implements Comparator
{
	@Override
	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;

		if (o1 == null)
			return -1;

		if (o2 == null)
			return 1;

		RaceAndEthnicity obj1;
		try
		{
			obj1 = (RaceAndEthnicity)o1;
		}
		catch (ClassCastException ex)
		{
			LoggerFactory.getLogger(RaceAndEthnicityComparator.class).warn("o1 not a RaceAndEthnicity, it's a " + o1.getClass().getName());
			return -1;
		}
		RaceAndEthnicity obj2;
		try
		{
			obj2 = (RaceAndEthnicity)o2;
		}
		catch (ClassCastException ex)
		{
			LoggerFactory.getLogger(RaceAndEthnicityComparator.class).warn("o2 not a RaceAndEthnicity, it's a " + o2.getClass().getName());
			return 1;
		}

		int rez;

		// Ethnicity is consulted only when the races tie.
		rez = ComparatorUtils.compare(obj1.getRace(), obj2.getRace());
		if (rez != 0)
			return rez;

		rez = ComparatorUtils.compare(obj1.getEthnicity(), obj2.getEthnicity());
		if (rez != 0)
			return rez;

		return rez;
	}
}
