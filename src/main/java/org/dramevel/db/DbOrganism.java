/*
 * Embeddable organism made of a type, a species classification and an optional strain, stored as
 * columns of the owning entity. Its text form is cached and rebuilt only after a setter has marked
 * it dirty. New instances default to human and Homo sapiens.
 */
package org.dramevel.db;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.dramevel.api.Organism;
import org.dramevel.api.OrganismClassification;
import org.dramevel.api.OrganismType;

@Embeddable
public class DbOrganism implements Organism {

	private OrganismType m_type = OrganismType.HUMAN;
	private OrganismClassification m_classificationEnum = OrganismClassification.HOMO_SAPIENS;
	private String m_strain;

	private String m_string;
	/**
	 * Starts true so the first toString builds the string. Each setter sets it back to true.
	 */
	private boolean m_isStringDirty = true;


	@Type(
			type = "organismType"
	)
	@Column(name = "organismTypeId")
	@Override
	public OrganismType getType() {
		return m_type;
	}

	@Override
	public void setType(OrganismType organism) {
		m_type = organism;
		m_isStringDirty = true;
	}

	@Type(
			type = "organismClass"
	)
	@Column(name = "organismSpeciesId")
	@Override
	public OrganismClassification getClassification() {
		return m_classificationEnum;
	}

	@Override
	public void setClassification(OrganismClassification classification) {
		m_classificationEnum = classification;
		m_isStringDirty = true;
	}

	@Column(name = "strain")
	@Override
	public String getStrain() {
		return m_strain;
	}

	@Override
	public void setStrain(String strain) {
		m_strain = strain;
		m_isStringDirty = true;
	}


	@Override
	public String toString() {

		if (m_isStringDirty) {

			// Relies on a non-null type, because its toString is called unconditionally.
			StringBuilder sb = new StringBuilder(20)
					.append(m_type.toString());

			// The suffix appears when classification is non-null or strain is non-empty. For
			// example, type T, classification C and strain "x" give "T (C/x)"; an empty strain
			// gives "T (C)".
			if (m_classificationEnum != null || StringUtils.isNotEmpty(m_strain)) {

				// type followed by "(classification/strain)"
				sb.append(" (");
				if (m_classificationEnum != null) {
					sb.append(m_classificationEnum.toString());
				}
				if (StringUtils.isNotEmpty(m_strain)) {
					if (m_classificationEnum != null) {
						sb.append("/");
					}
					sb.append(m_strain);
				}
				sb.append(")");
			}
			// The cached result is reused until one of the three setters runs again.
			m_string = sb.toString();
			m_isStringDirty = false;
		}
		return m_string;
	}
}
