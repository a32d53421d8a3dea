/*
 * Orders dosing-guideline annotations by type, sources, drug targets, gene targets and
 * last-updated value. Targets are split into drug and gene groups so that drugs are compared
 * before genes.
 */
package org.dramevel.util.comparators;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.SortedSet;

import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares Dosing Guideline objects.
 *
 */
public class DosingGuidelineComparator implements Comparator<DataAnnotation> {
  private static final Comparator<DataAnnotation> sf_comparator = new DosingGuidelineComparator();

  public static Comparator<DataAnnotation> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(DataAnnotation obj1, DataAnnotation obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    int rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compareCollection(obj1.getSources(), obj2.getSources());
    if (rez != 0) {
      return rez;
    }

    // Tree sets sort each group by the identifiers' natural ordering, so the order of the target
    // list does not matter and entries that compare equal collapse into one.
    SortedSet<AccessionIdentifier> drugs1 = Sets.newTreeSet();
    SortedSet<AccessionIdentifier> genes1 = Sets.newTreeSet();
    SortedSet<AccessionIdentifier> drugs2 = Sets.newTreeSet();
    SortedSet<AccessionIdentifier> genes2 = Sets.newTreeSet();
    // Targets of other object types fall into neither set and play no part in the result.
    for (AccessionIdentifier accId : obj1.getTargets()) {
      if (accId.getObjectType() == ObjectType.DRUG) {
        drugs1.add(accId);
      }
      if (accId.getObjectType() == ObjectType.GENE) {
        genes1.add(accId);
      }
    }
    for (AccessionIdentifier accId : obj2.getTargets()) {
      if (accId.getObjectType() == ObjectType.DRUG) {
        drugs2.add(accId);
      }
      if (accId.getObjectType() == ObjectType.GENE) {
        genes2.add(accId);
      }
    }
    // E.g. with the same type and sources but different drugs, the drug sets decide before the
    // genes are looked at.
    rez = ComparatorUtils.compareCollection(drugs1, drugs2);
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compareCollection(genes1, genes2);
    if (rez != 0) {
      return rez;
    }

    rez = ComparatorUtils.compare(obj1.getLastUpdated(), obj2.getLastUpdated());
    if (rez != 0) {
      return rez;
    }
    return 0;
  }
}
