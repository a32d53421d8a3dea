package org.dramevel.dictionary.gene;

import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.gene.db.DbHgnc;
import org.dramevel.dictionary.gene.db.DbNcbiRefSeq;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.AlternateNameUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the gene dictionary that work on NCBI and HGNC gene data.
 */
public class NcbiUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(NcbiUtils.class);
  /** Feature types of the transcript (mRNA) rows of the NCBI RefSeq gene feature file. */
  private static final List<String> sf_mrnaFeatureTypes = Arrays.asList("RNA", "MRNA");

  private NcbiUtils() {
  }

  /**
   * Tells whether a gene with exactly this symbol exists in the given DrameVel database.
   */
  public static boolean geneSymbolExistsInPgkb(Session session, String symbol) {
    if (symbol == null) {
      return false;
    }
    Number count = (Number)session.createQuery("select count(*) from DbGene g where g.symbol=?")
        .setParameter(0, symbol)
        .uniqueResult();
    return count != null && count.longValue() > 0;
  }

  /**
   * Merges an HGNC record into a DrameVel gene: the gene takes the HGNC approved symbol and name,
   * its old symbol and the HGNC previous symbols become SYMBOL alternate names, the HGNC aliases
   * become SYNONYM alternate names and the HGNC id is added as a cross reference. Nothing is
   * committed. With no gene or no HGNC record there is nothing to merge and the gene is returned
   * unchanged.
   *
   * @return the gene
   */
  public static Gene mergeGenes(Session session, Gene gene, DbHgnc hgnc) throws PgkbException {
    if (gene == null || hgnc == null) {
      sf_logger.warn("Nothing to merge for gene " + gene + " and HGNC record " + hgnc);
      return gene;
    }
    String oldSymbol = gene.getSymbol();
    if (hgnc.getApprovedSymbol() != null && !hgnc.getApprovedSymbol().equals(oldSymbol)) {
      gene.setSymbol(hgnc.getApprovedSymbol());
      addAltName(session, gene, oldSymbol, AlternateNameType.SYMBOL);
    }
    if (hgnc.getApprovedName() != null) {
      gene.setName(hgnc.getApprovedName());
    }
    for (String symbol : hgnc.getPreviousSymbols()) {
      addAltName(session, gene, symbol, AlternateNameType.SYMBOL);
    }
    for (String alias : hgnc.getAliases()) {
      addAltName(session, gene, alias, AlternateNameType.SYNONYM);
    }
    if (hgnc.getHgncId() != null) {
      CrossReferenceUtils.addXref(session, gene, CrossReferenceResource.HGNC, hgnc.getHgncId().toString());
    }
    session.saveOrUpdate(gene);
    return gene;
  }

  private static void addAltName(Session session, Gene gene, String name, AlternateNameType type)
      throws PgkbException {
    if (name != null && name.trim().length() > 0 && !name.equals(gene.getSymbol())
        && !AlternateNameUtils.containsName(gene, name)) {
      AlternateName altName = AlternateNameUtils.newAltName(session, name.trim(), DataSource.HGNC, type);
      gene.addAlternateName(altName);
    }
  }

  /**
   * Looks up the mRNA (transcript) row of the NCBI RefSeq gene feature table for a RefSeq
   * sequence id, e.g. "NM_000106.5"; an id without version matches any version. When the
   * transcript is placed on several assemblies, the row of the reference assembly (Sources key
   * {@code variant.reference.version}) is preferred.
   *
   * @param sessionDict a dictionary database session
   * @return the row, or null if there is none
   */
  public static DbNcbiRefSeq lookupMrnaSequence(Session sessionDict, String seqId) {
    if (seqId == null) {
      return null;
    }
    Query query = sessionDict.createQuery("from DbNcbiRefSeq rs where upper(rs.featureType) in (:types)"
        + " and (rs.featureName=:seqId or rs.featureName like :seqIdVersion)")
        .setParameterList("types", sf_mrnaFeatureTypes)
        .setParameter("seqId", seqId)
        .setParameter("seqIdVersion", seqId.indexOf('.') < 0 ? seqId + ".%" : seqId);
    List rez = query.list();
    if (rez.isEmpty()) {
      return null;
    }
    String reference = getReferenceAssembly();
    if (reference != null) {
      for (Object obj : rez) {
        DbNcbiRefSeq refSeq = (DbNcbiRefSeq)obj;
        if (refSeq.getGroupLabel() != null && refSeq.getGroupLabel().contains(reference)) {
          return refSeq;
        }
      }
    }
    return (DbNcbiRefSeq)rez.get(0);
  }

  private static String getReferenceAssembly() {
    try {
      return ResourceBundle.getBundle("org.dramevel.dictionary.Sources").getString("variant.reference.version");
    } catch (MissingResourceException ex) {
      return null;
    }
  }
}
