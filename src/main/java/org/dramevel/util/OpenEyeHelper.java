package org.dramevel.util;

import openeye.oechem.OEGraphMol;
import openeye.oechem.OEIsHeavy;
import openeye.oechem.oechem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenEyeHelper {

  private static final Logger sf_logger = LoggerFactory.getLogger(OpenEyeHelper.class);
  private static OEGraphMol s_mol = new OEGraphMol();

  /**
   * Convert from public Canonical SMILES to OpenEye Canonical SMILES format. Returns null if the SMILES can't be parsed.
   */
  public static String convertCanonSmilesToOe(String smiles){
    String smilesOe = null;

    // Each call uses a fresh molecule, so conversions do not share state.
    OEGraphMol mol = new OEGraphMol();
    if (oechem.OEParseSmiles(mol, smiles)) {
      smilesOe = oechem.OECreateCanSmiString(mol);
    } else {
      sf_logger.info("Problem parsing Canon SMILES: "+smiles);
    }
    return smilesOe;
  }

  /**
   * Convert from public ISO SMILES to OpenEye ISO SMILES format. Returns null if the SMILES can't be parsed.
   */
  public static String convertIsoSmilesToOe(String smiles){
    String smilesOe = null;

    OEGraphMol mol = new OEGraphMol();
    if (oechem.OEParseSmiles(mol, smiles)) {
      smilesOe = oechem.OECreateIsoSmiString(mol);
    } else {
      sf_logger.info("Problem parsing Iso SMILES: "+smiles);
    }
    return smilesOe;
  }

  /**
   * Get the number of heavy atoms in the molecule parsed from the smiles string. Returns -1 if the SMILES can't be parsed.
   */
  public static int heavyAtomCountSmiles(String smiles){
    // s_mol is shared across calls. Clearing it first keeps atoms from an earlier parse out of
    // this count.
    s_mol.Clear();
    if (!oechem.OEParseSmiles(s_mol, smiles)) {
      sf_logger.info("Problem parsing SMILES: "+smiles);
      return -1;
    }

    return s_mol.NumAtoms(new OEIsHeavy());
  }
}
