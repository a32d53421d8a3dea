/*
 * Reads a window of characters from another Reader through SubstringReader and, when the inherited
 * isReverse() flag is set, complements each chunk in place with
 * SequenceUtils.doFullIupacComplement before returning it.
 */
package org.dramevel.db;

import java.io.IOException;
import java.io.Reader;

import org.dramevel.util.SequenceUtils;
import org.dramevel.util.SubstringReader;

/**
 * Substring reader but will reverse complement a dna sequence if necessary.
 *
 */
public class DnaSequenceSubstringReader extends SubstringReader {

  public DnaSequenceSubstringReader(Reader r, int startPos, int endPos) throws IOException {
    super(r, startPos, endPos);
  }

  public DnaSequenceSubstringReader(Reader r, long startPos, long endPos) throws IOException {
    super(r, startPos, endPos);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int rez = super.read(cbuf, off, len);

    // Only the rez characters just read at off are complemented; the rest of cbuf is left as it
    // was.
    if (isReverse()) {
      //reverse complement DNA sequence
      SequenceUtils.doFullIupacComplement(cbuf, off, rez);
    }

    return rez;
  }
}
