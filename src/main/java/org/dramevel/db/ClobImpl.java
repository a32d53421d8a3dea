/*
 * An in-memory Clob kept as a growable char array with a separate count of used characters;
 * positions are 1-based, as in JDBC. Readers and substrings read from that array. Writers collect
 * characters in a CharArrayWriter and copy them into the array only when closed, growing it when
 * needed. setString is built on setCharacterStream, and the ASCII streams wrap the character
 * streams. After free drops the array, the guarded methods throw SQLException, and the search
 * methods are not supported at all.
 */
package org.dramevel.db;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * This implements a really simple CLOB.
 * It should be used to pass data from reflective method calls or a context where you cannot get a CLOB instance from the database.
 */

public class ClobImpl implements Clob {
  /**
   * The capacity of m_buf may exceed m_length; only the first m_length characters are content, and
   * m_buf is null after free.
   */
  char[]  m_buf;
  int     m_length;

  public ClobImpl() {
    m_buf = new char[256];
    m_length = 0;
  }

  public InputStream getAsciiStream() throws SQLException {
    return new InputStream() {
      // The reader is created together with the stream, so the number of characters it will return
      // is fixed at that point.
      private Reader reader = getCharacterStream();

      @Override
      public int read() throws IOException {
        int c = reader.read();
        // Characters above 127 become '?'; end of stream (-1) passes through unchanged, since -1
        // is not above 127.
        return c > 127 ? '?' : c;
      }

      @Override
      public void close() throws IOException {
        reader.close();
      }
    };
  }

  public Reader getCharacterStream() throws SQLException {
    // An empty Clob gives an empty reader, since position 1 would fail the pos check below.
    if (m_buf != null && m_length == 0) {
      return new CharArrayReader(new char[0]);
    }
    return getCharacterStream(1, m_length);
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (pos < 1) {
      throw new SQLException("pos cannot be < 1");
    }
    if (pos > m_length) {
      throw new SQLException("pos (" + pos + ") > # of characters (" + m_length + ") in the Clob");
    }
    // Example: with m_length 10, pos 3 and length 8 give 11, which is not above 11, so the reader
    // covers indices 2 to 9.
    if (pos + length > m_length + 1) {
      throw new SQLException("pos + length (" + pos + " + " + length + ") > # of characters (" + m_length + ") in the Clob");
    }
    if (pos > Integer.MAX_VALUE) {
      throw new SQLException("pos (" + pos + ") > Integer.MAX_VALUE is not supported");
    }
    if (length > Integer.MAX_VALUE) {
      throw new SQLException("length (" + length + ") > Integer.MAX_VALUE is not supported");
    }
    // CharArrayReader reads directly from m_buf without copying it; a later truncate or growth
    // replaces m_buf, and the reader keeps the old array.
    return new CharArrayReader(m_buf, (int) pos - 1, (int) length);
  }

  public String getSubString(long pos, int length) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (pos < 1) {
      throw new IndexOutOfBoundsException("Position cannot be less than 1");
    }
    if (pos > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot get anything beyond position " + Integer.MAX_VALUE);
    }
    // Converts to a 0-based index. Example: with m_length 5, pos 4 and length 10 give index 3 and
    // count min(10, 2) = 2.
    pos--;
    synchronized (this) {
      if (pos >= m_length) {
        return "";
      } else {
        // never read past the end of the stored characters
        int count = (int) Math.min(length, m_length - pos);
        char[] tmpBuf = new char[count];
        System.arraycopy(m_buf, (int) pos, tmpBuf, 0, count);
        return new String(tmpBuf);
      }
    }
  }

  public long length() throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    return m_length;
  }

  public long position(Clob searchstr, long start) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (start < 1) {
      throw new IndexOutOfBoundsException("Position cannot be less than 1");
    }
    if (start > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot handle positions greater than " + Integer.MAX_VALUE);
    }
    // After the argument checks, this method always throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  public long position(String searchstr, long start) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (start < 1) {
      throw new IndexOutOfBoundsException("Position cannot be less than 1");
    }
    if (start > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot handle positions greater than " + Integer.MAX_VALUE);
    }
    throw new UnsupportedOperationException();
  }

  public OutputStream setAsciiStream(final long pos) throws SQLException {
    return new OutputStream() {
      private Writer writer = setCharacterStream(pos);

      @Override
      public void write(int b) throws IOException {
        // Each int is passed to the writer as a character code, with no charset decoding.
        writer.write(b);
      }

      @Override
      public void close() throws IOException {
        writer.close();
      }
    };
  }

  public Writer setCharacterStream(final long pos) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (pos < 1) {
      throw new IndexOutOfBoundsException("Position cannot be less than 1");
    }
    if (pos > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot handle positions greater than " + Integer.MAX_VALUE);
    }
    return new CharArrayWriter() {
      // This is the 0-based index where the collected characters will be placed.
      private int mi_startPos = (int) pos -1;

      public void close() {
        synchronized (this) {
          // Example: with m_length 10 and capacity 256, writing 300 characters at pos 5 gives
          // start 4 and newLen 304. The capacity becomes max(512, 304) = 512, and m_length becomes
          // 304.
          int newLen = size();
          if (mi_startPos > 0) {
            newLen += mi_startPos;
          }
          if (newLen > m_buf.length) {
            // increase the size of the buffer
            char[] newBuf = new char[Math.max(m_buf.length << 1, newLen)];
            System.arraycopy(m_buf, 0, newBuf, 0, m_length);
            m_buf = newBuf;
          }
          // The characters are copied into the Clob only at this point, so text written but never
          // closed is not stored.
          System.arraycopy(toCharArray(), 0, m_buf, mi_startPos, size());
          if (newLen > m_length) {
            m_length = newLen;
          }
        }
        super.close();
      }
    };
  }

  public int setString(long pos, String str) throws SQLException {
    Writer writer = setCharacterStream(pos);
    try {
      writer.write(str);
      writer.close();
    } catch(IOException ex) {
      throw new SQLException("Error writing data: [IOException] " + ex.getMessage());
    }
    // Returns the full string length as the number of characters written.
    return str.length();
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException {
    Writer writer = setCharacterStream(pos);
    try {
      writer.write(str, offset, len);
      writer.close();
      return len;
    } catch(IOException ex) {
      throw new SQLException("Error writing data: [IOException] " + ex.getMessage());
    }
  }

  public void truncate(long len) throws SQLException {
    if (m_buf == null) {
      throw new SQLException("Clob has already been freed");
    }
    if (len > Integer.MAX_VALUE) {
      throw new IndexOutOfBoundsException("Cannot handle positions larger than " + Integer.MAX_VALUE);
    }
    // Acts only when len is below the current capacity. Example: with capacity 256 and length 100,
    // truncate(50) gives an array of 50 and length 50. truncate(200) gives an array of 200 and
    // leaves the length at 100. truncate(300) changes nothing.
    if (len < m_buf.length) {
      synchronized (this) {
        char[] newBuf = new char[(int) len];
        System.arraycopy(m_buf, 0, newBuf, 0, (int) len);
        m_buf = newBuf;
        if (m_length > len) {
          m_length = (int) len;
        }
      }
    }
  }

  /**
   * A null buffer is the freed state that the other methods check for.
   */
  public void free() throws SQLException {
    m_buf = null;
    m_length = 0;
  }
}
