package org.dramevel.util;

import java.io.IOException;
import java.io.Reader;

/**
 * This is an implementation of a JavaReader that contains a subset of the characters in the given Reader.
 * If the start index is greater than the stop index, the given Reader must be a ReinitializableReader
 * and a ReverseReader is used internally.
 */
public class SubstringReader extends Reader {
  private Reader m_reader;
  private long m_startIndex;
  private long m_stopIndex;
  private long m_curIndex;
  private boolean m_isReverse;
  private long m_markIndex;

  
  /**
   * Constructor.
   * @param r the java.io.Reader to read
   * @param start the index in the given stream to start reading, inclusive
   * @param stop the index in the given stream to stop reading, exclusive
   * @throws IOException on errors
   */
  public SubstringReader(Reader r, int start, int stop) throws IOException {
    this(r, (long)start, (long)stop); 
  }

  /**
   * Constructor.
   * @param r the java.io.Reader to read
   * @param start the index in the given stream to start reading, inclusive
   * @param stop the index in the given stream to stop reading, exclusive
   * @throws IOException on errors
   */
  public SubstringReader(Reader r, long start, long stop) throws IOException {
    super();

    if (r == null) {
      throw new NullPointerException("Reader is null");
    }
    
    m_startIndex = start;
    m_stopIndex = stop;

    if (m_startIndex <= m_stopIndex) {
      m_reader = r;
      m_reader.skip(m_startIndex);
      m_curIndex = m_startIndex;
      m_isReverse = false;
    } else {
      if (r instanceof ReinitializableReader) {
        m_reader = new ReverseReader((ReinitializableReader)r, m_stopIndex, start - stop);
        m_curIndex = m_stopIndex;
        m_isReverse = true;
      } else {
        throw new IOException("Start index greater than stop index and reader is not reinitializable");
      }
    }
  }

  /**
   * Get whether this Reader is reverse.
   * When the start index is greater than the stop index, the given Reader has to be a ReinitializableReader
   * and, internally, a ReverseReader is used.
   * @return true if this is a reverse reader, false if not
   */
  public boolean isReverse() {
    return m_isReverse;
  }

  
  /**
   * @see java.io.Reader#close()
   */
  @Override
  public void close() throws IOException {
    m_reader.close();
  }

  /**
   * @see java.io.Reader#read(char[], int, int)
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    long readUntil = m_curIndex + len;
    
    if (m_startIndex <= m_stopIndex) {
      if (readUntil > m_stopIndex) {
        len = (int)(m_stopIndex - m_curIndex);
      }
      if (len != 0) {
        int read = m_reader.read(cbuf, off, len); 
        m_curIndex += read;
        return read;
      } else {
        return -1;
      }
    } else {
      if (readUntil > m_startIndex) {
        len = (int)(m_startIndex - m_curIndex);
      }
      if (len != 0) {
        int read = m_reader.read(cbuf, off, len); 
        m_curIndex += read;
        return read;
      } else {
        return -1;
      }
    }
  }
  
  /**
   * @see java.io.Reader#markSupported()
   */
  @Override
  public boolean markSupported() {
    return m_reader.markSupported();
  }

  /**
   * @see java.io.Reader#mark(int)
   */
  @Override
  public void mark(int readAheadLimit) throws IOException {
    m_reader.mark(readAheadLimit);
    m_markIndex = m_curIndex;
  }

  /**
   * @see java.io.Reader#reset()
   */
  @Override
  public void reset() throws IOException {
    m_reader.reset();
    m_curIndex = m_markIndex;
  }

}
