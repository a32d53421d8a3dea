package openeye.oechem;

import org.openscience.cdk.interfaces.IAtom;

/**
 * Stand-in for OpenEye OEChem's atom predicate {@code OEIsHeavy}, a commercial toolkit that no
 * registry serves: it holds for every atom heavier than hydrogen.
 */
public class OEIsHeavy {

  boolean test(IAtom atom) {
    Integer number = atom.getAtomicNumber();
    return number == null || number > 1;
  }
}
