package org.dramevel.db.reports;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.ObjectType;

/**
 * Hibernate Persistent Class for GP Position.
 *
 */
@Entity
@Table(name = "Rpt_GoldenPathPositions", schema = "PgkbComm")
@AttributeOverride(name = "id", column = @Column(name = "rptGpPositionId"))
public class DbGoldenPathPosition extends AbstractBasicObject implements GoldenPathPosition {

  static {
    // Runs once, when this class is first initialized, and links the interface and this entity to
    // GOLDEN_PATH_POSITION. Lookups through ObjectType find nothing for this type until the class
    // has been loaded.
    ObjectType.GOLDEN_PATH_POSITION.setClasses(GoldenPathPosition.class, DbGoldenPathPosition.class);
  }

  private String m_chromosomeId;
  private String m_chromosomeName;
  /**
   * A primitive long cannot be null, so -1 stays as the value until a setter or a load assigns
   * one.
   */
  private long m_gpPosition = -1;
  private String m_gpPositionModifier;
  private String m_buildVersion;
  /**
   * Holds -1 until it is set, for the same reason as the position.
   */
  private long m_cytogeneticBandId = -1;
  private String m_cytogeneticBandName;
  private boolean m_isPseudoautosomal;

  /**
   * Gets the id of the chromosome.
   */
  @Override
  @Column(name = "chromosomeId")
  @NotNull
  public String getChromosomeId() {
    return m_chromosomeId;
  }

  /**
   * Sets the id of the chromosome.
   */
  @Override
  public void setChromosomeId(String chromosomeId) {
    m_chromosomeId = chromosomeId;
  }

  /**
   * Gets the name of the chromosome.
   */
  @Override
  @Column(name = "chromosomeName")
  @NotNull
  public String getChromosomeName() {
    return m_chromosomeName;
  }

  /**
   * Sets the name of the chromosome.
   */
  @Override
  public void setChromosomeName(String chromosomeName) {
    m_chromosomeName = chromosomeName;
  }

  /**
   * Gets the GP position.
   */
  @Override
  @Column(name = "gpPosition")
  public long getGpPosition() {
    return m_gpPosition;
  }

  /**
   * Sets the GP position.
   */
  @Override
  public void setGpPosition(long position) {
    m_gpPosition = position;
  }

  /**
   * Gets the GP position modifier.
   */
  @Override
  @Column(name = "gpPositionModifier")
  public String getGpPositionModifier() {
    return m_gpPositionModifier;
  }

  /**
   * Sets the GP position modifier.
   */
  @Override
  public void setGpPositionModifier(String gpPositionModifier) {
    // Values over 100 characters are rejected, not truncated, and the old value is kept. Null is
    // allowed. For example, a 101-character modifier throws and exactly 100 characters is
    // accepted.
    if (gpPositionModifier != null && gpPositionModifier.length() > 100) {
      throw new IllegalArgumentException("GP position modifier length is > 100 ('" + gpPositionModifier + "')");
    }
    m_gpPositionModifier = gpPositionModifier;
  }

  /**
   * Gets the version of the GP build.
   */
  @Override
  @Column(name = "buildVersion")
  public String getBuildVersion() {
    return m_buildVersion;
  }

  /**
   * Sets the version of the GP build.
   */
  @Override
  public void setBuildVersion(String buildVersion) {
    m_buildVersion = buildVersion;
  }

  /**
   * Gets the ID of the cytogenetic band.
   */
  @Override
  @Column(name = "cytogeneticBandId")
  public long getCytogeneticBandId() {
    return m_cytogeneticBandId;
  }

  /**
   * Sets the ID of the cytogenetic band.
   */
  @Override
  public void setCytogeneticBandId(long cytogeneticBandId) {
    m_cytogeneticBandId = cytogeneticBandId;
  }

  /**
   * Gets the name of the cytogenetic band.
   */
  @Override
  @Column(name = "cytogeneticBandName")
  public String getCytogeneticBandName() {
    return m_cytogeneticBandName;
  }

  /**
   * Sets the name of the cytogenetic band.
   */
  @Override
  public void setCytogeneticBandName(String cytogeneticBandName) {
    m_cytogeneticBandName = cytogeneticBandName;
  }

  /**
   * Gets whether this is pseudoautosomal (e.g. region on the X or Y chromosomes that is homologous to the other).
   */
  @Override
  @Column(name = "isPseudoautosomal")
  public boolean isPseudoautosomal() {
    return m_isPseudoautosomal;
  }

  /**
   * Sets whether this is pseudoautosomal.
   */
  @Override
  public void setPseudoautosomal(boolean pseudoautosomal) {
    m_isPseudoautosomal = pseudoautosomal;
  }

  /**
   * Assembles a string from the chromosome name and position.
   */
  @Override
  public String toString() {
    // With nothing set, this prints "null:-1", because both fields are still at their defaults.
    return m_chromosomeName + ":" + m_gpPosition;
  }
}
