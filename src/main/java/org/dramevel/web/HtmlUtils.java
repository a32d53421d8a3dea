package org.dramevel.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding helpers for building links and reading them back (UTF-8,
 * {@code application/x-www-form-urlencoded}).
 */
public class HtmlUtils {
  private static final String sf_encoding = "UTF-8";

  private HtmlUtils() {
  }

  /**
   * Encodes text for use as a URL parameter value, e.g. "/a?b=1" becomes "%2Fa%3Fb%3D1".
   *
   * @return the encoded text, or null for null
   */
  public static String urlEncode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLEncoder.encode(text, sf_encoding);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Decodes a URL parameter value encoded by {@link #urlEncode}. Text that is not validly encoded
   * (e.g. a stray '%') is returned unchanged.
   *
   * @return the decoded text, or null for null
   */
  public static String urlDecode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return URLDecoder.decode(text, sf_encoding);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    } catch (IllegalArgumentException ex) {
      return text;
    }
  }
}
