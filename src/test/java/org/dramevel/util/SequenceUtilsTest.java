package org.dramevel.util;

import org.dramevel.api.FeatureSet;
import org.dramevel.api.FeatureType;
import org.dramevel.api.Strand;
import org.dramevel.db.DbCoordinateSystem;
import org.dramevel.db.DbFeature;
import org.dramevel.db.DbFeatureSet;
import org.dramevel.db.DbReferenceSequence;
import org.dramevel.exception.PgkbException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of {@link SequenceUtils}: variant allele notation, complements, reading frames and
 * translation of a coding sequence.
 */
public class SequenceUtilsTest {

  @Test
  public void alleleNotation() {
    // repeat: unit times count
    assertTrue(SequenceUtils.isVariantDnaSequenceARepeat("(TA)3"));
    assertEquals(6, SequenceUtils.getVariantDnaSequenceLength("(TA)3"));
    assertEquals("TATATA", SequenceUtils.expandVariantDnaSequence("(TA)3"));
    // replacement: brackets are not bases
    assertEquals(3, SequenceUtils.getVariantDnaSequenceLength("[ACG]"));
    assertEquals("ACG", SequenceUtils.expandVariantDnaSequence("[ACG]"));
    // substitution vs insertion
    assertTrue(SequenceUtils.isVariantDnaSequenceASubstitution("A"));
    assertFalse(SequenceUtils.isVariantDnaSequenceAnInsertion("A"));
    assertTrue(SequenceUtils.isVariantDnaSequenceAnInsertion("AC"));
    assertTrue(SequenceUtils.isVariantDnaSequence("[---]"));
    assertFalse(SequenceUtils.isVariantDnaSequence("AXG"));
  }

  @Test
  public void frameShift() {
    assertTrue(SequenceUtils.willCauseFrameShift("-"));
    assertFalse(SequenceUtils.willCauseFrameShift("[---]"));
    assertTrue(SequenceUtils.willCauseFrameShift("AC"));
    assertFalse(SequenceUtils.willCauseFrameShift("ACG"));
    // a substitution never shifts the frame
    assertFalse(SequenceUtils.willCauseFrameShift("A"));
  }

  @Test
  public void complement() {
    assertEquals("tgcan", SequenceUtils.getComplement("ACGTN", true));
    assertEquals("tgca?", SequenceUtils.getComplement("ACGTN", false));
    assertEquals("", SequenceUtils.getComplement(null, true));
    assertEquals("yrmkbvdhn", SequenceUtils.getFullIupacComplement("RYKMVBHDN"));
  }

  @Test
  public void readingFrameStart() {
    // plus strand: previous exon frame 100..110 leaves 2 extra bases, so the next codon starts
    // 1 base into the next exon
    assertEquals(201, SequenceUtils.calculateReadingFrameStartPosition(exon(100, 110, 100), exon(200, 300, 200)));
    // whole codons: the frame starts at the exon start
    assertEquals(200, SequenceUtils.calculateReadingFrameStartPosition(exon(100, 111, 100), exon(200, 300, 200)));
    // minus strand: positions descend
    assertEquals(299, SequenceUtils.calculateReadingFrameStartPosition(exon(500, 490, 500), exon(300, 200, 300)));
    try {
      DbFeature notExon = exon(1, 10, 1);
      notExon.setType(FeatureType.INTRON);
      SequenceUtils.calculateReadingFrameStartPosition(notExon, exon(20, 30, 20));
      fail("a previous feature that is not an exon must be refused");
    } catch (IllegalArgumentException ex) {
      // expected
    }
  }

  @Test
  public void proteinSequenceJoinsExons() throws Exception {
    // exons 3..8 and 12..17 of xxATGTTTxxxGGCTAAxx: ATG TTT GGC TAA = M F G stop
    FeatureSet set = featureSet("xxATGTTTxxxGGCTAAxx", exon(3, 8, 3), exon(12, 17, 12));
    assertEquals("MFG", SequenceUtils.getProteinSequence(set));
    // a position in the second exon is in the 3rd codon (6 bases of exon 1 + 1 of exon 2)
    assertEquals(3, SequenceUtils.getAminoAcidPositionInProteinSeq(gpSet(exon(3, 8, 3), exon(12, 17, 12)), 12));
    assertEquals(-1, SequenceUtils.getAminoAcidPositionInProteinSeq(gpSet(exon(3, 8, 3), exon(12, 17, 12)), 10));
  }

  @Test
  public void proteinSequenceOfMinusStrand() throws Exception {
    // the coding sequence is the reverse complement of TTAGCCAAACAT: ATG TTT GGC TAA
    FeatureSet set = featureSet("xxTTAGCCAAACATxx", exon(14, 3, 14));
    set.getParent().setStrand(Strand.MINUS);
    assertEquals("MFG", SequenceUtils.getProteinSequence(set));
  }

  @Test
  public void proteinSequenceErrors() throws Exception {
    // premature stop codon
    expectError(featureSet("ATGTAAGGC", exon(1, 9, 1)));
    // length not a multiple of 3
    expectError(featureSet("ATGTTTG", exon(1, 7, 1)));
  }

  private static void expectError(FeatureSet set) {
    try {
      SequenceUtils.getProteinSequence(set);
      fail("expected PgkbException");
    } catch (PgkbException ex) {
      // expected
    }
  }

  static DbFeature exon(long start, long stop, long frameStart) {
    DbFeature feature = new DbFeature();
    feature.setType(FeatureType.EXON);
    feature.setAccessionId("PAX" + start + "_" + stop);
    feature.setCoordinateSystem(new DbCoordinateSystem());
    feature.setStartPosition(start);
    feature.setStopPosition(stop);
    feature.setReadingFrameStartPosition(frameStart);
    feature.setGpStartPosition(start);
    feature.setGpStopPosition(stop);
    return feature;
  }

  static DbReferenceSequence sequence(String seq) throws PgkbException {
    DbReferenceSequence refSeq = new DbReferenceSequence();
    refSeq.setAccessionId("PA0");
    refSeq.setStrand(Strand.PLUS);
    refSeq.setGpStartPosition(1);
    refSeq.setGpStopPosition(seq.length());
    refSeq.setSequenceString(seq);
    return refSeq;
  }

  private static FeatureSet featureSet(String seq, DbFeature... exons) throws PgkbException {
    DbReferenceSequence refSeq = sequence(seq);
    DbFeatureSet set = new DbFeatureSet();
    for (DbFeature exon : exons) {
      set.addFeature(exon);
    }
    refSeq.addFeatureSet(set);
    return set;
  }

  private static FeatureSet gpSet(DbFeature... exons) throws PgkbException {
    return featureSet("ACGTACGTACGTACGTACGT", exons);
  }
}
