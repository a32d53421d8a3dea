package org.dramevel.api.pathway;

import org.dramevel.api.OntologyTermsAware;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.lit.LiteratureAware;

/**
 * Object representing some element of a pathway.
 */
public interface PathwayNode extends AccessionObject, CrossReferencesAware, LiteratureAware, OntologyTermsAware {

}
