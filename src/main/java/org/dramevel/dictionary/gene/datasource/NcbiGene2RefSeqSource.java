/*
 * Reads the gzip-compressed NCBI gene2refseq table, keeping human lines on the configured
 * reference assembly whose genomic accession starts with NC. For each, it sets the matching genes'
 * strand and borders and adds RefSeq DNA, RNA and protein cross-references with the version suffix
 * dropped. Genes are found in two steps: the Lucene finder maps an Entrez Gene ID to accession
 * IDs, and each ID is then loaded from the PREVIEW session by primary key. Work is committed in
 * batches tied to the count of genes handled, with a fresh session after each batch and a final
 * commit at the end.
 */
package org.dramevel.dictionary.gene.datasource;

import com.google.common.collect.Lists;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.api.Strand;
import org.dramevel.db.DbGene;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.gene.db.DbNcbiGeneRefSeq;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.GeneUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.PropertiesEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class processes NCBI gene2refseq.
 *
 */
public class NcbiGene2RefSeqSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(NcbiGene2RefSeqSource.class);
  private static final PropertiesEvaluator sf_properties = new PropertiesEvaluator(ResourceBundle.getBundle("org.dramevel.dictionary.Sources"));
  /**
   * Read once, when the class loads, from the Sources bundle; storeData keeps only lines whose
   * assembly field contains this text as a substring.
   */
  private static final String sf_referenceAssembly = sf_properties.getProperty("variant.reference.version");
  /**
   * Prefix that a line's genomic accession must have; lines on any other genomic accession are
   * ignored.
   */
  private static final String sf_chromoSequencePrefix = "NC";
  private static final String HUMAN_TAXON = "9606";
  private static final Integer TAX_ID = 0;
  private static final Integer GENEID = 1;
  private static final Integer STATUS = 2;
  private static final Integer RNA_NUCLEOTIDE_ACCESSION = 3;
  private static final Integer RNA_NUCLEOTIDE_GI = 4;
  private static final Integer PROTEIN_ACCESSION = 5;
  private static final Integer PROTEIN_GI = 6;
  private static final Integer GENOMIC_NUCLEOTIDE_ACCESSION = 7;
  private static final Integer GENOMIC_NUCLEOTIDE_GI = 8;
  private static final Integer START_POSITION_ON_THE_GENOMIC_ACCESSION = 9;
  private static final Integer END_POSITION_ON_THE_GENOMIC_ACCESSION = 10;
  private static final Integer ORIENTATION = 11;
  private static final Integer ASSEMBLY = 12;
  private static final String[] sf_urls = new String[] { "ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene2refseq.gz" };

  @Override
  public DataSource getDataSource() {
    return DataSource.NCBI_GENE2REFSEQ;
  }

  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  protected void storeData(File file) throws PgkbException {

    // Counts gene updates rather than lines, so one line that maps to three genes adds three. It
    // drives the batch commits and the closing debug message.
    int genesProcessed = 0;
    // Counts every line, including skipped ones, so the value logged on error is the 1-based line
    // in the decompressed file.
    int lineNumber = 0;
    Session session = null;
    LuceneObjectFinder finder = null;
    BufferedReader reader = null;

    try {

      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

      finder = new LuceneObjectFinder();
      // Opened before reading starts and closed in finally, after the session.
      finder.open();

      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

      String line;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        // only interested in human data
        if ( line.startsWith(HUMAN_TAXON) ) {
          // The prefix test is on raw text; parseLine then requires the taxon to equal 9606
          // exactly and throws otherwise, which ends the run through the catch below.
          DbNcbiGeneRefSeq seq = parseLine(line);
          // Both checks must pass, so a line on the right assembly but on a non-NC accession is
          // skipped.
          if( seq.getAssembly().contains(sf_referenceAssembly) && seq.getGenomicNucleotideAcc().startsWith(sf_chromoSequencePrefix) ){

            Set<String> accIds = finder.getAccIdsFromXref(ObjectType.GENE, CrossReferenceResource.ENTREZ_GENE, String.valueOf(seq.getNcbiGeneId()));
            if( accIds.isEmpty() ){
              continue;
            }

            // One Entrez ID can map to several accession IDs, and each gene is updated from the
            // same line.
            for (String accId : accIds) {
              // re-retrieved from the session, so it has attached objects
              Gene gene = (Gene) session.get(DbGene.class, accId);
              // Genes absent from this session or without a chromosome are skipped and not
              // counted.
              if (gene == null || gene.getChromosome() == null) {
                continue;
              }
              // Only "-" gives MINUS; any other orientation value is taken as PLUS.
              Strand strand = seq.getOrientation().equals("-") ? Strand.MINUS : Strand.PLUS;
              gene.setStrand(strand);
              // Long.valueOf throws NumberFormatException on a non-numeric position, which ends
              // the run through the catch with the line number logged.
              GeneUtils.setGeneBorders(gene, strand, Long.valueOf(seq.getStartPosition()), Long.valueOf(seq.getEndPosition()));

              if (!StringUtils.isBlank(seq.getGenomicNucleotideAcc())) {
                // The split takes a regex, hence the escaped dot. Only the part before the version
                // is kept, so NM_12345.6 becomes NM_12345; a value with no dot or with more than
                // one dot is not added.
                String[] fields = seq.getGenomicNucleotideAcc().split("\\.");
                if (fields.length == 2) {
                  CrossReferenceUtils.addXref(session, gene, CrossReferenceResource.REFSEQ_DNA, fields[0]);
                }
              }
              if (!StringUtils.isBlank(seq.getRnaNucleotideAcc())) {
                String[] fields = seq.getRnaNucleotideAcc().split("\\.");
                if (fields.length == 2) {
                  CrossReferenceUtils.addXref(session, gene, CrossReferenceResource.REFSEQ_RNA, fields[0]);
                }
              }
              if (!StringUtils.isBlank(seq.getProteinAcc())) {
                String[] fields = seq.getProteinAcc().split("\\.");
                if (fields.length == 2) {
                  CrossReferenceUtils.addXref(session, gene, CrossReferenceResource.REFSEQ_PROTEIN, fields[0]);
                }
              }
              genesProcessed++;
            }
          }
        }

        // Checked after every line. When the count is a positive multiple of 250, the work is
        // committed and the session replaced, and each later gene is fetched again through the new
        // session.
        if (genesProcessed > 0 && genesProcessed % 250 == 0) {
          HibernateUtils.commit(session);
          HibernateUtils.close(session);
          session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
        }
      }

      // Commits what remains after the last full batch; with 1,100 genes, batches commit at 250,
      // 500, 750 and 1,000, and this commits the last 100.
      HibernateUtils.commit(session);

    } catch (Exception ex) {
      sf_logger.error("Couldn't load genes from "+file+", exception on line "+lineNumber, ex);
      // Any exception, including a PgkbException from parseLine, is wrapped again; batches already
      // committed stay in the database.
      throw new PgkbException(ex);

    } finally {
      HibernateUtils.close(session);
      sf_logger.debug("Processed "+genesProcessed+" genes");
      if (finder != null) {
        finder.close();
      }
      if (reader != null) {
        try {
          // A failure to close is logged and swallowed, so it cannot replace an exception already
          // thrown from the try block.
          reader.close();
        } catch (IOException ex) {
          sf_logger.error("Couldn't close "+file, ex);
        }
      }

    }
  }

  /**
   * Parses all fields from a line of NCBI Gene2RefSeq data, returning a DbNcbiGeneRefSeq or null if the line is blank.
   *
   * Order of fields in Gene2RefSeq: <br>
   * 0. tax_id<br>
   * 1. GeneID<br>
   * 2. status<br>
   * 3. RNA_nucleotide_accession.version<br>
   * 4. RNA_nucleotide_gi<br>
   * 5. protein_accession.version<br>
   * 6. protein_gi<br>
   * 7. genomic_nucleotide_accession.version<br>
   * 8. genomic_nucleotide_gi<br>
   * 9. start_position_on_the_genomic_accession<br>
   * 10. end_position_on_the_genomic_accession<br>
   * 11. orientation<br>
   * 12. assembly<br>
   */
  protected static DbNcbiGeneRefSeq parseLine(String line) throws PgkbException {
    //Does the line exist?
    if( StringUtils.isBlank(line) ){
      return null;
    }

    List<String> fields = Lists.newArrayList(sf_tabSplitter.split(line));

    // Sanity checks
    if( fields.size() != 13 ){
      // A line must split into exactly 13 fields, matching positions 0 to 12 listed above; any
      // other count is rejected with the count found.
      throw new PgkbException("Unexpected number of fields: "+fields.size());
    }
    if( !fields.get(TAX_ID).equals(HUMAN_TAXON) ){
      throw new PgkbException("Non-human taxonomy: "+fields.get(TAX_ID));
    }

    DbNcbiGeneRefSeq seq = new DbNcbiGeneRefSeq();
    // The gene ID is parsed to an Integer, so a non-numeric value throws NumberFormatException;
    // positions and all other fields stay strings, and the GI and status fields are stored but
    // never read by storeData.
    seq.setNcbiGeneId(Integer.valueOf(fields.get(GENEID)));
    seq.setAssembly(fields.get(ASSEMBLY));
    seq.setStartPosition(fields.get(START_POSITION_ON_THE_GENOMIC_ACCESSION));
    seq.setEndPosition(fields.get(END_POSITION_ON_THE_GENOMIC_ACCESSION));
    seq.setStatus(fields.get(STATUS));
    seq.setRnaNucleotideAcc(fields.get(RNA_NUCLEOTIDE_ACCESSION));
    seq.setRnaNucleotideGi(fields.get(RNA_NUCLEOTIDE_GI));
    seq.setProteinAcc(fields.get(PROTEIN_ACCESSION));
    seq.setProteinGi(fields.get(PROTEIN_GI));
    seq.setGenomicNucleotideAcc(fields.get(GENOMIC_NUCLEOTIDE_ACCESSION));
    seq.setGenomicNucleotideGi(fields.get(GENOMIC_NUCLEOTIDE_GI));
    seq.setOrientation(fields.get(ORIENTATION));
    return seq;
  }

}
