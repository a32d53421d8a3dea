package org.dramevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream copying helpers. The streams are neither closed nor flushed beyond what the copy needs:
 * callers close them.
 */
public class StreamUtils {
  private static final int sf_bufferSize = 8192;

  private StreamUtils() {
  }

  /**
   * Copies every byte of the input stream to the output stream.
   *
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[sf_bufferSize];
    long count = 0;
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
      count += n;
    }
    out.flush();
    return count;
  }

  /**
   * Copies every character of the reader to the writer.
   *
   * @return the number of characters copied
   */
  public static long copy(Reader in, Writer out) throws IOException {
    char[] buffer = new char[sf_bufferSize];
    long count = 0;
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
      count += n;
    }
    out.flush();
    return count;
  }
}
