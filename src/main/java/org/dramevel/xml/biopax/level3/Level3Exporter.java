package org.dramevel.xml.biopax.level3;

import com.google.common.io.Closeables;

import de.schlichtherle.io.FileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.Model;
import org.hibernate.Session;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.PathwayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will export the pathways of a database to BioPax Level3
 *
 * <br>Example use:<br>
 * File dataDir = new File("data");
 * <br> - boolean createAllInOneFile = true;
 * <br> - boolean metaDataOnly = true
 * <br>
 * Level3Exporter.export(dataDir, createAllInOneFile, metaDataOnly);
 *
 */
public class Level3Exporter
{
  public static final String         FILE_EXT_OWL = ".owl";
  /**
   * The file that holds all pathways when createAllInOneFile is set.
   */
  public static final String         ALL_IN_ONE_FILE_NAME = "pathways" + FILE_EXT_OWL;
  private static final Logger        sf_logger    = LoggerFactory.getLogger(Level3Exporter.class);

  /**
   * this calls the full method with an empty output stream
   * @param dataDir data directory
   * @throws PgkbException if there is a problem writing the files or database access
   */
  public static void export(File dataDir) throws PgkbException
  {
    // Writes every non-external pathway, one file per pathway, in meta-data-only mode.
    export(dataDir, null, null, null, -1, false, true);
  }

  /**
   * this calls the full method with no data directory
   * @param output - output stream
   * @param pathwayPANumber if null, it will generate output for all the pathways
   * @param metaDataOnly set true to have output only include drugs, genes, etc;
   *                     otherwise set false to include all interactions and xref
   * @throws PgkbException on error writing data
   */
  public static void export(FileOutputStream output, String pathwayPANumber, boolean metaDataOnly) throws PgkbException
  {
    // With no data directory, each processed pathway is written to the given stream.
    export(null, output, pathwayPANumber, null, -1, false, metaDataOnly);
  }

  /**
   * This will export the pathway data from the previewData database into Level 3 biopax files
   * @param dataDir data directory where to save the files
   * @param createAllInOneFile - Whether to create one large Biopax file containing all of the pathways,
   * or create a collection of smaller files, one per pathway, identified by the PA Number and the name
   * @param metaDataOnly set true to have output only include drugs, genes, etc;
   *                     otherwise set false to include all interactions and xref
   * @throws PgkbException on error writing data
   */
  public static void export(File dataDir, boolean createAllInOneFile, boolean metaDataOnly) throws PgkbException
  {
    export(dataDir, null, null, null, -1, createAllInOneFile, metaDataOnly);
  }

  /**
   * This will export the pathway data from the previewData database into Level 3 biopax files if
   * dataDir != null, or into a file stream if outputStream != null.
   * Use null versus empty string to distinguish when the user has not
   * supplied a value for name or pathway PA number.
   * @param dataDir data directory. If null, then the outputStream is used instead
   * @param outputStream stream to write to when no data directory is given
   * @param pathwayPANumber used to limit the pathways processed to those matching the given PA number,
   * or null for none.
   * @param pathwayName used to limit the pathways processed to those matching the given name,
   * for example "ACE inhibitor pathway, Organ system pathway, QT-IC (human)". This is case insensitive.
   * @param pathwayIndex used to limit the pathways processed to a specific index (1=first pathway).
   * Use this when trying to identify a pathway in a debugger, or if more than one pathway in
   * a set matches the given pathway name.
   * @param createAllInOneFile - Whether to create one large Biopax file containing all of the pathways,
   * or create a collection of smaller files. Nothing is exported if true while metaDataOnly is false.
   * @param metaDataOnly set true to have output only include drugs, genes, etc;
   *                     otherwise set false to include all interactions and xref
   * @throws PgkbException if there is a problem writing the files or database access
   */
  public static void export(File dataDir, FileOutputStream outputStream,
                            String pathwayPANumber, String pathwayName, int pathwayIndex,
                            boolean createAllInOneFile, boolean metaDataOnly) throws PgkbException
  {
    Session previewSession = null;
    try
    {
      // The session stays open until the finally block, after every pathway has been generated.
      // The objects from session.load below are read while it is still open.
      previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      //get accession ids for non external pathways only

      @SuppressWarnings("unchecked")
      List<AccessionIdentifier> dramevelPathwayAIs = previewSession.createQuery("select accId from DbAccessionIdentifier accId, " +
                                                                                    "DbPathway pw where pw.external=? and accId" +
                                                                                    ".accessionId = pw.accessionId order by " +
                                                                                    "accId.accessionId").setBoolean(0, Boolean.FALSE).list();

      // all in one file is only processed together with metaDataOnly
      if (!createAllInOneFile || metaDataOnly)
      {
        if (createAllInOneFile && !metaDataOnly)
        {
          sf_logger.error("Cannot generate meta data only into one file");
        }
        else
        {
          // one model collects every exported pathway for the all-in-one file
          BioPax3Info allInOneInfo = createAllInOneFile ? new BioPax3Info() : null;
          // loop thru the pathways in the dramevel database, and export
          int ind=0;
          for (AccessionIdentifier ai : dramevelPathwayAIs)
          {
            // A null filter matches everything. Both filters are trimmed and compared
            // case-insensitively, and a pathway must pass both.
            if ((pathwayName != null && !pathwayName.trim().equalsIgnoreCase(ai.getName().trim())) ||
                (pathwayPANumber != null && !pathwayPANumber.trim().equalsIgnoreCase(ai.getAccessionId().trim())))
            {
              continue;
            }
            // The counter advances only for pathways that pass the name and PA filters, so the
            // index is 1-based within the matched set.
            ind ++;

            // only process the pathway at the requested index, if one is given
            if (pathwayIndex > 0 && ind != pathwayIndex)
            {
              continue;
            }

            sf_logger.info("Processing " + ai.getName());
            BioPax3Info bioPax3Info = allInOneInfo != null ? allInOneInfo : new BioPax3Info();
            bioPax3Info.generateInfo(previewSession, (Pathway)previewSession.load(DbPathway.class, ai.getAccessionId()), metaDataOnly);
            if (allInOneInfo != null)
            {
              continue;
            }

            // Each pathway's file name is derived from its accession ID and name, so pathways with
            // distinct accessions write to distinct files.
            String filename = PathwayUtils.nameToId(ai.getAccessionId() + " " + ai.getName())  + FILE_EXT_OWL;
            output(bioPax3Info, dataDir, outputStream, filename);
          }
          if (allInOneInfo != null)
          {
            output(allInOneInfo, dataDir, outputStream, ALL_IN_ONE_FILE_NAME);
          }
        }
      }
    }
    catch (IOException ex)
    {
      // Only IOException is wrapped. Other exceptions propagate unchanged, and the session is
      // still closed.
      throw new PgkbException("Error in Level3Exporter export", ex);
    }
    finally
    {
      HibernateUtils.close(previewSession);
      if (dataDir == null)
      {
        IOUtils.closeQuietly(outputStream);
      }
    }
    // This is logged only when the export finishes without throwing.
    sf_logger.info("Finished processing files");
  }

  /**
   * Writes the model as filename into the data directory or archive, or else to the stream.
   */
  private static void output(BioPax3Info bioPax3Info, File dataDir, FileOutputStream outputStream, String filename)
      throws IOException
  {
    // The TrueZIP File check must come before the plain directory branch, since that
    // branch would also accept it. If both dataDir and outputStream are null, the model is
    // built but not written.
    if (dataDir != null && dataDir instanceof de.schlichtherle.io.File)
    {
      outputToZip(bioPax3Info, (de.schlichtherle.io.File)dataDir, filename);
    }
    else if (dataDir != null)
    {
      outputInfo(bioPax3Info, dataDir, filename);
    }
    else if (outputStream != null)
    {
      outputInfo(bioPax3Info, outputStream);
    }
  }

  /**
   * The archive must already exist; each pathway becomes one entry named filename inside it.
   */
  private static void outputToZip(BioPax3Info bioPax3Info, de.schlichtherle.io.File zipFile, String filename) throws IOException
  {
    if (zipFile == null)
    {
      throw new NullPointerException("zipFile is null");
    }
    if (!zipFile.exists())
    {
      throw new IOException("zip file does not exist: " + zipFile.getCanonicalPath());
    }

    FileOutputStream zipOut = null;
    try
    {
      zipOut = new FileOutputStream(new de.schlichtherle.io.File(zipFile, filename));
      doOutput(bioPax3Info, zipOut);
    }
    finally
    {
      Closeables.closeQuietly(zipOut);
    }
  }

  private static void outputInfo(BioPax3Info bioPax3Info, File dataDir, String outputFileName) throws IOException
  {
    if (!dataDir.exists())
    {
      // mkdir creates only the last directory level, so the parent of dataDir must already exist.
      if (!dataDir.mkdir())
      {
        throw new IOException("Warning: problem creating directory for '" + dataDir.getCanonicalPath() + "'");
      }
    }

    java.io.FileOutputStream outputStream = null;

    try
    {
      outputStream = new java.io.FileOutputStream(new File(dataDir, outputFileName));
      doOutput(bioPax3Info, outputStream);
    }
    finally
    {
      IOUtils.closeQuietly(outputStream);
    }
  }

  /**
   * The OWL writer closes the stream it writes to, so it is given a shield and the given stream
   * stays open; export closes it once all pathways have been written.
   */
  private static void outputInfo(BioPax3Info bioPax3Info, FileOutputStream outputStream) throws IOException
  {
    doOutput(bioPax3Info, new CloseShieldOutputStream(outputStream));
  }

  private static void doOutput(BioPax3Info bioPax3Info, OutputStream outputStream) throws IOException
  {
    Model m = bioPax3Info.getBioPaxModel();
    // The exporter is created for the model's own BioPAX level, which here is Level 3.
    SimpleIOHandler exporter = new SimpleIOHandler(m.getLevel());
    exporter.convertToOWL(m, outputStream);
  }

}
