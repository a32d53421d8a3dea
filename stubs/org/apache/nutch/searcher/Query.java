package org.apache.nutch.searcher;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.util.Version;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.Query} (Nutch 1.x is not served by any
 * registry): a user's query, parsed into a Lucene query over the {@code content} and {@code title}
 * fields of the index. Only the members the project calls are here.
 */
public class Query {

  private static final String[] sf_fields = {"content", "title"};

  private final org.apache.lucene.search.Query m_luceneQuery;

  private Query(org.apache.lucene.search.Query luceneQuery) {
    m_luceneQuery = luceneQuery;
  }

  /**
   * Parses a query in the usual search box syntax (words, quoted phrases, {@code +} and
   * {@code -}).
   *
   * @param queryString text the user typed
   * @param conf Nutch configuration
   * @return parsed query
   * @throws IOException if the text can't be parsed
   */
  public static Query parse(String queryString, Configuration conf) throws IOException {
    MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36, sf_fields,
        new StandardAnalyzer(Version.LUCENE_36));
    try {
      return new Query(parser.parse(queryString));
    } catch (ParseException ex) {
      throw new IOException("Can't parse query " + queryString, ex);
    }
  }

  org.apache.lucene.search.Query getLuceneQuery() {
    return m_luceneQuery;
  }

  @Override
  public String toString() {
    return m_luceneQuery.toString();
  }
}
