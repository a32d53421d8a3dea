package org.dramevel.dictionary.drug.datasource;

import com.csvreader.CsvReader;

import de.schlichtherle.io.File;

import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.dictionary.drug.db.IupharLigand;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IUPHAR Ligands
 *
 * This parser parses the IUPHAR ligands file which maps IUPHAR ligand ids
 * to DrameVel accession ids.
 * The first column holds the IUPHAR ligand id, the second the DrameVel accession id.
 */
public class IupharLigandSource extends AbstractSource {

    private static final String sf_dataFileName = "IUPHARligands2pharmGKB.csv";
    private static final Logger sf_logger = LoggerFactory.getLogger(IupharLigandSource.class);
    /**
     * No remote URLs, so nothing is fetched and the data file must already be in the download
     * directory.
     */
    private static final String[] sf_urls = new String[0];

    @Override
    public DataSource getDataSource() {
        return DataSource.IUPHAR;
    }

    @Override
    public String[] getUrls() {
        return sf_urls;
    }

    @Override
    public void downloadData(boolean replace) throws PgkbException {

        // The expected path is DOWNLOAD_DIR/<data source short name>/IUPHARligands2pharmGKB.csv.
        File iupharFile = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());
        iupharFile = new File(iupharFile, sf_dataFileName);
        if (iupharFile.exists()) {
            addDataFile(iupharFile);
        } else {
            // A missing file stops the load here instead of loading nothing.
            throw new PgkbException("Data file does not exist: " + iupharFile);
        }
    }

    @Override
    public void storeData(File file) throws PgkbException {

        Session dictionarySession = null;
        CsvReader reader = null;
        try {
            dictionarySession = HibernateUtils.getDictionarySession();

            reader = new CsvReader(file.getCanonicalPath());
            // The first row is always read as a header and never stored.
            reader.readHeaders(); // skip any header values
            while (reader.readRecord()) {
                // Column 0 is the IUPHAR ligand id and column 1 the DrameVel accession id; every
                // remaining row becomes one IupharLigand.
                String iupharId = reader.get(0);
                String pgkbId = reader.get(1);

                IupharLigand dbLigand = HibernateUtils.newInstance(dictionarySession, IupharLigand.class);
                dbLigand.setIupharLigandId(iupharId);
                dbLigand.setPgkbAccessionId(pgkbId);

                dictionarySession.save(dbLigand);
            }
            // All rows go in one commit, after the last row is saved.
            HibernateUtils.commit(dictionarySession);
        } catch (Exception ex) {
            // Exceptions are logged and rethrown, so a load that did not reach the commit fails.
            sf_logger.error("Error storing file: " + file, ex);
            throw new PgkbException("Error storing file: " + file, ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
            HibernateUtils.close(dictionarySession);
        }
    }

}
