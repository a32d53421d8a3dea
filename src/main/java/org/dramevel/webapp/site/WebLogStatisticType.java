/*
 * Lists the kinds of object whose visits are counted, each with a numeric id, a short name and a
 * display name. Every constant registers itself in a shared helper while it is constructed, and
 * the static lookups by id and name read from that helper. WebLogStatistic.Key stores these ids,
 * so changing an id makes stored entries resolve to another constant or to none.
 */
package org.dramevel.webapp.site;

import java.util.Collection;

import org.dramevel.model.ObjectType;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * This enum is used to create a strict type list of objects to track counts for in the history.
 *
 * @see WebLogStatistic
 */
public enum WebLogStatisticType implements ExtendedEnum
{
  GENE(0, ObjectType.GENE),
  DRUG(1, ObjectType.DRUG),
  DISEASE(2, ObjectType.DISEASE),
  PATHWAY(3, ObjectType.PATHWAY),
  PHENOTYPE_DATASET(4, "phenotypeDataset", "Phenotype Dataset (obsolete)"),
  LITERATURE_ANNOTATION(5, ObjectType.LITERATURE_ANNOTATION),
  SUBMISSION_DOWNLOAD(6, "submissionDataDownload", "Submission Data Download"),
  GENE_GENOTYPE_DOWNLOAD(7, "geneGenotypeDownload", "Gene Page, Genotype Download"),
  GENE_PHENOTYPE_DOWNLOAD(8, "genePhenotypeDownload", "Gene Page, Phenotype Download"),
  PHENOTYPE_DATASET_GENOTYPE_DOWNLOAD(9, "phenotypeDatasetGenotypeDownload",
      "PhenotypeDataset Page, Genotype Download"),
  PHENOTYPE_DATASET_PHENOTYPE_DOWNLOAD(10, "phenotypeDatasetPhenotypeDownload",
      "PhenotypeDataset Page, Phenotype Download"),
  PROJECT(11, ObjectType.PROJECT),
  WEB_PAGE(12, "web", "Web Page"),
  DATASET(13, ObjectType.DATASET),
  SUBMISSION(15, ObjectType.SUBMISSION);

  /**
   * Left without an initializer: enum constants are built before the other static initializers
   * run, so an initializer here would replace the helper the constructors have already filled.
   */
  private static ExtendedEnumHelper<WebLogStatisticType> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;

  /**
   * Copies the short and display names from the matching ObjectType.
   */
  private WebLogStatisticType(int id, ObjectType type)
  {
    this(id, type.getShortName(), type.getDisplayName());
  }

  private WebLogStatisticType(int id, String shortName, String displayName)
  {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  private synchronized void init()
  {
    if (s_extendedEnumHelper == null)
    {
      s_extendedEnumHelper = new ExtendedEnumHelper<WebLogStatisticType>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  @Override
  public int getId()
  {
    return m_id;
  }

  @Override
  public String getShortName()
  {
    return m_shortName;
  }

  @Override
  public String getDisplayName()
  {
    // Falls back to the short name when no display name was supplied; toString shows the same
    // value.
    if (m_displayName != null)
    {
      return m_displayName;
    }
    else
      return m_shortName;
  }

  public static WebLogStatisticType lookupById(int id)
  {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static WebLogStatisticType lookupByName(String text)
  {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<WebLogStatisticType> getAllSortedById()
  {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<WebLogStatisticType> getAllSortedByName()
  {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public String toString()
  {
    return getDisplayName();
  }
}
