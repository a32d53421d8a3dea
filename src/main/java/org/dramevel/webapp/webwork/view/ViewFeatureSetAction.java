/*
 * Shows a FeatureSet. execute stores the object and, only when its parent is curated, fetches its
 * protein sequence. getSequenceDisplay then renders that sequence as preformatted text in blocks
 * of ten residues, five blocks to a line, each line led by its right-aligned 1-based start index.
 */
package org.dramevel.webapp.webwork.view;

import java.io.Reader;
import java.io.StringReader;
import java.text.NumberFormat;

import org.apache.commons.io.IOUtils;
import org.dramevel.api.FeatureSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.SequenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for viewing FeatureSets.
 *
 */
public class ViewFeatureSetAction extends AbstractViewAction<FeatureSet> {
  private static final Logger sf_logger = LoggerFactory.getLogger(ViewFeatureSetAction.class);
  private FeatureSet m_featureSet;
  private String m_proteinSequence;


  public FeatureSet getFeatureSet() {
    return m_featureSet;
  }

  public String getProteinSequence() {
    return m_proteinSequence;
  }

  public String execute() {
    try {
      m_featureSet = getObject();
      // When the parent is not curated, m_proteinSequence stays null.
      if (m_featureSet.getParent().isCurated()) {
        m_proteinSequence = SequenceUtils.getProteinSequence(m_featureSet);
      }
      return SUCCESS;
    }
    catch (PgkbException ex) {
      addActionError(ex);
      return ERROR;
    }
  }

  public String getSequenceDisplay() {
    StringBuilder seqBuilder = new StringBuilder();
    NumberFormat numFormat = NumberFormat.getIntegerInstance();

    seqBuilder.append("<pre>\n");
    Reader r = null;
    try {
      r = new StringReader(m_proteinSequence);
      // The index column width is the formatted length of the sequence length, and the default
      // locale's grouping separators count, so 1234 formats as "1,234" (width 5) in an English
      // locale.
      int maxLength = numFormat.format(m_proteinSequence.length()).length();
      seqBuilder.append("Index\n");
      for (int x = 2; x < maxLength; x++) {
        seqBuilder.append(" ");
      }

      int count = 0;
      char[] cbuf = new char[10];
      int len;
      // StringReader fills the 10-character buffer on every read but the last, so count stays a
      // multiple of 10 and a new line starts every fifth chunk; a 120-residue sequence gets lines
      // starting at 1, 51 and 101.
      while ((len = r.read(cbuf)) > 0) {
        if ((count % 50) == 0) {
          seqBuilder.append("\n");

          String index = numFormat.format(count + 1);
          // Pads the index column to at least five characters: with width 3, two spaces are added,
          // and index "1" gets two more to right-align it.
          if (maxLength < 5) {
            for (int x = 0; x < 5 - maxLength; x++) {
              seqBuilder.append(" ");
            }
          }
          if (index.length() < maxLength) {
            for (int x = index.length(); x < maxLength; x++) {
              seqBuilder.append(" ");
            }
          }
          seqBuilder.append(index).append("    ");
        }
        else {
          seqBuilder.append(" ");
        }

        seqBuilder.append(cbuf, 0, len);
        count += len;
      }
    }
    catch (Exception ex) {
      sf_logger.error("Error generating sequence display", ex);
    }
    finally {
      IOUtils.closeQuietly(r);
    }
    seqBuilder.append("</pre>");
    return seqBuilder.toString();
  }

}
