/*
 * Static helpers for data, link and clinical annotations, each running HQL on a session supplied
 * by the caller. The delete and invalidate methods find annotations by accession ID and data
 * source, delete them or mark them not valid, and return how many they touched. None of them
 * commits, so the caller decides when changes are written. The remaining methods only read: they
 * check for level-1 clinical annotations, export clinical annotations as CSV, group link
 * annotations by type and collect drugs linked through VIP link types. formatAlleleForDisplay is
 * pure string handling.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.parser.CSVWriter;

public class AnnotationUtils {

  /**
   * This is the longest allele shown in full. Longer alleles are cut to TRIM_ALLELE_TO_LEGTH (4)
   * characters plus "...", so a shortened allele is always 7 characters.
   */
  private static final Integer OK_ALLELE_LENGTH = 5;
  private static final Integer TRIM_ALLELE_TO_LEGTH = OK_ALLELE_LENGTH - 1;

  /**
   * Deletes only annotations matching all three of target accession ID, type and source. The
   * returned count is the number of rows the query found, and nothing is flushed here.
   */
  public static int deleteDataAnnotations(Session session, AccessionIdentifier accId, DataAnnotationType type, DataSource source)
      throws PgkbException {
    int deleteCount = 0;
    Query existingAnnQuery = session.createQuery(
        "select da from DbDataAnnotation da join da.sources s join da.targets t where t.accessionId=? and da.type=? and s=?");
    List rez = existingAnnQuery.setParameter(0, accId.getAccessionId()).setParameter(1, type)
        .setParameter(2, source).list();
    for (Object existingAnn : rez) {
      session.delete(existingAnn);
      deleteCount++;
    }
    return deleteCount;
  }

  /**
   * Unlike deleteDataAnnotations, this affects annotations of any type from the source and keeps
   * the rows, marking them not valid. The count is how many were marked.
   */
  public static int invalidateDataAnnotations(Session session, AccessionIdentifier accId, DataSource source) throws PgkbException {
    int deleteCount = 0;
    Query existingAnnQuery = session.createQuery(
        "select da from DbDataAnnotation da join da.sources s join da.targets t where t.accessionId=? and s=?");
    List rez = existingAnnQuery.setParameter(0, accId.getAccessionId()).setParameter(1, source).list();
    for (Object existingAnn : rez) {
      DataAnnotation ann = (DataAnnotation)existingAnn;
      ann.setValid(false);

      // An invalidated annotation never keeps null HTML text: a missing value becomes an empty
      // paragraph.
      if (ann.getTextHtml() == null) {
        ann.setTextHtml("<p></p>");
      }
      deleteCount++;
    }
    return deleteCount;
  }

  /**
   * Link annotations match through their first object only, together with type and source. Each
   * match is deleted and counted.
   */
  public static int deleteLinkAnnotations(Session session, AccessionIdentifier accId, LinkAnnotationType type, DataSource source)
      throws PgkbException {
    int deleteCount = 0;
    Query existingAnnQuery = session.createQuery(
        "select la from DbLinkAnnotation la join la.sources s where la.object1.accessionId=? and la.type=? and s=?");
    List rez = existingAnnQuery.setParameter(0, accId.getAccessionId()).setParameter(1, type)
        .setParameter(2, source).list();
    for (Object existingAnn : rez) {
      session.delete(existingAnn);
      deleteCount++;
    }
    return deleteCount;
  }

  /**
   * Marks not valid every link annotation from the source whose first object has the given ID,
   * whatever its type, and returns how many were marked.
   */
  public static int invalidateLinkAnnotations(Session session, AccessionIdentifier accId, DataSource source) throws PgkbException {
    int deleteCount = 0;
    Query existingAnnQuery = session.createQuery(
        "select la from DbLinkAnnotation la join la.sources s where la.object1.accessionId=? and s=?");
    List rez = existingAnnQuery.setParameter(0, accId.getAccessionId()).setParameter(1, source).list();
    for (Object existingAnn : rez) {
      LinkAnnotation ann = (LinkAnnotation)existingAnn;
      ann.setValid(false);
      deleteCount++;
    }
    return deleteCount;
  }

  /**
   * Finds if a drug, gene, or disease has level 1 clinical annotations.
   */
  public static boolean hasClinicalAnnotation(Session session, AccessionIdentifier accId) throws PgkbException {
    if (session == null || accId == null) {
      throw new PgkbException("Didn't supply all parameters for hasClinicalAnnotation");
    }

    // Any other object type returns false without running a query.
    if (accId.getObjectType() != ObjectType.DRUG &&
        accId.getObjectType() != ObjectType.GENE &&
        accId.getObjectType() != ObjectType.DISEASE) {
      return false;
    }

    // if gene then we check gene location for CA as well
    if (accId.getObjectType() == ObjectType.GENE) {
      // A gene also counts when a level-1 annotation's location lists it. The LIKE pattern accepts
      // any level term starting with 1, such as 1A or 1B.
      List rez1 = session.createQuery("select 1 from DbClinicalAnnotation ca "
          + "join ca.location.genes g "
          + "where g.accessionId=? "
          + "and ca.levelOfEvidence.term like '1%'").setString(0, accId.getAccessionId()).list();
      if (rez1 != null && rez1.size() > 0) {
        return true;
      }
    }

    // The association name is built from the type's short name plus "s", so it must name a related
    // collection on DbClinicalAnnotation. Each row is only a constant, since only existence
    // matters.
    List rez = session.createQuery("select 'x' from DbClinicalAnnotation ca "
        + "join ca.related" + accId.getObjectType().getShortName() + "s ro "
        + "where ro.accessionId=? "
        + "and ca.levelOfEvidence.term like '1%'").setString(0, accId.getAccessionId()).list();
    return (rez != null && rez.size() > 0);
  }

  public static String makeClinicalCsv(Session session) throws PgkbException {
    // Without a session the caller gets null rather than an empty CSV.
    if (session == null) {
      return null;
    }

    String csv = null;
    Writer writer = new StringWriter();
    CSVWriter csvWriter = new CSVWriter(writer);
    // Six columns match the six header cells and the six cells written per annotation, so each
    // annotation fills exactly one row.
    csvWriter.setNumColumns(6);
    csvWriter.setFieldDelimiter(',');
    csvWriter.setTextDelimiter('"');

    try {
      csvWriter.writeCell("variant");
      csvWriter.writeCell("gene");
      csvWriter.writeCell("type");
      csvWriter.writeCell("strength of evidence (level)");
      csvWriter.writeCell("drugs");
      csvWriter.writeCell("diseases");

      // Annotations without a level of evidence are left out, since the level cell is read from
      // it. Rows come sorted by level, then by location.
      List rez = session.createQuery("from DbClinicalAnnotation ca "
          + "where ca.levelOfEvidence is not null "
          + "order by ca.levelOfEvidence,ca.location").list();
      for (Object result : rez) {
        ClinicalAnnotation clinAnn = (ClinicalAnnotation)result;

        csvWriter.writeCell(clinAnn.getLocation().getFingerprint());
        // Multi-valued fields are joined into one cell with commas, using each element's string
        // form.
        csvWriter.writeCell(Joiner.on(",").join(clinAnn.getLocation().getGenes()));
        csvWriter.writeCell(Joiner.on(",").join(clinAnn.getTypes()));
        csvWriter.writeCell(clinAnn.getLevelOfEvidence().getTerm());
        csvWriter.writeCell(Joiner.on(",").join(clinAnn.getRelatedDrugs()));
        csvWriter.writeCell(Joiner.on(",").join(clinAnn.getRelatedDiseases()));
      }

      // The buffer is read only after every row is written. An IOException from the writer is
      // rethrown as a PgkbException.
      csv = writer.toString();
    } catch (IOException ex) {
      throw new PgkbException("Error make CSV String for Clin Anns", ex);
    }

    return csv;
  }

  /**
   * Builds up a map organized by annotation link type.
   *
   * @param session Hibernate session.
   * @param id      Annotation ID.
   * @return Multimap of {@link LinkAnnotation}s by type.
   */
  public static Multimap<LinkAnnotationType, LinkAnnotation> buildAnnotationLinkMap(Session session, long id) {
    // TreeMultimap sorts keys and values by natural order, so both types must be comparable. That
    // sort replaces the curated-first order the query returns.
    Multimap<LinkAnnotationType, LinkAnnotation> typeMap = TreeMultimap.create();
    buildAnnotationLinkMap(session, id, typeMap);
    return typeMap;
  }

  /**
   * Builds up a map organized by annotation link type.
   *
   * @param session Hibernate session.
   * @param id      Annotation ID.
   * @param typeMap Multimap of annotation link by type.
   */
  public static void buildAnnotationLinkMap(Session session, long id, Multimap<LinkAnnotationType, LinkAnnotation> typeMap) {
    // A null map gets nothing, and no query runs.
    if (typeMap == null) {
      return;
    }

    // Only valid links of the annotation are read, curated ones first. A list-based multimap
    // passed in keeps that order within each type.
    Query query = session.createQuery("select la from DbLinkAnnotation la where la.annotation.id=? and la.valid=? order by la.curated desc")
        .setLong(0, id)
        .setBoolean(1, true);

    List<LinkAnnotation> links = query.list();

    for (LinkAnnotation linkAnn : links) {
      typeMap.put(linkAnn.getType(), linkAnn);
    }
  }

  /**
   * Shortens long "/"-separated alleles for display by trimming each overly long allele and appending "...".
   *
   * @param originalAllele the allele string to format
   * @return the display form, or an empty string for blank input
   */
  public static String formatAlleleForDisplay(String originalAllele) {
    // Blank input, including null, yields an empty string.
    if (StringUtils.isBlank(originalAllele)) {
      return "";
    }
    // Up to 11 characters (two 5-character alleles and a slash) stays whole. For example,
    // "ACGTACGTAC/G" is 12 long: "ACGTACGTAC" exceeds 5 and becomes "ACGT...", while "G" stays,
    // giving "ACGT.../G".
    if (originalAllele.length() <= (1 + OK_ALLELE_LENGTH * 2)) {
      return originalAllele;
    }
    // get individual alleles
    Iterable<String> allelesIt = Splitter.on("/").split(originalAllele);
    List<String> condensedAllelesList = Lists.newArrayList();
    for (String allele : allelesIt) {
      if (allele.length() > OK_ALLELE_LENGTH) {
        condensedAllelesList.add(allele.substring(0, TRIM_ALLELE_TO_LEGTH) + "...");
      } else {
        condensedAllelesList.add(allele);
      }
    }
    return Joiner.on("/").join(condensedAllelesList);
  }

  public static Set<AccessionIdentifier> findVipRelatedDrugs(Session session, Long annotationId) {
    Set<AccessionIdentifier> foundDrugs = Sets.newHashSet();
    // A null session, a null ID or an ID below 1 yields an empty set without a query.
    if (session == null || annotationId == null || annotationId < 1) {
      return foundDrugs;
    }

    // Selects the second object of valid links of the four VIP drug types. Positional parameters 0
    // to 5 fill the question marks in order.
    List rez = session.createQuery("select ann.object2 from DbLinkAnnotation ann "
        + "where ann.annotation.id=? and "
        + "ann.type in (?,?,?,?) "
        + "and ann.valid=?")
        .setParameter(0, annotationId)
        .setParameter(1, LinkAnnotationType.VIP_DRUG)
        .setParameter(2, LinkAnnotationType.VIP_DRUG_INDUCER)
        .setParameter(3, LinkAnnotationType.VIP_DRUG_INHIBITOR)
        .setParameter(4, LinkAnnotationType.VIP_DRUG_SUBSTRATE)
        .setParameter(5, true)
        .list();
    for (Object result : rez) {
      // When several links return the same drug object, the set keeps it only once.
      foundDrugs.add((AccessionIdentifier)result);
    }

    return foundDrugs;
  }

}
