/*
 * Splits one gzipped multi-record FASTA download into separate plain-text files in the download
 * directory, one per record. Each file is named from the fourth pipe-separated field of its
 * record's header line. getDataSource and getUrls identify the source and its fixed download list.
 * storeData does the split, writing each record's sequence lines one after another with no line
 * breaks, so an output file holds one unbroken run of characters.
 */
package org.dramevel.dictionary.gene.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for NIH DNA Sequences.
 *
 */
public class NcbiSequencesSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(NcbiSequencesSource.class);
  /**
   * Twenty-five compressed files: chromosomes 1 to 22, X, Y and the mitochondrial one. getUrls
   * returns this same array, so a caller that changes an element changes it for every instance.
   */
  private static final String[] sf_urls = {
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_01/hs_ref_GRCh37_chr1.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_02/hs_ref_GRCh37_chr2.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_03/hs_ref_GRCh37_chr3.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_04/hs_ref_GRCh37_chr4.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_05/hs_ref_GRCh37_chr5.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_06/hs_ref_GRCh37_chr6.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_07/hs_ref_GRCh37_chr7.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_08/hs_ref_GRCh37_chr8.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_09/hs_ref_GRCh37_chr9.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_10/hs_ref_GRCh37_chr10.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_11/hs_ref_GRCh37_chr11.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_12/hs_ref_GRCh37_chr12.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_13/hs_ref_GRCh37_chr13.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_14/hs_ref_GRCh37_chr14.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_15/hs_ref_GRCh37_chr15.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_16/hs_ref_GRCh37_chr16.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_17/hs_ref_GRCh37_chr17.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_18/hs_ref_GRCh37_chr18.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_19/hs_ref_GRCh37_chr19.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_20/hs_ref_GRCh37_chr20.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_21/hs_ref_GRCh37_chr21.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_22/hs_ref_GRCh37_chr22.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_X/hs_ref_GRCh37_chrX.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_Y/hs_ref_GRCh37_chrY.fa.gz",
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/CHR_MT/hs_ref_chrMT.fa.gz"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_SEQUENCES;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }


  @Override
  public void storeData(File file) throws PgkbException {
    // Both are declared outside the try so the finally block can close whichever of them was
    // opened.
    BufferedReader reader = null;
    FileWriter sequenceWriter = null;
    try {
      // open file for reading
      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
      // split file and write to disk
      // Counts the characters of sequence lines in the current record. Lines of 60 and 20
      // characters log "wrote 80 bp".
      int bpCount = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        // A header starts a new record, so the previous record's writer is closed first and its
        // base count logged and reset. Each record's text therefore goes only into its own file.
        if (line.startsWith(">")) {
          if (sequenceWriter != null) {
            sequenceWriter.close();
            sf_logger.debug("\t\twrote " + bpCount + " bp");
            bpCount = 0;
          }
          // The bar is escaped because split takes a regex. For ">a|b|c|d|e" the fields are a to
          // e, header[3] is "d" and the output file is "d.fa". A header with fewer than four
          // fields throws ArrayIndexOutOfBoundsException, which the catch below wraps.
          String[] header = line.split("\\|");
          File file1 = new File(getDownloadDir(), header[3]+".fa");
          // FileWriter truncates an existing file, so a later record with the same fourth field
          // replaces the earlier record's output.
          sequenceWriter = new FileWriter(file1);
          sf_logger.debug("Writing file for: " + header[3]);
        } else {
          if (sequenceWriter != null) {
            sequenceWriter.write(line);
            bpCount += line.length();
          } else {
            // Sequence text before the first header is rejected. Because this throw is inside the
            // try, the catch below wraps it in a second PgkbException.
            throw new PgkbException("File written out of sequence");
          }
        }
      }
      // This closes the last record's file, which no later header line would close. Its base count
      // is not logged.
      if (sequenceWriter != null) {
        sequenceWriter.close();
      }
    } catch (Exception ex) {
      throw new PgkbException("Error splitting sequence files", ex);
    } finally {
      // In the normal path these repeat closes that already happened. After a failure they close
      // whatever was left open.
      IOUtils.closeQuietly(sequenceWriter);
      IOUtils.closeQuietly(reader);
    }
  }
}
