/*
 * Keeps two sorted sets of accession identifiers for a pathway node: the processes that follow it
 * and the processes that precede it. Each set is mapped through its own join table and sorted by
 * natural order. The add methods create a TreeSet on the first non-null argument. The remove and
 * clear methods do nothing while a set is still null, so either getter can return null.
 * approveProcess copies both collections from a preview process to a live one.
 */
package org.dramevel.db.pathway;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.pathway.Process;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * This class represents a process object, a pathway node that is linked to the processes that come before and after
 * it.
 *
 */
@MappedSuperclass
public abstract class DbProcess extends DbPathwayNode implements Process {

  /**
   * Stays null until addNextProcess or setNextProcesses assigns it, and is replaced rather than
   * copied by the setter.
   */
  private SortedSet<AccessionIdentifier> m_nextProcesses;
  private SortedSet<AccessionIdentifier> m_previousProcesses;


  DbProcess(ObjectType objType) {
    super(objType);
  }

  /**
   * Cascade covers only merge and refresh, so linked identifiers follow this node on merge and
   * refresh but are not persisted or deleted with it.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class,
          cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
          name = "PwyNextProcessAssoc",
          joinColumns = @JoinColumn(name = "thisAccessionId"),
          inverseJoinColumns = @JoinColumn(name = "nextAccessionId")
  )
  @Sort(type = SortType.NATURAL)

  public SortedSet<AccessionIdentifier> getNextProcesses() {
    return m_nextProcesses;
  }

  /**
   * Package-private setter that lets the getter-based mapping assign the loaded set directly.
   */
  void setNextProcesses(SortedSet<AccessionIdentifier> processes) {
    m_nextProcesses = processes;
  }


  @Override
  public void addNextProcess(AccessionIdentifier process) {
    // A null argument is ignored, so no set is created for it.
    if (process != null) {
      if (m_nextProcesses == null) {
        m_nextProcesses = Sets.newTreeSet();
      }
      m_nextProcesses.add(process);
    }
  }


  @Override
  public void removeNextProcess(AccessionIdentifier process) {
    if (m_nextProcesses != null && process != null) {
      m_nextProcesses.remove(process);
    }
  }

  @Override
  public void removeAllNextProcesses() {
    if (m_nextProcesses != null) {
      m_nextProcesses.clear();
    }
  }


  /**
   * Same mapping pattern as the next processes, but the rows go to a separate join table with a
   * prevAccessionId column.
   */
  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class,
          cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
          name = "PwyPrevProcessAssoc",
          joinColumns = @JoinColumn(name = "thisAccessionId"),
          inverseJoinColumns = @JoinColumn(name = "prevAccessionId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getPreviousProcesses() {
    return m_previousProcesses;
  }

  void setPreviousProcesses(SortedSet<AccessionIdentifier> processes) {
    m_previousProcesses = processes;
  }


  @Override
  public void addPreviousProcess(AccessionIdentifier process) {
    if (process != null) {
      if (m_previousProcesses == null) {
        m_previousProcesses = Sets.newTreeSet();
      }
      m_previousProcesses.add(process);
    }
  }


  @Override
  public void removePreviousProcess(AccessionIdentifier process) {
    if (m_previousProcesses != null && process != null) {
      m_previousProcesses.remove(process);
    }
  }


  @Override
  public void removeAllPreviousProcesses() {
    if (m_previousProcesses != null) {
      m_previousProcesses.clear();
    }
  }


  @SuppressWarnings("unchecked")
  protected void approveProcess(ApprovalContext ctx, Process previewObj, Process liveObj) throws PgkbException {
    // Each direction is handed to ApproveUtils by a string name plus its element type, one call
    // per collection.
    ApproveUtils.approveAccessionObjectCollection(ctx, previewObj, liveObj, "NextProcesses", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(ctx, previewObj, liveObj, "PreviousProcesses", AccessionIdentifier.class);
  }

}
