/*
 * Reads a text file line by line, and its iterator hands each line to AutoCompleteHelper as one
 * word. The iterator's cursor lives in the outer object, so all iterators from one dictionary
 * share the same reader and position.
 */
package org.dramevel.util.autocomplete;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

public class PlainTextDictionary {
  private BufferedReader m_reader;
  private String m_line;
  /**
   * Set when hasNext has already read the next line, so that next returns that line instead of
   * reading again.
   */
  private boolean m_hasNextCalled;


  public PlainTextDictionary(File file) throws FileNotFoundException {
    m_reader = new BufferedReader(new FileReader(file));
  }


  /**
   * Creates a new Iterator over the words in the file.
   *
   * @return A new Iterator over the words in the file.
   */
  public Iterator getWordsIterator() {
    return new FileIterator();
  }


  final class FileIterator implements Iterator {
    public Object next() {
      // Calling next without hasNext still works, because next reads the line itself first.
      if (!m_hasNextCalled)
        hasNext();

      m_hasNextCalled = false;

      return m_line;
    }

    public boolean hasNext() {
      m_hasNextCalled = true;

      try {
        // Each hasNext call consumes one line. At end of file m_line becomes null, and next would
        // then return null.
        m_line = m_reader.readLine();
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }

      return m_line != null;
    }


    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
