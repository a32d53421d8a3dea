/*
 * Loads PubChem compound synonyms into PubChemCompound records. storeData reads a tab-separated
 * file, gunzipping it when the name ends in .gz, and groups consecutive lines that share a
 * compound id. The first line of a group gives the name, and later lines add alternate names. A
 * compound is saved when the id changes, with a commit after every 100 compounds and once at the
 * end. clearAll passes the alternate-name table and then the compound table to the inherited
 * clearAll.
 */
package org.dramevel.dictionary.drug.datasource;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;

/**
 * <p>Pubchem Compound Source</p>
 * data source for Pubchem Compound synonyms.
 * Each tab-separated line holds a compound id and one synonym.
 */
public class PubChemCompoundSource extends AbstractSource {
    /**
     * Alternate names longer than this many characters are skipped; the primary name has no length
     * limit.
     */
    private static final Integer sf_nameLengthLimit = 500;

    private static final String[] sf_urls = new String[] { "ftp://ftp.ncbi.nlm.nih.gov/pubchem/Compound/Extras/CID-Synonym-filtered.gz" };

    public PubChemCompoundSource() {
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.PUBCHEM_COMPUND;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getUrls() {
        return sf_urls;
    }

    public void clearAll(Session dictionarySession) throws PgkbException {
        clearAll(dictionarySession, "pdrug.pubchemcompoundaltnames");
        clearAll(dictionarySession, "pdrug.pubchemcompound");
    }

    /** {@inheritDoc} */
    @Override
    protected void storeData(File file) throws PgkbException {

        Session dictionarySession = null;
        BufferedReader reader = null;

        try {
            dictionarySession = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
            // decompress the contents if it's compressed
            if (file.getName().endsWith(".gz")) {
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            } else {
                reader = new BufferedReader(new FileReader(file));
            }

            //read line by line
            String line;
            // This is the id of the compound being built; grouping relies on all lines for one
            // compound being adjacent in the file.
            Integer currentCid = 0;
            Integer count = 0;
            PubChemCompound pubChemCompound = null;

            while ( (line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                // A synonym that contains a tab also fails here, because the line then splits into
                // more than two parts.
                if (parts.length != 2) {
                    throw new PgkbException("Unexpected data format, expected two fields tsv: " + line);
                }
                Integer COL1 = Integer.valueOf(parts[0]);

                // no compound record yet OR compound record for the previous compound so save the compound and create the new one
                if (!currentCid.equals(COL1)) {
                    if (pubChemCompound != null) {
                        dictionarySession.save(pubChemCompound);
                        // count is incremented before the test, so commits follow the 100th, 200th
                        // and later saved compounds.
                        if (++count % 100 == 0) {
                            HibernateUtils.commit(dictionarySession);
                        }
                    }
                    // new compound record.   
                    pubChemCompound = new PubChemCompound();
                    currentCid = COL1;
                    pubChemCompound.setId(currentCid);
                    pubChemCompound.setName(parts[1]);

                    //alt-name for the current compound
                } else if (parts[1].length() <= sf_nameLengthLimit) {
                    pubChemCompound.addAltName(parts[1]);
                    
                }
                dictionarySession.save(pubChemCompound);
            }
            // Commits the compounds saved since the last multiple of 100, including the final
            // compound, which only the per-line save stores.
            HibernateUtils.commit(dictionarySession);

        } catch(Exception ex) {
            // This also wraps the format exception thrown above and any NumberFormatException from
            // a non-numeric id.
            throw new PgkbException("Error storing PubChem synonyms", ex);
        } finally {
            HibernateUtils.close(dictionarySession);
            IOUtils.closeQuietly(reader);
        }
    }

}
