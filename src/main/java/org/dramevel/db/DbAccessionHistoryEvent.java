/*
 * Maps one history event row, with its owning accession, description and timestamp, to a
 * persistent object, and orders events through the shared history-event comparator. Approval
 * copies this object's date and description onto the live counterpart that the approval context
 * supplies, and registers that counterpart as approved.
 */
package org.dramevel.db;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.api.HistoryEvent;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.comparators.HistoryEventComparator;

/**
 * POJO for accession history events.
 */
@Entity
@Table(name = "AccessionHistoryEvents")
@AttributeOverride(name = "id", column = @Column(name = "historyEventId"))
public class DbAccessionHistoryEvent extends AbstractBasicObject implements HistoryEvent, ApprovableBasicObject
{
  private AccessionIdentifier m_parent;
  private String            m_description;
  private Date              m_date;

  /**
   * Default constructor.
   */
  public DbAccessionHistoryEvent()
  {
  }

  /**
   * The parent is declared by its interface type, so targetEntity tells the mapping to load it as
   * the read-only view entity, joined on accessionId.
   */
  @ManyToOne(targetEntity = DbAccessionIdentifier.class)
  @JoinColumn(name = "accessionId")
  public AccessionIdentifier getParent()
  {
    return m_parent;
  }

  public void setParent(AccessionIdentifier parent)
  {
    m_parent = parent;
  }

  @Override
  @Column(name = "description")
  @NotNull
  public String getDescription()
  {
    return m_description;
  }

  @Override
  public void setDescription(String description)
  {
    m_description = description;
  }

  @Override
  @Column(name = "timestamp")
  @Type(type = "preciseDate")
  @NotNull
  public Date getDate()
  {
    return m_date;
  }

  @Override
  public void setDate(Date date)
  {
    m_date = date;
  }

  @Override
  public int compareTo(HistoryEvent event)
  {
    return HistoryEventComparator.getComparator().compare(this, event);
  }


  @Override
  public HistoryEvent approve(ApprovalContext context) throws PgkbException
  {
    // When the context refuses approval, no fields are copied and the live object it already holds
    // for this event is returned unchanged.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }
    HistoryEvent liveEvent = (HistoryEvent)context.getLiveBasicObject(this, DbAccessionHistoryEvent.class);
    // The live event is registered as approved before its date and description are overwritten
    // from this pending copy.
    context.addApproved(liveEvent);
    liveEvent.setDate(getDate());
    liveEvent.setDescription(getDescription());
    return liveEvent;
  }
}
