package org.dramevel.xml.biopax;

import java.io.File;

import org.dramevel.xml.biopax.level2.Level2Importer;
import org.dramevel.xml.biopax.level3.Level3Exporter;
import org.dramevel.xml.biopax.level3.Level3Importer;

/**
 * Command-line start of the BioPAX jobs:
 * <ul>
 * <li>{@code import2|import3 <file or directory> <user id> [ignoreWarnings] [purge]}: imports a
 * Level 2 or Level 3 OWL file, or every {@code *.owl} in a directory</li>
 * <li>{@code export <directory> [allInOne] [metaDataOnly]}: writes the pathways as Level 3 files</li>
 * </ul>
 */
public final class BiopaxCommand {

  private BiopaxCommand() {
  }

  /**
   * Runs the import or export named by the first argument.
   */
  public static void main(String[] args) throws Exception {
    String job = args.length > 1 ? args[0] : "";
    if ((job.equals("import2") || job.equals("import3")) && args.length > 2) {
      BiopaxImporter importer = job.equals("import2") ? new Level2Importer() : new Level3Importer();
      File input = new File(args[1]);
      boolean ignoreWarnings = hasFlag(args, "ignoreWarnings");
      boolean purge = hasFlag(args, "purge");
      if (input.isDirectory()) {
        importer.importDirectory(input, ignoreWarnings, purge, args[2]);
      } else {
        importer.importFile(input, ignoreWarnings, purge, args[2], null);
      }
    } else if (job.equals("export")) {
      Level3Exporter.export(new File(args[1]), hasFlag(args, "allInOne"), hasFlag(args, "metaDataOnly"));
    } else {
      System.err.println("Usage: BiopaxCommand import2|import3 <file or dir> <user id> [ignoreWarnings] [purge]"
          + " | export <dir> [allInOne] [metaDataOnly]");
      System.exit(1);
    }
  }

  private static boolean hasFlag(String[] args, String flag) {
    for (int x = 2; x < args.length; x++) {
      if (args[x].equals(flag)) {
        return true;
      }
    }
    return false;
  }
}
