/*
 * Loads ATC drug codes and names from a local Excel workbook into the dictionary database as
 * AtcDrug rows. downloadData does not fetch anything: it finds the workbook under this source's
 * folder in the download directory and registers it with addDataFile. storeData then reads the
 * first sheet and keeps rows whose code cell has exactly seven characters and whose name is
 * non-blank and not a stop word. Kept rows are saved through a dictionary session that is
 * committed and reopened after every 100 saved drugs, with a final commit after the last row.
 */
package org.dramevel.dictionary.drug.datasource;

import com.google.common.collect.Sets;

import de.schlichtherle.io.File;

import java.io.FileInputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.dictionary.drug.db.AtcDrug;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.PoiWorksheetIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtcDrugSource extends AbstractSource {
  private static final String sf_dataFileName = "2009ATC.xls";
  private static final Logger sf_logger = LoggerFactory.getLogger(AtcDrugSource.class);
  // the data file is not downloaded; it is read from the local download directory
  private static final String[] sf_urls = new String[] {
  };
  /**
   * Names are lowercased before this lookup, so a row named "Combinations" or "VARIOUS" is
   * skipped.
   */
  private static final Set<String> sf_atcStopWords;

  static {
    sf_atcStopWords = Sets.newHashSet();
    sf_atcStopWords.add("combinations");
    sf_atcStopWords.add("various");
  }

  /**
   * Defines Data Source
   */
  @Override
  public DataSource getDataSource() {
    return DataSource.ATC;
  }

  public Class getDbClass()
  {
    return AtcDrug.class;
  }
  /**
   * Retrieve URLs for this source
   */
  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void downloadData(boolean replace) throws PgkbException {
    // The expected path is DOWNLOAD_DIR/<source short name>/2009ATC.xls. Because sf_urls is empty,
    // a missing file is an error rather than a trigger to download.
    File dir = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());
    File dataFile = new File(dir, sf_dataFileName);
    if (dataFile.exists()) {
      addDataFile(dataFile);
    } else {
      throw new PgkbException("Data file does not exist: " + dataFile);
    }
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session sessionDdb = null;
    // These are zero-based indexes into the cell list of each row: the code is at index 1 and the
    // name at index 4.
    Integer idColumnIndex = 1;
    Integer drugNameColumnIndex = 4;
    Workbook book;
    try {
      sessionDdb = HibernateUtils.getDictionarySession();
      FileInputStream in = null;
      try {
        in = new FileInputStream(file);
        // The whole workbook is loaded here, so the stream can be closed in the finally block
        // before any rows are read. A failure to close is only logged.
        book = WorkbookFactory.create(in);
      } catch (Exception e) {
        throw new PgkbException("Error reading input stream", e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception e) {
            sf_logger.warn("Error closing input stream", e);
          }
        }
      }
      Sheet sheet = book.getSheetAt(0);
      PoiWorksheetIterator it = new PoiWorksheetIterator(sheet, 1, 5);
      int atcDrugsProcessed = 0;
      while (it.hasNext()) {
        List<String> data = it.next();
        String id = data.get(idColumnIndex);
        // Only seven-character codes produce rows. For example, a five-character code such as a
        // group heading is passed over even if it has a name.
        if (id.length() != 7) {
          continue;
        }
        if(sessionDdb!=null)
        {
          String name = data.get(drugNameColumnIndex);
          if (!StringUtils.isBlank(name) && !sf_atcStopWords.contains(name.toLowerCase())) {
            atcDrugsProcessed++;
            AtcDrug atcDrug = HibernateUtils.newInstance(sessionDdb, AtcDrug.class);
            atcDrug.setAtcCode(id);
            atcDrug.setName(name);
            sessionDdb.save(atcDrug);
            // With 250 saved drugs, commits happen at 100 and 200, and the remaining 50 are
            // committed by the commit after the loop.
            if (atcDrugsProcessed % 100 == 0) {
              HibernateUtils.commit(sessionDdb);
              HibernateUtils.close(sessionDdb);
              sessionDdb = HibernateUtils.getDictionarySession();
              sf_logger.info("Processed " + atcDrugsProcessed + " ATC Drugs");
            }
          }
        }
      }
      HibernateUtils.commit(sessionDdb);
      sf_logger.info("Processed " + atcDrugsProcessed + " ATC Drugs");
    } catch (PgkbException e) {
      throw new PgkbException("Error loading ATC source", e);
    } finally {
      HibernateUtils.close(sessionDdb);
    }
  }
}
