/*
 * Loads HGNC records and links them to genes in the preview database by approved symbol. getUrls
 * requests approved entries with nine columns in a fixed order, which the IDX constants mirror.
 * storeData reads the download line by line and turns each line into a DbHgnc with parseLine. For
 * every gene whose symbol equals the approved symbol, it adds an HGNC cross-reference and stores
 * the HGNC aliases as synonyms through storeAltNames. One session covers the file and is committed
 * after the last line.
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
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.gene.db.DbHgnc;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;

public class HgncSource extends AbstractSource {

  /**
   * These positions follow the col= parameters of the download URL in order: id, approved symbol,
   * name, status, previous symbols, aliases, chromosome, accession ids and RefSeq ids. Changing
   * either the URL or these indices means changing the other.
   */
  private static final Integer IDX_HGNCID = 0;
  private static final Integer IDX_SYMBOL = 1;
  private static final Integer IDX_NAME = 2;
  private static final Integer IDX_STATUS = 3;
  private static final Integer IDX_PREVSYMB = 4;
  private static final Integer IDX_SYNONYMS = 5;
  private static final Integer IDX_CHROMO = 6;
  private static final Integer IDX_ACCNUMBERS = 7;
  private static final Integer IDX_REFSEQIDS = 8;

  private static final String[] sf_urls = {
      "http://www.genenames.org/cgi-bin/hgnc_downloads.cgi?title=HGNC+output+data&hgnc_dbtag=on&col=gd_hgnc_id&col=gd_app_sym&col=gd_app_name&col=gd_status&col=gd_prev_sym&col=gd_aliases&col=gd_pub_chrom_map&col=gd_pub_acc_ids&col=gd_pub_refseq_ids&status=Approved&status_opt=2&where=&order_by=gd_app_sym_sort&format=text&limit=&submit=submit&.cgifields=&.cgifields=chr&.cgifields=status&.cgifields=hgnc_dbtag"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.HGNC;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public String getDownloadedFilenameHint() {
    return "hgnc.tsv";
  }

  @Override
  public void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader br = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      String line;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      while ((line = br.readLine()) != null) {
        DbHgnc hgnc = parseLine(line);
        // blank lines yield no record
        if (hgnc == null) {
          continue;
        }
        // Matching is by exact approved symbol, and a record whose symbol belongs to no gene adds
        // nothing. A PgkbException from parseLine on a line of the wrong width ends the load
        // before the commit.
        List genes = session.createQuery("from DbGene g where g.symbol=?")
            .setParameter(0, hgnc.getApprovedSymbol()).list();
        for (Object result : genes) {
          Gene gene = (Gene) result;
          // The id is held as a Long, so a record parsed from "HGNC:5" yields "5" here and the
          // reference gets the bare number.
          String hgncId = hgnc.getHgncId().toString();
          hgncId = StringUtils.replace(hgncId, "HGNC:", "");
          CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.HGNC, hgncId);
          if (!gene.getCrossReferences().contains(xref)) {
            gene.addCrossReference(xref);
          }
          // This runs once per matched gene, so every gene sharing the symbol receives the same
          // aliases as synonyms.
          storeAltNames(session, hgnc.getAliases(), AlternateNameType.SYNONYM, DataSource.HGNC, gene);
        }
      }

      HibernateUtils.commit(session);

    } catch (IOException ex) {
      throw new PgkbException("Error with file I/O: " + file, ex);
    } finally {
      HibernateUtils.close(session);
      IOUtils.closeQuietly(br);
    }
  }

  /**
   * Returns null for a blank line or one whose ID column (e.g. "HGNC:5" or "5") holds no number,
   * such as the header. Otherwise the line needs exactly 9 tab-separated fields, or it throws
   * PgkbException. Blank list columns are left unset, and non-blank ones are split on commas.
   */
  protected static DbHgnc parseLine(String line) throws PgkbException {
    if (StringUtils.isBlank(line)) {
      return null;
    }
    List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));
    if (fields == null || fields.size() != 9) {
      throw new PgkbException("Unexpected number of fields in line: " + (fields != null ? fields.size() : 0));
    }

    // the download asks for ids with their "HGNC:" tag; the header line has no number
    String hgncId = StringUtils.removeStart(fields.get(IDX_HGNCID), "HGNC:");
    if (!hgncId.matches("\\d+")) {
      return null;
    }
    DbHgnc hgnc = new DbHgnc();
    // For "HGNC:5" the prefix is removed to leave "5", which passes the digit check and is stored
    // as 5L.
    hgnc.setHgncId(Long.valueOf(hgncId));
    // storeData reads the symbol, id and aliases from the record; the other fields set below
    // travel with the DbHgnc.
    hgnc.setApprovedSymbol(fields.get(IDX_SYMBOL));
    hgnc.setApprovedName(fields.get(IDX_NAME));
    hgnc.setStatus(fields.get(IDX_STATUS));
    hgnc.setChromosome(fields.get(IDX_CHROMO));
    if (!StringUtils.isBlank(fields.get(IDX_PREVSYMB))) {
      hgnc.addPreviousSymbols(Lists.newArrayList(sf_commaSplitter.split(fields.get(IDX_PREVSYMB))));
    }
    if (!StringUtils.isBlank(fields.get(IDX_SYNONYMS))) {
      hgnc.addAliases(Lists.newArrayList(sf_commaSplitter.split(fields.get(IDX_SYNONYMS))));
    }
    if (!StringUtils.isBlank(fields.get(IDX_ACCNUMBERS))) {
      hgnc.addAccessionNumbers(Lists.newArrayList(sf_commaSplitter.split(fields.get(IDX_ACCNUMBERS))));
    }
    if (!StringUtils.isBlank(fields.get(IDX_REFSEQIDS))) {
      hgnc.addRefSeqIds(Lists.newArrayList(sf_commaSplitter.split(fields.get(IDX_REFSEQIDS))));
    }
    return hgnc;
  }
}
