/*
 * Gives an object a sorted set of CrossReference evidence that can be replaced whole, added to,
 * removed from or cleared.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.CrossReference;

/**
 * The object has evidence
 */
public interface EvidenceAware {

  SortedSet<CrossReference> getEvidence();

  void setEvidence(SortedSet<CrossReference> evidence);

  void addEvidence(final CrossReference evidenceId);

  void removeEvidence(final CrossReference evidenceId);

  void removeAllEvidence();
}
