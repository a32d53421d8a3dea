/*
 * Produces a pathway download in one of four formats, either as a single file or inside a zip, and
 * caches it in the system temp directory. execute loads the pathway by its PA number, picks the
 * entry filename and MIME type for the requested type, and builds a cache name from the number, a
 * name-derived id, the last-updated date and the type. A cached file younger than five days is
 * reused. Otherwise generateData writes it, copying stored submission data for BioPAX and GPML or
 * generating the components and evidence tables.
 */
package org.dramevel.webapp.webwork;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileOutputStream;

// a plain stream: the zip is sent as a file, not read as an archive (a virtual directory)
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.exporter.PathwayEvidenceExporter;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.util.PathwayUtils;
import org.dramevel.util.StreamUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Downloads pathway data (BioPAX, GPML, components or evidence), optionally zipped.
 */
public class DownloadPathwayDataAction extends BasicAction implements HibernateAware, UserAware, UserRequired {
  /**
   * These values are matched exactly, case-sensitively, against the download type, and the matched
   * value also ends the cache filename.
   */
  public static final String EVIDENCE = "evidence";
  public static final String BIOPAX = "biopax";
  public static final String GPML = "gpml";
  public static final String COMPONENTS = "components";

  private String m_downloadType;
  private String m_pathwayPANumber;
  private InputStream m_inputStream;
  private String m_contentType;
  private String m_filename;
  private String m_pathwayName;
  private boolean m_zip;

  /**
   * Set the format of the download.
   *
   * @param format
   *                The type of download requested.
   */
  public void setDownloadType(String format) {
    m_downloadType = format;
  }

  /** Set the pathway id PA###### */
  public void setPathwayPANumber(String paNum) {
    m_pathwayPANumber = paNum;
  }

  /** Set the pathway name */
  public void setPathwayName(String name) {
    m_pathwayName = name;
  }

  /** Option for compressing the data in Zip format */
  public void setZip(boolean doZip) {
    m_zip = doZip;
  }

  /**
   * Get the stream of data for this pathway type.
   *
   * @return The input stream.
   */
  public InputStream getInputStream() throws PgkbException {
    return m_inputStream;
  }

  /** The content type */
  public String getContentType() {
    return m_contentType;
  }

  /** The filename */
  public String getFilename() {
    return m_filename;
  }

  /** Attempt the download. */
  public String execute() {
    // The redirect repeats this request's parameters. It is set before any other work, so it is in
    // place on every return path.
    setRedirect("/downloadPathwayData.action?pathwayPANumber=" + m_pathwayPANumber +
                 "&pathwayName=" + urlEncode(m_pathwayName) + "&downloadType=" + m_downloadType);

    File dataFile = null;
    try {
      Pathway pathway = (Pathway)getHibernateSession().load(DbPathway.class, m_pathwayPANumber);

      // Runs of non-word characters in the date become underscores, so "2008-05-01 10:00:00.0"
      // becomes "2008_05_01_10_00_00_0". A new update date therefore gives a new cache name, and
      // older copies are not picked up.
      String date = pathway.getDateLastUpdated().toString();
      String safeName = PathwayUtils.nameToId(m_pathwayName);
      StringBuilder zipFilenameBuilder = new StringBuilder()
          .append(m_pathwayPANumber).append("-")
          .append(safeName).append("-")
          .append(date.replaceAll("\\W+","_")).append("-");

      if (m_downloadType.equals(DownloadPathwayDataAction.BIOPAX)) {
        zipFilenameBuilder.append(DownloadPathwayDataAction.BIOPAX);
        m_filename = m_pathwayPANumber + ".owl";
        m_contentType = getText("mime.xml");
      } else if (m_downloadType.equals(DownloadPathwayDataAction.GPML)) {
        zipFilenameBuilder.append(DownloadPathwayDataAction.GPML);
        m_filename = m_pathwayPANumber + ".gpml";
        m_contentType = getText("mime.xml");
      } else if (m_downloadType.equals(DownloadPathwayDataAction.COMPONENTS)) {
        zipFilenameBuilder.append(DownloadPathwayDataAction.COMPONENTS);
        m_filename = m_pathwayPANumber + ".tsv";
        m_contentType = getText("mime.tsv");
      } else if (m_downloadType.equals(DownloadPathwayDataAction.EVIDENCE)) {
        zipFilenameBuilder.append(DownloadPathwayDataAction.EVIDENCE);
        m_filename = m_pathwayPANumber + "-evidence.tsv";
        m_contentType = getText("mime.tsv");
      } else {
        // This returns before any file is touched, so the cleanup in the catch block does not
        // apply.
        addActionError("Unknown format.");
        return ERROR;
      }

      if (m_zip) {
        // Here dataFile is a TrueZIP file whose .zip path is treated as an archive, and the child
        // File below names an entry inside it.
        dataFile = new File(System.getProperty("java.io.tmpdir"), zipFilenameBuilder.toString() + ".zip");
        if (!isValid(dataFile)) {
          File tmpFile = new File(dataFile, m_filename);
          generateData(tmpFile, pathway);
        }
        // the entry is written into the zip file when the archive is unmounted
        File.umount(dataFile);
        m_contentType = getText("mime.zip");
      } else {
        // Without zip, the cache name is the zip base name plus the entry filename, for example
        // PA123-name-date-gpml-PA123.gpml.
        dataFile = new File(System.getProperty("java.io.tmpdir"), zipFilenameBuilder.toString() + "-" + m_filename);
        if (!isValid(dataFile)) {
          generateData(dataFile, pathway);
        }
      }
      m_inputStream = new FileInputStream(dataFile);
      return SUCCESS;
    } catch (Exception ex) {
      // commons-io ignores a null file, which is the case when loading the pathway fails.
      // Otherwise the possibly incomplete cache file is removed so a later request does not reuse
      // it.
      FileUtils.deleteQuietly(dataFile);
      addActionError("Error loading data", null, ex, true);
      return ERROR;
    }
  }

  private boolean isValid(File file) {
    if (!file.exists()) {
      return false;
    }
    Date lastModified = new Date(file.lastModified());
    // Five days is 432,000,000 ms, which still fits in int arithmetic. A file modified exactly at
    // the cutoff counts as stale because after is strict.
    Date fiveDaysAgo  = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5);
    return lastModified.after(fiveDaysAgo);
  }

  /** generate the bytes of data (and cache) */
  private void generateData(File file, Pathway pathway) throws Exception {
    FileOutputStream fileOut = null;
    try {
      // Opening the stream creates or truncates the file before any data is chosen. If no matching
      // event is found, the cached file stays empty.
      fileOut = new FileOutputStream(file);
      if (m_downloadType.equals(BIOPAX) || m_downloadType.equals(GPML)) {
        // Only the first submission record of the pathway is consulted.
        Submission submission = pathway.getSubmissionRecords().first();
        SortedSet<SubmissionEvent> history = submission.getHistory();
        if (history == null || history.isEmpty()) {
          return;
        }
        Object[] events = history.toArray();
        //find most relevant file based on historical search
        for (int x = history.size() - 1; x >= 0; x--) {
          SubmissionEvent event = (SubmissionEvent) events[x];
          if (m_downloadType.equals(GPML) && (event.getType() == SubmissionEventType.NON_XML_RESUBMITTED ||
                                              event.getType() == SubmissionEventType.NON_XML_SUBMITTED) ||
              m_downloadType.equals(BIOPAX) && (event.getType() == SubmissionEventType.SUBMITTED ||
                                                event.getType() == SubmissionEventType.RESUBMITTED)) {
            StreamUtils.copy(event.getData(), fileOut);
            break;
          }
        }
      } else if (m_downloadType.equals(COMPONENTS)) {
        printTsv(getHibernateSession(), pathway, fileOut);
      } else if (m_downloadType.equals(EVIDENCE)) {
        PathwayEvidenceExporter.generatePathwayEvidence(fileOut, m_pathwayPANumber);
      }
    } catch (Exception ex) {
      IOUtils.closeQuietly(fileOut);
      throw ex;
    } finally {
      IOUtils.closeQuietly(fileOut);
    }
  }

  /** Print out all rows of components */
  public static void printTsv(Session session, Pathway pathway, FileOutputStream fileOut) throws PgkbException {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(fileOut);
      PathwayUtils.listEntities(pathway, writer, session);
    } finally {
      // Closing the PrintWriter flushes the buffered rows and also closes the stream that was
      // passed in.
      IOUtils.closeQuietly(writer);
    }
  }
}
