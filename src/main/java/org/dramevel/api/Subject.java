package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface Subject extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  Organism getOrganism();

  void setOrganism(Organism organism);

  SexType getSex();

  void setSex(SexType sex);

  /**
   * Parents are Subjects too, so a family line is followed through getFather and getMother.
   */
  org.dramevel.api.Subject getFather();

  void setFather(org.dramevel.api.Subject father);

  org.dramevel.api.Subject getMother();
  
  void setMother(org.dramevel.api.Subject mother);

  /**
   * Race and ethnicity are set separately here, not as one RaceAndEthnicity.
   */
  org.dramevel.api.Race getRace();

  void setRace(org.dramevel.api.Race race);

  org.dramevel.api.Ethnicity getEthnicity();

  void setEthnicity(org.dramevel.api.Ethnicity ethnicity);

}
