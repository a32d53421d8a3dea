/*
 * A JPA entity mapping one name/value row of a property table, keyed by name and versioned for
 * optimistic locking. The string constants name the known properties.
 */
package org.dramevel.api;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Stores various properties.
 *
 */
@Entity
@Table(name="PharmGenProperties", schema = "PgkbComm")
public class PgkbProperty {
  public static final String DB_SNP_VERSION = "dbSnpVersion";
  public static final String GP_VERSION = "gpVersion";
  public static final String NCBI_GENOME_VERSION = "ncbiGenomeVersion";
  public static final String LAST_AUTO_ANNOTATION = "lastAutomaticAnnotation";
  public static final String LAST_STAT_COLLECTION = "lastTimeStatisticsCollected";
  public static final String ALERT_MESSAGE = "alertMessage";
  public static final String WIKI_UPDATE_REQUESTED = "wikiUpdateRequested";
  public static final String LAST_LINKOUT_DUMP = "lastLinkOutDump";
  public static final String OTL_DATE = "otlDate";
  public static final String OTL_TEXT = "otlText";

  private String m_name;
  private String m_value;
  private int m_version;


  /**
   * Annotations sit on the getters, so the provider reads and writes through these accessors,
   * including the trimming setters.
   */
  @Id
  @Column(name = "name")
  @NotBlank
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    // A blank name is trimmed to null, which the NotBlank constraint then rejects.
    m_name = StringUtils.trimToNull(name);
  }


  @Column(name = "value")
  public String getValue() {
    return m_value;
  }

  public void setValue(String value) {
    // A whitespace-only value is stored as null, not as an empty string.
    m_value = StringUtils.trimToNull(value);
  }


  /**
   * An update made from a copy whose version no longer matches the row fails.
   */
  @Version
  @Column(name = "version", nullable = false)
  public int getVersion() {
    return m_version;
  }

  public void setVersion(int version) {
    m_version = version;
  }
}
