/*
 * Loads the valid data annotations of one type through Hibernate and groups them under the drugs
 * they target. setType must run before execute, which queries with that type, keeps only drug
 * targets and files each annotation under each of its drugs in a sorted multimap.
 */
package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.SortedSet;

import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 *  Display a list of annotations by type.
 */
public class DataAnnotationListAction extends BasicAction implements UserAware, HibernateAware {
  private DataAnnotationType m_type;
  private Multimap<AccessionIdentifier, DataAnnotation> m_drugAnnMap;


  public DataAnnotationListAction() {
    super();
    // TreeMultimap.create() sorts keys and values by natural order, so both types must be
    // Comparable; as a set multimap it holds an equal annotation once per drug.
    m_drugAnnMap = TreeMultimap.create();
  }


  /**
   * Load the valid annotations of the requested type, mapped by drug.
   * @return "success"
   * @throws PgkbException declared for callers
   */
  public String execute() throws PgkbException {
    List rez = getHibernateSession().createQuery("from DbDataAnnotation ann where ann.valid=true and ann.type = ?").
        setParameter(0, getType()).list();
    for (Object aRez : rez) {
      DataAnnotation dataAnn = (DataAnnotation)aRez;
      // The sorted set drops a drug listed twice among one annotation's targets.
      SortedSet<AccessionIdentifier> drugList = Sets.newTreeSet();

      for (AccessionIdentifier accId : dataAnn.getTargets()) {
        // Other target types are skipped, so an annotation with no drug targets is left out of the
        // map.
        if (accId.getObjectType() == ObjectType.DRUG) {
          drugList.add(accId);
        }
      }
      for (AccessionIdentifier drug : drugList) {
        m_drugAnnMap.put(drug, dataAnn);
      }
    }

    // Set after the loop, so an empty result still publishes an empty map.
    setRequestAttribute("drugAnnMap", getDrugAnnMap());
    setRequestAttribute("type", getType());
    return SUCCESS;
  }

  public DataAnnotationType getType() {
    return m_type;
  }

  public void setType(DataAnnotationType dataAnnType) {
    m_type = dataAnnType;
  }

  public Multimap<AccessionIdentifier, DataAnnotation> getDrugAnnMap() {
    return m_drugAnnMap;
  }
}
