package org.dramevel.webapp.filters;

import java.io.IOException;
import java.util.Map;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dramevel.util.UserAgent;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter for limiting the number of concurrent requests for a page or client.
 * The {@code maxPageRequests} init parameter sets the max requests (defaults to 25) that can be made
 * on a given page.  The {@code maxClientRequests} init parameter sets the max requests (defaults to 10)
 * allowed by a client.  The {@code allowedIps} init parameter sets the regex for particular IPs that will be allowed through
 * no matter what.
 * <p>
 * The maps used by this filter will be added to the servlet context: {@link #SERVLET_ATTRIBUTE_PAGE_REQUESTS} and {@link #SERVLET_ATTRIBUTE_CLIENT_REQUESTS}.
 *
 */
public class DenialOfServiceFilter implements Filter
{
  public static final String SERVLET_ATTRIBUTE_PAGE_REQUESTS = "dosPageRequests";
  public static final String SERVLET_ATTRIBUTE_CLIENT_REQUESTS = "dosClientRequests";
  public static final String SERVLET_ATTRIBUTE_SPIDER_REQUESTS = "dosSpiderRequests";
  private static final Logger sf_logger = LoggerFactory.getLogger(DenialOfServiceFilter.class);
  /**
   * Each counter holds the number of requests in flight: per page URI, per client IP, and per
   * robot user-agent. An entry stays until its count is released back to zero.
   */
  private Map<String,Integer> m_pageRequests;
  private Map<String,Integer> m_clientRequests;
  private Map<String,Integer> m_spiderRequests;

  private enum FilterResult {
    ALLOW,
    DENY_RESOURCE,
    DENY_IP
  }

  /** Used by {@link #shouldAllowRequest(boolean, String, String, String)} to make a decision. */
  private int m_maxPageRequests = 25;
  private int m_maxClientRequests = 10;
  /**
   * No init parameter sets this value, so the robot limit is always 3.
   */
  private int m_maxSpiderRequests = 3;
  private Pattern m_allowedIps;


  @Override
  public synchronized void init(FilterConfig config) throws ServletException
  {
    String param = config.getInitParameter("maxPageRequests");
    if (param != null) {
      // A non-numeric value throws NumberFormatException and fails init. Zero or a negative value
      // turns off that check and leaves its map null.
      m_maxPageRequests = Integer.parseInt(param);
    }
    param = config.getInitParameter("maxClientRequests");
    if (param != null) {
      m_maxClientRequests = Integer.parseInt(param);
    }
    param = config.getInitParameter("allowedIps");
    if (param != null) {
      m_allowedIps = Pattern.compile(param);
    }

    // Each map is created only for a positive limit. Every later access tests the same limit
    // first, so a null map is never touched.
    if (m_maxPageRequests > 0) {
      m_pageRequests = new HashMap<>();
      config.getServletContext().setAttribute(SERVLET_ATTRIBUTE_PAGE_REQUESTS, m_pageRequests);
    }
    if (m_maxClientRequests > 0) {
      m_clientRequests = new HashMap<>();
      config.getServletContext().setAttribute(SERVLET_ATTRIBUTE_CLIENT_REQUESTS, m_clientRequests);
    }
    if (m_maxSpiderRequests > 0) {
      m_spiderRequests = new HashMap<>();
      config.getServletContext().setAttribute(SERVLET_ATTRIBUTE_SPIDER_REQUESTS, m_spiderRequests);
    }
  }


  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    String userAgent = null;
    boolean isRobot = false;
    String ip = null;
    String page = null;
    try {
      if (request instanceof HttpServletRequest) {
        HttpServletRequest req = (HttpServletRequest) request;
        ip = req.getRemoteAddr();
        // matches() requires the whole IP string to match the pattern, not just a part of it.
        if (m_allowedIps != null && m_allowedIps.matcher(ip).matches()) {
          // allowed IPs bypass the flood checks
          chain.doFilter(request, response);
          return;
        }
        page = req.getRequestURI();
        // remove session ID if present
        int idx = page.indexOf(';');
        if (idx >= 0) {
          page = page.substring(0, idx);
        }
        HttpSession session = req.getSession();
        // Expects RootFilter or HeaderFilter to have stored "pgUserAgent" in the session already.
        // If it is missing, this line throws NullPointerException.
        UserAgent agent = (UserAgent) session.getAttribute("pgUserAgent");
        userAgent = agent.getAgent();
        isRobot = agent.isRobot();
        FilterResult rez = shouldAllowRequest(isRobot, userAgent, page, ip);
        if (rez != FilterResult.ALLOW) {
          if (rez == FilterResult.DENY_RESOURCE) {
            String msg = "Flood denied from " + ip + " [" + userAgent + "] on page " + page;
            WebUtils.logError(sf_logger, msg, null, req);
          }
          // A denied request incremented no counter, so clearing page stops the finally block from
          // releasing anything. Only page-level denials are logged.
          page = null;
          ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
          return;
        }
      }

      chain.doFilter(request, response);
    } finally {
      // Runs whether the chain returns or throws, so each counted request is released exactly
      // once. Non-HTTP requests leave page null.
      if (page != null) {
        releaseRequest(isRobot, userAgent, page, ip);
      }
    }
  }

  /**
   * The lock makes check-and-increment atomic. The count is compared before it is incremented, so
   * with the default 25 a page already at 25 denies the 26th request.
   */
  private synchronized FilterResult shouldAllowRequest(boolean isRobot, String userAgent, String page, String ip)
  {
    boolean allowByPage = false;
    Integer pageRequests = null;
    if (m_maxPageRequests > 0) {
      pageRequests = m_pageRequests.get(page);
      if (pageRequests == null) {
        pageRequests = 1;
      } else {
        if (pageRequests >= m_maxPageRequests) {
          return FilterResult.DENY_RESOURCE;
        }
        pageRequests += 1;
      }
      allowByPage = true;
    }
    if (isRobot) {
      // Robots are counted per user-agent string; everyone else is counted per IP.
      return checkRequest(m_maxSpiderRequests, m_spiderRequests, userAgent, page, allowByPage, pageRequests);
    }
    return checkRequest(m_maxClientRequests, m_clientRequests, ip, page, allowByPage, pageRequests);
  }

  /**
   * Not synchronized itself; it is only called from inside shouldAllowRequest's lock. The page
   * count is stored only after the client check passes.
   */
  private FilterResult checkRequest(int maxHits, Map<String,Integer> requestMap, String id, String page, boolean allowByPage, Integer pageRequests)
  {
    if (maxHits > 0) {
      Integer numRequests = requestMap.get(id);
      if (numRequests == null) {
        numRequests = 1;
      } else {
        if (numRequests >= maxHits) {
          return FilterResult.DENY_IP;
        }
        numRequests += 1;
      }
      requestMap.put(id, numRequests);
    }
    // ensure that the request was allowed before incrementing the page counter
    if (allowByPage) {
      m_pageRequests.put(page, pageRequests);
    }
    return FilterResult.ALLOW;
  }

  /**
   * Reverses shouldAllowRequest. An entry is removed when it would reach zero, so the maps hold
   * only keys with requests still in flight.
   */
  private synchronized void releaseRequest(boolean isRobot, String userAgent, String page, String ip)
  {
    // release the page; make sure the request was allowed for the page.
    if ((m_maxPageRequests > 0) && (page != null))
    {
      Integer pageRequests = m_pageRequests.get(page);
      if (pageRequests == null) {
        // cleared by DenialOfServiceAdminAction; the client is still released
      } else if (pageRequests <= 1) {
        m_pageRequests.remove(page);
      } else {
        m_pageRequests.put(page, pageRequests - 1);
      }
    }
    if (isRobot) {
      removeRequest(m_maxSpiderRequests, m_spiderRequests, userAgent);
    } else {
      removeRequest(m_maxClientRequests, m_clientRequests, ip);
    }
  }

  /**
   * Not synchronized itself; it is only called under releaseRequest's lock.
   */
  private void removeRequest(int maxHits, Map<String,Integer> requestMap, String id)
  {
    // release the client; always do this step if max clients is set
    if ((maxHits > 0) && (id != null))
    {
      Integer numRequests = requestMap.get(id);
      if (numRequests != null) {
        if (numRequests <= 1) {
          requestMap.remove(id);
        } else {
          requestMap.put(id, numRequests - 1);
        }
      }
    }
  }


  @Override
  public synchronized void destroy()
  {
    if (m_pageRequests != null) {
      m_pageRequests.clear();
    }
    if (m_clientRequests != null) {
      m_clientRequests.clear();
    }
  }
}
