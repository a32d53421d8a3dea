package org.dramevel.util;

import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML helper methods
 */
public class XmlUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(XmlUtils.class);

  private XmlUtils() {
  }

  /**
   * Escape the incoming string of certain XML characters
   * @param text the string to escape
   * @return the escaped version of the string
   */
  public static String escapeXml(String text) {
    if (text != null) {
      text = cleanup(StringEscapeUtils.escapeXml(text));
      return StringUtils.strip(text);
    }
    return null;
  }

  private static final Pattern sf_nbspPattern = Pattern.compile("(?:&nbsp;|&#160;|&#x00A0;|\\x0020|\\u00A0)");
  private static final Pattern sf_dashPattern = Pattern.compile("(?:&#8211;|\\u2013|&#8212;|\\u2014)");
  private static final Pattern sf_singleQuotePattern = Pattern.compile("(?:&apos;|&#x0027;|&#39;|`|&#x0060;|&#96;|&#8216;|\\u2018|&#8217;|\\u2019|&#8217;|\\u201a|\\u2032)");
  private static final Pattern sf_doubleQuotePattern = Pattern.compile("(?:&#8220;|\\u201c|&#8221;|\\u201d|&#8222;|\\u201e|\\u2033)");


  /**
   * Standardize space, dash and quotes
   * @param text string to standardize
   * @return cleaned-up string
   */
  public static String standardizeString(String text) {

    // replace non-breaking spaces with a real space
    text = sf_nbspPattern.matcher(text).replaceAll(" ");

    // replace these dashes with plain dashes
    text = sf_dashPattern.matcher(text).replaceAll("-");

    // replace single smart quotes, backticks and primes with plain single quotes
    text = sf_singleQuotePattern.matcher(text).replaceAll("'");

    // replace double smart quotes and double primes with plain double quotes
    text = sf_doubleQuotePattern.matcher(text).replaceAll("\"");
    return text;
  }


  /**
   * Simple-minded replacement of raw Greek letters with their spelled-out names
   * @param text input text
   * @return fixed text
   */
  public static String fixGreek(String text) {
    return text
        .replaceAll("\\u03b1", "alpha") // &#945; == lower-case alpha
        .replaceAll("\\u0391", "alpha") // &#913; == upper-case Alpha
        .replaceAll("\\u03b2", "beta") // &#946; == lower-case beta
        .replaceAll("\\u0392", "beta") // &#914; = upper-case Beta
        .replaceAll("\\u03d0", "beta") // &#976; = set symb beta
        .replaceAll("\\u03b3", "gamma") // &#947; = lower-case gamma
        .replaceAll("\\u0393", "gamma") // &#915; = upper-case Gamma
        .replaceAll("\\u03b4", "delta") // &#948; = lower-case delta
        .replaceAll("\\u0394", "delta") // &#916; = upper-case Delta
        .replaceAll("\\u03b5", "epsilon") // &#949; = lower-case epsilon
        .replaceAll("\\u0395", "epsilon");
  }


  /**
   * Convert the incoming string by representing messed-up Unicode characters with a similar-ish ASCII string
   * @param text the string to escape
   * @return the escaped version of the string
   */
  public static String cleanup(String text) {
    if (text != null) {
      text = standardizeString(text);

      // replace &#38; with &
      text = text.replaceAll("&#38;", "&")
          // Unicode control character 02 is treated as a dash
          .replaceAll("\\u0002", "-")

          .replaceAll("&#8804;", "&le;") // less than or equal to
          .replaceAll("&#8805;", "&ge;") // greater than or equal to
          .replaceAll("&#8800;", "!=") // not equal to
          .replaceAll("\\u2260", "!=") // not equal to
          .replaceAll("\\xB0", "&deg;") // &deg; == degree
          .replaceAll("\\u2044", "/") // fraction slash
          .replaceAll("\\u2215", "/") // division slash
          .replaceAll("\\xC3", "") // c3
          .replaceAll("\\xA2", "") // a2
          .replaceAll("\\xE2", "") // e2
          .replaceAll("\\xBF", "") // inv ?
          .replaceAll("\\u201A", "") // low9quote, Unicode 8218 82 UTF-8 e2 80 9a
          .replaceAll("\\xAC", "") // not sign
          .replaceAll("\\u20AC", "") // euro
          .replaceAll("\\u0153", ""); // latin small ligature oe, unicode U+0153 &#x0153; &oelig
      text = fixGreek(text);
      return StringUtils.strip(text);
    }

    return null;
  }


  /**
   * Check to see if the current reader is on the start of a named element
   * @param reader XML reader
   * @param name element name to check
   * @return <code>true</code> if current element has the given name
   */
  public static boolean isStart(XMLStreamReader reader, String name) {
    return reader.getEventType() == XMLStreamConstants.START_ELEMENT &&
        reader.getLocalName().equalsIgnoreCase(name);
  }

  /**
   * Check to see if the current reader is on the end of a named element
   * @param reader XML reader
   * @param name element name to check
   * @return <code>true</code> if current element has the given name
   */
  public static boolean isEnd(XMLStreamReader reader, String name) {
    return reader.getEventType() == XMLStreamConstants.END_ELEMENT &&
        reader.getLocalName().equalsIgnoreCase(name);
  }

  public static void closeQuietly(XMLStreamReader reader) {
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (XMLStreamException ex) {
      sf_logger.error("Error closing XML stream", ex);
    }
  }

  public static void closeQuietly(XMLEventReader reader) {
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (XMLStreamException ex) {
      sf_logger.error("Error closing XML stream", ex);
    }
  }
}
