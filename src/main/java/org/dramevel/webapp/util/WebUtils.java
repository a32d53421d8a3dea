package org.dramevel.webapp.util;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.HibernateValidationException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.user.User;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.search.LuceneLiterature;
import org.dramevel.search.SnowballAnalyzer;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.UserAgent;
import org.dramevel.util.comparators.NameValuePairComparator;
import org.dramevel.util.comparators.SortOrder;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.webapp.filters.RootFilter;
import org.dramevel.webapp.site.SiteManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Utility methods for dealing with web based data.
 */
public class WebUtils {

  /**
   * Keys under which search objects are cached in the application map. PGKB and DrugSim each use
   * their own set.
   */
  public static final String APP_SEARCH_ANALYZER = "search.analyzer";
  public static final String APP_SEARCH_TIMESTAMP = "search.timestamp";
  public static final String APP_SEARCH_READER = "search.reader";
  public static final String APP_SEARCH_SEARCHER = "search.searcher";
  public static final String DRUGSIM_SEARCH_TIMESTAMP = "search.drugsim.timestamp";
  public static final String DRUGSIM_SEARCH_READER = "search.drugsim.reader";
  public static final String DRUGSIM_SEARCH_SEARCHER = "search.drugsim.searcher";

  private final static Logger sf_logger = LoggerFactory.getLogger(WebUtils.class);
  private final static Logger sf_mailLogger = LoggerFactory.getLogger("webError");
  private final static Logger sf_searchLogger = LoggerFactory.getLogger("search");
  private final static Logger sf_webServicesLogger = LoggerFactory.getLogger("webServices");
  private final static Logger sf_externalRedirectLogger = LoggerFactory.getLogger("redirect");

  private WebUtils() {
    // do nothing
  }

  /**
   * Record a search query.
   *
   * @param user  the user performing the search
   * @param query the query
   */
  public static void logSearch(@Nullable User user, String query) {

    // A null user gives "[] query".
    StringBuilder logBuf = new StringBuilder(30).append("[");
    if (user != null) {
      logBuf.append(user.getUserId());
    }
    logBuf.append("] ").append(query);

    sf_searchLogger.info(logBuf.toString());
  }

  /**
   * Log web service requests.
   *
   * @param msg the message to log
   */
  public static void logWebService(String msg) {
    sf_webServicesLogger.info(msg);
  }

  /**
   * Log external redirect requests (redirect controller).
   *
   * @param url the message to log
   */
  public static void logExternalRedirect(String url) {
    sf_externalRedirectLogger.info(url);
  }


  /**
   * Log an error via the mail logger and the default logger.
   *
   * @param logger      logger to use (null = mail logger only)
   * @param message     the error message (null = error passed in)
   * @param ex          the exception (null = none)
   * @param httpRequest the web request (null = none)
   */
  public static void logError(@Nullable Logger logger, @Nullable String message, @Nullable Throwable ex, HttpServletRequest httpRequest) {
    logError(logger, null, message, ex, httpRequest);
  }

  /**
   * Log an error via the mail logger and the default logger.
   *
   * @param logger      logger to use (null = mail logger only)
   * @param subject     the email subject line to use (null = automatic)
   * @param message     the error message (null = error passed in)
   * @param ex          the exception (null = none)
   * @param httpRequest the web request (null = none)
   */
  public static void logError(@Nullable Logger logger, @Nullable String subject, @Nullable String message, @Nullable Throwable ex,
                              HttpServletRequest httpRequest) {

    // wrap Hibernate validation errors to give a more detailed message
    if (ex instanceof ConstraintViolationException) {
      // Wrapped before the checks below, so those checks see the wrapper rather than the original
      // exception.
      ex = new HibernateValidationException((ConstraintViolationException) ex);
    }

    try {
      boolean sendMail = true;
      if (ex != null) {
        // Matched by class name, so no Tomcat or JDBC classes are needed at compile time. Errors
        // that are not mailed still go to the given logger.
        if (ex.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
          // don't mail errors where the user aborts the connection
          sendMail = false;
        } else if (ex.getClass().getName().equals("java.lang.IllegalStateException")
            && ex.getStackTrace()[0].getClassName().equals("org.apache.catalina.connector.ResponseFacade")
            && ex.getStackTrace()[0].getMethodName().equals("sendError")) {
          // Tomcat sendError failure - still logged below, just not mailed
          sendMail = false;
        } else if (ex instanceof ServletException && ex.getCause() instanceof OutOfMemoryError) {
          // flag out of memory errors in the subject
          if (subject == null) {
            // An explicit subject takes precedence over this flag.
            subject = "OUT OF MEMORY";
          }
        } else {
          // look for a closed connection anywhere in the cause chain
          Throwable curEx = ex;
          // Walks the whole cause chain. A closed database connection anywhere in it suppresses
          // the mail.
          while (curEx != null) {
            if (curEx.getClass().getName().equals("java.sql.SQLRecoverableException")
                && curEx.getCause() != null
                && StringUtils.contains(curEx.getCause().getMessage(), "Closed Connection")) {
              // closed connection - don't mail it
              sendMail = false;
              break;
            }

            curEx = curEx.getCause();
          }

          // The exception's data goes into the MDC for the mail log and is removed again in
          // finally.
          if (ex instanceof PgkbRuntimeException) {
            String data = ((PgkbRuntimeException) ex).getData();
            if (data != null) {
              MDC.put("pgkb-data", data);
            }
          }
        }
      }

      // With sendMail false and a null logger, nothing is logged at all.
      if (sendMail) {
        if (httpRequest != null) {
          // record information about the request
          String mdcUrl = MDC.get("pgkb-url");
          String url = RootFilter.getUrl(httpRequest);
          // If the MDC holds a different URL, both are kept as "current -> recorded".
          if (!mdcUrl.equals(url)) {
            MDC.put("pgkb-url", url + " -> " + mdcUrl);
          }

          String ref = httpRequest.getHeader("referer");
          if (ref != null) {
            // A differing referer is appended to the recorded one rather than replacing it.
            String mdcRef = MDC.get("pgkb-referer");
            if (mdcRef != null) {
              if (!mdcRef.equals(ref)) {
                MDC.put("pgkb-referer", mdcRef + " -> " + ref);
              }
            } else {
              MDC.put("pgkb-referer", ref);
            }
          }

          // getSession() creates a session if the request has none.
          HttpSession session = httpRequest.getSession();
          UserAgent agent = (UserAgent) session.getAttribute("pgUserAgent");
          if (agent != null) {
            MDC.put("pgkb-ua", (agent.isRobot() ? "[ROBOT]" : "") + agent.getAgent());
          }

          MDC.put("pgkb-ip", getIpAddress(httpRequest));

          User user = (User) session.getAttribute("pgkbUser");
          if (user != null) {
            MDC.put("pgkb-user", user.getUserId());
          }
        }

        // MDC values are per thread. Those set here are cleared in finally so they do not leak
        // into later log events on this thread.
        if (subject != null) {
          MDC.put("pgkb-subject", subject);
        }

        sf_mailLogger.error(message, ex);
      }

      if (logger != null) {
        logger.error(message, ex);
      }
    } catch (Exception ex2) {
      // couldn't do it with the normal logging - just print it and carry on
      sf_logger.error("Error logging error!", ex2);
      // The original error is logged here as well, since the failure may have happened before it
      // was logged.
      sf_logger.error("Original error", ex);
    } finally {
      // pgkb-url and pgkb-referer stay in the MDC. Only the keys added for this error are cleared.
      MDC.remove("pgkb-data");
      MDC.remove("pgkb-ua");
      MDC.remove("pgkb-ip");
      MDC.remove("pgkb-user");
      MDC.remove("pgkb-subject");
    }
  }


  /**
   * Escape the JavaScript string so it can appropriately be added to a web page.
   * This simply escapes single quotes (') in the string as \'
   *
   * @param js JavaScript string
   * @return escaped string
   */
  public static String escapeJavaScript(String js) {
    // Blank input, including whitespace only, yields null. The replacement needs four backslashes
    // in source to emit one, so it's becomes it\'s.
    if (StringUtils.isNotBlank(js)) {
      return js.replaceAll("'", "\\\\'");
    }

    return null;
  }


  /**
   * Get the full IP address for the request.
   *
   * @param httpRequest request to get IP address for
   * @return IP address for request
   */
  public static String getIpAddress(HttpServletRequest httpRequest) {
    // The result is the remote address, followed by " forwarded for " and the raw X-Forwarded-For
    // header when present. That header may list several addresses.
    StringBuilder ipBuilder = new StringBuilder().append(httpRequest.getRemoteAddr());
    String fwdIp = httpRequest.getHeader("X-FORWARDED-FOR");
    if (fwdIp != null) {
      ipBuilder.append(" forwarded for ").append(fwdIp);
    }

    return ipBuilder.toString();
  }


  /**
   * Create a text cloud from the specified data. Data will be sorted by value automatically.
   *
   * @param data         data to create text cloud from
   * @param maxEntries   max number of entries to show (ignored if <= 0)
   * @param minThreshold not used to filter entries
   * @param levels       number of levels to include
   * @return String built from specified data
   * @throws PgkbException on error
   */
  public static String createTextCloud(Collection<NameValuePair<Integer>> data, int maxEntries, int minThreshold,
                                       int levels) throws PgkbException {

    // Sorted largest value first. data must not be empty, or first() throws
    // NoSuchElementException.
    SortedSet<NameValuePair<Integer>> sortedData = new TreeSet<NameValuePair<Integer>>(
        new NameValuePairComparator(NameValuePairComparator.ComparatorKey.VALUE, SortOrder.DESCEND));

    if (minThreshold > 0) {
      for (NameValuePair<Integer> nvp : data) {
        sortedData.add(nvp);
      }
    } else {
      sortedData.addAll(data);
    }

    double maxWeight = sortedData.first().getValue();
    double minWeight = sortedData.last().getValue();

    // A maxEntries larger than the data is clamped. minWeight becomes the value of the
    // maxEntries-th largest entry, so entries tied with it are shown too.
    if (maxEntries > 0) {
      if (maxEntries > sortedData.size()) {
        maxEntries = sortedData.size();
      }

      minWeight = ((NameValuePair<Integer>) sortedData.toArray()[maxEntries - 1]).getValue();
    }

    // Thresholds grow geometrically from 1 up to the weight range plus one. With max 100, min 10
    // and 4 levels, 91^(x/4) gives about 1, 3.1, 9.5 and 29.5.
    double[] thresholds = new double[levels];
    for (int x = 0; x < levels; x++) {
      thresholds[x] = Math.pow((maxWeight - minWeight) + 1, ((double) x) / levels);
    }

    LuceneObjectFinder objFinder = new LuceneObjectFinder();
    objFinder.open();

    StringBuilder tcBuilder = new StringBuilder();
    StringBuilder ttBuilder = new StringBuilder();

    // Iterates the caller's collection, so cloud entries keep the input order rather than the
    // sorted order.
    for (NameValuePair<Integer> nvp : data) {
      if (nvp.getValue() >= minWeight) {
        Object[] type;

        // see if this is gene, drug, or disease
        try {
          // A failed lookup leaves the entry in the cloud without type styling or a tooltip.
          type = objFinder.lookupGeneDrugDisease(nvp.getName(), false);
        } catch (PgkbException ex) {
          type = null;
        }

        // The highest threshold is tested first, so the largest values get class tc1.
        // thresholds[0] is never tested, and an entry not above thresholds[1] gets no span. In the
        // example above, 50 gets tc1 and 5 gets tc3.
        for (int x = levels - 1; x > 0; x--) {
          if (nvp.getValue() > thresholds[x]) {
            tcBuilder.append("<span class=\"tc").append(levels - x);

            if (type != null) {
              // type[1], when set, is cast to AccessionIdentifier. Its id, prefixed with tt,
              // becomes the span id and is pushed as a tooltip target.
              tcBuilder.append(" tc").append(type[0].toString());

              if (type[1] != null) {
                AccessionIdentifier accId = (AccessionIdentifier) type[1];
                tcBuilder.append("\" id=\"tt").append(accId.getAccessionId()).append("\" title=\"").append(type[0].toString()).append(" ");

                if (accId.getSymbol() != null) {
                  tcBuilder.append(accId.getSymbol());
                } else {
                  tcBuilder.append(accId.getName());
                }

                ttBuilder.append("ttIds.push('tt").append(accId.getAccessionId()).append("');");
              }
            }

            tcBuilder.append("\">").append(nvp.getName()).append("</span>\n");
            // Stop at the first level reached so each entry is written once.
            break;
          }
        }
      }
      // else: not listed in the cloud
    }

    objFinder.close();

    // The tooltip script is added only when at least one entry has an accession id. It binds a
    // YAHOO Tooltip to the collected ids.
    if (ttBuilder.length() > 0) {
      // add javascript which adds the tooltips
      tcBuilder.append("\n").append("<script type=\"text/javascript\">\n").append("var ttIds = [];")
          .append(ttBuilder.toString()).append("\nvar tTips = new YAHOO.widget.Tooltip(\"tTips\", { context:ttIds });\n")
          .append("</script>");
    }

    return tcBuilder.toString();
  }

  /**
   * Fetch the global analyzer.
   *
   * @param application context to get analyzer from
   * @return analyzer
   */
  public static Analyzer getAnalyzer(Map<String, Object> application) {

    // Created once and cached in the application map, so later calls return the same instance.
    Analyzer analyzer = (Analyzer) application.get(APP_SEARCH_ANALYZER);
    if (analyzer == null) {
      // shared at the application level - no need to keep creating a new analyzer
      analyzer = new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS_SET);
      application.put(APP_SEARCH_ANALYZER, analyzer);
      sf_logger.debug("Created new analyzer");
    }

    return analyzer;
  }


  /**
   * Fetch the global searcher.
   *
   * @param application  context to get searcher from
   * @return the global searcher
   */
  public static IndexSearcher getSearcher(Map<String, Object> application) throws PgkbException {

    SiteManager siteMgr = (SiteManager) application.get("siteManager");
    File luceneIndexDir;
    // A SiteManager without a Lucene directory is an error. With no SiteManager, the default index
    // directory is used.
    if (siteMgr != null) {
      if (siteMgr.getLuceneDirectory() == null) {
        throw new PgkbException("Lucene index directory not specified in SiteManager");
      }

      luceneIndexDir = new File(siteMgr.getLuceneDirectory());
    } else {
      luceneIndexDir = LuceneUtils.getDefaultIndexDirectory();
    }

    return getSearcher(application, luceneIndexDir);
  }

  /**
   * Selects which set of application keys a searcher is cached under.
   */
  enum SearcherType {
    PGKB,
    DRUGSIM
  }


  /**
   * Fetch a searcher. Provides a way to determine when the searcher was last updated, closes old readers/searchers, and creates new ones.
   *
   * @param application context to get searcher from
   * @param type        type of searcher to return
   * @param indexDir    index directory search is performed on
   * @return the global searcher
   */
  protected static IndexSearcher getSearcher(Map<String, Object> application, File indexDir, SearcherType type) throws PgkbException {

    String timestampKey;
    String searcherKey;
    String readerKey;
    switch (type) {
      case PGKB:
        timestampKey = APP_SEARCH_TIMESTAMP;
        searcherKey = APP_SEARCH_SEARCHER;
        readerKey = APP_SEARCH_READER;
        break;

      case DRUGSIM:
        timestampKey = DRUGSIM_SEARCH_TIMESTAMP;
        searcherKey = DRUGSIM_SEARCH_SEARCHER;
        readerKey = DRUGSIM_SEARCH_READER;
        break;

      default:
        throw new PgkbException("Unknown searcher type specified: " + type);
    }

    try {
      IndexSearcher searcher = null;

      // determine if lucene index has been updated
      Date indexLastUpdated = (Date) application.get(timestampKey);
      // No timestamp means nothing is cached yet, so a searcher is created below.
      if (indexLastUpdated != null) {
        searcher = (IndexSearcher) application.get(searcherKey);

        // The cache is rebuilt when the index directory was modified after the recorded timestamp.
        // The keys are removed before reopening, so a closed searcher is never served if opening
        // fails.
        if (indexLastUpdated.getTime() < indexDir.lastModified()) {
          // release the old objects - then fall to below to re-fetch them
          LuceneUtils.closeQuietly((IndexReader) application.get(readerKey), searcher);
          searcher = null;

          application.remove(searcherKey);
          application.remove(readerKey);
        }
      }

      // if no global searcher yet, create one
      if (searcher == null) {
        // Opened read-only. The reader is stored so it can be closed when the index changes or
        // resources are released.
        IndexReader reader = IndexReader.open(FSDirectory.open(indexDir), true);
        application.put(readerKey, reader);

        searcher = new IndexSearcher(reader);
        // The max clause count set next is a static Lucene setting. It applies to every query in
        // the JVM, not only to this searcher.
        application.put(searcherKey, searcher);

        // change the max clauses limit
        BooleanQuery.setMaxClauseCount(129024);

        sf_logger.debug("Created new searcher");

        // record the index timestamp
        indexLastUpdated = new Date(indexDir.lastModified());
        // The directory's modification time at opening is what later calls compare against.
        application.put(timestampKey, indexLastUpdated);
        // HtmlUtil is given the new searcher each time one is created.
        HtmlUtil.setLuceneIndex(searcher);
      }

      return searcher;
    } catch (IOException ex) {
      throw new PgkbException("Error initializing reader/searcher", ex);
    }
  }


  /**
   * Fetch the global DrameVel searcher.
   *
   * @param application context to get searcher from
   * @param indexDir    index directory search is performed on
   * @return the global searcher
   */
  public static IndexSearcher getSearcher(Map<String, Object> application, File indexDir) throws PgkbException {
    return getSearcher(application, indexDir, SearcherType.PGKB);
  }


  /**
   * Fetch the global DrugSim searcher.
   *
   * @param application context to get searcher from
   * @param indexDir    index directory search is performed on
   * @return the global searcher
   */
  public static IndexSearcher getDrugSimSearcher(Map<String, Object> application, File indexDir) throws PgkbException {
    return getSearcher(application, indexDir, SearcherType.DRUGSIM);
  }


  /**
   * Get the timestamp of the index's last update.
   *
   * @param application application environment to get timestamp from
   * @return timestamp index was last updated
   */
  public static Date getSearchIndexTimestamp(Map<String, Object> application) throws PgkbException {

    // create a searcher if no timestamp is recorded yet
    if (!application.containsKey(APP_SEARCH_TIMESTAMP)) {
      // Only the PGKB timestamp is reported. Creating the searcher records it.
      getSearcher(application);
    }

    return (Date) application.get(APP_SEARCH_TIMESTAMP);
  }


  /**
   * Releases the search resources - closing the current reader and removing the current searcher from the application.
   *
   * @param application application environment to release resources from
   */
  public static void releaseSearchResources(Map application) {
    if (application != null) {
      // The timestamp is kept, so the next getSearcher finds no searcher and opens a new one. The
      // analyzer is dropped as well and recreated on next use.
      LuceneUtils.closeQuietly((IndexReader) application.get(APP_SEARCH_READER), (IndexSearcher) application.get(APP_SEARCH_SEARCHER));
      application.remove(APP_SEARCH_SEARCHER);
      application.remove(APP_SEARCH_ANALYZER);
    }
  }


  /**
   * Releases the search resources - closing the current reader and removing the current searcher from the application.
   *
   * @param application application environment to release resources from
   */
  public static void releaseDrugSimSearchResources(Map application) {
    if (application != null) {
      // The DrugSim timestamp is kept, so the next getDrugSimSearcher opens a new reader.
      LuceneUtils.closeQuietly((IndexReader) application.get(DRUGSIM_SEARCH_READER), (IndexSearcher) application.get(DRUGSIM_SEARCH_SEARCHER));
      application.remove(DRUGSIM_SEARCH_SEARCHER);
      application.remove(DRUGSIM_SEARCH_READER);
    }
  }


  /**
   * Build a link for the given accession id - this will create the appropriate link for the given type. By default, this will set a link to the
   * standard serve page. This will be done for anything except GENE, DRUG, DISEASE, PATHWAY, HAPLOTYPE, GOLDEN_PATH_POSITION and LITERATURE
   * types (which will all return their own URLs).
   * <p/>
   * Extra args are appended with "?" or "&amp;" as needed; a leading "&amp;" is dropped.
   *
   * @param accId     accession id of object to create link for
   * @param extraArgs additional arguments (if needed) (null = none)
   * @return URL for link
   */
  public static String buildLink(AccessionIdentifier accId, @Nullable String extraArgs) {

    StringBuilder linkBuilder = new StringBuilder();

    // Listed types get path-style URLs. All others go to /do/serve with objId and objCls
    // parameters.
    switch (accId.getObjectType()) {
      case GENE:
      case DRUG:
      case DISEASE:
      case PATHWAY:
      case HAPLOTYPE:
        linkBuilder.append("/").append(accId.getObjectType().getCamelCaseName()).append("/").append(accId.getAccessionId());
        break;

      case GOLDEN_PATH_POSITION:
        // This type links by symbol, not by accession id.
        linkBuilder.append("/rsid/").append(accId.getSymbol());
        break;

      case LITERATURE:
        LuceneLiterature lit;
        // An id that is not a LuceneLiterature must be a LuceneAccessionIdentifier, or the cast
        // fails.
        if (accId instanceof LuceneLiterature) {
          lit = (LuceneLiterature) accId;
        } else {
          lit = new LuceneLiterature((LuceneAccessionIdentifier) accId);
        }

        // Both branches return, so the outer switch never falls through to default.
        switch (lit.getType()) {
          case ARTICLE:
            linkBuilder.append("/pmid/").append(lit.getResourceId());

            // done - return now
            addExtraArgs(linkBuilder, extraArgs);
            return linkBuilder.toString();

          default:
            linkBuilder.append("/litid/").append(lit.getId());

            // done - return now
            addExtraArgs(linkBuilder, extraArgs);
            return linkBuilder.toString();
        }

      default:
        linkBuilder.append("/do/serve?")
            .append("objId").append("=").append(accId.getAccessionId())
            .append("&").append("objCls").append("=").append(accId.getObjectType().getShortName());
    }

    addExtraArgs(linkBuilder, extraArgs);
    return linkBuilder.toString();
  }


  /**
   * Build a link for the given object id - this will create the appropriate link for the given type. By default, this will set a link to the
   * standard serve page. This will be done for anything except GENE, DRUG, DISEASE, PATHWAY, HAPLOTYPE, GOLDEN_PATH_POSITION and LITERATURE
   * types (which will all return their own URLs).
   * <p/>
   * Extra args are appended with "?" or "&amp;" as needed; a leading "&amp;" is dropped.
   * <p/>
   * This avoids having to look up an object just to build a link.
   *
   * @param id        object id
   * @param type      type of object
   * @param extraArgs additional arguments (if needed)
   * @return URL for link
   */
  public static String buildLink(String id, ObjectType type, @Nullable String extraArgs) {

    if (type == null) {
      throw new IllegalArgumentException("type can't be null");
    }

    StringBuilder linkBuilder = new StringBuilder();

    switch (type) {
      case GENE:
      case DRUG:
      case DISEASE:
      case PATHWAY:
      case HAPLOTYPE:
        linkBuilder.append("/").append(type.getCamelCaseName()).append("/").append(id);
        break;

      case GOLDEN_PATH_POSITION:
        linkBuilder.append("/rsid/").append(id);
        break;

      case LITERATURE:
        // Without the object, the literature type is unknown, so this always uses /litid/ and
        // never /pmid/.
        linkBuilder.append("/litid/").append(id);
        break;

      default:
        linkBuilder.append("/do/serve?")
            .append("objId").append("=").append(id)
            .append("&").append("objCls").append("=").append(type.getShortName());
    }

    addExtraArgs(linkBuilder, extraArgs);
    return linkBuilder.toString();
  }

  /**
   * Add the extra args onto the link builder.
   *
   * @param linkBuilder the link builder so far
   * @param extraArgs   extra arguments to add
   */
  private static void addExtraArgs(StringBuilder linkBuilder, @Nullable String extraArgs) {
    // Null or blank extra args leave the link unchanged.
    if (!StringUtils.isBlank(extraArgs)) {

      // The separator depends on whether the link already has a query. '/gene/X' plus 'a=1' gives
      // '/gene/X?a=1', while a /do/serve link gets '&a=1'. A leading '&' in the args gives the
      // same result.
      if (linkBuilder.indexOf("?") == -1) {
        linkBuilder.append("?");
      } else {
        linkBuilder.append("&");
      }

      if (extraArgs.startsWith("&")) {
        // strip off & since the separator was already added
        linkBuilder.append(extraArgs.substring(1));
      } else {
        linkBuilder.append(extraArgs);
      }
    }
  }
}
