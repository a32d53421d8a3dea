/*
 * Looks up a stored attachment by numeric id or, failing that, by exact name, and exposes its
 * stream, MIME short name and a Content-Disposition value for the streaming result. execute must
 * run first, because every getter dereferences the attachment it loads.
 */
package org.dramevel.webapp.webwork;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.Attachment;
import org.dramevel.db.DbAttachment;
import org.dramevel.exception.PgkbException;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class DownloadAttachmentAction extends BasicAction implements HibernateAware {
  /**
   * -1 means no id was supplied, so execute falls back to the filename.
   */
  private long m_attachmentId = -1;
  private String m_filename;
  private boolean m_inline;
  private Attachment m_attachment;

  public DownloadAttachmentAction() {
  }
  
  public void setId(long id) {
    m_attachmentId = id;
  }
  
  public void setFilename(String filename) {
    // Blank or whitespace-only names become null and so count as absent.
    m_filename = StringUtils.trimToNull(filename);
  }

  public void setInline(boolean inline) {
    m_inline = inline;
  }

  public InputStream getInputStream() throws PgkbException {
    return m_attachment.getData();
  }
  
  public String getContentType() {
    return m_attachment.getMimeType().getShortName();
  }
  
  public String getContentDisposition() {
    if (m_inline) {
      // For inline true and name "a.pdf" this gives inline;filename="a.pdf". Otherwise the
      // attachment form asks the browser to save the file.
      return "inline;filename=\"" + getFilename() + "\"";
    }
    return "attachment;filename=\"" + getFilename() + "\"";
  }
  
  public String getFilename() {
    return m_attachment.getName();
  }
  
  
  public String execute() {
    try {
      if (m_attachmentId != -1) {
        m_attachment = (Attachment)getHibernateSession().get(DbAttachment.class, Long.valueOf(m_attachmentId));
      } else if (m_filename != null) {
        // Several attachments may share a name; only the first row of the result list is used.
        List rez = getHibernateSession().createQuery("from DbAttachment a where a.name = ?")
              .setString(0, m_filename).list();
        if (rez.size() > 0) {
          m_attachment = (Attachment)rez.get(0);
        }
      }
      if (m_attachment != null) {
        return SUCCESS;
      } else {
        // Reached when neither lookup found anything, including when neither an id nor a name was
        // given.
        return "410";  // 410 HTTP code means content is deleted/offline
      }
    } catch (Exception ex) {
      addActionError("Error loading attachment", null, ex, true);
      return ERROR;
    }
  }
  
}
