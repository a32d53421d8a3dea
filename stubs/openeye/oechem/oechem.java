package openeye.oechem;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stand-in for OpenEye OEChem's static function class {@code oechem}, a commercial toolkit that no
 * registry serves. SMILES parsing and canonical and isomeric SMILES writing are handed on to the
 * CDK. Only the functions the project calls are here.
 */
public class oechem {

  private oechem() {
  }

  /**
   * Parses a SMILES string and adds the parsed atoms and bonds to the molecule, which is left
   * unchanged when the string can't be parsed.
   *
   * @param mol molecule to add to
   * @param smiles SMILES string
   * @return true if the string was parsed
   */
  public static boolean OEParseSmiles(OEGraphMol mol, String smiles) {
    if (smiles == null) {
      return false;
    }
    try {
      IAtomContainer parsed = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
      mol.getContainer().add(parsed);
      return true;
    } catch (CDKException ex) {
      return false;
    }
  }

  /**
   * Writes the molecule as canonical SMILES without stereo or isotope information.
   *
   * @param mol molecule to write
   * @return canonical SMILES, or an empty string if the molecule can't be written
   */
  public static String OECreateCanSmiString(OEGraphMol mol) {
    return createSmiles(mol, SmiFlavor.Canonical);
  }

  /**
   * Writes the molecule as canonical isomeric SMILES, with stereo and isotope information.
   *
   * @param mol molecule to write
   * @return isomeric SMILES, or an empty string if the molecule can't be written
   */
  public static String OECreateIsoSmiString(OEGraphMol mol) {
    return createSmiles(mol, SmiFlavor.Canonical | SmiFlavor.Stereo | SmiFlavor.AtomicMass);
  }

  private static String createSmiles(OEGraphMol mol, int flavor) {
    try {
      return new SmilesGenerator(flavor).create(mol.getContainer());
    } catch (CDKException ex) {
      return "";
    }
  }
}
