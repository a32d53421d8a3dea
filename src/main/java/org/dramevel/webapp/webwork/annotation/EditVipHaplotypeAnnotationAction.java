/*
 * Creates, edits and deletes a VIP haplotype annotation for a gene through a Hibernate session.
 * prepare() reads geneId and vipHapAnnId, so those parameters must be bound before it runs; it
 * loads the gene's haplotypes and, when an id is given, the annotation with its link annotations
 * and linked haplotypes. save() refuses stale versions, parses the reference and link fields with
 * EditVipAnnotationAction helpers, copies changed text, links haplotypes and commits, or returns
 * INPUT. The shared m_hasErrors flag makes the *Display getters echo submitted text after a
 * failure and stored values otherwise.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.xwork.Preparable;

import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.DataSource;
import org.dramevel.api.Haplotype;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbHaplotype;
import org.dramevel.db.annotation.DbVipHaplotypeAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form input arrives through the setters as raw strings; m_vipHapAnn is the persistent annotation
 * those strings are applied to.
 */
public class EditVipHaplotypeAnnotationAction extends BasicAction implements EditAware, HibernateAware, Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditVipHaplotypeAnnotationAction.class);
  private String m_geneId;
  /**
   * -1 means no annotation id was submitted: prepare then loads nothing, and ajaxRemove reports a
   * missing parameter.
   */
  private long m_vipHapAnnId = -1;
  private String m_haplotypeId;
  /**
   * Version the form was rendered from; save compares it with the loaded annotation's version to
   * detect a concurrent edit.
   */
  private long m_version;
  private VipHaplotypeAnnotation m_vipHapAnn;
  private String m_description;
  private String m_haplotypeName;
  private String m_defXref;
  private String m_keyPmids;
  private String m_drugs;
  private String m_diseases;
  private String m_phenotypes;
  private String m_appendix;
   private String m_phenotypeDatasets;
  private String m_phenotypeInfo;
  /**
   * Haplotypes currently linked to the annotation; getHaplotypesForVip clears and refills it.
   */
  private List<Haplotype> m_haplotypes = Lists.newArrayList();
  /**
   * Every haplotype of the gene, kept in Haplotype's natural order by the tree set.
   */
  private SortedSet<Haplotype> m_geneHaplotypes = Sets.newTreeSet();
  private String m_haplotypeDisplay;

  /**
   * TreeMultimap keeps keys and values sorted, so both LinkAnnotationType and LinkAnnotation must
   * be Comparable; AnnotationUtils.buildAnnotationLinkMap fills it.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_linkAnnotations = TreeMultimap.create();

  // work data
  private boolean m_hasErrors = false;
  /**
   * True only when save creates the annotation in this request; it drives the id reset on failure
   * and the "at least one haplotype" check.
   */
  private boolean m_isNew = false;

  @Override
  public void prepare() throws Exception {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing...");
    }
    try {
      // Without a gene id the haplotype pick set stays empty; the raw query rows are added to the
      // typed set unchecked.
      if (m_geneId != null) {
        List rez = getHibernateSession()
            .createQuery("from DbHaplotype h where h.gene.accessionId=?")
            .setParameter(0, m_geneId)
            .list();
        m_geneHaplotypes.addAll(rez);
      }
      if (m_vipHapAnnId != -1) {
        List rez = getHibernateSession()
            .createQuery("from DbVipHaplotypeAnnotation vipHapAnn where vipHapAnn.id = ?")
            .setLong(0, m_vipHapAnnId)
            .list();
        // If no row matches, m_vipHapAnn stays null and save later treats the request as creating
        // a new annotation.
        if (rez.size() == 1) {
          m_vipHapAnn = (VipHaplotypeAnnotation)rez.get(0);
          AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
          getHaplotypesForVip();
          setRequestAttribute("linkAnnotations", m_linkAnnotations);
          setRequestAttribute("myObj", m_vipHapAnn);
        }
      }
    } catch (Exception ex) {
      String msg = "Fatal error while preparing action: " + ex.getMessage();
      addActionError(msg, msg, ex, true);
    }
  }

  /**
   * Create a new annotation for the given gene
   * @return the result code
   */
  public String newAnn() {
    m_vipHapAnn = new DbVipHaplotypeAnnotation();
    setRequestAttribute("myObj", m_vipHapAnn);
    // Session.get returns null when no gene has this id, so the new annotation then has no gene;
    // nothing is persisted here.
    m_vipHapAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
    return SUCCESS;
  }

  /**
   * Performs no work of its own; all loading happens in prepare.
   */
  public String load() {
    return SUCCESS;
  }

  public String save() {
    // the annotation has been edited somewhere else!
    if ((m_vipHapAnn != null) && (m_version != m_vipHapAnn.getVersion())) {
      addActionError("Concurrent modification error: either someone else has just edited this item, or you are attempting to edit this in 2 windows.");
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      getHaplotypesForVip();
      setRequestAttribute("myObj", m_vipHapAnn);
      return INPUT;
    }

    try {
      if (m_vipHapAnn == null) {
        // The new object is persisted further down only when getVersion() is below zero, which is
        // how this method tells an unsaved annotation.
        m_vipHapAnn = HibernateUtils.newInstance(getHibernateSession(), DbVipHaplotypeAnnotation.class);
        m_vipHapAnn.setGene((AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipHapAnn.setUserId(getUser().getUserId());
        m_isNew = true;
      }

      // process fields, keep track of errors
      CrossReference defXref = null;
      // Each field is parsed in its own try block so one submission reports every bad field, not
      // just the first.
      try {
        defXref = EditVipAnnotationAction.processDefinitiveXref(getHibernateSession(), m_defXref);
      } catch (PgkbException ex) {
        addFieldError("defXref", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<CrossReference> keyPmids = Sets.newTreeSet();
      try {
        keyPmids = EditVipAnnotationAction.processXrefs(getHibernateSession(), m_keyPmids);
      } catch (PgkbException ex) {
        addFieldError("keyPmids", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<LinkAnnotation> drugLinkAnns = Sets.newTreeSet();
      try {
        // Link annotations are built for the current user; drugs, diseases and phenotypes differ
        // only in input string and LinkAnnotationType.
        drugLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_drugs, LinkAnnotationType.VIP_DRUG, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("drugs", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<LinkAnnotation> disLinkAnns = Sets.newTreeSet();
      try {
        disLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_diseases, LinkAnnotationType.VIP_DISEASE, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("diseases", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<LinkAnnotation> phenoLinkAnns = Sets.newTreeSet();
      try {
        phenoLinkAnns = EditVipAnnotationAction.processLinkAnnotations(getHibernateSession(), m_phenotypes, LinkAnnotationType.VIP_PHENOTYPE, getUser().getUserId());
      } catch (PgkbException ex) {
        addFieldError("phenotypes", ex.getMessage());
        m_hasErrors = true;
      }

      SortedSet<AccessionIdentifier> phenotypeDatasets = Sets.newTreeSet();
      try {
        phenotypeDatasets = EditVipAnnotationAction.processPhenotypeDatasets(getHibernateSession(), m_phenotypeDatasets);
      } catch (PgkbException ex) {
        addFieldError("phenotypeDatasets", ex.getMessage());
        m_hasErrors = true;
      }

      // validation errors, so do not update the object
      if (m_hasErrors) {
        // if we just created a new object, reset its id
        if (m_isNew) {
          // Resetting the id makes the link-map and haplotype queries below run with -1 rather
          // than the unsaved object's id.
          m_vipHapAnn.setId(-1);
        }
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
        setRequestAttribute("linkAnnotations", m_linkAnnotations);
        getHaplotypesForVip();
        setRequestAttribute("myObj", m_vipHapAnn);
        return INPUT;
      }

      // update the fields
      if (!m_haplotypeName.equals(m_vipHapAnn.getName())) {
        m_vipHapAnn.setName(m_haplotypeName);
      }
      // The HTML form is regenerated only when the text changed: XmlUtils.cleanup first, then
      // conversion from wiki markup to HTML.
      if (!m_description.equals(m_vipHapAnn.getDescription())) {
        m_vipHapAnn.setDescription(m_description);
        //update description in html
        String descriptionClean = XmlUtils.cleanup(m_description);
        m_vipHapAnn.setDescriptionHtml(HtmlUtil.convertConfluenceToHtml(descriptionClean));
      }
      // Set unconditionally, so whatever processDefinitiveXref returned replaces the stored value.
      m_vipHapAnn.setDefinitiveXref(defXref);
      // Parsed PMIDs are passed to addKeyPmid one by one; nothing here removes ones stored
      // earlier.
      for(CrossReference keyPmid : keyPmids) {
        m_vipHapAnn.addKeyPmid(keyPmid);
      }

      // Links are attached from the link side by pointing each one at this annotation; the
      // annotation itself is not told.
      for (LinkAnnotation drugLinkAnn : drugLinkAnns) {
        drugLinkAnn.setAnnotation(m_vipHapAnn);
      }
      for (LinkAnnotation disLinkAnn : disLinkAnns) {
        disLinkAnn.setAnnotation(m_vipHapAnn);
      }
      for (LinkAnnotation phenoLinkAnn : phenoLinkAnns) {
        phenoLinkAnn.setAnnotation(m_vipHapAnn);
      }

      for (AccessionIdentifier pds : phenotypeDatasets) {
        m_vipHapAnn.addPhenotypeDataset(pds);
      }

      if (!m_phenotypeInfo.equals(m_vipHapAnn.getPhenotypeInfo())) {
        m_vipHapAnn.setPhenotypeInfo(m_phenotypeInfo);
        //update phenotype info in html
        String phenoInfoClean = XmlUtils.cleanup(m_phenotypeInfo);
        m_vipHapAnn.setPhenotypeInfoHtml(HtmlUtil.convertConfluenceToHtml(phenoInfoClean));
      }
      if (!m_appendix.equals(m_vipHapAnn.getAppendix())) {
        m_vipHapAnn.setAppendix(m_appendix);
        //update appendix in html
        String appendixClean = XmlUtils.cleanup(m_appendix);
        m_vipHapAnn.setAppendixHtml(HtmlUtil.convertConfluenceToHtml(appendixClean));
      }
      // reset fields
      m_drugs = "";
      m_diseases = "";
      m_phenotypes = "";

      // A loaded annotation is already persistent in the session and is flushed on commit, so only
      // a new one needs an explicit save.
      if (m_vipHapAnn.getVersion() < 0) {
        getHibernateSession().save(m_vipHapAnn);
      }

      // Runs after the save so the annotation has its id, which hasVipAnnotation uses to exclude
      // this annotation from its check.
      saveHaplotypes(m_isNew);

      // Haplotype errors found after the save return INPUT without committing the session.
      if (m_hasErrors) {
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
        setRequestAttribute("linkAnnotations", m_linkAnnotations);
        getHaplotypesForVip();
        setRequestAttribute("myObj", m_vipHapAnn);
        return INPUT;
      }

      HibernateUtils.commit(getHibernateSession());

      // Rebuilt after commit so the view reflects the stored links and haplotypes.
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      getHaplotypesForVip();
      setRequestAttribute("myObj", m_vipHapAnn);
      return SUCCESS;
    } catch (Exception ex) {
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipHapAnn.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      getHaplotypesForVip();
      setRequestAttribute("myObj", m_vipHapAnn);
      String msg = "Fatal error during save: " + ex.getMessage();
      addActionError(msg, msg, ex, true);
      return INPUT;
    }
  }

  /**
   * Deletes the annotation in one commit. Link annotations whose first source is DRAMEVEL are
   * deleted; the rest are kept but marked invalid. On success the removed id is returned as the
   * ajax result.
   */
  public String ajaxRemove() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Remove VipHaplotypeVariantAnnotation: " + m_vipHapAnnId);
    }

    // An id of 0 or the default of -1 is treated as a missing parameter.
    if(m_vipHapAnnId == 0 || m_vipHapAnnId == -1) {
      return ajaxError("Missing parameter");
    }
    try {
      // Session.get returns null when no annotation has this id.
      VipHaplotypeAnnotation vipHapAnn = (VipHaplotypeAnnotation) getHibernateSession().get(DbVipHaplotypeAnnotation.class, m_vipHapAnnId);

      List rez = getHibernateSession().createQuery("from DbLinkAnnotation link where link.annotation.id = ?")
              .setParameter(0, m_vipHapAnnId)
              .list();

      for (Object o : rez) {
        LinkAnnotation linkAnno = (LinkAnnotation) o;
        // getSources() is a sorted set, so first() is its lowest element; an empty set makes
        // first() throw, which the catch turns into an ajax error.
        if (linkAnno.getSources().first() == DataSource.DRAMEVEL) {
          getHibernateSession().delete(linkAnno);
        } else {
          // invalidate anything that was not entered by PGKB
          linkAnno.setValid(false);
        }
      }

      // Links are deleted or invalidated before the annotation is deleted, and all of it is
      // committed together.
      getHibernateSession().delete(vipHapAnn);
      HibernateUtils.commit(getHibernateSession());
      setAjaxResult(Long.toString(m_vipHapAnnId));
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Unlinks each haplotype with accession id m_haplotypeId from its VIP annotation and commits;
   * the annotation itself stays, and no ajax result value is set.
   */
  public String ajaxRemoveHaplotype() {

    List rez = getHibernateSession()
            .createQuery("from DbHaplotype h where h.accessionId=?")
            .setParameter(0, m_haplotypeId)
            .list();
    for(Object result : rez) {
      Haplotype hap = (Haplotype)result;
      hap.setVipHaplotypeAnnotation(null);
    }
    HibernateUtils.commit(getHibernateSession());
    return "ajaxResult";
  }

  /**
   * Refills m_haplotypes and publishes the list as a request attribute. The return value is
   * always SUCCESS, and callers ignore it.
   */
  private String getHaplotypesForVip() {
    // Selecting the collection path returns the haplotype elements themselves; m_vipHapAnn must be
    // non-null here.
    List rez = getHibernateSession()
            .createQuery("select vip.haplotypes from DbVipHaplotypeAnnotation vip where vip.id = ?")
            .setParameter(0, m_vipHapAnn.getId())
            .list();
    // Cleared first because save can call this more than once in one request, which would
    // otherwise duplicate entries.
    m_haplotypes.clear();
    for(Object result : rez) {
      m_haplotypes.add((Haplotype)result);
    }
    setRequestAttribute("haplotypes", m_haplotypes);
    rez = null;
    return SUCCESS;
  }
  ////////////////////////////////////
  // GETTERS / SETTERS / ...
  ////////////////////////////////////

  public void setGeneId(String geneId) {
    m_geneId = geneId;
  }

  public void setVipHapAnnId(long vipHapAnnId) {
    m_vipHapAnnId = vipHapAnnId;
  }

  public void setHaplotypeId(String haplotypeId) {
    m_haplotypeId = haplotypeId;
  }

    /**
   * @return  proper display string depending on previous error state.
   */
  public String getHaplotypeIdDisplay() {
    // With several linked haplotypes only the first in the sorted set is shown; after an error the
    // submitted text is echoed. m_vipHapAnn must be non-null.
    if (!m_hasErrors && !(m_vipHapAnn.getHaplotypes().isEmpty())) {
        //get the first haplotype accession_id from the annotation
        return m_vipHapAnn.getHaplotypes().first().getAccessionId();
    } else {
      return m_haplotypeId;
    }
  }

  public String getHaplotypeId() {
    return m_haplotypeId;
  }


  /**
   * Same pattern as the other *Display getters: submitted text after a failed save, stored value
   * otherwise.
   */
  public String getDescriptionDisplay() {
    if (m_hasErrors) {
      return m_description;
    } else {
      return m_vipHapAnn.getDescription();
    }
  }

  public void setDescription(String description) {
    m_description = description;
  }

  public String getHaplotypeNameDisplay() {
    if (m_hasErrors) {
      return m_haplotypeName;
    } else {
      return m_vipHapAnn.getName();
    }
  }

  public void setHaplotypeName(String haplotypeName) {
    m_haplotypeName = haplotypeName;
  }

  /**
   * Returns the submitted PMIDs only when re-showing a failed form; otherwise the input starts
   * empty.
   */
  public String getKeyPmidsDisplay() {
    if (m_hasErrors) {
      return m_keyPmids;
    } else {
      return "";
    }
  }

  public void setKeyPmids(String keyPmids) {
    m_keyPmids = keyPmids;
  }

  public String getDrugs() {
    return m_drugs;
  }

  public void setDrugs(String drugs) {
    m_drugs = drugs;
  }

  public String getDiseases() {
    return m_diseases;
  }

  public void setDiseases(String diseases) {
    m_diseases = diseases;
  }

  public String getPhenotypes() {
    return m_phenotypes;
  }

  public void setPhenotypes(String phenotypes) {
    m_phenotypes = phenotypes;
  }


  /**
   * Like the PMIDs, the datasets input is empty unless a failed save is being re-shown.
   */
  public String getPhenotypeDatasetsDisplay() {
    if (m_hasErrors) {
      return m_phenotypeDatasets;
    } else {
      return "";
    }
  }

  public void setPhenotypeDatasets(String phenotypeDatasets) {
    m_phenotypeDatasets = phenotypeDatasets;
  }

  public String getAppendixDisplay() {
    if (m_hasErrors) {
      return m_appendix;
    } else {
      return  m_vipHapAnn.getAppendix();
    }
  }
  public void setAppendix(String appendix) {
    m_appendix = appendix;
  }

  public String getPhenotypeInfoDisplay() {
    if (m_hasErrors) {
      return m_phenotypeInfo;
    } else {
      return  m_vipHapAnn.getPhenotypeInfo();
    }
  }

  public void setPhenotypeInfo(String phenotypeInfo) {
    m_phenotypeInfo = phenotypeInfo;
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getLinkAnnotations() {
    return m_linkAnnotations;
  }

  public List<Haplotype> getHaplotypes() {
    return m_haplotypes;
  }

  public SortedSet<Haplotype> getGeneHaplotypes() {
    return m_geneHaplotypes;
  }

  /**
   * Shows the stored reference's resource id; falls back to the submitted text after an error or
   * when none is stored.
   */
  public String getDefXrefDisplay() {
    if (!m_hasErrors && m_vipHapAnn.getDefinitiveXref() != null) {
      return m_vipHapAnn.getDefinitiveXref().getResourceId();
    } else {
      return m_defXref;
    }
  }


  public void setDefXref(String defXref) {
    m_defXref = defXref;
  }

  public VipHaplotypeAnnotation getVipHapAnn() {
    return m_vipHapAnn;
  }

  /**
   * Returns the submitted version, not the annotation's current version.
   */
  public long getVersion() {
    return m_version;
  }


  public void setVersion(long version) {
    m_version = version;
  }

  public String getHaplotypeDisplay(){
    return m_haplotypeDisplay;
  }

  public void setHaplotypeDisplay(String haplotypeDisplay) {
    m_haplotypeDisplay = haplotypeDisplay;
  }


  /**
   * m_haplotypeId, the form's haplotype, is a semicolon-separated list. Empty entries and surrounding spaces are
   * dropped, so " PA123; *2 ;;" yields "PA123" and "*2". Blank input skips all haplotype handling,
   * including the "at least one" check.
   */
  private void saveHaplotypes(boolean isNew) {
      if(!StringUtils.isBlank(m_haplotypeId)){
        Iterable<String> hapIt = Splitter.on(";").omitEmptyStrings().trimResults().split(m_haplotypeId);
        // Input that is not blank but yields no names, such as " ; ;", reaches the else branch and
        // is an error only for a new annotation.
        if (hapIt.iterator().hasNext()) {
          for(String hapName : hapIt) {
            Haplotype hap = null;
            try {
              // names starting with "PA" are haplotype accession ids
              if (hapName.startsWith("PA")) {
               // An accession id is looked up directly with Session.get, which returns null when
               // absent.
               hap  = (Haplotype)getHibernateSession().get(DbHaplotype.class, hapName);
              } else {
                // Other names are matched within gene m_geneId; uniqueResult throws when several
                // rows match, which the catch reports as not found.
                hap = (Haplotype)getHibernateSession()
                        .createQuery("from DbHaplotype h where h.name=? and h.gene.accessionId=?")
                        .setParameter(0, hapName)
                        .setParameter(1, m_geneId)
                        .uniqueResult();
              }
              if (hap == null) {
                addFieldError("haplotypeDisplay", "The specified haplotype name'" + hapName + "' could not be found.");
                m_hasErrors = true;
              }
            } catch(Exception ex) {
              addFieldError("haplotypeDisplay", "The specified haplotype name'" + hapName + "' could not be found.");
              m_hasErrors = true;
            }
            // A haplotype already held by another annotation is reported; valid ones are still
            // linked even when others fail, but the caller then returns INPUT without committing.
            if (hap != null) {
              if(hasVipAnnotation(hap)) {
                String msg = "Haplotype " + hap.getName() + " already has an annotation";
                addFieldError("haplotypeDisplay", msg);
                m_hasErrors = true;
              } else {
                // associate annotation with given haplotype(s)
                hap.setVipHaplotypeAnnotation(m_vipHapAnn);
              }
            }
          }
        } else if (isNew) {
          String msg = "No haplotypes specified, please specify at least one haplotype";
          addFieldError("haplotypeDisplay", msg);
          m_hasErrors = true;
        }
      }

    }

  /**
   * True if any other VIP haplotype annotation already links a haplotype with this accession id. A null
   * haplotype gives false.
   */
  private boolean hasVipAnnotation(Haplotype hap) {
    if (hap != null) {
        // ha.id<>? excludes the current annotation, so re-saving keeps its own haplotypes.
        // Example: a haplotype linked to annotation 7 gives no row when saving 7 and one row when
        // saving 9.
        List rez = getHibernateSession()
                .createQuery("select 1 from DbVipHaplotypeAnnotation ha join ha.haplotypes h where h.accessionId=? and ha.id<>?")
                .setParameter(0, hap.getAccessionId())
                .setParameter(1, m_vipHapAnn.getId())
                .list();
        return (rez != null && rez.size() > 0);

    }

    return false;
  }
}
