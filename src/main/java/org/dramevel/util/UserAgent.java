package org.dramevel.util;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the web tier needs to know about a client, read from its User-Agent header: the header
 * itself, whether the client is a robot (crawler, spider, script or HTTP library) and whether it is
 * Internet Explorer and which version. Kept in the HTTP session, so it is serializable.
 */
public class UserAgent implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Words found in the User-Agent of crawlers, feed readers, scripts and HTTP libraries. */
  private static final Pattern sf_robotPattern = Pattern.compile(
      "bot\\b|bot/|robot|crawl|spider|slurp|archiver|indexer|scanner|validator|checker|"
      + "mediapartners|feedfetcher|feed ?reader|facebookexternalhit|ia_archiver|nutch|heritrix|"
      + "wget|curl|libwww|lwp-|httpclient|http-client|okhttp|java/|python|perl|php/|ruby|"
      + "go-http-client|winhttp|urllib|scrapy|httrack|teleport|offline explorer|webcopier",
      Pattern.CASE_INSENSITIVE);
  /** "MSIE 6.0" in IE up to 10. */
  private static final Pattern sf_msiePattern = Pattern.compile("MSIE\\s+(\\d+)");
  /** "Trident/7.0; rv:11.0" in IE 11, which no longer sends "MSIE". */
  private static final Pattern sf_tridentPattern = Pattern.compile("Trident/\\d+.*\\brv:(\\d+)");

  private final String m_agent;
  private final boolean m_isRobot;
  private final int m_ieVersion;


  /**
   * Reads a User-Agent header.
   *
   * @param userAgent the header value, may be null (a client that sends none counts as a robot)
   */
  public UserAgent(String userAgent) {
    m_agent = userAgent == null ? "" : userAgent.trim();
    m_isRobot = m_agent.length() == 0 || sf_robotPattern.matcher(m_agent).find();
    m_ieVersion = readIeVersion(m_agent);
  }

  private static int readIeVersion(String agent) {
    if (agent.contains("Opera")) {
      // old Opera versions claim to be MSIE
      return -1;
    }
    Matcher m = sf_msiePattern.matcher(agent);
    if (m.find()) {
      return Integer.parseInt(m.group(1));
    }
    m = sf_tridentPattern.matcher(agent);
    if (m.find()) {
      return Integer.parseInt(m.group(1));
    }
    return -1;
  }


  /**
   * Gets the User-Agent header, or an empty string if the client sent none.
   */
  public String getAgent() {
    return m_agent;
  }

  /**
   * True if the client is a robot: it sent no User-Agent or one naming a crawler, spider, script
   * or HTTP library.
   */
  public boolean isRobot() {
    return m_isRobot;
  }

  /**
   * True if the client is Internet Explorer (any version).
   */
  public boolean isIE() {
    return m_ieVersion > 0;
  }

  /**
   * True if the client is Internet Explorer 7 or later.
   */
  public boolean isIE7up() {
    return m_ieVersion >= 7;
  }

  @Override
  public String toString() {
    return m_agent;
  }
}
