package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.OmbRace;

/**
 * This is implemented by other objects to hold basic descriptions of races
 *
 */
public interface PopulationRaceAware {

  /** Whether this is an unknown race */
  boolean isUnknownRace();
  /**
   * These flags are plain booleans held apart from the OMB race set; nothing here ties them to it.
   */
  void setUnknownRace(boolean unknownRace);

  /** Whether this is a mixed population */
  boolean isMixedPopulation();
  void setMixedPopulation(boolean mixedPopulation);

  /** a set of OMB races in this population, optional */
  SortedSet<OmbRace> getOmbRaces();
  /**
   * Adding a race already in the set adds nothing, and iteration follows OmbRace ordering.
   */
  void addOmbRace(OmbRace ombRace);
  void removeOmbRace(OmbRace ombRace);
  void removeAllOmbRaces();

  /** Custom race text (if not OMB races) */
  String getCustomRace();
  void setCustomRace(String customRace);

  /** Notes about race in this population */
  String getRaceNotes();
  void setRaceNotes(String raceNotes);
}
