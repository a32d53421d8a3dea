/*
 * Hibernate entity mapped to the Web.PharmGenStatistics table, holding a category, a statistic
 * type and two counts, one for live and one for preview; the annotations sit on the getters, so
 * Hibernate reads and writes the row through these accessors.
 */
package org.dramevel.webapp.site;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.dramevel.model.AbstractBasicObject;

/**
 * Entity representing the database-backed statistics.
 *
 */
@Entity
@Table(schema = "Web", name = "PharmGenStatistics")
public class PgkbStatistic extends AbstractBasicObject {
	private String m_category;
	private PgkbStatisticType m_type;
	private int m_live;
	private int m_preview;


	@Column(name = "category")
	public String getCategory() {
		return m_category;
	}

	public void setCategory(String category) {
		m_category = category;
	}

	@Column(name = "live")
	public int getLive() {
		return m_live;
	}

	public void setLive(int live) {
		m_live = live;
	}

	@Column(name = "preview")
	public int getPreview() {
		return m_preview;
	}

	public void setPreview(int preview) {
		m_preview = preview;
	}

	/**
	 * The type column is converted by the custom Hibernate type registered as pgkbStatisticType
	 * rather than by default enum mapping.
	 */
	@Column(name = "type")
	@Type(type = "pgkbStatisticType")
	public PgkbStatisticType getType() {
		return m_type;
	}

	public void setType(PgkbStatisticType type) {
		m_type = type;
	}
}
