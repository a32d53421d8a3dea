/*
 * Describes a study subject by organism, sex, race and ethnicity. Links to father and mother
 * subjects let subjects form a pedigree.
 */
package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface Subject extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  Organism getOrganism();

  void setOrganism(Organism organism);

  SexType getSex();

  void setSex(SexType sex);

  Subject getFather();

  void setFather(Subject father);

  Subject getMother();
  
  void setMother(Subject mother);

  Race getRace();

  void setRace(Race race);

  Ethnicity getEthnicity();

  void setEthnicity(Ethnicity ethnicity);

}
