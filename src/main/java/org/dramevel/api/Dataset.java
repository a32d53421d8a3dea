/*
 * A described collection of information: an accession object that also carries cross references,
 * ontology terms, related genes, diseases and drugs, attachments, literature and external data
 * links.
 */
package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ExternalDataLinksAware;
import org.dramevel.model.lit.LiteratureAware;

/**
 * A collection of information
 */
public interface Dataset extends AccessionObject, CrossReferencesAware, OntologyTermsAware, RelatedGenesAware,
    RelatedDiseasesAware, RelatedDrugsAware, AttachmentsAware, LiteratureAware, ExternalDataLinksAware {
  String getDescription();

  void setDescription(String description);
}
