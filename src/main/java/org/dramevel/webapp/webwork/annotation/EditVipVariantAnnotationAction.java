/*
 * Drives the web form that creates, edits and deletes VIP variant annotations for a gene. The
 * framework calls prepare first. It loads the annotation named by m_vipVarAnnId, or builds a new
 * one for m_geneId, and publishes the link annotations, the chromosome map and the annotation as
 * request attributes. save checks the submitted version and resolves one variant location from an
 * rsID, a genomic position or a RefSeq position, then rejects another annotation at the same
 * location. It then parses the PMID, drug, disease, phenotype and dataset fields, applies the
 * changes and commits. ajaxRemove deletes an annotation, deleting or invalidating its link
 * annotations, while the *Display getters pick between stored values and submitted text depending
 * on whether field errors exist.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.xwork.Preparable;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipVariantAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbVipVariantAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.ChromosomeUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.VariantLocationUtils;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing Preparable makes the framework call prepare before the action method, so
 * m_vipVarAnn is already set when save, load or the display getters run.
 */
public class EditVipVariantAnnotationAction extends BasicAction implements EditAware, HibernateAware, Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditVipVariantAnnotationAction.class);

  private String m_geneId;
  /**
   * The default -1 means no id was submitted; prepare then builds a new unsaved annotation instead
   * of querying.
   */
  private long m_vipVarAnnId = -1;
  /**
   * Version the form was loaded with; save compares it with the stored annotation to catch a
   * concurrent edit.
   */
  private long m_version;
  /**
   * Set by prepare; stays null when the id query did not return exactly one row, which save
   * reports as not found.
   */
  private VipVariantAnnotation m_vipVarAnn;
  private String m_description;
  private String m_drugs;
  private String m_phenotypes;
  private String m_diseases;
  private String m_appendix;
  private String m_keyPmids;
  private String m_phenotypeDatasets;
  private String m_phenotypeInfo;
  private CrossReferenceResource m_refSeqResource;
  /**
   * The location setters trim to null, so a blank field counts as not entered in
   * handleVariantLocation.
   */
  private String m_refSeqResourceId;
  private String m_refSeqPosition;
  private String m_rsId;
  private String m_gpPosition;
  private String m_chromosomeId;
  private String m_gpBuild;
  /**
   * Static and shared by all instances; holds only REFSEQ_DNA and is what getRefSeqResources
   * offers the form.
   */
  private static SortedSet<CrossReferenceResource> sf_refSeqResources = Sets.newTreeSet();
  /**
   * Link annotations grouped by type, filled by AnnotationUtils.buildAnnotationLinkMap for the
   * page.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_linkAnnotations = TreeMultimap.create();
  /**
   * Static, so every instance reads the same map; it starts empty and is replaced by each
   * buildChromosome call.
   */
  private static Map<String, String> m_chromosomesMap;

  static {
    sf_refSeqResources.add(CrossReferenceResource.REFSEQ_DNA);
    m_chromosomesMap = Maps.newTreeMap();
  }

  /**
   * Initialize various member variables and attempt to get variant annotation from DB if editing existing.
   */
  @Override
  public void prepare() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("initializing...");
    }
    try {
      // -1 is the field default, so a request without an id always takes the create branch.
      if (m_vipVarAnnId == -1) {
        m_vipVarAnn = new DbVipVariantAnnotation();
        // Hibernate's Session.get gives null for an unknown accession id, leaving the new
        // annotation without a gene.
        m_vipVarAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipVarAnn.setUserId(getUser().getUserId());
      } else {
        // A positional query with list() is used so a missing id yields an empty list rather than
        // an exception.
        List rez = getHibernateSession().createQuery("from DbVipVariantAnnotation vipVarAnn where vipVarAnn.id = ?").
            setLong(0, m_vipVarAnnId).list();
        // Zero rows or several leave m_vipVarAnn null; save then answers with its not-found error.
        if (rez.size() == 1) {
          m_vipVarAnn = (VipVariantAnnotation)rez.get(0);
          AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipVarAnn.getId(), m_linkAnnotations);
        }
      }
      // Published on every request, even when the multimap is empty, so the page always finds the
      // attribute.
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      buildChromosome(this);
      setRequestAttribute("myObj", m_vipVarAnn);
    } catch (Exception ex) {
      String msg = "Fatal error while preparing action: " + ex.getMessage();
      addActionError(msg, msg, ex, true);
    }
  }

  /**
   * Prepare the form; make sure to trigger Preparable by implementing it!
   *
   * @return "success"
   */
  public String load() {
    // All loading happens in prepare; this only selects the form result.
    return "success";
  }

  private void addFieldErrorIfNotNull(String value, String field, String msg) {
    if (value != null) {
      addFieldError(field, msg);
    }
  }

  private void addFieldErrorIfNull(String value, String field, String msg) {
    if (value == null) {
      addFieldError(field, msg);
    }
  }

  /**
   * Figure out what user entered in their variant annotation form and create/get the variant location as necessary.
   * This will set the appropriate fieldErrors for further processing on the form.
   *
   * @return a variant location or null if none/invalid is found
   * @throws PgkbException any
   */
  private VariantLocation handleVariantLocation() throws PgkbException {
    // Sources are tried in priority order: rsID, then genomic position, then RefSeq; fields of a
    // lower-priority source sent with a higher one are flagged. Example: rsId "rs12" plus gpBuild
    // "hg19" puts an error on gpBuild and returns null.
    Session session = getHibernateSession();

    if (m_rsId != null) {
      // The resource link lookup runs before the conflict checks, so it happens even when those
      // checks then fail.
      VariantResourceLinks vrl = AnnotateVariantAction.lookupVariantResourceLink(null, session, m_rsId);
      String msg = "Ignoring because RSID was provided; please delete.";
      addFieldErrorIfNotNull(m_chromosomeId, "chromosomeId", msg);
      addFieldErrorIfNotNull(m_gpPosition, "gpPosition", msg);
      addFieldErrorIfNotNull(m_gpBuild, "gpBuild", msg);
      addFieldErrorIfNotNull(m_refSeqResourceId, "refSeqResourceId", msg);
      addFieldErrorIfNotNull(m_refSeqPosition, "refSeqPosition", msg);
      // hasErrors includes action errors, so an error recorded earlier in the request also stops
      // location creation here.
      if (hasErrors()) {
        return null;
      }
      // The dictionary session is opened only for the create call and closed in finally even if
      // creation throws.
      Session dictSession = null;
      try {
        dictSession = HibernateUtils.getDictionarySession();
        return VariantLocationUtils.createVariantLocation(session, dictSession, m_rsId, vrl, m_vipVarAnn.getGene());
      } finally {
        HibernateUtils.close(dictSession);
      }
    } else {
      Session dictSession = null;
      try {
        // Any one of the three genomic fields selects this branch; missing ones are then flagged,
        // e.g. only chromosome given gives errors on gpPosition and gpBuild.
        if (m_chromosomeId != null || m_gpPosition != null || m_gpBuild != null) {
          String msg = "You must enter all three fields: gpPosition, chromosome, gpBuild";
          addFieldErrorIfNull(m_chromosomeId, "chromosomeId", msg);
          addFieldErrorIfNull(m_gpPosition, "gpPosition", msg);
          addFieldErrorIfNull(m_gpBuild, "gpBuild", msg);
          msg = "Ignoring because GP position was provided; please delete.";
          addFieldErrorIfNotNull(m_refSeqResourceId, "refSeqResourceId", msg);
          addFieldErrorIfNotNull(m_refSeqPosition, "refSeqPosition", msg);
          if (hasErrors()) {
            return null;
          }
          // An unknown chromosome id is flagged but checking continues, so build and position
          // errors are reported in the same response.
          AccessionIdentifier chr = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, m_chromosomeId);
          if (chr == null) {
            addFieldError("chromosomeId", "Invalid chromosome Id");
          }
          // m_gpBuild is non-null here because the null checks above returned early otherwise.
          if (!m_gpBuild.startsWith("hg")) {
            addFieldError("gpBuild", "Invalid build version (should start with 'hg')");
          }
          // The -1 start means a failed parse also fails the range test: "abc" gets both "Invalid
          // number" and "Please enter a positive number", while "0" gets only the second.
          long pos = -1;
          try {
            pos = Long.parseLong(m_gpPosition);
          } catch (NumberFormatException ex) {
            addFieldError("gpPosition", "Invalid number");
          }
          if (pos < 1) {
            addFieldError("gpPosition", "Please enter a positive number");
          }
          if (hasErrors()) {
            return null;
          }
          dictSession = HibernateUtils.getDictionarySession();
          return VariantLocationUtils.createVariantLocation(session, dictSession, chr, pos, m_gpBuild, m_vipVarAnn.getGene());
        } else if (m_refSeqPosition != null || m_refSeqResourceId != null) {
          // With only one of the two RefSeq fields present, the missing one is flagged and the
          // method returns without checking the other.
          if (m_refSeqPosition == null || m_refSeqResourceId == null) {
            String msg = "You must enter both fields: refSeqResourceId, refSeqPosition";
            addFieldErrorIfNull(m_refSeqResourceId, "refSeqResourceId", msg);
            addFieldErrorIfNull(m_refSeqPosition, "refSeqPosition", msg);
            return null;
          }
          // The prefix test ignores case: "nt_000001" and "NG_1" pass, "NM_1" fails.
          if (!StringUtils.startsWithIgnoreCase(m_refSeqResourceId, "nt") && !StringUtils.startsWithIgnoreCase(m_refSeqResourceId, "ng")) {
            addFieldError("refSeqResourceId", "RefSeq resource ID must begin either with NT or NG.");
          }
          // Here the range test sits inside the try, so "abc" yields only "Please enter a valid
          // number".
          long pos = -1;
          try {
            pos = Long.parseLong(m_refSeqPosition);
            if (pos < 1) {
              addFieldError("refSeqPosition", "Please enter a positive number");
            }
          } catch (NumberFormatException ex) {
            addFieldError("refSeqPosition", "Please enter a valid number");
          }
          if (hasFieldErrors()) {
            return null;
          }
          // The cross reference pairs the selected resource with the entered id and is created
          // before the dictionary session opens.
          CrossReference xref = CrossReferenceUtils.createXref(session, m_refSeqResource, m_refSeqResourceId);
          dictSession = HibernateUtils.getDictionarySession();
          return VariantLocationUtils.createVariantLocation(session, dictSession, m_vipVarAnn.getGene(), xref, pos);
        } else {
          // No location field at all is an action error, which blocks the save.
          addActionError("Missing RSID / GP Position / RefSeq data");
          return null;
        }
      } finally {
        // Runs on every exit from this branch, including the early returns before the dictionary
        // session was opened.
        HibernateUtils.close(dictSession);
      }
    }
  }

  /**
   * Save a variant annotation.
   * <p/>
   * json format: <PRE>{
   * "description":"This page is not yet written.",
   * "version":0,
   * "geneId":"PA133702",
   * "vipVarAnnId":35
   * }</PRE>
   *
   * @return success or error
   */
  public String save() {
    // m_vipVarAnn is null only when prepare found no unique row for the id.
    if (m_vipVarAnn == null) {
      addActionError("Variant annotation " + m_vipVarAnnId + " not found");
      return ERROR;
    }
    // This session is closed on the version-mismatch return below and in the finally block on
    // every other path.
    Session sessionDict = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);

    // Example: a form loaded at version 3 while the stored row is at 4 is sent back to input with
    // nothing changed.
    if (m_version != m_vipVarAnn.getVersion()) {
      addActionError("Concurrent modification error: either someone else has just edited this item, or you are " +
          "attempting to edit this in 2 windows.");
      // The request attributes are rebuilt here because this path returns to the input page
      // without going through the try block.
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipVarAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      buildChromosome(this);
      setRequestAttribute("myObj", m_vipVarAnn);
      HibernateUtils.close(sessionDict);
      return "input";
    }

    // deal with form
    boolean isNew = false;
    try {
      // An id below zero is treated as unsaved; the object is replaced with one made through
      // HibernateUtils.newInstance for the current session, with the gene and user set again.
      if (m_vipVarAnn.getId() < 0) {
        isNew = true;
        m_vipVarAnn = HibernateUtils.newInstance(getHibernateSession(), DbVipVariantAnnotation.class);
        m_vipVarAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipVarAnn.setUserId(getUser().getUserId());
      }

      // The location is resolved before any other field, so location errors return to input before
      // the text fields are parsed.
      VariantLocation loc = handleVariantLocation();
      if (loc != null) {
        // Finds annotations of the same gene whose location has the same fingerprint; a match with
        // this annotation's own id is allowed, so re-saving an unchanged location passes.
        List rez = getHibernateSession().createQuery("from DbVipVariantAnnotation vipVarAnn " +
            "where vipVarAnn.gene.accessionId = ? and vipVarAnn.location.fingerprint = ?").setString(0, m_geneId).setString(1, loc.getFingerprint()).list();
        if (rez.size()==1) {
          VipVariantAnnotation ann = (VipVariantAnnotation)rez.get(0);
          if (ann.getId()!=m_vipVarAnn.getId()) {
            addActionError("A Variant Annotation already exists for the location entered, please update that Variant Annotation");
          }
        } else if (rez.size()>1) {
          addActionError("There are " + rez.size() + "Variant Annotations for location entered,  please contact administrator to clean up DB.");
        }

      }
      if (hasErrors()) {
        return "input";
      }

      // Each field is parsed on its own and keeps an empty set if parsing throws, so all field
      // errors are gathered in one pass.
      SortedSet<CrossReference> keyPmids = Sets.newTreeSet();
      try {
        keyPmids = EditVipAnnotationAction.processXrefs(getHibernateSession(), m_keyPmids);
      } catch (PgkbException ex) {
        addFieldError("keyPmids", ex.getMessage());
      }
      SortedSet<LinkAnnotation> drugLinkAnns = Sets.newTreeSet();
      try {
        // Drug, disease and phenotype links are all built for the current user id, differing only
        // in link type.
        drugLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_drugs, LinkAnnotationType.
            VIP_DRUG, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("drugs", ex.getMessage());
      }
      SortedSet<LinkAnnotation> disLinkAnns = Sets.newTreeSet();
      try {
        disLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_diseases, LinkAnnotationType.
            VIP_DISEASE, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("diseases", ex.getMessage());
      }
      SortedSet<LinkAnnotation> phenoLinkAnns = Sets.newTreeSet();
      try {
        phenoLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_phenotypes, LinkAnnotationType.
            VIP_PHENOTYPE, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("phenotypes", ex.getMessage());
      }
      SortedSet<AccessionIdentifier> phenotypeDatasets = Sets.newTreeSet();
      try {
        phenotypeDatasets= EditVipAnnotationAction.processPhenotypeDatasets(getHibernateSession(), m_phenotypeDatasets);
      } catch (PgkbException ex) {
        addFieldError("phenotypeDatasets", ex.getMessage());
      }

      // A new annotation gets id -1 back so the redisplayed page and the link lookup treat it as
      // unsaved.
      if (hasErrors()) {
        if (isNew) {
          m_vipVarAnn.setId(-1);
        }
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipVarAnn.getId(), m_linkAnnotations);
        setRequestAttribute("linkAnnotations", m_linkAnnotations);
        buildChromosome(this);
        setRequestAttribute("myObj", m_vipVarAnn);
        return "input";
      }

      // The location is attached only after every validation step has passed.
      m_vipVarAnn.setLocation(loc);

      // HTML is regenerated only when the text changed: the text is cleaned first, then converted
      // from Confluence markup, and the raw and HTML forms are stored together.
      if (!m_description.equals(m_vipVarAnn.getDescription())) {
        m_vipVarAnn.setDescription(m_description);
        // clean out all html and special characters
        String descriptionClean = XmlUtils.cleanup(m_description);
        m_vipVarAnn.setDescriptionHtml(HtmlUtil.convertConfluenceToHtml(descriptionClean));
      }

      // These loops only add; nothing here removes PMIDs or datasets already stored on the
      // annotation.
      for (CrossReference keyPmid : keyPmids) {
        m_vipVarAnn.addKeyPmid(keyPmid);
      }
      // Each link is tied by setting its annotation, not by adding it to a collection on the
      // annotation.
      for (LinkAnnotation drugLinkAnn : drugLinkAnns) {
        drugLinkAnn.setAnnotation(m_vipVarAnn);
      }

      for (LinkAnnotation disLinkAnn : disLinkAnns) {
        disLinkAnn.setAnnotation(m_vipVarAnn);
      }

      for (LinkAnnotation phenoLinkAnn : phenoLinkAnns) {
        phenoLinkAnn.setAnnotation(m_vipVarAnn);
      }

      for (AccessionIdentifier pds : phenotypeDatasets) {
        m_vipVarAnn.addPhenotypeDataset(pds);
      }

      if (!m_phenotypeInfo.equals(m_vipVarAnn.getPhenotypeInfo())) {
        m_vipVarAnn.setPhenotypeInfo(m_phenotypeInfo);
      }

      if (!m_appendix.equals(m_vipVarAnn.getAppendix())) {
        m_vipVarAnn.setAppendix(m_appendix);
        // clean out all html and special chars
        String appendixClean = XmlUtils.cleanup(m_appendix);
        m_vipVarAnn.setAppendixHtml(HtmlUtil.convertConfluenceToHtml(appendixClean));
      }

      //clean up drugs, diseases, phenotypes for next load-up
      m_drugs = "";
      m_diseases = "";
      m_phenotypes = "";

      // Only an annotation with a version below zero is saved explicitly; otherwise the commit
      // alone writes the changes.
      if (m_vipVarAnn.getVersion() < 0) {
        getHibernateSession().save(m_vipVarAnn);
      }
      HibernateUtils.commit(getHibernateSession());

      // Rebuilt after the commit so the page lists the links just attached.
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipVarAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      buildChromosome(this);
      setRequestAttribute("myObj", m_vipVarAnn);
    } catch (Exception ex) {
      // On any exception the same redisplay steps run and a fatal action error is recorded; the
      // method then falls through to SUCCESS.
      if (isNew) {
        m_vipVarAnn.setId(-1);
      }
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipVarAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      buildChromosome(this);
      setRequestAttribute("myObj", m_vipVarAnn);
      String msg = "Fatal error during save " + ex.getMessage();
      addActionError(msg, msg, ex, true);
    } finally {
      // Closes the dictionary session on every path out of the try, including the input returns
      // inside it.
      HibernateUtils.close(sessionDict);
    }
    return SUCCESS;
  }


  /**
   * Delete the VIP variant annotation; its DrameVel link annotations are deleted, all others are marked invalid.
   */
  public String ajaxRemove() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Remove VipVariantAnnotation: " + m_vipVarAnnId);
    }
    // An id of 0 or below is treated as missing.
    if (m_vipVarAnnId <= 0) {
      // The ajax error result is returned without querying when the id is at or below zero.
      return ajaxError("Missing parameter");
    } else {
      try {
        // Session.get returns null when no annotation has this id.
        VipVariantAnnotation vipVarAnn = (VipVariantAnnotation)getHibernateSession()
            .get(DbVipVariantAnnotation.class, m_vipVarAnnId);

        // Loads every link annotation whose annotation id is the one being removed.
        List rez = getHibernateSession().createQuery("from DbLinkAnnotation link where "
            + "link.annotation.id = ?").setParameter(0, m_vipVarAnnId).list();
        for (Object o : rez) {
          LinkAnnotation linkAnno = (LinkAnnotation)o;
          // Only the first source of each link is checked. Links whose first source is DrameVel
          // are deleted; the rest are kept but marked invalid. A link with no sources throws here,
          // and the catch turns that into an ajax error.
          if(linkAnno.getSources().first() == DataSource.DRAMEVEL) {
            getHibernateSession().delete(linkAnno);
          } else {
            linkAnno.setValid(false);
          }
        }

        // The annotation is deleted after its links are handled, and both changes go out in one
        // commit.
        getHibernateSession().delete(vipVarAnn);
        HibernateUtils.commit(getHibernateSession());
        // The ajax result is the removed id as text, e.g. "35".
        setAjaxResult(Long.toString(m_vipVarAnnId));

        return "ajaxResult";
      } catch (Exception ex) {
        // Any failure, including a null annotation at the delete, becomes an ajax error.
        return ajaxError(ex);
      }
    }

  }

  /**
   * Replaces the shared static chromosome map from the session; a failure becomes a chromosomeId
   * field error on the given action, which every shown call passes as this.
   */
  private void buildChromosome( BasicAction action) {
    try {
      m_chromosomesMap = ChromosomeUtils.makeChrMap(getHibernateSession());
    } catch (PgkbException ex) {
      action.addFieldError("chromosomeId", ex.getMessage());
    }
  }

  public String getGeneId() {
    return m_geneId;
  }

  public void setGeneId(String geneId) {
    m_geneId = geneId;
  }

  public long getVipVarAnnId() {
    return m_vipVarAnnId;
  }

  public VipVariantAnnotation getVipVarAnn() {
    return m_vipVarAnn;
  }

  public void setVipVarAnnId(long vipVarAnnId) {
    m_vipVarAnnId = vipVarAnnId;
  }

  /**
   * With field errors the submitted text is echoed so the user's input survives; otherwise the
   * stored description is shown.
   */
  public String getDescriptionDisplay() {
    if (hasFieldErrors()) {
      return m_description;
    }

    return m_vipVarAnn.getDescription();
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String description) {
    m_description = description;
  }

  public String getDrugs() {
    return m_drugs;
  }

  public void setDrugs(String drugs) {
    m_drugs = drugs;
  }

  public String getPhenotypes() {
    return m_phenotypes;
  }

  public void setPhenotypes(String phenotypes) {
    m_phenotypes = phenotypes;
  }

  public String getDiseases() {
    return m_diseases;
  }

  public void setDiseases(String diseases) {
    m_diseases = diseases;
  }

  /**
   * Same rule as getDescriptionDisplay, applied to the appendix.
   */
  public String getAppendixDisplay() {
    if (hasFieldErrors()) {
      return m_appendix;
    }

    return m_vipVarAnn.getAppendix();
  }

  public String getAppendix() {
    return m_appendix;
  }

  public void setAppendix(String appendix) {
    m_appendix = appendix;
  }

  /**
   * Same rule as getDescriptionDisplay, applied to the phenotype info.
   */
  public String getPhenotypeInfoDisplay() {
    if (hasFieldErrors()) {
      return m_phenotypeInfo;
    }

    return m_vipVarAnn.getPhenotypeInfo();
  }

  public void setPhenotypeInfo(String phenotypeInfo) {
    m_phenotypeInfo = phenotypeInfo;
  }

  /**
   * Without field errors the field is blank, matching the add-only handling of key PMIDs in save.
   */
  public String getKeyPmidsDisplay() {
    if (hasFieldErrors()) {
      return m_keyPmids;
    }

    return "";
  }

  public String getKeyPmids() {
    return m_keyPmids;
  }

  public void setKeyPmids(String keyPmids) {
    m_keyPmids = keyPmids;
  }

  /**
   * Like getKeyPmidsDisplay: blank unless field errors require echoing the submitted text.
   */
  public String getPhenotypeDatasetsDisplay() {
    if (hasFieldErrors()) {
      return m_phenotypeDatasets;
    }

    return "";
  }

  public void setPhenotypeDatasets(String phenotypeDatasets) {
    m_phenotypeDatasets = phenotypeDatasets;
  }

  /**
   * When there are no field errors and a location exists, the stored rsID is shown, which may be
   * null for a location without one.
   */
  public String getRsIdDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null) {
      return m_vipVarAnn.getLocation().getRsId();
    }
    return m_rsId;
  }

  public String getRsId() {
    return m_rsId;
  }

  /**
   * Example: "  rs42 " becomes "rs42" and "   " becomes null.
   */
  public void setRsId(String rsId) {
    m_rsId = StringUtils.trimToNull(rsId);
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getLinkAnnotations() {
    return m_linkAnnotations;
  }

  public static SortedSet<CrossReferenceResource> getRefSeqResources() {
    return sf_refSeqResources;
  }

  public long getVersion() {
    return m_version;
  }

  public void setVersion(long version) {
    m_version = version;
  }

  /**
   * The stored RefSeq resource is shown only for a location with neither rsID nor build version
   * but with a RefSeq cross reference.
   */
  public CrossReferenceResource getRefSeqResourceDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
        && m_vipVarAnn.getLocation().getBuildVersion() == null && m_vipVarAnn.getLocation().getRefSeqCrossReference()!= null) {
      return m_vipVarAnn.getLocation().getRefSeqCrossReference().getResource();
    }
    return m_refSeqResource;
  }

  public CrossReferenceResource getRefSeqResource() {
    return m_refSeqResource;
  }

  public void setRefSeqResource(CrossReferenceResource refSeqResource) {
    m_refSeqResource = refSeqResource;
  }

  /**
   * Same condition as getRefSeqResourceDisplay, returning the stored RefSeq id instead.
   */
  public String getRefSeqResourceIdDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
        && m_vipVarAnn.getLocation().getBuildVersion() == null && m_vipVarAnn.getLocation().getRefSeqCrossReference()!= null) {
      return m_vipVarAnn.getLocation().getRefSeqCrossReference().getResourceId();
    }

    return m_refSeqResourceId;
  }

  public String getRefSeqResourceId() {
    return m_refSeqResourceId;
  }

  public void setRefSeqResourceId(String refSeqResourceId) {
    m_refSeqResourceId = StringUtils.trimToNull(refSeqResourceId);
  }

  public void setRefSeqPosition(String refSeqPosition) {
    m_refSeqPosition = StringUtils.trimToNull(refSeqPosition);
  }

  /**
   * Shows the stored RefSeq position only when it is above zero on a location without rsID or
   * build version.
   */
  public String getRefSeqPositionDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
        && m_vipVarAnn.getLocation().getBuildVersion() == null && m_vipVarAnn.getLocation().getRefSeqPosition()>0) {
      return Long.toString(m_vipVarAnn.getLocation().getRefSeqPosition());
    }

    return m_refSeqPosition;
  }

  /**
   * "None" is the empty choice: shown when no usable stored chromosome exists, or when field
   * errors exist and none was submitted.
   */
  public String getChromosomeIdDisplay() {
    if (!hasFieldErrors()) {
      if (m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
          && m_vipVarAnn.getLocation().getChromosomeId()!= null) {
        return m_vipVarAnn.getLocation().getChromosomeId();
      } else {
        return "None";
      }
    } else {
      if (m_chromosomeId == null) {
        return "None";
      }
    }
    return m_chromosomeId;
  }

  public void setChromosomeId(String chromosomeId) {
    m_chromosomeId = StringUtils.trimToNull(chromosomeId);
    // Maps the "None" choice back to null, so picking it counts as no chromosome entered.
    if ("None".equals(m_chromosomeId)) {
      m_chromosomeId = null;
    }
  }

  public Map<String, String> getChromosomesMap() {
    return m_chromosomesMap;
  }

  /**
   * The stored build is shown for a location without rsID; otherwise the submitted text is echoed.
   */
  public String getGpBuildDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
        && m_vipVarAnn.getLocation().getBuildVersion()!= null) {
      return m_vipVarAnn.getLocation().getBuildVersion();
    }
    return m_gpBuild;
  }

  public void setGpBuild(String gpBuild) {
    m_gpBuild = StringUtils.trimToNull(gpBuild);
  }

  /**
   * The stored genomic position is shown only when above zero on a location without rsID.
   */
  public String getGpPositionDisplay() {
    if (!hasFieldErrors() && m_vipVarAnn.getLocation() != null && m_vipVarAnn.getLocation().getRsId() == null
        && m_vipVarAnn.getLocation().getGpPosition()>0) {
      return Long.toString(m_vipVarAnn.getLocation().getGpPosition());
    }
    return m_gpPosition;
  }

  public void setGpPosition(String gpPosition) {
    m_gpPosition = StringUtils.trimToNull(gpPosition);
  }
}
