/*
 * Builds display text for race and ethnicity values and tests a subject's cross references for one
 * resource. Every member is static, and the text methods fall back to the shared "Not specified"
 * constant when no category is known, so the race/ethnicity method can spot an unspecified
 * ethnicity and drop it.
 */
package org.dramevel.util;

import java.util.Iterator;
import java.util.SortedSet;

import org.dramevel.api.Ethnicity;
import org.dramevel.api.OmbEthnicity;
import org.dramevel.api.OmbRace;
import org.dramevel.api.Race;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.CrossReferencesAware;

/**
 * Helpful methods for subject models.
 *
 */
public class SubjectUtils
{
	public static final String RACE_AND_ETHNICITY_NOT_SPECIFIED = "Not specified";


	/**
	 * Private so the class is used only through its static methods.
	 */
	private SubjectUtils()
	{
	}

	/**
	 * Joins the categories in the set's sorted order with ", ", so {A, B} gives "A, B"; each
	 * element must be an OmbRace or the cast throws ClassCastException, and an empty set gives
	 * "Not specified".
	 */
	public static String getRaceNihCategoriesString(SortedSet nihCategories)
	{
		Iterator it = nihCategories.iterator();
		if (it.hasNext())
		{
			StringBuilder buf = new StringBuilder();
			OmbRace raceEnum = (OmbRace)it.next();
			buf.append(raceEnum.toString());
			while (it.hasNext())
			{
				raceEnum = (OmbRace)it.next();
				buf.append(", ").append(raceEnum.toString());
			}
			return buf.toString();
		}
		return RACE_AND_ETHNICITY_NOT_SPECIFIED;
	}

	/**
	 * Get a string representation for a race.
	 * @param race
	 */
	public static String getRaceString(Race race)
	{
		StringBuilder buf = new StringBuilder(race.getNihCategoriesString());
		String category = race.getCategory();
		if (category != null)
			buf.append(" (").append(category).append(")");
		return buf.toString();
	}

	/**
	 * Get a string representation for an ethnicity.
	 * @param ethnicity
	 */
	public static String getEthnicityString(Ethnicity ethnicity)
	{
		StringBuilder buf = new StringBuilder(20);
		OmbEthnicity nihCategory = ethnicity.getNihCategory();
		String category = ethnicity.getCategory();
		// UNKNOWN is treated like a missing category, so the text becomes "Not specified", with
		// the free-text category added unless it is itself "unknown" in any letter case.
		if (nihCategory != null && nihCategory != OmbEthnicity.UNKNOWN)
		{
			buf.append(nihCategory.toString());
			if (category != null)
				buf.append(" (").append(category).append(")");
		}
		else
		{
			buf.append(RACE_AND_ETHNICITY_NOT_SPECIFIED);
			if (category != null && !category.equalsIgnoreCase("unknown"))
				buf.append(" (").append(category).append(")");
		}
		return buf.toString();
	}

	/**
	 * Get a string representation for a race/ethnicity combination.
	 * @param race
	 * @param ethnicity
	 */
	public static String getRaceAndEthnicityString(Race race, Ethnicity ethnicity)
	{
		StringBuilder buf = new StringBuilder();
		if (race != null)
		{
			buf.append(race.toString());
		}
		else
		{
			buf.append(RACE_AND_ETHNICITY_NOT_SPECIFIED);
		}
		if (ethnicity != null)
		{
			String eth = ethnicity.toString();
			// Skips an ethnicity whose text is "unknown" or "Not specified" in any case, so the
			// result is "Race" rather than "Race/Not specified".
			if (!eth.equalsIgnoreCase("unknown") && !eth.equalsIgnoreCase(RACE_AND_ETHNICITY_NOT_SPECIFIED))
			{
				buf.append("/").append(eth);
			}
		}
		return buf.toString();
	}

	/**
	 * Determine if this subject is from Coriell.
	 * @param subj
	 */
	public static boolean isFromCoriell(CrossReferencesAware subj)
	{
		// A null cross-reference collection counts as no match; the loop returns true on the first
		// reference whose resource matches.
		if (subj.getCrossReferences() != null)
		{
			for (CrossReference xRef : subj.getCrossReferences())
			{
				if (xRef.getResource() == CrossReferenceResource.CORIELL_SUBJECT)
					return true;
			}
		}
		return false;
	}

	/**
	 * Determine if this subject has a SOPHIE_SUBJECT cross reference.
	 * @param subj
	 */
	public static boolean isFromSophie(CrossReferencesAware subj)
	{
		// Same scan as the Coriell check, but for SOPHIE_SUBJECT.
		if (subj.getCrossReferences() != null)
		{
			for (CrossReference xRef : subj.getCrossReferences())
			{
				if (xRef.getResource() == CrossReferenceResource.SOPHIE_SUBJECT)
					return true;
			}
		}
		return false;
	}

}
