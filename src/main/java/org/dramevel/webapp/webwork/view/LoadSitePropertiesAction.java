package org.dramevel.webapp.webwork.view;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.PgkbProperty;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DbMetadataWork;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.User;
import org.dramevel.util.DbUtils;
import org.dramevel.util.Mailer;
import org.dramevel.util.PgkbPropertyUtils;
import org.dramevel.webapp.site.SiteManager;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display/update general configuration information.
 */
public class LoadSitePropertiesAction extends BasicAction implements HibernateAware, UserRequired, Cancellable {

  private static final Logger sf_logger = LoggerFactory.getLogger(LoadSitePropertiesAction.class);
  /**
   * 1024 * 1024 = 1048576 bytes. The values below use integer division, so 1.9 MB shows as 1.
   */
  private static final long sf_bytesInMB = 1024 * 1024;
  private long m_jvmMaxMemory;
  private long m_jvmTotalMemory;
  private long m_jvmFreeMemory;
  private long m_jvmUsedMemory;
  private int m_jvmMemoryPercentage;
  private String m_dbUrl;
  private String m_dbUserName;
  private String m_dbVersion;
  private String m_alertMessage;
  private boolean m_isSubmissionEnabled;
  private String m_vipWikiTimestamp;
  private String m_rsrcWikiTimestamp;
  private String m_wikiUpdateRequested;
  private String m_spaceKey;
  
  /**
   * Get the JVM version.
   * @return version string
   */
  public String getJvmVersion() {
    return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
  }

  /**
   * Get the total configured memory in megabytes.
   * @return max memory
   */
  public long getJvmMaxMemory() {
    return m_jvmMaxMemory;
  }

  /**
   * Get the currently allocated memory in megabytes.
   * @return total memory
   */
  public long getJvmTotalMemory() {
    return m_jvmTotalMemory;
  }

  /**
   * Get the current free memory in megabytes.
   * @return free memory
   */
  public long getJvmFreeMemory() {
    return m_jvmFreeMemory;
  }

  /**
   * Get the current used memory in megabytes.
   * @return used memory
   */
  public long getJvmUsedMemory() {
    return m_jvmUsedMemory;
  }

  /**
   * Get the percentage of max memory currently used.
   * @return percent used
   */
  public int getJvmMemoryPercentage() {
    return m_jvmMemoryPercentage;
  }

  /**
   * Get the URL for the database.
   * @return database URL
   */
  public String getDbUrl() {
    return m_dbUrl;
  }

  /**
   * Get the user name for the database.
   * @return database user ID
   */
  public String getDbUserName() {
    return m_dbUserName;
  }

  /**
   * Get the version of the database.
   * @return database version string
   */
  public String getDbVersion() {
    return m_dbVersion;
  }

  /**
   * Get the type of server architecture.
   * @return architecture string
   */
  public String getOsArchitecture() {
    return System.getProperty("os.arch");
  }

  /**
   * Get the type of operating system.
   * @return OS name and version
   */
  public String getOsSystem() {
    return System.getProperty("os.name") + ", " + System.getProperty("os.version");
  }

  /**
   * The current timestamp
   * @return timestamp as string
   */
  public String getCurrentTimestamp() {
    return new SimpleDateFormat().format(new Date());
  }

  /**
   * Get the timestamp of timestamp-vip.txt in the web root. This can be null if the file does not exist.
   * @return last update timestamp
   */
  public String getVipWikiTimestamp() {
    return m_vipWikiTimestamp;
  }

  /**
   * Get the timestamp of timestamp-rsrc.txt in the web root. This can be null if the file does not exist.
   * @return last update timestamp
   */
  public String getRsrcWikiTimestamp() {
    return m_rsrcWikiTimestamp;
  }

  /**
   * Get the alert message.
   * @return alert message
   */
  public String getAlertMessage() {
    return m_alertMessage;
  }

  /**
   * Set the alert message.
   * @param alertMessage alert message or null or empty of none
   */
  public void setAlertMessage(String alertMessage) {
    m_alertMessage = StringUtils.trimToNull(alertMessage);
  }
  
  /**
   * Get the flag indicating if submission is allowed.
   * @return submission enabled flag
   */
  public boolean isSubmissionEnabled() {
    return m_isSubmissionEnabled;
  }

  /**
   * Set the flag indicating if submission is allowed.
   * @param submissionEnabled submission enabled flag
   */
  public void setSubmissionEnabled(boolean submissionEnabled) {
    m_isSubmissionEnabled = submissionEnabled;
  }

  /**
   * Get the requested wiki updates.
   * @return requested updates
   */
  public String getWikiUpdateRequested() {
    return m_wikiUpdateRequested;
  }

  /**
   * Set the space key for which a wiki update should occur.
   * @param spaceKey space key
   */
  public void setSpaceKey(String spaceKey) {
    m_spaceKey = spaceKey;
  }
  
  /**
   * Ensure the user is a developer.
   */
  public void validate() {
    // Adding an action error here is the only check in this class that the user is a developer.
    if (!isUserIsDeveloper()) {
      addActionError(getText("err.privs"));
    }
  }

  /**
   * Update the site properties.
   * @return success
   */
  public String update() {

    SiteManager siteManager = getSiteManager();
    siteManager.setAlertMessage(m_alertMessage);
    siteManager.setSubmissionEnabled(m_isSubmissionEnabled);

    addActionMessage(getText("conf.update"));
    return SUCCESS;
  }

  /**
   * Request a space update.
   * @return success
   */
  public String requestWikiUpdate() {

    User user = getUser();
    try {

      m_wikiUpdateRequested = wikiUpdateRequested(getHibernateSession(), m_spaceKey, getUser().getUserId());

      try {

        // A failed notification is only logged. The stored request and the success message are
        // kept, so the request is not lost.
        Mailer.sendMsgBySmtp(user.getEmail(), user.getName(),
            "operations@site.example",
            "Wiki Update Requested (" + (DbUtils.isLiveSchema(getHibernateSession()) ? "www)" : "preview)"),
            "A wiki update has been requested for " + m_wikiUpdateRequested + ".");
      } catch (PgkbException ex) {
        WebUtils.logError(sf_logger, "Error sending notification message", ex, ServletActionContext.getRequest());
      }

      addActionMessage(getText("conf.update"));
    } catch (PgkbException ex) {
      String msg = "Error setting update request";
      addActionError(msg, msg, ex, true);
    }

    return SUCCESS;
  }

  /**
   * Display the general site configuration properties.
   * @return success
   */
  public String execute() {

    // display memory in megabytes
    Runtime rt = Runtime.getRuntime();
    m_jvmMaxMemory = rt.maxMemory() / sf_bytesInMB;
    m_jvmTotalMemory = rt.totalMemory() / sf_bytesInMB;
    m_jvmFreeMemory = rt.freeMemory() / sf_bytesInMB;
    // Computed from already-truncated megabyte values, so it can differ by 1 MB from the exact
    // byte difference.
    m_jvmUsedMemory = m_jvmTotalMemory - m_jvmFreeMemory;
    // Measured against the maximum heap, not the current heap. For example, 512 MB used of a 2048
    // MB maximum gives 25. The float math truncates toward zero.
    m_jvmMemoryPercentage = (int)(((float)m_jvmUsedMemory / (float)m_jvmMaxMemory) * 100f);

    // overall DB properties
    try {

      DbMetadataWork mdWork = new DbMetadataWork();
      getHibernateSession().doWork(mdWork);

      m_dbUrl = mdWork.getDbUrl();
      m_dbUserName = mdWork.getDbUserId();
      m_dbVersion = mdWork.getDbVersion();
    } catch (Exception ex) {
      sf_logger.warn("Error getting db values", ex);
    }

    loadWikiParams();

    return SUCCESS;
  }

  /**
   * Load dates/times of wiki updates and the wiki update requested property.
   */
  private void loadWikiParams() {

    // check timestamp of rsrc/vip text file
    File rootDir = new File(ServletActionContext.getServletContext().getRealPath("/"));
    DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance();
    File file = new File(rootDir, "timestamp-rsrc.txt");
    // Timestamps stay null when the files are missing. DateFormat.format accepts the millisecond
    // value as a Number.
    if (file.exists()) {
      m_rsrcWikiTimestamp = dateFormatter.format(file.lastModified());
    }
    file =  new File(rootDir, "timestamp-vip.txt");
    if (file.exists()) {
      m_vipWikiTimestamp = dateFormatter.format(file.lastModified());
    }

    // check property containing the request date
    try {
      PgkbProperty prop = PgkbPropertyUtils.getWikiUpdateRequestedProperty(getHibernateSession());

      if (prop != null) {
        m_wikiUpdateRequested = StringUtils.trimToNull(prop.getValue());
      }
    } catch (PgkbException ex) {
      sf_logger.error("Error saving DrameVel property wikiUpdateRequested", ex);
    }
  }

  /**
   * Save the wiki update requested property with a value of <code>SPACEKEY (by userId @ date)</code>,
   * appended to any previous requests. The date is DateFormat.SHORT for both date and time.
   *
   * @param session DB session
   * @param spaceKey wiki
   * @param userId user ID
   * @throws PgkbException on error
   * @return string representing the wiki that should be updated
   */
  public static String wikiUpdateRequested(Session session, String spaceKey, String userId) throws PgkbException {

    // whoever requested the update and what/when
    DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    // spaceKey must be non-null. For example, "vip" from user "u1" gives "VIP (by u1 @ <short date
    // and time>)".
    String request = spaceKey.toUpperCase() + " (by " + userId + " @ " + df.format(new Date()) + ")";

    // start with existing property if any, otherwise create one
    PgkbProperty prop = PgkbPropertyUtils.getWikiUpdateRequestedProperty(session);
    if (prop == null) {
      // The new property is saved with its name before its value is set. The commit below stores
      // both.
      prop = HibernateUtils.newInstance(session, PgkbProperty.class);
      prop.setName(PgkbPropertyUtils.getWikiUpdateRequestedKey(session));
      session.save(prop);
    }

    // if there are previous requests, add the new request to the value
    String finalRequest = request;
    if (prop.getValue() != null) {
      // Requests accumulate, comma-separated, in one property value that nothing here clears. For
      // example, "A (...), B (...)".
      finalRequest = prop.getValue() + ", " + request;
    }
    prop.setValue(finalRequest);
    HibernateUtils.commit(session);

    return finalRequest;
  }

  /**
   * Do nothing
   */
  @Override
  public void cleanupOnCancel() {
  }
}
