/*
 * Static helper that picks the path a request should return to, preferring a non-empty redirect
 * parameter over the request's own URI and query string.
 */
package org.dramevel.webapp;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dramevel.web.HtmlUtils;

public class RequestUtils {

  private RequestUtils() {
  }

  /**
   * Returns the redirect parameter if present, otherwise the URL-encoded request URI with its query string.
   */
  public static String buildOriginalPath(HttpServletRequest request) {
    String origPath;
    if (StringUtils.isNotEmpty(request.getParameter("redirect"))) {
      origPath = request.getParameter("redirect");
    } else {
      StringBuilder origPathBuf = new StringBuilder(100).append(request.getRequestURI());
      if (StringUtils.isNotEmpty(request.getQueryString())) {
        origPathBuf.append("?").append(request.getQueryString());
      }
      // Only the rebuilt URI-plus-query string goes through urlEncode; a redirect parameter is
      // returned exactly as received.
      origPath = HtmlUtils.urlEncode(origPathBuf.toString());
    }
    return origPath;
  }
}
