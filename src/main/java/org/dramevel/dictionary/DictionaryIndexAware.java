package org.dramevel.dictionary;

import de.schlichtherle.io.File;

import org.apache.lucene.index.IndexWriter;
import org.dramevel.exception.PgkbException;

/**
 * This defines a way for dramevel objects to be converted into a Lucene Document, so each type
 * of object knows how best to represent it in the index.
 */
public interface DictionaryIndexAware {

  /**
   * Write an object into the index.
   *
   * @param indexDir directory to write the index to
   * @param writer the IndexWriter
   * @throws PgkbException if writing to the index fails
   */
  void writeToIndex(File indexDir, IndexWriter writer) throws PgkbException;
}
