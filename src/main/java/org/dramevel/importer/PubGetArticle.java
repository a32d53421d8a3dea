/*
 * Looks up one article by PubMed id through the PubGet developer search service and wraps its XML
 * element for reading. The static getPubGetArticle makes the HTTP request, parses the reply and
 * requires exactly one article element; the instance getters then read the trimmed text of named
 * child elements from it. Only the pagination string is computed once and cached.
 */
package org.dramevel.importer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.xml.sax.SAXException;

/**
 * These methods fetch data about an article from the PubGet Developer API.
 */
public class PubGetArticle {
  private static final String sf_basUrl = "http://pubget.com/developer/search?q=";
  /**
   * Computed once at class load and sent as an HTTP Basic Authorization header on every request.
   */
  private static final String sf_userPwdEncoding = new String(Base64.encodeBase64("".getBytes()));
  private Element m_articleRoot;
  private String m_pagination;


  /**
   * Fetches the document for a PMID.
   */
  public static PubGetArticle getPubGetArticle(String pmid) throws PgkbException {

    // The PMID is appended to the query without URL encoding.
    String urlString = sf_basUrl + "pmid:" + pmid;
    HttpURLConnection conn = null;
    InputStream inStream = null;
    try {
      URL url = new URL(urlString);
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestProperty("Authorization", "Basic " + sf_userPwdEncoding );
      inStream = conn.getInputStream();

      SAXReader reader = new SAXReader();
      // don't resolve external entities or DTDs from the fetched document
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = reader.read(inStream);

      // The reply must have an articles element under the root holding article elements; zero
      // articles is a not-found error and two or more a multiple-results error.
      List articles = doc.getRootElement().element("articles").elements("article");
      if (articles.size() != 1) {
        if (articles.size() == 0) {
          throw new ResourceNotFoundException("No article foud for PMID:" + pmid);
        } else {
          throw new MultipleResultsException("Found " + articles.size() + " articles for PMID:" + pmid);
        }
      }

      return new PubGetArticle((Element)articles.get(0));

    } catch (MalformedURLException ex) {
      throw new PgkbException("Invalid URL: '" + urlString + "'", ex);
    } catch (IOException ex) {
      throw new PgkbException("Error retrieving data from PubGet (" + urlString + ")", ex);
    } catch (DocumentException ex) {
      throw new PgkbException("Error parsing '" + urlString + "'", ex);
    } catch (SAXException ex) {
      throw new PgkbException("Error configuring XML parser for '" + urlString + "'", ex);
    } finally {
      // Runs on every exit path, closing the stream quietly and then releasing the connection.
      IOUtils.closeQuietly(inStream);
      if (conn != null) {
        conn.disconnect();
      }
    }
  }


  public PubGetArticle(Element articleRoot) {
    m_articleRoot = articleRoot;
  }

  public String getPubMedId() {
    return m_articleRoot.element("").getTextTrim();
  }

  public String getJournalTitle() {
    return m_articleRoot.element("journal").getTextTrim();
  }

  public String getTitle() {
    return m_articleRoot.element("title").getTextTrim();
  }

  /**
   * Returns the page range, built from whichever of the start and end pages are not blank.
   */
  public String getPagination() {

    // The result is cached on the first call, including an empty string when both pages are blank,
    // so later calls skip the XML lookups.
    if (m_pagination == null) {

      StringBuilder strBuilder = new StringBuilder();

      String start = m_articleRoot.element("start_page").getTextTrim();
      String stop = m_articleRoot.element("end_page").getTextTrim();

      // Start 12 and end 19 give "12-19"; a start alone gives "12"; only an end page gives "19".
      if (StringUtils.isNotBlank(start)) {
        strBuilder.append(start);
        if (StringUtils.isNotBlank(stop)) {
          strBuilder.append("-").append(stop);
        }
      } else if (StringUtils.isNotBlank(stop)) {
        strBuilder.append(stop);
      }

      m_pagination = strBuilder.toString();
    }

    return m_pagination;
  }

  /**
   * Returns the PDF URL with spaces stripped from the ends.
   */
  public String getPdfUrl() {
    return m_articleRoot.element("pdf").getTextTrim();
  }

  /**
   * Returns the PDF URL with the PubGet prefix removed from the beginning, if there is one.
   */
  public String getCleanPdfUrl() {

    String url = getPdfUrl();
    if (url.startsWith("")) {
      int idx = url.indexOf("http://", 25);
      if (idx != -1) {
        url = url.substring(idx);
      }
    }
    return url;
  }
}
