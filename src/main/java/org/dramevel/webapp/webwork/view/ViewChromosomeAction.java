/*
 * Counts the genes stored for the loaded chromosome and exposes that number through
 * getNumberOfGenes.
 */
package org.dramevel.webapp.webwork.view;

import org.dramevel.api.Chromosome;
import org.dramevel.exception.PgkbException;

/**
 * This action loads a specified chromosome and counts its genes.
 *
 *
 */
public class ViewChromosomeAction extends AbstractViewAction<Chromosome> {

  private int m_numberOfGenes;


  public int getNumberOfGenes() {
    return m_numberOfGenes;
  }

  /**
   * Default Constructor.
   */
  public ViewChromosomeAction() {
  }

  @Override
  public String execute() throws PgkbException {
    String chromosomeId = getObject().getAccessionId();
    try {
      // The count query yields a single Long. It is taken from the first iterate() result and
      // narrowed to int.
      m_numberOfGenes = ((Long)getHibernateSession().createQuery("select count(g.accessionId) from DbGene g where g.chromosome.accessionId=?")
          .setString(0, chromosomeId)
          .iterate().next()).intValue();
    } catch (Exception ex) {
      // On failure the count keeps its default of 0, and SUCCESS is still returned.
      addActionError(ex);
    }

    return SUCCESS;
  }
}
