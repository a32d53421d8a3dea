package openeye.oechem;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.AtomContainer;

/**
 * Stand-in for OpenEye OEChem's {@code OEGraphMol}, a commercial toolkit that no registry serves.
 * It keeps the molecule as a CDK atom container; {@link oechem} fills it from SMILES and writes it
 * back out. Only the members the project calls are here.
 */
public class OEGraphMol {

  private final IAtomContainer m_container = new AtomContainer();

  /**
   * Creates an empty molecule.
   */
  public OEGraphMol() {
  }

  /**
   * Removes every atom and bond, leaving an empty molecule.
   */
  public void Clear() {
    m_container.removeAllElements();
  }

  /**
   * Gets the number of atoms held in the molecule graph. Implicit hydrogens of a parsed SMILES are
   * not atoms of the graph, so for such a molecule this is the heavy atom count.
   *
   * @return number of atoms
   */
  public int NumAtoms() {
    return m_container.getAtomCount();
  }

  /**
   * Gets the number of atoms of the molecule graph that the predicate holds for.
   *
   * @param pred atom predicate
   * @return number of matching atoms
   */
  public int NumAtoms(OEIsHeavy pred) {
    int count = 0;
    for (IAtom atom : m_container.atoms()) {
      if (pred.test(atom)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Gets the CDK atom container that holds this molecule.
   */
  IAtomContainer getContainer() {
    return m_container;
  }
}
