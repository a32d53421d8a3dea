/*
 * Builds, for one request, a sorted map from each drug to its linked genes and, for each drug/gene
 * pair, the relationship types between them. A first query picks distinct drug/gene id pairs whose
 * connection is a dosing guideline or drug label. Both ids are resolved through the Hibernate
 * session. A second, reused query then gathers every relationship type the pair has.
 */
package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Maps;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.SortedMap;

import org.hibernate.Query;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Gets the pairs for the page of 'what's known'.</br>
 * Output is all the drug/gene pairs where there is a relationship established.</br>
 * There are no method parameters.
 */

public class ListKnownPairsAction extends BasicAction implements HibernateAware{

  @SuppressWarnings("unchecked")
  public String execute() throws PgkbException{
    // Parameters 0 and 1 make object1 the drug and object2 the gene, so fields[0] below is the
    // drug id and fields[1] the gene id.
    List rez = getHibernateSession()
        .createQuery(
            "select distinct c.object1Id,c.object2Id from DbConnection c where c.object1Type=? and c.object2Type=? and c.relationshipType in (?,?)").setParameter(
            0, ObjectType.DRUG).setParameter(1, ObjectType.GENE).setParameter(2, ObjectType.DOSING_GUIDELINE)
        .setParameter(3, ObjectType.DRUG_LABEL).list();

    SortedMap<AccessionIdentifier, SortedSetMultimap> drugPairs = Maps.newTreeMap();
    // This query is created once and re-bound for each pair. It has no type filter, so it returns
    // all relationship types between the two ids, not just the two used above.
    Query query = getHibernateSession()
        .createQuery(
            "select distinct c.relationshipType from DbConnection c where c.object1Id=? and c.object2Id=?");

    for (Object result : rez){
      Object fields[] = (Object[])result;
      AccessionIdentifier drug = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class,
          (String)fields[0]);
      AccessionIdentifier gene = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class,
          (String)fields[1]);
      // The session returns null when an id has no row, so a pair with either side missing is
      // skipped.
      if(drug != null && gene != null){
        SortedSetMultimap<AccessionIdentifier, ObjectType> objTypes = drugPairs.get(drug);
        if (objTypes == null){
          // A tree multimap keeps genes, and the types under each gene, in sorted order, and
          // stores a repeated type only once.
          objTypes = TreeMultimap.create();
          drugPairs.put(drug, objTypes);
        }
        List typesRez = query.setParameter(0, drug.getAccessionId()).setParameter(1, gene.getAccessionId()).list();

        for (Object typeResult : typesRez){
          objTypes.put(gene, (ObjectType)typeResult);
        }
      }
    }

    // The page reads the map under the name "drugPairs".
    setRequestAttribute("drugPairs", drugPairs);
    return "success";

  }

}
