/*
 * Manages stored attachments through Hibernate: execute loads every DbAttachment for listing, save
 * stores an uploaded file as a new attachment, and delete removes one by id. save sanitizes the
 * upload name, derives the MIME type from it and rejects a name already in use, collecting all
 * problems before returning INPUT. Writes are committed with HibernateUtils.commit on the action's
 * session.
 */
package org.dramevel.webapp.webwork.dev;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Attachment;
import org.dramevel.api.MimeType;
import org.dramevel.db.DbAttachment;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.webapp.webwork.ActionUtils;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Edit rights required.
 */
public class EditAttachmentAction extends BasicAction implements HibernateAware, EditAware 
{
  /**
   * Request parameter name of the uploaded file, shared by save and getDataFile.
   */
  private static final String FILE_PARAM = "dataFile";
  private long m_id;
  private String m_property;
  /**
   * Uses the natural ordering of Attachment and is filled only by execute.
   */
  private SortedSet<Attachment> m_attachments = Sets.newTreeSet();
  
  public void setId(long id)
  {
    m_id = id;
  }
  
  
  public String getProperty()
  {
    return m_property;
  }
  public void setProperty(String property)
  {
    m_property = property;
  }
  
  
  public Set<Attachment> getAttachments()
  {
    return m_attachments;
  }
  
  /**
   * Renders the stored size in readable units, e.g. 2048 bytes becomes "2 KB"; if reading the size
   * fails, the exception message is shown in its place.
   */
  public String getFormattedSize(Attachment attachment)
  {
    try
    {
      return FileUtils.byteCountToDisplaySize(attachment.getDataSize());
    }
    catch (PgkbException ex)
    {
      return ex.getMessage();
    }
  }
  
  public File getDataFile()
  {
    return ActionUtils.getDataFile(FILE_PARAM);
  }
  
  public String execute()
  {
    Session session = getHibernateSession();
    try
    {
      Query query = session.createQuery("from DbAttachment");
      m_attachments.addAll(query.list());
      return SUCCESS;
    }
    catch (Exception ex)
    {
      addActionError("Error loading attachments", null, ex, true);
      return INPUT;
    }
  }
  
  public String save()
  {
    String origFilename = ActionUtils.getDataFilename(FILE_PARAM);
    String filename = origFilename;
    MimeType mimeType = null;
    if (filename == null)
      addFieldError(FILE_PARAM, "Please specify the filename.");
    else
    {
      // Replace unsafe characters in the filename with underscores.
      filename = filename.replaceAll("[ ,\\(\\)\\[\\]<>!@#$%&\\*]", "_").replaceAll("_+", "_");
      // Example: "my file (v2).xls" becomes "my_file_v2_.xls", because the space and both
      // parentheses turn into "_" and the resulting "__" collapses to one; any rename is reported
      // to the user.
      if (!filename.equals(origFilename))
      {
        addActionMessage("Please note that your file has been renamed to \"" + filename
            + "\" from \"" + origFilename + "\" to avoid the use of unsafe characters.");
      }
      mimeType = MimeType.getMimeType(filename);
      if (mimeType == null)
      {
        addFieldError(FILE_PARAM, "The attachment type (" + MimeType.getExtension(filename) + ") is not supported.");
      }
    }
    Session session = getHibernateSession();
    try
    {
      // A duplicate name is only recorded here; like the other checks it turns into INPUT at
      // hasErrors, so all problems are shown together.
      Long id = (Long)session.createQuery("select a.id from DbAttachment a where a.name = ?")
          .setString(0, filename)
          .uniqueResult();
      if (id != null)
      {
        addActionError("An existing attachment (ID:<a href=\"/download.action?id=" + id + "\">" + id + "</a>) is already using the name \"" + filename + "\"");
      }
      if (hasErrors())
        return INPUT;
      // Create
      Attachment attachment = HibernateUtils.newInstance(session, DbAttachment.class);
      
      // Set
      attachment.setData(new FileInputStream(getDataFile()));
      attachment.setMimeType(mimeType);
      attachment.setName(filename);
      attachment.setUserId(getUser().getUserId());
      attachment.setProperty(getProperty());
      
      // Save
      session.save(attachment);
      // Commits right after save so the new attachment is persisted before SUCCESS is returned.
      HibernateUtils.commit(session);
      
      return SUCCESS;
    }
    catch (Exception ex)
    {
      addActionError(ex);
      return INPUT;
    }
  }
  
  public String delete()
  {
    Session session = getHibernateSession();
    try
    {
      // load returns a proxy without querying at once; an id with no row surfaces as an exception
      // later in this block and ends as INPUT.
      Attachment attachment = (Attachment) getHibernateSession().load(DbAttachment.class, m_id);
      getHibernateSession().delete(attachment);
      HibernateUtils.commit(session);
      return SUCCESS;
    }
    catch (Exception ex)
    {
      addActionError(ex);
      return INPUT;
    }
  }
}
