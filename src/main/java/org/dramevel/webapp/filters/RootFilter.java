/*
 * Outermost filter: it sets UTF-8 request decoding, puts the URL, query string and referer into
 * the logging MDC, and caches a parsed UserAgent in the session for later filters. Any throwable
 * from the rest of the chain is logged, then recorded as request attributes together with the
 * original path, and rethrown with its type intact. The MDC keys are removed in finally.
 */
package org.dramevel.webapp.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dramevel.util.UserAgent;
import org.dramevel.webapp.RequestUtils;
import org.dramevel.webapp.WebConstants;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Root filter that should go at the top of the filter chain.
 *
 */
public class RootFilter implements Filter
{
  private static final Logger sf_logger = LoggerFactory.getLogger(RootFilter.class);
  
  
  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }


  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
  {
    try
    {
      if (servletRequest instanceof HttpServletRequest)
      {
        HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
        
        // Must run before any parameter is read; after that, the container has already decoded the
        // body and this call has no effect.
        httpRequest.setCharacterEncoding("UTF-8");

        String url = getUrl(httpRequest);
        MDC.put(WebConstants.MDC_URL, url);
        MDC.put(WebConstants.MDC_QUERY_STRING, httpRequest.getQueryString());

        String referer = httpRequest.getHeader("referer");
        // The referer is left out when it equals the URL string built by getUrl.
        if (referer != null && !referer.equals(url)) {
          MDC.put(WebConstants.MDC_REFERER, referer);
        }

        // getSession creates a session if none exists. DenialOfServiceFilter reads this UserAgent
        // without a null check, so this filter must come before it.
        HttpSession session = httpRequest.getSession();
        UserAgent agent = (UserAgent) session.getAttribute("pgUserAgent");
        if (agent == null) {
          agent = new UserAgent(httpRequest.getHeader("user-agent"));
          session.setAttribute("pgUserAgent", agent);
        }
      }

      filterChain.doFilter(servletRequest, servletResponse);
    }
    catch (Throwable throwable)
    {
      HttpServletRequest httpRequest = null;
      if (servletRequest instanceof HttpServletRequest) {
        httpRequest = (HttpServletRequest)servletRequest;
      }

      WebUtils.logError(sf_logger, "Error fulfilling request", throwable, httpRequest);

      // make sure the exception is stored in the request attribute
      if (servletRequest.getAttribute(WebConstants.KEY_ATTRIB_EXCEPTION) == null) {
        servletRequest.setAttribute(WebConstants.KEY_ATTRIB_EXCEPTION, throwable);
      }
      if (httpRequest != null) {
        servletRequest.setAttribute(WebConstants.KEY_ATTRIB_ERROR_ORIGINAL_PATH, RequestUtils.buildOriginalPath(httpRequest));
      }

      // Each throwable is rethrown with its own type; the unchecked types come first because
      // doFilter only declares IOException and ServletException.
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException)throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else if (throwable instanceof IOException) {
        throw (IOException) throwable;
      }
      // some other throwable type
      throw (ServletException)throwable;
    }
    finally
    {
      // MDC values are per thread and container threads are reused, so the keys are removed even
      // on error to keep them out of the next request's logs.
      MDC.remove(WebConstants.MDC_URL);
      MDC.remove(WebConstants.MDC_QUERY_STRING);
      MDC.remove(WebConstants.MDC_REFERER);
      MDC.remove("pgkb-user");
    }
  }

  public static String getUrl(HttpServletRequest httpRequest)
  {
    String url;
    if (httpRequest.getRequestURL() != null)
    {
      url = httpRequest.getRequestURL().toString();
      if (!url.endsWith(httpRequest.getRequestURI()))
      {
        url += " (" + httpRequest.getRequestURI() + ")";
      }
    }
    else
    {
      url = httpRequest.getRequestURI();
    }
    return url;
  }

  @Override
  public void destroy()
  {
  }
}
