package org.dramevel.api;

import java.io.Reader;
import java.io.Writer;

import org.dramevel.exception.PgkbException;

/**
 * Interface for any object containing a sequence.
 * 
 *
 */
public interface Sequence {

  /**
   * Gets a {@link Reader} that can be used to read the sequence content.
   * Be sure to close this reader when you are done using it.
   *
   * @return a {@link Reader} for fetching the sequence
   * @throws PgkbException
   */
  Reader getSequenceReader() throws PgkbException;

  /**
   * This holds the whole sequence in one String; getSequenceReader streams it instead.
   */
  String getSequenceString() throws PgkbException;

  /**
   * This is a long, so lengths past Integer.MAX_VALUE fit.
   */
  long getSequenceLength() throws PgkbException;

  /**
   * Creates a {@link Writer} that can be used to write the sequence content.
   *
   * @return a {@link Writer} for writing the sequence
   * @throws PgkbException
   */
  Writer getSequenceWriter() throws PgkbException;

  void setSequenceString(String newSequence) throws PgkbException;

}
