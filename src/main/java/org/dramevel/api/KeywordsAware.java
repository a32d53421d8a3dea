/*
 * Gives an object a sorted set of keyword strings, with add, remove and clear-all.
 */
package org.dramevel.api;

import java.util.SortedSet;

public interface KeywordsAware {
  SortedSet<String> getKeywords();
  void addKeyword(String keyword);
  void removeKeyword(String keyword);
  void removeAllKeywords();
}
