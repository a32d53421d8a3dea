/*
 * Holds one gene association for a drug: an identifier, a link annotation type, a growing list of
 * action strings and a known-action flag. The class carries no persistence annotations, so callers
 * fill it through its setters and addAction and read it back through the getters.
 */
package org.dramevel.dictionary.drug.db;

import com.google.common.collect.Lists;

import java.util.List;

import org.dramevel.api.annotation.LinkAnnotationType;

/**
 * Bean for gene associations.
 */
public class DrugBankGeneAssociation {
  private String m_id;
  private LinkAnnotationType m_type;
  /**
   * Starts as an empty mutable list so addAction works without a prior setActions; setActions
   * swaps in the caller's list, and passing null there makes later addAction calls throw
   * NullPointerException.
   */
  private List<String> m_actions = Lists.newArrayList();
  /**
   * Boxed flag that defaults to false, but setKnownAction can still store null.
   */
  private Boolean m_knownAction = false;

  public String getId() {
    return m_id;
  }

  public void setId(String id) {
    m_id = id;
  }

  public LinkAnnotationType getType() {
    return m_type;
  }

  public void setType(LinkAnnotationType type) {
    m_type = type;
  }

  public List<String> getActions() {
    return m_actions;
  }

  public void setActions(List<String> actions) {
    m_actions = actions;
  }

  public void addAction(String action) {
    m_actions.add(action);
  }

  public Boolean getKnownAction() {
    return m_knownAction;
  }

  public void setKnownAction(Boolean knownAction) {
    m_knownAction = knownAction;
  }
}
