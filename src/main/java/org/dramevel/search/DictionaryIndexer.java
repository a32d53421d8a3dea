package org.dramevel.search;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.dictionary.disease.DiseaseDictUtils;
import org.dramevel.dictionary.drug.DrugDictUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.PropertiesEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes data from Dictionary database.
 * Directory is set in DrameVel.properties file.
 *
 */
public class DictionaryIndexer {

  private static final Logger sf_logger = LoggerFactory.getLogger(DictionaryIndexer.class);

  /**
   * These lowercased short names are stored as dictionary values and matched by exact TermQuery in
   * makeExactSequenceQuery.
   */
  public static final String DICT_DRUG = ObjectType.DRUG.getShortName().toLowerCase();
  public static final String DICT_REFSEQ = ObjectType.REFERENCE_SEQUENCE.getShortName().toLowerCase();
  public static final String DICT_DISEASE = ObjectType.DISEASE.getShortName().toLowerCase();
  public static final String FIELD_DICTIONARY = "dictionary";
  public static final String FIELD_SYSTEM = "system";
  public static final String FIELD_ACCID = "accessionId";
  public static final String FIELD_NAME = "name";
  public static final String FIELD_NAMETOKEN = "nameTokened";
  public static final String FIELD_DATA = "hasData";
  public static final String FIELD_INPGKB = "inPgkb";
  public static final String FIELD_CHROMOSOME = "chromosome";
  public static final String FIELD_OFFSET = "offset";
  public static final String FIELD_GENE = "gene";
  public static final String YES = "y";
  public static final String NO = "n";

  private Directory pgkbIndex;
  private IndexSearcher pgkbSearcher;

  private IndexWriter indexWriter;

  private Session sessionDict = null;
  private Session sessionPgkbH3 = null;

  /**
   * These are the types accepted by index(type). VARIANT passes the check but has nothing to index,
   * so index(VARIANT) returns without touching the index.
   */
  private static final Set<ObjectType> sf_validTypes = Sets.newHashSet();
  static {
    sf_validTypes.add(ObjectType.VARIANT);
    sf_validTypes.add(ObjectType.DRUG);
    sf_validTypes.add(ObjectType.DISEASE);
    sf_validTypes.add(ObjectType.REFERENCE_SEQUENCE);
  }

  /**
   * Sets up the indexer
   *
   * @param update flag for updating an existing index
   * @throws PgkbException
   */
  protected void initialize(Boolean update) throws PgkbException {
    sessionDict = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
    sessionPgkbH3 = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    // This throws if the main PGKB index directory is empty, so the main index must exist before
    // the dictionary can be built.
    pgkbIndex = getDramevelIndex();
    try{
      // Opened read-only. It is only used to check whether an external ontology id is already
      // cited by a PGKB object.
      pgkbSearcher = new IndexSearcher(pgkbIndex, true);
    }catch (Exception ex){
      throw new PgkbException("Error initializing DictionaryIndexer", ex);
    }
    File indexDir = getDictionaryIndexFile();
    try {
      Directory dictIdx = FSDirectory.open(indexDir);
      // A full rebuild removes the whole directory first. An update keeps the existing files.
      if (indexDir.listFiles() != null && indexDir.listFiles().length > 0 && !update) {
        // if index exists, then remove it
        FileUtils.deleteDirectory(indexDir);
        sf_logger.warn("Index already exists, deleted");
      }
      if (sf_logger.isDebugEnabled()) {
        if (update) {
          sf_logger.debug("Updating dictionary index in " + indexDir + "...");
        }
        else {
          sf_logger.debug("Building new dictionary index in " + indexDir + " ...");
        }
      }
      // An update uses CREATE_OR_APPEND, so an update against an empty directory still builds a
      // new index.
      indexWriter = LuceneUtils.createIndexWriter(dictIdx,
          new StandardAnalyzer(LuceneUtils.LUCENE_VERSION),
          update ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE, 256);
    } catch (IOException ex) {
      throw new PgkbException("Error initializing IndexWriter", ex);
    }
  }

  /**
   * Cleans up the indexer
   */
  protected void close() {
    HibernateUtils.close(sessionDict);
    HibernateUtils.close(sessionPgkbH3);
    try {
      if (pgkbSearcher != null) {
        pgkbSearcher.close();
      }
      if (pgkbIndex != null) {
        pgkbIndex.close();
      }
      if (indexWriter != null) {
        indexWriter.close();
      }
    } catch (IOException ex) {
      sf_logger.error("Error closing PGKB searcher", ex);
    }
  }

  /**
   * Index the dictionary for all the valid types.
   * If a type is given, it will only index the dictionary for that type.
   *
   * @param type valid type to index the dictionary
   * @param update flag to update existing index, do not rebuild it
   * @throws PgkbException
   */
  public void index(ObjectType type, Boolean update) throws PgkbException {
    if( type != null && !sf_validTypes.contains(type)) {
      throw new PgkbException("Not a valid ObjectType to index: " + type);
    }
    if( type == ObjectType.VARIANT ) {
      return;
    }
    try {
      initialize(update);
      if (type == null || type == ObjectType.DISEASE) {
        sf_logger.info("indexing diseases");
        indexPgkbDiseases();
        indexMeshDiseases();
        indexSnomedDiseases();
      }
      if (type == null || type == ObjectType.DRUG) {
        sf_logger.info("indexing drugs");
        indexPgkbDrugs();
        indexAtcDrugs();
      }
      if (type == null || type == ObjectType.REFERENCE_SEQUENCE) {
        sf_logger.info("indexing sequences");
        indexNcbiSequences();
      }

      // This is reached only when every selected indexer finished without throwing.
      try {
        indexWriter.optimize();
        indexWriter.commit();
      } catch (IOException ex) {
        throw new PgkbException("Error closing index writer", ex);
      }
    } finally {
      // Sessions, the searcher and the writer are closed whether indexing succeeded or threw.
      close();
    }

  }

  /**
   * Builds the index completely
   * @throws PgkbException
   */
  public void index() throws PgkbException {
    // This indexes every type and replaces any existing index.
    index(null, false);
  }

  /**
   * Indexes all diseases in h3preview database
   *
   * @throws PgkbException
   */
  protected int indexPgkbDiseases() throws PgkbException {
    int pgkbDiseaseIndexed = 0;
    Map<String, List<String>> diseasesPgkb = DiseaseDictUtils.getAllPgkbDiseaseNames(sessionPgkbH3);
    // These accession ids decide the hasData flag of every PGKB disease document.
    Set<String> diseaseIdsWithData = pgkbObjectsWithData(pgkbIndex,
        ObjectType.DISEASE);
    try {
      // An update replaces the disease dictionary: index adds its DrameVel, MeSH and SNOMED
      // documents again.
      indexWriter.deleteDocuments(new Term(FIELD_DICTIONARY, DICT_DISEASE));
      // index DbDisease IDs first
      for (String accId : diseasesPgkb.keySet()) {
        DbDisease disease = (DbDisease)sessionPgkbH3.load(DbDisease.class, accId);
        boolean withData = diseaseIdsWithData.contains(accId);
        // Only these name documents are counted. Alternate names, cross-references and ontology
        // terms are added but not included in the returned count.
        for( String name : diseasesPgkb.get(accId) ) {
          Document doc = createDocument(DICT_DISEASE, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              accId, name, diseaseIdsWithData.contains(accId));
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
          indexWriter.addDocument(doc);
          pgkbDiseaseIndexed++;
        }
        // Alternate names, cross-reference ids and ontology ids are all indexed as names under the
        // disease's own accession id, so a lookup by any of them resolves to the PGKB disease.
        for( AlternateName altName : disease.getAlternateNames() ) {
          Document anDoc = createDocument(DICT_DISEASE, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              disease.getAccessionId(), altName.getName(), withData);
          LuceneUtils.addLuceneField(anDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(anDoc);
        }
        for( CrossReference xref : disease.getCrossReferences() ) {
          Document xrDoc = createDocument(DICT_DISEASE, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              disease.getAccessionId(), xref.getResourceId(), withData);
          LuceneUtils.addLuceneField(xrDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(xrDoc);
        }
        for( OntologyTerm term : disease.getOntologyTerms() ) {
          Document otDoc = createDocument(DICT_DISEASE, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              disease.getAccessionId(), term.getOntologyId(), withData);
          LuceneUtils.addLuceneField(otDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(otDoc);
        }
      }
      if( sf_logger.isDebugEnabled() )
        sf_logger.debug("DrameVel diseases indexed: " + pgkbDiseaseIndexed);
    } catch (IOException ex) {
      throw new PgkbException("Error indexing PGKB diseases");
    }
    return pgkbDiseaseIndexed;
  }

  /**
   * Indexes all MeSH diseases in Indexer database
   *
   * @throws PgkbException
   */
  protected int indexMeshDiseases()  throws PgkbException {
    int meshDiseaseIndexed = 0;
    Map<String, String> diseaseMesh = DiseaseDictUtils.getMeshDiseases(sessionDict);
    try {
      for( String accId : diseaseMesh.keySet() ) {
        Document doc = createDocument(DICT_DISEASE, DataSource.MESH.getShortName().toLowerCase(),
            accId, diseaseMesh.get(accId), false);
        // External vocabulary entries never have data. inPgkb records whether some PGKB object
        // already cites this ontology id.
        if( OntologyUtils.ontologyIdExistsInPgkb(pgkbSearcher, accId)) {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
        }
        else {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, NO);
        }
        indexWriter.addDocument(doc);
        meshDiseaseIndexed++;
      }
      if( sf_logger.isDebugEnabled() ) {
        sf_logger.debug("MeSH diseases indexed: " + meshDiseaseIndexed);
      }
    } catch (IOException ex) {
      throw new PgkbException("Error indexing mesh diseases", ex);
    }
    return meshDiseaseIndexed;
  }

  /**
   * Indexes all SnoMedCT diseases in Indexer database
   * @throws PgkbException
   */
  protected int indexSnomedDiseases()  throws PgkbException {
    int snomedDiseaseIndexed = 0;
    Map<String, String> diseaseSnomed = DiseaseDictUtils.getSnomedDiseases(sessionDict);
    try {
      for( String conceptId : diseaseSnomed.keySet() ) {
        Document doc = createDocument(DICT_DISEASE, DataSource.SNOMED_CT.getShortName().toLowerCase(),
            conceptId, diseaseSnomed.get(conceptId), false);
        if( OntologyUtils.ontologyIdExistsInPgkb(pgkbSearcher, conceptId)) {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
        }
        else {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, NO);
        }
        indexWriter.addDocument(doc);
        snomedDiseaseIndexed++;
      }
      if( sf_logger.isDebugEnabled() ) {
        sf_logger.debug("SnoMedCT diseases indexed: " + snomedDiseaseIndexed);
      }
    } catch (IOException ex) {
      throw new PgkbException("Error indexing Snomed diseases", ex);
    }
    return snomedDiseaseIndexed;
  }

  /**
   * Indexes all Pgkb accessioned drug names in h3preview database
   *
   * @throws PgkbException
   */
  protected int indexPgkbDrugs() throws PgkbException {
    int drugsIndexed = 0;
    Set<String> drugAccIds = DrugDictUtils.getPgkbDrugIds(sessionPgkbH3);
    Set<String> drugAccIdsWithData = pgkbObjectsWithData(pgkbIndex, ObjectType.DRUG);
    try {
      // An update replaces the drug dictionary: index adds its DrameVel and ATC documents again.
      indexWriter.deleteDocuments(new Term(FIELD_DICTIONARY, DICT_DRUG));
      for( String drugAccId : drugAccIds ) {
        DbDrug drug = (DbDrug)sessionPgkbH3.load(DbDrug.class, drugAccId);
        boolean withData = drugAccIdsWithData.contains(drugAccId);
        Document doc = createDocument(DICT_DRUG, DataSource.DRAMEVEL.getShortName().toLowerCase(),
            drug.getAccessionId(), drug.getName(), withData);
        LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
        indexWriter.addDocument(doc);

        for( AlternateName altName : drug.getAlternateNames() ) {
          Document anDoc = createDocument(DICT_DRUG, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              drug.getAccessionId(), altName.getName(), withData);
          LuceneUtils.addLuceneField(anDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(anDoc);
        }
        for( CrossReference xref : drug.getCrossReferences() ) {
          Document xrDoc = createDocument(DICT_DRUG, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              drug.getAccessionId(), xref.getResourceId(), withData);
          LuceneUtils.addLuceneField(xrDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(xrDoc);
        }

        for( OntologyTerm term : drug.getOntologyTerms() ) {
          Document otDoc = createDocument(DICT_DRUG, DataSource.DRAMEVEL.getShortName().toLowerCase(),
              drug.getAccessionId(), term.getOntologyId(), withData);
          LuceneUtils.addLuceneField(otDoc, FIELD_INPGKB, YES);
          indexWriter.addDocument(otDoc);
        }
        // This counts drugs, not documents. Each drug may add several documents for its names,
        // cross-references and terms.
        drugsIndexed++;
      }
      if( sf_logger.isDebugEnabled() ) {
        sf_logger.debug("Pgkb Drugs Indexed: " + drugsIndexed);
      }
    } catch (IOException ex) {
      throw new PgkbException("Error indexing PGKB drugs", ex);
    }
    return drugsIndexed;
  }

  /**
   * Indexes all ATC drug names in Indexer database
   *
   * @throws PgkbException
   */
  protected int indexAtcDrugs() throws PgkbException {
    int atcDrugsIndexed = 0;
    Map<String, String> atcMap = DrugDictUtils.getAtcDrugNameMap(sessionDict);

    int atcClassesIndexed = 0;
    // Class names come from the preview database and drug names from the dictionary database. Both
    // are written with system "atc", so a code present in both maps gives two documents.
    Map<String, String> atcClassMap = DrugDictUtils.getAtcNameMap(sessionPgkbH3);

    try {
      for( String atcCode : atcMap.keySet() ) {
        Document doc = createDocument(DICT_DRUG, DataSource.ATC.getShortName().toLowerCase(),
            atcCode, atcMap.get(atcCode), false);
        if( OntologyUtils.ontologyIdExistsInPgkb(pgkbSearcher, atcCode)) {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
        }
        else {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, NO);
        }
        indexWriter.addDocument(doc);
        atcDrugsIndexed++;
      }
      if( sf_logger.isDebugEnabled() ) {
        sf_logger.debug("ATC Drugs Indexed: " + atcDrugsIndexed);
      }
      for( String atcCode : atcClassMap.keySet() ) {
        Document doc = createDocument(DICT_DRUG, DataSource.ATC.getShortName().toLowerCase(),
            atcCode, atcClassMap.get(atcCode), false);
        if( OntologyUtils.ontologyIdExistsInPgkb(pgkbSearcher, atcCode)) {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, YES);
        }
        else {
          LuceneUtils.addLuceneField(doc, FIELD_INPGKB, NO);
        }
        indexWriter.addDocument(doc);
        atcClassesIndexed++;
      }
      if( sf_logger.isDebugEnabled() ) {
        sf_logger.debug("ATC Classes Indexed: " + atcClassesIndexed);
      }

    } catch (IOException ex) {
      throw new PgkbException("Error indexing ATC drugs", ex);
    }
    // The returned count is the drug names plus the classes.
    return atcDrugsIndexed + atcClassesIndexed;
  }

  /**
   * Indexes all NCBI RefSeq Accessioned IDs in the Indexer database
   *
   * @throws PgkbException
   */
  protected int indexNcbiSequences() throws PgkbException {
    int sequencesIndexed = 0;
    // Only rows from these two assembly labels are used, and distinct removes repeated rows.
    List rez = sessionDict.createQuery("select distinct ga.geneInfo.geneId, ga.geneInfo.chromosome, ga.genomicNucleotideAcc, " +
        "ga.startPosition, ga.endPosition, ga.geneInfo.symbol from DbNcbiGene2Accession ga where ga.assembly in " +
        "('GRCh37.p2 Reference primary assembly','Reference assembly') order by ga.geneInfo.id, ga.genomicNucleotideAcc").list();
    long currentGeneId = 0L;
    Object ngRow[] = null;
    Object ncRow[] = null;
    Object ntRow[] = null;
    for( Object result : rez ) {
      Object[] columns = (Object[]) result;
      Long geneId = (Long)columns[0];
      // Zero marks "no gene seen yet", so the first row adopts its own gene id rather than
      // flushing an empty set.
      if( currentGeneId == 0L ) {
        currentGeneId = geneId;
      }

      // Rows arrive ordered by gene and then by accession, so each gene's rows are contiguous and
      // a change of gene id means the previous gene is complete. Within one gene, a later row with
      // the same prefix replaces an earlier one, so only the last NC, NT and NG row of each gene
      // is written.
      if ( geneId != currentGeneId ) {
        // New gene, handle the last set of sequences
        sequencesIndexed += writeGeneSequences(ncRow, ntRow, ngRow);
        // Start the new set of sequences
        currentGeneId = geneId;
        ncRow = null;
        ntRow = null;
        ngRow = null;
      }
      String seqId = (String)columns[2];
      // Accessions with other prefixes are ignored.
      if( seqId.startsWith("NG") ) {
        ngRow = columns;
      }
      else if( seqId.startsWith("NT") ) {
        ntRow = columns;
      }
      else if( seqId.startsWith("NC") ) {
        ncRow = columns;
      }
    }
    // Handle the sequences of the final gene
    sequencesIndexed += writeGeneSequences(ncRow, ntRow, ngRow);
    // The final gene's rows are flushed above.
    return sequencesIndexed;
  }

  /**
   * Writes a gene's NC sequence and, where present, its NT and NG sequences.
   *
   * @return the number of sequence documents written
   */
  protected int writeGeneSequences(Object[] ncRow, Object[] ntRow, Object[] ngRow)
      throws PgkbException {
    // Process the last set of sequences (if not already empty)
    // Nothing is written without an NC sequence
    if( ncRow == null ) {
      return 0;
    }
    // The NC contig is written with offset 0, and the NT and NG offsets are derived from the NC
    // start position. Only the NC row supplies the chromosome and the gene symbol.
    String contigNc = (String)ncRow[2];
    long startNc = (Long)ncRow[3];
    String chromosome = (String)ncRow[1];
    String gene = (String)ncRow[5];

    // Index the NC
    writeSequenceDocument(chromosome, contigNc, gene, 0L);

    // Index the NT if available
    if( ntRow != null ) {
      if( ntRow[5].equals(gene) ) {
        String contigNt = (String)ntRow[2];
        long startNt = (Long)ntRow[3];
        // The offset is the NC start minus the NT start. For example, NC start 1000 and NT start
        // 400 give 600.
        writeSequenceDocument(chromosome, contigNt, gene, startNc - startNt);
      }
      else {
        // A mismatch throws out of the whole index() run; its finally block still closes
        // everything.
        throw new PgkbException("Improperly matched rows, genes don't match");
      }
    }

    // Index the NG if available
    if( ngRow != null ) {
      if( ngRow[5].equals(gene) ) {
        String contigNg = (String)ngRow[2];
        long endNg = (Long)ngRow[4];
        // The offset is the NC start plus the NG end position. For example, NC start 1000 and NG
        // end 5000 give 6000.
        writeSequenceDocument(chromosome, contigNg, gene, startNc + endNg);
      }
      else {
        throw new PgkbException("Improperly matched rows, genes don't match");
      }
    }
    return 1 + (ntRow != null ? 1 : 0) + (ngRow != null ? 1 : 0);
  }

  protected void writeSequenceDocument(String chromosome, String contig, String symbol, Long diff)
      throws PgkbException{
    try {
      // First delete it if it is already in there.
      Query delQuery = makeExactSequenceQuery(DICT_REFSEQ, DataSource.NCBI_REFSEQ.getShortName().toLowerCase(),
          symbol, FIELD_ACCID, contig);
      // The delete query lowercases the contig just as the stored accession id is lowercased
      // below, so a rerun in update mode replaces a gene/contig pair instead of duplicating it.
      indexWriter.deleteDocuments(delQuery);
      // Now add it back in.
      Document doc = createDocument(DICT_REFSEQ, DataSource.NCBI_REFSEQ.getShortName().toLowerCase(),
          contig.toLowerCase(), contig.toLowerCase().replaceAll("\\.\\d+", ""), false);
      LuceneUtils.addLuceneField(doc, FIELD_OFFSET, diff.toString());
      LuceneUtils.addLuceneField(doc, FIELD_CHROMOSOME, "chr" + chromosome);
      // The gene field is written only for a non-blank symbol.
      if( StringUtils.trimToNull(symbol) != null ) {
        LuceneUtils.addLuceneField(doc, FIELD_GENE, symbol);
      }
      indexWriter.addDocument(doc);
    } catch (IOException ex) {
      // On failure the run stops with an exception.
      throw new PgkbException("Could not write to index", ex);
    }
  }

  /**
   * Static method to get the location of the index directory
   *
   * @return location where the index is
   */
  protected static File getDictionaryIndexFile() {
    String indexPath = (new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel"))).getProperty("dictionary.index.dir");
    return new File(indexPath);
  }

  /**
   * Return Lucene directory where index is located
   *
   * @param indexDir location of the index directory in the file system
   * @return Lucene directory object representing index
   * @throws PgkbException
   */
  protected static Directory getIndex(File indexDir) throws PgkbException {
    try {
      FSDirectory fsidx = FSDirectory.open(indexDir);
      // listFiles() is null for a missing path or a non-directory. An empty directory is also
      // treated as having no index.
      if (indexDir.listFiles() != null && indexDir.listFiles().length > 0) {
        return fsidx;
      }
      else
        throw new PgkbException("Index file don't exist in " + indexDir);

    } catch (IOException e) {
      throw new PgkbException("I/O Error opening index location");
    }
  }

  /**
   * Return Lucene directory so methods querying the index will be able to access it
   *
   * @return directory where the index is
   * @throws PgkbException
   */
  public static Directory getDictionaryIndex() throws PgkbException {
    return getIndex(getDictionaryIndexFile());
  }

  /**
   * Return the Directory containing the luceneIdx set up to hold the
   * dramevel objects.
   *
   * @return directory where the PGKB index is
   * @throws PgkbException
   */
  public static Directory getDramevelIndex() throws PgkbException {
    return getIndex(LuceneUtils.getDefaultIndexDirectory());
  }

  /**
   * Every dictionary document carries dictionary, system, accession id, exact and tokenized name,
   * and a y/n hasData flag. Callers add inPgkb or sequence fields.
   */
  public static Document createDocument(String dictionary, String system, String accId, String name, boolean hasData) {
    Document doc = new Document();
    // Add the keywords as separate tokens
    LuceneUtils.addLuceneField(doc, FIELD_DICTIONARY, dictionary);
    LuceneUtils.addLuceneField(doc, FIELD_SYSTEM, system);
    LuceneUtils.addLuceneField(doc, FIELD_ACCID, accId);
    // Add the name (analyzed and not-analyzed)
    LuceneUtils.addLuceneField(doc, FIELD_NAME, name);
    LuceneUtils.addLuceneAnalyzedField(doc, FIELD_NAMETOKEN, name);
    if( hasData ) {
      LuceneUtils.addLuceneField(doc, FIELD_DATA, YES);
    }
    else {
      LuceneUtils.addLuceneField(doc, FIELD_DATA, NO);
    }
    return doc;
  }

  /**
   * Appends a new entry to the existing dictionary index
   *
   * @throws PgkbException
   */
  public static void update(String dictionary, String system, String accId, String name) throws PgkbException {
    // This fails unless the dictionary index already has files. The appended entry always gets
    // hasData "n" and no inPgkb field.
    Directory fsidx = getIndex(getDictionaryIndexFile());
    try {
      IndexWriter writer = LuceneUtils.createIndexWriter(fsidx,
          new StandardAnalyzer(LuceneUtils.LUCENE_VERSION), IndexWriterConfig.OpenMode.APPEND, 128);
      try {
        writer.addDocument(createDocument(dictionary, system, accId, name, false));
      } finally {
        writer.close();
      }
    } catch (Exception ex) {
      throw new PgkbException("Error updating dictionary index", ex);
    } finally {
      try {
        fsidx.close();
      } catch (IOException ex) {
        sf_logger.warn("Error closing dictionary index", ex);
      }
    }
  }

  protected static Query makeHasDataClause() throws PgkbException {
    // All clauses are SHOULD with no MUST, so one matching flag is enough.
    BooleanQuery hasDataQuery = new BooleanQuery();
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("IsAnnotated"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("IsCurated"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasGenotypeData"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasPhenotypeData"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasRelatedGene"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasRelatedDisease"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasRelatedDrug"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasVariantPhenotype"), BooleanClause.Occur.SHOULD);
    hasDataQuery.add(LuceneUtils.snowballFlagQuery("HasDatasets"), BooleanClause.Occur.SHOULD);
    return hasDataQuery;
  }

  /**
   * Queries the provided index to find a list of PGKB objects that
   * have data.
   *
   * @param idx the Lucene search index
   * @param type a valid type for DrameVel objects
   * @return the list of accession ids that have data to display
   * @throws PgkbException
   */
  protected static Set<String> pgkbObjectsWithData(Directory idx, ObjectType type)
      throws PgkbException {
    if( idx == null ) {
      throw new PgkbException("Lucene index not specified");
    }
    Set<String> dataAccIds = Sets.newHashSet();
    IndexSearcher searcher = null;
    try{
      searcher = new IndexSearcher(idx, true);
      BooleanQuery mainQuery = new BooleanQuery();

      // The has-data clause is required. Without a type, objects of any type count.
      mainQuery.add( new BooleanClause(makeHasDataClause(), BooleanClause.Occur.MUST) );
      if( type != null ) {
        mainQuery.add(LuceneUtils.snowballValueQuery("type", type.getShortName()), BooleanClause.Occur.MUST);
      }

      // The hit count is every document in the index, so no match is cut off. It is at least 1 so
      // the search still runs on an empty index.
      TopDocs rs = searcher.search(mainQuery, null, Math.max(1, searcher.maxDoc()));
      if( rs.totalHits > 0 ) {
        for (ScoreDoc scoreDoc : rs.scoreDocs) {
          Document hit = searcher.doc(scoreDoc.doc);
          // "AccessionId" is the field name in the PGKB object index, not the dictionary's
          // FIELD_ACCID.
          dataAccIds.add(hit.getFieldable("AccessionId").stringValue());
        }
      }
    }catch(Exception ex) {
      throw new PgkbException("Error running search", ex);
    } finally {
      LuceneUtils.closeQuietly(null, searcher);
    }
    return dataAccIds;
  }

  /**
   * Creates a query that will return documents in the dictionary that
   * contain the given gene (symbol) and where the given field contains the
   * given value (as a single token)
   */
  public static Query makeExactSequenceQuery(String dictionary, String system, String gene,
      String field, String value) {
    // Since this is exact phrase matching, lowercase value so it always matches.
    String searchTerm = value.toLowerCase();
    BooleanQuery subQuery = new BooleanQuery();
    // TermQuery does not analyze its text, so every value must equal the stored token exactly.
    subQuery.add(new TermQuery(new Term(FIELD_DICTIONARY, dictionary)), BooleanClause.Occur.MUST);
    subQuery.add(new TermQuery(new Term(FIELD_SYSTEM, system)), BooleanClause.Occur.MUST);
    subQuery.add(new TermQuery(new Term(FIELD_GENE, gene)), BooleanClause.Occur.MUST);
    subQuery.add(new TermQuery(new Term(field, searchTerm)), BooleanClause.Occur.MUST);

    BooleanQuery mainQuery = new BooleanQuery();
    // The sub-query is wrapped as a single required clause.
    mainQuery.add(new BooleanClause(subQuery, BooleanClause.Occur.MUST));
    return mainQuery;
  }
}
