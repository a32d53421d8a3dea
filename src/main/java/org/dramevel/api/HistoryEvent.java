/*
 * A dated text event; being comparable lets events be kept in the sorted set that HistoryAware
 * exposes.
 */
package org.dramevel.api;

import java.util.Date;

import org.dramevel.model.BasicObject;

public interface HistoryEvent extends BasicObject, Comparable<HistoryEvent> {
  // HistoryEvent
  Date getDate();
  void setDate(Date date);
  String getDescription();
  void setDescription(String description);
}
