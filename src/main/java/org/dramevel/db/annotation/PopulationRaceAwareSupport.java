/*
 * Holds how a population's race is described: a sorted set of OMB races, flags for unknown race
 * and mixed population, a free-text custom race and notes. addOmbRace and the three setters keep
 * OMB races from coexisting with unknown, mixed or custom values by throwing
 * IllegalArgumentException. clear resets everything for reuse.
 */
package org.dramevel.db.annotation;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.Clearable;
import org.dramevel.api.OmbRace;
import org.dramevel.api.annotation.PopulationRaceAware;

public class PopulationRaceAwareSupport implements PopulationRaceAware, Clearable {
  /**
   * Null until the first addOmbRace or setOmbRaces, so callers of getOmbRaces must handle null.
   */
  private SortedSet<OmbRace> m_ombRaces;
  private boolean m_unknownRace;
  private boolean m_mixedPopulation;
  private String m_customRace;
  private String m_raceNotes;


  @Override
  public SortedSet<OmbRace> getOmbRaces() {
    return m_ombRaces;
  }

  public void setOmbRaces(SortedSet<OmbRace> races) {
    m_ombRaces = races;
  }

  @Override
  public void addOmbRace(OmbRace race) {
    if (race != null) {
      // UNKNOWN and NA never enter the set. They set the unknown flag instead, which throws if
      // real races are already present.
      if (race == OmbRace.UNKNOWN || race == OmbRace.NA) {
        setUnknownRace(true);
      } else {
        if (m_ombRaces == null) {
          // A TreeSet keeps races in enum order and drops duplicates.
          m_ombRaces = new TreeSet<>();
        }
        m_ombRaces.add(race);
      }
    }
  }

  @Override
  public void removeOmbRace(OmbRace race) {
    if (race != null && m_ombRaces != null) {
      m_ombRaces.remove(race);
    }
  }

  @Override
  public void removeAllOmbRaces() {
    if (m_ombRaces != null) {
      m_ombRaces.clear();
    }
  }

  @Override
  public boolean isUnknownRace() {
    return m_unknownRace;
  }

  @Override
  public void setUnknownRace(boolean isUnknown) {
    m_unknownRace = isUnknown;
    // Setting the flag to false is always accepted; only true is checked against a non-empty race
    // set.
    if (m_unknownRace && m_ombRaces != null && !m_ombRaces.isEmpty()) {
      throw new IllegalArgumentException("OMB races have been specified so race cannot be unknown");
    }
  }

  @Override
  public boolean isMixedPopulation() {
    return m_mixedPopulation;
  }

  @Override
  public void setMixedPopulation(boolean isMixed) {
    m_mixedPopulation = isMixed;
    if (m_mixedPopulation && m_ombRaces != null && !m_ombRaces.isEmpty()) {
      throw new IllegalArgumentException("OMB races have been specified so population cannot be mixed race");
    }
  }

  @Override
  public String getCustomRace() {
    return m_customRace;
  }

  @Override
  public void setCustomRace(String customRace) {
    m_customRace = customRace;
    // A null or blank custom race is allowed alongside OMB races; only non-blank text is rejected.
    if (StringUtils.isNotBlank(m_customRace) && m_ombRaces != null && !m_ombRaces.isEmpty()) {
      throw new IllegalArgumentException("OMB races have been specified so cannot specify custom race");
    }
  }

  @Override
  public String getRaceNotes() {
    return m_raceNotes;
  }

  @Override
  public void setRaceNotes(String raceNotes) {
    m_raceNotes = raceNotes;
  }

  @Override
  public void clear() {
    // The existing set is emptied in place rather than dropped, so a reference held by a caller
    // sees the change.
    if (m_ombRaces != null) {
      m_ombRaces.clear();
    }
    m_unknownRace = false;
    m_mixedPopulation = false;
    m_customRace = null;
    m_raceNotes = null;
  }
}
