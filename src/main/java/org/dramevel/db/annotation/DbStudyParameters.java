/*
 * Holds the population and statistical parameters of one study as a Hibernate entity mapped to the
 * StudyParameters table. Each getter carries its column mapping, so the persistence layer reads
 * and writes through the accessors. Race data is kept in a PopulationRaceAwareSupport instance
 * rather than in fields of this class. approve copies a draft's values onto the matching live
 * object from an ApprovalContext, and skips the copy when the live object's sync version already
 * equals this object's version. toString builds a short summary of the case and control counts
 * with the race string between them.
 */
package org.dramevel.db.annotation;

import java.util.Date;
import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.OmbRace;
import org.dramevel.api.annotation.StudyParameters;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.VariantUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

@Entity
@Table(name = "StudyParameters")
@AttributeOverride(name = "id", column = @Column(name = "studyParametersId"))
public class DbStudyParameters extends AbstractBasicObject implements StudyParameters  {
  
  private String m_studyType;
  /**
   * Counts and statistics start at -1 rather than 0, and toString prints counts only when they are
   * above zero, so an untouched count is left out of the summary.
   */
  private int m_studyCases = -1;
  private int m_studyControls = -1;
  private String m_characteristicsType;
  private String m_characteristics;
  private float m_frequencyInCases = -1;
  private String m_alleleOfFreqInCases;
  private float m_frequencyInControls = -1;
  private String m_alleleOfFreqInControls;
  /**
   * Comparison operator that goes with the p-value, "=" by default; approve copies it along with
   * the value.
   */
  private String m_pValueOp = "=";
  private float  m_pValue = -1;
  private String m_ratioStatType;
  private float m_ratioStat = -1;
  private float m_confidenceIntervalStart = -1;
  private float m_confidenceIntervalStop = -1;
  private Date m_lastUpdated;

  @Override
  public String getStudyType() {
    return m_studyType;
  }

  @Override
  public void setStudyType(String studyType) {
    m_studyType = studyType;
  }

  @Override
  public int getStudyCases() {
    return m_studyCases;
  }

  @Override
  public void setStudyCases(int studyCases) {
    m_studyCases = studyCases;
  }

  @Override
  public int getStudyControls() {
    return m_studyControls;
  }

  @Override
  public void setStudyControls(int studyControls) {
    m_studyControls = studyControls;
  }

  @Override
  public String getCharacteristics() {
    return m_characteristics;
  }

  @Override
  public void setCharacteristics(String characteristics) {
    m_characteristics = characteristics;
  }

  @Override
  public String getCharacteristicsType() {
    return m_characteristicsType;
  }

  @Override
  public void setCharacteristicsType(String characteristicsType) {
    m_characteristicsType = characteristicsType;
  }

  @Override
  public float getFrequencyInCases() {
    return m_frequencyInCases;
  }

  @Override
  public void setFrequencyInCases(float frequencyInCases) {
    m_frequencyInCases = frequencyInCases;
  }

  @Override
  public String getAlleleOfFreqInCases() {
    return m_alleleOfFreqInCases;
  }

  @Override
  public void setAlleleOfFreqInCases(String alleleOfFreqInCases) {
    m_alleleOfFreqInCases = alleleOfFreqInCases;
  }

  @Override
  public float getFrequencyInControls() {
    return m_frequencyInControls;
  }

  @Override
  public void setFrequencyInControls(float frequencyInControls) {
    m_frequencyInControls = frequencyInControls;
  }

  @Override
  public String getAlleleOfFreqInControls() {
    return m_alleleOfFreqInControls;
  }

  @Override
  public void setAlleleOfFreqInControls(String allelOfFreqInControls) {
    m_alleleOfFreqInControls = allelOfFreqInControls;
  }

  /**
   * Bean validation limits the p-value to the range -1..1, which admits the -1 default as well as
   * ordinary probabilities.
   */
  @Override
  @Min(-1)
  @Max(1)
  public float getPValue() {
    return m_pValue;
  }

  @Override
  public void setPValue(float pValue) {
    m_pValue = pValue;
  }
  
  @Override
  public String getPValueOp() {
    return m_pValueOp;
  }
  
  @Override
  public void setPValueOp(String pValueOp) {
    m_pValueOp = pValueOp;
  }
  
  @Override
  public String getRatioStatType() {
    return m_ratioStatType;
  }

  @Override
  public void setRatioStatType(String type) {
    m_ratioStatType = type;
  }

  @Override
  public float getRatioStat() {
    return m_ratioStat;
  }

  @Override
  public void setRatioStat(float value) {
    m_ratioStat = value;
  }

  @Override
  public float getConfidenceIntervalStart() {
    return m_confidenceIntervalStart;
  }

  @Override
  public void setConfidenceIntervalStart(float value) {
    m_confidenceIntervalStart = value;
  }

  @Override
  public float getConfidenceIntervalStop() {
    return m_confidenceIntervalStop;
  }

  @Override
  public void setConfidenceIntervalStop(float value) {
    m_confidenceIntervalStop = value;
  }

  /**
   * approve does not copy lastUpdated, so the live object keeps its own value for this column.
   */
  @Override
  @Column(name = "lastUpdated")
  public Date getLastUpdated() {
    return m_lastUpdated;
  }
  
  public void setLastUpdated(Date lastUpdated) {
    m_lastUpdated = lastUpdated;
  }
  
  /**
   * Holds every race-related value; the mapped race getters and setters below all delegate to it,
   * so replacing this instance would discard the race state already loaded or set.
   */
  private PopulationRaceAwareSupport m_populationRaceAwareSupport = new PopulationRaceAwareSupport();

  /**
   * Races are stored as an element collection in StudyParamsOmbRaceAssoc keyed by
   * studyParametersId, converted with the custom ombRace type and kept in natural order.
   */
  @Override
  @ElementCollection
  @Type(type = "ombRace")
  @JoinTable(
      name = "StudyParamsOmbRaceAssoc",
      joinColumns = @JoinColumn(name = "studyParametersId")
  )
  @Column(name = "ombRace")
  @Sort(type = SortType.NATURAL)
  public SortedSet<OmbRace> getOmbRaces() {
    return m_populationRaceAwareSupport.getOmbRaces();
  }

  /**
   * Package-private, so the whole set is replaced only from within this package or by the
   * persistence layer; other callers change it through add and remove.
   */
  void setOmbRaces(SortedSet<OmbRace> races) {
    m_populationRaceAwareSupport.setOmbRaces(races);
  }

  @Override
  public void addOmbRace(OmbRace race) {
    m_populationRaceAwareSupport.addOmbRace(race);
  }

  @Override
  public void removeOmbRace(OmbRace race) {
    m_populationRaceAwareSupport.removeOmbRace(race);
  }

  @Override
  public void removeAllOmbRaces() {
    m_populationRaceAwareSupport.removeAllOmbRaces();
  }

  @Override
  @Column(name = "isUnknownRace")
  public boolean isUnknownRace() {
    return m_populationRaceAwareSupport.isUnknownRace();
  }

  @Override
  public void setUnknownRace(boolean isUnknown) {
    m_populationRaceAwareSupport.setUnknownRace(isUnknown);
  }

  @Override
  @Column(name = "isMixedPopulation")
  public boolean isMixedPopulation() {
    return m_populationRaceAwareSupport.isMixedPopulation();
  }

  @Override
  public void setMixedPopulation(boolean isMixed) {
    m_populationRaceAwareSupport.setMixedPopulation(isMixed);
  }

  @Override
  @Column(name = "customRace")
  public String getCustomRace() {
    return m_populationRaceAwareSupport.getCustomRace();
  }

  @Override
  public void setCustomRace(String customRace) {
    m_populationRaceAwareSupport.setCustomRace(customRace);
  }

  @Override
  @Column(name = "raceNotes")
  public String getRaceNotes() {
    return m_populationRaceAwareSupport.getRaceNotes();
  }

  @Override
  public void setRaceNotes(String raceNotes) {
    m_populationRaceAwareSupport.setRaceNotes(raceNotes);
  }

  /**
   * Version of the draft this live object was last synced from; approve compares it with the
   * draft's version to decide whether copying is needed.
   */
  private int m_syncVersion = -1;

  @Override
  @Column(name = "syncVersion")
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int version) {
    m_syncVersion = version;
  }

  @Override
  public StudyParameters approve(ApprovalContext context) throws PgkbException {
    // A draft the context will not approve is not copied; the caller gets its live counterpart as
    // it stands.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    StudyParameters liveStudyParam = context.getLiveBasicObject(this, DbStudyParameters.class);
    // Matching versions mean this draft has already been applied: a draft at version 4 against a
    // live sync version of 4 returns at once without rewriting any field.
    if (liveStudyParam.getSyncVersion() == getVersion()) {
      return liveStudyParam;
    }
    // The shared approval bookkeeping in ApproveUtils runs before any study field is copied.
    ApproveUtils.doBasicApprove(context, this, liveStudyParam);

    liveStudyParam.setStudyType(getStudyType());
    liveStudyParam.setStudyCases(getStudyCases());
    liveStudyParam.setStudyControls(getStudyControls());
    liveStudyParam.setCharacteristics(getCharacteristics());
    liveStudyParam.setCharacteristicsType(getCharacteristicsType());
    liveStudyParam.setFrequencyInCases(getFrequencyInCases());
    liveStudyParam.setAlleleOfFreqInCases(getAlleleOfFreqInCases());
    liveStudyParam.setFrequencyInControls(getFrequencyInControls());
    liveStudyParam.setAlleleOfFreqInControls(getAlleleOfFreqInControls());
    liveStudyParam.setPValue(getPValue());
    liveStudyParam.setRatioStatType(getRatioStatType());
    liveStudyParam.setRatioStat(getRatioStat());
    liveStudyParam.setConfidenceIntervalStart(getConfidenceIntervalStart());
    liveStudyParam.setConfidenceIntervalStop(getConfidenceIntervalStop());
    liveStudyParam.setPValueOp(getPValueOp());

    // Clearing first makes the live race set an exact copy, so a race dropped from the draft does
    // not linger on the live object; a null draft set leaves the live set empty.
    liveStudyParam.removeAllOmbRaces();
    if (getOmbRaces() != null) {
      for (OmbRace race : getOmbRaces()) {
        liveStudyParam.addOmbRace(race);
      }
    }
    liveStudyParam.setUnknownRace(isUnknownRace());
    liveStudyParam.setMixedPopulation(isMixedPopulation());
    liveStudyParam.setCustomRace(getCustomRace());
    liveStudyParam.setRaceNotes(getRaceNotes());

    return liveStudyParam;
  }

  @Override
  public int compareTo(StudyParameters o) {
    // Ordering comes from the shared comparator for basic objects, not from any study field.
    return BasicObjectComparator.getComparator().compare(this, o);
  }

  @Override
  public String toString() {
    StringBuilder strBuilder = new StringBuilder();

    if (getStudyCases() > 0)
      strBuilder.append(getStudyCases()).append(" ");

    // An empty race string leaves out the parentheses entirely.
    String race = VariantUtils.getRaceString(this);
    if (race.length() != 0)
      strBuilder.append("(").append(race).append(")");

    // With 100 cases, race "Asian" and 50 controls this yields "100 (Asian) cases, 50 controls";
    // with no positive case count only "50 controls" follows the race, and the word cases appears
    // only when controls are printed too.
    if (getStudyControls() > 0) {
      if (getStudyCases() > 0) {
        strBuilder.append(" cases, ");
      }
      strBuilder.append(getStudyControls()).append(" controls");
    }

    return strBuilder.toString();
  }
}
