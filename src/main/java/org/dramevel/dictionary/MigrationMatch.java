/*
 * Holds one pairing of a dramevel object (name and id) with an entry from another source (source,
 * name and id), plus a status string saying how the pairing was reached. Callers fill the fields
 * through setters, which store values unchecked, and read them back through getters; toString puts
 * both sides and the status on one line.
 */
package org.dramevel.dictionary;

/**
 * POJO class for holding a comparison of two identifiers during ID migration.
 */
public class MigrationMatch {
  /**
   * The status values are plain strings, and setStatus stores any string, not only these four.
   */
  public static final String STATUS_UNFOUND = "UNFOUND";
  public static final String STATUS_UNCERTAIN = "UNCERTAIN";
  public static final String STATUS_NAMEMATCH = "FOUND NAME";
  public static final String STATUS_IDMATCH = "FOUND ID";
  /**
   * A match whose status is never set reports UNFOUND.
   */
  private String m_status = STATUS_UNFOUND;
  private String m_pgkbName;
  private String m_pgkbId;
  private String m_mappedSource;
  private String m_mappedName;
  private String m_mappedId;

  public String getStatus() {
    return m_status;
  }

  public void setStatus(String status) {
    m_status = status;
  }

  public String getPgkbName() {
    return m_pgkbName;
  }

  public void setPgkbName(String pgkbName) {
    m_pgkbName = pgkbName;
  }

  public String getPgkbId() {
    return m_pgkbId;
  }

  public void setPgkbId(String pgkbId) {
    m_pgkbId = pgkbId;
  }

  public String getMappedSource() {
    return m_mappedSource;
  }

  public void setMappedSource(String mappedSource) {
    m_mappedSource = mappedSource;
  }

  public String getMappedName() {
    return m_mappedName;
  }

  public void setMappedName(String mappedName) {
    m_mappedName = mappedName;
  }

  public String getMappedId() {
    return m_mappedId;
  }

  public void setMappedId(String mappedId) {
    m_mappedId = mappedId;
  }

  @Override
  public String toString() {
    // E.g. "src:123 (aspirin) <-> dramevel:PA1 (aspirin) [FOUND ID]". Unset fields print as
    // "null".
    StringBuilder sb = new StringBuilder();
    // The other source comes first as source:id (name), mirroring the dramevel side after the
    // arrow.
    sb.append(m_mappedSource);
    sb.append(":");
    sb.append(m_mappedId);
    sb.append(" (");
    sb.append(m_mappedName);
    sb.append(") <-> dramevel:");
    sb.append(m_pgkbId);
    sb.append(" (");
    sb.append(m_pgkbName);
    sb.append(") [");
    sb.append(m_status);
    sb.append("]");
    return sb.toString();
  }
}
