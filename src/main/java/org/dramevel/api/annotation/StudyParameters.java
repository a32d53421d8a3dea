package org.dramevel.api.annotation;

import java.util.Date;

import org.dramevel.api.Approvable;
import org.dramevel.model.BasicObject;

/**
 * This represents the values found in the VIP studyparameters table
 *
 */
public interface StudyParameters extends BasicObject, Approvable<StudyParameters>, Comparable<StudyParameters>, PopulationRaceAware {

  /** Study type */
  String getStudyType();
  void setStudyType(String studyType);
  /** Number of study cases */
  int getStudyCases();
  /**
   * Counts, frequencies and statistics here are primitives, so they cannot be null and an unset
   * value looks the same as a real zero.
   */
  void setStudyCases(int studyCases);
  /** Number of study controls */
  int getStudyControls();
  void setStudyControls(int studyControls);
  /** Characteristics */
  String getCharacteristics();
  void setCharacteristics(String characteristics);
  /** Type of characteristic */
  String getCharacteristicsType();
  void setCharacteristicsType(String characteristicsType);
  /** Frequency in cases */
  float getFrequencyInCases();
  void setFrequencyInCases(float frequencyInCases);
  /** Allele of frequency in cases */
  String getAlleleOfFreqInCases();
  void setAlleleOfFreqInCases(String alleleOfFreqInCases);
  /** Frequency in controls */
  float getFrequencyInControls();
  void setFrequencyInControls(float frequencyInControls);
  /** Allele of frequency in controls */
  String getAlleleOfFreqInControls();
  void setAlleleOfFreqInControls(String alleleOfFreqInControls);
  /** The P-value */
  float getPValue();
  /**
   * This holds only the number; its operator is kept in getPValueOp, so read the two together.
   */
  void setPValue(float pValue);
  /** the Operator of the P-value */
  String getPValueOp();
  void setPValueOp(String pValueOp);
  /** Ratio statistic type */
  String getRatioStatType();
  void setRatioStatType(String ratioStatType);
  /** Ratio statistic */
  float getRatioStat();
  void setRatioStat(float ratioStat);
  /** Confidence interval start value */
  float getConfidenceIntervalStart();
  void setConfidenceIntervalStart(float confidenceIntervalStart);
  /** Confidence interval stop value */
  float getConfidenceIntervalStop();
  /**
   * getLastUpdated below has no setter, so it is read-only through this interface.
   */
  void setConfidenceIntervalStop(float confidenceIntervalStop);
  /** Last updated time */
  Date getLastUpdated();
}
