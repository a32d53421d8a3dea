package openeye.programs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stand-in for OpenEye's mol2img program (run by the script {@code stubs/openeye/bin/mol2img}, which
 * ChemUtils.generateStructureImage runs as
 * {@code mol2img -logo false -border false [-width W -height H] <in.ism> <out.gif>}): draws the
 * structure of the input file's SMILES with the CDK's depiction into a GIF of the asked size
 * (200 by 200 without one).
 */
public final class Mol2Img {
  private Mol2Img() {
  }

  /**
   * <code>[-option value]... in.ism out.gif</code>
   */
  public static void main(String[] args) throws Exception {
    int width = 200;
    int height = 200;
    List<String> files = new ArrayList<>();
    for (int x = 0; x < args.length; x++) {
      if (args[x].startsWith("-") && x + 1 < args.length) {
        String option = args[x];
        String value = args[++x];
        if (option.equals("-width")) {
          width = Integer.parseInt(value);
        } else if (option.equals("-height")) {
          height = Integer.parseInt(value);
        }
      } else {
        files.add(args[x]);
      }
    }
    if (files.size() != 2) {
      System.err.println("usage: mol2img [-width W] [-height H] <in.ism> <out.gif>");
      System.exit(1);
    }
    String text = new String(Files.readAllBytes(new File(files.get(0)).toPath()), StandardCharsets.UTF_8).trim();
    if (text.isEmpty()) {
      System.err.println("no molecule in " + files.get(0));
      System.exit(1);
    }
    IAtomContainer molecule = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(text.split("\\s+")[0]);
    BufferedImage drawing = new DepictionGenerator().withSize(width, height).withFillToFit().withAtomColors()
        .depict(molecule).toImg();
    // GIF has no alpha: the drawing goes onto white at exactly the asked size
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    g.drawImage(drawing, (width - drawing.getWidth()) / 2, (height - drawing.getHeight()) / 2, null);
    g.dispose();
    if (!ImageIO.write(image, "gif", new File(files.get(1)))) {
      System.err.println("can't write " + files.get(1));
      System.exit(1);
    }
  }
}
