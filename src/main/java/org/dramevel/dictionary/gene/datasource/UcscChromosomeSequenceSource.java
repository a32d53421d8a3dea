/*
 * Loads one whole-chromosome sequence per gzipped FASTA download into the database, keyed by
 * chromosome accession and genome build version. The build version is read from the database and
 * also forms part of each download URL. getUrls, getBuildVersion and storeData therefore all go
 * through getSession, which lazily opens one shared session and prepares the lookup query that
 * later storeData calls reuse. storeData finds or creates the sequence row, streams the file's
 * sequence lines into it through the row's own writer, and commits. close releases the shared
 * session.
 */
package org.dramevel.dictionary.gene.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.ChromosomeSequence;
import org.dramevel.api.DataSource;
import org.dramevel.db.DbChromosomeSequence;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.ChromosomeUtils;
import org.dramevel.util.SequenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcscChromosomeSequenceSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(UcscChromosomeSequenceSource.class);
  private static final String sf_baseUrl = "http://hgdownload.cse.ucsc.edu/goldenPath/";
  /**
   * Relative paths; getUrls puts the base URL and the build version in front of each.
   */
  private static final String[] sf_files = {
      "/chromosomes/chr1.fa.gz",
      "/chromosomes/chr2.fa.gz",
      "/chromosomes/chr3.fa.gz",
      "/chromosomes/chr4.fa.gz",
      "/chromosomes/chr5.fa.gz",
      "/chromosomes/chr6.fa.gz",
      "/chromosomes/chr7.fa.gz",
      "/chromosomes/chr8.fa.gz",
      "/chromosomes/chr9.fa.gz",
      "/chromosomes/chr10.fa.gz",
      "/chromosomes/chr11.fa.gz",
      "/chromosomes/chr12.fa.gz",
      "/chromosomes/chr13.fa.gz",
      "/chromosomes/chr14.fa.gz",
      "/chromosomes/chr15.fa.gz",
      "/chromosomes/chr16.fa.gz",
      "/chromosomes/chr17.fa.gz",
      "/chromosomes/chr18.fa.gz",
      "/chromosomes/chr19.fa.gz",
      "/chromosomes/chr20.fa.gz",
      "/chromosomes/chr21.fa.gz",
      "/chromosomes/chr22.fa.gz",
      "/chromosomes/chrX.fa.gz",
      "/chromosomes/chrY.fa.gz",
      "/chromosomes/chrM.fa.gz"
  };

  /**
   * Takes the chromosome name from the file name: "chr7.fa.gz" gives "chr7" and "chrM.fa.gz" gives
   * "chrM". Because find is used, a name with a prefix, such as "x_chr7.fa.gz", also matches.
   */
  private static final Pattern sf_chromoNamePattern = Pattern.compile("(chr[\\dXYM]+)\\.fa\\.gz");
  private Session m_session = null;
  /**
   * Created in getSession with the build version already bound at position 1, so it is unusable
   * until getSession has run.
   */
  private Query m_chromsomeSequenceQuery;
  private String m_buildVersion;
  private String[] m_urls;

  @Override
  public DataSource getDataSource() {
    return DataSource.UCSC_CHROMOSOME_SEQUENCES;
  }

  @Override
  public String[] getUrls() {
    // Built once and cached. With a build version of hg19 the first entry is base + "hg19" +
    // "/chromosomes/chr1.fa.gz", giving ".../goldenPath/hg19/chromosomes/chr1.fa.gz". The first
    // call opens a database session through getBuildVersion.
    if (m_urls == null) {
      m_urls = new String[sf_files.length];
      for (int x = 0; x < sf_files.length; x++) {
        m_urls[x] = sf_baseUrl + getBuildVersion() + sf_files[x];
      }
    }
    return m_urls;
  }


  @Override
  public void storeData(File file) throws PgkbException {
    sf_logger.info("Saving chromosome sequence for: " + file);
    Matcher matcher = sf_chromoNamePattern.matcher(file.getName());
    if (matcher.find()) {
      String chromoName = matcher.group(1);
      // Calling getSession here also guarantees that m_chromsomeSequenceQuery exists before the
      // next statement uses it.
      Chromosome chromo = ChromosomeUtils.lookupChromosomeByName(getSession(), chromoName);
      if (chromo == null) {
        throw new PgkbException("Could not load chromosome for " + chromoName);
      }
      
      // query for existing chromosome sequence
      List rez = m_chromsomeSequenceQuery
          .setParameter(0, chromo.getAccessionId())
          .list();
      
      ChromosomeSequence chrSequence;
      // No match creates a new row and exactly one match reuses it. More than one match for the
      // same accession and build stops the load.
      if (rez.size() > 0) {
        if (rez.size() > 1) {
          throw new PgkbException(rez.size() + " chromosome sequences found for " + chromoName + " in " + getBuildVersion());
        }
        chrSequence = (ChromosomeSequence)rez.get(0);
        
      } else {
        // The new row is saved and passed to HibernateUtils.commit before any sequence is written,
        // so a later failure while writing still leaves the row in place.
        chrSequence = HibernateUtils.newInstance(getSession(), DbChromosomeSequence.class);
        chrSequence.setChromosome(chromo);
        chrSequence.setBuildVersion(getBuildVersion());
        getSession().save(chrSequence);
        HibernateUtils.commit(getSession());
      }

      Writer sequenceWriter = null;
      BufferedReader reader = null;
      try {
        sequenceWriter = chrSequence.getSequenceWriter();

        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
        if (sf_logger.isInfoEnabled()) {
          sf_logger.info("\tWriting sequence...");
        }
        String line;
        // The single header line is skipped, not written. A second ">" line throws PgkbException,
        // which is not an IOException, so it escapes the catch below and only the finally block
        // runs.
        boolean gotFirst = false;
        while ((line = reader.readLine()) != null) {
          if (line.startsWith(">")) {
            if (gotFirst) {
              throw new PgkbException("File "+ file +" has multiple sequences");
            }
            gotFirst = true;
          } else {
            sequenceWriter.write(line);
          }
        }
        // The writer is closed before the commit so the commit comes after all writing has ended.
        // The quiet close in finally then does nothing more.
        sequenceWriter.close();
        HibernateUtils.commit(getSession());
        if (sf_logger.isInfoEnabled()) {
          sf_logger.info("\tSaved");
        }

      } catch (IOException ex) {
        throw new PgkbException("Error processing file " + file, ex);

      } finally {
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(sequenceWriter);
      }
    } else {
      throw new PgkbException("Cannot figure out chromosome name from " + file.getName());
    }
  }
  
  
  /**
   * m_session is assigned before the query is built because createQuery goes through getSession
   * again, and getBuildVersion also calls getSession. With the field already set, those calls
   * return at once instead of recursing. Only the build parameter is bound here; storeData binds
   * the accession at position 0 on each call.
   */
  public Session getSession() {
    if (m_session == null) {
      m_session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      m_chromsomeSequenceQuery = getSession().createQuery("from DbChromosomeSequence cs where cs.chromosome.accessionId = ? and cs.buildVersion = ?")
          .setParameter(1, getBuildVersion());
    }
    return m_session;
  }
  
  /**
   * 
   * @return the genome build version
   */
  public String getBuildVersion() {
    // Read through the session on first use and cached, so the URLs and stored rows all use one
    // value.
    if (m_buildVersion == null) {
      m_buildVersion = SequenceUtils.getGpVersion(getSession());
    }
    return m_buildVersion;
  }

  @Override
  public void close() {
    HibernateUtils.close(m_session);
  }
}
