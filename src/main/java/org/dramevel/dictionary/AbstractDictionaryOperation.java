package org.dramevel.dictionary;

import com.google.common.collect.Lists;

import java.util.List;

import org.dramevel.api.DataSource;
import org.dramevel.exception.PgkbException;

/**
 * One change to a dictionary: its type, the system and identifier of its source, and the
 * accession ids of its targets, run by the command it belongs to.
 *
 * @param <C> the command type
 */
public abstract class AbstractDictionaryOperation<C extends AbstractDictionaryCommand> {
  private OperationType m_type;
  private DataSource m_system;
  private String m_sourceIdentifier;
  private final List<String> m_targetIdentifiers = Lists.newArrayList();
  private C m_command;


  /**
   * Default constructor.
   */
  public AbstractDictionaryOperation() {
  }


  /**
   * Runs the operation on its command's sessions.
   *
   * @throws PgkbException if the operation fails
   */
  public abstract void execute() throws PgkbException;


  /**
   * Gets the operation type.
   */
  public OperationType getType() {
    return m_type;
  }

  /**
   * Sets the operation type.
   */
  public void setType(OperationType type) {
    m_type = type;
  }

  /**
   * Gets the system the source identifier belongs to, or null.
   */
  public DataSource getSystem() {
    return m_system;
  }

  /**
   * Sets the system the source identifier belongs to.
   */
  public void setSystem(DataSource system) {
    m_system = system;
  }

  /**
   * Gets the source identifier, or null.
   */
  public String getSourceIdentifier() {
    return m_sourceIdentifier;
  }

  /**
   * Sets the source identifier.
   */
  public void setSourceIdentifier(String sourceIdentifier) {
    m_sourceIdentifier = sourceIdentifier;
  }

  /**
   * Gets the target identifiers in the order added; never null.
   */
  public List<String> getTargetIdentifiers() {
    return m_targetIdentifiers;
  }

  /**
   * Adds a target identifier at the end.
   */
  public void addTargetIdentifier(String targetIdentifier) {
    m_targetIdentifiers.add(targetIdentifier);
  }

  /**
   * Gets the command this operation belongs to, or null.
   */
  public C getCommand() {
    return m_command;
  }

  /**
   * Sets the command this operation belongs to.
   */
  public void setCommand(C command) {
    m_command = command;
  }


  /**
   * Gives for example "Migrate MeSH:D003924 -> [PA444]".
   */
  @Override
  public String toString() {
    return m_type + " " + m_system + ":" + m_sourceIdentifier + " -> " + m_targetIdentifiers;
  }
}
