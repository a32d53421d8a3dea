package org.dramevel.webapp.webwork.load;

import org.dramevel.api.GeneticTest;
import org.dramevel.db.DbGeneticTest;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Loads a {@link GeneticTest}.
 */
public class LoadGeneticTestAction extends BasicAction implements HibernateAware {

  /**
   * -1 means no id was supplied; execute reports it as "Missing genetic test id" instead of
   * querying.
   */
  private long m_id = -1;
  private GeneticTest m_geneticTest;

  /**
   * Set the genetic test id.
   * @param id genetic test id
   */
  public void setId(long id) {
    m_id = id;
  }

  /**
   * Returns the loaded {@link GeneticTest}.
   *
   * @return GeneticTest
   */
  public GeneticTest getGeneticTest() {
    return m_geneticTest;
  }

  /**
   * Runs the operation for this action.
   * Retrieves from the database the {@link GeneticTest} and loads it onto the request.
   */
  public String execute() {
    try {
      if (m_id != -1) {
        // get returns null when no row has this id, and that case is reported as an invalid id
        // below rather than thrown.
        m_geneticTest = (GeneticTest)getHibernateSession().get(DbGeneticTest.class, m_id);
        if (m_geneticTest == null) {
          addActionError("Invalid genetic test id");
          return ERROR;
        }
        setRequestAttribute("geneticTest", m_geneticTest);
        return SUCCESS;
      } else {
        addActionError("Missing genetic test id");
        return ERROR;
      }
    } catch (Exception ex) {
      addActionError("Error loading genetic test", null, ex, true);
      return ERROR;
    }
  }
}
