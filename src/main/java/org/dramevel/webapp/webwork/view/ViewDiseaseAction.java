/*
 * Prepares a Disease page. After the primary-object base action runs, it stores the disease and
 * gathers all of its ontology terms as categories. It then loads pathways, genomic variation, the
 * variant-drug map and connections, builds the tab list and exposes the results as request
 * attributes. The fixed sets of data sources, ontologies and cross-reference resources are static,
 * so they are built once and shared by every instance, while per-request results live in instance
 * fields.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.Disease;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.model.CrossReferenceResource;

/**
 * Controller for viewing Diseases.
 *
 */
public class ViewDiseaseAction extends ViewPrimaryObjectAction<Disease> {
  private Disease m_disease;
  private SortedSet<AlternateName> m_alternateNames = Sets.newTreeSet();
  private SortedSet<OntologyTerm> m_categories = Sets.newTreeSet();
  /**
   * Filled once at class load, so every request sees the same three sources, kept in the sets'
   * natural sort order rather than insertion order.
   */
  private static SortedSet<DataSource> m_dataSources = Sets.newTreeSet();
  private static SortedSet<OntologyResource> m_ontologies;
  private static SortedSet<CrossReferenceResource> m_xrefResources;


  static {
    m_dataSources.add(DataSource.SNOMED_CT);
    m_dataSources.add(DataSource.MESH);
    m_dataSources.add(DataSource.DRAMEVEL);

    m_ontologies = Sets.newTreeSet();
    m_ontologies.add(OntologyResource.SNOMEDCT);
    m_ontologies.add(OntologyResource.UMLS);

    m_xrefResources = Sets.newTreeSet();
    m_xrefResources.add(CrossReferenceResource.URL);
  }


  public SortedSet<DataSource> getDataSources() {
    return m_dataSources;
  }

  public SortedSet<OntologyResource> getOntologies() {
    return m_ontologies;
  }

  public Disease getDisease() {
    return m_disease;
  }

  public SortedSet<AlternateName> getAlternateNames() {
    return m_alternateNames;
  }

  public SortedSet<CrossReferenceResource> getXrefResources() {
    return m_xrefResources;
  }


  @Override
  public String execute() {
    try {
      super.execute();

      m_disease = getObject();

      setRequestAttribute("dataSources", getDataSources());

      // Every ontology term counts as a category here, whatever its resource.
      m_categories.addAll(m_disease.getOntologyTerms());
      setRequestAttribute("categories", m_categories);

      loadPathways();
      
      loadGenomicVariation();
      setRequestAttribute("pkVariantDrugs", getVariantDrugMap());
      
      loadConnections(m_disease);

      // Passes false where the drug page passes whether any property group was found.
      buildTabList(false);
      
      // copy request data into request attributes
      for (Object obj : getRequestData().keySet()) {
        if (obj instanceof String) {
          String key = (String)obj;
          setRequestAttribute(key, getRequestData().get(key));
        }
      }      

      return SUCCESS;
    }
    catch (Exception ex) {
      addActionError(ex);
      return ERROR;
    }   
  }


  public SortedSet<OntologyTerm> getCategories() {
    return m_categories;
  }
  public boolean getHasCategories() {
    return !m_categories.isEmpty();
  }
}
