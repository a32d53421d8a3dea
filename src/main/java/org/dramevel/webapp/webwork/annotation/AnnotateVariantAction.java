/*
 * Handles the curator workflow for creating, editing, approving and removing variant annotations
 * attached to a literature record. ajaxStart builds a new phenotype, drug or functional-assay
 * annotation or loads an existing one, fills the allele, genotype or haplotype choices and the
 * ontology term lists, and parks the annotation in the HTTP session. initialize restores it on
 * later requests so the term setters and submit all work on that same object. submit validates the
 * allele/genotype/haplotype text and the linked genes, drugs and diseases through a Lucene finder,
 * regenerates the sentence, saves, and marks the literature curated. ajaxApprove copies the
 * annotation into the live database, and ajaxRemove deletes it from both databases unless a
 * clinical annotation refers to it.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ModelDriven;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.Gene;
import org.dramevel.api.Haplotype;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.VariantName;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantDrugAnnotation;
import org.dramevel.api.annotation.VariantFunctionalAssayAnnotation;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VariantPhenotypeAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbVariantName;
import org.dramevel.db.annotation.DbBasicVariantAnnotation;
import org.dramevel.db.annotation.DbVariantDrugAnnotation;
import org.dramevel.db.annotation.DbVariantFunctionalAssayAnnotation;
import org.dramevel.db.annotation.DbVariantPhenotypeAnnotation;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.GeneUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.SequenceUtils;
import org.dramevel.util.VariantLocationUtils;
import org.dramevel.util.VariantUtils;
import org.dramevel.webapp.webwork.view.ViewVariantAnnotationAction;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.XworkUtils;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotates variants based on other facts of DrameVel data. User selects a literature and a variant is picked based on
 * what is selected and a variant annotation object is added to that literature.
 */
public class AnnotateVariantAction extends ViewVariantAnnotationAction implements ModelDriven, Initializable,
    EditAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(AnnotateVariantAction.class);
  /**
   * Separator between gene ids in a variant resource link's gene id string;
   * loadGenesFromVarResLinks splits on it, and setupAlleleGenotypes splits on the same ";"
   * literal.
   */
  private static final String VAR_LOC_GENEIDS_DELIMITER = ";";
  /**
   * HTTP session key under which ajaxStart stores the annotation being worked on and from which
   * initialize restores it; the error handlers in submit clear it.
   */
  private static final String KEY_SESSION_VARIANT_ANNOTATION = AnnotateLiteratureAction.class.getName() + ".varAnn";
  /**
   * Name of the request parameter read by ajaxStart and submit, and of the request attribute
   * ajaxStart stores the parsed id under.
   */
  private static final String KEY_PARAM_LITERATURE_ID = "literatureId";
  /**
   * Cap on haplotype names used by setupHaplotypes; beyond it the option list is cut short and no
   * pairwise combinations are generated.
   */
  private static final int MAX_SIZE_LIST = 100;

  /**
   * Prefix used to split a diplotype such as "*1*2" into two names; resolveHaplotypes replaces it
   * when the entered value does not start with it, and the new value stays for the rest of this
   * action instance.
   */
  private String m_haplotypeNamePrefix = "*";
  /**
   * Set by setupHaplotypes when the gene has more names than MAX_SIZE_LIST allows; validation then
   * skips the membership check against m_haplotypes.
   */
  private boolean m_haplotypeOptionListTooLong = false;
  /**
   * The model object; null until ajaxStart builds or loads it or initialize restores it, and every
   * ontology term setter does nothing while it is null.
   */
  private BasicVariantAnnotation	m_variantAnnotation;
  /**
   * Chooses the concrete annotation class ajaxStart creates and the resources initOntologyTermsMap
   * loads terms for.
   */
  private VariantDataType m_varAnnType;
  /**
   * -1 means a new annotation is being created; any other value is the id of the annotation to
   * edit, approve or remove.
   */
  private long	m_variantAnnotationId = -1;
  /**
   * Knowledge category names from the form; submit looks each one up by name and adds it, after
   * clearing the existing categories when editing.
   */
  protected Collection<String> m_category = Sets.newHashSet();
  private SortedSet<String> m_alleles;
  /**
   * The sorted alleles joined by "/", e.g. the set {A, G} gives "A/G".
   */
  private String m_processedAlleleString;
  private SortedSet<String> m_genotypes;
  private SortedSet<String> m_haplotypes;
  private SortedSet<String> m_haplotypeOptionList;
  /**
   * Alleles, genotypes and pairwise genotype comparisons; an allele/genotype entered for a SNP is
   * accepted only if it is in this set.
   */
  private SortedSet<String> m_comparisons;
  private SortedSet<String> m_geneSymbols;
  private SortedSet<String> m_geneIds;
  private SortedSet<VariantName> m_variantNames;
  private SortedSet<String> m_drugIds;
  /**
   * Id of an existing annotation whose fields ajaxStart copies into the new one; values of zero or
   * less mean no copy is made.
   */
  private long m_duplicatedVarAnnId = -1;

  // genes fetched from the variant resource link, shown read only on the UI.
  private SortedSet<Gene> m_varResourceLinkGenes;

  //to populate the the selection boxes with directly associated genes.
  private Collection<String> m_varLocGeneIds = Sets.newHashSet();
  //to populate the selection box with tagged genes. Will only be selected if m_varLocGeneIds is empty/null
  private String m_tagGene;
  /**
   * Haplotype records matched by resolveHaplotypes; ajaxStart builds a haplotype location from
   * them, and submit hands them to VariantLocationUtils.setHaplotypes, so validation must run
   * before that step.
   */
  private List<Haplotype> m_resolvedHaplotypes;
  /**
   * Uppercased value checked by ajaxValidateAlleleGenotypeHaplotype; null when the input was
   * blank.
   */
  private String m_alleleGenotypeHaplotype;
  //This Map will hold all terms and their associated resources
  private Map<OntologyResource, List<OntologyTerm>> m_ontologyTermsMap = Maps.newHashMap();

  //This Map is used to differentiate resource types by variant Data Type so that we iterate only over
  //resources we are interested in.
  private static final Map<VariantDataType, List<OntologyResource>> sf_ontologyResourceMap 
      = new HashMap<VariantDataType, List<OntologyResource>>() {{
        // Each data type maps to a fixed list of ontology resources, and initOntologyTermsMap
        // loads terms only for the list under the current m_varAnnType; PHENOTYPE_TYPE also
        // appears under DRUG because drug annotations carry a population phenotype type term.
        put(VariantDataType.PHENOTYPE, Arrays.asList(
            OntologyResource.ASSOCIATION_TYPE,
            OntologyResource.VAR_ANN_DRUG_AND_OR,
            OntologyResource.POLARITY,
            OntologyResource.VAR_ANN_PHENOTYPE_CONNECT_WORDS1,
            OntologyResource.PHENOTYPE_TYPE,
            OntologyResource.VAR_ANN_PHENOTYPE_CONNECT_WORDS2,
            OntologyResource.VAR_ANN_POPULATION,
            OntologyResource.VAR_ANN_SECONDARY_CATEGORIES,
            OntologyResource.ASSOCIATION_SIGNIFICANCE));

        put(VariantDataType.DRUG, Arrays.asList(
            OntologyResource.ASSOCIATION_TYPE,
            OntologyResource.VAR_ANN_DRUG_AND_OR,
            OntologyResource.POLARITY,
            OntologyResource.ASSOCIATION_SIGNIFICANCE,
            OntologyResource.VAR_ANN_DRUG_CONNECT_WORDS1,
            OntologyResource.VAR_ANN_POPULATION,
            OntologyResource.VAR_ANN_SECONDARY_CATEGORIES,
            OntologyResource.PHENOTYPE_TYPE));

        put(VariantDataType.FUNCTIONAL_ASSAY, Arrays.asList(
            OntologyResource.ASSOCIATION_TYPE,
            OntologyResource.VAR_ANN_DRUG_AND_OR,
            OntologyResource.POLARITY,
            OntologyResource.ASSOCIATION_SIGNIFICANCE,
            OntologyResource.VAR_ANN_FA_CONNECT_WORDS1,
            OntologyResource.VAR_ANN_FA_CONNECT_WORDS2,
            OntologyResource.VAR_ANN_SECONDARY_CATEGORIES,
            OntologyResource.CELL_TYPE));
      }};

  /**
   * Getter for m_ontologyTermsMap
   * @return m_ontologyTermsMap
   */
  public Map<OntologyResource, List<OntologyTerm>> getOntologyTermsMap() {
    return m_ontologyTermsMap;
  }

  /**
   * Initialize ontology terms map based on variant data type.
   */
  private void initOntologyTermsMap() {
    //resources we are interested in
    List<OntologyResource> ontologyResourceList = sf_ontologyResourceMap.get(m_varAnnType);
    // Requires m_varAnnType to be a key of sf_ontologyResourceMap; one HQL query runs per resource
    // and its result list is stored under that resource, replacing any earlier entry.
    for (OntologyResource or_type : ontologyResourceList) {
      Query query = getHibernateSession().createQuery("from DbOntologyTerm term where term.resource = ?");
      query.setParameter(0, or_type);
      List<OntologyTerm> rez = (List<OntologyTerm>)query.list();
      m_ontologyTermsMap.put(or_type, rez);
    }
  }

  /**
   * ModelDriven hook that exposes the annotation so submitted form fields bind directly onto it.
   */
  @Override
  public Object getModel() {
    return m_variantAnnotation;
  }

  /**
   * Allows the JSP to display the materialized list of genes from {@link VariantResourceLinks#getGeneIds()}.
   * @return an ordered list of {@link Gene}, or null if they have not been loaded.
   */
  public SortedSet<Gene> getVarResourceLinkGenes() {
    return m_varResourceLinkGenes;
  }

  /**
   * Sets the gene IDs selected for the variant location.
   * @param value is a collection of geneIds
   */
  public void setVarLocGeneIds(Collection<String> value) {
    m_varLocGeneIds = value;
  }

  public SortedSet<String> getAlleles() {
    return m_alleles;
  }

  public String getProcessedAlleleString() {
    return m_processedAlleleString;
  }

  public SortedSet<String> getGenotypes() {
    return m_genotypes;
  }

  public SortedSet<String> getComparisons() {
    return m_comparisons;
  }

  public SortedSet<String> getHaplotypes() {
    return m_haplotypes;
  }

  /**
   * Unlike {@link #getHaplotypes()}, this returns just the distinct haplotype names with no combinations.
   */
  public SortedSet<String> getHaplotypeOptionList() {
    return m_haplotypeOptionList;
  }

  /**
   * @return true if there were too many haplotypes to allow combinations
   */
  public boolean getHaplotypeOptionListTooLong() {
    return m_haplotypeOptionListTooLong;
  }

  /**
   * Setter for the Allele/Genotype/Haplotype entered by the user. Uppercases the string.
   */
  public void setAlleleGenotypeHaplotype(String value) {
    // Blank input becomes null; anything else is trimmed and uppercased, e.g. " ag " becomes "AG".
    m_alleleGenotypeHaplotype = StringUtils.trimToNull(value);
    if (m_alleleGenotypeHaplotype != null) {
      m_alleleGenotypeHaplotype = m_alleleGenotypeHaplotype.toUpperCase();
    }
  }

  public SortedSet<String> getGeneSymbols() {
    return m_geneSymbols;
  }

  public SortedSet<String> getGeneIds() {
    return m_geneIds;
  }

  public SortedSet<VariantName> getVariantNames() {
    return m_variantNames;
  }

  @Override
  public void setVariantAnnotationId(long id) {
    m_variantAnnotationId = id;
  }

  public VariantDataType getVarAnnType() {
    return m_varAnnType;
  }

  public void setVarAnnType(VariantDataType varAnnType) {
    m_varAnnType = varAnnType;
  }

  public Collection<String> getCategory() {
    return m_category;
  }

  public void setCategory(Collection<String> category) {
    m_category = category;
  }

  /**
   * @param drugIds tree set of drug ids.
   */
  public void setDrugIds(SortedSet<String> drugIds) {
    m_drugIds = drugIds;
  }

  public String getTagGene() {
    return m_tagGene;
  }
  
  public void setTagGene(String value) {
    // Blank or whitespace-only values become null, so submit treats them as no tag gene.
    m_tagGene = StringUtils.stripToNull(value);
  }

  //Setters for ontology terms: start
  public void setFaConnWords1Id(long id) {
    // Each setter in this group forwards a term id to addTermToModel, which sets the matching
    // OntologyTerm on the model by reflection; ids of zero or less are ignored.
    addTermToModel(OntologyResource.VAR_ANN_FA_CONNECT_WORDS1, null, null, id);
  }

  public void setFaConnWords2Id(long id) {
    addTermToModel(OntologyResource.VAR_ANN_FA_CONNECT_WORDS2, null, null, id);
  }

  public void setCellCatId(long id) {
    addTermToModel(OntologyResource.CELL_TYPE, null, null, id);
  }

  public void setDrugConnWords1Id(long id) {
    addTermToModel(OntologyResource.VAR_ANN_DRUG_CONNECT_WORDS1, null, null, id);
  }

  public void setAssociationId(long id) {
    addTermToModel(OntologyResource.ASSOCIATION_TYPE, null, null, id);
  }

  public void setSecondaryCatIds(long id) {
    addTermToModel(OntologyResource.VAR_ANN_SECONDARY_CATEGORIES, null, null, id);
  }

  public void setPolarityId(long id) {
    addTermToModel(OntologyResource.POLARITY, null, null, id);
  }

  public void setConnWords1Id(long id) {
    addTermToModel(OntologyResource.VAR_ANN_PHENOTYPE_CONNECT_WORDS1, null, null, id);
  }

  public void setConnWords2Id(long id) {
    addTermToModel(OntologyResource.VAR_ANN_PHENOTYPE_CONNECT_WORDS2, null, null, id);
  }

  public void setPopulationTermId(long id) {
    addTermToModel(OntologyResource.VAR_ANN_POPULATION, null, null, id);
  }

  public void setPhenotypeCat1Id(long id) {
    // The "1" suffix makes the derived setter name end in 1, targeting the first phenotype
    // category field.
    addTermToModel(OntologyResource.PHENOTYPE_TYPE, null, "1", id);
  }

  public void setPopulationPhenotypeTypeId(long id) {
    // Passes an explicit name so the setter called is setPopulationPhenotypeType, not the one
    // derived from the PHENOTYPE_TYPE resource's short name that setPhenotypeCat1Id relies on.
    addTermToModel(OntologyResource.PHENOTYPE_TYPE, "populationPhenotypeType", null, id);
  }

  public void setSignificanceId(long id) {
    addTermToModel(OntologyResource.ASSOCIATION_SIGNIFICANCE, null, null, id);
  }

  public void setDrugsConnWordId(long id) {
    addTermToModel(OntologyResource.VAR_ANN_DRUG_AND_OR, null, null, id);
  }

  public void setDuplicatedVarAnnId(long duplicatedVarAnnId) {
    m_duplicatedVarAnnId = duplicatedVarAnnId;
  }

  //Setters for ontology terms: end

  /**
   * Utility method for adding a term to the variant annotation object.
   * When name is null, the term resource's short name is used instead.
   * @param termResource the given term resource
   * @param name the property name used to build the setter name, or null
   * @param suffix the suffix appended to the setter name, or null
   * @param termId the term id
   */
  private void addTermToModel(OntologyResource termResource, String name, String suffix, long termId) {
    // Acts only for a selected term (id above zero) and only once the model exists. The term is
    // fetched by id, a setter name is derived, and that setter is invoked reflectively with
    // OntologyTerm as its parameter type; any failure, including a missing setter on this
    // annotation class, is recorded as an action error rather than thrown.
    if (termId > 0 && m_variantAnnotation != null) {
      try {
        OntologyTerm term = (OntologyTerm) getHibernateSession().createQuery("from DbOntologyTerm t where t.id = ?")
            .setLong(0, termId).list().get(0);
        if (term == null) {
          String msg = "Error getting term for " + termResource.getDisplayName() + "(termId : " + termId + ").";
          addActionError(msg, msg, null, false);
        }

        // Derive the setter name from the name (or the resource's short name), dropping everything up to the first "_".
        String methodName = name;
        if (name == null) {
          methodName = termResource.getShortName();
        }
        // Example: "populationPhenotypeType" contains no "_" and is kept whole; a suffix is
        // appended after the cut, and WordUtils.capitalize uppercases only the first letter,
        // giving "setPopulationPhenotypeType".
        int idx = methodName.indexOf("_");
        if (idx != -1) {
          methodName = methodName.substring(idx+1);
        }
        if (suffix != null) {
          methodName = methodName + suffix;
        }
        // getMethod needs an exact public method taking OntologyTerm; a NoSuchMethodException
        // falls into the catch below.
        Method method = m_variantAnnotation.getClass().getMethod("set" + WordUtils.capitalize(methodName), OntologyTerm.class);
        method.invoke(getModel(), term);
      } catch (Exception ex) {
        String msg = "Error setting term for " + termResource.getDisplayName();
        addActionError(msg, msg, ex, false);
      }
    }
  }

  /**
   * Return a disease ID, given the name of the disease.
   */
  public String getDiseaseId(String name) {
    // Matches names case-insensitively against the annotation's related diseases; returns null
    // when the name is null, the annotation cannot hold diseases, or nothing matches.
    if (name != null) {
      if (m_variantAnnotation instanceof RelatedDiseasesAware) {
          for (AccessionIdentifier disease : ((RelatedDiseasesAware)m_variantAnnotation).getRelatedDiseases()) {
            if (disease.getName().equalsIgnoreCase(name)) {
              return disease.getAccessionId();
            }
          }
      }
    }
    return null;
  }

  @Override
  public UserPrivilege getMinimumEditPrivilege() {
    return UserPrivilege.DRAMEVEL_CURATOR;
  }

  /**
   * Return the first accession object with the given name. This method will update its error state if the object is
   * not found.
   */
  private AccessionIdentifier validateAccessionObj(LuceneObjectFinder finder, String name, ObjectType type)
      throws PgkbException, JSONException {
    // Returns null both when nothing matches and when several do, and adds an action error in
    // either case, so callers only check for null and return ajaxActionErrors.
    AccessionIdentifier accId = null;
    try {
      switch (type) {
        case GENE:
          // A gene name may match several genes; the first in the sorted set is taken rather than
          // raising an ambiguity error.
          SortedSet<LuceneAccessionIdentifier> accIds = finder.getGenes(name);
          if (accIds != null && accIds.size() > 0) {
            accId = accIds.first();
          }
          break;
        case DRUG:
          accId = finder.getDrugIdentifier(name, true);
          break;
        case DISEASE:
          accId = finder.getDiseaseIdentifier(name, true);
          break;
        // Other object types are not looked up, so they end with null and an "Unknown" error.
        default:
          break;
      }
      if (accId == null) {
        if (type == ObjectType.GENE) {  // use a better error message for gene
          addActionError("Invalid gene: " + name + ".");
        } else {
          addActionError("Unknown " + type.getShortName() + ": " + name + ".");
        }
      }
    } catch (MultipleResultsException ex) {
      addActionError("More than one " + type.getDisplayName().toLowerCase() + " match the given name(" + name + "). ");
    }
    return accId;
  }

  @Override
  public void initialize() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing....");
    }
    // Restores the annotation ajaxStart put in the HTTP session so submit and the term setters
    // work on that same object; with nothing stored, m_variantAnnotation keeps its current value.
    if (getSessionAttribute(KEY_SESSION_VARIANT_ANNOTATION) != null) {
      m_variantAnnotation = (BasicVariantAnnotation)getSessionAttribute(KEY_SESSION_VARIANT_ANNOTATION);
    }
  }

  /**
   * Validates the field on the form that takes allele/genotype/haplotype values.
   *
   * @return <code>ajaxResult</code>
   */
  public String ajaxValidateAlleleGenotypeHaplotype() {
    sf_logger.debug("ajaxValidateAlleleGenotypeHaplotype: alleleGenotypeHaplotype = {}", m_alleleGenotypeHaplotype);

    // The result is an empty JSON object when the value is valid and {"error": true} when not; the
    // messages themselves stay in the action errors.
    JSONObject json_result = new JSONObject();
    try {
      // Validation also rebuilds the allele or haplotype option sets as a side effect.
      if (!validateAlleleGenotypeHaplotype(m_alleleGenotypeHaplotype, getHaploGeneId())) {
        json_result.put("error", true);
      }
    } catch (Exception ex) {
      sf_logger.warn("Error validating the allele/genotype/haplotype field", ex);
      return ajaxError(ex);
    }
    setAjaxJsonResult(json_result);

    return "ajaxResult";
  }

  /**
   * User wants to annotate a variant for a paper.  No variant annotation id if being created,
   * an id if being edited.
   * @return redirect to the view page
   */
  public String ajaxStart() {
    // Opened only for RSID-based creation, and closed in the finally block whether or not it was
    // opened.
    Session dictSession = null;

    try {
      ActionContext context = ActionContext.getContext();
      // The literature id comes from the invocation's parameters and is put back as a request
      // attribute for the view, -1 when absent; a non-numeric value throws NumberFormatException,
      // which the generic catch reports.
      String litId = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_LITERATURE_ID);
      long literatureId = -1;
      if (litId != null) { literatureId = Long.parseLong(litId.trim()); }
      setRequestAttribute(KEY_PARAM_LITERATURE_ID, literatureId);

      Session session = getHibernateSession();

      // Create path: every input check runs before returning, so the user sees all problems at
      // once.
      if (m_variantAnnotationId == -1) {
        if (getRsid() == null && getHaploGeneSymbol() == null) {
          addActionError("Please specify either RSID or gene symbol (for haplotype).");
        }

        if (m_varAnnType == null) {
          addActionError("Missing variant annotation type");
        }

        if (getRsid() != null && !CrossReferenceResource.DBSNP.validateResourceId(getRsid())) {
          addActionError("Invalid RSID: " + getRsid());
        }
        if (getHaploGeneId() != null && !GeneUtils.hasHaplotypes(session, getHaploGeneId())) {
          addActionError("There are no haplotypes in DrameVel for '" + getHaploGeneSymbol() + "'.");
        }

        if (hasActionErrors()) {
          return ajaxActionErrors();
        }

        // Only the three listed types create an instance; a null type was already rejected above.
        switch (m_varAnnType) {
          case PHENOTYPE:
            m_variantAnnotation = HibernateUtils.newInstance(session, DbVariantPhenotypeAnnotation.class);
            break;
          case DRUG:
            m_variantAnnotation = HibernateUtils.newInstance(session, DbVariantDrugAnnotation.class);
            break;
          case FUNCTIONAL_ASSAY:
            m_variantAnnotation = HibernateUtils.newInstance(session, DbVariantFunctionalAssayAnnotation.class);
            break;
          default:
            break;
        }

        // When both an RSID and a haplotype gene are given, the RSID wins.
        if (getRsid() != null) {
          dictSession = HibernateUtils.getDictionarySession();

          // Save the list of VRL gene(s), genes are shown read only to user
          m_varResourceLinkGenes = loadGenesFromVarResLinks(session, getRsid());

          // The location is built from the RSID and the resource link's genes;
          // loadGenesFromVarResLinks throws ResourceNotFoundException for an unknown RSID or gene,
          // which the catch below returns as an ajax error with its message.
          m_variantAnnotation.setLocation(VariantLocationUtils.createVariantLocation(session,
              dictSession, getRsid(), m_varResourceLinkGenes, false));
        } else {
          if (getHaploGeneId() == null) {
            throw new IllegalStateException("No RSID or haplotype gene ID!");
          }
          // A haplotype location uses the gene and whatever resolveHaplotypes last stored in
          // m_resolvedHaplotypes.
          m_variantAnnotation.setLocation(VariantLocationUtils.createVariantLocation(session, getHaploGene(),
              m_resolvedHaplotypes));
        }
        m_variantAnnotation.setUserId(getUser().getUserId());

        // Duplication copies descriptive fields from an existing annotation of the same data type;
        // the location built above and the user id set here are kept.
        if (m_duplicatedVarAnnId > 0) {
          BasicVariantAnnotation varAnn = (BasicVariantAnnotation)session.get(DbBasicVariantAnnotation.class,
              m_duplicatedVarAnnId);
          if (varAnn == null) {
            return ajaxError("The duplicated variant annotation id is invalid.", null, false);
          }

          // This type check is what makes the casts inside doCopyVariantAnnotation succeed.
          if (varAnn.getVariantDataType() != m_varAnnType) {
            return ajaxError("Expected variant annotation type is : " + m_varAnnType
                + ", but the duplicated variant annotation type is : " + varAnn.getVariantDataType(), null, false);
          }

          doCopyVariantAnnotation(m_variantAnnotation, varAnn);
        }
      } else { //Edit starts here
        // Edit path: the stored annotation is loaded as is, and a missing id becomes a
        // ResourceNotFoundException reported with its message.
        m_variantAnnotation = (BasicVariantAnnotation)session.get(DbBasicVariantAnnotation.class,
            m_variantAnnotationId);
        if (m_variantAnnotation == null) {
          throw new ResourceNotFoundException("Cannot find variant annotation #" + m_variantAnnotationId);
        }

        if (m_variantAnnotation.getLocation().getType() == VariantLocationType.SNP) {
          VariantLocation location = m_variantAnnotation.getLocation();
          m_varResourceLinkGenes = loadGenesFromVarResLinks(session, location.getRsId());

          //To populate the gene box if the location has a tag gene.
          if (location.isTagGene() && location.getGenes() != null && !location.getGenes().isEmpty()) {
            // For a tag-gene location the first gene's symbol fills the tag gene box, so that
            // submit applies it again.
            m_tagGene = location.getGenes().first().getSymbol();
          }
        }
      }

      // Fills the form's option lists: alleles, genotypes and comparisons for a SNP, or haplotypes
      // for the location's first gene.
      if (isSnpAnnotation()) {
        setupAlleleGenotypes();
      } else if (isHapAnnotation()) {
        setupHaplotypes(m_variantAnnotation.getLocation().getGenes().first().getAccessionId());
      } else {
        addActionError("Unsupported variant location type");
      }

      // Term lists depend on m_varAnnType, so the request must supply it on edits too.
      initOntologyTermsMap();
      // Storing the annotation here is what lets initialize hand it to submit on the next request.
      setSessionAttribute(KEY_SESSION_VARIANT_ANNOTATION, m_variantAnnotation);
    } catch (ResourceNotFoundException | MultipleResultsException ex) {
      return ajaxError(ex.getMessage());
    } catch (Exception ex) {
      return ajaxError(ex);
    } finally {
      HibernateUtils.close(dictSession);
    }

    // Soft errors from option setup, such as an unknown RSID in setupAlleleGenotypes, are returned
    // only after the session copy has been stored.
    if (hasActionErrors()) {
      return ajaxActionErrors();
    }
    return SUCCESS;
  }

  /**
   * When a user saves a variant annotation.
   * @return redirect to where ever
   */
  public String submit() {
    if (sf_logger.isDebugEnabled() && m_variantAnnotation != null) {
      sf_logger.debug("in annotateVariant()... ");
      sf_logger.debug("var ann Id   : {}", m_variantAnnotation.getId());
      sf_logger.debug("SecondaryCat : {}", m_variantAnnotation.getSecondaryCat());
      sf_logger.debug("category     : {}", m_category);
      sf_logger.debug("literatureId : {}", m_variantAnnotation.getLiteratureId());
    }

    // No annotation here means ajaxStart did not run in this HTTP session or its copy was cleared;
    // the message links back to a restart, with the literature id HTML-escaped because it is
    // echoed from the request.
    if (m_variantAnnotation == null) {
      String linkParam;
      if (m_variantAnnotationId == -1) {
        // this is a create
        ActionContext context = ActionContext.getContext();
        linkParam = KEY_PARAM_LITERATURE_ID + "=" + StringEscapeUtils.escapeHtml4(
            XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_LITERATURE_ID));
      } else {
        // an edit
        linkParam = "variantAnnotationId=" + m_variantAnnotationId;
      }
      addActionError("Cannot find start data.  Please let a dev know.  Unfortunately, you will have to " +
          "<a href=\"/annotation/editVariantAnnotation.action?" + linkParam + "\">re-start the annotation</a>.");
      return ajaxActionErrors();
    }

    Session session = getHibernateSession();
    // A version other than -1 marks a persisted annotation: it is merged into the current
    // Hibernate session and its categories and related drugs are cleared, because both are rebuilt
    // from the submitted form below.
    if (m_variantAnnotation.getVersion() != -1) { //in the case of edit
      m_variantAnnotation = (BasicVariantAnnotation) session.merge(m_variantAnnotation);
      m_variantAnnotation.getKnowledgeCategories().removeAllCategories(); //remove all current cats
      m_variantAnnotation.removeAllRelatedDrugs();
    }

    try (LuceneObjectFinder finder = new LuceneObjectFinder()) {
      // if variant annotation has an id, it is an update, otherwise, it is an create.
      if (m_variantAnnotationId != -1 || m_variantAnnotation.getVersion() != -1) {
        // edit case
        if (m_variantAnnotationId != m_variantAnnotation.getId()) {
          // Fires when the id in the request differs from the id of the annotation held in the
          // HTTP session, e.g. the request names annotation 12 while the session still holds 15.
          addActionError("Are you working on multiple variant annotations at the same time? "
              + "This is not supported by the system.");
          return ajaxActionErrors();
        }
      }

      // see if haplotype
      VariantLocation loc = m_variantAnnotation.getLocation();
      // The haplotype gene symbol is taken from the location so that validation and haplotype
      // lookups below search under that gene.
      if (loc.getType() == VariantLocationType.HAPLOTYPE) {
        AccessionIdentifier gene = loc.getGenes().first();
        setHaploGeneSymbol(gene.getSymbol());
      }

      // Besides checking the text, this fills m_resolvedHaplotypes for haplotype locations, which
      // the gene step further down depends on.
      if (!validateAlleleGenotypeHaplotype(m_variantAnnotation.getAlleleGenotype(), getHaploGeneId())) {
        return ajaxActionErrors();
      }

      // Check obj here before look up in session.
      finder.open();
      // The finder must already be open for the validateAccessionObj calls below; a functional
      // assay gene symbol is replaced by the symbol of the first matching gene.
      if (m_variantAnnotation instanceof VariantFunctionalAssayAnnotation) {
        VariantFunctionalAssayAnnotation varFA = (VariantFunctionalAssayAnnotation) m_variantAnnotation;
        // some VAs didn't set Gene Symbol
        if (varFA.getGeneSymbol() != null && !varFA.getGeneSymbol().isEmpty()) {
          AccessionIdentifier gene = validateAccessionObj(finder, varFA.getGeneSymbol(), ObjectType.GENE);
          if (gene == null) {
            return ajaxActionErrors();
          }
          varFA.setGeneSymbol(gene.getSymbol());
        }
      }
      if (m_variantAnnotation instanceof VariantDrugAnnotation) {
        VariantDrugAnnotation varDrug = (VariantDrugAnnotation) m_variantAnnotation;
        // A population phenotype typed "disease" must name a known disease; that disease is added
        // as related and the free text replaced by its stored name.
        if (varDrug.getPopulationPhenotype() != null && varDrug.getPopulationPhenotypeType() != null
            && "disease".equals(varDrug.getPopulationPhenotypeType().getTerm())) {
          AccessionIdentifier disease = validateAccessionObj(finder, varDrug.getPopulationPhenotype(), ObjectType.DISEASE);
          if (disease == null) {
            return ajaxActionErrors();
          }

          // The finder returns an index hit, so the persistent identifier is loaded from the
          // Hibernate session before it is attached.
          disease = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, disease.getAccessionId());
          varDrug.addRelatedDisease(disease);
          varDrug.setPopulationPhenotype(disease.getName());
        }
      }
      if (m_variantAnnotation instanceof VariantPhenotypeAnnotation) {
        VariantPhenotypeAnnotation varPheno = (VariantPhenotypeAnnotation) m_variantAnnotation;
        if (varPheno.getPopulationPhenotype() != null && varPheno.getPopulationPhenotypeType() != null
            && "disease".equals(varPheno.getPopulationPhenotypeType().getTerm())) {
          AccessionIdentifier disease = validateAccessionObj(finder, varPheno.getPopulationPhenotype(), ObjectType.DISEASE);
          if (disease == null) {
            return ajaxActionErrors();
          }

          disease = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, disease.getAccessionId());
          varPheno.addRelatedDisease(disease);
          varPheno.setPopulationPhenotype(disease.getName());
        }
        // The first phenotype gets the same handling when its category term is "disease", so one
        // annotation can gain two related diseases.
        if (varPheno.getPhenotype1() != null && varPheno.getPhenotypeCat1() != null
            && "disease".equals(varPheno.getPhenotypeCat1().getTerm())) {
          AccessionIdentifier disease = validateAccessionObj(finder, varPheno.getPhenotype1(), ObjectType.DISEASE);
          if (disease == null) {
            return ajaxActionErrors();
          }

          disease = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, disease.getAccessionId());
          varPheno.addRelatedDisease(disease);
          varPheno.setPhenotype1(disease.getName());
        }
      }

      // Drug ids with no matching identifier are skipped without an error.
      if (m_drugIds != null && m_drugIds.size() != 0) {
        for (String id : m_drugIds) {
          AccessionIdentifier accId = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, id);
          if (accId != null) {
            m_variantAnnotation.addRelatedDrug(accId);
          }
        }
      }

      // add gene(s) to variant location.
      VariantLocation location = m_variantAnnotation.getLocation();
      if (location.getType() == VariantLocationType.SNP) {
        // if both tagGene and variantLocGeneIds(s) have values, just provide a error message asking user to reselect appropriate values.
        if (m_varLocGeneIds != null && !m_varLocGeneIds.isEmpty() && m_tagGene != null && !m_tagGene.isEmpty()) {
          addActionError("Please don't select gene while adding tag gene.");
          return ajaxActionErrors();
        }
        // Genes are cleared and rebuilt on each submit: explicit selections first, otherwise the
        // tag gene, which is validated by name and then resolved to an id through the separate
        // finder in findGeneId.
        location.removeAllGenes();
        if (m_varLocGeneIds != null && !m_varLocGeneIds.isEmpty()) {
          for (String id : m_varLocGeneIds) {
            AccessionIdentifier gene = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, id);
            location.addGene(gene);
          }
        } else if (m_tagGene != null && !m_tagGene.isEmpty()) {
          if (validateAccessionObj(finder, m_tagGene, ObjectType.GENE) == null) {
            return ajaxActionErrors();
          }

          AccessionIdentifier gene = (AccessionIdentifier)session.get(DbAccessionIdentifier.class,
              findGeneId(m_tagGene));
          location.addGene(gene);
          location.setTagGene(true);
        }
      } else if (location.getType() == VariantLocationType.HAPLOTYPE) {
        // Uses the haplotypes resolved during validation; any error raised while setting them
        // stops the submit.
        VariantLocationUtils.setHaplotypes(location, m_resolvedHaplotypes);
        if (hasActionErrors()) {
          return ajaxActionErrors();
        }
      }

      // handle knowledge categories
      if (m_category != null) {
        for (String cat : m_category) {
          // Each submitted name is mapped through KnowledgeCategory.lookupByName.
          m_variantAnnotation.addKnowledgeCategory(KnowledgeCategory.lookupByName(cat));
        }
      }

      // Regenerate the Sentence
      m_variantAnnotation.setUserId(getUser().getUserId());
      // The sentence is regenerated only after every field, disease, drug and gene above is final.
      m_variantAnnotation.updateSentence(session);

      // A negative version means the annotation was never persisted; its location is saved first
      // so the annotation saved next refers to a stored location, while edits need no save because
      // the merged object is tracked by the session.
      if (m_variantAnnotation.getVersion() < 0) {
        session.save(m_variantAnnotation.getLocation());
        session.save(m_variantAnnotation);
        sf_logger.debug("saving the new variant data...");
      }
      HibernateUtils.commit(session);

      // this should really be in a big transaction, but, unfortunately, it is not how we do stuff here.
      Literature literature = (Literature)session.load(Literature.class, m_variantAnnotation.getLiteratureId());
      // The literature is marked curated by this user in a second commit, so a failure here leaves
      // the annotation itself already committed.
      if (literature != null) {
        literature.setCuratorId(getUser().getUserId());
        literature.setCurationState(CurationState.CURATED);
        HibernateUtils.commit(session);
      }
      // The saved id is highlighted and the literature id set for the view that follows.
      setVarAnnsHighlightId(m_variantAnnotation.getId());

      setLiteratureId(m_variantAnnotation.getLiteratureId());
      return SUCCESS;
    } catch (StaleObjectStateException ex) {
      // On a version conflict the HTTP session copy is dropped so the next ajaxStart reloads fresh
      // data.
      setSessionAttribute(KEY_SESSION_VARIANT_ANNOTATION, null);
      addActionError("The annotation (" + m_variantAnnotation.getId() + ") has been updated, either by you or someone"
          + " else. Please re-open and retry your edit.");
      return ajaxActionErrors();
    } catch (Exception ex) {
      // Any other failure also drops the stored copy and records the exception.
      setSessionAttribute(KEY_SESSION_VARIANT_ANNOTATION, null);
      addActionError("Error creating/updating variant annotation", null, ex, true);
      return ajaxActionErrors();
    }
  }

  /**
   * When a user approves a variant annotation from the UI.
   * @return redirect to where ever
   */
  public String ajaxApprove() {
    Session liveSession = null;
    try {
      if (m_variantAnnotationId == -1) {
        return ajaxError("Approving variant annotation : m_varAnnId == -1.");
      }

      liveSession = HibernateUtils.getLiveSession();
      Session previewSession = getHibernateSession();

      // The annotation is read from the session returned by getHibernateSession and approved into
      // the live session; ApprovalContext collects approved objects in the sorted set,
      // saveNewObjects persists the new ones, and only the live session is committed here.
      m_variantAnnotation = (BasicVariantAnnotation)previewSession.get(DbBasicVariantAnnotation.class,
          m_variantAnnotationId);
      SortedSet<AccessionObject> approval = Sets.newTreeSet();

      ApprovalContext context = new ApprovalContext(liveSession, previewSession, approval);
      m_variantAnnotation.approve(context);

      context.saveNewObjects();
      HibernateUtils.commit(liveSession);

    } catch (Exception ex) {
      return ajaxError(ex);
    } finally {
      // The live session is closed on every path; the error return skips the view step below.
      HibernateUtils.close(liveSession);
    }
    setLiteratureId(m_variantAnnotation.getLiteratureId());
    return super.execute();
  }

  /**
   * When a user removes a variant annotation from the UI.
   * @return redirect to where ever
   */
  public String ajaxRemove() {
    try {
      if (m_variantAnnotationId != -1) {
        Session hibernateSession = getHibernateSession();
        m_variantAnnotation = (BasicVariantAnnotation)hibernateSession.load(DbBasicVariantAnnotation.class,
            m_variantAnnotationId);

        // Check to see if the variant annotation is referenced by any clinical annotations
        Query query = hibernateSession.createQuery("select ca.id from DbClinicalAnnotation as ca "
            + "join ca.variantAnnotations as va where va.id = ?");
        // Any clinical annotation linking to this variant annotation blocks its removal.
        query.setLong(0, m_variantAnnotationId);
        List rez = query.list();
        if (rez.size() > 0) {
          // do something to let user know that this variant annotation is referenced in clinical annotation(s)
          StringBuilder errBuilder = new StringBuilder();

          for (Object obj : rez) {
            errBuilder.append("<li style=\"list-style-type: none;\">")
                .append("<a href=\"/views/viewClinicalAnnotation.action?clinicalAnnotationId=")
                .append(obj).append("\" target=\"_blank\">")
                .append(obj).append("</a></li>");
          }
          // The heading is built by inserting at the front in reverse order, so ids 5 and 7 give
          // "<p>This variant annotation is referenced in the following clinical annotations:
          // </p><ul>", one linked item per id, then "</ul>"; a single id drops the "s". Nothing is
          // deleted on this path.
          errBuilder.insert(0, ": </p><ul>");
          if (rez.size() > 1) { errBuilder.insert(0, "s"); }
          errBuilder.insert(0, "<p>This variant annotation is referenced in the following clinical annotation");
          errBuilder.append("</ul>");
          setAjaxResult(getText("ajax.err.default") + errBuilder.toString());
          return "ajaxResult";
        }

        // The deletion in the working session is only committed at the end, after the live copy,
        // if there is one, has been deleted and committed in its own session.
        hibernateSession.delete(m_variantAnnotation);

        Session session_live = null;
        try {
          session_live = HibernateUtils.getLiveSession();
          BasicVariantAnnotation varAnn_live = (BasicVariantAnnotation)session_live.get(DbBasicVariantAnnotation.class,
              m_variantAnnotation.getId());
          if (varAnn_live != null) {
            session_live.delete(varAnn_live);
            HibernateUtils.commit(session_live);
          }
        } finally {
          // The live session is closed even when its delete or commit fails; that exception then
          // reaches the outer catch before the working session is committed.
          if (session_live != null) { HibernateUtils.close(session_live); }
        }

        HibernateUtils.commit(hibernateSession);
      } else {
        return ajaxError("removing variant annotation : m_varAnnId == -1.");
      }

      // After removal the superclass rebuilds the view for the literature.
      setLiteratureId(m_variantAnnotation.getLiteratureId());
      return super.execute();
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Lookup the VariantResourceLink information for a given RSID.  If not exactly one record is found, the error
   * is added to the given BasicAction.
   * @return the single record matching
   */
  public static VariantResourceLinks lookupVariantResourceLink(BasicAction action, Session session,
      String rsId) {
    // Exactly one record must match; zero or several give null, with an error added to the action
    // when one is passed.
    Query query = session.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId = ?");
    query.setString(0, rsId);
    List rez = query.list();
    if (rez.size() == 1) {
      return (VariantResourceLinks)rez.get(0);
    }

    if (rez.size() > 1) {
      if (action != null) {
        action.addActionError("Got more than one VariantResourceLink: " + rez.size());
      }
    } else {
      if (action != null) {
        action.addActionError("Invalid RSID: '" + rsId + "'");
      }
    }
    return null;
  }

  /**
   * Returns a SortedSet, processed from allele string in VariantResourceLinks object.
   * @return processed sorted set of alleles.
   */
  public static SortedSet<String> processAlleles(VariantResourceLinks vrl) {
    // Splits the allele string on "/": "-" becomes "del", "+" becomes "ins", repeat alleles keep
    // their text, bare numbers after a repeat get that repeat's unit prefixed, and anything else
    // is uppercased. Example: "-/a/G" gives {A, G, del}, since uppercase letters sort before
    // lowercase; a null link or blank string gives an empty set.
    SortedSet<String> processedAlleles = Sets.newTreeSet();
    Pattern numberPattern = Pattern.compile("^(\\d+)$");
    if (vrl != null) {
      String alleleString = VariantUtils.getAlleles(vrl, true);

      if (alleleString != null && StringUtils.isNotBlank(alleleString)) {
        String[] alleles = alleleString.split("/");
        boolean isRepeat = false;
        String repeatString = null;

        for (String a : alleles) {
          if (a.equals("-")) {
            processedAlleles.add("del");
          } else if (a.equals("+")) {
            processedAlleles.add("ins");
          } else if (SequenceUtils.isVariantDnaSequenceARepeat(a)) {
            // The prefix comes from the first repeat allele only, its text up to and including the
            // first ")"; if "(CA)12" is recognized as a repeat, "(CA)" is kept and a later "14" is
            // stored as "(CA)14".
            if (!isRepeat) {
              int index = a.indexOf(")");
              repeatString = a.substring(0, index + 1).trim();
              isRepeat = true;
            }
            processedAlleles.add(a);
          } else if (isRepeat && numberPattern.matcher(a).matches() && repeatString != null) {
            processedAlleles.add(repeatString + a);
          } else {
            processedAlleles.add(a.toUpperCase(Locale.ENGLISH));
          }
        }
      }
    }
    return processedAlleles;
  }

  /**
   * Calculate all the genotypes from the given set of alleles.  Returns null if alleles is null.
   */
  public static SortedSet<String> calculateGenotypes(SortedSet<String> alleles) {
    // Null alleles give null and a single allele gives an empty set, since no pair exists. Each
    // unordered pair of distinct alleles goes to buildGenotypeSet, e.g. {A, C, G} yields AA, AC,
    // AG, CC, CG, GG.
    SortedSet<String> genotypeSet = null;

    if (alleles != null) {
      Object[] allelesArray = alleles.toArray();
      genotypeSet = Sets.newTreeSet();
      for (int x = 0; x < allelesArray.length - 1; x++) {
        for (int y = x + 1; y < allelesArray.length; y++) {
          buildGenotypeSet(genotypeSet, (String)allelesArray[x], (String)allelesArray[y]);
        }
      }
    }
    return genotypeSet;
  }

  /**
   * Adds both homozygous forms and the heterozygous form of the pair, lower string first. Single
   * letters are written together ("AG") and anything longer uses "/": A and del give "AA", "A/del"
   * and "del/del". The homozygous forms look at each allele's own length; the heterozygous form
   * needs both alleles to be single letters.
   */
  private static void buildGenotypeSet(SortedSet<String> genotypeSet, String a1, String a2) {
    if (a1.length() == 1) { //Nucleotides
      genotypeSet.add(a1 + a1);
    } else {
      genotypeSet.add(a1 + "/" + a1);
    }
    if (a1.compareTo(a2) < 0) {
      if (a1.length() == 1 && a2.length() == 1) {
        genotypeSet.add(a1 + a2);
      } else {
        genotypeSet.add(a1 + "/" + a2);
      }
    } else {
      if (a1.length() == 1 && a2.length() == 1) {
        genotypeSet.add(a2 + a1);
      } else {
        genotypeSet.add(a2 + "/" + a1);
      }
    }
    if (a2.length() == 1) {
      genotypeSet.add(a2 + a2);
    } else {
      genotypeSet.add(a2 + "/" + a2);
    }
  }

  /**
   * Comparisons are the alleles, every genotype, and each pair of distinct genotypes joined by " +
   * " in sorted order. For {A, G}: A, G, AA, AG, GG, "AA + AG", "AA + GG", "AG + GG", eight
   * entries in all. Null or empty alleles give null, which makes any SNP value invalid.
   */
  private SortedSet<String> calculateComparisons(SortedSet<String> alleles) {
    SortedSet<String> comparisons = null;

    if (alleles != null && !alleles.isEmpty()) {
      comparisons = Sets.newTreeSet();
      SortedSet<String> genotypeSet = calculateGenotypes(alleles);
      Object[] genotypeArray = genotypeSet.toArray();

      comparisons.addAll(alleles);
      comparisons.addAll(genotypeSet);
      for (int x = 0; x < genotypeArray.length - 1; x++) {
        for (int y = x + 1; y < genotypeArray.length; y++) {
          comparisons.add(genotypeArray[x] + " + " + genotypeArray[y]);
        }
      }
    }
    return comparisons;
  }

  /**
   * Find the first gene Id with the given name.
   */
  private String findGeneId(String name) throws PgkbException {
    // Opens its own finder rather than reusing the one in submit, and returns the first hit's
    // accession id or null.
    try (LuceneObjectFinder finder = new LuceneObjectFinder()) {
      finder.open();
      SortedSet<LuceneAccessionIdentifier> accIds = finder.getGenes(name);
      if (accIds != null && accIds.size() > 0) {
        return accIds.first().getAccessionId();
      }
    }
    return null;
  }

  /**
   * Copies the shared descriptive fields, then those of the source's data type; the casts rely on
   * the caller having checked that both annotations share that type. Location, user id, literature
   * id and related drugs or diseases are not among the copied fields.
   */
  private void doCopyVariantAnnotation(BasicVariantAnnotation toVarAnn, BasicVariantAnnotation fromVarAnn) {
    toVarAnn.setSecondaryCat(fromVarAnn.getSecondaryCat());
    toVarAnn.setSignificance(fromVarAnn.getSignificance());
    toVarAnn.setDescription(fromVarAnn.getDescription());
    toVarAnn.setKnowledgeCategories(fromVarAnn.getKnowledgeCategories());
    toVarAnn.setAlleleGenotype(fromVarAnn.getAlleleGenotype());
    toVarAnn.setAssociation(fromVarAnn.getAssociation());
    toVarAnn.setPolarity(fromVarAnn.getPolarity());
    toVarAnn.setConnWords1(fromVarAnn.getConnWords1());
    toVarAnn.setDrugsConnWord(fromVarAnn.getDrugsConnWord());
    toVarAnn.setComparison(fromVarAnn.getComparison());

    switch (fromVarAnn.getVariantDataType()) {
      case PHENOTYPE:
        ((VariantPhenotypeAnnotation) toVarAnn).setPhenotype1(((VariantPhenotypeAnnotation) fromVarAnn).getPhenotype1());
        ((VariantPhenotypeAnnotation) toVarAnn).setPhenotypeCat1(((VariantPhenotypeAnnotation) fromVarAnn).getPhenotypeCat1());
        ((VariantPhenotypeAnnotation) toVarAnn).setConnWords2(((VariantPhenotypeAnnotation) fromVarAnn).getConnWords2());
        ((VariantPhenotypeAnnotation) toVarAnn).setPopulationTerm(((VariantPhenotypeAnnotation) fromVarAnn).getPopulationTerm());
        ((VariantPhenotypeAnnotation) toVarAnn).setPopulationPhenotype(((VariantPhenotypeAnnotation) fromVarAnn).getPopulationPhenotype());
        ((VariantPhenotypeAnnotation) toVarAnn).setPopulationPhenotypeType(((VariantPhenotypeAnnotation) fromVarAnn).getPopulationPhenotypeType());
        break;
      case FUNCTIONAL_ASSAY:
        ((VariantFunctionalAssayAnnotation) toVarAnn).setConnWords2(((VariantFunctionalAssayAnnotation) fromVarAnn).getConnWords2());
        ((VariantFunctionalAssayAnnotation) toVarAnn).setAssayType(((VariantFunctionalAssayAnnotation) fromVarAnn).getAssayType());
        ((VariantFunctionalAssayAnnotation) toVarAnn).setGeneSymbol(((VariantFunctionalAssayAnnotation) fromVarAnn).getGeneSymbol());
        ((VariantFunctionalAssayAnnotation) toVarAnn).setCell(((VariantFunctionalAssayAnnotation) fromVarAnn).getCell());
        ((VariantFunctionalAssayAnnotation) toVarAnn).setCellCat(((VariantFunctionalAssayAnnotation) fromVarAnn).getCellCat());
        break;
      case DRUG:
        ((VariantDrugAnnotation) toVarAnn).setPopulationTerm(((VariantDrugAnnotation) fromVarAnn).getPopulationTerm());
        ((VariantDrugAnnotation) toVarAnn).setPopulationPhenotype(((VariantDrugAnnotation) fromVarAnn).getPopulationPhenotype());
        ((VariantDrugAnnotation) toVarAnn).setPopulationPhenotypeType(((VariantDrugAnnotation) fromVarAnn).getPopulationPhenotypeType());
        break;
      default:
        break;
    }
  }

  /**
   * Load VariantResourceLink's gene(s) based on variant rs ids.
   * @return list of sorted set of genes.
   * @throws PgkbException if the RSID or one of its genes is unknown
   */
  private SortedSet<Gene> loadGenesFromVarResLinks(Session session, String rsid) throws PgkbException {
    // Only the first matching record is used. An unknown RSID or gene id throws
    // ResourceNotFoundException rather than adding an action error, so the caller aborts; a link
    // with no gene ids gives an empty set.
    List rez = session.createQuery("from DbVariantResourceLinks vrl where " +
        "vrl.dbSnpId = ?").setString(0, rsid).list();

    if (rez.isEmpty()) {
      throw new ResourceNotFoundException("Unknown RSID: " + rsid);
    }

    VariantResourceLinks varResLink = (VariantResourceLinks) rez.get(0);
    SortedSet<Gene> genes = Sets.newTreeSet();
    if (varResLink.getGeneIds() != null) {
      String[] geneIds = varResLink.getGeneIds().split(VAR_LOC_GENEIDS_DELIMITER);
      for (String id : geneIds) {
        Gene gene = (Gene)session.get(DbGene.class, id);
        if (gene == null) {
          throw new ResourceNotFoundException("Unknown gene: " + id);
        }
        genes.add(gene);
      }
    }
    return genes;
  }

  /**
   * An RSID request parameter decides first; otherwise the current annotation's location type
   * does.
   */
  private boolean isSnpAnnotation() {
    return getRsid() != null
        || (m_variantAnnotation != null && m_variantAnnotation.getLocation() != null
        && m_variantAnnotation.getLocation().getType() == VariantLocationType.SNP);
  }
  
  /**
   * Same rule for haplotypes; callers test isSnpAnnotation first, so an RSID takes precedence.
   */
  private boolean isHapAnnotation() {
    return getHaploGene() != null
        || (m_variantAnnotation != null && m_variantAnnotation.getLocation() != null
        && m_variantAnnotation.getLocation().getType() == VariantLocationType.HAPLOTYPE);
  }
  
  /**
   * Validate allele, genotype, or haplotype.
   */
  private boolean validateAlleleGenotypeHaplotype(String alleleGenotype, String geneId) throws PgkbException {
    // Rebuilds the option sets on every call, then checks membership. SNP values must be in
    // m_comparisons; haplotype values must resolve to records and, unless the option list was cut
    // short, appear in m_haplotypes. Returns false if any action error exists, including ones
    // added before this call.
    if (isSnpAnnotation()) {
      setupAlleleGenotypes();
      if (m_comparisons == null || !m_comparisons.contains(alleleGenotype)) {
        addActionError("The allele/genotype (" + alleleGenotype + ") is not valid. " +
            "Please provide valid name for allele/genotype.");
      }
    } else if (isHapAnnotation()) {
      setupHaplotypes(geneId);
      resolveHaplotypes(alleleGenotype);
      if (!m_haplotypeOptionListTooLong && (m_haplotypes == null || !m_haplotypes.contains(alleleGenotype))) {
        addActionError("The haplotypes (" + alleleGenotype + ") is not valid. " +
            "Please provide valid name for haplotype.");
      }
    }

    return !hasActionErrors();
  }

  /**
   * Set up the geneSymbols, geneIds, alleles, and genotypes fields.
   */
  private void setupAlleleGenotypes() throws PgkbException {
    // Uses the RSID request parameter, otherwise the RSID of a SNP location on the model.
    String rsid = getRsid(); // URL parameter
    if (rsid == null && m_variantAnnotation != null && m_variantAnnotation.getLocation() != null
        && m_variantAnnotation.getLocation().getType() == VariantLocationType.SNP) {
      rsid = m_variantAnnotation.getLocation().getRsId(); // from variant annotation
    }
    
    if (rsid != null) {
      // lookupVariantResourceLink adds an action error when the RSID is unknown or matches several
      // links, and all fields are then left unchanged.
      VariantResourceLinks vrl = AnnotateVariantAction.lookupVariantResourceLink(this, getHibernateSession(), rsid);
      if (vrl != null) {
        if (vrl.getGeneSymbols() != null) {
          m_geneSymbols = Sets.newTreeSet();
          m_geneIds = Sets.newTreeSet();
          // Symbols and ids are parallel ";" lists; the loop follows the id count, so the symbol
          // list needs at least as many entries.
          String[] symbols = vrl.getGeneSymbols().split(";");
          String[] ids = vrl.getGeneIds().split(";");
          for (int x = 0; x < ids.length; x++) {
            m_geneSymbols.add(symbols[x]);
            m_geneIds.add(ids[x]);
          }
        }

        List nameList = getHibernateSession().createQuery("from DbVariantName vn where vn.rsid=?")
            .setParameter(0, vrl.getDbSnpId()).list();
        // Variant names are collected only when some exist; otherwise m_variantNames keeps its
        // previous value.
        if (nameList.size() > 0) {
          m_variantNames = Sets.newTreeSet();
          for (Object result : nameList) {
            m_variantNames.add((DbVariantName)result);
          }
        }

        m_alleles = processAlleles(vrl);
        m_genotypes = calculateGenotypes(m_alleles);
        m_comparisons = calculateComparisons(m_alleles);

        StringBuilder alleleStrBuilder = new StringBuilder(60);
        boolean isFirstOne = true;
        for (String allele : m_alleles) {
          if (!isFirstOne) {
            alleleStrBuilder.append("/");
          } else {
            isFirstOne = false;
          }
          alleleStrBuilder.append(allele);
        }
        m_processedAlleleString = alleleStrBuilder.toString();
      }
    }
  }

  /**
   * Set up the haplotypes field.
   */
  private void setupHaplotypes(String geneId) {
    // Distinct names fill the option list up to the cap; the counter is compared before it is
    // incremented, so 101 names are added and the 102nd sets the too-long flag. When the gene has
    // no names, every haplotype field stays as it was.
    List<String> rez = getHibernateSession().createQuery("select h.name from DbHaplotype h where h.gene.accessionId = ?")
        .setString(0, geneId).list();
    if (rez == null || rez.isEmpty()) {
      return;
    }

    m_haplotypeOptionList = Sets.newTreeSet();
    int counter = 0;
    for (String name : rez) {
      if (counter++ > MAX_SIZE_LIST) {
        m_haplotypeOptionListTooLong = true;
        break;
      }
      m_haplotypeOptionList.add(name);
    }
    m_haplotypes = Sets.newTreeSet();
    m_haplotypes.addAll(m_haplotypeOptionList);
    // Combinations pair each name with itself and every later name in query order, joined with no
    // separator: names *1 and *2 give *1*1, *1*2 and *2*2, added next to the single names. Each
    // pair appears in one order only, so *2*1 is accepted only if the query returned *2 before *1.
    if (!m_haplotypeOptionListTooLong) {
      Object[] hapArray = rez.toArray();
      for (int h1 = 0; h1 < hapArray.length; h1++) {
        for (int h2 = h1; h2 < hapArray.length; h2++) {
          m_haplotypes.add((String)hapArray[h1] + hapArray[h2]);
        }
      }
    }
  }

  /**
   * Resolve haplotypes (i.e. find matching records) or add action errors if they cannot be resolved.
   */
  private void resolveHaplotypes(String hapAlleles) {
    // Null input resolves nothing and leaves m_resolvedHaplotypes as it was.
    if (hapAlleles == null) {
      return;
    }

    Session session = getHibernateSession();

    // In most cases, the haplotype prefix will be the default (the asterisk).  The prefix is only looked up when
    // the given value doesn't start with the current prefix.
    if (!hapAlleles.startsWith(m_haplotypeNamePrefix)) {
      // FindHaplotypesAction.findHaplotypeNamePrefix picks a prefix for the value; null aborts
      // with IllegalArgumentException, which both ajax callers catch as a general exception.
      m_haplotypeNamePrefix = FindHaplotypesAction.findHaplotypeNamePrefix(hapAlleles);
      if (m_haplotypeNamePrefix == null) {
        throw new IllegalArgumentException("Unable to determine haplotype name prefix");
      }
    }

    // The last occurrence of the prefix splits a diplotype: "*1*2" gives index 2 and the names
    // "*1" and "*2". An index of 0, as for "*1", or -1 when the prefix is absent, takes the
    // single-name branch.
    int index = hapAlleles.lastIndexOf(m_haplotypeNamePrefix);
    Haplotype hap;
    m_resolvedHaplotypes = Lists.newArrayList();
    if (index > 0) {
      String hapName1 = hapAlleles.substring(0, index);
      hap = findHaplotypeByName(session, getHaploGeneId(), hapName1);
      if (hap == null) {
        addActionError("Invalid haplotype '" + hapName1 + "'");
      } else {
        m_resolvedHaplotypes.add(hap);
      }

      String hapName2 = hapAlleles.substring(index);
      // For a homozygous value such as "*1*1" the first lookup is reused, so the same record is
      // added twice.
      if (!hapName1.equals(hapName2)) {
        hap = findHaplotypeByName(session, getHaploGeneId(), hapName2);
      }
      if (hap == null) {
        addActionError("Invalid haplotype '" + hapName2 + "'");
      } else {
        m_resolvedHaplotypes.add(hap);
      }
    } else {
      hap = findHaplotypeByName(session, getHaploGeneId(), hapAlleles);
      if (hap == null) {
        addActionError("Invalid haplotype '" + hapAlleles + "'");
      } else {
        m_resolvedHaplotypes.add(hap);
      }

    }
  }

  /**
   * uniqueResult returns null when no haplotype of that gene has the name, and throws if several
   * do.
   */
  private Haplotype findHaplotypeByName(Session session, String geneId, String name) {
    return (Haplotype)session.createQuery("from DbHaplotype h where h.gene.accessionId = ? and h.name = ?")
        .setParameter(0, geneId)
        .setParameter(1, name)
        .uniqueResult();
  }
}
