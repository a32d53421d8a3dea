/*
 * Fixed set of submission types, each with an id, short and display names, and two flags. The
 * flags say whether a submission of that type is processed after a non-XML upload or after an XML
 * upload. Constants register with a shared ExtendedEnumHelper as they are constructed, and the
 * static lookup and listing methods delegate to it.
 */
package org.dramevel.model.submission;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Submission type.
 *
 */

public enum SubmissionType implements ExtendedEnum {
  /**
   * The last two arguments are processOnNonXmlUpload and processOnXmlUpload. ATTACHMENT (true,
   * true) is processed for both kinds of upload, GENOTYPE (false, true) only for XML, and PATHWAY
   * (false, false) for neither. No constant here sets only the non-XML flag.
   */
  UNKNOWN(0, "unknown", "Unknown", false, false),
  GENOTYPE(1, "genotype", "Genotype", false, true),
  PHENOTYPE(2, "phenotype", "Phenotype", false, true),
  LITERATURE_ANNOTATION(3, "literatureAnnotation", "Literature Annotation", false, true),
  MISCELLANEOUS(4, "miscellaneous", "Miscellaneous", false, false),
  PATHWAY(5, "pathway", "Pathway", false, false),
  ATTACHMENT(6, "attachment", "Attachment", true, true),
  SNP_ARRAY(7, "snpArray", "SNP Array", true, true),
  DATASET(8, "dataset", "Dataset", false, true),
  NEW_SAMPLE_SUBJECT(9, "newSampleAndSubject", "New Samples and Subjects", false, false),
  AUTOMATIC_ANNOTATION(10, "automaticAnnotation", "Automatic Annotation", false, false),
  VARIANT_PHENOTYPE(11, "variantPhenotype", "Variant Phenotype", true, true),
  MINIMAL_GENOTYPE(12, "minimalGenotype", "Minimal Genotype", true, true);

  /**
   * Kept without an initializer because static initializers run after the enum constants, which
   * would drop their registrations.
   */
  private static ExtendedEnumHelper<SubmissionType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private boolean m_processOnNonXmlUpload;
  private boolean m_processOnXmlUpload;



  private SubmissionType(int id, String shortName, String displayName, boolean processOnNonXmlUpload, boolean processOnXmlUpload) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_processOnNonXmlUpload = processOnNonXmlUpload;
    m_processOnXmlUpload = processOnXmlUpload;
    // Registers the constant with the helper; the first constant built creates it.
    init();
  }

  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  @Override
  public int getId() {
    return m_id;
  }

  @Override
  public String getShortName() {
    return m_shortName;
  }

  @Override
  public String getDisplayName() {
    // Falls back to the short name when no display name is set; every constant here supplies one.
    if (m_displayName != null) {
      return m_displayName;
    } else {
      return m_shortName;
    }
  }

  /**
   * Read for a non-XML upload; true for ATTACHMENT, SNP_ARRAY, VARIANT_PHENOTYPE and
   * MINIMAL_GENOTYPE.
   */
  public boolean getProcessOnNonXmlUpload() {
    return m_processOnNonXmlUpload;
  }

  /**
   * Read for an XML upload; true for GENOTYPE, PHENOTYPE, LITERATURE_ANNOTATION, ATTACHMENT,
   * SNP_ARRAY, DATASET, VARIANT_PHENOTYPE and MINIMAL_GENOTYPE.
   */
  public boolean getProcessOnXmlUpload() {
    return m_processOnXmlUpload;
  }


  public static SubmissionType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static SubmissionType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<SubmissionType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<SubmissionType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }
}
