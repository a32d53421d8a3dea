package org.dramevel.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.model.AccessionIdentifier;

public class ObjectAnnotationUtils {

  /**
   * Finds all link annotations with a particular link annotation type
   * @param session a hibernate session
   * @param accId the accession id whose link annotations we're interested in
   * @param linkType the link annotation type
   * @return a set of link annotations matching the parameters
   */
  public static Set<LinkAnnotation> lookupLinkAnnotations(Session session, AccessionIdentifier accId,
                                                          LinkAnnotationType linkType) {
    // Returns null, not an empty set, when accId is null. A non-null accId always yields a set,
    // possibly empty.
    Set<LinkAnnotation> linkAnns = null;
    if (accId != null) {
      linkAnns = new HashSet<>();
      // Only matches accId as object1; annotations where it is object2 are not found.
      String queryString = "from DbLinkAnnotation la where la.object1.accessionId = ?";
      if (linkType != null) {
        queryString += " and la.type = ?";
      }
      Query query = session.createQuery(queryString).setString(0, accId.getAccessionId());
      // Binds to the second placeholder, added only when the type clause above is appended.
      if (linkType != null) {
        query.setParameter(1, linkType);
      }
      for (Object result : query.list()) {
        linkAnns.add((LinkAnnotation)result);
      }
    }
    return linkAnns;
  }


  /**
   * A null type drops the type filter.
   */
  public static Set<LinkAnnotation> lookupLinkAnnotations(Session session, AccessionIdentifier accId) {
    return lookupLinkAnnotations(session, accId, null);
  }


  /**
   * Compares two link annotations to determine if they have the same object2 AccessionId, the same sources and the same
   * {@link org.dramevel.api.annotation.LinkAnnotationType}
   * @return true if both link annotations match, false otherwise
   */
  public static boolean equals(LinkAnnotation link1, LinkAnnotation link2) {
    // Any null argument gives false. Sources match when both are null or hold the same elements
    // with equal counts in any order. object1 is never compared.
    boolean rez = false;
    if (link1 != null && link2 != null) {
      rez = ComparatorUtils.compare(link1.getType(), link2.getType()) == 0;
      if (rez) {
        if (link1.getSources()==null && link2.getSources() == null ||
            (link1.getSources() != null && link2.getSources() != null &&
                CollectionUtils.isEqualCollection(link1.getSources(), link2.getSources()))) {
          rez = ComparatorUtils.compare(link1.getObject2(), link2.getObject2()) == 0;
        } else {
          rez = false;
        }
      }
    }
    return rez;
  }
  
}
