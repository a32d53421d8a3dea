package org.dramevel.importer;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * This class contains static utility methods used by the HTML importers.
 */
public class HtmlImportUtils {

  public static final Pattern A_HREF_PATTERN = Pattern.compile("");
  public static final Pattern PMID_URL_PATTERN = Pattern.compile("");
  public static final Pattern RSID_URL_PATTERN = Pattern.compile("");
  private static final List<String> sf_junkToDelete = Lists.newArrayList();

  static {
    // junk removed from the cleaned HTML
    sf_junkToDelete.add("");
    sf_junkToDelete.add("");
    sf_junkToDelete.add("");
    sf_junkToDelete.add(new String(new char[]{}));
  }

  private HtmlImportUtils() {
  }

  /**
   * Retrieves a web page and processes it with HtmlCleaner.
   */
  public static String getCleanHtml(URL url) throws IOException {

    HtmlCleaner cleaner = new HtmlCleaner();
    TagNode node = cleaner.clean(url);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    new SimpleXmlSerializer(cleaner.getProperties()).writeToStream(node, os);
    String data = os.toString();

    for (String junk : sf_junkToDelete) {
      data = data.replaceAll(junk, "");
    }
    return data;
  }

  /**
   * Takes a text string and rewrites the anchors in it into our standard link form.  PubMed links and RS ID links
   * are handled specially; for other links the link text is kept, followed by the link target.
   */
  public static String cleanLinks(String content) {

    // get rid of multiple spaces, since fewer spaces will catch more variant syntax
    int length;
    do {
      length = content.length();
      content = content.replaceAll("  ", " ");
    } while (content.length() != length);

    // handle most anchors
    Matcher m = A_HREF_PATTERN.matcher(content);
    while (m.find()) {
      StringBuilder contentBuilder = new StringBuilder().append(m.group(1));
      String url = StringUtils.trim(m.group(2)).replaceAll("", "");

      Matcher pmid = PMID_URL_PATTERN.matcher(url);
      if (pmid.matches()) {
        contentBuilder.append("").append(pmid.group(1)).append("");
      } else {
        contentBuilder.append(StringUtils.trim(m.group(3))).append("");
        Matcher rsidLink = RSID_URL_PATTERN.matcher(url);
        if (rsidLink.matches()) {
          contentBuilder.append("").append(rsidLink.group(1));
        } else {
          contentBuilder.append(url);
        }
        contentBuilder.append("");
      }
      // if there's text following the closing tag, put that out too
      if (m.group(4).length() > 0) {
        contentBuilder.append(m.group(4));
      }
      content = contentBuilder.toString();
      m = A_HREF_PATTERN.matcher(content);
    }

    return content;
  }

  /**
   * Looks up a specific attribute in a list of attributes in an HTML/XML element.
   */
  public static String getAttribute(XMLStreamReader parser, String attribName) {

    for (int x = 0; x < parser.getAttributeCount(); x++) {
      if (parser.getAttributeLocalName(x).equals(attribName)) {
        return parser.getAttributeValue(x);
      }
    }
    return null;
  }

  /**
   * Output an HTML element.
   */
  public static void buildElement(XMLStreamReader parser, StringBuilder contentBuilder, String elemName) {

    contentBuilder.append("").append(elemName);
    for (int x = 0; x < parser.getAttributeCount(); x++) {
      contentBuilder.append(" ").append(parser.getAttributeLocalName(x)).append("").append(parser.getAttributeValue(x)).append("");
    }
    contentBuilder.append("");
  }

  /**
   * Blows away a specific HTML element from the given HTML text.
   */
  public static String removeHtmlElement(String html, String elemName) {

    // handle self-closing tags
    html = html.replaceAll("" + elemName + "", "");

    // attempt to handle nested tags
    Pattern p = Pattern.compile("" + elemName + "" + elemName + "");
    Matcher m = p.matcher(html);
    while (m.find()) {
      html = m.group(1) + m.group(2) + m.group(3);
      m = p.matcher(html);
    }

    return html;
  }

  /**
   * This method replaces an "open" element tag with a "self-closing" tag.
   */
  public static String fixHtmlElement(String html, String elemName) {

    int idx = elemName.indexOf("") + 1;
    if (idx > 0) {
      String cleanElemName = elemName.substring(idx);
      html = html.replaceAll("" + elemName + "", "" + cleanElemName + "");
      // need to do a second pass to deal with tags that aren't on a line by themselves
      int length = html.length();
      html = html.replaceAll("" + elemName, "" + cleanElemName);
      if (html.length() < length) {
        // do a third pass to deal with tags on the end of the line
        html = html.replaceAll("" + elemName + "", "" + cleanElemName + "");
      }
    }

    return html;
  }

  /**
   * This method turns an attribute of an opening HTML tag into proper XML.
   */
  public static String fixHtmlAttribute(String html, String elemName, String attribName) {

    int idx = attribName.indexOf("");
    if (idx > -1) {
      String prefix = attribName.substring(0, idx);
      attribName = attribName.substring(idx + 1);

      Pattern p = Pattern.compile("" + elemName + "" + prefix + "" + attribName + "");
      Matcher m = p.matcher(html);
      while (m.find()) {
        if (m.groupCount() == 3) {
          html = m.group(1) + " " + m.group(2) + m.group(3);
        } else {
          html = m.group(1) + " " + m.group(2) + m.group(3) + m.group(4);
        }
        m = p.matcher(html);
      }
    }

    return html;
  }
}
