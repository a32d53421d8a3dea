package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

/**
 * Events can be associated or chained in sequence via preceding-event and following-event details.
 * An event can be preceded by or can precede more then one other event. For example, 2 reactions can occur
 * before or precede another reaction.  Two reactions can follow another reaction.
 */
public interface Process extends PathwayNode {

  /**
   * Both directions are held as identifier sets, so a process may have several next and several
   * previous processes.
   */
  SortedSet<AccessionIdentifier> getNextProcesses();
  void addNextProcess(AccessionIdentifier nextProcess);
  void removeNextProcess(AccessionIdentifier nextProcess);
  void removeAllNextProcesses();

  SortedSet<AccessionIdentifier> getPreviousProcesses();
  void addPreviousProcess(AccessionIdentifier previousProcess);
  void removePreviousProcess(AccessionIdentifier previousProcess);
  void removeAllPreviousProcesses();
}
