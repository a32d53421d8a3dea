/*
 * Parses a MeSH ASCII file into MeshDrug rows, one per record. storeData reads the file line by
 * line and fills the current MeshDrug from lines that begin with the name, id and synonym labels.
 * When the next *NEWRECORD marker arrives, it saves and commits that object and starts a fresh
 * one. The Hibernate session is closed and reopened periodically, and the last record is saved
 * after the file ends.
 */
package org.dramevel.dictionary.drug.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.MeshDrug;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MeSH
 *
 * Data source for MeSH terms
 * 
 */
public class MeshDrugSource extends AbstractSource {
    private static final Logger sf_logger = LoggerFactory.getLogger(MeshDrugSource.class);
 
    private static final String[] sf_urls = new String[] { "ftp://nlmpubs.nlm.nih.gov/online/mesh/.asciimesh/c2010.bin" };

    /**
     * Each label marks a field, and the value is the rest of the line after it, so "NM = Foo"
     * yields "Foo".
     */
    private static final String IDLABEL = "UI = ";
    private static final String NAMELABEL = "NM = ";
    private static final String SYNONYMLABEL = "SY = ";

    public MeshDrugSource() {
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.MESH;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getUrls() {
        return sf_urls;
    }

    public Class getDbClass() {
        return MeshDrug.class;
    }

    @Override
    public void storeData(File file) throws PgkbException {
        Session dictionarySession = null;
        BufferedReader reader = null;
        MeshDrug meshDrug = HibernateUtils.newInstance(dictionarySession, MeshDrug.class);
        int linesProcessed = 0;
        int recordsLoaded = 0;
        try {
            dictionarySession = HibernateUtils.getDictionarySession();

            reader = new BufferedReader(new FileReader(file));
            String line;
 

            while ( (line = reader.readLine()) != null) {
                linesProcessed++;
   
                // A record is saved only when the marker arrives and the object built so far has a
                // non-blank MeSH id, so a marker with nothing collected before it creates no row.
                if (line.startsWith("*NEWRECORD") && !StringUtils.isBlank(meshDrug.getMeshId())) {
                    dictionarySession.save(meshDrug);
                    HibernateUtils.commit(dictionarySession);
                    // recordsLoaded is tested before it is incremented, so the session is replaced
                    // after the first saved record and then after every 500th: saves made while it
                    // is 0, 500, 1000 trigger the reset.
                    if (recordsLoaded % 500 == 0) {
                        sf_logger.debug("Loaded records: " + recordsLoaded);
                        
                        HibernateUtils.close(dictionarySession);
                        dictionarySession = HibernateUtils.getDictionarySession();
                    }
                    recordsLoaded++;
                    // The new object is created with the current session, which may have just been
                    // reopened.
                    meshDrug = HibernateUtils.newInstance(dictionarySession, MeshDrug.class);
                    continue;
                }
               
                if (line.startsWith(NAMELABEL)) {
                    meshDrug.setName(line.substring(NAMELABEL.length()));
                    
                } else if (line.startsWith(IDLABEL)) {
                    meshDrug.setMeshId(line.substring(IDLABEL.length()));
                } else if (line.startsWith(SYNONYMLABEL)) {
                    // only add the first part (prior to the pipe)
                    meshDrug.addSynonym(line.substring(SYNONYMLABEL.length()).split("\\|")[0]);
                }
            }
            // Saves the last record, which has no following marker to trigger its save.
            dictionarySession.save(meshDrug);
            HibernateUtils.commit(dictionarySession);
        } catch (IOException ex) {
            // Only read errors are converted here, and the original exception is not passed on as
            // a cause.
            throw new PgkbException("Error reading file");
        } finally {

            IOUtils.closeQuietly(reader);
            HibernateUtils.close(dictionarySession);
            // The counts are logged in the finally block, so they also appear after a failed load.
            sf_logger.debug("Lines processed: " + linesProcessed);
            sf_logger.debug("Records loaded:" + recordsLoaded);
            

        }

    }

}
