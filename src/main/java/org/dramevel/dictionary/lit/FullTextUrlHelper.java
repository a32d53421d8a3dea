/*
 * Finds a direct PDF link for a literature record identified by its PubMed ID. The public entry
 * point first asks an article-lookup service for a cleaned PDF URL, and if that yields nothing it
 * asks PubMed's Entrez link service for full-text link-outs. Each link-out is then rewritten by
 * host-specific rules into a PDF URL, either by editing the URL's path or by downloading pages and
 * pulling a link out of them with the regular expressions held as constants. Every page fetch goes
 * through the caller's cookie manager, so cookies set by one request carry over to the next
 * redirect or scrape. Network failures surface as PgkbException, and 503/504 responses are retried
 * with a growing delay.
 */
package org.dramevel.dictionary.lit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.exception.InsufficientPrivilegesException;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.importer.NcbiRetriever;
import org.dramevel.importer.PubGetArticle;
import org.dramevel.model.lit.Literature;
import org.dramevel.util.HttpCookieManager;
import org.dramevel.util.PdfConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Resolve links to full text articles.
 *
 */
public class FullTextUrlHelper {

  private static final Logger sf_logger = LoggerFactory.getLogger(FullTextUrlHelper.class);

  /**
   * Detects the line holding the PDF iframe; the src value is then taken with the next pattern, on
   * that line or the following one.
   */
  private static final Pattern sf_pubGetPdfIframePattern = Pattern.compile("<iframe .*?id=\"iframe_pdf_\\w+?\"");
  private static final Pattern sf_pubGetPdfLinkPattern = Pattern.compile("src=\"(.*?)\".*?></iframe>");
  /**
   * Group 1 captures the numeric journal article ID that the download URL needs; the pattern is
   * also used with String.matches on the lowercased link to pick the branch.
   */
  private static final Pattern sf_wileyUrlPattern = Pattern.compile("http://www[0-9]?\\.interscience\\.wiley\\.com/journal/(\\d+)/abstract.*");
  private static final Pattern sf_springerLinkUrlPattern = Pattern.compile("www.springerlink.com/link.asp\\?id=(\\w+)");
  private static final Pattern sf_springerContentUrlPattern = Pattern.compile("www.springerlink.com/content/(\\w+)/");
  private static final Pattern sf_springerPdfLinkPattern = Pattern.compile("((?:http://www.springerlink.com)?/content/.*?/fulltext.pdf)");
  /**
   * These three patterns are applied with Matcher.matches, so each must cover the whole URL; the
   * accession number, ISSN and start page come from group 1.
   */
  private static final Pattern sf_wkHealthAccessionPattern = Pattern.compile("http://(?:pt|meta).wkhealth.com/.*?[\\?&]an=([\\d+\\-]+)");
  private static final Pattern sf_wkHealthIssnPattern = Pattern.compile("http://(?:pt|meta).wkhealth.com/.*?[\\?&]issn=(.+?)(&.*)?");
  private static final Pattern sf_wkHealthPagePattern = Pattern.compile("http://(?:pt|meta).wkhealth.com/.*?[\\?&]spage=(.+?)(&.*)?");
  private static final Pattern sf_natureJournalFullTextPattern = Pattern.compile("href=\"(/\\w+/journal/.*?\\.html)\"");
  private static final Pattern sf_ovidFullTextLinkPattern = Pattern.compile("<a(?: class=\".*?\")? href=\"(http://ovidsp.tx.ovid.com/.*?/ovidweb.cgi\\?.*?)\">(?:(Full Text \\(PDF\\))|(Article as PDF))");
  private static final Pattern sf_ovidPdfLinkPattern = Pattern.compile("<iframe .*?src=\"(http://graphics.tx.ovid.com/ovftpdfs/.*?\\.pdf)\"><a href=\"http://graphics.tx.ovid.com/ovftpdfs/.*?\\.pdf\">http://graphics.tx.ovid.com/ovftpdfs/.*?\\.pdf</a></iframe>");
  private static final Pattern sf_cmajPdfLinkPattern = Pattern.compile("<a href=\"(/cgi/reprint/.*?)\">");
  /**
   * Greedy leading and inner wildcards mean the last pdfurl attribute on a line wins; the older
   * pattern below is tried only when this one finds nothing.
   */
  private static final Pattern sf_scienceDirectPdfLinkPattern = Pattern.compile(".*pdfurl=\"(.*\\.pdf)\"");
  private static final Pattern sf_scienceDirectPdfLinkPatternOld = Pattern.compile(".*href=\"(http://.*?/sdarticle\\.pdf)\"");
  private static final Pattern sf_elsevierScienceDirectUrlLinkPattern = Pattern.compile("\"(http://www.sciencedirect.com/science.*?)\"");
  private static final Pattern sf_ccjmDirectPdfLinkPattern = Pattern.compile("(http://www.ccjm.org/content.*?\\.pdf)");
  private static final Pattern sf_acsPdfLinkPattern = Pattern.compile("\"((?:http://pubs.acs.org)?/doi/pdf/.+?)\"");
  private static final Pattern sf_psycnetPdfLinkPattern = Pattern.compile("\"(/journals/.+?\\.pdf)\"");
  private static final Pattern sf_contentPdfLinkPattern = Pattern.compile("\"(http://.*?/content/pdf/.*?\\.pdf)");
  private static final Pattern sf_imaFullTextPattern = Pattern.compile("<frame .*?src=\"(showArtPubmed.asp\\?.*?)\"");
  private static final Pattern sf_imaPdfLinkPattern = Pattern.compile("(http://www.ima.org.il/imaj/.*?\\.pdf)");
  private static final Pattern sf_pubMedPdfLinkPattern = Pattern.compile("\"(/pmc/articles/PMC\\d+/pdf/.*?\\.pdf)\"");
  private static final Pattern sf_jkmsPdfLinkPattern = Pattern.compile(".*href=\"(.*?/PDFData/.*?\\.pdf)\"");


  /**
   * Get a full text link for a literature item, going through PubGet and PubMed.
   */
  public static String getFullTextUrl(Literature lit, HttpCookieManager cookieMgr) throws PgkbException {
    // Stays null when the lookup service throws ResourceNotFoundException, which sends control to
    // the PubMed fallback.
    String pdfLink = null;

    try {
      PubGetArticle pga = PubGetArticle.getPubGetArticle(lit.getResourceId());
      pdfLink = pga.getCleanPdfUrl();
      // This sentinel string is not a URL, so it is turned into the no-access flag on the record
      // and the link is cleared to force the fallback.
      if ("no access at your institution".equals(pdfLink)) {
        lit.setFullTextNoAccess(true);
        pdfLink = null;
      }
    } catch (ResourceNotFoundException ex) {
      sf_logger.error("[PMID:" + lit.getResourceId() + "] No such PMID at PubGet", ex);
    }

    // Blank covers null, empty and whitespace-only results from the first service.
    if (StringUtils.isBlank(pdfLink)) {
      pdfLink = getFullTextUrlPubMed(lit.getResourceId(), cookieMgr);
      // The warning is logged only when the fallback succeeded and the record was not already
      // marked as having no access.
      if (pdfLink != null && !lit.isFullTextNoAccess()) {
        sf_logger.warn("[PMID:" + lit.getResourceId() + "] Couldn't get PDF via PubGet for [" + lit.getJournal() + "]");
      }
    }

    return pdfLink;
  }


  /**
   * Get full text via PubMed Entrez E-utilities.
   */
  private static String getFullTextUrlPubMed(String pmid, HttpCookieManager cookieMgr) throws
      PgkbException {

    // cmd=llinks asks Entrez for the LinkOut provider URLs of a single PMID.
    String url = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?db=pubmed&cmd=llinks&id=" + pmid;
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("[PMID:" + pmid + "] Pulling articles via Entrez URL: " + url);
    }
    Document doc = NcbiRetriever.search(url);

    // find all full text sources and try each one until we find a good link
    List<String> ftUrls = NcbiRetriever.getFullTextSources(doc);
    // remove unavailable sources
    Iterator<String> it = ftUrls.iterator();
    while (it.hasNext()) {
      // Lowercased only for the prefix test; the list keeps its original strings, and removal
      // through the iterator avoids a ConcurrentModificationException.
      String ftUrl = it.next().toLowerCase();
      if (ftUrl.startsWith("http://openurl.ebscohost.com/linksvc/") ||
          ftUrl.startsWith("http://www.swetswise.com/") ||
          ftUrl.startsWith("http://olinks.ohiolink.edu/") ||
          ftUrl.startsWith("http://proquest.umi.com/") ||
          ftUrl.startsWith("http://openurl.ingenta.com/")) {
        it.remove();
      }
    }

    // Sources are tried in list order and the first non-null PDF link wins; an exception thrown
    // while resolving one source ends the loop, so later sources are not tried.
    for (String ftUrl : ftUrls) {
      String finalUrl = getPdfLinkFromLinkOut(pmid, ftUrl, cookieMgr);
      if (finalUrl != null) {
        return finalUrl;
      }
    }
    // Reached when sources existed but every one resolved to null, including when each was skipped
    // by the unknown-host branch.
    if (ftUrls.size() > 0) {
      sf_logger.error("[PMID:" + pmid + "] Should have been able to get FT URL");
    }

    return null;
  }


  /**
   * Get the PDF link for a specific URL.
   */
  private static String getPdfLinkFromLinkOut(String pmid, String url, HttpCookieManager cookieMgr) throws PgkbException {
    // The redirect-followed URL decides the branch; the lowercase copy is used for host tests
    // while the original case is kept when building new links.
    String fixedLink = DictionaryUtils.followRedirects(url, cookieMgr);
    String fixedLinkLc = fixedLink.toLowerCase();

    // Branch order matters: host-specific tests run before the generic /cgi/content/ rewrites at
    // the end, so a matching host never reaches them.
    if (fixedLinkLc.startsWith("http://www.pubmedcentral.nih.gov/articlerender.fcgi?") ||
        fixedLinkLc.startsWith("http://www.ncbi.nlm.nih.gov/pmc/articles/")) {
      // go find real PDF link
      String newLink = findInPage(fixedLink, sf_pubMedPdfLinkPattern, cookieMgr);
      if (newLink != null) {
        // The PDF pattern captures a site-relative path such as /pmc/articles/PMC123/pdf/x.pdf, so
        // the host is prepended.
        fixedLink = "http://www.ncbi.nlm.nih.gov" + newLink;
      } else {
        sf_logger.warn("[PMID:" + pmid + "] Can't figure out PDF from PMC linkout: " + fixedLink);
      }

    } else if (fixedLinkLc.startsWith("http://www.nature.com/")) {
      if (fixedLink.contains("/doifinder/")) {
        // A DOI-resolver page is scraped for the journal article path first, so the /abs/ or
        // /full/ rewrite below has a real path to work on.
        String newLink = findInPage(fixedLink, sf_natureJournalFullTextPattern, cookieMgr);
        if (newLink != null) {
          fixedLink = "http://www.nature.com" + newLink;
        }
      }
      if (fixedLink.contains("/abs/")) {
        fixedLink = fixedLink.replace("/abs/", "/pdf/");
      } else if (fixedLink.contains("/full/")) {
        fixedLink = fixedLink.replace("/full/", "/pdf/");
      }
      if (fixedLink.endsWith(".html")) {
        // Drops the four letters "html" and keeps the dot, so /pdf/nature1.html becomes
        // /pdf/nature1.pdf.
        fixedLink = fixedLink.substring(0, fixedLink.length() - 4) + "pdf";
      }

    } else if (fixedLinkLc.matches(sf_wileyUrlPattern.pattern()) ||
               fixedLinkLc.startsWith("http://www.interscience.wiley.com/")) {
      fixedLink = getWileyPdfLink(fixedLink);

    } else if (fixedLinkLc.startsWith("http://content.nejm.org/")) {
      if (fixedLink.contains("/content/extract/")) {
        // For example /content/extract/358/1/10 becomes /reprint/358/1/10.pdf.
        fixedLink = fixedLink.replace("/content/extract/", "/reprint/") + ".pdf";
      } else if (fixedLink.contains("/content/full/")) {
        fixedLink = fixedLink.replace("/content/full/", "/reprint/") + ".pdf";
      }

    } else if (fixedLinkLc.startsWith("http://www.cmaj.ca")) {
      String localLink = findInPage(fixedLink, sf_cmajPdfLinkPattern, cookieMgr);
      if (localLink != null) {
        fixedLink = "http://www.cmaj.ca" + localLink + ".pdf";
      }

    } else if (fixedLinkLc.startsWith("http://linkinghub.elsevier.com/")) {
      // A second redirect pass; if the URL still sits on the linking hub, the page is scraped for
      // a link into the article site, and that result goes to the PDF resolver, which throws when
      // it cannot find a link.
      fixedLink = DictionaryUtils.followRedirects(fixedLink, cookieMgr);
      if (fixedLink.toLowerCase().startsWith("http://linkinghub.elsevier.com/")) {
        fixedLink = findInPage(fixedLink, sf_elsevierScienceDirectUrlLinkPattern, cookieMgr);
      }
      fixedLink = getScienceDirectPdfLink(fixedLink, cookieMgr);

    } else if (fixedLinkLc.startsWith("http://www.sciencedirect.com/")) {
      fixedLink = getScienceDirectPdfLink(fixedLink, cookieMgr);

    } else if (fixedLinkLc.startsWith("http://www.ccjm.org/")) {
      fixedLink = findInPage(fixedLink, sf_ccjmDirectPdfLinkPattern, cookieMgr);

    } else if (fixedLinkLc.startsWith("http://pt.wkhealth.com/") || fixedLinkLc.startsWith("http://meta.wkhealth.com/")) {
      Matcher m = sf_wkHealthAccessionPattern.matcher(fixedLink);
      // Accession-number links go straight to an Ovid full-text search; otherwise an ISSN plus
      // start page is needed to build the search, and both must be present.
      if (m.matches()) {
        String ovidLink = "http://ovidsp.ovid.com/ovidweb.cgi?T=JS&MODE=ovid&NEWS=n&PAGE=fulltext&D=ovft&SEARCH=" + m.group(1) + ".an";
        fixedLink = getOvidPdfLink(ovidLink, cookieMgr);

      } else {
        m = sf_wkHealthIssnPattern.matcher(fixedLink);
        if (m.matches()) {
          String issn = m.group(1);
          m = sf_wkHealthPagePattern.matcher(fixedLink);
          if (m.matches()) {
            String page = m.group(1);
            String ovidLink = "http://ovidsp.ovid.com/ovidweb.cgi?T=JS&MODE=ovid&NEWS=n&PAGE=fulltext&D=ovft&SEARCH=" + issn + ".is.+and+" + page + ".pg.";
            fixedLink = getOvidPdfLink(ovidLink, cookieMgr);
            if (fixedLink == null) {
              sf_logger.warn("Could not go from [" + url + "] to [" + ovidLink + "]");
            }
          } else {
            sf_logger.warn("wkhealth link has issn but no page: " + fixedLink);
            fixedLink = null;
          }
        } else {
          // wkhealth.com doesn't contain enough information to get the full text link
          fixedLink = null;
        }
      }

    } else if (fixedLinkLc.startsWith("http://ovidsp.ovid.com/ovidweb.cgi?")) {
      // Ovid full text
      fixedLink = getOvidPdfLink(fixedLink, cookieMgr);

    } else if (fixedLinkLc.startsWith("http://www.biomedcentral.com/")) {
      // Biomed central simple link heuristic
      fixedLink = fixedLink.substring(0, 29) + "content/pdf/" + fixedLink.substring(29).replaceAll("/", "-") + ".pdf";

    } else if (fixedLinkLc.startsWith("http://pubs.acs.org/")) {
      fixedLink = findInPage(fixedLink, sf_acsPdfLinkPattern, cookieMgr);
      // The captured link may be absolute or site-relative; only relative results get the host
      // prepended.
      if (fixedLink != null && !fixedLink.startsWith("http")) {
        fixedLink = "http://pubs.acs.org" + fixedLink;
      }
    } else if (fixedLinkLc.startsWith("http://psycnet.apa.org/")) {
      fixedLink = findInPage(fixedLink, sf_psycnetPdfLinkPattern, cookieMgr);
      if (fixedLink != null) {
        fixedLink = "http://psycnet.apa.org" + fixedLink;
      }

    } else if (fixedLinkLc.startsWith("http://www.futuremedicine.com/")) {
      fixedLink = fixedLink.replace("/abs/", "/pdf/");

    } else if (fixedLinkLc.startsWith("http://genomebiology.com/") ||
               fixedLinkLc.startsWith("http://www.jeccr.com/") ||
               fixedLinkLc.startsWith("http://www.malariajournal.com/") ||
               fixedLinkLc.startsWith("http://www.retrovirology.com/")) {
      fixedLink = findInPage(fixedLink, sf_contentPdfLinkPattern, cookieMgr);

    } else if (fixedLinkLc.startsWith("http://www.springerlink.com/")) {
      // Springer link
      Matcher m = sf_springerLinkUrlPattern.matcher(fixedLink);
      if (m.find()) {
        // Both URL forms carry the same content ID, so either one maps to
        // /content/ID/fulltext.pdf; the page is scraped only when neither form matches.
        fixedLink = "http://www.springerlink.com/content/" + m.group(1) + "/fulltext.pdf";
      } else {
        m = sf_springerContentUrlPattern.matcher(fixedLink);
        if (m.find()) {
          fixedLink = "http://www.springerlink.com/content/" + m.group(1) + "/fulltext.pdf";
        } else {
          fixedLink = findInPage(fixedLink, sf_springerPdfLinkPattern, cookieMgr);
          if (fixedLink != null && fixedLink.startsWith("/")) {
            fixedLink = "http://www.springerlink.com" + fixedLink;
          }
        }
      }

    } else if (fixedLinkLc.startsWith("http://www.ima.org.il/imaj/")) {
      // Israel Medical Association
      fixedLink = findInPage(fixedLink, sf_imaFullTextPattern, cookieMgr);
      if (fixedLink != null) {
        // Two steps: the frame page named in the first result is fetched, and the PDF URL is taken
        // from its contents.
        fixedLink = findInPage("http://www.ima.org.il/imaj/dynamic/web/" + fixedLink, sf_imaPdfLinkPattern, cookieMgr);
      }
    } else if (fixedLinkLc.startsWith("http://content.karger.com/")) {
      // Only links already asking for the PDF type are accepted, unchanged; others return null
      // without the resolution warning below.
      if (!fixedLink.contains("type=pdf")) {
        return null;
      }
    } else if (fixedLinkLc.startsWith("http://jkms.org/")) {
      fixedLink = findInPage(fixedLink, sf_jkmsPdfLinkPattern, cookieMgr);
      if (fixedLink != null && !fixedLink.startsWith("http")) {
        fixedLink = "http://jkms.org/" + fixedLink;
      }
    } else if (fixedLink.contains("/cgi/content/abstract/")) {
      // For example .../cgi/content/abstract/12/3/45 becomes .../cgi/reprint/12/3/45.pdf; the four
      // branches below follow the same rule for other page types.
      fixedLink = fixedLink.replace("/cgi/content/abstract/", "/cgi/reprint/") + ".pdf";
    } else if (fixedLink.contains("/cgi/content/citation/")) {
      fixedLink = fixedLink.replace("/cgi/content/citation/", "/cgi/reprint/") + ".pdf";
    } else if (fixedLink.contains("/cgi/content/full/")) {
      fixedLink = fixedLink.replace("/cgi/content/full/", "/cgi/reprint/") + ".pdf";
    } else if (fixedLink.contains("/cgi/content/extract/")) {
      fixedLink = fixedLink.replace("/cgi/content/extract/", "/cgi/reprint/") + ".pdf";
    } else if (fixedLink.contains("/cgi/content/summary/")) {
      fixedLink = fixedLink.replace("/cgi/content/summary/", "/cgi/reprint/") + ".pdf";
    } else {
      sf_logger.warn("[PMID:" + pmid + "] Don't know how to resolve full text URL: " + url);
      return null;
    }

    // Any branch can end with null when a scrape finds no match; the caller then moves on to the
    // next source.
    if (fixedLink == null) {
      sf_logger.warn("[PMID:" + pmid + "] Error resolving full text URL: " + url);
    }

    return fixedLink;
  }


  /**
   * Replace the URL with a direct link to a Wiley PDF file.
   */
  private static String getWileyPdfLink(String link) {
    Matcher m;
    // A null link passes through unchanged; a non-matching link is logged and becomes null.
    if (link != null) {
      m = sf_wileyUrlPattern.matcher(link);
      if (m.find()) {
        link = "http://download.interscience.wiley.com/cgi-bin/fulltext?PLACEBO=IE.pdf&mode=pdf&ID=" + m.group(1);
      } else {
        sf_logger.warn("Invalid wiley link: " + link);
        link = null;
      }
    }
    return link;
  }

  /**
   * Shared by both retry loops below: the first three 503/504 responses are retried, and a fourth
   * is read as a normal page.
   */
  private static final int sf_pubGetRetryCount = 3;


  /**
   * Replace a URL with a direct link to a PDF file using the Science Direct link pattern.
   */
  private static String getScienceDirectPdfLink(String link, HttpCookieManager cookieMgr) throws PgkbException {

    if (link != null) {
      String finalLink = link;
      // A link that already ends in .pdf is used as is; otherwise the page is scraped with the
      // current pattern and then the older one.
      if (!finalLink.endsWith(".pdf")) {
        finalLink = findInPage(link, sf_scienceDirectPdfLinkPattern, cookieMgr);
        if (finalLink == null) {
          // try old pattern
          finalLink = findInPage(link, sf_scienceDirectPdfLinkPatternOld, cookieMgr);
          if (finalLink != null) {
            sf_logger.error("FOUND OLD SCIENCE DIRECT PDF LINK IN: " + link);
          }
        }
      }

      if (finalLink != null) {
        try {
          // Fetches the target to check whether it is really a PDF; a non-PDF result is only
          // logged and the link is still returned.
          if (!PdfConverter.isPdfFile(new URL(finalLink))) {
            sf_logger.warn("PDF is not freely available: " + finalLink);
          }
        } catch (IOException ex) {
          throw new PgkbException("Problem connecting to " + finalLink, ex);
        }
      } else {
        // Unlike most branches, a failed lookup here throws instead of returning null, which
        // aborts the whole PubMed fallback.
        throw new PgkbException("Cannot get final link from " + link);
      }
      link = finalLink;
    }
    return link;
  }


  /**
   * Resolve an Ovid link to a direct PDF link.
   */
  private static String getOvidPdfLink(String link, HttpCookieManager cookieMgr) throws PgkbException {

    // follow any redirects
    link = DictionaryUtils.followRedirects(link, cookieMgr);
    // The redirect helper's result is checked for null here before any page is fetched.
    if (link == null) {
      return link;
    }

    // try link directly (one step)
    String newLink = findInPage(link, sf_ovidPdfLinkPattern, cookieMgr);
    // Some Ovid pages embed the PDF iframe directly; otherwise the full-text link is followed and
    // the PDF iframe is searched for on that second page.
    if (newLink != null) {
      return newLink;
    }

    // follow intermediate
    link = findInPage(link, sf_ovidFullTextLinkPattern, cookieMgr);
    if (link == null) {
      return link;
    }
    // follow link to PDF
    return findInPage(link, sf_ovidPdfLinkPattern, cookieMgr);
  }


  private static String findInPage(String link, Pattern regexp, HttpCookieManager cookieMgr) throws PgkbException {
    // Starts with no copy file and a retry count of zero.
    return findInPage(link, regexp, cookieMgr, null, 0);
  }


  /**
   * Returns the first group of the first match of the pattern in the page at the link, or null if none matches.
   * Retries when the service is temporarily unavailable.
   */
  private static String findInPage(String link, Pattern regexp, HttpCookieManager cookieMgr, File saveFile, int retry) throws PgkbException {
    BufferedReader reader = null;
    HttpURLConnection conn = null;
    Matcher m;
    PrintWriter writer = null;

    try {
      conn = cookieMgr.initializeConnection(link, true);
      // A 400 response on a search-style URL of that host is reported as missing access rights;
      // other 400 responses go on to read the body.
      if (conn.getResponseCode() == 400) {
        if (link.contains(".sciencedirect.com/science?")) {
          throw new InsufficientPrivilegesException("Forbidden (" + conn.getResponseCode() + "): " + link);
        }
      }
      // retry is incremented before the comparison, so calls 1, 2 and 3 sleep 60, 240 and 540
      // seconds (60000 ms times retry squared) before fetching again.
      if ((conn.getResponseCode() == 503 || conn.getResponseCode() == 504) && (++retry <= sf_pubGetRetryCount)) {
        // service temporarily unavailable
        try {
          Thread.sleep(60000 * retry * retry);
        } catch (InterruptedException ex) {
          sf_logger.warn("Sleep interrupted", ex);
          // Restores the interrupt flag so callers can still see it, then the retry goes ahead
          // without the full wait.
          Thread.currentThread().interrupt();
        }
        return findInPage(link, regexp, cookieMgr, saveFile, retry);
      }

      if (saveFile != null) {
        // The copy holds only the lines read before the match, since reading stops at the first
        // hit.
        writer = new PrintWriter(new FileWriter(saveFile));
      }
      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        if (writer != null) {
          writer.println(line);
        }
        // Matching is done one line at a time, so a pattern can match only when its whole text
        // sits on a single line of the response.
        m = regexp.matcher(line);
        if (m.find()) {
          return m.group(1);
        }
      }

    } catch (IOException ex) {
      throw new PgkbException("Error getting external link for " + link, ex);

    } finally {
      // Runs on every exit, including the early return from inside the loop and the recursive
      // retry path.
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(reader);
      if (conn != null) {
        conn.disconnect();
      }
    }

    return null;
  }


  /**
   * Get full text via PubGet.
   */
  private static String getPubGetPdfLink(Literature lit, HttpCookieManager cookieMgr, File downloadDir, int retry)
      throws PgkbException {

    String pmid = lit.getResourceId();
    // The PMID is sent both as an encoded pmid: query and as a plain parameter.
    String link = "http://pubget.com/site/ajax_pdf?query=pmid%3A" + pmid + "&pmid=" + pmid;
    BufferedReader reader = null;
    HttpURLConnection conn = null;
    File saveFile = null;
    PrintWriter writer = null;
    boolean deleteFile = false;

    try {
      conn = cookieMgr.initializeConnection(link, true);
      if ((conn.getResponseCode() == 503 || conn.getResponseCode() == 504) && (++retry <= sf_pubGetRetryCount)) {
        // service temporarily unavailable
        try {
          Thread.sleep(60000 * retry * retry);
        } catch (InterruptedException ex) {
          sf_logger.warn("Sleep interrupted", ex);
          Thread.currentThread().interrupt();
        }
        return getPubGetPdfLink(lit, cookieMgr, downloadDir, retry);
      }

      // keep a copy of the file
      saveFile = new File(downloadDir, pmid + "-pubget.dl.html");
      writer = new PrintWriter(new FileWriter(saveFile));

      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      Matcher m;
      String pdfLink = null;
      while ((line = reader.readLine()) != null) {
        writer.println(line);
        // Each recognised outcome sets deleteFile, which marks the page as understood; the
        // not-online and no-access outcomes leave pdfLink null.
        if (line.contains("This PDF looks like it's not online yet.")) {
          deleteFile = true;
          break;
        } else if (line.contains("Stanford University doesn't seem to have access to this PDF.")) {
          sf_logger.warn("No access to PMID:" + pmid + " via PubGet (" + link + ") for " + lit.getJournal());
          deleteFile = true;
          break;

        } else {
          m = sf_pubGetPdfIframePattern.matcher(line);
          if (m.find()) {
            // PDF link included as "src" attribute of the iframe
            m = sf_pubGetPdfLinkPattern.matcher(line);
            if (m.find()) {
              // link was in this line
              pdfLink = m.group(1);
              deleteFile = true;
              break;
            } else {
              // link is in the next line
              line = reader.readLine();
              writer.println(line);
              m = sf_pubGetPdfLinkPattern.matcher(line);
              if (m.find()) {
                pdfLink = m.group(1);
                deleteFile = true;
                break;
              }
            }
          }
        }
      }
      // Reaching the end of the page with no recognised outcome throws, and because deleteFile
      // stays false the saved copy is kept.
      if (!deleteFile) {
        throw new PgkbException("[PMID:" + pmid + "] Problem parsing out PDF link from PubGet: " + link);
      }

      return pdfLink;

    } catch (IOException ex) {
      throw new PgkbException("[PMID:" + pmid + "] Error getting PubGet link: " + link, ex);

    } finally {
      IOUtils.closeQuietly(writer);
      // The saved copy is removed only after a recognised outcome; the writer is closed first so
      // the file can be deleted.
      if (saveFile != null && deleteFile) {
        FileUtils.deleteQuietly(saveFile);
      }
      IOUtils.closeQuietly(reader);
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
