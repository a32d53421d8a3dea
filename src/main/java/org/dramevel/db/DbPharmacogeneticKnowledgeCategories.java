/*
 * Embeddable set of three knowledge-category flags: clinical outcome, pharmacodynamic and
 * pharmacokinetic. Each flag maps to a boolean column. Flags can be set singly by enum, merged
 * from another set, or cleared. Two sets are equal when all three flags match, whatever their
 * implementation class.
 */
package org.dramevel.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;

@Embeddable
@Access(value = AccessType.PROPERTY)
public class DbPharmacogeneticKnowledgeCategories implements PharmacogeneticKnowledgeCategories {

	private boolean m_isCo;
	private boolean m_isPd;
	private boolean m_isPk;


	@Column(name = "isCo")
	@Override
	public boolean isClinicalOutcome() {
		return m_isCo;
	}

	@Override
	public void setClinicalOutcome(boolean isCo) {
		m_isCo = isCo;
	}

	@Column(name = "isPd")
	@Override
	public boolean isPharmacodynamic() {
		return m_isPd;
	}

	@Override
	public void setPharmacodynamic(boolean isPd) {
		m_isPd = isPd;
	}

	@Column(name = "isPk")
	@Override
	public boolean isPharmacokinetic() {
		return m_isPk;
	}

	@Override
	public void setPharmacokinetic(boolean isPk) {
		m_isPk = isPk;
	}

	@Override
	public void addCategory(KnowledgeCategory cat) {
		// A null category throws NullPointerException at the switch. Enum values not listed fall
		// to default and change nothing.
		switch (cat) {
			case CLINICAL_OUTCOME:
				m_isCo = true;
				break;
			case PHARMACODYNAMICS:
				m_isPd = true;
				break;
			case PHARMACOKINETICS:
				m_isPk = true;
				break;
			default:
		}
	}

	@Override
	public void addCategories(PharmacogeneticKnowledgeCategories cats) {
		// Works as a union: it only sets flags and never clears them. For example, {Pk} merged
		// with {Co, Pk} gives {Co, Pk}. A null argument leaves this set unchanged.
		if (cats != null) {
			if (cats.isClinicalOutcome()) {
				m_isCo = true;
			}
			if (cats.isPharmacodynamic()) {
				m_isPd = true;
			}
			if (cats.isPharmacokinetic()) {
				m_isPk = true;
			}
		}
	}

	@Override
	public void removeCategory(KnowledgeCategory cat) {
		// Mirrors addCategory, clearing a single flag. Null throws, and unlisted values are
		// ignored.
		switch (cat) {
			case CLINICAL_OUTCOME:
				m_isCo = false;
				break;
			case PHARMACODYNAMICS:
				m_isPd = false;
				break;
			case PHARMACOKINETICS:
				m_isPk = false;
				break;
			default:
		}
	}

	@Override
	public void removeAllCategories() {
		m_isCo = false;
		m_isPd = false;
		m_isPk = false;
	}

	@Transient
	@Override
	public boolean isEmpty() {
		// True only when all three flags are false, for example after removeAllCategories.
		return !m_isCo && !m_isPd && !m_isPk;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof PharmacogeneticKnowledgeCategories) {
			PharmacogeneticKnowledgeCategories cat = (PharmacogeneticKnowledgeCategories)obj;
			return new EqualsBuilder()
					.append(isClinicalOutcome(), cat.isClinicalOutcome())
					.append(isPharmacodynamic(), cat.isPharmacodynamic())
					.append(isPharmacokinetic(), cat.isPharmacokinetic())
					.isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same three getters as equals, so equal sets hash alike.
		return new HashCodeBuilder(101, 103)
				.append(isClinicalOutcome())
				.append(isPharmacodynamic())
				.append(isPharmacokinetic())
				.toHashCode();
	}
}
