/*
 * Prepares a Drug page. execute runs the primary-object base action, then reads the drug's data
 * annotations to set three property-group flags, collects child drugs for classifications and ATC
 * terms as categories, and picks and line-wraps a SMILES string. It looks up similar drugs in a
 * similarity index, then loads pathways, variation, dosing guidelines, labels, clinical
 * annotations and connections before building tabs. Results sit in instance fields read by the
 * getters and are also copied into request attributes, while the annotation groups, link types,
 * cross-reference resources and data sources are static sets built once.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.ActionContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.lucene.search.IndexSearcher;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.search.DrugSimilarityIndexer;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.OntologyUtils;
import org.dramevel.webapp.site.SiteMode;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for viewing Drugs.
 *
 */
public class ViewDrugAction extends ViewPrimaryObjectAction<Drug> {
  private static final Logger sf_logger = LoggerFactory.getLogger(ViewDrugAction.class);
  /**
   * Longest SMILES line shown; longer codes are split into lines of this many characters.
   */
  private static final int sf_maxSmilesCodeLength = 100;
  /**
   * Types whose presence in the drug's data annotations sets m_hasPharmacologyProperties; the
   * ADMET and chemical lists below drive their own flags the same way.
   */
  private static List<DataAnnotationType> sf_pharmacologyDataAnnTypes = Lists.newArrayList();
  private static List<DataAnnotationType> sf_admetDataAnnTypes = Lists.newArrayList();
  private static List<DataAnnotationType> sf_chemicalDataAnnTypes = Lists.newArrayList();
  /**
   * Static sorted sets shared by all instances and filled in the static block; link types and data
   * sources are also put into request attributes by execute.
   */
  private static SortedSet<LinkAnnotationType> m_linkAnnTypes;
  private static SortedSet<CrossReferenceResource> m_xrefResources;
  private static SortedSet<DataSource> m_dataSources;
  private Drug m_drug;
  private boolean m_isClassification;
  private boolean m_hasAdmetProperties;
  private boolean m_hasChemicalProperties;
  private boolean m_hasPharmacologyProperties;
  private String m_smilesCode;
  private String m_imageBaseUrl;
  private SortedSet<OntologyTerm> m_categories = Sets.newTreeSet();
  private SortedSet<AccessionIdentifier> m_classChildren = Sets.newTreeSet();
  /**
   * A linked map keeps the similarity results in the order they are added; keys are the similar
   * drugs' accession identifiers and values their scores.
   */
  private Map<AccessionIdentifier, Double> m_similarDrugs = Maps.newLinkedHashMap();
 
  static {
    sf_pharmacologyDataAnnTypes.add(DataAnnotationType.MECHANISM_OF_ACTION);
    sf_pharmacologyDataAnnTypes.add(DataAnnotationType.PHARMACOLOGY);
    sf_pharmacologyDataAnnTypes.add(DataAnnotationType.FOOD_INTERACTION);
    sf_pharmacologyDataAnnTypes.add(DataAnnotationType.CONTRAINDICATION);

    sf_admetDataAnnTypes.add(DataAnnotationType.BIOTRANSFORMATION);
    sf_admetDataAnnTypes.add(DataAnnotationType.PROTEIN_BINDING);
    sf_admetDataAnnTypes.add(DataAnnotationType.ABSORPTION);
    sf_admetDataAnnTypes.add(DataAnnotationType.HALFLIFE);
    sf_admetDataAnnTypes.add(DataAnnotationType.TOXICITY);
    sf_admetDataAnnTypes.add(DataAnnotationType.CLEARANCE);
    sf_admetDataAnnTypes.add(DataAnnotationType.ELIMINATION);
    sf_admetDataAnnTypes.add(DataAnnotationType.DISTRIBUTION);

    sf_chemicalDataAnnTypes.add(DataAnnotationType.CHEM_FORMULA);
    sf_chemicalDataAnnTypes.add(DataAnnotationType.SMILES_ISO);
    sf_chemicalDataAnnTypes.add(DataAnnotationType.SMILES_CANON);
    sf_chemicalDataAnnTypes.add(DataAnnotationType.MOL_WEIGHT_AVG);
    sf_chemicalDataAnnTypes.add(DataAnnotationType.MOL_WEIGHT_MONO);

    m_linkAnnTypes = Sets.newTreeSet();
    m_linkAnnTypes.add(LinkAnnotationType.DRUG_TARGET);
    m_linkAnnTypes.add(LinkAnnotationType.DRUG_DRUG_INTERACTION);

    m_xrefResources = Sets.newTreeSet();
    m_xrefResources.add(CrossReferenceResource.DRUGBANK);
    m_xrefResources.add(CrossReferenceResource.CHEBI);
    m_xrefResources.add(CrossReferenceResource.KEGG_COMPOUND);
    m_xrefResources.add(CrossReferenceResource.KEGG_DRUG);
    m_xrefResources.add(CrossReferenceResource.PUBCHEM_COMPOUND);
    m_xrefResources.add(CrossReferenceResource.PUBCHEM_SUBSTANCE);
    m_xrefResources.add(CrossReferenceResource.CAS);
    m_xrefResources.add(CrossReferenceResource.URL);
    m_xrefResources.add(CrossReferenceResource.TTD);
    m_xrefResources.add(CrossReferenceResource.NDC);
    m_xrefResources.add(CrossReferenceResource.DPD);
    m_xrefResources.add(CrossReferenceResource.BINDINGDB);
    m_xrefResources.add(CrossReferenceResource.DAILYMED);

    m_dataSources = Sets.newTreeSet();
    m_dataSources.add(DataSource.DRUG_BANK);
    m_dataSources.add(DataSource.PUBCHEM_COMPUND);
    m_dataSources.add(DataSource.PUBCHEM_SUBSTANCE);
    m_dataSources.add(DataSource.ATC);
    m_dataSources.add(DataSource.FDA);
    m_dataSources.add(DataSource.MESH);
    m_dataSources.add(DataSource.DRAMEVEL);
    m_dataSources.add(DataSource.OPENEYE);
  }


  public Drug getDrug() {
    return m_drug;
  }

  public boolean isClassification() {
    return m_isClassification;
  }

  /**
   * True when any of the three groups found an annotation; execute passes this to buildTabList.
   */
  public boolean getHasProperties() {
    return m_hasPharmacologyProperties || m_hasAdmetProperties || m_hasChemicalProperties;
  }

  public boolean getHasPharmacologyProperties() {
    return m_hasPharmacologyProperties;
  }

  public List<DataAnnotationType> getPharmacologyTypes() {
    return sf_pharmacologyDataAnnTypes;
  }

  public boolean getHasAdmetProperties() {
    return m_hasAdmetProperties;
  }

  public List<DataAnnotationType> getAdmetTypes() {
    return sf_admetDataAnnTypes;
  }

  public boolean getHasChemicalProperties() {
    return m_hasChemicalProperties;
  }

  public List<DataAnnotationType> getChemicalTypes() {
    return sf_chemicalDataAnnTypes;
  }

  public boolean getHasCategories() {
    return !m_categories.isEmpty();
  }

  public SortedSet<OntologyTerm> getCategories() {
    return m_categories;
  }

  public boolean getHasClassChildren() {
    return !m_classChildren.isEmpty();
  }

  public SortedSet<AccessionIdentifier> getClassChildren() {
    return m_classChildren;
  }
  
  public boolean getHasSimilarDrugs() {
    return !m_similarDrugs.isEmpty();
  }
  
  public Set<AccessionIdentifier> getSimilarDrugs() {
    return m_similarDrugs.keySet();
  }
  
  /**
   * Expects one of the identifiers returned by getSimilarDrugs.
   */
  public String getSimilarityScore(AccessionIdentifier drug) {
    return m_similarDrugs.get(drug).toString();
  }

  public SortedSet<DataSource> getDataSources() {
    return m_dataSources;
  }

  public SortedSet<LinkAnnotationType> getLinkAnnTypes() {
    return m_linkAnnTypes;
  }

  public SortedSet<CrossReferenceResource> getXrefResources() {
    return m_xrefResources;
  }
  
  /**
   * Computed once and cached. In DEV site mode it is a fixed development host prefix; otherwise,
   * including when there is no site manager, it is an empty prefix, so image paths stay relative.
   */
  public String getImageBaseUrl() {
    if (m_imageBaseUrl == null) {
      if (getSiteManager() != null && getSiteManager().getMode() == SiteMode.DEV) {
        m_imageBaseUrl = "http://beta.example";
      }
      else {
        m_imageBaseUrl = "";
      }
    }
    return m_imageBaseUrl;
  }
  
  public String getImageSize() {
    return "-0";
  }
  
  public String getLargeImageSize() {
    // Chooses a suffix from the heavy-atom count: above 80 gives "-3", 41 to 80 gives "-2", and 40
    // or fewer gives null.
    if (m_drug.getNumHeavyAtoms() > 80) {
      return "-3";
    }
    else if (m_drug.getNumHeavyAtoms() > 40) {
      return "-2";
    }
    return null;
  }
  
  /**
   * Surrounds each run of digits with one opening and one closing sub tag, so in C12H22O11 the
   * runs 12, 22 and 11 each get a single pair, and letters are copied unchanged.
   */
  public String formatFormula(String formula) {
    StringBuilder builder = new StringBuilder();
    // True while outside a digit run; it flips when a run starts and when it ends, so tags open
    // and close once per run.
    boolean isPrevChar = true;
    for (char data : formula.toCharArray()) {
      if (Character.isDigit(data)) {
        if (isPrevChar) {
          builder.append("<sub>");
          isPrevChar = false;
        }
      }
      else {
        if (!isPrevChar) {
          builder.append("</sub>");
          isPrevChar = true;
        }
      }
      builder.append(data);
    }
    // Closes a digit run that ends the formula, as with the trailing 11 in C12H22O11.
    if (!isPrevChar) {
      builder.append("</sub>");
    }
    return builder.toString();
  }

  public String getSmilesForDisplay() {
    return m_smilesCode;
  }


  public boolean getHasMetabolizingEnzymes() {
    return false;
  }


  @Override
  public String execute() {
    try {
      // Runs first, and its return value is ignored; anything it throws reaches the catch below
      // and yields ERROR.
      super.execute();

      m_drug = getObject();
      
      // Check if drug has properties
      for (DataAnnotationType type : sf_pharmacologyDataAnnTypes) {
        if (getDataAnnotations().containsKey(type)) {
          m_hasPharmacologyProperties = true;
          break;
        }
      }
      for (DataAnnotationType type : sf_admetDataAnnTypes) {
        if (getDataAnnotations().containsKey(type)) {
          m_hasAdmetProperties = true;
          break;
        }
      }
      for (DataAnnotationType type : sf_chemicalDataAnnTypes) {
        if (getDataAnnotations().containsKey(type)) {
          m_hasChemicalProperties = true;
          break;
        }
      }

      // Only classification drugs collect children, through every ontology term they carry.
      m_isClassification = (m_drug.getType() == DrugType.CLASSIFICATION);
      if (m_isClassification) {
        handleClassification();
      }

      // Only ATC terms become categories; terms from other resources are ignored.
      for (OntologyTerm term : m_drug.getOntologyTerms()) {
        if (term.getResource() == OntologyResource.ATC) {
          m_categories.add(term);
        }
      }
      setRequestAttribute("categories", m_categories);

      // The isomeric SMILES is read after the canonical one, so it wins when both exist, and
      // within each list the last annotation iterated wins; smilesId always follows the chosen
      // text.
      String smilesCode = null;
      Long smilesId = null;
      if (getDataAnnotations().get(DataAnnotationType.SMILES_CANON) != null) {
        for (DataAnnotation dataAnn : getDataAnnotations().get(DataAnnotationType.SMILES_CANON)) {
          smilesCode = dataAnn.getText();
          smilesId = dataAnn.getId();
        }
      }
      if (getDataAnnotations().get(DataAnnotationType.SMILES_ISO) != null) {
        for (DataAnnotation dataAnn : getDataAnnotations().get(DataAnnotationType.SMILES_ISO)) {
          smilesCode = dataAnn.getText();
          smilesId = dataAnn.getId();
        }
      }
      if (smilesCode != null) {
        // A code of exactly 100 characters is kept as is; a 250-character code becomes lines of
        // 100, 100 and 50 characters, each ending with a newline.
        if (smilesCode.length() > sf_maxSmilesCodeLength) {
          StringBuilder codeBuilder = new StringBuilder();
          for (int x = 0; x < smilesCode.length(); x += sf_maxSmilesCodeLength) {
            int end = x + sf_maxSmilesCodeLength;
            if (end > smilesCode.length()) {
              end = smilesCode.length();
            }
            codeBuilder.append(smilesCode.substring(x, end)).append("\n");            
          }
          m_smilesCode = codeBuilder.toString();
        }
        else {
          m_smilesCode = smilesCode;
        }
      }
      
      // Similar drugs are looked up only when a SMILES annotation with a positive id was found.
      if (smilesId != null && smilesId > 0) {
        lookupSimilarDrugs(smilesId);
      }

      Set<CrossReference> dailyMedXrefs = CrossReferenceUtils.getFromResource(getObject(), CrossReferenceResource.DAILYMED);
      // Each DailyMed cross-reference overwrites dailyMedUrl, so the last one iterated is kept;
      // with none, the attribute is not set.
      for (CrossReference xref : dailyMedXrefs) {
        setRequestAttribute("dailyMedUrl", CrossReferenceUtils.getUrl(xref));
      }

      loadPathways();
      
      loadGenomicVariation();
      
      loadDosingGuidelines();
      
      loadDrugLabels();

      loadClinicalAnnotations(false);

      loadConnections(m_drug);
      
      // Comes after the property checks, since getHasProperties reads the flags they set.
      buildTabList(getHasProperties());

      setRequestAttribute("pkVariantDrugs", getVariantDrugMap());
      setRequestAttribute("linkAnnTypes", m_linkAnnTypes);
      setRequestAttribute("dataSources", m_dataSources);
      setRequestAttribute("similarDrugs", m_similarDrugs);
      setRequestAttribute("similarDrugCutoff", DrugSimilarityIndexer.getCutoffScore().toString());
      setRequestAttribute("pageUrl", "/drug/" + getObject().getAccessionId());
      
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


  /**
   * If the Drug is a classification, find all child Drugs.
   */
  private void handleClassification() throws PgkbException {
    // Adds the DRUG-type children of each of the drug's ontology terms; the sorted set drops
    // children reached through more than one term.
    for (OntologyTerm term : m_drug.getOntologyTerms()) {
      m_classChildren.addAll(OntologyUtils.getChildren(getHibernateSession(), term, ObjectType.DRUG));
    }
  }
  
  /**
   * Queries the similarity index with the SMILES annotation id and the argument 7, then loads each
   * hit's accession identifier by primary key from the Hibernate session. Hits with no matching
   * row are dropped, and a HibernateException on one hit is logged and skipped so the others still
   * load. The searcher's resources are released once the loop ends.
   */
  private void lookupSimilarDrugs(Long smilesId) throws PgkbException {
    IndexSearcher searcher = WebUtils.getDrugSimSearcher(ActionContext.getContext().getApplication(), DrugSimilarityIndexer.getIndexFile());
    List<NameValuePair<Double>> similarIds = DrugSimilarityIndexer.lookupSimilarSmiles(searcher, smilesId.toString(), 7);
    
    Session session = getHibernateSession();
    for (NameValuePair<Double> similarIdPair : similarIds) {
      try {
        DbAccessionIdentifier simDrug = (DbAccessionIdentifier)session.get(DbAccessionIdentifier.class, similarIdPair.getName());
        if (simDrug != null) {
          m_similarDrugs.put(simDrug, similarIdPair.getValue());
        }
      }
      catch (HibernateException ex) {
        sf_logger.warn("Couldn't load SMILES for ID: " + similarIdPair.getName());
      }
    }
    WebUtils.releaseDrugSimSearchResources(ActionContext.getContext().getApplication());
  }
}
