/*
 * Counts the literature annotations on article-type literature for each journal and exposes the
 * counts per journal, sorted by journal name. Each journal maps to an int array with one slot per
 * entry in sf_knowledgeCategories plus a total slot at index sf_totalIndex. execute runs one
 * grouped query, parseResults writes its counts into the total slot, and the journal names are
 * also set as the "journals" request attribute for the view.
 */
package org.dramevel.webapp.webwork.stats;

import com.opensymphony.webwork.ServletActionContext;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.dramevel.model.lit.LiteratureType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class JournalCoverageAction extends BasicAction implements HibernateAware
{
  /**
   * The order of this array fixes slot positions 0 to 4, which match the category getters below.
   */
  private static final String[] sf_knowledgeCategories = { "clinicalOutcome", "pharmacodynamic", "pharmacokinetic", "functionalAssay", "genotype"};
  /**
   * Equals 5, the slot just after the five category slots, which holds the total.
   */
  private static final int sf_totalIndex = sf_knowledgeCategories.length;
  /**
   * A TreeMap, so getJournals returns the journal names in alphabetical order.
   */
  private SortedMap<String,int[]> m_journalsByCategories = new TreeMap<>();

  public JournalCoverageAction()
  {
    super();
  }

  public Set<String> getJournals()
  {
    return m_journalsByCategories.keySet();
  }

  /**
   * These getters read the journal's array directly, so callers should pass names taken from
   * getJournals.
   */
  public int getClinicalOutcome(String journal)
  {
    return m_journalsByCategories.get(journal)[0];
  }

  public int getPharmacodynamics(String journal)
  {
    return m_journalsByCategories.get(journal)[1];
  }

  public int getPharmacokinetics(String journal)
  {
    return m_journalsByCategories.get(journal)[2];
  }

  public int getFunctionalAssays(String journal)
  {
    return m_journalsByCategories.get(journal)[3];
  }

  public int getGenotype(String journal)
  {
    return m_journalsByCategories.get(journal)[4];
  }

  public int getTotal(String journal)
  {
    return m_journalsByCategories.get(journal)[sf_totalIndex];
  }

  @Override
  public String execute()
  {
    try
    {
      // Counts literature annotations grouped by journal, restricted to ARTICLE literature and
      // skipping rows with no journal; every count goes into the total slot.
      parseResults(getHibernateSession().createQuery("select lit.journal, count(*) from DbLiteratureAnnotation litAnn, Literature lit " +
          "where litAnn.literatureId = lit.id and lit.type = ? and lit.journal is not null group by lit.journal")
          .setParameter(0, LiteratureType.ARTICLE)
          .list(), sf_totalIndex);
      HttpServletRequest httpRequest = ServletActionContext.getRequest();
      // There is no request when the action runs outside a servlet call, and then only the getters
      // expose the journals.
      if (httpRequest != null)
      {
        httpRequest.setAttribute("journals", getJournals());
      }
    }
    catch (Exception ex)
    {
      String msg = "Error getting statistics";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  /**
   * The array is created on first sight of a journal with sf_totalIndex + 1 = 6 slots. A repeated
   * journal overwrites the chosen slot rather than adding to it.
   */
  private void parseResults(List rez, int categoryIndex)
  {
    for (Object obj : rez)
    {
      Object[] data = (Object[]) obj;
      String journal = (String) data[0];
      int[] results = m_journalsByCategories.get(journal);
      if (results == null)
      {
        results = new int[sf_totalIndex+1];
        m_journalsByCategories.put(journal, results);
      }
      // The count arrives as a Number subtype, so intValue() converts it.
      results[categoryIndex] = ((Number)data[1]).intValue();
    }
  }
}
