/*
 * Servlet that loads the site map and site settings once at startup and exposes them to pages
 * through the servlet context attribute siteManager. init parses the XML site configuration with
 * Digester rules into a TabList and indexes every tab directory, tab page, section, section
 * directory and section page by its path string. It then builds live and preview base URLs from
 * init parameters, picks one pair by the site mode, loads name/value properties from the database
 * and builds a short database label. getPath resolves request URIs against that index, falling
 * back to parent directories, and the alert-message accessors read and write the cached
 * properties.
 */
package org.dramevel.webapp.site;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.PgkbProperty;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.DbUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the servlet that has methods for querying metadata about the site
 * and holds the entire site map bound to application scope.
 */

public class SiteManager extends HttpServlet {
	public static final String			CONF_FILENAME = "siteconfig.xml";
	public static final String			DIGESTER_RULES_FILENAME = "siteconfig-digester.xml";
	private static final String			sf_paramLiveFqdn = "live.fqdn";
	private static final String			sf_paramLiveHttpPort = "live.httpPort";
	private static final String			sf_paramLiveSslPort = "live.sslPort";
	private static final String			sf_paramPreviewFqdn = "preview.fqdn";
	private static final String			sf_paramPreviewHttpPort = "preview.httpPort";
	private static final String			sf_paramPreviewSslPort = "preview.sslPort";
	private static final String			sf_paramMode = "mode";
	private static final String			sf_paramLuceneDir = "luceneDir";
	private static final String			sf_paramNutchDir = "nutchDir";
	private static final String			sf_paramGoogleAnalyticsAccountId = "googleAnalyticsAccountId";
	private static final String 		sf_paramDebug = "debug";
	private static final Logger			sf_logger = LoggerFactory.getLogger(SiteManager.class);

	private String						m_fqdn;
	private String						m_baseHttpUrl;
	private String						m_baseSslUrl;
	private String						m_liveFqdn;
	private String						m_liveBaseHttpUrl;
	private String						m_liveBaseSslUrl;
	private String						m_previewFqdn;
	private String						m_previewBaseHttpUrl;
	private String						m_previewBaseSslUrl;
	private SiteMode					m_mode;
	private boolean						m_isDebugEnabled;
	private String						m_luceneDirectory;
	private String						m_nutchDirectory;
	private String						m_googleAnalyticsAccountId;
	/**
	 * Defaults to true and is changed only through setSubmissionEnabled; init does not touch it.
	 */
	private boolean						m_isSubmissionEnabled = true;
	private String						m_year;
	private String						m_dbInfo;
	private boolean						m_isLiveSchema;

	/**
	 * Cache of database properties keyed by name; a TreeMap, so getPgkbProperties iterates the
	 * names in sorted order.
	 */
	private SortedMap<String, String>	m_pgkbProperties = Maps.newTreeMap();
	private TabList 					m_tabList;
	/**
	 * Maps path strings to the tabs' paths and sections; filled in init and read by getPath.
	 */
	private Map<String, PathInfo> 		m_paths;


	public String getFqdn() {
		return m_fqdn;
	}

	public String getBaseHttpUrl() {
		return m_baseHttpUrl;
	}

	public String getBaseSslUrl() {
		return m_baseSslUrl;
	}

	public String getLiveFqdn() {
		return m_liveFqdn;
	}

	public String getLiveBaseHttpUrl() {
		return m_liveBaseHttpUrl;
	}

	public String getLiveBaseSslUrl() {
		return m_liveBaseSslUrl;
	}

	public String getPreviewFqdn() {
		return m_previewFqdn;
	}

	public String getPreviewBaseHttpUrl() {
		return m_previewBaseHttpUrl;
	}

	public String getPreviewBaseSslUrl() {
		return m_previewBaseSslUrl;
	}

	public SiteMode getMode() {
		return m_mode;
	}

	public String getDbInfo() {
		return m_dbInfo;
	}

	public boolean isLiveSchema() {
		return m_isLiveSchema;
	}

	public boolean isDebugEnabled() {
		return m_isDebugEnabled;
	}

	public String getLuceneDirectory() {
		return m_luceneDirectory;
	}

	public String getNutchDirectory() {
		return m_nutchDirectory;
	}

	public String getGoogleAnalyticsAccountId() {
		return m_googleAnalyticsAccountId;
	}

    public boolean isSubmissionEnabled() {
        return m_isSubmissionEnabled;
    }

    public void setSubmissionEnabled(boolean isSubmissionEnabled) {
        m_isSubmissionEnabled = isSubmissionEnabled;
    }

	public String getYear() {
		return m_year;
	}

	/**
	 * Gets the site-wide alert message.
	 */
	public String getAlertMessage() {
		// The empty placeholder value stored by loadPgkbProperties, or an all-blank message, reads
		// as null.
		return StringUtils.stripToNull(m_pgkbProperties.get("alertMessage"));
	}

	/**
	 * Gets the site-wide alert message as HTML.
	 */
	public String getAlertMessageHtml() {
		String	msg = StringUtils.stripToNull(m_pgkbProperties.get("alertMessage"));

		if (msg != null) {
			// Conversion runs only on a non-blank message, so callers get null rather than empty
			// markup.
			msg = HtmlUtil.convertConfluenceToHtml(msg);
		}

		return msg;
	}

	/**
	 * Sets the site-wide alert message.
	 */
	public void setAlertMessage(String alertMessage) {
		// A blank message is stored as null. The update expects the alertMessage row to exist,
		// which loadPgkbProperties ensures at startup; if the query finds no row, get(0) throws
		// and the error is only logged.
		alertMessage = StringUtils.stripToNull(alertMessage);
		Session		session = null;
		try {
			session = HibernateUtils.getSession();
			Query		query = session.createQuery("from PgkbProperty pp where pp.name=?");
			query.setString(0, "alertMessage");
			PgkbProperty	pp = (PgkbProperty)query.list().get(0);
			pp.setValue(alertMessage);
			HibernateUtils.commit(session);
			// The cache is updated only after the commit succeeds, so a failed save leaves the
			// shown message unchanged.
			m_pgkbProperties.put("alertMessage", alertMessage);
		}
		catch (Exception ex) {
			WebUtils.logError(sf_logger, "Error saving DrameVel property alertMessage", ex, null);
		}
		finally {
			HibernateUtils.close(session);
		}
	}

	/**
	 * Gets a Path for a particular URI.
	 */
	public PathInfo getPath(String uri) {
		PathInfo path;
		// Worked example: for /a/b/c.html?x=1 the query is dropped, then each miss tries /a/b/ and
		// then /a/. At /a/ the parent slash is at index 0, so the search stops and returns null
		// without consulting /.
		int idx = uri.indexOf('?');
		if (idx != -1) {
			// get rid of any query parameters.
			uri = uri.substring(0, idx);
		}

		path = m_paths.get(uri);
		if (path == null) {
			// For a trailing slash the search skips that slash, so /a/b/ steps to /a/ rather than
			// to itself.
			if (uri.endsWith("/") && uri.length() != 1) {
				idx = uri.lastIndexOf('/', uri.length()-2);
			}
			else {
				idx = uri.lastIndexOf('/');
			}
			if (idx != -1 && idx != 0) {
				// path not found, let's see if it's parent is...
				path = getPath(uri.substring(0, idx+1));
			}
		}

		return path;
	}

	public List<Tab> getTabs() {
		return m_tabList;
	}

	public SortedMap getPgkbProperties() {
		return m_pgkbProperties;
	}

	/**
	 * Gets the GP version
	 */
	public String getGpVersion() {
		return m_pgkbProperties.get("gpVersion");
	}

	/**
	 * Gets the dbSNP version
	 */
	public String getDbSnpVersion() {
		return m_pgkbProperties.get("dbSnpVersion");
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Session session = null;
		ServletContext context = config.getServletContext();
		File confFile = new File(context.getRealPath("/WEB-INF/" + CONF_FILENAME));
		File ruleFile = new File(context.getRealPath("/WEB-INF/classes/org/dramevel/webapp/site/" + DIGESTER_RULES_FILENAME));
		try {
			// The rules file is read from the classes directory on disk and describes how
			// siteconfig.xml under WEB-INF is turned into the TabList.
			Digester digester = DigesterLoader.createDigester(ruleFile.toURI().toURL());

			m_tabList = (TabList)digester.parse(confFile);

			m_paths = Maps.newHashMap();
			for (Tab tab : m_tabList) {
				gatherPaths(tab.getDirs());
				gatherPaths(tab.getPages());

				List<Section>	sections = tab.getSections();
				if (sections != null) {
					for (Section sect : sections) {
						// Sections are indexed by their own path too, so getPath can return a
						// Section; duplicate paths only produce a warning, and the later one wins.
						if (m_paths.containsKey(sect.getPath())) {
							sf_logger.warn("Duplicate paths found: "+sect.getPath());
						}
						m_paths.put(sect.getPath(), sect);
						gatherPaths(sect.getDirs());
						gatherPaths(sect.getPages());
					}
				}
			}

			Calendar		cal = Calendar.getInstance();
			m_year = Integer.toString(cal.get(Calendar.YEAR));

			// The attribute is published before the init parameters are parsed, so it is already
			// set if a later step fails.
			context.setAttribute("siteManager", this);
			m_liveFqdn = StringUtils.trimToEmpty(config.getInitParameter(sf_paramLiveFqdn));
			// A missing or non-numeric port parameter makes parseInt throw, which the catch turns
			// into a ServletException that fails servlet startup.
			m_liveBaseHttpUrl = constructBaseHttpUrl(m_liveFqdn, Integer.parseInt(config.getInitParameter(sf_paramLiveHttpPort)));
			m_liveBaseSslUrl = constructBaseSslUrl(m_liveFqdn, Integer.parseInt(config.getInitParameter(sf_paramLiveSslPort)));

			m_previewFqdn = StringUtils.trimToEmpty(config.getInitParameter(sf_paramPreviewFqdn));
			m_previewBaseHttpUrl = constructBaseHttpUrl(m_previewFqdn, Integer.parseInt(config.getInitParameter(sf_paramPreviewHttpPort)));
			m_previewBaseSslUrl = constructBaseSslUrl(m_previewFqdn, Integer.parseInt(config.getInitParameter(sf_paramPreviewSslPort)));
			m_mode = SiteMode.lookupByName(config.getInitParameter(sf_paramMode));

			// Any mode value other than LIVE, null included, selects the preview host and URLs.
			if (m_mode == SiteMode.LIVE) {
				m_fqdn = m_liveFqdn;
				m_baseHttpUrl = m_liveBaseHttpUrl;
				m_baseSslUrl = m_liveBaseSslUrl;
			}
			else {
				m_fqdn = m_previewFqdn;
				m_baseHttpUrl = m_previewBaseHttpUrl;
				m_baseSslUrl = m_previewBaseSslUrl;
			}

			m_isDebugEnabled = Boolean.parseBoolean(config.getInitParameter(sf_paramDebug));
			// Without the init parameter, the index is the one the indexers write (DrameVel lucene.index.dir).
			m_luceneDirectory = StringUtils.defaultIfEmpty(config.getInitParameter(sf_paramLuceneDir), Global.getProperty("lucene.index.dir"));
			m_nutchDirectory = config.getInitParameter(sf_paramNutchDir);
			// A blank account id becomes null.
			m_googleAnalyticsAccountId = StringUtils.trimToNull(config.getInitParameter(sf_paramGoogleAnalyticsAccountId));

			session = HibernateUtils.getSession();
			loadPgkbProperties(session);

			StringBuilder buff = new StringBuilder();
			String dbInfo = DbUtils.getDbInfoString(session).toLowerCase();
			// The label starts with a fixed name for known database hosts; otherwise the host is
			// cut out of the lowercased info string.
			if (dbInfo.contains("proddb")) {
				buff.append("PROD DB");
			} else if (dbInfo.contains("betadb")) {
				buff.append("BETA DB");
			} else if (dbInfo.contains("devdb")) {
				buff.append("DEV DB");
			} else {
				// Takes the text between the first @ after the first colon and the next colon: for
				// jdbc:oracle:thin:@host:1521:sid this gives host. With no @, the index becomes 0
				// and the text before the first colon, jdbc, is used.
				int idx = dbInfo.indexOf("@", dbInfo.indexOf(":")) + 1;
				buff.append(dbInfo.substring(idx, dbInfo.indexOf(":", idx)));
			}
			buff.append(" / ");
			// The second half of the label, and m_isLiveSchema, reflect the schema the session is
			// connected to, giving labels such as PROD DB / live.
			if (DbUtils.isLiveSchema(session)) {
				buff.append("live");
				m_isLiveSchema = true;
			}
			else {
				buff.append("preview");
			}
			m_dbInfo = buff.toString();
		}
		catch (Exception ex) {
			sf_logger.error("Error loading configuration file", ex);
			throw new ServletException("Error loading configuration file", ex);
		}
		finally {
			HibernateUtils.close(session);
		}
	}

	private String constructBaseHttpUrl(String fqdn, int httpPort) {
		if (httpPort == 80) {
			return "http://" + fqdn;
		}
		else {
			return "http://" + fqdn + ":" + httpPort;
		}
	}

	/**
	 * Same as the HTTP variant, with 443 as the omitted default port.
	 */
	private String constructBaseSslUrl(String fqdn, int sslPort) {
		if (sslPort == 443) {
			return "https://" + fqdn;
		}
		else {
			return "https://" + fqdn + ":" + sslPort;
		}
	}

	/**
	 * Null collections are skipped; a duplicate path produces a warning, and the later entry
	 * replaces the earlier one.
	 */
	private void gatherPaths(Collection<Path> col) {
		if (col != null) {
			for (Path pathInfo : col) {
				sf_logger.debug("Got path: {}", pathInfo.getPath());
				if (m_paths.containsKey(pathInfo.getPath())) {
					sf_logger.warn("Duplicate paths found: "+pathInfo.getPath());
				}
				m_paths.put(pathInfo.getPath(), pathInfo);
			}
		}
	}

	/**
	 * Reloads DrameVel properties from the database.
	 */
	private void loadPgkbProperties(Session session) {
		sf_logger.info("Loading DrameVel properties");
		// Clears the cache first, so it holds exactly the rows read now; if the query fails, the
		// cache stays empty and the error is only logged.
		m_pgkbProperties.clear();
		try {
			List		rez = session.createQuery("from PgkbProperty").list();
			for (Object obj : rez) {
				PgkbProperty	prop = (PgkbProperty)obj;
				m_pgkbProperties.put(prop.getName(), prop.getValue());
			}

			// Creates the missing alertMessage row with no value, so setAlertMessage has a row to
			// update, and caches it as an empty string.
			if (!m_pgkbProperties.containsKey("alertMessage")) {
				PgkbProperty prop = HibernateUtils.newInstance(session, PgkbProperty.class);
				prop.setName("alertMessage");
				session.save(prop);
				HibernateUtils.commit(session);
				m_pgkbProperties.put("alertMessage", "");
			}
		}
		catch (Exception ex) {
			WebUtils.logError(sf_logger, "Error loading DrameVel properties", ex, null);
		}
	}
}
