package org.dramevel.util;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionObject;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.search.PgkbDocumentFactory;
import org.dramevel.search.SnowballAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a set of utility functions related to Lucene.
 *
 */
public class LuceneUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(LuceneUtils.class);
  /**
   * Matches whitespace, then '*', then a digit, and captures from the digit to the end of the
   * line, e.g. "CYP2D6 *4".
   */
  private static final Pattern sf_starAllelePattern1 = Pattern.compile("\\s\\*(\\d+.*)");
  private static final Pattern sf_starAllelePattern2 = Pattern.compile("/\\*(\\d+.*)");
  /**
   * One version is shared by the query parser and the writer config, so parsing and indexing
   * follow the same Lucene behaviour.
   */
  public static final Version LUCENE_VERSION = Version.LUCENE_CURRENT;


  /**
   * Private constructor.
   */
  private LuceneUtils() {
  }

    
  /**
   * Gets the default directory containing the Lucene indexes.
   */
  public static File getDefaultIndexDirectory() {
    String path = Global.getProperty("lucene.index.dir");
    // A missing or blank property is a configuration error, so this throws an unchecked
    // IllegalStateException rather than PgkbException. The returned File is not checked for
    // existence here.
    if (StringUtils.isBlank(path)) {
      throw new IllegalStateException("lucene.index.dir is not defined");
    }
    return new File(path);
  }

  /**
   * Gets the default ClinPGx index directory.
   */
  public static File getDefaultClinpgxDirectory() {
    String path = Global.getProperty("clinpgx.index.dir");
    if (StringUtils.isBlank(path)) {
      throw new IllegalStateException("clinpgx.index.dir is not defined");
    }
    return new File(path);
  }

  /**
   * Opens the default index directory.
   */
  public static FSDirectory openDefaultIndexDirectory() throws PgkbException {
    File indexDir = getDefaultIndexDirectory();
    // The checks run in this order so each failure gets its own message. An existing but empty
    // directory is refused rather than opened.
    if (!indexDir.exists()) {
      throw new PgkbException("'"+ indexDir +"' does not exist");
    }
    if (!indexDir.isDirectory()) {
      throw new PgkbException("'"+ indexDir +"' is not a directory");
    }
    if (indexDir.listFiles() == null || indexDir.listFiles().length == 0) {
      throw new PgkbException("'" + indexDir + "' does not contain index files");
    }
    
    try {
      return FSDirectory.open(indexDir);
    }
    catch (IOException ex) {
      throw new PgkbException("I/O Error opening index location", ex);
    }
  }


  /**
   * Closes an IndexReader and IndexSearcher without error.
   */
  public static void closeQuietly(IndexReader reader, IndexSearcher searcher) {
    // Either argument may be null. The searcher is closed before the reader.
    if (searcher != null) {
      try {
        searcher.close();
      }
      catch (IOException ex) {
        sf_logger.warn("Error closing searcher", ex);
      }
    }
    if (reader != null) {
      try {
        reader.close();
      }
      catch (IOException ex) {
        sf_logger.warn("Error closing reader", ex);
      }
    }
  }


  /**
   * Closes an IndexWriter without error.
   */
  public static void closeQuietly(IndexWriter writer) {
    if (writer != null) {
      try {
        writer.close();
      }
      catch (IOException ex) {
        sf_logger.warn("Error closing index writer");
      }
    }
  }
  

  /**
   * Gets a list of {@link LuceneAccessionIdentifier} objects from the query
   * results.
   */
  public static List<LuceneAccessionIdentifier> getResultList(IndexSearcher searcher, ScoreDoc[] hits) throws PgkbException {
    List<LuceneAccessionIdentifier> results = new ArrayList<>();
    parseResults(searcher, hits, 0, hits.length, results);
    return results;
  }
  /**
   * Gets a list of {@link LuceneAccessionIdentifier} objects from the query
   * results.
   */
  public static List<LuceneAccessionIdentifier> getResultList(IndexSearcher searcher, ScoreDoc[] hits, int startIndex, int stopIndex) throws PgkbException {
    List<LuceneAccessionIdentifier> results = new ArrayList<>();
    parseResults(searcher, hits, startIndex, stopIndex, results);
    return results;
  }


  /**
   * Gets a set of {@link LuceneAccessionIdentifier} objects from the query
   * results.
   */
  public static SortedSet<LuceneAccessionIdentifier> getResultSet(IndexSearcher searcher, ScoreDoc[] hits) throws PgkbException {
    // TreeSet uses the natural ordering of LuceneAccessionIdentifier, so hits that compare equal
    // are kept only once and score order is lost.
    SortedSet<LuceneAccessionIdentifier> results = new TreeSet<>();
    parseResults(searcher, hits, 0, hits.length, results);
    return results;
  }


  /**
   * Parses the query results.
   */
  private static void parseResults(IndexSearcher searcher, ScoreDoc[] hits, int startIndex, int stopIndex, Collection<LuceneAccessionIdentifier> results)
      throws PgkbException {
    // Out-of-range bounds are clamped rather than rejected. If startIndex >= stopIndex after
    // clamping, nothing is added, e.g. start 5 and stop 3 give an empty result.
    if (startIndex < 0) {
      startIndex = 0;
    }
    if (stopIndex > hits.length) {
      stopIndex = hits.length;
    }
    try {
      for (int x = startIndex; x < stopIndex; x ++) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(searcher.doc(hits[x].doc));
        accId.setScore(hits[x].score);
        results.add(accId);
      }
    }
    catch (CorruptIndexException ex) {
      throw new PgkbException("Error searching", ex);
    }
    catch (IOException ex) {
      throw new PgkbException("Error searching", ex);
    }
  }


  /**
   * Adds a stored, non-analyzed field to the Document.
   */
  public static void addLuceneField(Document doc, String key, String value) {
    Field field = new Field(key, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
    doc.add(field);
  }


  /**
   * Compresses and adds a field, but does not index it.
   */
  public static void addCompressedField(Document doc, String key, String value) {
    // The field is stored but not indexed, so it cannot be searched. Readers get compressed bytes
    // back and must decompress them with CompressionTools.
    doc.add(new Field(key, CompressionTools.compressString(value, Deflater.BEST_SPEED), Field.Store.YES));
  }
  
  
  /**
   * Adds an analyzed and stored field to the document.
   */
  public static void addLuceneAnalyzedField(Document doc, String key, String value) {
    Field field = new Field(key, value, Field.Store.YES, Field.Index.ANALYZED);
    doc.add(field);
  }
  
  
  /**
   * Creates a query where the passed string is a Snowball analyzed flag.
   */
  public static Query snowballFlagQuery(String flag) throws PgkbException {
    // The flag is used as both field and term, e.g. "foo" becomes the query "foo:foo".
    return snowballValueQuery(flag, flag);
  }

  
  /**
   * Creates a query where the key-value pair is analyzed with the Snowball
   * analyzer.
   */
  public static Query snowballValueQuery(String key, String value) throws PgkbException {
    try {
      StringBuilder queryBuilder = new StringBuilder();
      // Key and value are joined without escaping. Any term in value that has no field of its own
      // falls back to "nameTokened", e.g. key "k" with value "a b" searches k:a and nameTokened:b.
      queryBuilder.append(key)
          .append(":")
          .append(value);
      return new QueryParser(LUCENE_VERSION, "nameTokened", new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS_SET)).parse(queryBuilder.toString());
    }
    catch (Exception ex) {
      throw new PgkbException("Error parsing query", ex);
    }
  }


  /**
   * Creates an Index Writer object.
   *
   * @param indexDir Directory containing the index files.
   * @param analyzer Lucene analyzer.
   */
  public static IndexWriter createIndexWriter(File indexDir, @Nullable Analyzer analyzer, IndexWriterConfig.OpenMode openMode, int ramBufferSizeMB) throws IOException {
    return createIndexWriter(FSDirectory.open(indexDir), analyzer, openMode, ramBufferSizeMB);
  }

  /**
   * Creates an Index Writer object.
   *
   * @param indexDir Directory containing the index files.
   * @param analyzer Lucene analyzer.
   * @param openMode OpenMode enum value of how the index writer should handle existing files
   * @param ramBufferSizeMB Buffer size in megabytes
   */
  public static IndexWriter createIndexWriter(Directory indexDir, @Nullable Analyzer analyzer, IndexWriterConfig.OpenMode openMode, int ramBufferSizeMB) throws IOException {
    // Analyzer may be null, as updateIndex passes. ramBufferSizeMB is in megabytes, so 256 means
    // 256 MB are buffered before flushing.
    IndexWriterConfig config = new IndexWriterConfig(LUCENE_VERSION, analyzer);
    config.setOpenMode(openMode);
    config.setRAMBufferSizeMB(ramBufferSizeMB);
    return new IndexWriter(indexDir, config);
  }

  /**
   * Updates a single document in the DrameVel Lucene index.
   */
  public static boolean updateIndex(AccessionObject accObj) throws PgkbException {
    IndexWriter indexWriter = null;
    PgkbDocumentFactory documentFactory = null;
    Directory indexDir = null;
    try {
      indexDir = openDefaultIndexDirectory();
      // A locked index makes this return false at once instead of waiting for the lock.
      if (IndexWriter.isLocked(indexDir)) {
        return false;
      }
      indexWriter = createIndexWriter(indexDir, null, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, 256);
      documentFactory = new PgkbDocumentFactory();
      updateIndex(indexWriter, documentFactory, accObj);
      indexWriter.close();
      indexWriter = null;
      return true;
    }
    catch (IOException ex) {
      throw new PgkbException("Error updating index", ex);
    }
    finally {
      closeQuietly(indexWriter);
      if (documentFactory != null) {
        documentFactory.shutdown();
      }
      if (indexDir != null) {
        try {
          indexDir.close();
        }
        catch (IOException ex) {
          sf_logger.warn("Error closing index directory", ex);
        }
      }
    }
  }

  /**
   * Updates a single document in the DrameVel Lucene index.
   * @param indexWriter Lucene IndexWriter object.
   * @param docFactory {@link org.dramevel.search.PgkbDocumentFactory} object used to create the document.
   * @param accObj An accession object to update.
   */
  public static void updateIndex(IndexWriter indexWriter,
      PgkbDocumentFactory docFactory,
      AccessionObject accObj) throws PgkbException {
    
    // getMethod needs a public create overload whose parameter type is exactly the object's
    // implementing class. An overload that takes only a supertype is not found and leads to the
    // NoSuchMethodException message below.
    Class[] argType = { accObj.getObjectType().getImplementingClass() };
    try {
      Method method = PgkbDocumentFactory.class.getMethod("create", argType);
      Document doc = (Document)method.invoke(docFactory,accObj);
      // A null document from the factory is skipped without error.
      if (doc != null) {
        indexWriter.updateDocument(new Term("AccessionId", doc.get("AccessionId")), doc);
      }
    } catch (NoSuchMethodException ex) {
      throw new PgkbException("Don't know how to create document for "+ accObj.getObjectType().getDisplayName(), ex);
    }
    catch (Exception ex) {
      // Exceptions thrown inside create arrive wrapped by reflection and are reported here with
      // that wrapper as the cause.
      throw new PgkbException("Error updating object in index", ex);
    }
  }


  /**
   * Processes a query from the front end so it doesn't give errors in the back
   * end.
   */
  public static String processQuery(String query) throws PgkbException {
    // Null or blank input returns null.
    String processedQuery = StringUtils.trimToNull(query);
    if (processedQuery != null) {
      int startCount = StringUtils.countMatches(processedQuery, "\"");
      // An odd number of double quotes is an error unless there is exactly one, at either end.
      // That quote is balanced at the other end, e.g. "\"abc" becomes "\"abc\"".
      if (startCount > 0 && startCount % 2 > 0) {   // uneven number of quotes
        if (startCount == 1 && (processedQuery.startsWith("\"") || processedQuery.endsWith("\""))) { // throw a single quote on the end
          if (processedQuery.startsWith("\"")) {
            processedQuery = processedQuery + "\"";
          }
          else {
            processedQuery = "\"" + processedQuery;
          }
        }
        else {
          throw new PgkbException("Syntax error: missing close quote ('\"')");
        }
      }

      // escape square brackets
      startCount = StringUtils.countMatches(processedQuery, "[");
      int stopCount = StringUtils.countMatches(processedQuery, "]");
      // Unbalanced brackets are rejected. Balanced ones are all escaped, so Lucene range syntax is
      // never applied.
      if (startCount != stopCount) {
        StringBuilder msgBuilder = new StringBuilder().append("Syntax error: more ");
        if (startCount > stopCount) {
          msgBuilder.append("open square brackets ('[') than close square brackets (']')");
        }
        else {
          msgBuilder.append("closed square brackets (']') than open square brackets ('[')");
        }
        throw new PgkbException(msgBuilder.toString());
      }
      if (startCount > 0) {
        processedQuery = processedQuery.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]");
      }
  
      // escape parentheses
      startCount = StringUtils.countMatches(processedQuery, "(");
      stopCount = StringUtils.countMatches(processedQuery, ")");
      // Parentheses must balance too, and then all are escaped, so they never group clauses.
      if (startCount != stopCount) {
        StringBuilder msgBuilder = new StringBuilder().append("Syntax error: more ");
        if (startCount > stopCount) {
          msgBuilder.append("open parentheses ('(') than close parentheses (')')");
        }
        else {
          msgBuilder.append("closed parentheses (')') than open parentheses ('(')");
        }
        throw new PgkbException(msgBuilder.toString());
      }
      if (startCount > 0) {
        processedQuery = processedQuery.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
      }
      
      // escape star alleles
      Matcher m = sf_starAllelePattern1.matcher(processedQuery);
      // The rebuilt string ends with group(1), so the rest of the line is kept. The escaped form "
      // \*" no longer matches because a backslash now sits between the space and the star, so the
      // loop moves on to the next unescaped allele.
      while (m.find()) {
        processedQuery = processedQuery.substring(0, m.start()) + " \\*" + m.group(1);
        m = sf_starAllelePattern1.matcher(processedQuery);
      }
      m = sf_starAllelePattern2.matcher(processedQuery);
      while (m.find()) {
        processedQuery = processedQuery.substring(0, m.start()) + "/\\*" + m.group(1);
        m = sf_starAllelePattern2.matcher(processedQuery);
      }
  
      // escape exclamation marks
      processedQuery = processedQuery.replaceAll("\\!", "\\\\!");
      
      // escape colons
      if (processedQuery.contains(":")) {
        processedQuery = processedQuery.replaceAll("\\s+\\:", " \\\\:");
        processedQuery = processedQuery.replaceAll("^\\:", "\\\\:");
        processedQuery = processedQuery.replaceAll("(?<!\\\\)\\:\\s+", "\\\\: ");
      }
      
      // Only one trailing ':', '!' or '?' is removed, with the escape added above, if any.
      if (processedQuery.endsWith(":") || processedQuery.endsWith("!") || processedQuery.endsWith("?")) {
        processedQuery = StringUtils.removeEnd(processedQuery.substring(0, processedQuery.length()-1), "\\");
      }
    }
    return processedQuery;
  }
}
