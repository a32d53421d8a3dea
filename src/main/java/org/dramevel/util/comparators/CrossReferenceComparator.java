/*
 * Orders cross references by resource, with a fixed priority for a few resources, then by resource
 * id.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares CrossReference objects.
 *
 */
public class CrossReferenceComparator implements Comparator<CrossReference> {
  private static final Comparator<CrossReference> sf_comparator = new CrossReferenceComparator();

  public static Comparator<CrossReference> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(CrossReference xref1, CrossReference xref2) {
    if (xref1 == xref2) {
      return 0;
    }
    if (xref1 == null) {
      return -1;
    }
    if (xref2 == null) {
      return 1;
    }

    // Stays 0 when both references share a resource, so the resource id decides.
    int rez = 0;

    CrossReferenceResource rsrc1 = xref1.getResource();
    CrossReferenceResource rsrc2 = xref2.getResource();
    // Fixed priority: a null resource first, then ENTREZ_GENE, OMIM and UCSC_GB in that order,
    // then all other resources in enum declaration order. E.g. OMIM against a resource outside
    // that list gives -1, and OMIM against ENTREZ_GENE gives 1.
    if (rsrc1 != rsrc2) {
      if (rsrc1 == null) {
        return -1;
      } else if (rsrc2 == null) {
        return 1;
      } else if (rsrc1 == CrossReferenceResource.ENTREZ_GENE) {
        rez = -1;
      } else if (rsrc2 == CrossReferenceResource.ENTREZ_GENE) {
        rez = 1;
      } else if (rsrc1 == CrossReferenceResource.OMIM) {
        rez = -1;
      } else if (rsrc2 == CrossReferenceResource.OMIM) {
        rez = 1;
      } else if (rsrc1 == CrossReferenceResource.UCSC_GB) {
        rez = -1;
      } else if (rsrc2 == CrossReferenceResource.UCSC_GB) {
        rez = 1;
      } else {
        rez = rsrc1.compareTo(rsrc2);
      }
    }
    if (rez != 0) {
      return rez;
    }
    return ComparatorUtils.compare(xref1.getResourceId(), xref2.getResourceId());
  }

}
