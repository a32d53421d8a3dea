package org.apache.nutch.searcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.searcher.NutchBean} (Nutch 1.x is not served by any
 * registry). It searches the Lucene index in the directory named by the {@code searcher.dir}
 * setting (its {@code index} subdirectory when there is one); documents hold the stored fields
 * {@code url}, {@code title} and {@code content}. Only the members the project calls are here.
 */
public class NutchBean {

  /** Words shown on each side of a matched word in a summary. */
  private static final int sf_summaryContext = 10;
  /** Most matched words that start a summary fragment. */
  private static final int sf_summaryMaxFragments = 3;
  private static final Pattern sf_wordPattern = Pattern.compile("\\w+");

  private final IndexReader m_reader;
  private final IndexSearcher m_searcher;

  /**
   * Opens the index named by the configuration.
   *
   * @param conf Nutch configuration
   * @throws IOException if the index can't be opened
   */
  public NutchBean(Configuration conf) throws IOException {
    File dir = new File(conf.get("searcher.dir", "crawl"));
    File indexDir = new File(dir, "index");
    m_reader = IndexReader.open(FSDirectory.open(indexDir.isDirectory() ? indexDir : dir));
    m_searcher = new IndexSearcher(m_reader);
  }

  /**
   * Finds every document matching the query, best first.
   *
   * @param query parsed query
   * @return the hits
   * @throws IOException if the index can't be read
   */
  public Hits search(Query query) throws IOException {
    TopDocs topDocs = m_searcher.search(query.getLuceneQuery(), Math.max(1, m_reader.maxDoc()));
    Hit[] hits = new Hit[topDocs.scoreDocs.length];
    for (int i = 0; i < hits.length; i++) {
      ScoreDoc scoreDoc = topDocs.scoreDocs[i];
      hits[i] = new Hit(scoreDoc.doc);
    }
    return new Hits(topDocs.totalHits, hits);
  }

  /**
   * Reads the stored fields of each hit.
   *
   * @param hits hits to read
   * @return details in the order of the hits
   * @throws IOException if the index can't be read
   */
  public HitDetails[] getDetails(Hit[] hits) throws IOException {
    HitDetails[] details = new HitDetails[hits.length];
    for (int i = 0; i < hits.length; i++) {
      Document doc = m_searcher.doc(hits[i].getDocId());
      Map<String, String> fields = new HashMap<String, String>();
      for (Fieldable field : doc.getFields()) {
        if (!fields.containsKey(field.name())) {
          fields.put(field.name(), field.stringValue());
        }
      }
      details[i] = new HitDetails(fields);
    }
    return details;
  }

  /**
   * Makes the summary of each hit from its stored {@code content}: the text around the first
   * words that match the query, with those words highlighted, or the start of the text when no
   * word matches.
   *
   * @param details details of the hits
   * @param query the query searched for
   * @return summaries in the order of the details
   * @throws IOException if the index can't be read
   */
  public Summary[] getSummary(HitDetails[] details, Query query) throws IOException {
    Set<Term> terms = new HashSet<Term>();
    query.getLuceneQuery().rewrite(m_reader).extractTerms(terms);
    Set<String> words = new HashSet<String>();
    for (Term term : terms) {
      words.add(term.text().toLowerCase());
    }
    Summary[] summaries = new Summary[details.length];
    for (int i = 0; i < details.length; i++) {
      String content = details[i].getValue("content");
      summaries[i] = makeSummary(content == null ? "" : content, words);
    }
    return summaries;
  }

  private Summary makeSummary(String content, Set<String> words) {
    // word start and end offsets, and whether each word is a query word
    List<int[]> tokens = new ArrayList<int[]>();
    Matcher matcher = sf_wordPattern.matcher(content);
    while (matcher.find()) {
      int hit = words.contains(matcher.group().toLowerCase()) ? 1 : 0;
      tokens.add(new int[] {matcher.start(), matcher.end(), hit});
    }
    // the token ranges to show, merged where they overlap
    List<int[]> ranges = new ArrayList<int[]>();
    for (int t = 0; t < tokens.size() && ranges.size() < sf_summaryMaxFragments; t++) {
      if (tokens.get(t)[2] == 1) {
        int from = Math.max(0, t - sf_summaryContext);
        int to = Math.min(tokens.size() - 1, t + sf_summaryContext);
        if (!ranges.isEmpty() && ranges.get(ranges.size() - 1)[1] >= from - 1) {
          ranges.get(ranges.size() - 1)[1] = to;
        } else {
          ranges.add(new int[] {from, to});
        }
      }
    }
    if (ranges.isEmpty() && !tokens.isEmpty()) {
      ranges.add(new int[] {0, Math.min(tokens.size() - 1, 2 * sf_summaryContext)});
    }

    Summary summary = new Summary();
    for (int[] range : ranges) {
      if (range[0] > 0) {
        summary.addEllipsis();
      }
      int pos = tokens.get(range[0])[0];
      for (int t = range[0]; t <= range[1]; t++) {
        int[] token = tokens.get(t);
        if (token[2] == 1) {
          summary.addText(content.substring(pos, token[0]));
          summary.addHighlight(content.substring(token[0], token[1]));
          pos = token[1];
        }
      }
      summary.addText(content.substring(pos, tokens.get(range[1])[1]));
    }
    if (!ranges.isEmpty() && ranges.get(ranges.size() - 1)[1] < tokens.size() - 1) {
      summary.addEllipsis();
    }
    return summary;
  }

  /**
   * Closes the index.
   *
   * @throws IOException if the index can't be closed
   */
  public void close() throws IOException {
    m_searcher.close();
    m_reader.close();
  }
}
