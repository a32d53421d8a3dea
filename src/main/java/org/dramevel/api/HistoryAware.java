/*
 * Gives an object a sorted history of events, with single add, single remove and clear-all
 * operations.
 */
package org.dramevel.api;

import java.util.SortedSet;

public interface HistoryAware {
  SortedSet<HistoryEvent> getHistory();
  void addHistory(HistoryEvent history);
  void removeHistory(HistoryEvent history);
  void removeAllHistory();
}
