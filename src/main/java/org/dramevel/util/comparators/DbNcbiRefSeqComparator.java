/*
 * Orders RefSeq records by transcript, then chromosome start, then feature type rank, then
 * chromosome stop.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.dramevel.dictionary.gene.db.DbNcbiRefSeq;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares DbNcbiRefSeq objects.
 *
 */
public class DbNcbiRefSeqComparator implements Comparator<DbNcbiRefSeq> {
  private static final Comparator<DbNcbiRefSeq> sf_comparator = new DbNcbiRefSeqComparator();

  public static Comparator<DbNcbiRefSeq> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(DbNcbiRefSeq obj1, DbNcbiRefSeq obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    String transcript1 = obj1.getTranscript();
    long start1 = obj1.getChromosomeStart();
    long stop1 = obj1.getChromosomeStop();
    String transcript2 = obj2.getTranscript();
    long start2 = obj2.getChromosomeStart();
    long stop2 = obj2.getChromosomeStop();

    int rez = 0;
    // A missing transcript sorts first: if only obj2 has one the result is -1, and if only obj1
    // has one it is 1.
    if (transcript1 != null && transcript2 != null) {
      rez = transcript1.compareTo(transcript2);
      if (rez != 0) {
        return rez;
      }
    } else if (transcript1 != null) {
      return 1;
    } else if (transcript2 != null) {
      return -1;
    }

    rez = ComparatorUtils.compare(start1, start2);
    if (rez != 0) {
      return rez;
    }

    // Type rank applies only between equal starts, e.g. a GENE (1) and a CDS (4) record at the
    // same start put the GENE first.
    if (!obj1.getFeatureType().equals(obj2.getFeatureType())) {
      rez = ComparatorUtils.compare(s_typeOrder.get(obj1.getFeatureType()), s_typeOrder.get(obj2.getFeatureType()));
      if (rez != 0) {
        return rez;
      }
    }
    rez = ComparatorUtils.compare(stop1, stop2);
    if (rez != 0) {
      return rez;
    }
    return 0;
  }

  /**
   * Rank for each known feature type string, read by compare; the static block below fills it once
   * when the class loads.
   */
  private static Map<String,Integer> s_typeOrder = new HashMap<String,Integer>();
  static {
    s_typeOrder.put("GENE", 1);
    s_typeOrder.put("MRNA", 2);
    s_typeOrder.put("UTR", 3);
    s_typeOrder.put("CDS", 4);
    s_typeOrder.put("PSEUDO", 5);
  }
}
