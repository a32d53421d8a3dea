package org.dramevel.dictionary.disease.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.disease.db.MeSH;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This loads the MeSH data into the the Odict Ontology PharmDB database from file
 *
 */
public class MeshSource extends AbstractSource {

  private final static Logger sf_logger = LoggerFactory.getLogger(MeshSource.class);

  private final static String[] sf_urls = new String[]{
      "ftp://nlmpubs.nlm.nih.gov/online/mesh/.asciimesh/d2010.bin"
  };

  /**
   * Returns the {@link org.dramevel.api.DataSource} which in this case is MESH
   *
   * @return the datasource in this case MESH
   */
  @Override public DataSource getDataSource() {
    return DataSource.MESH;
  }

  /**
   * Gets the ftp url from which the MESH data is located
   *
   * @return ftp url
   */
  @Override public String[] getUrls() {
    return sf_urls;
  }

  /**
   * In this case it stores the {@link org.dramevel.dictionary.disease.db.MeSH} object in the "Odict" PharmDB
   *
   * @param file used to read in the file
   * @throws PgkbException from the session
   */
  @Override protected void storeData(File file) throws PgkbException {
    Session session = null;
    BufferedReader br = null;

    MeSH mesh = new MeSH();
    StringBuilder treeNumbers = new StringBuilder();
    int linesProcessed = 0;
    int recordsLoaded = 0;
    try {
      session = HibernateUtils.getDictionarySession();
      br = new BufferedReader(new FileReader(file));
      String line ;
      while ((line = br.readLine()) != null) {
        linesProcessed++;
        // A record is stored when the next "*NEWRECORD" line starts, so the first marker saves
        // nothing. A record with no UI line is never saved, and its fields stay on the same
        // object, which carries them into the following record.
        if (line.startsWith("*NEWRECORD") && !StringUtils.isBlank(mesh.getMeshId())) {
          String treeNumber = treeNumbers.toString();
          // remove the last comma
          if (treeNumber.length() > 2) {
            // Each MN line appends ", ", so the last two characters are cut. For example,
            // "C10.228, C10.574, " becomes "C10.228, C10.574", which is then split and trimmed.
            treeNumber = treeNumber.substring(0, treeNumber.length() - 2);
            if (!StringUtils.isBlank(treeNumber)) {
              List<String> treeNumberList = Arrays.asList(treeNumber.split(","));
              for (String treeNumberElement : treeNumberList) {
                mesh.addTreeNumber(treeNumberElement.trim());
              }
            }
          }

          session.save(mesh);
          HibernateUtils.commit(session);
          // The counter is incremented after these checks, so the first record triggers a log and
          // a session reopen, and both then recur every 50 and 500 records.
          if (recordsLoaded % 50 == 0) {
            sf_logger.debug("Loaded records: " + recordsLoaded);
          }
          // reopen the session every 500 records
          if (recordsLoaded % 500 == 0) {
            // The record is committed before its session is closed.
            HibernateUtils.close(session);
            session = HibernateUtils.getDictionarySession();
          }
          recordsLoaded++;

          treeNumbers = new StringBuilder();
          mesh = new MeSH();
        }
        else if (line.startsWith("MH =")) {
          // Each substring offset skips the field tag plus " = ". ENTRY keeps only the text before
          // the first "|".
          mesh.setHeading(line.substring(5));
        }
        else if (line.startsWith("MN =")) {
          treeNumbers.append(line.substring(5)).append(", ");
        }
        else if (line.startsWith("RECTYPE =")) {
          mesh.setType(line.substring(10));
        }
        else if (line.startsWith("UI =")) {
          mesh.setMeshId(line.substring(5));
        }
        else if (line.startsWith("ENTRY =")) {
          mesh.addAltName(line.substring(8).split("\\|")[0]);
        }

      }

      // save last one
      String treeNumber = treeNumbers.toString();
      if (treeNumber.length() > 2) {
        treeNumber = treeNumber.substring(0, treeNumber.length() - 2);
        if (!StringUtils.isBlank(treeNumber)) {
          List<String> treeNumberList = Arrays.asList(treeNumber.split(","));
          for (String treeNumberElement : treeNumberList) {
            mesh.addTreeNumber(treeNumberElement.trim());
          }
        }
      }

      session.save(mesh);
      HibernateUtils.commit(session);
    }
    catch (IOException ex) {
      throw new PgkbException("Error reading file");
    }
    finally {
      // The reader and session are closed and the counts logged whether or not reading failed.
      IOUtils.closeQuietly(br);
      HibernateUtils.close(session);
      sf_logger.debug("Lines processed: " + linesProcessed);
      sf_logger.debug("Records loaded:" + recordsLoaded);
    }

  }
}
