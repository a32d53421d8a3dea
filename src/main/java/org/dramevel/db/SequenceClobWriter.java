package org.dramevel.db;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

import org.hibernate.Session;
import org.dramevel.util.SequenceUtils;

/**
 * Sequence version of ClobWriter.
 *
 */
public class SequenceClobWriter extends ClobWriter {

  /**
   * Constructor
   * @param id the object ID
   * @param tableName the table name
   * @param idColumnName the column name of the ID
   * @param clobColumnName the name of the column to put the value in
   */
  public SequenceClobWriter(Serializable id, String tableName, String idColumnName, String clobColumnName)
      throws SQLException {
    super(id, tableName, idColumnName, clobColumnName);
  }

  /**
   * Constructor.
   *
   * @param session session to write to
   * @param id the object ID
   * @param tableName the table name
   * @param idColumnName the column name of the ID
   * @param clobColumnName the name of the column to put the value in
   */
  public SequenceClobWriter(Session session, Serializable id, String tableName, String idColumnName, String clobColumnName)
      throws SQLException {
    super(session, id, tableName, idColumnName, clobColumnName);
  }

  /**
   * Constructor.
   *
   * @param session session to write to
   * @param commitOnClose whether to commit when the writer is closed
   * @param id the object ID
   * @param tableName the table name
   * @param idColumnName the column name of the ID
   * @param clobColumnName the name of the column to put the value in
   * @param acquireLock whether to acquire a lock
   */
  public SequenceClobWriter(Session session, boolean commitOnClose, Serializable id,
      String tableName, String idColumnName, String clobColumnName, boolean acquireLock)
      throws SQLException {
    super(session, commitOnClose, id, tableName, idColumnName, clobColumnName, acquireLock);
  }

  /**
   * Writes data, cleaned with {@link SequenceUtils#cleanSequence(String)}.
   *
   * @param c the characters to write
   *
   * @see org.dramevel.db.ClobWriter#write(char[])
   */
  @Override
  public void write(char[] c) throws IOException {
    // Delegates to the ranged overload so both char[] paths clean identically.
    write(c, 0, c.length);
  }

  /**
   * Writes data, cleaned with {@link SequenceUtils#cleanSequence(String)}.
   *
   * @param c the characters to write
   * @param off the offset into c
   * @param len the number of characters to take from c
   *
   * @see org.dramevel.db.ClobWriter#write(char[],int,int)
   */
  @Override
  public void write(char[] c, int off, int len) throws IOException {
    char[] cBuf;
    // Reuses the caller's array when the whole array is passed. Otherwise it copies just the
    // requested slice, so only that slice is cleaned.
    if (off == 0 && len == c.length) {
      cBuf = c;
    } else {
      cBuf = new char[len];
      System.arraycopy(c, off, cBuf, 0, len);
    }

    // Cleaning may drop characters; for example, if 2 of 10 are removed, 8 reach the parent
    // writer. The cleaned length is passed on, not len.
    char[] cleanBuf = SequenceUtils.cleanSequence(new String(cBuf)).toCharArray();

    super.write(cleanBuf, 0, cleanBuf.length);
  }

  /**
   * Writes data, cleaned with {@link SequenceUtils#cleanSequence(String)}.
   * Characters removed by cleaning are dropped.
   *
   * @param c the character to write
   *
   * @see org.dramevel.db.ClobWriter#write(int)
   */
  @Override
  public void write(int c) throws IOException {
    // The character is written only if cleaning leaves exactly one character; otherwise the call
    // writes nothing.
    char[] cBuf = SequenceUtils.cleanSequence(Character.toString((char)c)).toCharArray();
    if (cBuf.length == 1) {
      super.write(cBuf[0]);
    }
  }

  /**
   * Writes data, cleaned with {@link SequenceUtils#cleanSequence(String)}.
   *
   * @param str the string to write
   * @exception java.io.IOException if the write fails
   * @see org.dramevel.db.ClobWriter#write(java.lang.String)
   */
  @Override
  public void write(String str) throws IOException {
    // The parent receives the cleaned string, so its length may be shorter than str.
    super.write(SequenceUtils.cleanSequence(str));
  }

  /**
   * Writes data, cleaned with {@link SequenceUtils#cleanSequence(String)}.
   *
   * @param str the string to write
   * @param off the offset into str
   * @param len the number of characters to take from str
   *
   * @see org.dramevel.db.ClobWriter#write(java.lang.String,int,int)
   */
  @Override
  public void write(String str, int off, int len) throws IOException {
    // take the requested range first, since cleaning may shorten the string
    String clean = SequenceUtils.cleanSequence(str == null ? null : str.substring(off, off + len));
    super.write(clean, 0, clean.length());
  }
}
