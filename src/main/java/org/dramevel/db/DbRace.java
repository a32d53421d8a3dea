/*
 * Persisted racial class. It holds a free-text category name and a sorted set of OMB race values,
 * stored in the RacialClassNihAssociations collection table. Two strings are cached behind dirty
 * flags: the NIH categories text and the full text form, both built by SubjectUtils. Changing the
 * categories marks the NIH text dirty, and rebuilding that text marks the full text dirty too.
 */
package org.dramevel.db;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.OmbRace;
import org.dramevel.api.Race;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.SubjectUtils;
import org.dramevel.util.comparators.RaceComparator;

/**
 * Basic concrete implementation of {@link Race} interface.
 */
@Entity
@Table(name = "RacialClasses")
@AttributeOverride(name = "id", column = @Column(name = "RacialClassId"))
public class DbRace extends AbstractBasicObject implements Race {

	private SortedSet<OmbRace> m_ombRaces;
	private String m_nihValue;
	/**
	 * Both flags start true so the first read of either string computes it.
	 */
	private boolean m_isNihValueDirty = true;
	private String m_category;
	private boolean m_isCategoryDirty = true;
	private String m_value;


	@ElementCollection
	@JoinTable(
			name = "RacialClassNihAssociations",
			joinColumns = @JoinColumn(name = "nih_raceId")
	)
	@Column(name = "racialClassId")
	@Type(type = "ombRace")
	@Sort(type = SortType.NATURAL)
	@Override
	public SortedSet<OmbRace> getNihCategories() {
		return m_ombRaces;
	}

	/**
	 * Package-private, so the collection is replaced only from this package. It still marks the
	 * NIH text for rebuild.
	 */
	void setNihCategories(SortedSet<OmbRace> categories) {
		m_ombRaces = categories;
		m_isNihValueDirty = true;
	}

	@Override
	public void addNihCategory(OmbRace category) {
		if (category != null) {
			if (m_ombRaces == null) {
				// TreeSet keeps the values in natural order, matching the Sort mapping on the
				// getter.
				m_ombRaces = new TreeSet<>();
			}
			m_ombRaces.add(category);
			m_isNihValueDirty = true;
		}
	}

	@Override
	public void removeNihCategory(OmbRace category) {
		// A null category, or an uncreated set, leaves everything as it was.
		if (category != null && m_ombRaces != null) {
			m_ombRaces.remove(category);
			m_isNihValueDirty = true;
		}
	}

	@Override
	public void removeAllNihCategories() {
		if (m_ombRaces != null) {
			m_ombRaces.clear();
			m_isNihValueDirty = true;
		}
	}

	@Column(name = "racialClassName")
	@Override
	public String getCategory() {
		return m_category;
	}

	@Override
	public void setCategory(String category) {
		m_category = category;
		m_isCategoryDirty = true;
	}

	@Transient
	@Override
	public String getNihCategoriesString() {
		// Rebuilds from the current set and then marks the category flag dirty as well.
		if (m_isNihValueDirty) {
			m_nihValue = SubjectUtils.getRaceNihCategoriesString(m_ombRaces);
			m_isNihValueDirty = false;
			// The cached toString value depends on the NIH categories as well.
			m_isCategoryDirty = true;
		}
		return m_nihValue;
	}

	@Override
	public String toString() {
		// Rebuilds when either flag is set, but clears only the category flag. The NIH flag is
		// cleared only by getNihCategoriesString.
		if (m_isNihValueDirty || m_isCategoryDirty) {
			m_value = SubjectUtils.getRaceString(this);
			m_isCategoryDirty = false;
		}
		return m_value;
	}

	@Override
	public int compareTo(Object o) {
		// A new RaceComparator is created on every call, and the argument is typed Object.
		return new RaceComparator().compare(this, o);
	}
}
