/*
 * Renders a page location once, captures its output, and serves the stored copy from an Ehcache
 * cache on later requests with the same key. execute expands the key and location as expressions
 * against the value stack, then buildPageInfo looks the key up in a BlockingCache. On a miss, the
 * location is forwarded through a buffering wrapper into a PageInfo, and writeContent copies that
 * PageInfo onto the real response. Other threads asking for the same missing key wait until this
 * thread puts an element, so every miss path puts something, even null, to release them. The
 * thread name is tagged to detect reentry and restored in finally.
 */
package org.dramevel.xwork.results;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Result;
import com.opensymphony.xwork.util.TextParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.BlockingCache;
import net.sf.ehcache.constructs.web.AlreadyCommittedException;
import net.sf.ehcache.constructs.web.GenericResponseWrapper;
import net.sf.ehcache.constructs.web.Header;
import net.sf.ehcache.constructs.web.PageInfo;
import net.sf.ehcache.constructs.web.ResponseHeadersNotModifiableException;
import net.sf.ehcache.constructs.web.ResponseUtil;
import net.sf.ehcache.constructs.web.SerializableCookie;
import net.sf.ehcache.constructs.web.filter.FilterNonReentrantException;

import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class caches the output of a JSP by including the contents in the response, and storing it in the cache. */
public class EhcacheResult implements Result {

  /**
   * Cache used when setCacheName is never called.
   */
  public static final String DEFAULT_CACHE_NAME = "WebCache";
  /**
   * Shared manager whose named caches getBlockingCache swaps for blocking decorators.
   */
  public static final CacheManager CACHE_MANAGER = CacheManager.getInstance();
  // 1 hour
  private static final int sf_timeToLiveSeconds = 3600;
  private static final Logger sf_logger = LoggerFactory.getLogger(EhcacheResult.class);
  /**
   * Shared empty body written whenever ResponseUtil decides no body should be sent.
   */
  private static final byte[] sf_zeroBody = new byte[0];

  private String m_cacheName = DEFAULT_CACHE_NAME;
  /**
   * Expression translated against the value stack on each execute, so one result configuration can
   * cache a separate page per key value; a null translation makes execute fail.
   */
  private String m_cacheKey;
  /**
   * Also translated per request, giving the path forwarded to on a cache miss.
   */
  private String m_location;


  public EhcacheResult() {
  }

  public void setCacheName(String cacheName) {
    m_cacheName = cacheName;
  }

  public void setCacheKey(String cacheKey) {
    m_cacheKey = cacheKey;
  }

  public void setLocation(String location) {
    m_location = location;
  }

  @Override
  public void execute(ActionInvocation invocation) throws Exception {
    HttpServletRequest httpRequest = ServletActionContext.getRequest();
    HttpServletResponse httpResponse = ServletActionContext.getResponse();

    // Checking first avoids forwarding and caching at all when status and headers can no longer be
    // set.
    if (httpResponse.isCommitted()) {
      throw new AlreadyCommittedException("Response has already been committed");
    }

    String key = TextParseUtil.translateVariables(m_cacheKey, invocation.getStack());
    if (key == null) {
      throw new PgkbException("Cannot parse cache key");
    }
    // look up the cached page
    PageInfo pageInfo = buildPageInfo(invocation, httpRequest, httpResponse, key);

    // Building the page goes through a wrapper, but writeContent still needs an uncommitted
    // response to set status and headers.
    if (httpResponse.isCommitted()) {
      throw new AlreadyCommittedException("Response has already been committed after getting page info but before " + "writing it out to response");
    }

    // write the page out to the response
    writeContent(httpRequest, httpResponse, pageInfo);
    httpResponse.flushBuffer();
  }

  /**
   * Synchronized so two threads can't both decorate and replace the same cache; after the first
   * call the manager hands back the BlockingCache itself.
   */
  public static synchronized BlockingCache getBlockingCache(String cacheName) {
    Ehcache cache = CACHE_MANAGER.getEhcache(cacheName);
    if (!(cache instanceof BlockingCache)) {
      BlockingCache newBlockingCache = new BlockingCache(cache);
      CACHE_MANAGER.replaceCacheWithDecoratedCache(cache, newBlockingCache);
      return newBlockingCache;
    } else {
      return (BlockingCache) cache;
    }
  }

  /**
   * Tries to lookup the PageInfo from the cache.
   * @return the PageInfo if it existed in the cache, else null meaning that a request is in progress for this page and
   * the BlockingCache is waiting
   */
  public static PageInfo lookupPageInfo(HttpServletRequest httpRequest, String cacheName, String cacheKey) throws Exception {
    PageInfo pageInfo = null;
    String originalThreadName = Thread.currentThread().getName();
    try {

      // Mark to prevent reentry
      checkNoReentry(httpRequest);

      BlockingCache blockingCache = getBlockingCache(cacheName);

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Looking up " + cacheKey + " in " + cacheName);
      }
      // A blocking get on a missing key leaves this thread holding that key's lock until a put for
      // the same key.
      Element element = blockingCache.get(cacheKey);
      if (element != null && element.getObjectValue() != null) {
        pageInfo = (PageInfo) element.getObjectValue();
      } else {
        // Putting a null value releases the lock taken by the get, so the caller gets null back
        // without leaving other threads blocked on this key.
        blockingCache.put(new Element(cacheKey, null));
      }
    } finally {
      // Removes the marker checkNoReentry appended; a thread that kept it would fail its next pass
      // through here.
      Thread.currentThread().setName(originalThreadName);
    }
    return pageInfo;
  }

  private PageInfo buildPageInfo(ActionInvocation invocation, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String cacheKey)
      throws Exception {
    // Look up the cached page
    PageInfo pageInfo = null;
    String originalThreadName = Thread.currentThread().getName();
    try {

      // Mark to prevent reentry
      checkNoReentry(httpRequest);

      BlockingCache blockingCache = getBlockingCache(m_cacheName);

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Looking up " + cacheKey + " in " + m_cacheName);
      }
      Element element = blockingCache.get(cacheKey);
      // A stored null value counts as a miss, so failed or non-200 pages are rebuilt on the next
      // request rather than served.
      if (element != null && element.getObjectValue() != null) {
        pageInfo = (PageInfo) element.getObjectValue();
      } else {
        try {
          pageInfo = buildPage(invocation, httpRequest, httpResponse);
          if (pageInfo.isOk()) {
            if (sf_logger.isTraceEnabled()) {
              sf_logger.trace("PageInfo ok. Adding to cache " + m_cacheName + " with key " + cacheKey);
            }
            blockingCache.put(new Element(cacheKey, pageInfo));
          } else {
            sf_logger.warn("PageInfo was not ok(200). Putting null into cache " + m_cacheName + " with key " + cacheKey);
            // Non-200 pages are still returned to this caller but not cached; waiting threads then
            // find a null value and each builds the page itself.
            blockingCache.put(new Element(cacheKey, null));
          }
        } catch (Throwable throwable) {
          // Must unlock the cache if the above fails
          blockingCache.put(new Element(cacheKey, null));
          // Catching Throwable ensures even Errors release the lock before being rethrown, wrapped
          // to fit the throws clause.
          throw new Exception(throwable);
        }
      }
    } finally {
      // Must restore the thread name
      Thread.currentThread().setName(originalThreadName);
    }
    return pageInfo;
  }

  /**
   * @return a value object with the page data in it
   */
  private PageInfo buildPage(ActionInvocation invocation, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
    // Forward to the location, capturing the output
    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
    // The wrapper sends the forwarded output into outstr instead of the client, keeping the real
    // response free for writeContent.
    GenericResponseWrapper wrapper = new GenericResponseWrapper(httpResponse, outstr);
    String parsedLocation = TextParseUtil.translateVariables(m_location, invocation.getStack());
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Forwarding request to " + parsedLocation);
    }
    RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(parsedLocation);
    dispatcher.forward(httpRequest, wrapper);
    // Pushes anything still buffered in the wrapper into outstr before its bytes are read below.
    wrapper.flush();
    // Return the page info
    return new PageInfo(wrapper.getStatus(), wrapper.getContentType(), wrapper.getCookies(), outstr.toByteArray(), true, sf_timeToLiveSeconds, wrapper
        .getAllHeaders());
  }

  /**
   * Replays a PageInfo, fresh or cached, in the order status, content type, cookies, headers,
   * body, because headers must be set before body bytes can commit the response.
   */
  protected void writeContent(HttpServletRequest httpRequest, HttpServletResponse httpResponse, PageInfo pageInfo) throws IOException, ResponseHeadersNotModifiableException {
    byte[] body;

    httpResponse.setStatus(pageInfo.getStatusCode());
    String contentType = pageInfo.getContentType();
    if (contentType != null && contentType.length() > 0) {
      httpResponse.setContentType(contentType);
    }
    for (Object cookie : pageInfo.getSerializableCookies()) {
      httpResponse.addCookie(((SerializableCookie) cookie).toCookie());
    }
    for (Header<? extends Serializable> header : pageInfo.getHeaders()) {
      // Each stored header keeps its type so it is re-added with the matching typed setter; a
      // header of any other type is dropped.
      switch (header.getType()) {
        case STRING:
          httpResponse.addHeader(header.getName(), (String) header.getValue());
          break;
        case DATE:
          httpResponse.addDateHeader(header.getName(), (Long) header.getValue());
          break;
        case INT:
          httpResponse.addIntHeader(header.getName(), (Integer) header.getValue());
          break;
        default:
          break;
      }
    }

    // Check to see if the client accepts gzip
    if (headerContains(httpRequest, "Accept-Encoding", "gzip")) {

      // The gzipped body is chosen when any Accept-Encoding value contains "gzip" as a substring,
      // for instance "deflate, gzip".
      ResponseUtil.addGzipHeader(httpResponse);

      body = pageInfo.getGzippedBody();

      if (ResponseUtil.shouldGzippedBodyBeZero(body, httpRequest)) {
        // Write nothing
        body = sf_zeroBody;
      }
    } else {
      body = pageInfo.getUngzippedBody();
    }

    // Runs after the gzip choice, so it can empty either body.
    if (ResponseUtil.shouldBodyBeZero(httpRequest, pageInfo.getStatusCode())) {

      // Write nothing
      body = sf_zeroBody;
    }
    // Length comes from the array actually written, so it matches the gzipped bytes whenever the
    // gzip header was added.
    httpResponse.setContentLength(body.length);

    httpResponse.getOutputStream().write(body);
  }

  /**
   * Scans every value of a possibly repeated header; an absent header gives an empty enumeration
   * and so false.
   */
  private boolean headerContains(final HttpServletRequest request, final String header, final String value) {

    Enumeration accepted = request.getHeaders(header);
    while (accepted.hasMoreElements()) {
      String headerValue = (String) accepted.nextElement();
      if (headerValue.indexOf(value) != -1) {
        return true;
      }
    }
    return false;

  }

  /**
   * Checks that this thread has not done this filter before.
   * If it has done it before, it is a re-enter and we throw an exception.
   */
  private static void checkNoReentry(HttpServletRequest httpRequest) throws FilterNonReentrantException {
    // The marker lives only in the thread name, so it lasts until a caller restores the name in
    // its finally block; a second entry on the same thread before that throws
    // FilterNonReentrantException.
    Thread thread = Thread.currentThread();
    String threadName = thread.getName();
    String filterName = EhcacheResult.class.getName();
    // Looks for the same suffix that the else branch appends.
    if (thread.getName().indexOf(" been through " + filterName) != -1) {
      throw new FilterNonReentrantException("The request thread is attempting to reenter  filter "
          + filterName + " while accessing " + httpRequest.getRequestURL());
    } else {
      thread.setName(thread.getName() + " been through " + filterName);
      String newThreadName = thread.getName();
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Thread name changed from " + threadName + " to " + newThreadName);
      }
    }
  }
}
