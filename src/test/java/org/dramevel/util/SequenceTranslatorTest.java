package org.dramevel.util;

import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dramevel.api.Feature;
import org.dramevel.api.FeatureType;
import org.dramevel.db.DbFeature;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Rules of {@link SequenceTranslator}: the codon around an allele is built from the exon, the
 * previous or next exon, and checked against the start codon.
 */
public class SequenceTranslatorTest {
  /**
   * Exon 1 is 3..7 (ATGTT), exon 2 is 12..17 (TGGCTA) with its reading frame at 13, so codon 2 is
   * T(6) T(7) T(12).
   */
  private static final String sf_sequence = "xxATGTTxxxxTGGCTAAx";
  private SequenceTranslator m_translator;
  private ResourceBundle m_codons;

  @Before
  public void setUp() throws Exception {
    SortedSet<Feature> features = new TreeSet<Feature>();
    features.add(SequenceUtilsTest.exon(3, 7, 3));
    features.add(SequenceUtilsTest.exon(12, 17, 13));
    DbFeature startCodon = SequenceUtilsTest.exon(3, 5, 3);
    startCodon.setType(FeatureType.START_CODON);
    features.add(startCodon);
    m_translator = new SequenceTranslator(SequenceUtilsTest.sequence(sf_sequence), features);
    m_codons = ResourceBundle.getBundle(SequenceTranslator.RESOURCE_NAME);
  }

  @Test
  public void codonWithinExon() throws Exception {
    // 2nd base of the codon G(13) G(14) C(15)
    assertEquals("GAC", m_translator.getCodon(14, "a"));
    assertEquals(m_codons.getString("GAC"), m_translator.getTranslation(14, "A"));
  }

  @Test
  public void codonAcrossExons() throws Exception {
    // allele before the frame start of exon 2 takes its first bases from the end of exon 1
    assertEquals("TTC", m_translator.getCodon(12, "C"));
    // allele at the end of exon 1 takes its last base from the start of exon 2
    assertEquals("TAT", m_translator.getCodon(7, "A"));
    // a deletion pulls the following bases in, across the exon boundary
    assertEquals("TTG", m_translator.getCodon(6, "-"));
    // a replacement longer than the codon is cut to the bases needed
    assertEquals("ACC", m_translator.getCodon(13, "[ACCG]"));
  }

  @Test
  public void startCodon() throws Exception {
    assertEquals("ATG", m_translator.getCodon(3, "A"));
    // any other codon at the start codon is reported as an invalid start
    assertEquals("startCodon.invalid", m_translator.getCodon(4, "C"));
    assertEquals(m_codons.getString("startCodon.invalid"), m_translator.getTranslation(3, "C"));
  }

  @Test
  public void startCodonCompletedByAllele() throws Exception {
    // an allele at the start codon's last base completes the codon, which is still checked
    assertEquals("startCodon.invalid", m_translator.getCodon(5, "A"));
  }

  @Test
  public void unknownCodonAndRefusals() throws Exception {
    assertEquals("?(GNC)", m_translator.getTranslation(14, "N"));
    expectWarning(9, "A");        // intron
    expectWarning(6, "(TA)3");    // repeats are not translated
  }

  private void expectWarning(long pos, String allele) throws Exception {
    try {
      m_translator.getCodon(pos, allele);
      fail("expected TranslationWarningException for " + allele + " at " + pos);
    } catch (TranslationWarningException ex) {
      // expected
    }
  }
}
