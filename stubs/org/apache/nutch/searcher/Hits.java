package org.apache.nutch.searcher;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.Hits} (Nutch 1.x is not served by any
 * registry): the results of one search, best first. Only the members the project calls are here.
 */
public class Hits {

  private final long m_total;
  private final Hit[] m_hits;

  Hits(long total, Hit[] hits) {
    m_total = total;
    m_hits = hits;
  }

  /**
   * Gets the number of documents that matched the query.
   *
   * @return total matches
   */
  public long getTotal() {
    return m_total;
  }

  /**
   * Gets the number of hits held here.
   *
   * @return number of hits
   */
  public int getLength() {
    return m_hits.length;
  }

  /**
   * Gets a run of hits.
   *
   * @param start index of the first hit
   * @param length number of hits
   * @return the hits from start, length of them
   */
  public Hit[] getHits(int start, int length) {
    Hit[] result = new Hit[length];
    System.arraycopy(m_hits, start, result, 0, length);
    return result;
  }
}
