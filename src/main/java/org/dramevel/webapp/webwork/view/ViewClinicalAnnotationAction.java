/*
 * Loads clinical annotations through a Hibernate session for a web view. It shows either one
 * annotation by id or a list filtered by request parameters, which are turned into an HQL suffix
 * with positional arguments, and then attaches evidence, ratings and, in edit mode, approval
 * flags. Three report methods run native SQL to find duplicate, outdated and missing clinical
 * annotations for a location and drug. Each report has a download variant that calls it first,
 * then writes a tab-separated temp file exposed through getFilename() and getInputStream(). The
 * reports share m_drugMap, so each drug id is fetched from the session once, and they add to the
 * m_total row count.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.Annotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalRatingAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.VariantUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

public class ViewClinicalAnnotationAction extends BasicAction implements HibernateAware, UserRequired {
  /**
   * Splits the comma-joined id lists returned by the grouped SQL queries, trimming blanks and
   * dropping empty pieces, so "12, 15," yields "12" and "15".
   */
  private static Splitter sf_splitter = Splitter.on(",").trimResults().omitEmptyStrings();

  private String m_rsid;
  private String m_pmid;
  private String m_drugId;
  /**
   * Any non-positive value, including the default -1, turns off the level-of-evidence filter in
   * execute() and makes getLevelOfEvidence() return null.
   */
  private long m_levelOfEvidenceTermId = -1L;
  private String m_userId;
  /**
   * When true, execute() keeps only annotations without a rating; with m_ratingsUserId set, it
   * keeps only those without a rating from that user.
   */
  private boolean m_hasNoRatings;
  private String m_ratingsUserId;

  private boolean m_showRatings = true;

  /**
   * The default -1 selects list mode in execute(); any other value loads that single annotation
   * and ignores every filter.
   */
  private long m_clinicalAnnotationId = -1L;
  /**
   * A sorted set filled by execute() or duplicates(); its order comes from ClinicalAnnotation's
   * natural ordering, so annotations that compare equal are kept once.
   */
  private SortedSet<ClinicalAnnotation> m_clinicalAnnotations = Sets.newTreeSet();
  /**
   * Replaced outright in single mode; in list mode the evidence of each annotation is merged in
   * with putAll.
   */
  private Map<Long, String> m_evidenceMap = Maps.newHashMap();
  private Multimap<Long,ClinicalRatingAnnotation> m_ratingsMap = TreeMultimap.create();

  /**
   * Maps a drug to (location fingerprint to annotations); it is null until duplicates() runs, and
   * keys follow AccessionIdentifier's ordering.
   */
  private SortedMap<AccessionIdentifier, Multimap<String, ClinicalAnnotation>> m_duplicateMap;
  /**
   * Maps a clinical annotation id, in ascending order, to (key "drugId:location" to PMIDs); filled
   * by updated().
   */
  private SortedMap<Long, Multimap<String, String>> m_updatedMap;
  /**
   * Drug records by accession id, shared by the three reports so a repeated drug id reuses the
   * record already fetched.
   */
  private Map<String,AccessionIdentifier> m_drugMap;
  private Map<Long, String> m_levelOfEvidenceMap;
  /**
   * Maps a location fingerprint to (drug to PMIDs); filled by missing().
   */
  private SortedMap<String, Multimap<AccessionIdentifier, String>> m_missingMap;
  /**
   * Grows by one for each SQL row read by updated() or missing().
   */
  private int m_total;
  /**
   * Stays null unless execute() ran in edit mode; needsApproval() treats null as no approval
   * needed.
   */
  private Map<ClinicalAnnotation,Boolean> m_needsApprovalMap;

  private String m_filename;
  private InputStream m_inputStream;
  /**
   * Built on first use by lookupPmid() with the literature type bound once; later calls only
   * rebind the id parameter.
   */
  private Query m_pmidQuery;
  private Map<Long, String> m_litIdPmidMap;

  public String getRsid() {
    return m_rsid;
  }

  public void setRsid(String rsid) {
    m_rsid = StringUtils.stripToNull(rsid);
  }

  public String getPmid() {
    return m_pmid;
  }

  public void setPmid(String pmid) {
    m_pmid = StringUtils.stripToNull(pmid);
  }

  public String setDrugId(String drugId) {
    m_drugId = drugId;
    return drugId;
  }

  public long getLevelOfEvidenceTermId() {
    return m_levelOfEvidenceTermId;
  }

  public void setLevelOfEvidenceTermId(long id) {
    m_levelOfEvidenceTermId = id;
  }

  /**
   * Loads the ontology term for the current filter id on every call; returns null when no filter
   * is set or no term has that id.
   */
  public String getLevelOfEvidence() {
    if (m_levelOfEvidenceTermId > 0) {
      OntologyTerm loe = (OntologyTerm)getHibernateSession().get(DbOntologyTerm.class, m_levelOfEvidenceTermId);
      if (loe != null) {
        return loe.getTerm();
      }
    }
    return null;
  }

  /**
   * Reads the level text stored by updated(); before updated() runs the map is null, so this must
   * only be called after it.
   */
  public String getLevelOfEvidence(long id) {
    return m_levelOfEvidenceMap.get(id);
  }

  public String getUserId() {
    return m_userId;
  }

  public void setUserId(String userId) {
    m_userId = StringUtils.stripToNull(userId);
  }

  public boolean isHasNoRatings() {
    return m_hasNoRatings;
  }

  public void setHasNoRatings(boolean hasNoRatings) {
    m_hasNoRatings = hasNoRatings;
  }

  public void setRatingsUserId(String userId) {
    m_ratingsUserId = StringUtils.stripToNull(userId);
  }

  public boolean isShowRatings() {
    return m_showRatings;
  }

  public void setShowRatings(boolean showRatings) {
    m_showRatings = showRatings;
  }

  public void setClinicalAnnotationId(long id) {
    m_clinicalAnnotationId = id;
  }

  public SortedSet<ClinicalAnnotation> getClinicalAnnotations() {
    return m_clinicalAnnotations;
  }

  public Map<AccessionIdentifier, Multimap<String, ClinicalAnnotation>> getDuplicateMap() {
    return m_duplicateMap;
  }

  public Map<Long, Multimap<String, String>> getUpdatedMap() {
    return m_updatedMap;
  }

  public SortedMap<String, Multimap<AccessionIdentifier, String>> getMissingMap() {
    return m_missingMap;
  }

  /**
   * Only finds drugs fetched by one of the report methods during this action.
   */
  public AccessionIdentifier getDrug(String drugId) {
    return m_drugMap.get(drugId);
  }

  public Map<Long, String> getEvidence() {
    return m_evidenceMap;
  }

  public Multimap<Long,ClinicalRatingAnnotation> getRatingsMap() {
    return m_ratingsMap;
  }

  public static String getRace(ClinicalAnnotation clinicalAnnotation) {
    return VariantUtils.getRaceString(clinicalAnnotation);
  }

  public int getTotal() {
    return m_total;
  }

  /**
   * An annotation with no entry counts as not needing approval, the same as when the map was never
   * built.
   */
  public boolean needsApproval(ClinicalAnnotation ca) {
    if (m_needsApprovalMap != null) {
      Boolean b = m_needsApprovalMap.get(ca);
      if (b != null) {
        return b;
      }
    }
    return false;
  }

  public String getContentType() {
    return "mime.tsv";
  }

  public String getFilename() {
    return m_filename;
  }

  public InputStream getInputStream() {
    return m_inputStream;
  }

  @Override
  public String execute() {
    // In list mode the HQL text and the args list grow together, so the n-th "?" always matches
    // args.get(n).
    try {
      if (m_clinicalAnnotationId != -1) {
        ClinicalAnnotation cAnn = (ClinicalAnnotation)getHibernateSession().get(DbClinicalAnnotation.class, m_clinicalAnnotationId);
        if (cAnn != null) {
          m_clinicalAnnotations.add(cAnn);
          // The evidence comes from the variant annotations linked to this clinical annotation.
          m_evidenceMap = ViewVariantAnnotationAction.buildEvidenceMap(getHibernateSession(), cAnn.getVariantAnnotations());
        } else {
          addActionError("Clinical annotaion #" + m_clinicalAnnotationId + " does not exist");
        }
      } else {
        StringBuilder hqlBuilder = new StringBuilder();
        List<Object> args = Lists.newArrayList();
        // The drug filter comes first because it adds a join, and the join must come before the
        // where clause it opens.
        if (m_drugId != null) {
          hqlBuilder.append(" join cAnn.relatedDrugs as d where d.accessionId = ?");
          args.add(m_drugId);
        }
        // Opens the where clause or extends it, depending on whether the drug filter already
        // opened one.
        if (m_rsid != null) {
          if (hqlBuilder.length() == 0) {
            hqlBuilder.append(" where");
          } else {
            hqlBuilder.append(" and");
          }
          hqlBuilder.append(" cAnn.location.rsId = ?");
          args.add(m_rsid);
        }
        // This filter and the ones below always start with " and". When nothing before them opened
        // a where clause, the leading " and" is rewritten below.
        if (m_levelOfEvidenceTermId > 0L) {
          hqlBuilder.append(" and cAnn.levelOfEvidence.id = ?");
          args.add(m_levelOfEvidenceTermId);
        }
        if (m_userId != null) {
          hqlBuilder.append(" and cAnn.userId = ?");
          args.add(m_userId);
        }
        // The subquery is tied to cAnn.id; without a ratings user, any rating by anyone excludes
        // the annotation.
        if (m_hasNoRatings) {
          hqlBuilder.append(" and not exists (select 1 from DbClinicalRatingAnnotation crAnn where crAnn.clinicalAnnotation.id = cAnn.id");
          if (m_ratingsUserId != null) {
            hqlBuilder.append(" and crAnn.userId = ?");
            args.add(m_ratingsUserId);
          }
          hqlBuilder.append(")");
        }

        String hql = hqlBuilder.toString();
        // filtering that begins with "and ..." needs a leading "where" instead
        if (hql.length() > 0 && hql.startsWith(" and")) {
          // Example: " and cAnn.userId = ?" becomes "where  cAnn.userId = ?", because substring(4)
          // drops exactly the four characters " and".
          hql = "where " + hql.substring(4);
        }
        List rez;
        // The PMID is first resolved to a literature id; an unknown PMID gives no results rather
        // than an unfiltered list.
        if (m_pmid != null) {
          // look up pmid
          Query dictQuery = getHibernateSession().createQuery("select lit.id from Literature lit where lit.type = ? and lit.resourceId = ?");
          dictQuery.setParameter(0, LiteratureType.ARTICLE);
          dictQuery.setString(1, m_pmid);
          rez = dictQuery.list();
          if (!rez.isEmpty()) {
            // Only the first matching literature row is used.
            long literatureId = (Long)rez.get(0);
            // The variantAnnotations join must come before hql; the literature condition then
            // opens or extends the where clause, e.g. with only rsid: "join
            // cAnn.variantAnnotations vAnn where cAnn.location.rsId = ? and vAnn.literatureId =
            // ?".
            Query query2 = getHibernateSession().createQuery("select cAnn from DbClinicalAnnotation cAnn join cAnn.variantAnnotations vAnn "
                + hql + (hql.length() == 0 ? " where" : " and") + " vAnn.literatureId = ?");
            // The filter arguments start at 0, in the order they were appended to the HQL; the
            // literature id comes last.
            addParamsToQuery(query2, args, 0);
            query2.setLong(args.size(), literatureId);
            rez = query2.list();
          } else {
            rez = null;
          }
        } else {
          Query query = getHibernateSession().createQuery("select cAnn from DbClinicalAnnotation cAnn " + hql);
          addParamsToQuery(query, args, 0);
          rez = query.list();
        }
        // The join can return an annotation once for each matching variant annotation; the sorted
        // set keeps it once.
        if (rez != null) {
          for (Object obj : rez) {
            ClinicalAnnotation cAnn = (ClinicalAnnotation)obj;
            m_clinicalAnnotations.add(cAnn);
            m_evidenceMap.putAll(ViewVariantAnnotationAction.buildEvidenceMap(getHibernateSession(), cAnn.getVariantAnnotations()));
          }
        }
      }
      // Ratings are built for whatever annotations were collected, in either mode, including an
      // empty set.
      m_ratingsMap = buildRatingsMap(getHibernateSession(), m_clinicalAnnotations);
      // Approval flags are built only in edit mode; otherwise m_needsApprovalMap stays null.
      if (isEditMode()) {
        m_needsApprovalMap = buildApprovalMap(m_clinicalAnnotations);
      }
    } catch (Exception ex) {
      String msg = "Error loading clinical annotations";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  public String duplicates() {
    m_duplicateMap = Maps.newTreeMap();
    m_drugMap = Maps.newHashMap();
    try {
      // Each row is a location fingerprint and drug shared by more than one distinct clinical
      // annotation; the third column holds those annotation ids joined by commas.
      List rez = getHibernateSession()
          .createSQLQuery("select c.fingerprint, b.drugId, wm_concat(distinct a.clinicalAnnotationId) " +
              "from Preview.ClinicalAnnotations a " +
              "join Preview.ClinicalAnnDrugAssoc b on (a.clinicalAnnotationId=b.clinicalAnnotationId) " +
              "join Preview.VariantLocations c on (a.variantLocationId=c.variantLocationId) " +
              "group by c.fingerprint, b.drugId having count(distinct a.clinicalAnnotationId) > 1").list();
      for (Object obj : rez) {
        final Object[] fields = (Object[])obj;
        String loc = (String)fields[0];
        String drugId = (String)fields[1];
        AccessionIdentifier drug = m_drugMap.get(drugId);
        if (drug == null) {
          drug = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, drugId);
          m_drugMap.put(drugId, drug);
        }
        Iterable<String> dataIds = sf_splitter.split((String)fields[2]);
        for (String id : dataIds) {
          Multimap<String, ClinicalAnnotation> anns = m_duplicateMap.get(drug);
          if (anns == null) {
            anns = HashMultimap.create();
            m_duplicateMap.put(drug, anns);
          }
          // Each id is loaded on its own; an annotation can appear under several drugs, while
          // m_clinicalAnnotations holds it once.
          ClinicalAnnotation ca = (ClinicalAnnotation)getHibernateSession().get(DbClinicalAnnotation.class, Long.parseLong(id));
          anns.put(loc, ca);
          m_clinicalAnnotations.add(ca);
        }
      }
    } catch (Exception ex) {
      String msg = "Error loading clinical annotations";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  public String duplicatesDownload() {
    duplicates(); // sets duplicateMap
    // Any failure inside duplicates() was recorded as an action error, so the download stops
    // before creating a file.
    if (hasActionErrors()) {
      return ERROR;
    }
    m_filename = "duplicateClinicalAnnotations.tsv";
    try {
      // createTempFile creates a new empty file, so buildFile() passes its length check and the
      // report is written.
      File tmpFile = File.createTempFile("clinicalAnnotationDuplicates", ".tsv");
      if (buildFile(tmpFile)) {
        PrintWriter writer = null;
        try {
          // Turns each annotation into its id, so the last column lists ids such as "101, 204".
          final AnnotationIdFunction tFunction = new AnnotationIdFunction();
          writer = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile)));
          writer.println("Drug\tLocation\t# Clinical Annotations\tClinical Annotations");
          for (AccessionIdentifier drug : m_duplicateMap.keySet()) {
            Multimap<String, ClinicalAnnotation> map = m_duplicateMap.get(drug);
            for (String loc : map.keySet()) {
              writer.print(drug.getName());
              writer.print("\t");
              writer.print(loc);
              writer.print("\t");
              // Counts the distinct annotations for this drug and location; the query's having
              // clause keeps only groups of more than one.
              writer.print(map.get(loc).size());
              writer.print("\t");
              writer.print(Joiner.on(", ").skipNulls().join(Collections2.transform(map.get(loc), tFunction)));
              writer.println();
            }
          }
        } finally {
          IOUtils.closeQuietly(writer);
        }
      }
      m_inputStream = new FileInputStream(tmpFile);
      // the open stream still reads the file after it is removed
      tmpFile.delete();
    } catch (Exception ex) {
      addActionError(ex);
      return ERROR;
    }
    return SUCCESS;
  }

  /**
   * Finds clinical annotations that are linked to DrameVel variant annotations that have a newer date then the clinical annotation.
   * <p>
   * Criteria for matching:
   * <ul>
   *   <li>clinical annotation linked to the same variant location as the variant annotation
   *   <li>variant annotation drug is linked to the clinical annotation
   * </ul>
   * @return the action status
   */
  public String updated() {
    // Each call starts with fresh maps, so the download sees only the rows of its own call.
    m_updatedMap = Maps.newTreeMap();
    m_levelOfEvidenceMap = Maps.newTreeMap();
    m_drugMap = Maps.newHashMap();
    try {
      // Each row pairs a clinical annotation with a variant annotation updated later at the same
      // location fingerprint and drug; rows are grouped per location, drug and annotation,
      // carrying the level term and the literature ids joined by commas.
      SQLQuery query = getHibernateSession()
          .createSQLQuery("select VL.fingerprint, VD.drugId, C.clinicalAnnotationId, O.term, wm_concat(distinct V.literatureId) " +
              "from Preview.VariantAnnotations V " +
              " join Preview.Annotations VA on (V.variantAnnotationId = VA.annotationId) " +
              " join Preview.VarAnnDrugAssoc VD on (V.variantAnnotationId = VD.variantAnnotationId) " +
              " join Preview.VariantLocations VL on (V.variantLocationId = VL.variantLocationId) " +
              " join Preview.Annotations CA on (VA.lastUpdated > CA.lastUpdated) " +
              " join Preview.ClinicalAnnDrugAssoc CD on (VD.drugId = CD.drugId) " +
              " join Preview.VariantLocations CL on (VL.fingerPrint = CL.fingerPrint) " +
              " join preview.clinicalannotations C on (C.variantLocationId=CL.variantLocationId and C.clinicalAnnotationId=CD.clinicalAnnotationId and C.clinicalAnnotationId=CA.annotationId) " +
              " join PgkbComm.OntologyTerms O on (C.levelOfEvidenceTermId = O.ontologyTermId) " +
              "group by VL.fingerPrint, VD.drugId, C.clinicalAnnotationId, O.term"
          );
      List rez = query.list();
      for (Object obj : rez) {
        final Object[] fields = (Object[])obj;
        m_total++;
        String loc = (String)fields[0];
        String drugId = (String)fields[1];
        AccessionIdentifier drug = m_drugMap.get(drugId);
        if (drug == null) {
          drug = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, drugId);
          m_drugMap.put(drugId, drug);
        }
        String drugLoc = drugId + ":" + loc; // used as a key to quickly combine the drug+location
        // Native SQL returns the numeric id as a BigDecimal, which is narrowed to long here.
        long clinAnnId = ((BigDecimal)fields[2]).longValue();
        // The term is a grouping column, so every row for one annotation id stores the same text.
        m_levelOfEvidenceMap.put(clinAnnId, (String)fields[3]);
        Iterable<String> litIds = sf_splitter.split((String)fields[4]);
        for (String litId : litIds) {
          Multimap<String, String> anns = m_updatedMap.get(clinAnnId);
          if (anns == null) {
            anns = HashMultimap.create();
            m_updatedMap.put(clinAnnId, anns);
          }
          // Literature ids without an article PMID are skipped, so an annotation can have an entry
          // in m_updatedMap with no pairs.
          String pmid = lookupPmid(Long.valueOf(litId));
          if (pmid != null) {
            anns.put(drugLoc, pmid);
          }
        }
      }
    } catch (Exception ex) {
      String msg = "Error loading clinical annotations";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  public String updatedDownload() {
    updated(); // sets updatedMap
    if (hasActionErrors()) {
      return ERROR;
    }
    m_filename = "updatedClinicalAnnotations.tsv";
    try {
      File tmpFile = File.createTempFile("clinicalAnnotationUpdates", ".tsv");
      // As in duplicatesDownload(), a fresh temp file is empty and always passes buildFile().
      if (buildFile(tmpFile)) {
        PrintWriter writer = null;
        try {
          writer = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile)));
          writer.println("Clinical Annotation\tEvidence Level\tDrug\tLocation\t# PMIDs\tPMIDs");
          for (Long caId : m_updatedMap.keySet()) {
            Multimap<String, String> map = m_updatedMap.get(caId);
            for (String data : map.keySet()) {
              // The key is split at its first colon, e.g. "D7:chr1:100" gives drug "D7" and
              // location "chr1:100", so colons inside the location are kept.
              String drugId = data.substring(0, data.indexOf(":"));
              String loc = data.substring(data.indexOf(":")+1);
              writer.print(caId);
              writer.print("\t");
              writer.print(getLevelOfEvidence(caId));
              writer.print("\t");
              writer.print(getDrug(drugId).getName());
              writer.print("\t");
              writer.print(loc);
              writer.print("\t");
              writer.print(Joiner.on(", ").skipNulls().join(map.get(data)));
              writer.println();
            }
          }
        } finally {
          IOUtils.closeQuietly(writer);
        }
      }
      m_inputStream = new FileInputStream(tmpFile);
      tmpFile.delete();
    } catch (Exception ex) {
      addActionError(ex);
      return ERROR;
    }
    return SUCCESS;
  }

  /**
   * Finds variant annotations with a location+drug combination that is not associated with the same location+drug of a clinical annotation.
   * @return the action status
   */
  public String missing() {
    // Reverse order lists the locations in descending order on the page and in the download.
    m_missingMap = Maps.newTreeMap(Collections.reverseOrder());
    m_drugMap = Maps.newHashMap();
    try {
      // Rows are location and drug pairs from variant annotations with no clinical annotation at
      // the same fingerprint for that drug; the literature ids are joined by commas.
      List rez = getHibernateSession()
          .createSQLQuery("SELECT distinct VL.fingerPrint, VD.drugId, wm_concat(distinct V.literatureId) " +
              "from Preview.VariantAnnotations V,Preview.Annotations VA, Preview.VarAnnDrugAssoc VD, Preview.VariantLocations VL " +
              "where V. variantAnnotationId=VA. annotationId  " +
              "AND V. variantAnnotationId=VD. variantAnnotationId " +
              "AND V. variantLocationId=VL. variantLocationId " +
              "AND NOT EXISTS ( " +
              "SELECT 1 from Preview.ClinicalAnnDrugAssoc CD,  Preview.ClinicalAnnotations C, Preview.VariantLocations CL " +
              "WHERE  CD.clinicalAnnotationId = C.clinicalAnnotationId " +
              "AND C.variantLocationId = CL.variantLocationId " +
              "AND CL.fingerPrint = VL.fingerPrint " +
              "AND CD.drugId = VD.drugId " +
              ") GROUP BY VL.fingerPrint, VD.drugId"
          )
          .list();
      for (Object obj : rez) {
        final Object[] fields = (Object[])obj;
        m_total++;
        String loc = (String)fields[0];
        String drugId = (String)fields[1];
        AccessionIdentifier drug = m_drugMap.get(drugId);
        if (drug == null) {
          drug = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, drugId);
          m_drugMap.put(drugId, drug);
        }
        Multimap<AccessionIdentifier, String> drugMap = m_missingMap.get(loc);
        if (drugMap == null) {
          drugMap = HashMultimap.create();
          m_missingMap.put(loc, drugMap);
        }
        Iterable<String> litIds = sf_splitter.split((String)fields[2]);
        for (String litId : litIds) {
          // A literature id with no article PMID is stored as a null value; the download's Joiner
          // skips nulls when it lists PMIDs.
          drugMap.put(drug, lookupPmid(Long.valueOf(litId)));
        }
      }
    } catch (Exception ex) {
      String msg = "Error loading clinical annotations";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  public String missingDownload() {
    missing(); // sets missingMap
    if (hasActionErrors()) {
      return ERROR;
    }
    m_filename = "missingClinicalAnnotations.tsv";
    try {
      File tmpFile = File.createTempFile("clinicalAnnotationMissing", ".tsv");
      // The same temp-file sequence as the other downloads: write the rows, open the stream, then
      // delete the file.
      if (buildFile(tmpFile)) {
        PrintWriter writer = null;
        try {
          writer = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile)));
          writer.println("Location\tDrug\t# PMIDs\tPMIDs");
          for (String loc : m_missingMap.keySet()) {
            Multimap<AccessionIdentifier, String> map = m_missingMap.get(loc);
            for (AccessionIdentifier drug : map.keySet()) {
              writer.print(loc);
              writer.print("\t");
              writer.print(drug.getName());
              writer.print("\t");
              writer.print(map.get(drug).size());
              writer.print("\t");
              writer.print(Joiner.on(", ").skipNulls().join(map.get(drug)));
              writer.println();
            }
          }
        } finally {
          IOUtils.closeQuietly(writer);
        }
      }
      m_inputStream = new FileInputStream(tmpFile);
      tmpFile.delete();
    } catch (Exception ex) {
      addActionError(ex);
      return ERROR;
    }
    return SUCCESS;
  }

  /**
   * Prepares the query once per action with parameter 0 fixed to articles, checks m_litIdPmidMap
   * before querying, and returns null when the literature id has no article row.
   */
  private String lookupPmid(long litId) {
    if (m_pmidQuery == null) {
      m_pmidQuery = getHibernateSession().createQuery("select lit.resourceId from Literature lit where lit.type = ? and lit.id = ?");
      m_pmidQuery.setParameter(0, LiteratureType.ARTICLE);
      m_litIdPmidMap = Maps.newHashMap();
    }
    String pmid = m_litIdPmidMap.get(litId);
    if (pmid == null) {
      List pmidRez = m_pmidQuery.setLong(1, litId).list();
      // Only the first resourceId is used.
      if (pmidRez.size() > 0) {
        pmid = (String)pmidRez.get(0);
      }
    }
    return pmid;
  }

  /**
   * Binds the arguments to positions idx, idx+1, and so on in list order, matching the order in
   * which the "?" markers were appended.
   */
  private void addParamsToQuery(Query query, List<Object> args, int idx) {
    for (Object arg : args) {
      query.setParameter(idx++, arg);
    }
  }

  /**
   * Runs one query per annotation, reusing a single Query object by rebinding its parameter; a
   * null set gives an empty map, and keys ascend by annotation id.
   */
  public static Multimap<Long,ClinicalRatingAnnotation> buildRatingsMap(Session session, Set<ClinicalAnnotation> clinicalAnnotations) {
    Multimap<Long, ClinicalRatingAnnotation> ratingsMap = TreeMultimap.create();
    if (clinicalAnnotations != null) {
      Query query = session.createQuery("from DbClinicalRatingAnnotation crAnn where crAnn.clinicalAnnotation.id=?");
      for (ClinicalAnnotation cAnn : clinicalAnnotations) {
        query.setParameter(0, cAnn.getId());
        for (Object obj : query.list()) {
          ratingsMap.put(cAnn.getId(), (ClinicalRatingAnnotation)obj);
        }
      }
    }
    return ratingsMap;
  }

  /**
   * True when the file is missing, empty, or last changed more than 10*60*1000 = 600000 ms (ten
   * minutes) ago; a non-empty file changed five minutes ago gives false and is streamed unchanged.
   */
  private boolean buildFile(File tmpFile) {
    return !tmpFile.exists() || tmpFile.length() == 0 || new Date().after(new Date(tmpFile.lastModified() + (10*60*1000)));
  }

  /**
   * A non-static inner class, so each instance belongs to an action; Collections2.transform
   * applies it as a view while Joiner iterates.
   */
  public class AnnotationIdFunction implements Function<Annotation,Long> {
    public Long apply(Annotation ann) {
      return ann.getId();
    }
  }

  /**
   * Determine which ClinicalAnnotations have been modified and not synced to live.
   * @return a map containing if a {@link org.dramevel.api.annotation.ClinicalAnnotation} versions do not match a Live equivalent.
   */
  public static Map<ClinicalAnnotation,Boolean> buildApprovalMap(Collection<ClinicalAnnotation> clinicalAnnotations) {
    Map<ClinicalAnnotation, Boolean> needsApprovalMap = Maps.newHashMap();
    Session liveSession = null;
    try {
      // Every annotation is looked up by id in a separate live session, which is closed in finally
      // even when a lookup throws.
      liveSession = HibernateUtils.getLiveSession();
      for (ClinicalAnnotation ca : clinicalAnnotations) {
        ClinicalAnnotation liveCa = (ClinicalAnnotation)liveSession.get(DbClinicalAnnotation.class, ca.getId());
        // An annotation is flagged when it has no live copy or its version differs from the live
        // copy's sync version, e.g. version 5 against sync version 4 gives true.
        boolean needsApproval = (liveCa == null || ca.getVersion() != liveCa.getSyncVersion());
        needsApprovalMap.put(ca, needsApproval);
      }
    } finally {
      HibernateUtils.close(liveSession);
    }
    return needsApprovalMap;
  }

}
