package openeye.programs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;

/**
 * Stand-in for OpenEye's nam2mol program (run by the script {@code stubs/openeye/bin/nam2mol}, which
 * ChemUtils.generateSmilesFromName runs as {@code nam2mol <names.txt> <out.ism>}): turns each chemical
 * name of the input file, one a line, into a structure with OPSIN and writes it as a
 * {@code <SMILES> <name>} line. A name OPSIN can't read gets no line.
 */
public final class Nam2Mol {
  private Nam2Mol() {
  }

  /**
   * <code>names.txt out.ism</code>
   */
  public static void main(String[] args) throws IOException {
    if (args.length != 2 || !new File(args[0]).canRead()) {
      System.err.println("usage: nam2mol <names.txt> <out.ism>");
      System.exit(1);
    }
    NameToStructure opsin = NameToStructure.getInstance();
    try (PrintWriter out = new PrintWriter(new File(args[1]), StandardCharsets.UTF_8)) {
      for (String name : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
        name = name.trim();
        String smiles = name.isEmpty() ? null : opsin.parseToSmiles(name);
        if (smiles != null) {
          out.println(smiles + " " + name);
        }
      }
    }
  }
}
