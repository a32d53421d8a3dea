package org.dramevel.search;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.solr.analysis.WordDelimiterFilterFactory;
import org.dramevel.util.LuceneUtils;

/**
 * Analyzer that splits on whitespace and word delimiters, lower cases, optionally removes stop words and
 * applies Snowball stemming.
 */
public final class SnowballAnalyzer extends Analyzer {
  /**
   * Keeps each original token, emits its word parts and also joins them. Numbers are neither split
   * nor joined, and case changes do not split. So "beta-blocker" gives "beta-blocker", "beta",
   * "blocker" and "betablocker", while "CYP2D6" stays whole.
   */
  private static final Map<String, String> sf_wordDelimiterFilterProperties = Maps.newHashMap();

  static {
    sf_wordDelimiterFilterProperties.put("generateWordParts", "1");
    sf_wordDelimiterFilterProperties.put("generateNumberParts", "0");
    sf_wordDelimiterFilterProperties.put("catenateWords", "1");
    sf_wordDelimiterFilterProperties.put("catenateNumbers", "0");
    sf_wordDelimiterFilterProperties.put("catenateAll", "1");
    sf_wordDelimiterFilterProperties.put("splitOnCaseChange", "0");
    sf_wordDelimiterFilterProperties.put("splitOnNumerics", "0");
    sf_wordDelimiterFilterProperties.put("preserveOriginal", "1");
    sf_wordDelimiterFilterProperties.put("stemEnglishPossessive", "0");
  }
  /**
   * Static initializers run in source order, so the map above is filled before init reads it. This
   * one factory is shared by all instances.
   */
  private static final WordDelimiterFilterFactory sf_wordDelimiterFilterFactory = new WordDelimiterFilterFactory();
  static {
    sf_wordDelimiterFilterFactory.init(sf_wordDelimiterFilterProperties);
  }

  private String m_name;
  private Set m_stopSet;

  /**
   * Without stop words, m_stopSet stays null and no StopFilter is added.
   */
  public SnowballAnalyzer(String name) {
    m_name = name;
  }

  /**
   * Builds the named analyzer with the given stop words.
   *
   * @param name the Snowball stemmer name
   * @param stopWords
   */
  public SnowballAnalyzer(String name, Set stopWords) {
    this(name);
    // Copied, so later changes to stopWords do not reach this analyzer.
    m_stopSet = CharArraySet.unmodifiableSet(CharArraySet.copy(stopWords));
  }

  @Override
  public TokenStream tokenStream(String fieldName, Reader reader) {
    // Whitespace tokenizing, then WordDelimiterFilter, then lower casing, maybe stopping, and Snowball stemming
    return generateResult(new WhitespaceTokenizer(reader));
  }

  @Override
  public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
    // reuse the previously built streams, resetting the tokenizer with the new reader
    SavedStreams streams = (SavedStreams) getPreviousTokenStream();
    // The saved chain is kept per thread by Analyzer. Later calls only point its tokenizer at the
    // new reader.
    if (streams == null) {
      streams = new SavedStreams();
      streams.source = new WhitespaceTokenizer(reader);
      streams.result = generateResult(streams.source);
      setPreviousTokenStream(streams);
    } else {
      streams.source.reset(reader);
    }
    return streams.result;
  }

  /**
   * Generates the result token stream.
   * @param baseTokenizer
   * @return
   */
  private TokenStream generateResult(final Tokenizer baseTokenizer) {
    TokenStream result = sf_wordDelimiterFilterFactory.create(baseTokenizer);

    // Lower casing comes before stop filtering and stemming, so both work on lowercase text.
    result = new LowerCaseFilter(result);
    if (m_stopSet != null) {
      result = new StopFilter(StopFilter.getEnablePositionIncrementsVersionDefault(LuceneUtils.LUCENE_VERSION),
          result, m_stopSet);
    }

    // m_name must be a Snowball stemmer name, such as the "English" that PgkbIndexer passes.
    return new SnowballFilter(result, m_name);
  }

  private class SavedStreams {
    Tokenizer source;
    TokenStream result;
  }
}
