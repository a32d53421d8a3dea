package org.dramevel.util;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.db.DbChromosome;
import org.dramevel.db.DbCytogeneticBand;
import org.dramevel.exception.PgkbException;

/**
 * Utilities for parsing chromosomes and cytogenetic bands from map locations.
 */
public class CytogeneticBandUtils {

  /**
   * Takes the leading run of digits, X and Y as the chromosome; for example, "5q12" gives "5".
   */
  private static final Pattern sf_chromPattern = Pattern.compile("^[\\dXY]+");
  /**
   * Takes everything from the first p or q to the end; for example, "5q12-q13" gives "q12-q13".
   */
  private static final Pattern sf_cytoPattern = Pattern.compile("[pq].+$");

  private CytogeneticBandUtils() {
  }

  /**
   * Loads all cytogenetic bands from the database.
   */
  public static Multimap<String, CytogeneticBand> getCytogeneticBandMap(Session session) {
    // Keys are chromosome names sorted as strings. Within a key, bands that compare equal are kept
    // only once.
    Multimap<String, CytogeneticBand> cytobandMap = TreeMultimap.create();
    List results = session.createQuery("from DbCytogeneticBand cb").list();
    for (Object result : results) {
      CytogeneticBand cytoBand = (CytogeneticBand)result;
      cytobandMap.put(cytoBand.getChromosome().getName(), cytoBand);
    }
    return cytobandMap;
  }

  /**
   * Given a cytogenetic or physical location, finds the chromosome.
   *
   * @param mapLocation An absolute location such as 5q12 or arXXXXXXXXXX.1-XXXXXXXXXX.1(Hg16)
   * @return The chromosome represented by the location.
   */
  public static DbChromosome parseChromosome(String mapLocation, Session pgkbSession) throws PgkbException {
    DbChromosome chrom = null;
    String chromId = parseChromosome(mapLocation);
    if (!StringUtils.isBlank(chromId)) {
      List results = pgkbSession
          .createQuery("from DbChromosome chr where chr.name=?")
          .setString(0, "chr" + chromId)
          .list();
      if (results.size() == 1) {
        chrom = (DbChromosome)results.get(0);
      }
    }
    return chrom;
  }

  /**
   * Parses the chromosome number from a map location string.
   *
   * @param mapLocation An absolute location such as 5q12 or arXXXXXXXXXX.1-XXXXXXXXXX.1(Hg16)
   * @return the chromosome number
   */
  public static String parseChromosome(String mapLocation) {
    String chromId = null;
    if (!StringUtils.isBlank(mapLocation)) {
      Matcher m = sf_chromPattern.matcher(mapLocation);
      if (m.find()) {
        chromId = m.group(0);
      }
    }
    return chromId;
  }

  private static DbCytogeneticBand parseCytogeneticBand(String cytoPart,
      String mapLocation, Session pgkbSession)
      throws PgkbException {
    DbCytogeneticBand cyto = null;
    if (!StringUtils.isBlank(mapLocation)) {
      // Only the first of several "|"-separated locations is used.
      String[] locations = mapLocation.split("\\|");
      String oneLocation = locations[0];
      // strip the leading chromosome number, keeping the band part
      Matcher m = sf_cytoPattern.matcher(oneLocation);
      if (m.find()) {
        oneLocation = m.group(0);
      }
      // Start takes the part before "-" and end the part after it; for example, "q12-q13" gives
      // "q12" and "q13". A location without "-" has no end band.
      String[] cytoParts = oneLocation.split("-");
      String cytoId;
      if (cytoPart.equals("start") && cytoParts.length >= 1) {
        cytoId = cytoParts[0];
      } else if (cytoPart.equals("end") && cytoParts.length >= 2) {
        cytoId = cytoParts[1];
      } else {
        return null;
      }
      Chromosome chrom = parseChromosome(mapLocation, pgkbSession);
      if (chrom == null) {
        // An unknown chromosome gives null, but a band that is missing or matches several rows
        // throws.
        return null;
      }
      List results = pgkbSession
          .createQuery("from DbCytogeneticBand chr where chr.name=? and chr.chromosome.name=?")
          .setString(0, cytoId)
          .setString(1, chrom.getName())
          .list();
      if (results.size() == 1) {
        cyto = (DbCytogeneticBand)results.get(0);
      } else {
        throw new PgkbException("Cytogenetic location not found: " + mapLocation);
      }
    }
    return cyto;
  }

  /**
   * Parses a start cytogenetic band from a map location string.
   *
   * @param mapLocation An absolute location such as 5q12 or arXXXXXXXXXX.1-XXXXXXXXXX.1(Hg16)
   * @return the start cytogenetic band
   */
  public static DbCytogeneticBand parseStartCytogeneticBand(String mapLocation, Session pgkbSession)
      throws PgkbException {
    return parseCytogeneticBand("start", mapLocation, pgkbSession);
  }

  /**
   * Parses a stop cytogenetic band from a map location string.
   *
   * @param mapLocation An absolute location such as 5q12 or arXXXXXXXXXX.1-XXXXXXXXXX.1(Hg16)
   * @return the stop cytogenetic band
   */
  public static DbCytogeneticBand parseStopCytogeneticBand(String mapLocation, Session pgkbSession)
      throws PgkbException {
    return parseCytogeneticBand("end", mapLocation, pgkbSession);
  }
}
