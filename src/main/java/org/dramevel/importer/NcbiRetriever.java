/*
 * Builds NCBI E-utilities efetch and esearch URLs, downloads and parses the XML reply into a DOM
 * Document, and reads PubMed ids or full-text link URLs out of such documents. Every fetch and
 * search overload ends in search(String), which holds the only network and retry logic, so callers
 * get either a parsed Document or an exception. The two extractors take a Document returned by
 * that method and check its root element before reading it.
 */
package org.dramevel.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.exception.ServiceNotAvailableException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches data from the NCBI.
 */
public class NcbiRetriever {
  public static final String BASE_FETCH_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi";
  public static final String BASE_SEARCH_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi";
  /**
   * Retries allowed after the first failed attempt for a retryable error; with 3, a URL is tried
   * at most four times before ServiceNotAvailableException.
   */
  private static final int sf_defaultMaxRetries = 3;


  private NcbiRetriever() {
  }

  public static Document fetch(String db, String id) throws PgkbException {
    return fetch(db, id, null);
  }

  /**
   * Fetches an id from the NCBI.
   */
  public static Document fetch(String db, String id, String retrievalType) throws PgkbException {

    if ((db == null) ||
            (id ==  null)) {
      throw new IllegalArgumentException("Invalid null parameter");
    }

    StringBuilder urlBuf = new StringBuilder(BASE_FETCH_URL);
    // Every request asks for XML and at most 500 records starting at record 0; the database name
    // is lower-cased, and the id is appended as given, without URL encoding.
    urlBuf.append("?retmode=xml&retstart=0&retmax=500&db=").append(db.toLowerCase()).append("").append(id);
    // Only a null retrievalType is left out here, so an empty string still adds an empty rettype
    // parameter, unlike search, which also skips empty values.
    if (retrievalType != null) {
      urlBuf.append("&rettype=").append(retrievalType);
    }

    return search(urlBuf.toString());
  }

  public static Document search(String db, String term) throws PgkbException {
    return search(db, term, null);
  }

  /**
   * Searches the NCBI.
   */
  public static Document search(String db, String term, String retrievalType) throws PgkbException {

    if ((db == null) ||
            (term ==  null)) {
      throw new IllegalArgumentException("Invalid null parameter");
    }

    StringBuilder urlBuf = new StringBuilder(BASE_SEARCH_URL);
    urlBuf.append("?retmode=xml&retstart=0&retmax=500&db=").append(db.toLowerCase()).append("&term=").append(URLEncoder.encode(term, StandardCharsets.UTF_8));
    if (StringUtils.isNotEmpty(retrievalType)) {
      urlBuf.append("&rettype=").append(retrievalType);
    }

    return search(urlBuf.toString());
  }

  /**
   * Parses the XML at the URL, retrying only on connection timeouts and HTTP 502 or 503 replies;
   * any other failure, including parse errors, is wrapped in PgkbException at once.
   */
  public static Document search(String url) throws PgkbException {
    // get data
    for (int retryCount = 0; ; ) {
      try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // don't resolve external entities or DTDs from the fetched document
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(url);

      } catch (IOException ex) {
        int sleepInterval;
        if (ex.getMessage().startsWith("Connection timed out")) {
          // Waits grow linearly with the retry number: 5, 10 and 15 seconds for timeouts, and 60,
          // 120 and 180 seconds for 502 or 503.
          sleepInterval = 5000 * (retryCount + 1);
        } else if (ex.getMessage().startsWith("Server returned HTTP response code: 502 ") ||
                ex.getMessage().startsWith("Server returned HTTP response code: 503 ")) {
          sleepInterval = 60000 * (retryCount + 1);
        } else {
          throw new PgkbException("Cannot fetch data from Entrez using [" + url + "]", ex);
        }

        // The count is compared before it is incremented: failures at counts 0, 1 and 2 sleep and
        // loop again, while the fourth failure finds 3 and throws, reporting 4 attempts.
        if (retryCount++ < sf_defaultMaxRetries) {
          try {
            Thread.sleep(sleepInterval);
          } catch (InterruptedException ex2) {
            // An interrupted sleep restores the thread's interrupt flag and goes straight to the
            // next attempt without waiting.
            Thread.currentThread().interrupt();
          }
        } else {
          throw new ServiceNotAvailableException("Failed to connect " + retryCount + " times to Entrez using [" + url + "]", ex);
        }

      } catch (Exception ex) {
        throw new PgkbException("Cannot fetch data from Entrez using [" + url + "]", ex);
      }
    }
  }

  /**
   * Extracts PubMed IDs from a document.
   */
  public static SortedSet<String> getPubMedIds(Document doc) throws PgkbException {

    NodeList nl = doc.getElementsByTagName("eSearchResult");
    if (nl.getLength() == 0) {
      throw new ResourceNotFoundException("No search result available");
    }

    SortedSet<String> ids = Sets.newTreeSet();
    // A PhraseNotFound element anywhere means the query matched nothing, so an empty set is
    // returned instead of an error.
    if (doc.getElementsByTagName("PhraseNotFound").getLength() > 0) {
      // no results were found
      return ids;
    }

    int count = 0;
    NodeList countNode = ((Element)nl.item(0).getChildNodes()).getElementsByTagName("Count");
    if (countNode.getLength() > 0) {
      countNode = countNode.item(0).getChildNodes();
      count = Integer.parseInt(countNode.item(0).getNodeValue().trim());
    }

    int max = 0;
    NodeList maxNode = ((Element)nl.item(0).getChildNodes()).getElementsByTagName("");
    if (maxNode.getLength() > 0) {
      maxNode = maxNode.item(0).getChildNodes();
      max = Integer.parseInt(maxNode.item(0).getNodeValue().trim());
    }

    // Stops ids from being dropped without notice: if the search reports, say, 812 hits against a
    // maximum of 500, the caller gets an exception rather than a partial set.
    if (count > max) {
      throw new PgkbException("Got more results (" + count + ") than max # of results (" + max + ")");
    }

    nl = doc.getElementsByTagName("");
    for (int i = 0; i < nl.getLength(); i++) {
      NodeList nl2 = nl.item(i).getChildNodes();
      // Ids are kept as trimmed strings in a TreeSet, so duplicates collapse and the order is
      // lexicographic, for example "10" before "9".
      ids.add(nl2.item(0).getNodeValue().trim());
    }

    return ids;
  }

  /**
   * Extracts the full text sources from the NCBI document.
   */
  public static List<String> getFullTextSources(Document doc) throws PgkbException {

    NodeList rootNode = doc.getElementsByTagName("eLinkResult");
    if (rootNode.getLength() == 0) {
      throw new ResourceNotFoundException("No search result available");
    }

    List<String> ftSources = Lists.newArrayList();

    NodeList objNodes = ((Element)rootNode.item(0).getChildNodes()).getElementsByTagName("ObjUrl");
    for (int x = 0; x < objNodes.getLength(); x++) {
      NodeList children = objNodes.item(x).getChildNodes();
      String url = null;
      String category = null;
      // Url and Category are looked for among the direct children of each ObjUrl only; if either
      // occurs twice the later one wins, and if either is missing the whole call fails instead of
      // skipping that link.
      for (int y = 0; y < children.getLength(); y++) {
        Node n = children.item(y);

        if (n.getNodeName().equals("Url")) {
          url = n.getTextContent();
        } else if (n.getNodeName().equals("Category")) {
          category = n.getTextContent();
        }
      }

      if (url == null || category == null) {
        throw new PgkbException("Couldn't get ObjUrl's Url and Category");
      }
      // The category must match exactly, including case; links in other categories are dropped, so
      // the list may be empty.
      if (category.equals("Full Text Sources")) {
        ftSources.add(url);
      }
    }

    return ftSources;
  }
}
