/*
 * Runs a full-text search against a shared Nutch index and turns one page of hits into string
 * triples of URL, title and summary HTML for the view. The NutchBean and its Configuration are
 * cached in the application map together with a creation timestamp. execute compares that
 * timestamp with the index directory's modification time, and if the directory is newer,
 * releaseResources closes the bean and removes all three entries so that the next block rebuilds
 * them. Both blocks lock on the class object so that concurrent requests see the three entries
 * together. Search errors are logged and appear to the user only as m_errorMessage, and execute
 * returns SUCCESS in every case.
 */
package org.dramevel.webapp.webwork.search;

import com.opensymphony.xwork.ActionContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.nutch.html.Entities;
import org.apache.nutch.searcher.Hit;
import org.apache.nutch.searcher.HitDetails;
import org.apache.nutch.searcher.Hits;
import org.apache.nutch.searcher.NutchBean;
import org.apache.nutch.searcher.Query;
import org.apache.nutch.searcher.Summary;
import org.apache.nutch.util.NutchConfiguration;
import org.dramevel.webapp.site.SiteManager;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the web-wide search feature by executing a Nutch search.
 */
public class WebSearchAction extends AbstractSearchAction
{
  /**
   * Application-map keys for the shared bean, its configuration and the time it was built; the
   * three are always stored and removed together.
   */
  public static final String APP_NUTCH_BEAN = "nutch.bean";
  public static final String APP_NUTCH_CONFIG = "nutch.config";
  public static final String APP_NUTCH_TIMESTAMP = "nutch.timestamp";

  private static final Logger sf_logger = LoggerFactory.getLogger(WebSearchAction.class);

  private String m_query;
  /**
   * Each entry holds url, title and summary HTML at indexes 0, 1 and 2; the summary slot stays
   * null when Nutch returns an empty summary.
   */
  private List<String[]> m_results = new ArrayList<String[]>();
  private String m_errorMessage;


  public String getQuery()
  {
    return m_query;
  }

  public void setQuery(String query)
  {
    m_query = query;
  }

  public String getEscapedJsQuery()
  {
    return WebUtils.escapeJavaScript(m_query);
  }

  public List<String[]> getResults()
  {
    return m_results;
  }

  public String getErrorMessage()
  {
    return m_errorMessage;
  }

  /**
   * Only called from execute, inside the class lock, when a timestamp is present, which means a
   * bean was stored with it. If close throws, the remove calls are skipped and all three entries
   * stay in the map.
   */
  public void releaseResources()
  {
    try
    {
      Map<String,Object> application = ActionContext.getContext().getApplication();
      NutchBean nutchBean = (NutchBean)application.get(APP_NUTCH_BEAN);
      nutchBean.close();
      application.remove(APP_NUTCH_BEAN);
      application.remove(APP_NUTCH_CONFIG);
      application.remove(APP_NUTCH_TIMESTAMP);
    }
    catch (IOException ex)
    {
      sf_logger.warn("Error closing nutch bean",ex);
    }
  }

  public String execute()
  {
    // A null or empty query renders the page with no results and no error message.
    if (StringUtils.isEmpty(m_query))
    {
      return SUCCESS;
    }

    // log the main search event
    if (getStartIndex() == 0)
    {
      // Only the first page is logged, so paging through the results does not record the same
      // search again.
      WebUtils.logSearch(getUser(),"<web>" + m_query);
    }

    // get the nutch beans from the application context so multiple users can share the same instances
    Map<String,Object> application = ActionContext.getContext().getApplication();
    Date lastUpdated;
    // First locked block: it only checks whether the cached bean is stale. File.lastModified
    // returns 0 for a missing directory, so a missing index never triggers a rebuild.
    synchronized (WebSearchAction.class)
    {
    lastUpdated = (Date)application.get(APP_NUTCH_TIMESTAMP);
    if (lastUpdated != null)
    {
      SiteManager siteMgr = (SiteManager)application.get("siteManager");
      // With no configured directory, the check is skipped and the cached bean is kept until
      // something else releases it.
      if (siteMgr.getNutchDirectory() != null)
      {
        File nutchDir = new File(siteMgr.getNutchDirectory());
        if (lastUpdated.getTime() < nutchDir.lastModified())
        {
          releaseResources();
          lastUpdated = null;
        }
      }
    }
    }
    try
    {
      Configuration nutchConfig;
      NutchBean nutchBean;
      synchronized (WebSearchAction.class)
      {
      // The timestamp is read again here because another request may have released or rebuilt the
      // bean between the two locked blocks.
      lastUpdated = (Date)application.get(APP_NUTCH_TIMESTAMP);
      if (lastUpdated != null)
      {
        nutchConfig = (Configuration)application.get(APP_NUTCH_CONFIG);
        nutchBean = (NutchBean)application.get(APP_NUTCH_BEAN);
      }
      else
      {
        // The timestamp is stored last, so that a present timestamp implies the configuration and
        // bean are also present.
        nutchConfig = NutchConfiguration.create();
        application.put(APP_NUTCH_CONFIG,nutchConfig);
        nutchBean = new NutchBean(nutchConfig);
        application.put(APP_NUTCH_BEAN,nutchBean);
        application.put(APP_NUTCH_TIMESTAMP, new Date());
      }
      }

      // properly format the query
      Query query = Query.parse(m_query,nutchConfig);
      if (sf_logger.isInfoEnabled())
      {
        sf_logger.info("query: " + query.toString());
      }

      // do the actual search
      Hits totalHits = nutchBean.search(query);
      // not the actual number of hits, Nutch finds them all regardless, just trying to smush the nutch results into our paging scheme
      calculatePaging(totalHits.getLength(), totalHits.getLength());
      // This caps the page at the hits that remain. For example, 23 hits, 10 per page and start 20
      // give min(10, 3) = 3.
      int numResults = Math.min(getResultsPerPage(), totalHits.getLength()-getStartIndex());
      Hit[] hitResults = totalHits.getHits(getStartIndex(), numResults);

      // get detailed information about the search results
      HitDetails[] hitDetails = nutchBean.getDetails(hitResults);
      Summary[] summaries = nutchBean.getSummary(hitDetails, query);
      // The index x lines up hitResults, hitDetails and summaries, which all have numResults
      // entries.
      for (int x=0; x<numResults; x++)
      {
        String[] data = new String[3];
        data[0] = hitDetails[x].getValue("url");
        data[1] = hitDetails[x].getValue("title");
        if (StringUtils.isEmpty(data[1]))
        {
          // When a page has no title, the URL is used instead and is HTML-encoded, while a stored
          // title is used as it is.
          data[1] = Entities.encode(data[0]);
        }
        else if (data[1].endsWith("[DrameVel]"))
        {
          // Removes the 10-character "[DrameVel]" suffix. "CYP2D6 [DrameVel]" becomes "CYP2D6 ",
          // keeping the trailing space.
          data[1] = data[1].substring(0, data[1].length()-10);
        }
        String summary = summaries[x].toHtml(true);
        if (StringUtils.isNotEmpty(summary))
        {
          int idx = summary.indexOf("<span class=\"ellipsis\">");
          // When the ellipsis span starts at index 2 or later, the text before it is dropped. At
          // index 0 or 1, or when the span is absent (-1), the whole summary is kept.
          if (idx > 1)
          {
            data[2] = summary.substring(idx);
          }
          else
          {
            data[2] = summary;
          }
        }
        m_results.add(data);
      }
      if (sf_logger.isInfoEnabled())
      {
        sf_logger.info("total hits: " + totalHits.getTotal());
      }
    }
    catch (RuntimeException ex)
    {
      m_errorMessage = getText("err.default");
      // Both branches give the user the same message; the plugin-lookup failure is told apart only
      // in the log.
      if (ex.getMessage() != null && ex.getMessage().contains("org.apache.nutch.searcher.QueryFilter not found."))
      {
        sf_logger.error("Error doing nutch search, probably because plugins directory could not be found",ex);
      }
      else
      {
        sf_logger.error("Error doing nutch search",ex);
      }
    }
    catch (Exception ex)
    {
      m_errorMessage = getText("err.default");
      sf_logger.error("Error doing nutch search",ex);
    }
    return SUCCESS;
  }

  public String getUrl(HitDetails hitDetails)
  {
    return hitDetails.getValue("url");
  }

  /**
   * Uses the same title fallback as execute, but without stripping the suffix.
   */
  public String getTitle(HitDetails hitDetails)
  {
    String title = hitDetails.getValue("title");
    if (StringUtils.isEmpty(title))
    {
      title = Entities.encode(getUrl(hitDetails));
    }
    return title;
  }
}
