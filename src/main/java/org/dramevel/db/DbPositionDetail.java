/*
 * Persisted detail of a variant position. It links a golden-path position and a sequence cross
 * reference, and holds a dbSNP id and a sequence offset. The approve method copies this draft into
 * its live counterpart through an ApprovalContext, which resolves the linked objects to their
 * approved forms. Ordering is left to PositionDetailComparator.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.dramevel.api.PositionDetail;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.db.reports.DbGoldenPathPosition;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.CrossReference;
import org.dramevel.util.comparators.PositionDetailComparator;

@Entity
@Table(name = "PositionDetails")
@AttributeOverride(name = "id", column = @Column(name = "positionDetailId"))
public class DbPositionDetail extends AbstractBasicObject implements ApprovableBasicObject, PositionDetail {

	private GoldenPathPosition m_position;
	private String m_dbSnpId;
	private CrossReference m_sequenceCrossReference;
	/**
	 * Starts at -1 until setSequencePosition is called.
	 */
	private long m_sequencePosition = -1L;


	@ManyToOne(
			targetEntity = DbGoldenPathPosition.class,
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}
	)
	@JoinColumn(name = "rptGpPositionId")
	@Override
	public GoldenPathPosition getPosition() {
		return m_position;
	}

	@Override
	public void setPosition(GoldenPathPosition position) {
		m_position = position;
	}

	@Column(name = "dbSnpId")
	@Override
	public String getDbSnpId() {
		return m_dbSnpId;
	}

	@Override
	public void setDbSnpId(String rsId) {
		m_dbSnpId = rsId;
	}

	@ManyToOne(
			targetEntity = CrossReference.class,
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}
	)
	@JoinColumn(name = "sequenceXrefId")
	@Override
	public CrossReference getSequenceCrossReference() {
		return m_sequenceCrossReference;
	}

	@Override
	public void setSequenceCrossReference(CrossReference xref) {
		m_sequenceCrossReference = xref;
	}

	@Column(name = "sequencePosition")
	@Override
	public long getSequencePosition() {
		return m_sequencePosition;
	}

	@Override
	public void setSequencePosition(long position) {
		m_sequencePosition = position;
	}


	@Override
	public PositionDetail approve(ApprovalContext context) throws PgkbException {

		// When the context won't approve this object, the existing live counterpart is returned
		// with nothing copied.
		if (!context.isApprovable(this)) {
			return context.getLiveBasicObject(this);
		}

		// Fetches or creates the live object of this class that will receive the draft's values.
		DbPositionDetail livePositionDetail = (DbPositionDetail) context.getLiveBasicObject(this, DbPositionDetail.class);

		// The live object is registered before the nested approvals below run, so it is already
		// recorded when they resolve related objects.
		context.addApproved(livePositionDetail);
		// Referenced objects go through the context to get their approved versions, while the
		// plain dbSNP id and offset are copied as they are.
		livePositionDetail.setPosition(context.getApprovedBasicObject(getPosition(), DbGoldenPathPosition.class));
		livePositionDetail.setDbSnpId(getDbSnpId());
		livePositionDetail.setSequencePosition(getSequencePosition());
		livePositionDetail.setSequenceCrossReference(context.getApprovedBasicObject(getSequenceCrossReference(), CrossReference.class));

		return livePositionDetail;
	}

	@Override
	public int compareTo(PositionDetail posDetail) {
		return PositionDetailComparator.getComparator().compare(this, posDetail);
	}
}
