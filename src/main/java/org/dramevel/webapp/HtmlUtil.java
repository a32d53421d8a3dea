/*
 * Turns wiki markup into HTML in a fixed pipeline, and offers a few smaller HTML helpers.
 * convertConfluenceToHtml first hides {html} blocks and badge tags behind @@key@@ placeholders
 * held in a per-call map. It then rewrites attachment, PMID and typed object links and rs numbers
 * into plain wiki links, and points image names at the attachment download. Next it runs the
 * shared Mylyn parser and post-processes the output, then swaps the placeholders back and routes
 * offsite hrefs through a redirect. Object links are resolved by name or accession id through a
 * static LuceneObjectFinder, which is opened when the class loads and can be swapped for tests.
 * abbreviateHtml, stripPTags and convertHtmlToConfluence work on their own and share no state.
 */
package org.dramevel.webapp;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.IndexSearcher;
import org.eclipse.mylyn.wikitext.confluence.core.ConfluenceLanguage;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.Timer;
import org.dramevel.web.Badge;
import org.dramevel.web.HtmlUtils;
import org.dramevel.web.TabType;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to convert Confluence wiki markup to HTML.
 */
public class HtmlUtil {

  /**
   * Matches a bracketed PMID list with the prefix in any case, e.g. "[PMID: 123, 456]", capturing
   * "123, 456" in group 1; the ids may be separated by spaces and commas.
   */
  public static final Pattern CONFLUENCE_PMID_LINK_PATTERN = Pattern.compile("\\[[Pp][Mm][Ii][Dd]:\\s*((?:\\d+[\\s,]*)+)\\]");
  private static final Logger logger = LoggerFactory.getLogger(HtmlUtil.class);
  /**
   * Group 1 is a bracketed link whose opening bracket is at the start or after a non-backslash,
   * and whose closing bracket is not preceded by a backslash, so "\[x\]" is left alone; the lazy
   * match stops at the first such closing bracket.
   */
  private static final Pattern linkPattern = Pattern.compile("(?:[^\\\\]|^)(\\[.*?[^\\\\]\\])");
  private static final String pmidBaseUrl = "/pmid/";
  private static final String rsidBaseUrl = "/rsid/";
  /**
   * Possessive, so a matched image name never gives back characters; it covers word characters,
   * hyphens and dots.
   */
  private static final String fileName = "[\\w\\-\\.]++";
  /**
   * Group 1 runs lazily up to an opening "!", group 2 is the file name and group 3 is the closing
   * "!" plus everything after it; DOTALL lets that tail span lines.
   */
  private static final Pattern imgPattern = Pattern.compile("(.*?!)(" + fileName + ")(!.*)", Pattern.DOTALL);
  private static final String attachmentUrl = "/download.action?";
  private static final Splitter commaSplitter = Splitter.on(",").omitEmptyStrings().trimResults();
  private static final Splitter colonSplitter = Splitter.on(":").trimResults().omitEmptyStrings();
  /**
   * Finds "&amp;" left in front of an entity name of 3 to 10 word characters, which
   * convertConfluenceToHtml turns back into a single entity.
   */
  private static final Pattern ampEntityPattern = Pattern.compile("&amp;(\\w{3,10};)");
  /**
   * One parser shared by all calls; its builder is swapped per call, so its use is serialized in
   * convertConfluenceToHtml.
   */
  private static final MarkupParser markupParser = new MarkupParser(new ConfluenceLanguage());
  /**
   * Regex keys and their wiki replacements, filled in the static block and applied by
   * convertHtmlToConfluence in the map's iteration order.
   */
  private static final Map<String, String> htmlToConfMap;
  /**
   * Not final so tests can replace it; opened in the static block.
   */
  private static LuceneObjectFinder luceneFinder = new LuceneObjectFinder();
  private static final LinkHandler defaultLinkHandler = new DefaultLinkHandler();

  private final static Pattern httpPattern;
  private final static Pattern ftpPattern;
  private final static Pattern hostPattern;
  private final static Pattern badgePattern;
  private final static Pattern htmlPattern;
  /**
   * Appends a link for a name and URL to the builder; every link built here goes through the
   * single DefaultLinkHandler.
   */
  private interface LinkHandler {
    void handleLink(StringBuilder textBuilder, String name, String url);
  }

  static {
    htmlToConfMap = Maps.newHashMap();
    // convert italics, bold, super/sub-scripts and embedded html tags
    htmlToConfMap.put("<[iI]>", "_");
    htmlToConfMap.put("</[iI]>", "_");
    htmlToConfMap.put("<[bB]>", "*");
    htmlToConfMap.put("</[bB]>", "*");
    htmlToConfMap.put("<(em|EM)>", "_");
    htmlToConfMap.put("</(em|EM)>", "_");
    htmlToConfMap.put("<(sup|SUP)>", " ^");
    htmlToConfMap.put("</(sup|SUP)>", "^");
    htmlToConfMap.put("<(sub|SUB)>", " ~");
    htmlToConfMap.put("</(sub|SUB)>", "~");
    // convert the escaped html symbols
    htmlToConfMap.put("&alpha;", "alpha");
    htmlToConfMap.put("&beta;", "beta");
    htmlToConfMap.put("&szlig;", "beta");
    htmlToConfMap.put("&gamma;", "gamma");
    htmlToConfMap.put("&delta;", "delta");
    htmlToConfMap.put("&epsilon;", "epsilon");
    htmlToConfMap.put("&theta;", "theta");
    htmlToConfMap.put("&pi;", "pi");
    htmlToConfMap.put("&micro;", "micro");
    htmlToConfMap.put("&#39;", "'");
    htmlToConfMap.put("&lsquo;", "'");
    htmlToConfMap.put("&rsquo;", "'");
    htmlToConfMap.put("&prime;", "'");
    htmlToConfMap.put("&ndash;", "-");
    htmlToConfMap.put("&plusmn;", "+/-");
    htmlToConfMap.put("&gt;", ">");
    htmlToConfMap.put("&lt;", "<");
    htmlToConfMap.put("&ge;", ">=");
    htmlToConfMap.put("&le;", "<=");
    htmlToConfMap.put("&nbsp;", " ");
    htmlToConfMap.put("&trade;", " ^tm^ ");
    htmlToConfMap.put("&reg;", " ~R~ ");

    // A failed open is only logged, so the class still loads.
    try {
      luceneFinder.open();
    } catch (PgkbException ex) {
      logger.error("Error opening LuceneObjectFinder", ex);
    }

    // link parsing
    httpPattern = Pattern.compile("(href=\"(https?://.*?)\")");
    ftpPattern = Pattern.compile("(href=\"(ftp://.*?)\")");
    // Identifies links to the site's own host, with or without one subdomain label; such links are
    // not redirected.
    hostPattern = Pattern.compile("://(\\w+\\.)?pharmgkb.org");

    // "{badgeFoo}" captures "Foo" as the badge name.
    badgePattern = Pattern.compile("\\{badge(\\w+?)\\}");
    // Content between a pair of {html} tags, across lines; lazy so that consecutive blocks stay
    // separate.
    htmlPattern = Pattern.compile("\\{html\\}(.*?)\\{html\\}", Pattern.DOTALL);
  }

  private HtmlUtil() {
  }

  /**
   * Sets the LuceneIndex instance to use for finding objects.  This is mainly for testing, since the
   * LuceneObjectFinder opens the index itself normally.
   *
   * @param indexSearcher the searcher to open the object finder with
   * @throws org.dramevel.exception.PgkbException if closing or opening the object finder fails
   */
  public static void setLuceneIndex(IndexSearcher indexSearcher) throws PgkbException {
    // The existing finder is closed first and then reopened on the given searcher, so the same
    // instance keeps serving lookups.
    luceneFinder.close();
    luceneFinder.open(indexSearcher);
  }

  /**
   * Closes the current finder and installs the given one as it is; it is not opened here, so
   * callers pass one that is ready for lookups.
   */
  protected static void setLuceneObjectFinder(LuceneObjectFinder objFinder) throws PgkbException {
    luceneFinder.close();
    luceneFinder = objFinder;
  }

  /**
   * Converts the {@link DataAnnotation#getText()} to HTML if it is wiki text, or wraps it in a paragraph otherwise,
   * and sets the value in {@link DataAnnotation#getTextHtml()}.
   *
   * @param da the annotation to update
   */
  public static void updateTextHtml(DataAnnotation da) {
    // Wiki types go through the full conversion; other text is wrapped in a paragraph as it is,
    // with no escaping or parsing.
    if (da.getType().isWikiText()) {
      da.setTextHtml(convertConfluenceToHtml(da.getText()));
    } else {
      da.setTextHtml("<p>" + da.getText() + "</p>");
    }
  }

  /**
   * Convert Confluence-style wiki markup to HTML.  Relies on the Eclipse Mylyn/Wikitext library.
   *
   * @param text the wiki markup
   * @return the HTML, or an empty string if the text is blank
   */
  public static String convertConfluenceToHtml(String text) {
    if (StringUtils.isBlank(text)) {
      return "";
    }
    try {
      // The timer exists only when debug logging is on, and its null check at the end decides
      // whether the elapsed time is logged.
      Timer timer = null;
      if (logger.isDebugEnabled()) {
        timer = new Timer();
      }
      // find and replace escaped html
      Map<String, String> escapedHtml = Maps.newHashMap();
      // Raw HTML is pulled out first so later steps and the wiki parser never see it; badges and
      // links inside an {html} block are therefore left untouched.
      text = findEscapedHtml(text, escapedHtml);
      // custom badge markup
      text = handleBadges(text, escapedHtml);
      // handle custom links (attachments, PMIDs, DrameVel objects)
      text = handleCustomLinks(text);
      // RSID links
      text = addRsidLinks(text);
      // point images at the attachment download
      text = customizeWikiImg(text);
      // convert confluence to html
      StringWriter writer = new StringWriter();
      HtmlDocumentBuilder builder = new HtmlDocumentBuilder(writer);
      builder.setEmitAsDocument(false);
      // The builder is set and used inside one locked block because the parser is shared; without
      // the lock another thread could swap in its own builder between the two calls.
      synchronized (markupParser) {
        markupParser.setBuilder(builder);
        markupParser.parse(text);
      }
      // Brackets emitted as "\[" so the parser would not read them as links, such as the PMID
      // "\[Articles:" prefix, come back as a plain "[".
      text = writer.toString().replaceAll("\\\\\\[", "\\[");
      // the markup cripples some uses of &
      Matcher matcher = ampEntityPattern.matcher(text);
      // Each match rewrites "&amp;alpha;" to "&alpha;": start(1) minus 5 is the start of "&amp;".
      // The matcher is rebuilt after every edit because the text, and so every offset, has
      // changed.
      while (matcher.find()) {
        text = text.substring(0, matcher.start(1) - 5) + "&" + matcher.group(1) + text.substring(matcher.end(1));
        matcher = ampEntityPattern.matcher(text);
      }
      // make sure blockquotes are actually in blockquotes...
      text = text.replaceAll("<q>", "<blockquote>").replaceAll("</q>", "</blockquote>");
      // update the table classes to make them striped
      text = text.replaceAll("<table>", "<table class=\"zebra\">");
      // replace the escaped html
      if (escapedHtml != null) {
        // Placeholders are swapped back only after parsing and post-processing, so the stored HTML
        // reaches the output as written. This happens before findOffsiteLinks, so hrefs inside raw
        // HTML are redirected too.
        text = replaceEscapedHtml(text, escapedHtml);
      }
      // links to offsite
      text = findOffsiteLinks(text);
      // done!
      if (timer != null) {
        logger.debug("Confluence conversion: " + timer.getElapsedTime());
      }
      return text;
    } catch (Exception ex) {
      // Any failure is wrapped together with the text as far as it had been rewritten, not
      // necessarily the original input.
      PgkbRuntimeException prEx = new PgkbRuntimeException("Error converting to HTML", ex);
      prEx.setData(text);
      throw prEx;
    }
  }

  /**
   * Handles the creation of links, or simply returns the link markup.
   *
   * @param markup the text to process for links.
   * @return a String with custom links rewritten as wiki links.
   */
  private static String handleCustomLinks(String markup) {
    // Walks each bracketed link in turn, copying the text between links and appending either a
    // rewritten link or the trimmed original.
    Matcher m = linkPattern.matcher(markup);
    final StringBuilder wikiBuilder = new StringBuilder();
    int idx = 0;
    while (m.find(idx)) {
      final int startIdx = m.start(1);
      String link = m.group(1);
      wikiBuilder.append(markup.substring(idx, startIdx));
      // idx moves past the closing bracket before any continue, so a link that turns out empty,
      // such as "[ ]" or "[alias| ]", is dropped from the output.
      idx = startIdx + link.length();
      link = StringUtils.stripToNull(link.substring(1, link.length() - 1));
      if (link == null) {
        // ignore
        continue;
      }
      String alias = null;
      final int pipeIdx = link.indexOf("|");
      // Text before the first pipe is the alias and the rest is the target, e.g.
      // "[Report|^report.pdf]" gives the alias "Report".
      if (pipeIdx != -1) {
        alias = StringUtils.stripToNull(link.substring(0, pipeIdx));
        link = StringUtils.stripToNull(link.substring(pipeIdx + 1));
        if (link == null) {
          // ignore
          continue;
        }
      }
      boolean gotLink = false;
      String lcLink = link.toLowerCase();
      // Attachment: "[^id=42]" becomes "[42|/download.action?id=42]" and "[^report.pdf]" becomes
      // "[report.pdf|/download.action?filename=report.pdf]".
      if (link.startsWith("^")) {
        // attachment
        link = StringUtils.stripToNull(link.substring(1));
        if (link.startsWith("id=")) {
          if (alias == null) {
            alias = link.substring(3);
          }
          defaultLinkHandler.handleLink(wikiBuilder, alias, attachmentUrl + link);
        } else {
          if (alias == null) {
            alias = link;
          }
          defaultLinkHandler.handleLink(wikiBuilder, alias, attachmentUrl + "filename=" + link);
        }
        gotLink = true;
      } else if (lcLink.startsWith("pmid:") || lcLink.startsWith("pmids:")) {
        // handle PMID
        if (alias != null) {
          // PMID links carry their own labels, so an alias only produces a red warning in front of
          // them.
          addWikiWarning(wikiBuilder, "*IGNORING ALIAS*");
        }
        // Everything after the first colon is the id list, so "pmid:" and "pmids:" behave the
        // same.
        link = StringUtils.stripToNull(link.substring(link.indexOf(":") + 1));
        if (link == null) {
          continue;
        }
        rewritePmidLink(wikiBuilder, link);
        gotLink = true;
      } else if (lcLink.startsWith("gene:") ||
          lcLink.startsWith("drug:") ||
          lcLink.startsWith("disease:") ||
          lcLink.startsWith("pathway:") ||
          lcLink.startsWith("haplotype:") ||
          lcLink.startsWith("subject:") ||
          lcLink.startsWith("sample:") ||
          lcLink.startsWith("haplotypes:") ||
          lcLink.startsWith("vip:")) {
        // handle PGKB item
        final Iterable<String> linkIterable = colonSplitter.split(link);
        // Splitting "gene:PA123:CYP2D6" on colons gives three parts. One part means only the type
        // was given, and more than three draws a warning; both cases still go on to build a link.
        final int size = Iterables.size(linkIterable);
        if (size == 1) {
          addWikiWarning(wikiBuilder, "*MISSING ARGUMENTS*");
        } else if (size > 3) {
          addWikiWarning(wikiBuilder, "*TOO MANY ARGUMENTS");
        }
        Iterator<String> linkIt = linkIterable.iterator();
        String type = linkIt.next().toLowerCase();
        String name = alias;
        String accId = null;
        // After the type, a part starting with "pa" in any case is taken as the accession id and
        // upper-cased; any other part is the name. Later parts overwrite earlier ones, and a name
        // part overrides the alias.
        while (linkIt.hasNext()) {
          String d = linkIt.next();
          if (d.toLowerCase().startsWith("pa")) {
            accId = d.toUpperCase();
          } else {
            name = d;
          }
        }
        rewritePgkbLink(wikiBuilder, type, accId, name);
        gotLink = true;
      }
      // Unrecognized links are rebuilt from their trimmed alias and target, for the wiki parser to
      // handle.
      if (!gotLink) {
        wikiBuilder.append("[");
        if (alias != null) {
          wikiBuilder.append(alias).append("|");
        }
        wikiBuilder.append(link).append("]");
      }
    }
    // Appends the text after the last link, or the whole markup if there was none.
    wikiBuilder.append(markup.substring(idx));

    return wikiBuilder.toString();
  }

  private static void rewritePmidLink(StringBuilder textBuilder, String pmids) {
    // "123, 456" gives "\[Articles:[123|/pmid/123], [456|/pmid/456]]"; the escaped bracket stops
    // the parser from reading the outer bracket as a link and is restored after parsing. An empty
    // list appends nothing.
    final Iterable<String> iterable = commaSplitter.split(pmids);
    final int size = Iterables.size(iterable);
    if (size > 0) {
      textBuilder.append("\\[Article");
      if (size > 1) {
        textBuilder.append("s");
      }
      textBuilder.append(":");
      for (Iterator<String> it = iterable.iterator(); it.hasNext(); ) {
        String pmid = it.next();
        defaultLinkHandler.handleLink(textBuilder, pmid, pmidBaseUrl + pmid);
        if (it.hasNext()) {
          textBuilder.append(", ");
        }
      }
      textBuilder.append("]");
    }
  }

  private static void rewritePgkbLink(StringBuilder textBuilder, String type, String accId, String name) {
    final String origName = name;
    String subtype = null;
    // standard tabs can be auto-selected
    if (type.equals("vip") || type.equals("haplotypes")) {
      subtype = type;
      type = "gene";
    }
    // A null here means the type is not known; it is rendered as a warning plus the link text
    // rebuilt from its parts.
    final ObjectType objType = ObjectType.lookupByName(type);

    if (objType == null) {
      logger.error("Invalid type '" + type + "'");
      addWikiWarning(textBuilder, "*INVALID TYPE:*");
      buildPgkbWikiPattern(textBuilder, type, accId, name);
      return;
    }
    // lookup the id by name or vice versa
    switch (objType) {
      case GENE:
      case DRUG:
      case DISEASE:
      case HAPLOTYPE:
      case PATHWAY:
        // With no accession id, the name is resolved to one through the finder; when both are
        // given, they are used as written and no lookup happens.
        if (accId == null) {
          // by name
          if (name == null) {
            logger.error("No name and no Id!");
            textBuilder.append(" {color:red}*INVALID:* ");
            buildPgkbWikiPattern(textBuilder, type, accId, name);
            textBuilder.append("{color} ");
            return;
          }
          LuceneAccessionIdentifier lAccId = null;
          try {
            // A thrown lookup error is logged and treated the same as no match.
            lAccId = luceneFinder.getIdentifier(objType, name, true);
          } catch (PgkbException ex) {
            logger.error("No match", ex);
          }
          if (lAccId == null) {
            textBuilder.append(" {color:red}*INVALID NAME:* ");
            buildPgkbWikiPattern(textBuilder, type, accId, name);
            textBuilder.append("{color} ");
            return;
          }
          accId = lAccId.getAccessionId();
        } else {
          // With an id but no name, the display name comes from the finder, preferring the symbol
          // over the full name.
          if (name == null) {
            //by accId
            LuceneAccessionIdentifier lAccId = null;
            try {
              lAccId = luceneFinder.getIdentifier(objType, accId, true);
            } catch (PgkbException ex) {
              logger.error("No match", ex);
            }
            if (lAccId == null) {
              textBuilder.append(" {color:red}*INVALID ID:* ");
              buildPgkbWikiPattern(textBuilder, type, accId, name);
              textBuilder.append("{color} ");
              return;
            }
            name = lAccId.getSymbol();
            if (name == null) {
              name = lAccId.getName();
            }
          }
        }
        break;
      default:
        // Other object types are never looked up; without a name, the label is built from the
        // type's display name and the accession id.
        if (name == null) {
          name = objType.getDisplayName() + " " + accId;
        }
    }
    // link
    String url;
    // The suffix is added only when no name or alias came from the markup, e.g. a looked-up
    // "CYP2D6" becomes "CYP2D6 VIP".
    if (subtype != null) {
      if (subtype.equals("vip")) {
        url = "/vip/" + accId;
        if (origName == null) {
          name += " VIP";
        }
      } else if (subtype.equals("haplotypes")) {
        url = "/gene/" + accId + "?tabType=" + TabType.HAPLOTYPES.getShortName();
        if (origName == null) {
          name += " haplotypes";
        }
      } else {
        throw new IllegalStateException("Should never happen: should handle all accepted subtypes");
      }
    } else {
      url = WebUtils.buildLink(accId, objType, null);
    }
    defaultLinkHandler.handleLink(textBuilder, name, url);
  }

  private static String addRsidLinks(String markup) {
    // An rs number needs a non-word character on both sides, so one at the very start or end of
    // the markup, or inside a word like "xrs12", is not linked.
    final Pattern rsidPattern = Pattern.compile("[^\\w](rs\\d+)[^\\w]");
    final Matcher m = rsidPattern.matcher(markup);
    final StringBuilder wikiBuilder = new StringBuilder();

    int idx = 0;
    while (m.find(idx)) {
      String rsid = m.group(1);
      wikiBuilder.append(markup.substring(idx, m.start(1))).append("[").append(rsid).append("|").
          append(rsidBaseUrl).append(rsid).append("]");
      // idx stops just after the number rather than after the trailing character, so that
      // character can serve as the leading one of the next match, as in "rs1,rs2".
      idx = m.start(1) + rsid.length();
    }
    wikiBuilder.append(markup.substring(idx));

    return wikiBuilder.toString();
  }

  /**
   * Find wiki image markup (!file.png|width=15!) and change to point to the correct location.
   *
   * @param text the wiki markup
   * @return the markup with image file names pointing to the attachment download
   */
  private static String customizeWikiImg(String text) {
    // Each match copies the text up to and including the opening "!" and inserts the download path
    // before the name, e.g. "!diagram.png!" becomes "!/download.action?filename=diagram.png!".
    final Matcher m = imgPattern.matcher(text);
    final StringBuilder textBuilder = new StringBuilder();
    String tail = null;
    int idx = 0;
    while (m.find(idx)) {
      textBuilder.append(m.group(1)).append(attachmentUrl).append("filename=").append(m.group(2));
      tail = m.group(3);
      // The next search starts at the closing "!". Only the tail of the last match is appended at
      // the end, because each tail holds the text that later matches cover.
      idx = m.start(3);
    }
    // With no match, the input is returned unchanged.
    if (tail != null) {
      textBuilder.append(tail);
      return textBuilder.toString();
    }
    return text;
  }

  /**
   * Rebuilds the written form, e.g. "[gene:PA123:CYP2D6]", or "[gene:CYP2D6]" without an id, so
   * the author can see what was entered.
   */
  private static void buildPgkbWikiPattern(StringBuilder textBuilder, String type, String accId, String name) {
    textBuilder.append("[").append(type).append(":");
    if (accId != null) {
      textBuilder.append(accId).append(":");
    }
    textBuilder.append(name).append("]");
  }

  /**
   * Red wiki text set off by spaces so it does not join the neighbouring words.
   */
  private static void addWikiWarning(StringBuilder builder, String text) {
    builder.append(" {color:red}").append(text).append("{color} ");
  }

  private static String findOffsiteLinks(String text) {
    final StringBuilder builder = new StringBuilder();
    int prevIdx;
    Matcher m = httpPattern.matcher(text);
    // First pass: an http or https href that does not point to the site's own host becomes a
    // redirect, with the URL encoded as a parameter and the "offsite" target. Own-host hrefs are
    // copied as they are.
    for (prevIdx = 0; m.find(prevIdx); prevIdx = m.end(1)) {
      builder.append(text.substring(prevIdx, m.start(1)));
      if (!hostPattern.matcher(m.group(2)).find()) {
        builder.append("href=\"/redirect.jsp?p=").append(HtmlUtils.urlEncode(m.group(2))).append("\" target=\"offsite\"");
      } else {
        builder.append(m.group(1));
      }
    }
    // prevIdx stays 0 only when nothing matched, in which case the text is kept as it is.
    if (prevIdx != 0) {
      builder.append(text.substring(prevIdx));
      text = builder.toString();
    }
    // The builder is reused for the ftp pass, so it must be emptied first.
    builder.delete(0, builder.length());
    m = ftpPattern.matcher(text);
    for (prevIdx = 0; m.find(prevIdx); prevIdx = m.end(1)) {
      builder.append(text.substring(prevIdx, m.start(1))).append("href=\"/redirect.jsp?p=").append(HtmlUtils.urlEncode(m.group(2))).append("\"");
      if (m.group(2).endsWith("/") || m.group(2).indexOf("/", 7) == -1) {
        builder.append(" target=\"offsite\"");
      }
    }
    if (prevIdx == 0) {
      // no ftp!
      return text;
    }
    builder.append(text.substring(prevIdx));
    return builder.toString();
  }

  private static String handleBadges(String text, Map<String, String> escapedHtml) {
    // Each {badgeName} becomes a placeholder "@@b0@@", "@@b1@@" and so on. The span it stands for
    // goes in the shared map under "b0", "b1", so these keys never clash with the numeric keys of
    // raw HTML blocks.
    final Matcher m = badgePattern.matcher(text);
    if (!m.find()) {
      return text;
    }
    final StringBuilder builder = new StringBuilder();
    int badgeCount = 0;
    int idx = 0;
    do {
      builder.append(text.substring(idx, m.start())).append("@@b").append(badgeCount).append("@@");
      Badge badge = Badge.lookupByName(m.group(1));
      if (badge != null) {
        // A known badge becomes a span whose class and text come from the Badge; an unknown name
        // becomes a red warning showing the name.
        escapedHtml.put("b" + Integer.toString(badgeCount++), "<span class=\"badge" + badge.getCssSuffix() + "\">" + badge.getShortName() + "</span>");
      } else {
        escapedHtml.put("b" + Integer.toString(badgeCount++), " <span style=\"color: red;\"><strong>INVALID BADGE:</strong>" + m.group(1) + "</span> ");
      }
      idx = m.end();
    } while (m.find(idx));
    builder.append(text.substring(idx));
    return builder.toString();
  }

  private static String findEscapedHtml(String text, Map<String, String> escapedHtml) {
    // Each {html} block is replaced by "@@1@@", "@@2@@" and so on, counting from 1, and its inner
    // HTML is stored under that number.
    final Matcher m = htmlPattern.matcher(text);
    if (m.find() == false) {
      return text;
    }
    final StringBuilder builder = new StringBuilder();
    int htmlCount = 1;
    int idx = 0;
    do {
      builder.append(text.substring(idx, m.start())).append("@@").append(htmlCount).append("@@");
      escapedHtml.put(Integer.toString(htmlCount++), m.group(1));
      idx = m.end();
    } while (m.find(idx));
    builder.append(text.substring(idx));

    return builder.toString();
  }

  private static String replaceEscapedHtml(String text, Map<String, String> escapedHtml) {
    // Each key is replaced wherever its placeholder occurs; "@@1@@" cannot match inside "@@10@@",
    // so the order of keys does not matter.
    for (String key : escapedHtml.keySet()) {
      text = text.replace("@@" + key + "@@", escapedHtml.get(key));
    }
    return text;
  }

  /**
   * Removes one "<p>" only at the very start and one "</p>" only at the very end; null or empty
   * input gives an empty string.
   */
  public static String stripPTags(String htmlStr) {
    if (StringUtils.isEmpty(htmlStr)) {
      return "";
    }
    // strip leading <p> and trailing </p>
    htmlStr = htmlStr.replaceAll("^<[Pp]>", "");
    return htmlStr.replaceAll("</[Pp]>$", "");
  }

  /**
   * Converts the text and then strips one outer p pair, so a one-paragraph result can sit inline.
   */
  public static String convertConfluenceNoP(String text) {
    return stripPTags(convertConfluenceToHtml(text));
  }

  /**
   * Abbreviates the HTML text to the length provided.
   *
   * @param htmlText        the HTML fragment
   * @param abbreviateLen   the length to abbreviate to, must be > 0.
   * @return  an abbreviated version of the HTML fragment, ending in "..." if it was abbreviated.
   */
  public static String abbreviateHtml(String htmlText, int abbreviateLen) {
    if (StringUtils.isEmpty(htmlText)) {
      return "";
    }
    if (abbreviateLen < 1) {
      throw new IllegalArgumentException("Abbreviation length must be > 0");
    }
    // Open tag names are kept on a stack so they can be closed in reverse order once the text is
    // cut.
    final Deque<String> tagStack = new ArrayDeque<>();
    int idx = 0;
    final int htmlTextLen = htmlText.length();
    int counter = 0;
    // counter counts visible characters only: tag text is skipped, and an entity like "&alpha;"
    // counts as one character.
    while (counter < abbreviateLen && (idx < htmlTextLen)) {
      char c = htmlText.charAt(idx);
      if (c == '<') {
        StringBuilder tagBuilder = new StringBuilder();
        // end of tag
        while (c != '>') {
          tagBuilder.append(c);
          idx++;
          c = htmlText.charAt(idx);
        }
        tagBuilder.append(c);
        String tag = tagBuilder.toString();
        // A closing tag pops the latest open tag without checking its name, and a self-closing tag
        // leaves the stack alone. For an opening tag, only the name before any attribute is
        // stored, e.g. "a" from "<a href=\"x\">".
        if (tag.contains("</")) {
          // closing tag
          tagStack.pop();
        } else {
          if (!tag.contains("/>")) {
            //opening tag
            int endIdx = tag.indexOf(" ");
            if (endIdx != -1) {
              tag = tag.substring(1, endIdx);
            } else {
              tag = tag.substring(1, tag.length() - 1);
            }
            tagStack.push(tag);
          }
        }
      } else if (c == '&') {
        // escaped character, forward to the end of the sequence now.
        while (c != ';' && idx + 1 < htmlTextLen) {
          idx++;
          c = htmlText.charAt(idx);
        }
        counter++;
      } else {
        counter++;
      }
      idx++;
    }
    // now find the next "natural" boundary
    if (htmlText.charAt(idx - 1) != ' ') {
      boolean endNow = false;
      while (idx < htmlTextLen && htmlText.charAt(idx) == '<') {
        int startIdx = idx;
        // is it a closing tag?
        StringBuilder tagBuilder = new StringBuilder();
        char c = htmlText.charAt(idx);
        while (c != '>') {
          tagBuilder.append(c);
          idx++;
          c = htmlText.charAt(idx);
        }
        tagBuilder.append(c);
        String tag = tagBuilder.append(c).toString();
        if (tag.startsWith("</")) {
          tagStack.pop();
        } else {
          idx = startIdx;
          endNow = true;
          break;
        }
      }
      if (!endNow) {
        // ok, we are now at text, walk to the first natural boundary
        while (idx < htmlTextLen && htmlText.charAt(idx) != ' ' && htmlText.charAt(idx) != '<') {
          idx++;
        }
      }
    }
    // need to close tags
    StringBuilder htmlBuilder = new StringBuilder()
        .append(htmlText.substring(0, idx));
    // Tags still open are closed innermost first.
    while (!tagStack.isEmpty()) {
      htmlBuilder.append("</").append(tagStack.pop()).append(">");
    }
    // The ellipsis is added only when text was cut, after a space unless the result already ends
    // with one.
    if (idx < htmlTextLen) {
      if (htmlBuilder.charAt(htmlBuilder.length() - 1) != ' ') {
        htmlBuilder.append(" ");
      }
      htmlBuilder.append("...");
    }

    return htmlBuilder.toString();
  }

  /**
   * Converts simple HTML formatting tags and entities to Confluence markup.
   *
   * @param html the HTML text
   * @return the text with known tags and entities replaced by Confluence markup
   */
  public static String convertHtmlToConfluence(String html) {
    String conf = html;
    // Keys are regexes, so tags in either case are caught, e.g. "<sup>2</sup>" becomes " ^2^" and
    // "&plusmn;" becomes "+/-".
    for (String elementHtml : htmlToConfMap.keySet()) {
      conf = conf.replaceAll(elementHtml, htmlToConfMap.get(elementHtml));
    }
    return conf;
  }


  /**
   * Renders a plain wiki link "[name|url]", which the wiki parser later turns into an anchor.
   */
  private static class DefaultLinkHandler implements LinkHandler {
    @Override
    public void handleLink(StringBuilder textBuilder, String name, String urlStr) {
      textBuilder.append("[").append(name).append("|").append(urlStr).append("]");
    }
  }
}
