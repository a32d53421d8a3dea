/*
 * Attaches DrugBank target identifiers to genes by way of their HGNC ids. storeData reads a CSV,
 * skips its header row, and takes the DrugBank id, target name and HGNC id from columns 0, 2 and
 * 10. It looks up the accession ids of genes holding a matching HGNC cross-reference and adds one
 * DrugBank target reference per record to each gene found. Everything runs in one preview-database
 * session that is committed after the last record.
 */
package org.dramevel.dictionary.gene.datasource;

import com.csvreader.CsvReader;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.db.DbGene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrugBankTargetSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(DrugBankTargetSource.class);
  private static final String[] sf_urls = {
      "http://www.drugbank.ca/system/downloads/current/target_links.csv.zip"
  };


  @Override
  public DataSource getDataSource() {
    return DataSource.DRUG_BANK;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session session = null;
    CsvReader reader = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      // The query is built once and rebound for each record; it yields gene accession ids, which
      // session.load below turns into gene entities.
      Query geneIdQuery = session.createQuery("select g.accessionId from DbGene g join g.crossReferences cr where cr.resource=? and cr.resourceId=?");

      reader = new CsvReader(new FileInputStream(file), Charset.defaultCharset());
      reader.setTextQualifier('"');
      reader.setTrimWhitespace(true);

      reader.readHeaders();
      while (reader.readRecord()) {
        String[] values = reader.getValues();
        String dbid = values[0];
        String name = values[2];
        String hgnc = values[10];
        // Both prefixes are stripped in turn, so "HGNC:1234" and "GNC:1234" each become "1234".
        hgnc = StringUtils.replace(hgnc, "HGNC:", "");
        hgnc = StringUtils.replace(hgnc, "GNC:", "");
        if (!StringUtils.isBlank(hgnc)) {
          List rez = geneIdQuery.setParameter(0, CrossReferenceResource.HGNC).
              setParameter(1, hgnc).
              list();
          if (rez.size() > 0) {
            // The reference is made once per record, so every gene sharing the HGNC id receives
            // the same reference, which also carries the target name.
            CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.DRUGBANK_TARGET, dbid, name);
            for (Object result : rez) {
              Gene gene = (Gene)session.load(DbGene.class, (String)result);
              if (!gene.getCrossReferences().contains(xref)) {
                gene.addCrossReference(xref);
              }
            }
          } else {
            sf_logger.warn("No gene matches target HGNC " + hgnc + " (" + name + ")");
          }
        } else {
          // Records with no HGNC id are skipped and only logged at debug level, while ids that
          // match no gene are logged as warnings above.
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("No HGNC ID found for " + name);
          }
        }
      }
      HibernateUtils.commit(session);
    } catch (Exception ex) {
      // Any exception is caught here, including an index error from a row shorter than eleven
      // columns, so the load stops without a commit and the file name goes into the wrapped
      // message.
      throw new PgkbException("Error storing file "+file, ex);
    } finally {
      HibernateUtils.close(session);
      if (reader != null) {
        reader.close();
      }
    }
  }
}
