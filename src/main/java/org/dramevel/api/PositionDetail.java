/*
 * Ties a genomic position to a dbSNP identifier and to a spot within a referenced sequence, given
 * as a cross-reference plus a numeric offset. Instances are comparable, so they can be ordered in
 * sorted sets.
 */
package org.dramevel.api;

import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.model.BasicObject;
import org.dramevel.model.CrossReference;

/**
 * Container for data about a specific genetic position.
 */
public interface PositionDetail extends BasicObject, Comparable<PositionDetail> {

  GoldenPathPosition getPosition();

  void setPosition(GoldenPathPosition position);

  String getDbSnpId();

  void setDbSnpId(String dbSnpId);

  CrossReference getSequenceCrossReference();

  void setSequenceCrossReference(CrossReference crossReference);

  long getSequencePosition();

  void setSequencePosition(long sequencePosition);

}
