package org.dramevel.xwork;

/**
 * Interface that allows new Action class to skip validation.
 */
public interface SkipValidation {

  /**
   * Gets on/off switch for validations
   * @return boolean that is true if validation should be skipped
   */
  public boolean getSkipValidation();

  /**
   * True turns validation off for this action, as read back by getSkipValidation.
   */
  public void setSkipValidation(boolean skipValidation);

}
