package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dramevel.Global;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chemical util class
 * Encapsulates OpenEye toolkit
 *
 */
public class ChemUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(ChemUtils.class);

  /**
   * Resolved once, when the class loads, from the openeye.dir property. Both commands below run
   * tools from this directory.
   */
  public final static String BIN_DIR = Global.getProperty("openeye.dir") + IOUtils.DIR_SEPARATOR+ "bin";

  /**
   * Calls OpenEye to generate a chemical structure image from a SMILES string.
   * @param smiles molecule SMILES
   * @param directory target directory for image
   * @param filename target filename
   * @param width image width
   * @param height image height
   * @return a file object of structure image
   */
  public static File generateStructureImage(String smiles, File directory, String filename, Integer width, Integer height) throws PgkbException {
    if (smiles == null || directory == null || filename == null){
      throw new PgkbException("Error generating structure image: required argument missing");
    }

    if ( !(directory != null && directory.exists() && directory.isDirectory()) )
    {
      throw new PgkbException("Error using directory "+ directory);
    }

    try {
      // mol2img is given file paths, not the SMILES itself. The SMILES goes into a sibling file
      // named after the image with ".ism" appended.
      File textFile = new File(directory, filename+".ism");
      File imageFile = new File(directory, filename);

      FileWriter textFileWriter = new FileWriter(textFile);
      textFileWriter.write(smiles);
      textFileWriter.close();

      String sizeArgs = "";
      // Size flags are passed only when both width and height are given. One of them alone is
      // ignored.
      if (width != null && height != null) {
        sizeArgs = "-width " + width + " -height " + height + " ";
      }

      String command = BIN_DIR + "/mol2img -logo false -border false " + sizeArgs + textFile + " " + imageFile;
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Executing: " + command);
      }
      // The command is split on whitespace, so the directory and filename must not
      // contain spaces.
      runProgram(command, "mol2img");

      FileUtils.deleteQuietly(textFile);

      // The .ism file is gone by now. The image file stays and belongs to the caller.
      return imageFile;
    } catch (Exception ex) {
      FileUtils.deleteQuietly(new File(directory, filename+".ism"));
      throw new PgkbException("Error creating drug structure", ex);
    }
  }

  /**
   * Calls OpenEye to generate structure images of several sizes from a SMILES string.
   * @param annoSmiles a SMILES annotation with exactly one chemical target
   * @param directory target directory for images
   * @return a list of structure image files
   */
  public static List<File> generateStructureImages(DataAnnotation annoSmiles, File directory) throws PgkbException {
    if (annoSmiles.getTargets().size() != 1) {
      throw new IllegalStateException("SMILES annotation should be linked to exactly one drug (currently linked to " +
          Joiner.on(", ").join(annoSmiles.getTargets()) + ")");
    }

    String accId = annoSmiles.getTargets().first().getAccessionId();
    
    // Sizes are 200x200, 300x300, 640x480 and 1024x768 under suffixes -0 to -3. Any failure
    // throws, so a partial list is never returned.
    List<File> images = Lists.newArrayList();
    // Small
    File smallImage = generateStructureImage(annoSmiles.getText(), directory, accId+"-0.gif", 200, 200);
    if (smallImage != null) {
      images.add(smallImage);

      // Medium
      File mediumImage = generateStructureImage(annoSmiles.getText(), directory, accId+"-1.gif", 300, 300);
      images.add(mediumImage);

      // Large
      File semilargeImage = generateStructureImage(annoSmiles.getText(), directory, accId+"-2.gif", 640, 480);
      images.add(semilargeImage);

      // Extra Large
      File largeImage = generateStructureImage(annoSmiles.getText(), directory, accId+"-3.gif", 1024, 768);
      images.add(largeImage);
    }
    return images;
  }

  /**
   * Turns a chemical name into a canonical SMILES using nam2mol. It returns null if the output
   * file has no lines.
   */
  public static String generateSmilesFromName(String name, File directory) throws PgkbException {
    String smiles = null;
    if (name == null) {
      throw new PgkbException("Name required: " + name);
    }

    if ( !(directory != null && directory.exists() && directory.isDirectory()) )
    {
      throw new PgkbException("Error using directory "+ directory);
    }

    try {
      // A random UUID names the temporary files, so concurrent calls that share a directory do not
      // overwrite each other's files.
      String fileName = UUID.randomUUID().toString();

      String nameFilePath = directory.getAbsolutePath()+File.separator+fileName+".txt";
      String smilesFilePath = directory.getAbsolutePath()+File.separator+fileName+".ism";

      FileWriter textFile = new FileWriter(nameFilePath);

      textFile.write(name);
      textFile.close();

      // The command is split on whitespace, so the directory path must not contain spaces.
      String command = BIN_DIR+"/nam2mol " + nameFilePath + " " + smilesFilePath;
      sf_logger.debug("Executing: " + command);
      BufferedReader br = null;
      try {
        runProgram(command, "nam2mol");

        String outputLine;
        br = new BufferedReader(new FileReader(smilesFilePath));

        // Each line is expected as a SMILES followed by a space. A line without a space throws, and
        // the catch below rewraps it. Only the last line's value is returned, and a blank one is
        // returned without canonicalizing.
        while ((outputLine = br.readLine()) != null) {
          smiles = outputLine.substring(0, outputLine.indexOf(' '));
          if (StringUtils.isBlank(smiles)) {
            sf_logger.warn("nam2mol failed for " + name);
          } else {
            sf_logger.debug("nam2mol succeeded for " + name);
            smiles = DrugUtils.canonicalize(smiles);
          }
        }
      } finally {
        IOUtils.closeQuietly(br);

        FileUtils.deleteQuietly(new File(nameFilePath));
        FileUtils.deleteQuietly(new File(smilesFilePath));
      }

      return smiles;
    }
    catch (Exception ex) {
      throw new PgkbException("Error creating standardized smile", ex);
    }

  }

  /**
   * Runs an OpenEye program with its error output merged into its output. The output is read to the
   * end and logged before waitFor, so the child cannot stall on a full output pipe; only a positive
   * exit code counts as failure.
   */
  private static void runProgram(String command, String program)
      throws IOException, InterruptedException, PgkbException {
    Process proc = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
    BufferedReader errorReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    String line;
    while ((line = errorReader.readLine()) != null) {
      sf_logger.warn(line);
    }
    IOUtils.closeQuietly(errorReader);
    IOUtils.closeQuietly(proc.getOutputStream());
    if (proc.waitFor() > 0) {
      throw new PgkbException("Error running " + program);
    }
  }
}
