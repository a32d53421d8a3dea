/*
 * Holds the header metadata, column headers and position rows of a VCF dataset and renders them as
 * text in toString. The five scalar meta fields come first in fixed order, then one FILTER and one
 * FORMAT line per map entry, then a tab-joined header line starting with "#", and one line per
 * position. Each row's fields come from VcfPosition.fieldToString, called in column header order.
 * Callers fill the object through the setters and add or put methods; the getters return the
 * stored collections themselves.
 */
package org.dramevel.importer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Represents a dataset of position in VCF format.
 */
public class VcfDataset {
  /**
   * Put before every meta line, with "key=value" after it.
   */
  private static final String sf_metaPrefix = "##";

  /**
   * Put before the single tab-joined column header line.
   */
  private static final String sf_colPrefix = "#";

  private static final String sf_metaFileFormat = "fileformat";
  private static final String sf_metaDate = "filedate";
  private static final String sf_metaSource = "source";
  private static final String sf_metaReference = "reference";
  private static final String sf_metaPhasing = "phasing";

  private static final String sf_metaInfo = "INFO";
  private static final String sf_metaFilter = "FILTER";
  private static final String sf_metaFormat = "FORMAT";

  private String m_format;
  private String m_filedate;
  private String m_source;
  private String m_reference;
  private String m_phasing;
  /**
   * The header order decides both the header line and the order of each row's fields.
   */
  private List<String> m_columnHeaders = Lists.newArrayList();

  private List<VcfPosition> m_vcfPositions = Lists.newArrayList();
  /**
   * Both maps are keyed by ID, with the description as value; HashMap iteration order is
   * unspecified, so FILTER and FORMAT lines may appear in any order.
   */
  private Map<String, String> m_filters = Maps.newHashMap();
  private Map<String, String> m_formats = Maps.newHashMap();

  public String getFormat() {
    return m_format;
  }

  public void setFormat(String format) {
    m_format = format;
  }

  public String getFiledate() {
    return m_filedate;
  }

  public void setFiledate(String filedate) {
    m_filedate = filedate;
  }

  public String getSource() {
    return m_source;
  }

  public void setSource(String source) {
    m_source = source;
  }

  public String getReference() {
    return m_reference;
  }

  public void setReference(String reference) {
    m_reference = reference;
  }

  public List<String> getColumnHeaders() {
    return m_columnHeaders;
  }

  public void setColumnHeaders(List<String> columnHeaders) {
    m_columnHeaders = columnHeaders;
  }

  public void addColumnHeader(String header) {
    // After setColumnHeaders(null) this does nothing instead of failing.
    if (header != null && m_columnHeaders != null) {
      m_columnHeaders.add(header);
    }
  }

  public void removeColumnHeader(String header) {
    if (header != null && m_columnHeaders != null) {
      // List.remove(Object) drops only the first equal header.
      m_columnHeaders.remove(header);
    }
  }

  public List<VcfPosition> getVcfPositions() {
    return m_vcfPositions;
  }

  public void setVcfPositions(List<VcfPosition> vcfPositions) {
    m_vcfPositions = vcfPositions;
  }

  public void addVcfPosition(VcfPosition position) {
    if (position != null && m_vcfPositions != null) {
      m_vcfPositions.add(position);
    }
  }

  public void removeVcfPosition(VcfPosition position) {
    if (position != null && m_vcfPositions != null) {
      // Matches by VcfPosition.equals and drops only the first match.
      m_vcfPositions.remove(position);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendMetaToBuilder(sb, sf_metaFileFormat, getFormat());
    appendMetaToBuilder(sb, sf_metaDate, getFiledate());
    appendMetaToBuilder(sb, sf_metaSource, getSource());
    appendMetaToBuilder(sb, sf_metaReference, getReference());
    appendMetaToBuilder(sb, sf_metaPhasing, getPhasing());

    // E.g. putFilter("q10", "Quality below 10") writes "##FILTER=<ID=q10,Description=Quality below
    // 10>".
    for (String filterKey : getFilters().keySet()) {
      appendMetaToBuilder(sb, sf_metaFilter,
          "<ID=" + filterKey + ",Description=" + getFilters().get(filterKey) + ">");
    }
    for (String formatKey : getFormats().keySet()) {
      appendMetaToBuilder(sb, sf_metaFormat,
          "<ID=" + formatKey + ",Description=" + getFormats().get(formatKey) + ">");
    }

    // With no column headers no rows are written either, so the output holds only meta lines.
    if (getColumnHeaders() != null && !getColumnHeaders().isEmpty()) {
      StringBuilder sbHeader = new StringBuilder();
      sbHeader.append(sf_colPrefix);
      sbHeader.append(Joiner.on("\t").join(getColumnHeaders()));

      sb.append(sbHeader.toString()).append("\n");

      List<String> posFields = Lists.newArrayList();
      for (VcfPosition position : getVcfPositions()) {
        for (String header : getColumnHeaders()) {
          posFields.add(position.fieldToString(header));
        }
        // Null fields are written as empty strings, so each row keeps one field per header.
        sb.append(Joiner.on("\t").useForNull("").join(posFields)).append("\n");
        // Cleared so the list is reused for the next row.
        posFields.clear();
      }
    }
    return sb.toString();
  }

  private void appendMetaToBuilder(StringBuilder sb, String fieldName, String fieldValue) {
    // A null value leaves out the whole meta line.
    if (fieldValue != null) {
      sb.append(sf_metaPrefix).append(fieldName).append("=").append(fieldValue).append("\n");
    }
  }

  public String getPhasing() {
    return m_phasing;
  }

  public void setPhasing(String phasing) {
    m_phasing = phasing;
  }

  public Map<String, String> getFilters() {
    return m_filters;
  }

  public void setFilters(Map<String, String> filters) {
    m_filters = filters;
  }

  public void putFilter(String key, String value) {
    // Replaces any existing description stored under the same key.
    m_filters.put(key, value);
  }

  public void removeFilter(String key) {
    m_filters.remove(key);
  }

  public Map<String, String> getFormats() {
    return m_formats;
  }

  public void setFormats(Map<String, String> formats) {
    m_formats = formats;
  }

  public void putFormat(String key, String value) {
    m_formats.put(key, value);
  }

  public void removeFormat(String key) {
    m_formats.remove(key);
  }
}
