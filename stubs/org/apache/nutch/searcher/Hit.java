package org.apache.nutch.searcher;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.Hit} (Nutch 1.x is not served by any
 * registry): one search result, naming a document of the index searched by {@link NutchBean}.
 */
public class Hit {

  private final int m_docId;

  Hit(int docId) {
    m_docId = docId;
  }

  int getDocId() {
    return m_docId;
  }
}
