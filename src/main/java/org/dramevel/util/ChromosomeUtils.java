package org.dramevel.util;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.db.DbChromosome;
import org.dramevel.exception.PgkbException;

/**
 * This is intended to be a static method-only class containing Chromosome-related utils.
 *
 */
public class ChromosomeUtils {
  /**
   * Static methods only. The class is not instantiated.
   */
  private ChromosomeUtils() {
  }

  /**
   * Will lookup a Chromosome by name.
   *
   * @param session the Hibernate session
   * @param chromoName chromosome name, e.g. chr22
   * @return the matching Chromosome, or null if none is found
   * @throws org.dramevel.exception.PgkbException if more than one chromosome has the name
   */
  public static Chromosome lookupChromosomeByName(Session session, String chromoName) throws PgkbException {
    Chromosome chr = null;
    // Zero matches return null. More than one match throws.
    List rez = session.createQuery("from DbChromosome dc where dc.name=?").setParameter(0,chromoName).list();
    if (rez.size() == 1) {
      chr = (DbChromosome) rez.get(0);
    } else if (rez.size() > 1) {
      throw new PgkbException("More than one chromosome named "+chromoName);
    }
    return chr;
  }

  /**
   * Maps chromosome name to accession id. The TreeMap orders by name, so the query's displayName
   * order is lost. A repeated name keeps the last row's id.
   */
  public static Map<String, String> makeChrMap(Session session) throws PgkbException {
    // load up the chromosomes, make map
    Map<String,String> chrMap = Maps.newTreeMap();
    List results = session.createQuery("from DbChromosome chr order by chr.displayName").list();
    for (Object result : results) {
      DbChromosome chr = (DbChromosome) result;
      chrMap.put(chr.getName(), chr.getAccessionId());
    }

    return chrMap;
  }
}
