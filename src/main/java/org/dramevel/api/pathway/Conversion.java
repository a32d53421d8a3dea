/*
 * Models an interaction that turns inputs into outputs, with sorted identifier sets for inputs,
 * outputs and the controls acting on it, plus a spontaneity flag and a direction.
 */
package org.dramevel.api.pathway;

import java.util.Collection;
import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

public interface Conversion extends BasicInteraction {

  SortedSet<AccessionIdentifier> getInputs();
  void setInputs(SortedSet<AccessionIdentifier> inputs);
  void addInput(AccessionIdentifier input);
  void removeInput(AccessionIdentifier input);
  void removeAllInputs();

  SortedSet<AccessionIdentifier> getOutputs();
  void setOutputs(SortedSet<AccessionIdentifier> outputs);
  void addOutput(AccessionIdentifier output);
  void removeOutput(AccessionIdentifier output);
  void removeAllOutputs();

  SortedSet<AccessionIdentifier> getControls();
  void addControl(AccessionIdentifier controlId);
  /**
   * Adds every identifier in the collection, so repeats in the argument collapse into one entry of
   * the sorted set.
   */
  void addAllControls(Collection<AccessionIdentifier> controlIds);
  void removeControl(AccessionIdentifier controlId);

  boolean isSpontaneous();
  void setSpontaneous(boolean spontaneous);

  ConversionDirection getDirection();
  void setDirection(ConversionDirection direction);
}
