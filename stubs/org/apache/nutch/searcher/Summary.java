package org.apache.nutch.searcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.nutch.html.Entities;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.Summary} (Nutch 1.x is not served by any
 * registry): the excerpt of a hit's text shown under its title, made of plain text, highlighted
 * query words and ellipses where text was left out. Only the members the project calls are here.
 */
public class Summary {

  private final List<String[]> m_fragments = new ArrayList<String[]>();

  Summary() {
  }

  void addText(String text) {
    m_fragments.add(new String[] {"text", text});
  }

  void addHighlight(String text) {
    m_fragments.add(new String[] {"highlight", text});
  }

  void addEllipsis() {
    m_fragments.add(new String[] {"ellipsis", " ... "});
  }

  /**
   * Writes the summary as HTML. Highlighted words are wrapped in
   * {@code <span class="highlight">} and left-out text is shown as
   * {@code <span class="ellipsis"> ... </span>}.
   *
   * @param encode true to encode the text as HTML entities
   * @return HTML text, empty for an empty summary
   */
  public String toHtml(boolean encode) {
    StringBuilder buf = new StringBuilder();
    for (String[] fragment : m_fragments) {
      String text = encode ? Entities.encode(fragment[1]) : fragment[1];
      if ("text".equals(fragment[0])) {
        buf.append(text);
      } else {
        buf.append("<span class=\"").append(fragment[0]).append("\">").append(text).append("</span>");
      }
    }
    return buf.toString();
  }
}
