package org.dramevel.api;

import java.util.Set;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * A drug or other chemical registered with DrameVel.
 */
public interface Drug extends AccessionObject, CrossReferencesAware, OntologyTermsAware, AlternateNamesAware {

  DrugType getType();
  void setType(DrugType type);

  /**
   * The data source that provided the drug
   */
  DataSource getSource();
  void setSource(DataSource source);

  /**
   * The number of heavy (non-hydrogen) atoms
   */
  int getNumHeavyAtoms();
  /**
   * Counts non-hydrogen atoms only, as a plain int.
   */
  void setNumHeavyAtoms(int numHeavyAtoms);

  /**
   * Whether an image is available that represents the structure
   */
  boolean isImageAvailable();
  void setImageAvailable(boolean value);

  /**
   * The activity status of the drug
   */
  DrugActivity getActivity();
  void setActivity(DrugActivity activity);

  /**
   * Components of the drug
   */
  Set<Drug> getComponents();
  /**
   * Components are Drugs themselves; the Set holds no equal component twice.
   */
  void addComponent(Drug component);
  void removeComponent(Drug component);
}
