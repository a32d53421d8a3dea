package org.dramevel.util;

import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.hibernate.Session;
import org.dramevel.api.AminoAcidCodeEnum;
import org.dramevel.api.Chromosome;
import org.dramevel.api.DataSource;
import org.dramevel.api.Feature;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.FeatureType;
import org.dramevel.api.Gene;
import org.dramevel.api.MappingRegion;
import org.dramevel.api.OrganismType;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.api.Sequence;
import org.dramevel.api.Strand;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.db.DbCoordinateSystem;
import org.dramevel.db.DbReferenceSequence;
import org.dramevel.dictionary.gene.NcbiUtils;
import org.dramevel.dictionary.gene.db.DbNcbiRefSeq;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.search.DictionaryIndexer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utility methods for dealing with sequence patterns.
 */
public class SequenceUtils {
  private static Logger sf_logger = LoggerFactory.getLogger(SequenceUtils.class);
  public static final Pattern DNA_SEQUENCE_PATTERN = Pattern.compile("^[AaCcGgTt]+$");
  public static final Pattern IUPAC_DNA_SEQUENCE_PATTERN = Pattern.compile("^[AaBbCcDdGgHhKkMmNnTtUuRrSsVvWwYy]+$");
  /**
   * The alternatives are plain bases, a single '-', an IUPAC repeat such as "(TA)33", bracketed
   * bases, and bracketed dashes.
   */
  public static final Pattern VARIANT_DNA_SEQUENCE_PATTERN = Pattern.compile("([AaCcGgTt]+)|(\\-)|(\\([AaBbCcDdGgHhKkMmNnTtUuRrSsVvWwYy]+\\)\\d+)|(\\[[AaCcGgTt]+\\])|(\\[\\-+\\])");
  /**
   * Needs two or more bases. A single base is a substitution instead.
   */
  public static final Pattern VARIANT_DNA_SEQUENCE_INSERTION_PATTERN = Pattern.compile("^[AaCcGgTt]{2,}+$");
  public static final Pattern VARIANT_DNA_SEQUENCE_REPEAT_PATTERN = Pattern.compile("^\\(([AaBbCcDdGgHhKkMmNnTtUuRrSsVvWwYy]+)\\)(\\d+)$");
  public static final Pattern VARIANT_DNA_SEQUENCE_UNAMBIGUOUS_REPEAT_PATTERN = Pattern.compile("^\\(([AaCcGgTtNn]+)\\)(\\d+)$");
  /**
   * Matches exactly one letter, so isAminoAcidSequence accepts a single code only.
   */
  public static final Pattern IUPAC_AMINO_ACID_SEQUENCE_PATTERN = Pattern.compile("^[AaBbCcDdEeFfGgHhIiKkLlMmNnPpQqRrSsTtUuVvWwXxYyZz]$");

  private static final int sf_maxComplementMapSize = 128;
  private static final char[] sf_iupacDnaComplementMap = new char[sf_maxComplementMapSize];
  private static final char[] sf_basicDnaComplementMap = new char[sf_maxComplementMapSize];

  static {
    // A space marks "no complement" in both tables. Only lower-case ASCII keys are filled, so
    // callers must lower-case the input before lookup.
    for (int x = 0; x < sf_maxComplementMapSize; x++) {
      /* default */
      sf_basicDnaComplementMap[x] = ' ';
      sf_iupacDnaComplementMap[x] = ' ';
    }

    /* dna */
    sf_basicDnaComplementMap['a'] = 't';
    sf_basicDnaComplementMap['c'] = 'g';
    sf_basicDnaComplementMap['g'] = 'c';
    sf_basicDnaComplementMap['t'] = 'a';
    sf_iupacDnaComplementMap['a'] = 't';
    sf_iupacDnaComplementMap['c'] = 'g';
    sf_iupacDnaComplementMap['g'] = 'c';
    sf_iupacDnaComplementMap['t'] = 'a';
    sf_iupacDnaComplementMap['u'] = 'a';

    /* IUPAC codes */
    sf_iupacDnaComplementMap['r'] = 'y';
    sf_iupacDnaComplementMap['y'] = 'r';
    sf_iupacDnaComplementMap['k'] = 'm';
    sf_iupacDnaComplementMap['m'] = 'k';
    sf_iupacDnaComplementMap['s'] = 's';
    sf_iupacDnaComplementMap['w'] = 'w';
    sf_iupacDnaComplementMap['b'] = 'v';
    sf_iupacDnaComplementMap['d'] = 'h';
    sf_iupacDnaComplementMap['h'] = 'd';
    sf_iupacDnaComplementMap['v'] = 'b';
    sf_iupacDnaComplementMap['n'] = 'n';
  }

  private SequenceUtils() {
  }

  /**
   * Cleans sequence string by
   * <ul>
   *   <li>Removing whitespace</li>
   *   <li>Converting to lower case</li>
   * </ul>
   */
  public static String cleanSequence(String seq) {
    if (seq == null) {
      return null;
    }
    return seq.replaceAll("\\s", "").toLowerCase();
  }

  /**
   * Checks if sequence consists only of A, C, G, T characters.
   */
  public static boolean isDnaSequence(String seq) {
    // Whitespace is removed before matching. An empty result does not match because the pattern
    // needs at least one base.
    return DNA_SEQUENCE_PATTERN.matcher(seq.replaceAll("\\s", "")).matches();
  }

  /**
   * Check if sequence validates against IUPAC sequence notation codes.
   */
  public static boolean isIupacSequence(String seq) {
    return IUPAC_DNA_SEQUENCE_PATTERN.matcher(seq.replaceAll("\\s", "")).matches();
  }

  /**
   * Checks if sequence matches known patterns of variant DNA sequences.
   */
  public static boolean isVariantDnaSequence(String seq) {
    return VARIANT_DNA_SEQUENCE_PATTERN.matcher(seq.replaceAll("\\s", "")).matches();
  }

  /**
   * Checks if the variant is a deletion.
   */
  public static boolean isVariantDnaSequenceADeletion(String seq) {
    // A '-' anywhere in the string counts as a deletion.
    return seq.contains("-");
  }

  /**
   * Checks if the variant is a substitution of the reference sequence (i.e. single DNA base).
   */
  public static boolean isVariantDnaSequenceASubstitution(String seq) {
    return seq.length() == 1 && DNA_SEQUENCE_PATTERN.matcher(seq).matches();
  }

  /**
   * Checks if the variant is an insertion of a DNA sequence.
   */
  public static boolean isVariantDnaSequenceAnInsertion(String seq) {
    return VARIANT_DNA_SEQUENCE_INSERTION_PATTERN.matcher(seq).matches();
  }

  /**
   * Checks if variant represents a repeating sequence.
   */
  public static boolean isVariantDnaSequenceARepeat(String seq) {
    return VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.matcher(seq).matches();
  }

  /**
   * Checks if variant represents an unambiguous repeating sequence.
   */
  public static boolean isVariantDnaSequenceAnUnambiguousRepeat(String seq) {
    return VARIANT_DNA_SEQUENCE_UNAMBIGUOUS_REPEAT_PATTERN.matcher(seq).matches();
  }

  /**
   * Checks whether the variant is a replacement of an existing DNA sequence.
   */
  public static boolean isVariantDnaSequenceAReplacement(String seq) {
    // Only the leading '[' is checked. The closing bracket is assumed.
    return seq.startsWith("[");
  }

  /**
   * Gets the length of the variant DNA sequence.
   */
  public static int getVariantDnaSequenceLength(String seq) {
    if (isVariantDnaSequenceARepeat(seq)) {
      Matcher matcher = VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.matcher(seq);
      if (matcher.matches()) {
        // Length is the unit length times the count. "(TA)33" gives 2 * 33 = 66.
        return matcher.group(1).length() * Integer.parseInt(matcher.group(2));
      }
      throw new IllegalStateException("Match error: '" + seq + "' doesn't fit match pattern " +
          VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.pattern());
    }
    int length = seq.length();
    // The two brackets are not part of the sequence, so "[ACG]" has length 3.
    if (isVariantDnaSequenceAReplacement(seq)) {
      // this is a replacement and the sequence is surrounded by brackets '[' and ']'
      length -= 2;
    }
    return length;
  }


  /**
   * Retrieves the repeated part of the sequence (e.g. "(TA)33" returns "TA")
   */
  public static String getRepeatedSequence(String seq) {
    Matcher matcher = VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.matcher(seq);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    // Returns null for non-repeats, while getRepeatCount throws instead.
    return null;
  }


  /**
   * Retrieves the number of times repeated (e.g. "(TA)33" returns 33).
   */
  public static int getRepeatCount(String seq) {
    Matcher matcher = VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.matcher(seq);
    if (matcher.matches()) {
      return Integer.parseInt(matcher.group(2));
    }
    throw new IllegalStateException("Match error: '" + seq + "' doesn't fit match pattern " +
        VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.pattern());
  }


  /**
   * Expands a repeat notation into a series of repeats (e.g. "(TA)3" to "TATATA").
   */
  public static String expandVariantDnaSequence(String seq) {
    if (isVariantDnaSequenceARepeat(seq)) {
      StringBuilder sb = new StringBuilder();
      Matcher matcher = VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.matcher(seq);
      if (matcher.matches()) {
        int numRepeats = Integer.parseInt(matcher.group(2));
        // A repeat count of 0 yields an empty string.
        for (; numRepeats > 0; numRepeats--) {
          sb.append(matcher.group(1));
        }
        return sb.toString();
      }
      else {
        throw new IllegalStateException("Match error: '" + seq + "' doesn't fit match pattern " +
            VARIANT_DNA_SEQUENCE_REPEAT_PATTERN.pattern());
      }
    }
    else if (isVariantDnaSequenceAReplacement(seq)) {
      // Drops the first and last characters, which are the brackets.
      return seq.substring(1, seq.length() - 1);
    }
    return seq;
  }


  /**
   * Checks whether variant will cause frame shift.
   */
  public static boolean willCauseFrameShift(String variantDnaSequence) {
    // Only deletions and multi-base insertions are checked. A length that is not a multiple of 3
    // shifts the frame, so "-" (length 1) shifts it and "[---]" (length 3) does not.
    return (isVariantDnaSequenceADeletion(variantDnaSequence) || isVariantDnaSequenceAnInsertion(variantDnaSequence))
        && getVariantDnaSequenceLength(variantDnaSequence) % 3 != 0;
  }


  /**
   * Checks the amino acid code against IUPAC sequence notation codes
   */
  public static boolean isAminoAcidSequence(String seq) {
    return IUPAC_AMINO_ACID_SEQUENCE_PATTERN.matcher(seq.replaceAll("\\s", "")).matches();
  }


  /**
   * Calculates number of consecutive times the repeated part of a repeat allele occurs in given reference sequence
   * at given position.
   */
  public static int getNumberOfRepeatsInSequence(String allele, Sequence refSeq, long rsPos) throws PgkbException {
    String repeat = getRepeatedSequence(allele);
    if (repeat == null) {
      return 0;
    }

    int repeatLength = repeat.length();
    Reader reader = null;
    try {
      reader = refSeq.getSequenceReader();
      // rsPos is 1-based, so skipping rsPos - 1 characters leaves the reader on that base.
      reader.skip(rsPos - 1);

      int numMatches = 0;
      char cbuf[] = new char[repeatLength];
      // Each pass reads one repeat unit. Counting stops at the first unit that differs (case
      // ignored) or at a short read at the end of the sequence. A unit that matches only in part
      // is not counted.
      while (reader.read(cbuf, 0, repeatLength) == repeatLength && repeat.equalsIgnoreCase(new String(cbuf))) {
        numMatches++;
      }
      return numMatches;
    }
    catch (IOException ex) {
      throw new PgkbException("Error reading from sequence", ex);
    }
    finally {
      IOUtils.closeQuietly(reader);
    }
  }


  /**
   * Retrieves a sub-sequence from reference sequence. This method expects begin/end indexes to use
   * sequence indexing (starting at 1 instead of 0).
   *
   * @param seq reference sequence
   * @param beginIndex sequence position of first base (1-based indexing)
   * @param endIndex sequence position of last base (also 1-based indexing)
   * @return subsequence
   */
  public static String getSubSequenceUsingSequencePosition(Sequence seq, long beginIndex, long endIndex)
      throws PgkbException {
    try {
      // Converts a 1-based inclusive range to a 0-based exclusive one. Only begin moves, so
      // positions 5..7 become indexes 4..7, which is 3 bases.
      return getSubSequence(seq, beginIndex - 1, endIndex);
    }
    catch (IOException ex) {
      throw new PgkbException("Error getting subsequence", ex);
    }
  }


  /**
   * Retrieves a sub-sequence from reference sequence. This method expects begin/end indexes to use
   * programming indexing (i.e. indexes start at 0 and end is "non-inclusive").
   *
   * @param seq reference sequence
   * @param beginIndex array index of first base
   * @param endIndex array index of last base + 1
   * @return subsequence
   */
  public static String getSubSequence(Sequence seq, long beginIndex, long endIndex) throws IOException {
    Reader r = null;
    try {
      r = seq.getSequenceReader();
      return getSubSequence(r, beginIndex, endIndex);
    }
    catch (IOException ex) {
      throw ex;
    }
    catch (Exception ex) {
      // Any non-IO failure while opening the reader is rethrown as an IOException that keeps the
      // original stack trace. Callers therefore only handle IOException.
      IOException ioe = new IOException("Cannot get reader for sequence: " + ex.getMessage());
      ioe.setStackTrace(ex.getStackTrace());
      throw ioe;
    }
    finally {
      Closeables.closeQuietly(r);
    }
  }

  /**
   * Helper for getSubSequence.
   */
  public static String getSubSequence(Reader seqReader, long beginIndex, long endIndex) throws IOException {
    seqReader.skip(beginIndex);
    // Both indexes are 0-based with end exclusive: begin 4 and end 7 request 3 characters. The
    // length is narrowed to int.
    int len = (int) (endIndex - beginIndex);
    char cbuf[] = new char[len];
    seqReader.read(cbuf, 0, len);
    return new String(cbuf);
  }


  public static String getSubSequenceWithReset(Reader seqReader, long beginIndex, long endIndex) throws IOException {
    // The mark limit is Integer.MAX_VALUE so the reset still works after any skip. The reader is
    // left where it was before the call. This needs a reader that supports mark.
    seqReader.mark(Integer.MAX_VALUE);
    String rez = getSubSequence(seqReader, beginIndex, endIndex);
    seqReader.reset();
    return rez;
  }


  /**
   * Returns the complement sequence of the given sequence.
   */
  public static String getComplement(String sequence, boolean ignoreUnrecognizedBases) {
    if (sequence != null) {
      char seq[] = new char[sequence.length()];
      // The tables hold only lower-case keys, so the output is always lower-case. "ACGT" becomes
      // "tgca".
      char bases[] = sequence.toLowerCase().toCharArray();
      for (int x = 0; x < bases.length; x++) {
        // The bound check keeps characters at or above 128 from indexing past the 128-slot table.
        // Such characters are treated as unrecognised.
        if (bases[x] < sf_maxComplementMapSize && sf_basicDnaComplementMap[bases[x]] != ' ') {
          seq[x] = sf_basicDnaComplementMap[bases[x]];
        }
        else {
          if (ignoreUnrecognizedBases) {
            seq[x] = bases[x];
          }
          else {
            seq[x] = '?';
          }
        }
      }
      return new String(seq);
    }
    // Null input gives an empty string, not null.
    return "";
  }

  /**
   * Returns the complement sequence of the given sequence.  Recognizes the full IUPAC DNA list of bases.
   */
  public static String getFullIupacComplement(String sequence) {
    if (sequence != null) {
      char bases[] = sequence.toLowerCase().toCharArray();
      doFullIupacComplement(bases, 0, bases.length);
      return new String(bases);
    }
    return "";
  }


  /**
   * Performs full IUPAC complement in place.
   */
  public static void doFullIupacComplement(char[] bases, int off, int len) {
    int stop = off + len;
    for (int x = off; x < stop; x++) {
      // The caller must lower-case the array first. An upper-case base has no entry here and
      // becomes '?'.
      if (bases[x] < sf_maxComplementMapSize && sf_iupacDnaComplementMap[bases[x]] != ' ') {
        bases[x] = sf_iupacDnaComplementMap[bases[x]];
      }
      else {
        bases[x] = '?';
      }
    }
  }

  public static long calculateReadingFrameStartPosition(Feature prevFeature, Feature curFeature) {
    if (prevFeature.getType() != FeatureType.EXON) {
      throw new IllegalArgumentException("Previous feature is not an exon");
    }
    if (curFeature.getType() != FeatureType.EXON) {
      throw new IllegalArgumentException("Current feature is not an exon");
    }
    // determine strand
    Strand strand = Strand.PLUS;
    // Strand is taken only from the current exon: start above stop means minus strand, where
    // positions descend.
    if (curFeature.getStartPosition() > curFeature.getStopPosition()) {
      strand = Strand.MINUS;
    }
    long overflow;
    if (strand == Strand.PLUS) {
      // Overflow is the number of bases the previous exon adds beyond its last whole codon. For
      // example, reading frame start 100 and stop 110 give 11 bases, so the overflow is 2.
      overflow = (prevFeature.getStopPosition() - prevFeature.getReadingFrameStartPosition() + 1) % 3;
    }
    else {
      overflow = (prevFeature.getReadingFrameStartPosition() - prevFeature.getStopPosition() + 1) % 3;
    }
    if (overflow == 0) {
      return curFeature.getStartPosition();
    }

    if (strand == Strand.PLUS) {
      // plus strand has ascending curFeature positions
      return curFeature.getStartPosition() + 3 - overflow;
    }
    // minus strand has descending curFeature positions
    return curFeature.getStartPosition() - 3 + overflow;
  }


  public static ReferenceSequence lookupDefaultReferenceSequence(Session session, String geneId) throws PgkbException {
    List rez = session.createQuery("from DbReferenceSequence as refSeq where refSeq.gene.accessionId = ? and " +
        "refSeq.curated = ?")
        .setString(0, geneId)
        .setBoolean(1, Boolean.TRUE)
        .list();
    if (rez.isEmpty()) {
      throw new PgkbException("Gene " + geneId + " doesn't have a default reference sequence");
    }
    if (rez.size() > 1) {
      sf_logger.warn("Got more than one default reference sequence for gene " + geneId);
    }
    // When several curated sequences exist, the first row returned wins.
    return (ReferenceSequence)rez.get(0);
  }


  public static String getPdbStructureIdForGene(Session session, String geneId) throws PgkbException {
    List rez = session.createQuery("select xref from DbGene gene join gene.crossReferences as xref where gene.accessionId=? and xref.resource=?")
      .setString(0, geneId)
      .setParameter(1, CrossReferenceResource.PDB)
      .list();
    if (rez.size() == 1) {
      return ((CrossReference)rez.get(0)).getResourceId();
    }
    else if (rez.size() > 1) {
      sf_logger.warn("Multiple PDB Id's for gene " + geneId);
      // When several PDB ids exist, the first row returned wins.
      return ((CrossReference)rez.get(0)).getResourceId();
    }
    return null;
  }


  /**
   * Given a gene feature set and a variation position, this method returns the position in the amino acid protein sequence
   * for the variation.
   */
  public static int getAminoAcidPositionInProteinSeq(FeatureSet featureSet, long varPos) {
    boolean isReverse = featureSet.getParent().getStrand() == Strand.MINUS;
    long length = 0;
    boolean isInExon = false;
    for(Feature feature : featureSet.getFeatures()) {
      if (feature.getType() != FeatureType.EXON) {
        continue;
      }
      long startPos = feature.getGpStartPosition();
      long stopPos = feature.getGpStopPosition();

      if (isReverse) {
        // Exons are walked in list order. Any exon lying wholly before the variant in transcript
        // direction adds its full length, which here is start - stop + 1 because start is the
        // higher position.
        if (stopPos > varPos) {
          length += (startPos - stopPos) + 1;
        }
        else if (varPos > startPos || varPos < stopPos) {
          // position not in this exon
        }
        else {
          length += (startPos - varPos) + 1;
          isInExon = true;
          break;
        }
      }
      else {
        if (varPos > stopPos) {
          length += (stopPos - startPos) + 1;
        }
        else if (varPos > stopPos || varPos < startPos) {
          // position not in this exon
        }
        else {
          length += (varPos - startPos) + 1;
          isInExon = true;
          break;
        }
      }
    }
    if (isInExon) {
      // The codon number is length / 3 rounded up, counting from 1. Lengths 6 and 7 give codons 2
      // and 3.
      if (length % 3 == 0) {
        return (int) length / 3;
      }
      else {
        return (int) (length / 3) + 1;
      }
    }
    else {
      sf_logger.warn("Position not located in exonic region: " + varPos + " in " + featureSet);
    }
    // -1 means the position fell inside no exon.
    return -1;
  }


  public static String getProteinSequence(FeatureSet featureSet) throws PgkbException {
    String dnaSeq = featureSet.getParent().getSequenceString();
    StringBuilder seqBuilder = new StringBuilder();
    // stitch together exonic regions of gene
    for(Feature feature : featureSet.getFeatures()) {
      if (feature.getType() != FeatureType.EXON) {
        continue;
      }
      long startPos = Math.min(feature.getStartPosition(), feature.getStopPosition());
      if (seqBuilder.length() == 0) {
        // For the first exon added, the start is moved down to the reading frame start if that is
        // lower.
        startPos = Math.min(startPos, feature.getReadingFrameStartPosition());
      }
      long stopPos = Math.max(feature.getStartPosition(), feature.getStopPosition());
      // Positions are 1-based and inclusive, so substring(start - 1, stop) takes stop - start + 1
      // bases.
      seqBuilder.append(dnaSeq.substring((int)startPos - 1, (int)stopPos));
    }
    // reverse if needed
    if(featureSet.getParent().getStrand() == Strand.MINUS) {
      seqBuilder = new StringBuilder(getComplement(seqBuilder.reverse().toString(), true));
    }
    // A length that is a multiple of 3 lets every read below fill the whole codon buffer.
    if (seqBuilder.length() % 3 != 0) {
      throw new PgkbException("Coding DNA sequence is not divisible by 3 (" + seqBuilder.toString() + ")");
    }
    StringBuilder aaBuilder = new StringBuilder();
    StringReader reader = null;
    char codon[] = new char[3];
    try {
      reader = new StringReader(seqBuilder.toString().toUpperCase());
      PropertiesEvaluator codonProps = new PropertiesEvaluator(ResourceBundle.getBundle("org.dramevel.util.translation"));
      boolean gotStop = false;
      while (reader.read(codon) > 0) {
        // A stop codon is allowed only as the last codon. Any codon read after it is an error, and
        // the stop itself adds no residue.
        if (gotStop) {
          throw new PgkbException("Got stop codon before end of coding sequence!");
        }

        String aa = codonProps.getProperty(new String(codon));
        if (aa.equals("Stop")) {
          gotStop = true;
        }
        else {
          aaBuilder.append(AminoAcidCodeEnum.fromString(AminoAcidCodeEnum.class, aa).getName());
        }
      }
    }
    catch (MissingResourceException ex) {
      throw new PgkbException("No amino acid translation for '" + new String(codon) + "'");
    }
    catch (IOException ex) {
      throw new PgkbException("Error reading coding sequence");
    }
    finally {
      IOUtils.closeQuietly(reader);
    }
    return aaBuilder.toString();
  }


  public static Set<Gene> getGenesAtPosition(Session session, GoldenPathPosition gpPos) {
    Set<Gene> genes = Sets.newHashSet();
    // get genes that fall within chromosomal region
    genes.addAll(
        session.createQuery("from DbGene gene where gene.chromosome.accessionId=? and " +
            "gene.gpStartPosition <= ? and gene.gpStopPosition >= ?")
            .setString(0, gpPos.getChromosomeId())
            .setLong(1, gpPos.getGpPosition())
            .setLong(2, gpPos.getGpPosition())
            .list()
    );
    return genes;
  }


  public static String getGpVersion(Session session) {
  	List rez = session.createQuery("select p.value from PgkbProperty p where p.name=?")
  	  .setParameter(0, "gpVersion")
  	  .list();
  	// With no gpVersion row, get(0) throws IndexOutOfBoundsException.
  	return (String)rez.get(0);
  }


  /**
   * This method takes a variant name starting with NT, NC or NG and a position and derives a chromosomal
   * location from the sequence index.  The returned array will have two elements.
   *
   *  - ret[0] the chromosome
   *  - ret[1] the chromosomal position
   *
   * @throws PgkbException when something goes wrong
   */
  public static Object[] findChromoPosition(String geneSymbol, String seqId, Long seqPos) throws PgkbException {
    Object[] chromoPosition = null;
    // Only ids of at least 4 characters that start with NT, NC or NG are looked up. All other ids
    // return null.
    if(seqId != null && seqId.length() >= 4 && (seqId.startsWith("NT") || seqId.startsWith("NC") | seqId.startsWith("NG"))) {
      IndexSearcher searcher = null;
      try {
        Directory dictIdx = DictionaryIndexer.getDictionaryIndex();
        if(dictIdx == null) {
          throw new PgkbException("Dictionary index not available");
        }
        searcher = new IndexSearcher(dictIdx, true);
        Query query = DictionaryIndexer.makeExactSequenceQuery(DictionaryIndexer.DICT_REFSEQ, DataSource.NCBI_REFSEQ.getShortName().toLowerCase(), geneSymbol, "name", seqId);
        TopDocs topDocs = searcher.search(query, null, 1);
        // The lookup tries the sequence name first and falls back to the accession id. Only the
        // top hit is used.
        if(topDocs.totalHits == 0) {
          // if we didn't find the result on the sequence NAME try looking for it based on accession id
          query = DictionaryIndexer.makeExactSequenceQuery(DictionaryIndexer.DICT_REFSEQ, DataSource.NCBI_REFSEQ.getShortName().toLowerCase(), geneSymbol, "accessionId", seqId);
          topDocs = searcher.search(query, null, 1);
        }
        if(topDocs.totalHits > 0) {
          Document firstDoc = searcher.doc(topDocs.scoreDocs[0].doc);
          String offsetString = firstDoc.getFieldable("offset").stringValue();
          String chromosome = firstDoc.getFieldable("chromosome").stringValue();
          if(StringUtils.stripToNull(offsetString) == null || StringUtils.stripToNull(chromosome) == null) {
            throw new PgkbException("Improperly stored refseq data" + firstDoc.toString());
          }
          Long offset = Long.valueOf(offsetString);
          Long chrPos = 0L;
          // NT positions are shifted forward by the stored offset: offset 1000 and position 5 give
          // 1005.
          if(seqId.startsWith("NT")) {
            chrPos = seqPos + offset;
          }
          else if(seqId.startsWith("NG")) {
            // NG positions count down from the stored offset, plus 2: offset 1000 and position 5
            // give 997.
            chrPos = offset - seqPos + 2;
          }
          else if(seqId.startsWith("NC")) {
            // NC positions are returned unchanged.
            chrPos = seqPos;
          }
          chromoPosition = new Object[2];
          chromoPosition[0] = chromosome;
          chromoPosition[1] = chrPos;

        }
        // Null here means the id qualified but no matching entry was found.
        return chromoPosition;
      }
      catch (IOException ex) {
        throw new PgkbException("Error running searcher", ex);
      }
      finally {
        Closeables.closeQuietly(searcher);
      }
    }
    return null;
  }

  /**
   * this method retrieves the sequence associated with a sequence ID from ncbi.
   */
  public static String getNcbiSequence(String seqId) throws PgkbException {
    if (StringUtils.stripToNull(seqId) == null) {
      // A null or blank id returns null rather than an empty string.
      return null;
    }
    StringBuilder sequenceBuilder = new StringBuilder();
    BufferedReader reader = null;
    String line;
    try {
      String url = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=nuccore&id=" + URLEncoder.encode(seqId, "UTF-8") + "&rettype=fasta&retmode=text";
      URL ncbiUrl = new URL(url);
      reader = new BufferedReader(new InputStreamReader(ncbiUrl.openStream()));
      while ((line = reader.readLine()) != null) {
        // FASTA header lines start with '>' and are skipped. The remaining lines are trimmed and
        // joined into one string.
        if (!line.startsWith(">")) {
          sequenceBuilder.append(StringUtils.stripToEmpty(line));
        }
      }
    }
    catch(IOException ex){
      throw new PgkbException("Error retrieving sequence for " + seqId);
    }
    finally {
      IOUtils.closeQuietly(reader);
    }
    return sequenceBuilder.toString();
  }

  /**
   * the sequenceID of interest, and a position of aninterest gene.
   * @return the resulting string is split in three substrings of up to length 100.
   */
  public static String[] getPosAndFlanks(String seqId, int position) throws PgkbException {
    String[] results = new String[3];
    String sequence = getNcbiSequence(seqId);
    // Position is a 0-based index into the fetched sequence.
    if (position >= sequence.length() || position < 0) {
      throw new PgkbException("position is outside sequence boundaries for " + seqId + "(length "
                                  + sequence.length() + "): " + position);
    }
    // The left flank holds up to 100 bases before the position. Position 30 gives indexes 0..29.
    results[0] = sequence.substring((position - 100 > 0 ? position - 100 : 0), position);
    results[1] = sequence.substring(position, position + 1);
    // The right flank holds up to 100 bases after the position and is cut short at the end of the
    // sequence.
    results[2] = sequence.substring(position + 1, (position + 101 <= sequence.length() ? position + 101 : sequence.length()));
    return results;
  }

  /**
   * This method takes the ncbi sequenceID, and position of an interest gene, along with a genome build, and using
   * an annoation accessioneer and a blat aligner returns an array that holds the chomosome name and position for
   * the gene of interest.
   * @return the chomosome name and position for the gene of interest.
   */
  public static Object[] convertNcbiToGpPosition(Session sessionDict, Session sessionPgkb, String build, String seqId, long seqPosition) throws PgkbException {

    String mrnaSequence = getNcbiSequence(seqId);
    if (mrnaSequence == null) {
      sf_logger.warn("Sequence not found for " + seqId);
      return null;
    }
    DbNcbiRefSeq ncbiRefSeq = NcbiUtils.lookupMrnaSequence(sessionDict, seqId);
    if (ncbiRefSeq == null) {
      return null;
    }
    // The chromosome name is the stored chromosome value prefixed with "chr".
    Chromosome chr = ChromosomeUtils.lookupChromosomeByName(sessionPgkb, "chr" + ncbiRefSeq.getChromosome());
    ReferenceSequence sequence = new DbReferenceSequence();
    sequence.setSequenceString(mrnaSequence);
    sequence.setAligned(true);
    // Any orientation other than "+" is treated as the minus strand.
    sequence.setStrand(ncbiRefSeq.getContigOrient().equals("+") ?  Strand.PLUS : Strand.MINUS);
    sequence.setGpStartPosition(ncbiRefSeq.getChromosomeStart());
    sequence.setGpStopPosition(ncbiRefSeq.getChromosomeStop());
    sequence.setChromosome(chr);

    BlatRunner runner = BlatRunner.getBlatRunner();
    SortedSet<BlatResult> results = runner.align(OrganismType.HUMAN, build, mrnaSequence);
    BlatResult result = null;
    // The first element in the set's ordering is taken as the alignment to use.
    if (results.size() >= 1) {
      result = results.first();
    }
    if (result == null) {
      sf_logger.warn("No alignment found for " + seqId);
      return null;
    }
    SortedSet<MappingRegion> mappingReqions = runner.getMappingRegions(result.getQueryStrand(), mrnaSequence.length(), result.getBlocks());
    for(MappingRegion region : mappingReqions) {
      sequence.addMappingRegion(region);
    }
    Long gpPosition = CoordinateSystemUtils.calculateGoldenPathPosition(seqPosition, new DbCoordinateSystem(), sequence);
    Object[] location = null;
    if (gpPosition != null) {
      location = new Object[2];
      location[0] = chr.getName();
      location[1] = gpPosition;
    }
    else {
      sf_logger.warn("Sequence found but no position calculated for " + seqId + ":" + seqPosition);
    }
    return location;
  }
}
