package org.apache.nutch.html;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.html.Entities} (Nutch 1.x is not served by any
 * registry): encodes text for safe output in HTML. Only the members the project calls are here.
 */
public class Entities {

  private Entities() {
  }

  /**
   * Encodes the HTML special characters and every character outside ASCII as entities. For
   * example, {@code a<b & "c"} becomes {@code a&lt;b &amp; &quot;c&quot;}.
   *
   * @param text text to encode, may be null
   * @return encoded text, or null for null
   */
  public static String encode(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          buf.append("&amp;");
          break;
        case '<':
          buf.append("&lt;");
          break;
        case '>':
          buf.append("&gt;");
          break;
        case '"':
          buf.append("&quot;");
          break;
        default:
          if (c > 127) {
            buf.append("&#").append((int)c).append(';');
          } else {
            buf.append(c);
          }
      }
    }
    return buf.toString();
  }
}
