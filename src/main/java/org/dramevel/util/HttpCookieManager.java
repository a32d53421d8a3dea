package org.dramevel.util;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.dramevel.exception.InsufficientPrivilegesException;
import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps cookies per domain for individual URL connections, independently of the system-wide CookieHandler that
 * comes with java.net.
 */
public class HttpCookieManager {
  private static final Logger sf_logger = LoggerFactory.getLogger(HttpCookieManager.class);
  private static final String sf_setCookieKey = "Set-Cookie";
  private static final String sf_cookieKey = "Cookie";
  private static final String sf_cookiePropertySeparator = ";";
  private static final String sf_cookieKeyValueSeparator = "=";
  private static final String sf_cookiePathKey = "path";
  private static final String sf_cookieExpiresKey = "expires";
  private static final String sf_cookieSeparator = "; ";
  private static final String sf_jsessionId = "JSESSIONID";
  /**
   * Maps domain (from getDomain) to cookie name to that cookie's properties. The cookie's own name
   * maps to its value, alongside "path", "expires" and valueless flags.
   */
  private Map<String,Map<String,Map<String,String>>> store = Maps.newHashMap();
  /**
   * Dashed and spaced forms of an expires date. The numeric-month forms are tried only when these
   * fail.
   */
  private SimpleDateFormat m_dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
  private SimpleDateFormat m_dateFormatNoDash = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
  // formats with a numeric month
  private SimpleDateFormat m_dateFormatShort = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss z", Locale.US);
  private SimpleDateFormat m_dateFormatShortNoDash = new SimpleDateFormat("EEE, dd MM yyyy HH:mm:ss z", Locale.US);


  /**
   * Opens a connection to the URL.
   *
   * @param uri the URL to connect to
   * @param followRedirects if true, automatically follows redirects
   * @return an HttpURLConnection
   * @throws IOException if there's an IO error
   * @throws PgkbException if the cookies could not be set or the response code was 401 to 403
   */
  public HttpURLConnection initializeConnection(String uri, boolean followRedirects) throws IOException, PgkbException {
    URL url = new URL(uri);
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setInstanceFollowRedirects(followRedirects);
    hideUserAgent(conn);
    // Cookies must be set before checkConnection(), because reading the response code opens the
    // connection and later header changes are refused.
    setCookies(conn);
    checkConnection(conn);
    return conn;
  }

  /**
   * Sets the cookies on the given connection.
   * <p>
   * Use this if you want to initialize the HttpURLConnection yourself.
   *
   * @param conn an HttpURLConnection
   * @throws IOException if there's an IO error
   * @throws PgkbException if the cookies could not be set or the response code was 401 to 403
   */
  public void initializeConnection(HttpURLConnection conn) throws IOException, PgkbException {
    hideUserAgent(conn);
    // Same order as above: headers first, then the status check that connects.
    setCookies(conn);
    checkConnection(conn);
  }

  public void checkConnection(HttpURLConnection conn) throws IOException, InsufficientPrivilegesException {
    // getResponseCode() connects if needed. Any of 401, 402 or 403 raises.
    if (conn.getResponseCode() >= 401 && conn.getResponseCode() <= 403) {
      throw new InsufficientPrivilegesException("Forbidden (" + conn.getResponseCode() + "): " + conn.getURL());
    }
  }

  /**
   * Spoofs the User-agent header with a browser's.
   *
   * @param conn HttpURLConnection
   */
  public void hideUserAgent(HttpURLConnection conn) {
    conn.setRequestProperty("User-Agent",
        "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.78 Safari/532.5");
  }

  /**
   * Stores the cookies from the given connection in a map.
   *
   * @param conn HttpURLConnection
   */
  public void storeCookies(HttpURLConnection conn) {

    // PART 1 - Figure out which domain this cookie is coming from
    String domain = getDomain(conn.getURL());
    // Cookies from "a.x.y" and "b.x.y" share one store; see getDomain().
    Map<String,Map<String,String>> domainStore = store.get(domain);
    if (domainStore == null) {
      domainStore = Maps.newHashMap();
      store.put(domain, domainStore);
    }

    // now get the cookie data of this connection (only if there are any)
    String headerName;
    // The loop starts at 1 and stops at the first null key, because index 0 is the status line and
    // its key is null.
    for (int i = 1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) {
      if (headerName.equalsIgnoreCase(sf_setCookieKey)) {
        StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), sf_cookiePropertySeparator);

        // get cookie data for this entry
        Map<String,String> cookie = Maps.newHashMap();

        // the first part is always the cookie (name) = cookie (value)
        if (st.hasMoreTokens()) {
          String token = st.nextToken();
          int idx = token.indexOf(sf_cookieKeyValueSeparator);
          String cookieName = token.substring(0, idx).trim(); // there might be spaces
          // The name is trimmed, but the value is kept exactly as sent after the "=".
          String value = token.substring(idx + 1, token.length());
          // A later Set-Cookie with the same name replaces the earlier cookie along with all its
          // properties.
          domainStore.put(cookieName, cookie);
          cookie.put(cookieName, value);
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Store cookie [" + cookieName + "]");
          }

          // the remaining part is the cookie properties
          while (st.hasMoreTokens()) {
            token = st.nextToken();
            idx = token.indexOf(sf_cookieKeyValueSeparator);
            // there might be "secure" and "httponly", which has no such separator
            if (idx == -1) {
              // it's a property without value, store it anyways
              cookie.put(token.trim(), "");
              continue;
            }
            String name = token.substring(0, idx).trim();
            value = token.substring(idx + 1, token.length()).trim();
            // normalize the case of path and expires properties
            if (name.equalsIgnoreCase(sf_cookiePathKey)) {
              name = sf_cookiePathKey;
              // the session cookie is treated as valid for all paths
              if (cookieName.equalsIgnoreCase(sf_jsessionId)) {
                // The path is forced to "/" for JSESSIONID, so that cookie is sent for every path
                // in the domain.
                value = "/";
              }
            } else if (name.equalsIgnoreCase(sf_cookieExpiresKey)) {
              name = sf_cookieExpiresKey;
            }
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug("Cookie property [" + name + ":" + value + "]");
            }
            cookie.put(name, value);
          }
        }
      }
    }
  }

  /**
   * Sets the stored cookies matching the connection's domain and path on the connection.
   *
   * @param conn HttpURLConnection
   * @throws PgkbException if the cookie was added after {@link HttpURLConnection#connect()}
   */
  public void setCookies(HttpURLConnection conn) throws PgkbException {
    // PART 1 - Figure out which domain this cookie is coming from
    URL url = conn.getURL();
    String domain = getDomain(url);

    Map<String,Map<String,String>> domainStore = store.get(domain);
    if (domainStore == null) {
      return;
    }

    // PART 2 - find matching cookies
    String path = url.getPath();
    StringBuilder cookieBuilder = new StringBuilder();
    // Output example: "a=1; b=2". The order follows the hash map, not the order of arrival.
    for (String cookieName : domainStore.keySet()) {
      Map<String,String> cookie = domainStore.get(cookieName);
      // compare path and expires first
      if (comparePaths(cookie.get(sf_cookiePathKey), path) && isNotExpired(cookie.get(sf_cookieExpiresKey))) {
        if (cookieBuilder.length() > 0) {
          cookieBuilder.append(sf_cookieSeparator);
        }
        cookieBuilder.append(cookieName).
            append(sf_cookieKeyValueSeparator).
            append(cookie.get(cookieName));
      }
    }

    // in case there are any cookies sent, set them
    if (cookieBuilder.length() > 0) {
      try {
        // setRequestProperty throws IllegalStateException once connected; it is rethrown as
        // PgkbException.
        conn.setRequestProperty(sf_cookieKey, cookieBuilder.toString());
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Set cookies for domain " + domain);
        }
      } catch (IllegalStateException ex) {
        throw new PgkbException("Cookies cannot be set BEFORE URLConnection.connect().", ex);
      }
    }
  } // setCookies


  ///// private helper methods

  /*
   * Returns the cookie domain. To avoid mangling a cookie for this (sub)domain with a cookie for another (sub)domain
   * in the cookiestore, we use the same domain for the cookies in this subdomain stored in the cookiestore. The
   * domain for storing is "ip-address" or "none.none.ext" or "none.ext".
   */
  private String getDomain(URL url) {
    String host = url.getHost();

    // Example: "a.b.c" and "x.b.c" both store under "b.c", and "b.c" stays "b.c". "w.a.b.c"
    // becomes "a.b.c", so only the first label is dropped.
    if (host.indexOf(".") != host.lastIndexOf(".") && !host.matches("[0-9.]+")) {
      return host.substring(host.indexOf(".") + 1);
    }
    return host;
  }


  /**
   * Check if the current cookie is still valid - it might has expired!
   *
   * @param cookieExpires the cookie's expiration date (parameter List of the cookie)
   * @return true if the cookie has not expired or has no expiration date
   */
  private boolean isNotExpired(String cookieExpires) {
    if (cookieExpires == null) {
      return true;
    }

    // distinguish short and long date format and check
    Date now = new Date();
    boolean gotDash = false;
    try {
      int dashIdx = cookieExpires.indexOf("-");
      // Only a dash before the first colon selects the dashed formats. Later dashes, e.g. in a
      // time zone, don't count.
      if (dashIdx > -1 && dashIdx < cookieExpires.indexOf(":")) {
        gotDash = true;
      }
      if (gotDash) {
        // The cookie is not expired while now is at or before the expiry instant.
        return now.compareTo(m_dateFormat.parse(cookieExpires)) <= 0;
      }
      return now.compareTo(m_dateFormatNoDash.parse(cookieExpires)) <= 0;
    } catch (ParseException ex) {
      try {
        // use short date format
        if (gotDash) {
          return now.compareTo(m_dateFormatShort.parse(cookieExpires)) <= 0;
        }
        return now.compareTo(m_dateFormatShortNoDash.parse(cookieExpires)) <= 0;
      } catch (ParseException ex2) {
        sf_logger.error("Error parsing date (" + cookieExpires + ")", ex2);
        // An expiry that fits none of the four formats counts as expired, so the cookie is not
        // sent.
        return false;
      }
    }
  }

  /**
   * Check if the cookie's set path is valid compared to the request path's prefix.
   *
   * @param cookiePath the cookie's path (parameter List of the cookie)
   * @param targetPath the URL's or connection's path
   * @return true if the paths matches
   */
  private boolean comparePaths(String cookiePath, String targetPath) {
    // Plain string prefix test: cookie path "/a" matches "/a/b" and also "/ab". A null path or "/"
    // matches every path.
    return cookiePath == null
        || cookiePath.equals("/")
        || targetPath.regionMatches(0, cookiePath, 0, cookiePath.length());
  }
}
