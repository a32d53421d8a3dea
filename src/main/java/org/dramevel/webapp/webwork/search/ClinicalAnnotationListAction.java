package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.comparators.ClinicalAnnotationComparator;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Display a list of Clinical Annotations.
 */
public class ClinicalAnnotationListAction extends BasicAction implements UserAware, HibernateAware {
  private String m_levelOfEvidence;
  private InputStream m_inputStream;
  private String m_contentType = getText("mime.csv");
  private String m_filename;
  private SortedMap<ClinicalAnnotation, List> m_annotations;

  /**
   * Default constructor.
   */
  public ClinicalAnnotationListAction() {
    super();
    // Entries are ordered by location. Two annotations the comparator treats as equal share one
    // entry, and the later list replaces the earlier one.
    m_annotations = Maps.newTreeMap(new ClinicalAnnotationComparator(ClinicalAnnotationComparator.Criteria.LOCATION));
  }

  /**
   * Load the list of clinical annotations.
   * @return "success"
   */
  public String execute() {
    Query query;
    // "top" limits the list to levels 1A and 1B. Any other value, including null from a blank
    // parameter, lists every annotation.
    if ("top".equals(m_levelOfEvidence)) {
      query = getHibernateSession().createQuery("from DbClinicalAnnotation ca where ca.levelOfEvidence.term in (?,?)").
          setParameter(0, "1A").setParameter(1, "1B");
    } else {
      query = getHibernateSession().createQuery("from DbClinicalAnnotation ca");
    }
    List rez = query.list();

    ClinicalAnnotation clinAnn;
    for (Object aRez : rez) {
      clinAnn = (ClinicalAnnotation)aRez;
      // Drugs, then genes, then location genes are appended without de-duplication. A gene both
      // related and at the location appears twice.
      List<AccessionIdentifier> accObjs = Lists.newArrayList();
      accObjs.addAll(clinAnn.getRelatedDrugs());
      accObjs.addAll(clinAnn.getRelatedGenes());
      // Location and its gene list may each be null.
      if (clinAnn.getLocation() != null && clinAnn.getLocation().getGenes() != null) {
        accObjs.addAll(clinAnn.getLocation().getGenes());

      }
      m_annotations.put(clinAnn, accObjs);
    }
    // These attributes are set after the loop, so an empty result still sets both.
    setRequestAttribute("annotations", m_annotations);
    setRequestAttribute("levelOfEvidence", m_levelOfEvidence);

    return SUCCESS;
  }

  /**
   * Download the list of clinical annotations.
   * @return "success"
   */
  public String downloadList() {
    Session session = getHibernateSession();
    FileWriter writer = null;
    try {
      m_filename = "clinicalAnnotations.csv";
      String csvData = AnnotationUtils.makeClinicalCsv(session);

      File tmpFile = File.createTempFile("clinicalAnnotations", ".csv");
      // The file has a unique name in the temp directory; the empty placeholder is removed first.
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
      writer = new FileWriter(tmpFile);
      writer.write(csvData);
      // The writer is closed before the stream is opened so the data is flushed to disk.
      IOUtils.closeQuietly(writer);
      // Each download has its own file, so it is removed once the returned stream has it open;
      // where an open file can't be removed, it goes when the JVM exits.
      tmpFile.deleteOnExit();
      m_inputStream = new FileInputStream(tmpFile);
      tmpFile.delete();
    } catch (Exception ex) {
      // The writer is still null if the CSV build failed, which closeQuietly accepts.
      IOUtils.closeQuietly(writer);
      addActionError("Couldn't make CSV data for clinical annotations");
      return ERROR;
    }
    return SUCCESS;
  }

  public String getLevelOfEvidence() {
    return m_levelOfEvidence;
  }

  public void setLevelOfEvidence(String levelOfEvidence) {
    m_levelOfEvidence = StringUtils.stripToNull(levelOfEvidence);
  }


  public SortedMap getAnnotations() {
    return m_annotations;
  }

  public InputStream getInputStream() {
    return m_inputStream;
  }

  public String getContentType() {
    return m_contentType;
  }

  public String getFilename() {
    return m_filename;
  }
}
