/*
 * Loads PubChem compound-to-MeSH mappings from a tab-separated file into PubChemCompoundMesh rows.
 * storeData takes the first field of each line as the compound id and saves one row for each
 * remaining field, committing once per line. The session is closed and reopened every 1000 lines.
 * clearAll passes the mapping table name to the inherited clearAll.
 */
package org.dramevel.dictionary.drug.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.PubChemCompoundMesh;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Pubchem Compound Mesh Source</p>
 * data source for Pubchem Compound to MeSH term mappings.
 * Each tab-separated line holds a compound id followed by its MeSH terms.
 */
public class PubChemCompoundMeshSource extends AbstractSource {

    private static final Logger sf_logger = LoggerFactory.getLogger(PubChemCompoundMeshSource.class);
 
    private static final String[] sf_urls = new String[] {"ftp://ftp.ncbi.nlm.nih.gov/pubchem/Compound/Extras/CID-MeSH"};

    /** {@inheritDoc} */
    @Override
    public DataSource getDataSource() {
        return DataSource.PUBCHEM_COMPUND;
    }

    public Class getDbClass() {
        return PubChemCompoundMesh.class;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getUrls() {
        return sf_urls;
    }

    public void clearAll(Session dictionarySession) throws PgkbException {
        clearAll(dictionarySession, "pdrug.cid_mesh");
    }


    @Override
    protected void storeData(File file) throws PgkbException {

        Session dictionarySession = null;
        BufferedReader reader = null;

        try {
            dictionarySession = HibernateUtils.getDictionarySession();
            reader = new BufferedReader(new FileReader(file));
            //read line by line
            String line;
            int lineProcessed = 0;
            while ((line = reader.readLine()) != null) {
                // split on the tab character
                String[] splitFields = line.split("\\t");
                // The first field is the id, so a line "123\tA\tB" yields two rows, (123, A) and
                // (123, B); a line with only an id yields none but is still committed and counted.
                String compoundIdentifier = null;
                for (int fieldIdx = 0; fieldIdx < splitFields.length; fieldIdx++) {

                    if (fieldIdx == 0) {
                        compoundIdentifier = splitFields[0];
                    } else {
                        PubChemCompoundMesh pubChemCompoundMesh = HibernateUtils.newInstance(dictionarySession, PubChemCompoundMesh.class);
                        pubChemCompoundMesh.setCompoundId(compoundIdentifier);
                        pubChemCompoundMesh.setMeshTerm(splitFields[fieldIdx]);
                        dictionarySession.save(pubChemCompoundMesh);
                    }
                }
                // The commit happens once per input line, after all of that line's rows are saved.
                HibernateUtils.commit(dictionarySession);
                lineProcessed++;
                // close the session and open a new one every 1000 lines
                if (lineProcessed % 1000 == 0) {
                    // lineProcessed counts lines, not rows, so the 1000-line interval does not
                    // depend on how many terms each line carries.
                    HibernateUtils.close(dictionarySession);
                    dictionarySession = HibernateUtils.getDictionarySession();
                    if (sf_logger.isInfoEnabled()) {
                        sf_logger.info("Commit point reached: " + lineProcessed);
                    }
                }
            }

            if (sf_logger.isInfoEnabled()) {
                // Logs the final line count, which also covers a last batch smaller than 1000.
                sf_logger.info("Commit point reached: " + lineProcessed);
            }

        } catch (IOException ex) {
            // Only IOException is wrapped, with the file name and the original cause.
            throw new PgkbException("Error parsing " + file.getName(), ex);
        } finally {
            IOUtils.closeQuietly(reader);
            // The reader and the session are closed on every exit, including a failure partway
            // through the file.
            HibernateUtils.close(dictionarySession);
        }
    }
}
