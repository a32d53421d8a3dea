package org.dramevel.search;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.xwork.ActionContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the functions to parse a custom file for drug similarity
 *    and put the results into a Lucene index
 * First it reads the file and generates 2 maps.  One of them maps a sequence number
 *  to the SMILES annotation ID.  Another maps that number to the list of scores.
 */
public class DrugSimilarityIndexer
{
    private static final Logger sf_logger = LoggerFactory.getLogger(DrugSimilarityIndexer.class);

    /**
     * Scores are stored as five-digit zero-padded strings (see convertScore), so this string bound
     * works as a numeric one: "06500" sorts at or above every score of 0.65 or more, and "10000"
     * is a score of 1.0.
     */
    private static final String sf_scoreCutoff = "06500";  // score of 0.65 or better
    private static final String sf_scoreMax = "10000";

    private static final String PROP_DRUG_DIR = "drugSimilarity.index.dir";
    private static final String FIELD_DRUGID1 = "drugId1";
    private static final String FIELD_DRUGNAME1 = "drugName1";
    private static final String FIELD_ANNOTATION1 = "dataAnnotation1";
    private static final String FIELD_DRUGID2 = "drugId2";
    private static final String FIELD_DRUGNAME2 = "drugName2";
    private static final String FIELD_ANNOTATION2 = "dataAnnotation2";
    private static final String FIELD_SCORE = "score";

    /**
     * Pads to five digits so that string order matches numeric order for scores from 0 to 0.9999
     * and for 1.0; for example 0.3456 becomes 3456 and then "03456". A score of 10.0 or more
     * yields six digits and would sort out of place.
     */
    private static final NumberFormat sf_formatter = new DecimalFormat("#00000");

    private static String s_drugIndexDir = Global.getProperty(PROP_DRUG_DIR);

    private Session sessionPgkb;
    private Query  insertQuery;

    /**
     * Constructor
     */
    public DrugSimilarityIndexer()
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("in constructor");
        }
        // The session stays null until initialize runs. makeIndex and dumpSmiles each open it and
        // then close it.
        sessionPgkb = null;
    }

    /**
     * initialize the class for use:  setting up database connections, etc.
     * @throws PgkbException
     */
    private void initialize() throws PgkbException
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("in initialize");
        }
        // The session is always opened on the PREVIEW database.
        sessionPgkb = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    }

    /**
     * close the class from any final use:  closing database connections, etc.
     */
    private void close()
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("in close");
        }
        HibernateUtils.close(sessionPgkb);
    }

    /**
     * Parses the near neighbor file and writes the index.
     * @param inputPath full pathname of the input data file
     * @return the index Directory, or null
     * @throws PgkbException
     */
    public Directory makeIndex(String inputPath) throws PgkbException
    {
        Directory idx = null;
        File file = new File(inputPath);
        FileReader reader = null;
        BufferedReader br = null;
        initialize();
        try {
        // If the input file does not exist, nothing is parsed and null is returned.
        if (file.exists())
        {
            sf_logger.info("parsing near neighbor file: "+file);
            try
            {
                reader = new FileReader(file);
                br = new BufferedReader(reader);
                String line;
                Map<Integer,String> idMap = new HashMap<Integer,String>();
                String smi=null;
                String fp=null;
                String nn=null;
                String pcn=null;
                int smilesNum = 0;
                int lineNum = 0;
                Map<Integer,List<NameValuePair<Double>>> masterMap = Maps.newHashMap();
                while((line = br.readLine()) != null)
                {
                    lineNum++;
                    String data = line;
                    // A leading "$" is dropped only for the tag test; getData still reads the full
                    // line, which is harmless because it looks only at the angle brackets.
                    if (line.startsWith("$")) {
                        data = line.substring(1);
                    }
                    if (data.startsWith("SMI")) {
                        smi = DrugSimilarityIndexer.getData(line);
                    }
                    else if (data.startsWith("FP")) {
                        fp = DrugSimilarityIndexer.getData(line);
                    }
                    else if (data.startsWith("NN") && !data.startsWith("NNG")) {
                        nn = DrugSimilarityIndexer.getData(line);
                    }
                    else if (data.startsWith("PCN")) {
                        pcn = DrugSimilarityIndexer.getData(line);
                    }
                    else if (data.trim().equals("|")) // end of a SMILES set
                    {
                        if ((smi == null) || (fp == null) || (nn == null) || (pcn == null)) {
                            sf_logger.warn("Not all values filled on line: " + lineNum);
                        }
                        List<NameValuePair<Double>> scoreList = Lists.newArrayList();
                        if (nn != null) {
                            // only parse these if not null
                            String[] fields = nn.split(";");
                            if (fields.length == 3) {
                                // Each key is the zero-based sequence number of a neighbouring
                                // set, which writeToIndex later parses as an Integer and resolves
                                // through idMap.
                                String[] scoreKeys = fields[1].split(",");
                                String[] scoreValues = fields[2].split(",");
                                // Only the first 25 neighbours are kept; the NN keys and values
                                // must each hold at least 25 entries.
                                for (int i = 0; i < 25; i++) {
                                    scoreList.add(new NameValuePair(scoreKeys[i], Double.parseDouble(scoreValues[i])));
                                }
                            }
                        }
                        // Sets with no NN line do not advance smilesNum, so sequence numbers count
                        // only sets that had NN. The neighbour keys in the file must follow that
                        // same numbering. A set whose NN does not split into three parts is still
                        // stored and counted, with an empty score list.
                        if (nn != null) {
                            // we don't store if there's no NN field
                            masterMap.put(smilesNum, scoreList);
                            // The PCN value is used as the data annotation ID; createDocument
                            // parses it as a Long.
                            idMap.put(smilesNum, pcn);
                            smilesNum++;
                        }
                        // reset for the next set
                        smi = null;
                        fp = null;
                        nn = null;
                        pcn = null;
                    }
                }
                idx = writeToIndex(idMap, masterMap);
            }
            catch (IOException ex)
            {
                // An unreadable file is logged here instead of thrown, and makeIndex returns null.
                ex.printStackTrace();
            }
            finally
            {
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(reader);
            }
        }
        } finally {
            close();
        }
        return idx;
    }

    /**
     * Writes each isomeric SMILES annotation followed by its ID, one per line, to the given file.
     * @param file the output file
     * @throws PgkbException
     */
    public void dumpSmiles(File file) throws PgkbException
    {
        FileWriter writer = null;
        initialize();
        try
        {
            writer = new FileWriter(file);
            // Each row is read as an Object array of the form [annotation id (Long), text
            // (String)].
            List results = sessionPgkb.createQuery("select da.id, da.text from DbDataAnnotation da where da.type=?").setParameter(0, DataAnnotationType.SMILES_ISO).list();
            for (Object result: results)
            {
                Object[] columns = (Object[])result;
                Long annId = (Long) columns[0];
                String smiles = (String) columns[1];
                StringBuilder sb = new StringBuilder();
                sb  .append(smiles)
                    .append(" ")
                    .append(annId.toString())
                    .append(IOUtils.LINE_SEPARATOR);
                // Each line has the form "<smiles> <annotationId>".
                writer.write(sb.toString());
            }
            writer.close();
        }
        catch (IOException ex)
        {
            throw new PgkbException("Error writing to smiles dump file", ex);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
            close();
        }
    }

    /**
     * writeToIndex - write out the Lucene index docs for the files
     * @return null
     * @throws PgkbException
     */
    protected Directory writeToIndex(Map<Integer,String> idMap, Map<Integer,List<NameValuePair<Double>>> masterMap) throws PgkbException
    {
        Directory idx=null;
        IndexWriter indexWriter = null;
        // The database table is emptied and committed before the index is rebuilt, even if the
        // index write fails afterwards.
        clearTable();

        File drugIndexFile = new File(s_drugIndexDir);
        if (!drugIndexFile.exists())
        {
            sf_logger.warn("Drug index directory doesn't exist, will create");
        }
        else
        {
            try
            {
                // The old index directory is deleted first, so CREATE_OR_APPEND always starts from
                // an empty index.
                FileUtils.deleteDirectory(drugIndexFile);
            }
            catch (IOException ex)
            {
                throw new PgkbException("Error deleting existing directory", ex);
            }
        }
        sf_logger.info("writing Drug Similarity index to: "+drugIndexFile);
        try
        {
            indexWriter = LuceneUtils.createIndexWriter(drugIndexFile, new StandardAnalyzer(LuceneUtils.LUCENE_VERSION), IndexWriterConfig.OpenMode.CREATE_OR_APPEND, 128);
            int smilesIndexed = 0;
            for (Integer fromId: masterMap.keySet())
            {
                for (NameValuePair<Double> scorePair: masterMap.get(fromId))
                {
                    Integer toId = Integer.parseInt(scorePair.getName());
                    // Self pairs are skipped. lookupSimilarSmiles also excludes them with a
                    // MUST_NOT clause.
                    if (!fromId.equals(toId))  // no need to save if from and to are the same drug
                    {
                        // grab dataAnnotationIds of two drugs and the score and save into Lucene doc
                        String annoId1 = idMap.get(fromId);
                        String annoId2 = idMap.get(toId);
                        if ((annoId1 == null) || (annoId2 == null)) {
                            sf_logger.warn("Skipping pair with no annotation ID: " + fromId + ", " + toId);
                            continue;
                        }
                        String score = convertScore(scorePair.getValue());
                        Document doc = createDocument(annoId1, annoId2, score);
                        // store doc into Lucene
                        indexWriter.addDocument(doc);
                    }
                }
                smilesIndexed++;
                // Progress is logged once every 10 source sets; for example 30 of 95.
                if (smilesIndexed % 10 == 0)
                {
                    sf_logger.info("\tindexed " + smilesIndexed + " of " + masterMap.keySet().size());
                }
            }
            indexWriter.optimize();
            indexWriter.commit(); // flush all Lucene writes
        }
        catch (IOException ex)
        {
            throw new PgkbException("IO Error", ex);
        }
        finally
        {
            LuceneUtils.closeQuietly(indexWriter);
        }
        // idx is never assigned, so this method and makeIndex return null whenever they succeed.
        return idx;
    }

    /**
     * Convenience method to get the drug similarity index file
     * @return
     */
    public static File getIndexFile()
    {
        return new File(s_drugIndexDir);
    }

    /**
     * get a reference to the index
     * @return
     * @throws PgkbException
     */
    protected static Directory getIndex() throws PgkbException
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("in getIndex");
        }
        File indexDir = new File(s_drugIndexDir);
        FSDirectory fsidx;
        try
        {
            fsidx = FSDirectory.open(indexDir);
        }
        catch (IOException e)
        {
            throw new PgkbException("I/O Error opening index location");
        }
        // listFiles returns null when the path is not a directory. Either a missing directory or
        // an empty one counts as no index.
        if ((indexDir.listFiles() != null) && (indexDir.listFiles().length > 0))
        {
            return fsidx;
        }
        else
        {
            throw new PgkbException("Index files don't exist in " + indexDir);
        }
    }

    /**
     * create the Lucene document
     * @return
     */
    protected Document createDocument(String annoId1, String annoId2, String score)
    {
        Document doc = new Document();
        LuceneUtils.addLuceneField(doc, FIELD_ANNOTATION1, annoId1);
        LuceneUtils.addLuceneField(doc, FIELD_ANNOTATION2, annoId2);
        LuceneUtils.addLuceneField(doc, FIELD_SCORE, score);
        DataAnnotation anno1 = (DbDataAnnotation) sessionPgkb.get(DbDataAnnotation.class, Long.valueOf(annoId1));
        // Each SMILES annotation must target exactly one drug; otherwise the whole index run stops
        // with an IllegalStateException.
        if (anno1.getTargets().size() != 1)
        {
            throw new IllegalStateException("SMILES annotation " + annoId1 + " should be linked to exactly one drug " +
                    "(currently linked to " + Joiner.on(", ").join(anno1.getTargets()) + ")");
        }
        AccessionIdentifier accId1 = anno1.getTargets().first();
        LuceneUtils.addLuceneField(doc, FIELD_DRUGID1, accId1.getAccessionId());
        LuceneUtils.addLuceneField(doc, FIELD_DRUGNAME1, accId1.getName());
        // Evicting the annotation keeps the session cache from growing, since every indexed pair
        // loads two annotations.
        sessionPgkb.evict(anno1);

        DataAnnotation anno2 = (DbDataAnnotation) sessionPgkb.get(DbDataAnnotation.class, Long.valueOf(annoId2));
        if (anno2.getTargets().size() != 1)
        {
            throw new IllegalStateException("SMILES annotation " + annoId2 + " should be linked to exactly one drug " +
                    "(currently linked to " + Joiner.on(", ").join(anno2.getTargets()) + ")");
        }
        AccessionIdentifier accId2 = anno2.getTargets().first();
        LuceneUtils.addLuceneField(doc, FIELD_DRUGID2, accId2.getAccessionId());
        LuceneUtils.addLuceneField(doc, FIELD_DRUGNAME2, accId2.getName());
        sessionPgkb.evict(anno2);
        return doc;
    }

    /**
     * Insert into the database pgkbcomm.drugsimilarity
     * @param annoId1 dataAnnotationId1
     * @param annoId2 dataAnnotationId2
     * @param score similarity score
     * @throws PgkbException
     */
    protected void storeInDb(String annoId1, String annoId2, Double score) throws PgkbException
    {
        // The insert statement is created once per instance and then reused for each row.
        if (insertQuery == null) {
            insertQuery = sessionPgkb.createSQLQuery("insert into pgkbcomm.drugsimilarity values (?,?,?)");
        }
        insertQuery.setParameter(0, annoId1)
                .setParameter(1, annoId2)
                .setParameter(2, score);
        insertQuery.executeUpdate();
    }

    /**
     * erase the database existing table
     * @throws PgkbException
     */
    protected void clearTable() throws PgkbException
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Clearing DB table");
        }
        SQLQuery deleteQuery = sessionPgkb.createSQLQuery("delete from pgkbcomm.drugsimilarity");
        int deleteCount = deleteQuery.executeUpdate();
        if (deleteCount == 0) {
            sf_logger.warn("No rows deleted from drug similarity table");
        }
        HibernateUtils.commit(sessionPgkb);
    }

    /**
     * translates score like 0.3456 to 03456 for lexicographic order
     * @param scoreIn
     * @return
     */
    protected static String convertScore(Double scoreIn)
    {
        // Math.round keeps four decimals, so 0.65004 and 0.64996 both become 6500. A null score
        // fails on unboxing.
        Long scoreLong = Math.round(scoreIn * 10000);
        return sf_formatter.format(scoreLong);
    }

    /**
     * Extracts the trimmed text between the first '<' and the last '>' of the line.
     * @param input the line to read
     * @return the enclosed text, or null if the input is null
     */
    private static String getData(String input)
    {
        String output=null;
        if (input != null)
        {
            int start = input.indexOf('<');
            start++; // skip over the '<'
            // The text is taken between the first '<' and the last '>'. If there is no '<', it
            // starts at index 0.
            int end = input.lastIndexOf('>'); // we stop at the last character before the '>'

            output = input.substring(start, end).trim();
        }
        return output;
    }

    /**
     *
     * @param searcher IndexSearcher for Lucene
     * @param dataAnnotationId the search SMILES dataAnnotationId
     * @param topNMatches the number of results to return
     * @return a list of drug IDs, with their scores
     * @throws PgkbException
     */
    public static List<NameValuePair<Double>> lookupSimilarSmiles(IndexSearcher searcher, String dataAnnotationId, Integer topNMatches) throws PgkbException
    {
        List<NameValuePair<Double>> similarSmiles;
        if ((topNMatches == null) || (topNMatches <= 0))
        {
            // Null, zero or a negative count is rejected before any search runs.
            throw new IllegalArgumentException("Number of specified matches not allows (must be >0): " + topNMatches);
        }
        try {
            BooleanQuery mainQuery = new BooleanQuery();
            //1st criterion, MUST have the dataAnnotationId of the one requested
            org.apache.lucene.search.Query idQuery = new TermQuery(new Term(FIELD_ANNOTATION1, dataAnnotationId));
            mainQuery.add(new BooleanClause(idQuery, BooleanClause.Occur.MUST));

            //2nd criterion, MUST NOT have the same dataAnnotationId
            org.apache.lucene.search.Query notIdQuery = new TermQuery(new Term(FIELD_ANNOTATION2, dataAnnotationId));
            // This drops any pair whose second annotation is the requested one.
            mainQuery.add(new BooleanClause(notIdQuery, BooleanClause.Occur.MUST_NOT));

            //3rd criterion, MUST have a score in the range of [score cutoff TO max score]
            org.apache.lucene.search.Query scoreRangeQuery = new TermRangeQuery(FIELD_SCORE, sf_scoreCutoff, sf_scoreMax, true, true);
            mainQuery.add(new BooleanClause(scoreRangeQuery, BooleanClause.Occur.MUST));

            // "score" is the literal value of FIELD_SCORE. The sort is reversed, so the highest
            // scores come first, and that is correct only because the scores are fixed-width
            // strings.
            SortField sortField = new SortField("score", SortField.STRING, true);
            Sort sort = new Sort(sortField);

            TopFieldDocs docs;
            similarSmiles = Lists.newArrayList();

            // Returns at most topNMatches documents, and only those at or above the cutoff score.
            docs = searcher.search(mainQuery, null, topNMatches, sort);
            if (docs != null && docs.scoreDocs != null)
            {
                for (ScoreDoc scoreDoc : Arrays.asList(docs.scoreDocs))
                {
                    Document doc = searcher.doc(scoreDoc.doc);
                    String similarScore = doc.getField(FIELD_SCORE).stringValue();
                    String drugId = doc.getField(FIELD_DRUGID2).stringValue();
                    // This reverses convertScore; for example "06500" becomes 6500 and then 0.65.
                    Double score = Double.valueOf(similarScore) / 10000;  // convert to proper 0-1.00 score
                    similarSmiles.add(new NameValuePair<Double>(drugId, score));
                }
            }
            return similarSmiles;
        }
        catch (ClosedChannelException ex) {
            // we have to try to reset everything because our shared static has been released
            Map application = ActionContext.getContext().getApplication();
            if (application != null) {
                WebUtils.releaseDrugSimSearchResources(application);
            }
            throw new PgkbException("Error running drug similarity search", ex);
        }
        catch (IOException ex) {
            throw new PgkbException("Error running drug similarity search", ex);
        }
    }

    public static Double getCutoffScore()
    {
        Double cutoff = Double.valueOf(sf_scoreCutoff);
        Double max = Double.valueOf(sf_scoreMax);
        // 6500 / 10000 = 0.65, the same cutoff the range query applies.
        return cutoff/max;
    }
}
