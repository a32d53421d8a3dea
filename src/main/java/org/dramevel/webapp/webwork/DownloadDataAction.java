/*
 * Builds a haplotype table for a gene accession identifier as comma- or tab-separated text and
 * streams it as a download. execute derives the filename and MIME type from the data and format
 * parameters, asks GeneUtils for the table, and caches the result in the system temp directory
 * under that filename. Later requests for the same name stream the cached file without rewriting
 * it. Any failure is caught, the part file is removed and an error result is returned.
 */
package org.dramevel.webapp.webwork;

import de.schlichtherle.io.File;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.GeneUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Downloads gene haplotype data as a delimited file.
 */
public class DownloadDataAction extends BasicAction implements HibernateAware, UserRequired {
  private String m_format;
  private String m_objId;
  private String m_contentType;
  private String m_filename;
  private String m_data;
  private InputStream m_inputStream;
  private static final String sf_haplotypeHeader = "All alleles are displayed on the positive chromosomal strand.\n";

  public String execute() {
    Session session = getHibernateSession();
    FileWriter fileWriter = null;
    java.io.File partFile = null;
    try {
      AccessionIdentifier accId = (AccessionIdentifier)session.load(DbAccessionIdentifier.class, m_objId);
      // Only "haplotype" sets a base name; for example, symbol GENE1 with format tsv yields
      // GENE1-haplotypes.tsv.
      if (m_data.equalsIgnoreCase("haplotype")) {
        m_filename = accId.getSymbol() + "-haplotypes";
      }
      if (m_format.equalsIgnoreCase("tsv")) {
        m_filename += ".tsv";
      } else {
        m_filename += ".csv";
      }
      // Any format other than tsv, compared case-insensitively, falls back to a comma delimiter
      // and the CSV type.
      char delimiter = ',';
      if (m_format.equalsIgnoreCase("tsv")) {
        delimiter = '\t';
        m_contentType = getText("mime.tsv");
      } else {
        m_contentType = getText("mime.csv");
      }
      String table = "";
      if (accId.getObjectType() != ObjectType.GENE || !m_data.equalsIgnoreCase("haplotype")) {
        throw new PgkbException("No data associated with " + m_data + " for " + accId.getObjectType());
      } else {
        table = GeneUtils.makeHaplotypeCsv(session, accId, delimiter);
      }
      File tmpFile = new File(System.getProperty("java.io.tmpdir"), m_filename);
      if (!tmpFile.exists()) {
        // The content goes first to a uniquely named .part file beside the target, so the final
        // name only appears once the file is fully written.
        partFile = java.io.File.createTempFile(m_filename, ".part", tmpFile.getParentFile());
        partFile.deleteOnExit();
        fileWriter = new FileWriter(partFile);
        fileWriter.write(sf_haplotypeHeader);
        fileWriter.write(table);
        IOUtils.closeQuietly(fileWriter);
        // If the rename fails, the part file is dropped and the next line opens whatever file
        // already exists under the final name.
        if (partFile.renameTo(tmpFile)) {
          tmpFile.deleteOnExit();
        } else {
          partFile.delete();
        }
      }
      m_inputStream = new FileInputStream(tmpFile);
    } catch (Exception ex) {
      // Closing the writer a second time is harmless. Removing the part file keeps failed writes
      // out of the temp directory.
      IOUtils.closeQuietly(fileWriter);
      if (partFile != null) {
        partFile.delete();
      }
      addActionError("Error loading data", null, ex, true);
      return ERROR;
    }
    return SUCCESS;
  }


  public String getFormat() {
    return m_format;
  }

  public void setFormat(String format) {
    m_format = format;
  }

  public void setObjId(String objId) {
    m_objId = objId;
  }

  public String getContentType() {
    return m_contentType;
  }

  public String getFilename() {
    return m_filename;
  }

  public InputStream getInputStream() {
    return m_inputStream;
  }

  public String getData() {
    return m_data;
  }

  public void setData(String data) {
    m_data = data;
  }
}
