/*
 * Reads a ModBase model listing line by line and turns each line into a DbModBase. For records
 * whose taxonomy ID is 9606 (human in NCBI taxonomy), it attaches a MODBASE cross-reference to
 * every gene found through the record's UniProt ID. parseLine does all the parsing, while
 * storeData owns the PREVIEW session and the reader and commits once after the whole file. Blank
 * lines are skipped, but a line with the wrong number of fields aborts the load with nothing
 * committed.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.gene.db.DbModBase;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;

/**
 * This class parses ModBase data.
 *
 */
public class ModBaseSource extends AbstractSource {

  /**
   * Zero-based positions of the 17 fields split from each line; parseLine requires exactly that
   * count.
   */
  private static final Integer IDX_TYPE = 0;
  private static final Integer IDX_UNIPROTID = 1;
  private static final Integer IDX_CRC64 = 2;
  private static final Integer IDX_TAXID = 3;
  private static final Integer IDX_MODELID = 4;
  private static final Integer IDX_TARGETSTART = 5;
  private static final Integer IDX_TARGETEND = 6;
  private static final Integer IDX_PDBCODE = 7;
  private static final Integer IDX_PDBCHAIN = 8;
  private static final Integer IDX_PDBSTART = 9;
  private static final Integer IDX_PDBEND = 10;
  private static final Integer IDX_SEQID = 11;
  private static final Integer IDX_EVALUE = 12;
  private static final Integer IDX_MODELSCORE = 13;
  private static final Integer IDX_MODPIPEQUALSCORE = 14;
  private static final Integer IDX_ZDOPESCORE = 15;
  private static final Integer IDX_MODELDATE = 16;
  private static final String[] sf_urls = new String[] { "ftp://salilab.org/databases/modbase/modbase_models.all.gz" };

  @Override
  public DataSource getDataSource() {
    return DataSource.MODBASE;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void storeData(File file) throws PgkbException {

    Session session = null;
    BufferedReader br = null;

    try {

      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      //process each line of the file
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

      String line;
      // Lines are decoded in the platform default charset, because the InputStreamReader is built
      // without one.
      while ((line = br.readLine()) != null) {
        DbModBase mod = parseLine(line);
        // mod is null only for a blank line, which is passed over; records with any other taxonomy
        // value are ignored.
        if( mod != null && mod.getTaxonomyID().equals("9606") ){
          List<Gene> genes = GeneUtils.getGenesFromXref(session, CrossReferenceResource.UNIPROT, mod.getUniprotId());
          for (Gene gene : genes) {
            // The cross-reference value is the record's UniProt ID, the same value used for the
            // gene lookup above.
            String modbaseId = mod.getUniprotId();
            CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.MODBASE, modbaseId);
            // Adds the cross-reference only when the gene does not already hold an equal one, so
            // several models for one UniProt ID do not stack duplicates on a gene.
            if (!gene.getCrossReferences().contains(xref)) {
              gene.addCrossReference(xref);
            }
          }
        }
      }

      HibernateUtils.commit(session);

    } catch (IOException ex) {
      // Only I/O errors are wrapped here. A PgkbException from parseLine leaves the method
      // directly, and in both cases the finally block closes the session without a commit.
      throw new PgkbException("Error with file I/O: " + file, ex);

    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }

  /**
   * Parses a single line of ModBase data
   */
  protected static DbModBase parseLine(String line) throws PgkbException {
    // Returns null rather than throwing, so storeData can pass over empty lines.
    if( StringUtils.isBlank(line) ){
      return null;
    }
    List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));
    // Lists.newArrayList never returns null, so the size test is what matters: a line with 16 or
    // 18 fields throws, reporting the count found.
    if( fields == null || fields.size() != 17 ){
      throw new PgkbException("Unexpected number of fields in line: " + (fields != null ? fields.size() : 0));
    }
    // Every field is copied as a string with no parsing or trimming; the taxonomy and UniProt
    // fields are the two values storeData reads back.
    DbModBase mod = new DbModBase();
    mod.setDatasetType(fields.get(IDX_TYPE));
    mod.setCrc64(fields.get(IDX_CRC64));
    mod.setEvalue(fields.get(IDX_EVALUE));
    mod.setModelDate(fields.get(IDX_MODELDATE));
    mod.setModelID(fields.get(IDX_MODELID));
    mod.setModelScore(fields.get(IDX_MODELSCORE));
    mod.setModPipeQualityScore(fields.get(IDX_MODPIPEQUALSCORE));
    mod.setPdbBegin(fields.get(IDX_PDBSTART));
    mod.setPdbChain(fields.get(IDX_PDBCHAIN));
    mod.setPdbCode(fields.get(IDX_PDBCODE));
    mod.setPdbEnd(fields.get(IDX_PDBEND));
    mod.setTargetBeg(fields.get(IDX_TARGETSTART));
    mod.setTargetEnd(fields.get(IDX_TARGETEND));
    mod.setSeqIdentity(fields.get(IDX_SEQID));
    mod.setTaxonomyID(fields.get(IDX_TAXID));
    mod.setUniprotId(fields.get(IDX_UNIPROTID));
    mod.setZdopeScore(fields.get(IDX_ZDOPESCORE));
    return mod;
  }
}
