/*
 * Pairs a race with an ethnicity under a parent study group. Its text form comes from SubjectUtils
 * and is cached until setRace or setEthnicity marks it dirty. Ordering is left to
 * RaceAndEthnicityComparator.
 */
package org.dramevel.db;

import org.dramevel.api.Ethnicity;
import org.dramevel.api.Race;
import org.dramevel.api.RaceAndEthnicity;
import org.dramevel.api.StudyGroup;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.SubjectUtils;
import org.dramevel.util.comparators.RaceAndEthnicityComparator;

/**
 * Basic concrete implementation of {@link RaceAndEthnicity} interface.
 */
public class DbRaceAndEthnicity extends AbstractBasicObject implements RaceAndEthnicity {

	private StudyGroup m_parent;
	private Race m_race;
	private Ethnicity m_ethnicity;
	private String m_value;
	/**
	 * Starts true so the first toString builds the value.
	 */
	private boolean m_isValueDirty = true;


	public StudyGroup getParent() {
		return m_parent;
	}

	/**
	 * Protected, so only subclasses and classes in this package can attach the parent group.
	 */
	protected void setParent(StudyGroup group) {
		m_parent = group;
	}

	@Override
	public Race getRace() {
		return m_race;
	}

	@Override
	public void setRace(Race race) {
		m_race = race;
		m_isValueDirty = true;
	}

	@Override
	public Ethnicity getEthnicity() {
		return m_ethnicity;
	}

	@Override
	public void setEthnicity(Ethnicity ethnicity) {
		m_ethnicity = ethnicity;
		m_isValueDirty = true;
	}


	@Override
	public String toString() {
		// The cached text is reused until a setter marks it dirty. Changes made inside the race or
		// ethnicity objects themselves do not set the flag.
		if (m_isValueDirty) {
			m_value = SubjectUtils.getRaceAndEthnicityString(m_race, m_ethnicity);
			m_isValueDirty = false;
		}
		return m_value;
	}

	@Override
	public int compareTo(Object obj) {
		// The identity check returns 0 without creating a comparator.
		if (this == obj) {
			return 0;
		}
		return (new RaceAndEthnicityComparator()).compare(this, obj);
	}
}
