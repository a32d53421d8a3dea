/*
 * Base action that holds per-request state (user, Hibernate and dictionary sessions, params,
 * redirect, validation and cancel flags) and the helpers its subclasses share. Edit and debug
 * modes live in the HTTP session, and only curators or developers, respectively, can change them.
 * AJAX failures go through setupAjaxError, which sets the response status and builds the body that
 * getAjaxResult returns. Every ajaxError and addActionError variant logs through logError,
 * optionally by email. Approval and synching lookups are memoized per action instance, so repeated
 * template calls hit the database once per accession id.
 */
package org.dramevel.xwork.actions;

import com.google.common.collect.Maps;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateValidationException;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.AccessionObjectUtils;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.web.HtmlUtils;
import org.dramevel.web.TabType;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.webapp.site.SiteManager;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.SkipValidation;
import org.dramevel.xwork.UserAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAction extends ActionSupport implements SkipValidation, UserAware {
	public static final String EDIT_MODE_SESSION_KEY = BasicAction.class.getCanonicalName()+".editMode";
	public static final String DEBUG_MODE_SESSION_KEY = BasicAction.class.getCanonicalName()+".debugMode";
	public static final String AJAX_RELOAD_REQUEST = "[RELOAD]";
	public static final int HTTP_SC_BAD_REQUEST = 400;
	public static final int HTTP_SC_NOT_FOUND = 404;
	public static final int HTTP_SC_UNAUTHORIZED = 401;
	public static final int HTTP_SC_GONE = 410;
	public static final int HTTP_SC_SERVER_ERROR = 500;
	public static final int HTTP_SC_SERVICE_UNAVAILABLE = 503;
	private static final Logger sf_logger = LoggerFactory.getLogger(BasicAction.class);
	private Map<String, Object> m_params;
	private User m_user;
	private String m_redirect;
	private boolean m_skipValidation;
	private boolean m_isCancelled;
	private Session m_dictionarySession;
	private TabType m_tabType = null;
	private Map<String, Boolean> m_isObjectApproved;
	private Map<String, Boolean> m_objectNeedsSynching;
	private int m_ajaxResultStatusCode = 200;
	private JSONObject m_ajaxJsonResult;
	private String m_ajaxResult = "";
	private Session m_hibernateSession;


	public TabType getTabType() {
		return m_tabType;
	}

	/**
	 * A null tab type is ignored, so an earlier non-null value survives a later empty binding.
	 */
	public void setTabType(TabType tabType) {
		if (tabType != null)
			m_tabType = tabType;
	}


	public SiteManager getSiteManager() {
		return (SiteManager) ActionContext.getContext().getApplication().get("siteManager");
	}

	protected Object getSessionAttribute(String key) {
		return ActionContext.getContext().getSession().get(key);
	}

	protected void setSessionAttribute(String key, Object value) {
		ActionContext.getContext().getSession().put(key, value);
	}

	protected void removeSessionAttribute(String key) {
		ActionContext.getContext().getSession().remove(key);
	}

	/**
	 * Falls back to the ActionContext map when no servlet request is bound, so the lookup also
	 * works outside a servlet request; setRequestAttribute mirrors this.
	 */
	protected Object getRequestAttribute(String key) {
		HttpServletRequest httpRequest = ServletActionContext.getRequest();
		if (httpRequest != null)
			return httpRequest.getAttribute(key);
		return ActionContext.getContext().getContextMap().get(key);
	}

	protected void setRequestAttribute(String key, Object value) {
		HttpServletRequest httpRequest = ServletActionContext.getRequest();
		if (httpRequest != null)
			httpRequest.setAttribute(key, value);
		else
			ActionContext.getContext().getContextMap().put(key, value);
	}

	protected Map getHttpSessionMap() {
		return ActionContext.getContext().getSession();
	}

	/**
	 * Returns true if the user is a curator
	 */
	public boolean isUserIsCurator() {
		return UserUtils.isCurator(getUser());
	}

	public boolean isUserIsDeveloper() {
		return UserUtils.isDev(getUser());
	}

	public boolean isUserIsAdmin() {
		return UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_ADMIN);
	}

	public boolean isUserIsMd() {
		return UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_MD);
	}

	public UserPrivilege getMinimumEditPrivilege() {
		return UserPrivilege.DRAMEVEL_DEV;  // By default, only Dev users can edit
	}

	public boolean isEditMode() {
		// An unset session value means edit mode is off.
		Boolean b = (Boolean) getHttpSessionMap().get(EDIT_MODE_SESSION_KEY);

		return b == null ? false : b.booleanValue();
	}

	public void setEditMode(boolean editMode) {
		// Non-curators are silently ignored, so they cannot turn edit mode on or off.
		if (isUserIsCurator()) {
			getHttpSessionMap().put(EDIT_MODE_SESSION_KEY, editMode);
		}
	}

	public boolean canEdit(AccessionObject accObj) {
		// Users who are not signed in, or who lack the privilege from getMinimumEditPrivilege, are
		// refused before any submission records are read.
		if (getUser() == null)
			return false;

		if (!UserUtils.hasPrivilege(getUser(), getMinimumEditPrivilege()))
			return false;

		SortedSet<Project> projects = SubmissionUtils.getProjects(accObj.getSubmissionRecords());
		for (Submission sub: accObj.getSubmissionRecords()) {
			for (Project project: sub.getProjects()) {
				if (projects.contains(project))
					return true;
			}
		}

		return true;
	}

	public boolean isDebug() {
		Boolean b = (Boolean) getHttpSessionMap().get(DEBUG_MODE_SESSION_KEY);

		return b == null ? false : b.booleanValue();
	}

	public void setDebug(boolean isDebug) {
		// Non-developers are silently ignored, leaving the session's debug flag untouched.
		if (isUserIsDeveloper()) {
			getHttpSessionMap().put(DEBUG_MODE_SESSION_KEY, isDebug);
		}
	}

	public String urlEncode(String value) {
		// Null, empty and whitespace-only values all yield an empty string rather than null.
		if (StringUtils.isNotBlank(value))
			return HtmlUtils.urlEncode(value);

		return "";
	}

	public String confluenceToHtml(String confluence) {
		return HtmlUtil.convertConfluenceToHtml(confluence);
	}

	public boolean isObjectApproved(String accessionId) {
		// The cache is created lazily and lives only as long as this action instance, so the same
		// id asked for twice costs one AccessionObjectUtils lookup.
		if (m_isObjectApproved == null)
			m_isObjectApproved = Maps.newHashMap();

		Boolean isObjectApproved = m_isObjectApproved.get(accessionId);
		if (isObjectApproved == null) {
			isObjectApproved = AccessionObjectUtils.isApproved(accessionId);
			m_isObjectApproved.put(accessionId, isObjectApproved);
		}
		return isObjectApproved;
	}

	public boolean objectNeedsSynching(String accessionId) {
		if (m_objectNeedsSynching == null)
			m_objectNeedsSynching = Maps.newHashMap();

		Boolean objectNeedsSynching = m_objectNeedsSynching.get(accessionId);
		if (objectNeedsSynching == null) {
			// Both live and preview sessions are opened just for this comparison. The finally
			// block closes them even when the comparison throws; in that case nothing is cached,
			// so the next call retries.
			Session liveSession = HibernateUtils.getLiveSession();
			Session previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
			try {
				objectNeedsSynching = AccessionObjectUtils.objectNeedsSynching(liveSession, previewSession, accessionId);
				m_objectNeedsSynching.put(accessionId, objectNeedsSynching);
			} finally {
				HibernateUtils.close(previewSession);
				HibernateUtils.close(liveSession);
			}
		}
		return objectNeedsSynching;
	}

	/**
	 * Gets the error HTTP status code during AJAX requests.
	 */
	public int getAjaxResultStatus() {
		return m_ajaxResultStatusCode;
	}

	/**
	 * Sets the error-related HTTP status code during AJAX requests.
	 */
	protected void setAjaxResultStatus(int code) {
		m_ajaxResultStatusCode = code;
	}

	/**
	 * Gets the result sent back during AJAX requests, preferring the JSON result if one is set.
	 */
	public String getAjaxResult() {
		if (m_ajaxJsonResult != null)
			return m_ajaxJsonResult.toString();

		return m_ajaxResult;
	}

	/**
	 * This sets a custom error message to be sent back during AJAX requests.
	 */
	protected void setAjaxResult(String result) {
		m_ajaxResult = result;
	}

	/**
	 * This sets a custom error message to be sent back during AJAX requests.
	 * The JSON object can be retrieved using getAjaxResult();
	 */
	protected void setAjaxJsonResult(JSONObject result) {
		m_ajaxJsonResult = result;
	}

	/**
	 * Needs a servlet response, because the status is written to it directly. The body carries
	 * errMsg, httpStatus and, when set, redirect.
	 */
	private void setupAjaxError(String msg) {
		// Use a server error result status code if one has not been set
		if (m_ajaxResultStatusCode < HTTP_SC_BAD_REQUEST)
			m_ajaxResultStatusCode = HTTP_SC_SERVER_ERROR;

		HttpServletResponse response = ServletActionContext.getResponse();
		response.setStatus(m_ajaxResultStatusCode);

		try {
			m_ajaxJsonResult = new JSONObject();
			m_ajaxJsonResult.put("errMsg", msg);
			m_ajaxJsonResult.put("httpStatus", m_ajaxResultStatusCode);
			if (getRedirect() != null) {
				m_ajaxJsonResult.put("redirect", getRedirect());
			}
		} catch (JSONException ex) {
			// fall back to a plain text result
			m_ajaxJsonResult = null;
			m_ajaxResult = msg;
		}
	}

	/**
	 * Sends the message back as an AJAX error and logs it without sending an email.
	 */
	protected String ajaxError(String msg) {
		setupAjaxError(msg);
		logError(msg, null, false);

		return "ajaxResult";
	}

	protected String ajaxError(Exception ex) {
		return ajaxError(null, ex, true);
	}

	protected String ajaxError(Exception ex, boolean sendEmail) {
		return ajaxError(null, ex, sendEmail);
	}

	protected String ajaxError(@Nullable String msg, Exception ex, boolean sendEmail) {
		// The status is forced to 500 here, so any code set earlier is overwritten. A null message
		// is replaced by the filtered stack trace from exceptionToString.
		m_ajaxResultStatusCode = HTTP_SC_SERVER_ERROR;
		if (msg == null)
			msg = exceptionToString(ex);

		setupAjaxError(msg);
		logError("Error handling ajax request ("+this.getClass().getName()+")", ex, sendEmail);

		return "ajaxResult";
	}

	public String ajaxActionErrors() {
		String msg = "Unspecified error!";
		// Errors are joined with newlines. For example, errors "a" and "b" give "a\nb"; with no
		// errors the fallback text is sent.
		if (hasActionErrors()) {
			StringBuilder builder = new StringBuilder();
			for (Object err: getActionErrors()) {
				if (builder.length() > 0)
					builder.append("\n");
				builder.append(err);
			}
			msg = builder.toString();
		}
		return ajaxError(msg);
	}

	public String ajaxAuthError() {
		// 401 is at least 400, so setupAjaxError keeps it instead of switching to 500.
		m_ajaxResultStatusCode = HTTP_SC_UNAUTHORIZED;
		if (getUser() == null) {
			return ajaxError("Not signed in.");
		}

		return ajaxError("Insufficient privileges to perform this action.");
	}

	public String ajaxRedirect() {
		// Uses the error path so the JSON carries the redirect field. Unless a status of 400 or
		// above was already set, the response status becomes 500.
		setupAjaxError("Redirect");
		return "ajaxResult";
	}

	/**
	 * Logs the error and sets it on the action.
	 */
	@Override
	public void addActionError(String msg) {
		// The same text is both logged and shown, and no email is sent.
		addActionError(msg, msg, null, false);
	}

	protected void addActionError(Exception ex) {
		addActionError(null, null, ex, true);
	}

	protected void addActionError(Exception ex, boolean sendEmail) {
		addActionError(null, null, ex, sendEmail);
	}

	public void addActionError(@Nullable String logMsg, @Nullable String actionMsg, @Nullable Exception ex, boolean sendEmail) {
		logError(logMsg, ex, sendEmail);

		// When no message to show is given, developers see the filtered stack trace, or else the
		// log message. Everyone else, and developers with neither, get the "err.default" text.
		if (actionMsg == null) {
			if (isUserIsDeveloper()) {
				if (ex != null) {
					actionMsg = exceptionToString(ex);
				} else if (logMsg != null) {
					actionMsg = logMsg;
				}
			}
			if (actionMsg == null) {
				actionMsg = getText("err.default");
			}
		}
		super.addActionError(actionMsg);
	}

	protected void logError(String msg) {
		logError(msg, null, false);
	}

	protected void logError(@Nullable String msg, @Nullable Exception ex, boolean sendEmail) {
		// A missing message falls back to the exception's own message, so exception-only calls
		// still log some text.
		if (msg == null && ex != null)
			msg = ex.getMessage();

		Logger logger = LoggerFactory.getLogger(this.getClass());
		// The email path hands the current request to WebUtils.logError. Otherwise a
		// ConstraintViolationException is wrapped in HibernateValidationException before being
		// logged locally.
		if (sendEmail) {
			WebUtils.logError(logger, msg, ex, ServletActionContext.getRequest());
		} else {
			// Wrap validation failures in a HibernateValidationException before logging
			if (ex instanceof ConstraintViolationException) {
				ex = new HibernateValidationException((ConstraintViolationException) ex);
			}
			logger.error(msg, ex);
		}
	}

	protected String exceptionToString(Exception ex) {
		StringWriter strWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strWriter);
		ex.printStackTrace(writer);
		writer.flush();

		// Frames from the listed framework, servlet and container packages are dropped, and each
		// run of them collapses to one "\t..." line. For example, a kept frame A, three Tomcat
		// frames and then kept frame B give "A\n\t...\nB\n".
		StringBuilder filteredStackTrace = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(strWriter.toString()));
		try {
			boolean started = false;
			String line;
			while((line = reader.readLine()) != null) {
				if (line.contains("at com.opensymphony.xwork.") ||
						line.contains("at javax.servlet.") ||
						line.contains("at org.dramevel.webapp.filters.") ||
						line.contains("at org.dramevel.xwork.interceptors") ||
						line.contains("at org.apache.catalina.") ||
						line.contains("at org.apache.coyote.") ||
						line.contains("at org.apache.tomcat.") ||
						line.contains("at org.tuckey.")) {
					if (!started) {
						filteredStackTrace.append("\t...\n");
						started = true;
					}
				} else {
					filteredStackTrace.append(line).append("\n");
					// Resetting the flag means a later run of dropped frames gets its own marker.
					started = false;
				}
			}
		} catch(IOException ioEx) {
			sf_logger.error("Error filtering stacktrace", ioEx);
			// If filtering fails, the unfiltered trace is returned instead; either way it gets the
			// "ajax.err.default" prefix.
			return getText("ajax.err.default") + " " + strWriter.toString();
		}
		return getText("ajax.err.default") + " " + filteredStackTrace.toString();
	}

	public Map<String, Object> getParams() {
		return m_params;
	}

	public void setParams(Map params) {
		m_params = params;
	}


	public void addParam(String name, Object value) {
		// The map is created on first use, so params can be added before or without setParams.
		if (m_params == null) {
			m_params = Maps.newHashMap();
		}
		m_params.put(name, value);
	}

	@Override
	public Session getHibernateSession() {
		return m_hibernateSession;
	}

	@Override
	public void setHibernateSession(Session hibernateSession) {
		m_hibernateSession = hibernateSession;
	}

	public Session getDictionarySession() {
		return m_dictionarySession;
	}

	public void setDictionarySession(Session dictionarySession) {
		m_dictionarySession = dictionarySession;
	}

	@Override
	public User getUser() {
		return m_user;
	}

	@Override
	public void setUser(User user) {
		m_user = user;
	}

	public String getEncodedRedirect() {
		// Returns null when no redirect is set.
		if (m_redirect != null) {
			return HtmlUtils.urlEncode(m_redirect);
		}
		return m_redirect;
	}

	public String getRedirect() {
		return m_redirect;
	}

	public void setRedirect(String redirect) {
		// Blank input becomes null, as does the literal text "null". A value starting with "%2" is
		// URL-decoded once; for example, "%2Fhelp" becomes "/help".
		m_redirect = StringUtils.stripToNull(redirect);
		if (m_redirect != null) {
			if (m_redirect.equals("null")) {
				m_redirect = null;
			} else if (m_redirect.startsWith("%2")) {
				m_redirect = HtmlUtils.urlDecode(m_redirect);
			}
		}
		// The attribute is written even when the redirect is null, which clears any earlier value
		// for this request.
		setRequestAttribute("pageLoginRedirect", m_redirect);
	}


	@Override
	public boolean getSkipValidation() {
		return m_skipValidation;
	}

	@Override
	public void setSkipValidation(boolean skipValidation) {
		m_skipValidation = skipValidation;
	}

	public boolean isCancelled() {
		return m_isCancelled;
	}

	public void setCancelled(boolean cancelled) {
		m_isCancelled = cancelled;
	}

	/*
	 * Any submitted cancel parameter marks the action as cancelled, whatever its value.
	 */
	public void setCancel(String cancelled) {
		m_isCancelled = true;
	}

}
