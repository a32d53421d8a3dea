/*
 * Adds participant editing to BasicInteraction, which offers only a getter for participants.
 */
package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;

public interface Interaction extends BasicInteraction {

  void setParticipants(SortedSet<AccessionIdentifier> participants);
  void addParticipant(AccessionIdentifier participant);
  void removeParticipant(AccessionIdentifier participant);
  /**
   * Clearing participants may throw PgkbException, unlike the other edits.
   */
  void removeAllParticipants() throws PgkbException;
}
