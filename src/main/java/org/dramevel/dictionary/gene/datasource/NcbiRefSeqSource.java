/*
 * Hands the file to the superclass's storeData first, then links each DbNcbiRefSeq whose feature
 * ID starts with GeneID to the DbNcbiGeneInfo row with that numeric ID. It works in the dictionary
 * session, commits after each link, and reopens the session every 200 query results.
 */
package org.dramevel.dictionary.gene.datasource;

import de.schlichtherle.io.File;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.gene.db.DbNcbiGeneInfo;
import org.dramevel.dictionary.gene.db.DbNcbiRefSeq;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for NCBI RefSeq sequence-to-gene data.
 *
 */
public class NcbiRefSeqSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(NcbiRefSeqSource.class);
  private static final String[] sf_urls = new String[] {
      "ftp://ftp.ncbi.nih.gov/genomes/H_sapiens/mapview/seq_gene.md.gz"
  };

  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_REFSEQ;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }


  @Override
  protected void storeData(File file) throws PgkbException {
    super.storeData(file);

    int ncbiGenesProcessed = 0;
    Session session = null;

    try {
      session = HibernateUtils.getDictionarySession();

      // Only the ID and feature ID are selected, so each result is an Object[] of two plain values
      // rather than an entity, and the list stays usable after the session is reopened.
      List rez = session.createQuery("select rs.id,rs.featureId from DbNcbiRefSeq rs where rs.featureId like 'GeneID%'").list();
      Iterator it = rez.iterator();
      while (it.hasNext()) {
        ncbiGenesProcessed++;

        Object[] fields = (Object[])it.next();
        Long refSeqId = (Long)fields[0];
        String featureId = (String)fields[1];

        // The text between the first and second colon is taken as the gene ID, e.g. GeneID:1234
        // gives 1234; a feature ID with nothing after the colon makes the index access throw
        // ArrayIndexOutOfBoundsException.
        String ncbiGeneIdString = featureId.split(":")[1];
        if (!StringUtils.isBlank(ncbiGeneIdString)) {
          DbNcbiRefSeq refSeq = (DbNcbiRefSeq)session.load(DbNcbiRefSeq.class, refSeqId);

          // A gene ID with no DbNcbiGeneInfo row leaves the RefSeq unlinked. A failure to link is
          // logged at debug level and the row is skipped.
          try {
            DbNcbiGeneInfo ncbiGene = (DbNcbiGeneInfo)session.get(DbNcbiGeneInfo.class, Long.valueOf(ncbiGeneIdString));
            refSeq.setGeneInfo(ncbiGene);
            // One commit per record; a non-numeric ID makes Long.valueOf throw, which lands in the
            // catch below like any other linking failure.
            HibernateUtils.commit(session);
          } catch (Exception ex) {
            sf_logger.debug("Error associating RefSeq to Gene: no valid NCBI Gene record with id " + ncbiGeneIdString + " (probably removed)");
            // can't proceed
          }
        }

        // The counter also includes records skipped for a blank ID, so the session is reopened
        // after every 200 query results.
        if (ncbiGenesProcessed % 200 == 0) {
          HibernateUtils.close(session);
          session = HibernateUtils.getDictionarySession();
          sf_logger.debug("Processed " + ncbiGenesProcessed + " sequence records and resetting session");
        }
      }
    } finally {
      HibernateUtils.close(session);
      sf_logger.debug("Processed " + ncbiGenesProcessed + " sequence records");
    }
  }
}
