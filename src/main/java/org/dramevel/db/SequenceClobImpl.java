package org.dramevel.db;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import org.dramevel.util.SequenceUtils;

/**
 * Sequence clob.
 *
 */
public class SequenceClobImpl extends ClobImpl {

  /**
   * Returns a Writer that writes sequence data.
   *
   * @param pos the 1-based position to start writing at
   * @return the Writer
   * @exception java.sql.SQLException declared by the overridden method
   *
   * @see java.sql.Clob#setCharacterStream(long)
   */
  @Override
  public Writer setCharacterStream(final long pos) throws SQLException {
    // Positions are 1-based, as in java.sql.Clob. The check runs before the writer is created, so
    // a bad position fails at once.
    if (pos < 1) {
      throw new IndexOutOfBoundsException("Position cannot be less than 1");
    }

    // The backing buffer is indexed by int, so larger positions are rejected before the (int) cast
    // below.
    if (pos > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot handle positions greater than " + Integer.MAX_VALUE);
    }

    return new CharArrayWriter() {

      // 0-based offset into m_buf; pos 1 becomes 0.
      private int mi_startPos = (int)pos - 1;

      @Override
      public void close() {
        // Written text stays in this writer's own buffer and is only copied into the clob's m_buf
        // here, on close. Nothing is visible in the clob before close().
        synchronized (this) {
          int newLen = size();
          // The new end is the start offset plus the characters written; for example, pos 5
          // (offset 4) with 3 characters gives 7.
          if (mi_startPos > 0) {
            newLen += mi_startPos;
          }

          // The buffer grows to at least double its size, and the current content is copied over.
          if (newLen > m_buf.length) {
            char[] newBuf = new char[Math.max(m_buf.length << 1, newLen)];
            System.arraycopy(m_buf, 0, newBuf, 0, m_length);
            m_buf = newBuf;
          }
          System.arraycopy(toCharArray(), 0, m_buf, mi_startPos, size());

          // The length only grows. Writing inside existing content overwrites it without
          // truncating the tail.
          if (newLen > m_length) {
            m_length = newLen;
          }
        }
        super.close();
      }

      /**
       * Writes data to the buffer, cleaned with {@link SequenceUtils#cleanSequence(String)}.
       *
       * @param c the characters to write
       */
      @Override
      public void write(char[] c) {
        // Routes through the ranged overload so every char[] write is cleaned the same way.
        write(c, 0, c.length);
      }

      /**
       * Writes data to the buffer, cleaned with {@link SequenceUtils#cleanSequence(String)}.
       *
       * @param c the characters to write
       * @param off the offset into c
       * @param len the number of characters to take from c
       */
      @Override
      public void write(char[] c, int off, int len) {
        char[] cBuf;
        if (off == 0 && len == c.length) {
          cBuf = c;
        } else {
          cBuf = new char[len];
          System.arraycopy(c, off, cBuf, 0, len);
        }

        // Cleaning may shorten the text, so the cleaned length is written, not len.
        char[] cleanBuf = SequenceUtils.cleanSequence(new String(cBuf)).toCharArray();

        super.write(cleanBuf, 0, cleanBuf.length);
      }

      /**
       * Writes data to the buffer, cleaned with {@link SequenceUtils#cleanSequence(String)}.
       * Characters removed by cleaning are dropped.
       *
       * @param c the character to write
       */
      @Override
      public void write(int c) {
        // If cleaning removes the character, nothing is written.
        char[] cBuf = SequenceUtils.cleanSequence(Character.toString((char)c)).toCharArray();
        if (cBuf.length == 1) {
          super.write(cBuf[0]);
        }
      }

      /**
       * Writes data to the buffer, cleaned with {@link SequenceUtils#cleanSequence(String)}.
       *
       * @param str the string to write
       * @exception java.io.IOException declared by the overridden method
       */
      @Override
      public void write(String str) throws IOException {
        super.write(SequenceUtils.cleanSequence(str));
      }

      /**
       * Writes data to the buffer, cleaned with {@link SequenceUtils#cleanSequence(String)}.
       *
       * @param str the string to write
       * @param off the offset into str
       * @param len the number of characters to take from str
       */
      @Override
      public void write(String str, int off, int len) {
        // take the requested range first, since cleaning may shorten the string
        String clean = SequenceUtils.cleanSequence(str == null ? null : str.substring(off, off + len));
        super.write(clean, 0, clean.length());
      }
    };
  }
}
