/*
 * Maps known MIME types to file extensions so a file name can be checked against one type or
 * resolved to its type. While it is being built, each constant registers with a shared helper and
 * puts each of its extensions into a shared extension map. Class initialization fails if two
 * constants claim the same extension. getExtension takes the text after the last dot, and validate
 * and getMimeType lowercase that text before matching.
 */
package org.dramevel.api;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Known mime types, along with their file extensions.
 *
 */
public enum MimeType implements ExtendedEnum {
  CSV(0, "text/csv", "CSV", "csv"),
  WORD(1, "application/msword", "Word", "doc", "docx"),
  GIF(2, "image/gif", "GIF image", "gif"),
  GZIP(3, "application/x-gzip", "GZip", "gz"),
  JPEG(4, "image/jpeg", "JPEG image", "jpg", "jpeg"),
  PDF(5, "application/pdf", "PDF", "pdf"),
  PGN(6, "image/png", "PNG image", "png"),
  PPT(7, "application/vnd.ms-powerpoint", "PowerPoint", "ppt", "pptx"),
  TEXT(8, "text/plain", "Text", "txt"),
  EXCEL(9, "application/vnd.ms-excel", "Excel", "xls", "xlsx"),
  XML(10, "text/xml", "XML", "xml"),
  ZIP(11, "application/zip", "Zip", "zip");


  private static ExtendedEnumHelper<MimeType> s_extendedEnumHelper;
  /**
   * Keyed by extension and created together with the helper by the first constant, since a
   * declaration initializer would run after the constants and wipe their entries.
   */
  private static Map<String, MimeType> s_extensionMap;
  private int m_id;
  private String m_shortName;
  private String m_displayName;
  /**
   * This field initializer runs before the constructor body, so the set already exists when the
   * extensions are added.
   */
  private Set<String> m_extensions = Sets.newHashSet();

  MimeType(int id, String shortName, String displayName, String ... extensions) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_extensions.addAll(Arrays.asList(extensions));
    init();
  }
  
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
      s_extensionMap = Maps.newHashMap();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);

    for (String ext : m_extensions) {
      // put returns the previous owner, so a second constant listing an extension such as "doc"
      // throws here, and the exception aborts loading of the whole enum.
      MimeType prev = s_extensionMap.put(ext, this);
      if (prev != null) {
        throw new IllegalStateException("Extension '" + ext + "' for " + m_shortName + " has already been mapped to " + prev.getShortName());
      }
    }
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
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }


  /**
   * Trims the name, then keeps the text after the last dot, keeping its case. For example, "
   * report.final.PDF " gives "PDF" and "archive.tar.gz" gives "gz". A name with no dot comes back
   * whole after trimming, and null or blank input gives null.
   */
  public static String getExtension(String fileName) {
    String extension = StringUtils.trimToNull(fileName);
    if (extension != null) {
      int idx = extension.lastIndexOf(".");
      if (idx != -1) {
        extension = extension.substring(idx + 1);
      }
    }
    return extension;
  }


  public boolean validate(String fileName) {
    String extension = getExtension(fileName);
    // Lowercases before matching because every listed extension is lowercase, so "Photo.JPG"
    // validates for JPEG.
    return (extension != null && m_extensions.contains(extension.toLowerCase()));
  }

  public static MimeType getMimeType(String fileName) {
    String extension = getExtension(fileName);
    if (extension == null) {
      return null;
    }
    // Returns null both when there is no extension and when no constant lists it.
    return s_extensionMap.get(extension.toLowerCase());
  }

  public static MimeType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static MimeType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<MimeType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();  
  }
  
  public static Collection<MimeType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();  
  }
  

  public final String toString() {
    return getDisplayName();
  }
}
