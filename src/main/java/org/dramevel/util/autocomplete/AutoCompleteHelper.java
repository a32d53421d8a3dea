/*
 * Builds and queries a Lucene index of words for prefix autocompletion. Each word becomes one
 * document holding the word, one field per prefix length, and a frequency taken from the main
 * index through a shared, lazily opened static reader. createAutocompleteIndex fills the index
 * from a one-word-per-line file via PlainTextDictionary. The suggest methods then look up the
 * prefix field that matches the typed length. Every write reopens the instance searcher so later
 * queries see the change.
 */
package org.dramevel.util.autocomplete;

import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.search.spell.SuggestWordQueue;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.util.LuceneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteHelper {
  /**
   * Root folder for all autocomplete data; per-type indexes and data files sit below it, named by
   * the type's short name or "All".
   */
  private static final File sf_autoCompleteDirectory = Global.getPropertiesEvaluator().getFileProperty("autoComplete.dir");
  private static final Logger sf_logger = LoggerFactory.getLogger(AutoCompleteHelper.class);
  /**
   * Static, so every instance shares one reader on the default index; it is used only to compute
   * frequencies while documents are built.
   */
  private static IndexReader m_indexReader;
  private static final int sf_minLength = 3;
  private static final String sf_word = "word";
  private static final Sort sf_wordSort = new Sort(new SortField(sf_word, SortField.STRING));
  private static final String sf_start = "start";
  private static final String sf_freq = "freq";
  private static final String sf_all = "All";
  /**
   * Prefix fields are written only up to this length, so a typed prefix longer than 15 characters
   * queries a field no document has and finds nothing.
   */
  private static final int sf_maxStart = 15;

  private Directory m_autoCompleteIndex;
  private IndexSearcher m_autoCompleteSearcher;


  public AutoCompleteHelper(File dictionaryPath) throws PgkbException {
    try {
      m_autoCompleteIndex = FSDirectory.open(dictionaryPath);
      // An empty index is created when none exists, because the IndexSearcher below cannot open a
      // directory that holds no index.
      if (!IndexReader.indexExists(m_autoCompleteIndex)) {
        // need to initialize the auto complete index
        IndexWriter writer = LuceneUtils.createIndexWriter(m_autoCompleteIndex, null,
            IndexWriterConfig.OpenMode.CREATE, 8);
        writer.close();
      }
      m_autoCompleteSearcher = new IndexSearcher(m_autoCompleteIndex);

    } catch (IOException ex) {
      throw new PgkbException("Error initializing AutoCompleteHelper", ex);
    }
  }


  public static File getAutoCompleteIndexDirectory(@Nullable ObjectType type) {
    if (type == null) {
      return new File(sf_autoCompleteDirectory, sf_all);
    }
    return new File(sf_autoCompleteDirectory, type.getShortName());
  }

  public static File getAutoCompleteDataFile(ObjectType type) {
    if (type == null) {
      return new File(sf_autoCompleteDirectory, sf_all + ".txt");
    }
    return new File(sf_autoCompleteDirectory, type.getShortName() + ".txt");
  }

  /**
   * Opened read-only on first call and kept until close() clears it.
   */
  private static IndexReader getIndexReader() throws PgkbException {
    if (m_indexReader == null) {
      try {
        m_indexReader = IndexReader.open(FSDirectory.open(LuceneUtils.getDefaultIndexDirectory()), true);
      } catch (IOException ex) {
        throw new PgkbException("Error open lucene index.");
      }
    }
    return m_indexReader;
  }


  public String[] suggestByAlpha(String word, int numHits) throws PgkbException {
    try {
      // The field name carries the prefix length. Typing "asp" queries field start3 for the exact
      // value "asp", matching every word whose first three stored characters are that value.
      TermQuery query = new TermQuery(new Term(sf_start + word.length(), word));
      TopFieldDocs docs = m_autoCompleteSearcher.search(query, null, numHits, sf_wordSort);
      ScoreDoc[] hits = docs.scoreDocs;

      int stop = Math.min(numHits, hits.length);

      // Returns null rather than an empty array when nothing matches.
      if (stop <= 0) {
        return null;
      } else {
        List<String> sugList = Lists.newArrayList();
        for (int i = 0; i < stop; i++) {
          sugList.add(m_autoCompleteSearcher.doc(hits[i].doc).get(sf_word));
        }
        String[] list = new String[sugList.size()];
        for (int i = sugList.size() - 1; i >= 0; i--) {
          list[i] = sugList.get(i);
        }
        return list;
      }
    } catch (IOException ex) {
      throw new PgkbException("Error finding suggestions", ex);
    }
  }


  /**
   * Ranks matches by the freq stored with each word, not alphabetically, and returns at most
   * numHits distinct words, most frequent first.
   */
  public String[] suggestByPopularity(String word, int numHits) throws PgkbException {
    TermQuery query = new TermQuery(new Term(sf_start + word.length(), word));
    SuggestWordQueue sugQueue;
    Set<String> sugSet = new HashSet<>(numHits);
    try {
      // Ten times numHits candidates are fetched so that enough distinct words remain after
      // duplicates are dropped.
      TopDocs docs = m_autoCompleteSearcher.search(query, null, numHits * 10);
      ScoreDoc[] hits = docs.scoreDocs;

      sugQueue = new SuggestWordQueue(numHits);
      for (ScoreDoc hit : hits) {
        SuggestWord sugWord = new SuggestWord();
        sugWord.string = m_autoCompleteSearcher.doc(hit.doc).get(sf_word);
        sugWord.freq = Integer.parseInt(m_autoCompleteSearcher.doc(hit.doc).get(sf_freq));
        // A word seen before is skipped, so each string enters the bounded queue once; the queue
        // keeps only the numHits best entries.
        if (!sugSet.contains(sugWord.string)) {
          sugQueue.insertWithOverflow(sugWord);
          sugSet.add(sugWord.string);
        }
      }
    } catch (IOException ex) {
      throw new PgkbException("Error searching index.", ex);
    }
    // Pops come out lowest ranked first, so the array is filled from the end. With numHits 3 and
    // freqs 5, 9 and 2, the pops 2, 5, 9 land in slots 2, 1, 0, giving 9, 5, 2.
    String[] list = new String[sugQueue.size()];
    for (int i = sugQueue.size() - 1; i >= 0; i--) {
      SuggestWord sugWord = sugQueue.pop();
      list[i] = sugWord.string;
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug(sugWord.string + " - " + sugWord.freq);
      }
    }
    return list;
  }


  /**
   * Also closes the shared static reader and nulls it, so any later frequency lookup opens a new
   * one.
   */
  public void close() throws IOException {
    if (m_autoCompleteSearcher != null) {
      m_autoCompleteSearcher.close();
    }
    if (m_indexReader != null) {
      m_indexReader.close();
      // shared reader is reopened on next use
      m_indexReader = null;
    }
  }


  /**
   * OpenMode.CREATE replaces the existing index with an empty one. The searcher is then reopened,
   * since the old one still shows the old documents.
   */
  public void clearIndex() throws IOException {
    IndexWriter writer = LuceneUtils.createIndexWriter(m_autoCompleteIndex, null, IndexWriterConfig.OpenMode.CREATE, 8);
    writer.close();
    m_autoCompleteSearcher.close();
    m_autoCompleteSearcher = new IndexSearcher(m_autoCompleteIndex);
  }


  /**
   * Checks the searcher opened at the last refresh, not documents added through a writer that has
   * not yet been reopened.
   */
  public boolean exist(String word) throws IOException {
    return m_autoCompleteSearcher.docFreq(new Term(sf_word, word)) > 0;
  }


  public void createAutocompleteIndex(File file) throws PgkbException {
    createAutocompleteIndex(file, 10);
  }


  /**
   * ramMB sets the writer's buffer size. CREATE_OR_APPEND keeps words already indexed and adds
   * only new ones.
   */
  public void createAutocompleteIndex(File file, int ramMB) throws PgkbException {
    try {
      PlainTextDictionary dictionary = new PlainTextDictionary(file);
      IndexWriter writer = LuceneUtils.createIndexWriter(m_autoCompleteIndex, new WhitespaceAnalyzer(LuceneUtils.LUCENE_VERSION),
          IndexWriterConfig.OpenMode.CREATE_OR_APPEND, ramMB);
      try {
      @SuppressWarnings("unchecked")
      Iterator<String> iter = dictionary.getWordsIterator();
      while (iter.hasNext()) {
        String word = iter.next();
        int len = word.length();
        // Words under three characters are not indexed.
        if (len < sf_minLength) {
          continue;
        }
        // Words already in the index are skipped, so running again on the same file adds nothing
        // twice.
        if (exist(word)) {
          continue;
        }
        Document doc = createDocument(word);
        writer.addDocument(doc);
      }
      writer.optimize();
      writer.commit();
      } finally {
        writer.close();
      }
      // The searcher is swapped only after the writer has committed and closed, so the new one
      // sees the added words.
      m_autoCompleteSearcher.close();
      m_autoCompleteSearcher = new IndexSearcher(m_autoCompleteIndex);

    } catch (IOException ex) {
      throw new PgkbException("Error creating autcomplete index", ex);
    }
  }


  private static Document createDocument(String text) throws PgkbException {
    Document doc = new Document();
    doc.add(new Field(sf_word, text, Field.Store.YES, Field.Index.NOT_ANALYZED));
    addStarts(text, doc);
    addFreq(text, doc);
    return doc;
  }

  /**
   * For "Aspirin" this adds start1 "a" through start7 "aspirin", lowercased. Any word longer than
   * 15 characters gets prefixes only up to start15.
   */
  private static void addStarts(String text, Document doc) {
    int len = Math.min(sf_maxStart, text.length());
    for (int i = 1; i <= len; i++) {
      String key = sf_start + i;
      String value = text.substring(0, i);
      doc.add(new Field(key, value.toLowerCase(),
          Field.Store.YES, Field.Index.NOT_ANALYZED));
    }
  }

  /**
   * Add freq field to doc
   */
  private static void addFreq(String text, Document doc) throws PgkbException {
    String field = "Related_untokenized";
    Term term = new Term(field, text.toLowerCase());
    try {
      // The frequency is the number of documents in the main index whose Related_untokenized field
      // holds the lowercased word exactly.
      int freq = getIndexReader().docFreq(term);
      doc.add(new Field(sf_freq, String.valueOf(freq), Field.Store.YES, Field.Index.NOT_ANALYZED));
    } catch (IOException ex) {
      throw new PgkbException("Error searching index.", ex);
    }
  }

}
