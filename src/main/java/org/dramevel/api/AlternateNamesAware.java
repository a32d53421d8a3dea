/*
 * Gives an object a sorted set of AlternateName entries, with methods to add or remove one and to
 * clear them all.
 */
package org.dramevel.api;

import java.util.SortedSet;

/**
 * The object has alternate names
 */
public interface AlternateNamesAware {

  SortedSet<AlternateName> getAlternateNames();
  void addAlternateName(AlternateName alternateName);
  void removeAlternateName(AlternateName alternateName);
  void removeAllAlternateNames();
}
