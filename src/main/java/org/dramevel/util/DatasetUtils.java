package org.dramevel.util;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.Dataset;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;

public class DatasetUtils {

  public static boolean hasDatasets(Session session, AccessionIdentifier accId) throws PgkbException {
    // The association path is built from the object type's short name: a short name X gives
    // "relatedXs". This only checks that any row exists.
    return session.createQuery("select ds.accessionId from DbDataset ds join ds.related" +
        accId.getObjectType().getShortName() + "s accId where accId.accessionId=?")
        .setString(0, accId.getAccessionId()).iterate().hasNext();
  }

  /**
   * Looks up any datasets related to an object using its accession ID. The returned
   * set will hold the datasets in sorted order.
   *
   * NOTE: The query uses an entity join without explicitly specifying the join table.
   *
   * @param session the Hibernate session
   * @param accId the accession identifier of the related object
   * @return Set of datasets
   * @throws org.dramevel.exception.PgkbException if there's a problem
   */
  public static SortedSet<Dataset> lookupDatasets(Session session, AccessionIdentifier accId) throws PgkbException {
    // A TreeSet holds the datasets in natural order. Datasets that compare equal are kept once.
    SortedSet<Dataset> datasets = Sets.newTreeSet();
    String hql = "select ds from DbDataset ds join ds.related" +
        accId.getObjectType().getShortName() + "s accId where accId.accessionId=?";
    List rez = session.createQuery(hql).setParameter(0, accId.getAccessionId()).list();
    for (Object obj : rez) {
      datasets.add((Dataset)obj);
    }
    return datasets;
  }

  public static SortedSet<Dataset> lookupPhenotypeDatasets(Session session, AccessionIdentifier accId)
      throws PgkbException {
    SortedSet<Dataset> phenotypeDatasets = Sets.newTreeSet();
    String hql = "select pds from DbDataset pds join pds.related" +
        accId.getObjectType().getShortName() + "s accId where accId.accessionId=?";
    // This uses the same join on the type-specific related collection as lookupDatasets.
    List rez = session.createQuery(hql).setParameter(0, accId.getAccessionId()).list();
    for (Object obj : rez) {
      phenotypeDatasets.add((Dataset)obj);
    }
    return phenotypeDatasets;
  }
}
