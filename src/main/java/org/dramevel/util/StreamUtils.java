package org.dramevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

/**
 * Stream copying helpers. The streams are neither closed nor flushed beyond what the copy needs:
 * callers close them.
 */
public class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Copies every byte of the input stream to the output stream.
   *
   * @return the number of bytes copied
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    long count = IOUtils.copyLarge(in, out);
    out.flush();
    return count;
  }

  /**
   * Copies every character of the reader to the writer.
   *
   * @return the number of characters copied
   */
  public static long copy(Reader in, Writer out) throws IOException {
    long count = IOUtils.copyLarge(in, out);
    out.flush();
    return count;
  }
}
