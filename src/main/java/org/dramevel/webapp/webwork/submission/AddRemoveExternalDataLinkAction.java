/*
 * Handles AJAX requests that add or remove a URL cross-reference on an object that keeps external
 * data links, and checks whether a URL is already stored. The object is named by objId and objCls
 * and is exposed through the PreloadAware getObject/setObject pair. ajaxAdd first runs
 * validateInput, which checks the name, the protocol, the resolved host addresses and that the URL
 * can be opened. Add and remove then apply the change in the preview database, and also in the
 * live database when any submission record of the object is approved. Afterwards the object is
 * reloaded into the action's own session. Results come back as an ajax result string: a localized
 * error, "[RELOAD]" when the link list has just become non-empty or empty, or otherwise the
 * "success" result.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.axis.utils.StringUtils;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ExternalDataLinksAware;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.dramevel.xwork.interceptors.PreloadAwareInterceptor;

public class AddRemoveExternalDataLinkAction extends BasicAction implements HibernateAware, PreloadAware<ExternalDataLinksAware>,
    UserRequired {


  /**
   * objId and objCls identify the edited object; objCls is resolved through
   * ObjectType.lookupByName in doWork and passed to PreloadAwareInterceptor.loadObject.
   */
  private String m_objId;
  private String m_objCls;
  private ExternalDataLinksAware m_object;
  /**
   * Used only on remove, where it is compared with CrossReference.getId in both ajaxRemove and
   * doWork.
   */
  private long m_xrefId;
  private String m_name;
  private String m_url;
  private String m_description;


  /**
   * Sets the cross-reference ID.
   */
  public void setXrefId(long xrefId) {
    m_xrefId = xrefId;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  public String getUrl() {
    return m_url;
  }

  public void setUrl(String url) {
    m_url = url;
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String description) {
    m_description = description;
  }


  /**
   * Returns null for valid input, or an error message (already localized).
   */
  private String validateInput() {
    // Checks run in order and the first failure's message is returned: empty name, empty URL,
    // unparseable URL, protocol, non-public host, then failure to open the URL.
    if (StringUtils.isEmpty(m_name)) {
      return getText("ajax.err.name.empty");
    }

    if (StringUtils.isEmpty(m_url)) {
      return getText("ajax.err.url.invalid");
    }
    try {
      URL url = new URL(m_url);
      String protocol = url.getProtocol();
      // The comparison ignores case, so "HTTPS" passes, while a URL that parses with some other
      // protocol such as "mailto" is rejected as invalid.
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol) &&
          !"ftp".equalsIgnoreCase(protocol)) {
        return getText("ajax.err.url.invalid");
      }
      // The host is resolved and checked before any connection is made; an unresolvable host
      // throws UnknownHostException, which is reported as unknownHost at the catch below.
      if (!isPublicHost(url.getHost())) {
        return getText("ajax.err.url.inaccessible");
      }

      /* must be able to open URL */
      URLConnection conn = url.openConnection();
      // With redirects off, a 3xx reply is not followed, so only the host checked above is
      // contacted.
      if (conn instanceof HttpURLConnection) {
        ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
      }
      // getInputStream throws an IOException on a connection failure or, for HTTP, on a
      // 400-or-higher status, and this becomes the "inaccessible" message; the stream is closed at
      // once because only reachability matters.
      InputStream ins = conn.getInputStream();
      ins.close();
      // success
      return null;
    } catch (MalformedURLException ex) {
      return getText("ajax.err.url.invalid");
    } catch (UnknownHostException ex) {
      return getText("ajax.err.url.unknownHost");
    } catch (IOException ex) {
      return getText("ajax.err.url.inaccessible");
    }
  }

  /**
   * Returns true if every address of the host is a public, routable address.
   */
  private static boolean isPublicHost(String host) throws UnknownHostException {
    // An empty host fails. For any other host, every address from getAllByName must pass, so a
    // name resolving to one public and one site-local address such as 192.168.x.x is rejected.
    if (StringUtils.isEmpty(host)) {
      return false;
    }
    for (InetAddress addr : InetAddress.getAllByName(host)) {
      if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isLinkLocalAddress() ||
          addr.isSiteLocalAddress() || addr.isMulticastAddress()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks for an existing URL cross-reference whose resourceId equals m_url exactly. It returns
   * "NONE", or the first match's name and description joined by five pipes; a null description
   * appears as the text "null".
   */
  public String ajaxCheck() {
    try {
      List rez = getHibernateSession().createQuery("from CrossReference xref where xref.resource=? and xref.resourceId=?")
          .setParameter(0, CrossReferenceResource.URL).setString(1, m_url).list();
      if (rez.isEmpty()) {
        // not in database
        setAjaxResult("NONE");
      } else {
        // in database
        CrossReference xref = (CrossReference)rez.get(0);
        setAjaxResult(xref.getName() + "|||||" + xref.getDescription());
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxAdd() {
    // validate input
    String errMsg = validateInput();
    // Validation problems are returned as ajax result text rather than thrown, so the client
    // receives the localized message.
    if (errMsg != null) {
      setAjaxResult(errMsg);
      return "ajaxResult";
    }

    try {
      if (doWork(true)) {
        // reload
        setAjaxResult("[RELOAD]");
        return "ajaxResult";
      }
      return "success";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  public String ajaxRemove() {
    try {
      CrossReference xref = null;
      // The id is checked against the links of the preloaded object before any database write, and
      // an unknown id is reported with the id as the message argument.
      for (CrossReference xr : getObject().getExternalDataLinks()) {
        if (xr.getId() == m_xrefId) {
          xref = xr;
          break;
        }
      }
      if (xref == null) {
        List<String> args = Lists.newArrayList();
        args.add(Long.toString(m_xrefId));
        setAjaxResult(getText("ajax.err.xref.unknown", args));
        return "ajaxResult";
      }

      if (doWork(false)) {
        // reload
        setAjaxResult("[RELOAD]");
        return "ajaxResult";
      }
      return "success";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Returns true if we need to reload the page.
   */
  private boolean doWork(boolean isAdd) throws PgkbException {
    // liveSession stays null unless the object is approved, and both sessions are closed in
    // finally even when a step throws.
    Session previewSession = null;
    Session liveSession = null;
    try {
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      // The reload decision comes from the preview pass only; the live pass's result is ignored.
      boolean rez = doWork(previewSession, isAdd);

      // check if allowed in liveSession
      boolean isApproved = false;
      // The object must also be an AccessionObject. A single APPROVED submission record is enough
      // to mirror the change into live.
      AccessionObject accObj = (AccessionObject)getObject();
      for (Submission sub : accObj.getSubmissionRecords()) {
        if (sub.getStatus() == SubmissionStatus.APPROVED) {
          isApproved = true;
          break;
        }
      }
      if (isApproved) {
        liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
        doWork(liveSession, isAdd);
      }

      // reload the object into the main hibernate session
      getHibernateSession().evict(m_object);
      m_object = (ExternalDataLinksAware)PreloadAwareInterceptor.loadObject(getHibernateSession(), m_objId, m_objCls);
      return rez;
    } finally {
      HibernateUtils.close(liveSession);
      HibernateUtils.close(previewSession);
    }
  }

  /**
   * Returns true if we need to reload the page.
   */
  private boolean doWork(Session session, boolean isAdd) throws PgkbException {
    Class clz = ObjectType.lookupByName(m_objCls).getImplementingClass();
    // The object is loaded afresh in the given session, and a missing row raises
    // ResourceNotFoundException.
    ExternalDataLinksAware edlaObj = (ExternalDataLinksAware)session.get(clz, m_objId);
    if (edlaObj == null) {
      throw new ResourceNotFoundException("Cannot find " + m_objCls + ":" + m_objId);
    }

    int origLinkCount = edlaObj.getExternalDataLinks().size();
    if (isAdd) {
      CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.URL, m_url);
      xref.setName(m_name);
      xref.setDescription(m_description);
      edlaObj.addExternalDataLink(xref);
    } else {
      // The link is matched by id; if none matches, nothing is removed, but the commit below still
      // runs.
      for (CrossReference xref : edlaObj.getExternalDataLinks()) {
        if (xref.getId() == m_xrefId) {
          edlaObj.removeExternalDataLink(xref);
          break;
        }
      }
    }
    // The reload flag is computed after the commit. For example, adding to an object with 0 links
    // gives size 1 with origLinkCount 0, so it is true; adding when 2 links exist gives size 3, so
    // it is false; removing the only link leaves size 0, so it is true.
    HibernateUtils.commit(session);

    /* return true if the first link was just added or the last link is gone (indicating page reload is needed) */
    return (isAdd && (edlaObj.getExternalDataLinks().size() == 1 && origLinkCount != 1)) ||
        (edlaObj.getExternalDataLinks().size() == 0);
  }

  @Override
  public String getObjId() {
    return m_objId;
  }

  @Override
  public void setObjId(String id) {
    m_objId = id;
  }

  @Override
  public String getObjCls() {
    return m_objCls;
  }

  @Override
  public void setObjCls(String clsName) {
    m_objCls = clsName;
  }

  @Override
  public ExternalDataLinksAware getObject() {
    return m_object;
  }

  @Override
  public void setObject(ExternalDataLinksAware obj) {
    m_object = obj;
  }
}
