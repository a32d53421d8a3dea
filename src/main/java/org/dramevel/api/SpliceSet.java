/*
 * Groups splices into a sorted set. The set carries its own accession, ontology terms and
 * cross-references.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface SpliceSet extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  SortedSet<Splice> getSplices();

  void addSplice(Splice splice);

  void removeSplice(Splice splice);

}
