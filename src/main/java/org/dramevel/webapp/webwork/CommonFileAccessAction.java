/*
 * Serves single files out of the directory named by the common.dir action parameter. prepare
 * resolves the requested filename against that directory, flags names that contain ".." or
 * "javascript" or equal "listing.txt" through m_isKnownHack, and looks up a MIME type from the
 * extension; execute then only reports whether prepare recorded errors. download logs flagged
 * names; otherwise it sets Last-Modified and opens the stream that the result reads via
 * getInputStream. getFileSize and getLastModified read the same resolved file.
 */
package org.dramevel.webapp.webwork;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.ResultConstants;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This actions provides en entry point to browses the common files and allow them
 * to be downloaded.
 * <p>
 * Requires the following file configuration properties:
 * @config common.dir (String) - physical location of the common dir
 */
public class CommonFileAccessAction extends BasicAction implements Parameterizable, Preparable {

  private static final String sf_commonDirParam = "common.dir";
  private InputStream m_inputStream;
  private String m_contentType;
  private String m_filename;
  private boolean m_showFileSize = true;
  private boolean m_showLastModified = true;
  /**
   * When this is set, prepare stops before assigning m_dataFile or m_contentType, and download
   * checks it before touching any file.
   */
  private boolean m_isKnownHack;
  private File m_dataFile;

  public InputStream getInputStream() throws PgkbException {
    return m_inputStream;
  }
  
  public String getContentType() {
    return m_contentType;
  }
  
  public String getFilename() {
    return m_filename;
  }

  public void setFilename(String filename) {
    m_filename = filename;
  }

  public boolean isShowFileSize() {
    return m_showFileSize;
  }

  public void setShowFileSize(boolean showFileSize) {
    m_showFileSize = showFileSize;
  }

  public String getFileSize() {
    // Formats the length in human units via commons-io, so 2,097,152 bytes gives "2 MB". It
    // depends on prepare having resolved m_dataFile.
    return FileUtils.byteCountToDisplaySize(m_dataFile.length());
  }

  public boolean isShowLastModified() {
    return m_showLastModified;
  }

  public void setShowLastModified(boolean showLastModified) {
    m_showLastModified = showLastModified;
  }

  public Date getLastModified() {
    return new Date(m_dataFile.lastModified());
  }

  public void prepare() {
    if (StringUtils.isNotBlank(m_filename)) {
      String dirName = (String)getParams().get(sf_commonDirParam);
      if (StringUtils.isEmpty(dirName)) {
        addActionError("No common directory specified");
      } else {
        File commonDir = new File(dirName);
        if (!commonDir.exists() || !commonDir.isDirectory()) {
          addActionError("Common directory does not exist");
        }
        if (m_filename.contains("..") || m_filename.contains("javascript") || m_filename.equals("listing.txt")) {
          m_isKnownHack = true;
          return;
        }
        m_dataFile = new File(commonDir, m_filename);
      }
      // The extension is everything after the last dot, so "data.tar.gz" looks up the message key
      // "mime.gz". A name without a dot leaves m_contentType null, which leads to the unknown file
      // type error.
      int idx = m_filename.lastIndexOf(".");
      if (idx != -1) {
        m_contentType =  getText("mime." + m_filename.substring(idx + 1));
      }
      if (m_contentType == null) {
        addActionError("Unknown file type");
      }
    } else {
      addActionError("No file specified.");
    }
  }


  public String execute() {
    if (hasActionErrors()) {
      return ERROR;
    }
    return SUCCESS;
  }


  public String download() {
    if (m_isKnownHack) {
      WebUtils.logError(null, "Hack Attempt", "Tried to access: " + m_filename, null, ServletActionContext.getRequest());
      return ResultConstants.knownHackResult();
    }
    try {
      HttpServletResponse httpResponse = ServletActionContext.getResponse();
      // A missing file gives a zero timestamp here. The FileNotFoundException on the next line
      // then becomes the "File not found" error.
      httpResponse.setDateHeader("Last-Modified", m_dataFile.lastModified());

      m_inputStream = new FileInputStream(m_dataFile);
    } catch (FileNotFoundException ex) {
      addActionError("File not found", null, ex, true);
    } catch (Exception ex) {
      addActionError(ex);
    }
    if (hasActionErrors()) {
      return ERROR;
    }
    return SUCCESS;
  }
}
