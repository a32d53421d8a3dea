package org.dramevel.webapp.services;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns information about a DrameVel object.
 */
public class DrameVelItem {

  private static final Logger sf_logger = LoggerFactory.getLogger(DrameVelItem.class);

  /**
   * Returns the name, generic names and trade names for drug items.
   *
   * @param accId   the Accession ID to search for
   */
  public Map searchDrug(String accId) {

    Map<String, Object> retval = Maps.newHashMap();
    retval.put("searchTerm", accId);

    WebUtils.logWebService("[Drug] " + accId);

    Session session = null;
    try {
      session = HibernateUtils.getSession();
      Drug drug = (Drug)session.get(DbDrug.class, accId);

      if (drug == null) {
        retval.put("error", "No matches for '" + accId + "'");
        sf_logger.warn("No such drug: " + accId);
      } else {
        Set<String> genericNames = Sets.newHashSet();
        Set<String> tradeNames = Sets.newHashSet();

        for (AlternateName altName : drug.getAlternateNames()) {
          if (altName.isValid()) {
            if (altName.getType() == AlternateNameType.TRADE) {
              tradeNames.add(altName.getName());
            } else if (altName.getType() == AlternateNameType.GENERIC) {
              genericNames.add(altName.getName());
            }
          }
        }

        retval.put("drugName", drug.getName());
        if (genericNames.size() != 0) {
          retval.put("drugGenericNames", genericNames);
        }
        if (tradeNames.size() != 0) {
          retval.put("drugTradeNames", tradeNames);
        }
      }
    } catch (Exception ex) {
      sf_logger.error(ex.getMessage(), ex);
      retval.put("error", "Error looking up '" + accId + "'");
    } finally {
      HibernateUtils.close(session);
    }

    return retval;
  }

  /**
   * Returns the name and alternate names of a disease item.
   *
   * @param accId   the Accession ID to search for
   */
  public Map searchDisease(String accId) {

    Map<String, Object> retval = Maps.newHashMap();
    retval.put("searchTerm", accId);

    WebUtils.logWebService("[Disease] " + accId);

    Session session = null;
    try {
      session = HibernateUtils.getSession();
      Disease disease = (Disease)session.get(DbDisease.class, accId);
      if (disease == null) {
        retval.put("error", "No matches for '" + accId + "'");
        sf_logger.warn("No such disease: " + accId);
      } else {
        SortedSet<String> alternateNames = Sets.newTreeSet();

        for (AlternateName altName : disease.getAlternateNames()) {
          if (altName.isValid()) {
            alternateNames.add(altName.getName());
          }
        }

        retval.put("diseaseName", disease.getName());
        if (alternateNames.size() != 0) {
          retval.put("diseaseAlternateNames", alternateNames);
        }
      }
    } catch (Exception ex) {
      sf_logger.error(ex.getMessage(), ex);
      retval.put("error", "Error looking up '" + accId + "'");
    } finally {
      HibernateUtils.close(session);
    }

    return retval;
  }

  /**
   * Publication lookup is no longer supported; always returns an error entry.
   *
   * @param accId   the Accession ID to search for
   */
  public Map searchPublication(String accId) {

    Map<String, Object> retval = Maps.newHashMap();
    retval.put("searchTerm", accId);

    WebUtils.logWebService("[Publication] " + accId);

    retval.put("error", "No longer supporting lookup by Publication Acc ID.");

    return retval;
  }

  /**
   * Returns a structured information about the gene including:
   *
   * <ul>
   *   <li>searchTerm - the search term entered</li>
   *   <li>geneName - The name of the gene</li>
   *   <li>geneAlternateNames - alternate names</li>
   *   <li>geneSymbol - the symbol for the gene</li>
   *   <li>geneAlternateSymbols - alternate symbols</li>
   *   <li>geneCytogeneticLocation - the location of the gene on the cytogenetic band</li>
   * </ul>
   *
   * @param accId String
   * @return Map
   */
  public Map searchGene(String accId) {

    Map<String, Object> retval = Maps.newHashMap();
    retval.put("searchTerm", accId);

    WebUtils.logWebService("[Gene] " + accId);

    Session session = null;
    try {
      session = HibernateUtils.getSession();
      // Retrieve the gene
      Gene gene = (Gene)session.get(DbGene.class, accId);
      if (gene == null) {
        retval.put("error", "No matches for '" + accId + "'");
        sf_logger.warn("No such gene: " + accId);
      } else {
        SortedSet<String> alternateNames = Sets.newTreeSet();
        SortedSet<String> alternateSymbols = Sets.newTreeSet();

        for (AlternateName altName : gene.getAlternateNames()) {
          if (!altName.isValid()) {
            continue;
          }

          switch(altName.getType()) {
            case SYMBOL:
              alternateSymbols.add(altName.getName());
              break;
            case SYNONYM:
              alternateNames.add(altName.getName());
              break;
            default:
              break;
          }
        }

        retval.put("geneName", gene.getName());
        if (alternateNames.size() != 0) {
          retval.put("geneAlternateNames", alternateNames);
        }

        retval.put("geneSymbol", gene.getSymbol());
        if (alternateSymbols.size() != 0) {
          retval.put("geneAlternateSymbols", alternateSymbols);
        }

        if (gene.getCytogeneticBand() != null) {
          retval.put("geneCytogeneticLocation",
            gene.getChromosome().getName() + ":" + gene.getCytogeneticBand().getName());
        }
      }
    } catch (Exception ex) {
      sf_logger.error(ex.getMessage(), ex);
      retval.put("error", "Error looking up '" + accId + "'");
    } finally {
      HibernateUtils.close(session);
    }

    return retval;
  }


  /**
   * Variant search is no longer supported; always returns an error entry.
   *
   * @param chromosome The chromosome in which to search for a variant
   * @param gpposition The genomic position on the given chromosome
   * @return Map with the keys searchTerm (in chrom:position format) and error
   */
  public Map searchVariant(String chromosome, long gpposition) {
    WebUtils.logWebService("[Variant] " + chromosome + ":" + gpposition);

    Map<String, Object> retval = Maps.newHashMap();
    retval.put("searchTerm", chromosome + ":" + gpposition);
    retval.put("error", "Search no longer supported");

    return retval;
  }

}
