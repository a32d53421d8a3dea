package org.dramevel.webapp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Provide some static utilities for displaytags.
 */
public class DisplayTagUtils {

  private DisplayTagUtils() {
    // do nothing
  }


  private final static Pattern sf_aPattern = Pattern.compile("(.*?)<a .+?>(.+?)</a>(.*)");
  private final static Pattern sf_bPattern = Pattern.compile("(.*?)<b>(.+?)</b>(.*)");
  private final static Pattern sf_imgPattern = Pattern.compile("(.*?)<img .*?alt=\"(.+?)\".*?/>(.*)");
  private final static Pattern[] sf_simpleHtmlPatterns = {
      sf_aPattern, sf_bPattern
  };


  /**
   * Strip off Html from string.
   *
   * @param value HTML string
   * @return string without HTML
   */
  public static String stripHtml(String value) {

    // Blank input yields null. Whitespace is collapsed first so that '.' in the patterns, which
    // never matches a newline, can span tags split over lines.
    value = StringUtils.trimToNull(value);

    if (value != null) {

      // reduce all white space down to just single spaces
      // including newlines and tabs
      value = value.replaceAll("\\s+", " ");

      // <br/> => space
      value = value.replaceAll("<br\\s*/>", " ");

      // Each pass removes only the first matching tag, and the loop repeats until none is left. An
      // <a> without attributes is kept, as is a tag with empty content.
      for (Pattern p : sf_simpleHtmlPatterns) {
        Matcher m = p.matcher(value);

        // remove the tags and attributes, keeping the enclosed text
        while (m.matches()) {
          value = m.group(1) + m.group(2) + m.group(3);
          m = p.matcher(value);
        }
      }

      // Only self-closing images with alt text match. 'x <img alt="Up"/> y' becomes 'x Up; y'.
      Matcher m = sf_imgPattern.matcher(value);
      while (m.matches()) {
        // pull the alt text from the image
        value = m.group(1) + m.group(2) + ";" + m.group(3);
        m = sf_imgPattern.matcher(value);
      }
    }

    return value;
  }
}
