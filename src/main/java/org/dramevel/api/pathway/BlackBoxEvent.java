/*
 * Describes a process by its inputs and outputs alone, kept as sorted identifier sets that are
 * edited one at a time or cleared.
 */
package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

public interface BlackBoxEvent extends Process {

  SortedSet<AccessionIdentifier> getInputs();
  void addInput(AccessionIdentifier input);
  void removeInput(AccessionIdentifier input);
  void removeAllInputs();

  SortedSet<AccessionIdentifier> getOutputs();
  void addOutput(AccessionIdentifier output);
  void removeOutput(AccessionIdentifier output);
  void removeAllOutputs();
}
