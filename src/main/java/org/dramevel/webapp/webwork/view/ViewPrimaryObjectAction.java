/*
 * Gathers what an entity page for a gene, drug, disease or haplotype displays and hands it to the
 * view. execute loads datasets, variant phenotypes, data and link annotations and version
 * properties through the Hibernate session. The protected load methods fill the shared
 * m_requestData map and the haplotype and variant-drug collections, and doSetRequestData later
 * copies that map into request attributes. The has-methods only see what earlier loads left
 * behind, so buildTabList reflects only data loaded before it runs, and getInitialTab depends on
 * the list buildTabList builds.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.AlternateNamesAware;
import org.dramevel.api.ConfidenceLevel;
import org.dramevel.api.DataSource;
import org.dramevel.api.Dataset;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.GeneticTest;
import org.dramevel.api.GeneticTestLink;
import org.dramevel.api.Haplotype;
import org.dramevel.api.PgkbProperty;
import org.dramevel.api.PositionDetail;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalRatingAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DatasetUtils;
import org.dramevel.util.PgkbPropertyUtils;
import org.dramevel.util.VariantUtils;
import org.dramevel.util.comparators.ClinicalAnnotationComparator;
import org.dramevel.util.comparators.DosingGuidelineComparator;
import org.dramevel.web.TabType;
import org.dramevel.xwork.DictionaryAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the common actions to taken by all entity pages. Child classes are encouraged to make use of the majority of
 * methods defined in this class (as opposed to defining on their own) if the logic is specific to their domain.
 *
 * @param <T> the object type
 */
public class ViewPrimaryObjectAction<T extends AccessionObject> extends AbstractViewTabbedObjectAction<T> implements DictionaryAware {
  /**
   * Standard Logging Facility.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(ViewPrimaryObjectAction.class);

  /**
   * Keys under which loaded data sits in m_requestData until doSetRequestData exposes it; the
   * PKEY_CONNECTED_* keys and the two has-keys are instead written straight to request attributes
   * by loadConnections.
   */
  public static final String PKEY_ALTERNATE_NAMES = "pkAltNames";
  public static final String PKEY_PGKB_SUMMARY = "pkPgkbSummary";
  public static final String PKEY_PGKB_SUMMARY_MORE = "pkPgkbSummaryMore";
  public static final String PKEY_CLINICAL_ANNOTATIONS = "pkClinAnns";
  public static final String PKEY_HAS_TOP_CLINANNS = "pkHasTopClinAnns";
  public static final String PKEY_CLIN_ANN_LOCATIONS = "pkClinAnnLocations";
  public static final String PKEY_CLIN_ANN_NEEDS_APPROVAL = "pkClinAnnNeedsApproval";
  public static final String PKEY_LINK_ANNOTATIONS = "pkLinkAnns";
  public static final String PKEY_GENETIC_TESTS = "pkGeneticTests";
  public static final String PKEY_CURATED_PATHWAYS = "pkCuratedPathways";
  public static final String PKEY_EXTERNAL_PATHWAYS = "pkExternalPathways";
  public static final String PKEY_AUTOMATED_LITERATURE = "pkAutomatedLit";
  public static final String PKEY_DOWNLOAD = "pkDownload";
  public static final String PKEY_LINKOUTS = "pkLinkOuts";
  public static final String PKEY_GENOMIC_VARIANTS = "pkGenomicVariants";
  public static final String PKEY_VIP_VARIANTS = "pkVipVariants";
  public static final String PKEY_VARIANT_LOCATIONS = "pkVariantLocations";
  public static final String PKEY_VARIANT_NAMES = "pkVariantNames";
  public static final String PKEY_VARIANT_DRUGS = "pkVariantDrugs";
  public static final String PKEY_GENOME_BUILD = "pkGenomeBuild";
  public static final String PKEY_DBSNP_VERSION = "pkDbsnpVersion";
  public static final String PKEY_DOSING_GUIDELINES = "pkDosingGuidelines";
  public static final String PKEY_DRUG_LABELS = "pkDrugLabels";
  public static final String PKEY_CONNECTED_GENES = "connectedGenes";
  public static final String PKEY_CONNECTED_DISEASES = "connectedDiseases";
  public static final String PKEY_CONNECTED_DRUGS = "connectedDrugs";
  public static final String PKEY_CONNECTED_DRUGCLASSES = "connectedDrugClasses";
  public static final String PKEY_CONNECTED_LITERATURE = "connectedLiterature";
  public static final String PKEY_HAS_CONNECTIONS = "hasConnections";
  public static final String PKEY_HAS_LITERATURE = "hasLiterature";
  public static final String PKEY_PGXRESEARCH_HAP_VA = "pgxResearchHapVas";
  public static final String PKEY_PGXRESEARCH_HAP_CA = "pgxResearchHapCas";
  public static final String PKEY_PGXRESEARCH_HAP_VIP = "pgxResearchHapVips";
  public static final String PKEY_PGXRESEARCH_HAP = "pgxResearchHaps";
  public static final String PKEY_HAPLOTYPE_DRUGS = "pgxHaplotypeDrugs";
  /**
   * Level-of-evidence terms treated as top level. loadClinicalAnnotations matches the whole term
   * exactly, so "1A" counts while "2A" or "1a" does not.
   */
  protected static final Set<String> TOP_LEVEL_CLINANNS = Sets.newHashSet("1A", "1B");

  /**
   * Both dataset sets start empty and are replaced only by execute for non-haplotype objects, so
   * for haplotypes getHasDatasets stays false.
   */
  private SortedSet<Dataset> m_phenotypeDatasets = Sets.newTreeSet();
  private SortedSet<Dataset> m_datasets = Sets.newTreeSet();
  /**
   * Sorted by the variant phenotype's natural order; a value is null when no gene span covers the
   * phenotype's first position.
   */
  private SortedMap<VariantPhenotype, SortedSet<AccessionIdentifier>> m_variantPhenotypeMap = Maps.newTreeMap();
  private List<TabType> m_tabList = Lists.newArrayList();
  private Map<DataAnnotationType, SortedSet<DataAnnotation>> m_dataAnnotations = Maps.newHashMap();
  private Map<LinkAnnotationType, SortedSet<LinkAnnotation>> m_linkAnnotations = Maps.newHashMap();
  /**
   * Variant fingerprint to related drug identifiers. A HashMultimap keeps one copy of each pair,
   * so a drug reached through both a clinical and a basic variant annotation appears once per
   * fingerprint.
   */
  private Multimap<String, AccessionIdentifier> m_variantDrugMap = HashMultimap.create();
  /**
   * Staging area for view data; entries reach the request only when doSetRequestData runs, so
   * loads must finish before that call.
   */
  protected Map<String, Object> m_requestData = Maps.newHashMap();
  /**
   * Filled by loadClinicalAnnotations and loadGenomicVariation; execute stores these very
   * instances in m_requestData, so haplotypes added by loads that run after execute still appear
   * in the view.
   */
  protected SortedSet<Haplotype> m_connectedHaplotypes = Sets.newTreeSet();
  /**
   * TreeMultimap sorts haplotypes and their drug identifiers and drops repeated haplotype-drug
   * pairs.
   */
  protected Multimap<Haplotype, AccessionIdentifier> m_haplotypeDrugMap = TreeMultimap.create();
  private boolean m_hasHaplotypes = false;
  private boolean m_hasVip = false;

  public Multimap getVariantDrugMap() {
    return m_variantDrugMap;
  }

  public boolean getHasHaplotypes() {
    return m_hasHaplotypes;
  }


  /**
   * Only way to raise the haplotype flag that buildTabList reads to decide on the HAPLOTYPES tab;
   * this class itself never calls it.
   */
  protected void setHasHaploytpes(boolean hasHaploytpes) {
    m_hasHaplotypes = hasHaploytpes;
  }

  public boolean getHasVip() {
    return m_hasVip;
  }

  /**
   * Called only from hasVip, which records its own result here for getHasVip.
   */
  private void setHasVip(boolean hasVip) {
    m_hasVip = hasVip;
  }

  /**
   * True when either the phenotype datasets or the general datasets are non-empty.
   */
  public boolean getHasDatasets() {
    return !(m_phenotypeDatasets.isEmpty() && m_datasets.isEmpty());
  }

  public SortedSet<Dataset> getDatasets() {
    return m_datasets;
  }

  public boolean getHasDrugInteractions() {
    return hasLinkAnnotations(LinkAnnotationType.DRUG_DRUG_INTERACTION);
  }

  public boolean getHasTargets() {
    return hasLinkAnnotations(LinkAnnotationType.DRUG_TARGET);
  }

  /**
   * False when the map, the entry for the type, or its set is empty or absent, so callers never
   * see a null.
   */
  private boolean hasLinkAnnotations(LinkAnnotationType type) {
    return ((m_linkAnnotations != null) && (m_linkAnnotations.get(type) != null)) && m_linkAnnotations.get(type).size() > 0;
  }

  public boolean getHasVariantPhenotypes() {
    return !m_variantPhenotypeMap.isEmpty();
  }

  public Set<VariantPhenotype> getVariantPhenotypes() {
    return m_variantPhenotypeMap.keySet();
  }

  /**
   * Returns null both for a phenotype not in the map and for one whose first position fell inside
   * no gene.
   */
  public Set<AccessionIdentifier> getVarPhenoGenes(VariantPhenotype vp) {
    return m_variantPhenotypeMap.get(vp);
  }

  public List<TabType> getTabList() {
    return m_tabList;
  }

  /**
   * Builds the name of the top-level tab to open, "tab" plus its index in m_tabList, and as a side
   * effect chooses the subtab. For a subtab such as LABELS the index of its parent is used.
   */
  public String getInitialTab() {
    StringBuilder sb = new StringBuilder();
    sb.append("tab");
    int idx = 0;

    // With no tab type the index stays 0; a tab that is not in m_tabList gives indexOf -1,
    // producing "tab-1".
    if (getTabType() != null && getTabType().getParent() == null) {
      idx = m_tabList.indexOf(getTabType());
    } else if (getTabType() != null && getTabType().getParent() != null) {
      idx = m_tabList.indexOf(getTabType().getParent());
    }
    sb.append(idx);

    if (getTabType() != null) {
      // The listed subtabs select themselves. CLINICAL_PGX derives a subtab from the loaded
      // content, RELATED opens on related genes, and any other tab sets no subtab.
      switch (getTabType()) {
        case GUIDELINES:
        case LABELS:
        case CLINICAL_ANNS:
        case GENE_TESTS:
        case RELATED_DRUGS:
        case RELATED_GENES:
        case RELATED_DISEASES:
          setRequestAttribute("currentSubtab", getTabType().getId());
          break;
        default:
          // Traced through getClinpgxSubtabFromContent: with tab CLINICAL_PGX none of its
          // conditions hold, since each content test needs a null tab, so the subtab here is
          // always GUIDELINES.
          if (getTabType() == TabType.CLINICAL_PGX) {
            setRequestAttribute("currentSubtab", getClinpgxSubtabFromContent().getId());
          } else if (getTabType() == TabType.RELATED) {
            setRequestAttribute("currentSubtab", TabType.RELATED_GENES.getId());
          }
      }
    } else {
      // No tab requested: the subtab is the first clinical section that has content.
      setRequestAttribute("currentSubtab", getClinpgxSubtabFromContent().getId());
    }
    return sb.toString();
  }

  /**
   * Rebuilds the tab list in display order from data loaded earlier. Example: a drug with
   * properties and pathways, no genetics, connections or literature, outside edit mode, gives
   * CLINICAL_PGX, OVERVIEW, PROPERTIES, PATHWAYS, XREFS, and a request for PATHWAYS yields initial
   * tab "tab3".
   */
  List<TabType> buildTabList(boolean hasDrugProperties) {
    m_tabList = Lists.newArrayList();

    try {
      AccessionObject accObj = getObject();

      if (accObj.getObjectType() == ObjectType.GENE || accObj.getObjectType() == ObjectType.DRUG) {
        m_tabList.add(TabType.CLINICAL_PGX);
      }
      // hasGeneticsData reads variant locations collected by addRelatedVariantLocation, so the
      // clinical annotation and genomic variation loads must precede this call.
      if (hasGeneticsData() || ((getHasVariantPhenotypes() && accObj.getObjectType() == ObjectType.DISEASE))) {
        m_tabList.add(TabType.GENETICS);
      }
      m_tabList.add(TabType.OVERVIEW);

      if (accObj.getObjectType() == ObjectType.GENE) {
        // hasVip runs a query and also stores the flag that getHasVip reports.
        if (accObj.getObjectType() == ObjectType.GENE && hasVip(accObj)) {
          m_tabList.add(TabType.VIP);
        }
        if (getHasHaplotypes()) {
          m_tabList.add(TabType.HAPLOTYPES);
        }
      } else if (hasDrugProperties) {
        // show a properties tab if the object has properties
        m_tabList.add(TabType.PROPERTIES);
      }

      if (hasPathways()) {
        m_tabList.add(TabType.PATHWAYS);
      }

      // Edit mode always shows RELATED so connections can be added; otherwise it needs connections
      // that loadConnections placed in request attributes.
      if (hasConnections() || isEditMode()) {
        m_tabList.add(TabType.RELATED);
      }

      if (hasLiterature()) {
        m_tabList.add(TabType.PUBLICATIONS);
      }
    } catch (ResourceNotFoundException ex) {
      // ignore, the remaining tabs are still added
    }

    // XREFS is always present and always last, even when the object lookup failed.
    m_tabList.add(TabType.XREFS);
    setRequestAttribute("initialTab", getInitialTab());
    return m_tabList;
  }

  @Override
  public String execute() throws ResourceNotFoundException {
    AccessionObject accObj = getObject();
    try {
      Session session = getHibernateSession();

      // Haplotype pages get no datasets or variant phenotypes; their dataset sets stay empty.
      if (accObj.getObjectType() != ObjectType.HAPLOTYPE) {
        m_phenotypeDatasets = DatasetUtils.lookupPhenotypeDatasets(session, accObj);
        setRequestAttribute("phenotypeDatasets", m_phenotypeDatasets);

        m_datasets = DatasetUtils.lookupDatasets(session, accObj);
        setRequestAttribute("datasets", m_datasets);

        // Genes and drugs are excluded here, so only disease and other non-haplotype objects load
        // variant phenotypes from execute.
        if (getObject().getObjectType() != ObjectType.DRUG && getObject().getObjectType() != ObjectType.GENE) {
          loadVariantPhenotypes(getObject());
        }
      }

      // load data annotations using the session we know we're going to need later
      List<DataAnnotation> data = session
          .createQuery("select da from DbDataAnnotation da join da.targets t where t.accessionId=? and da.valid=? and da.type not in (?,?) order by da.curated desc")
          .setString(0, getObject().getAccessionId()).setBoolean(1, true).setParameter(2, DataAnnotationType.DOSING_GUIDELINE)
          .setParameter(3, DataAnnotationType.DRUG_LABEL).list();
      // Only valid annotations targeting this object are read, without dosing guidelines and drug
      // labels, which loadDosingGuidelines and loadDrugLabels fetch separately. They are grouped
      // by type into TreeSets, so the order within a type follows the annotations' natural
      // ordering rather than the query's order by, and annotations that compare equal collapse
      // into one.
      for (DataAnnotation dataAnn : data) {
        SortedSet<DataAnnotation> annotationList;
        if (m_dataAnnotations.get(dataAnn.getType()) == null) {
          annotationList = Sets.newTreeSet();
          m_dataAnnotations.put(dataAnn.getType(), annotationList);
        } else {
          annotationList = m_dataAnnotations.get(dataAnn.getType());
        }
        annotationList.add(dataAnn);
      }
      // The map instance is exposed, and getDataAnnotations returns the same one.
      setRequestAttribute("dataAnnotations", m_dataAnnotations);

      // load link annotations using the session we know we're going to need later
      List<LinkAnnotation> links = session
          .createQuery(
              "select la from DbLinkAnnotation la where la.object1.accessionId=? and la.valid=? order by la.curated desc, la.object2.name")
          .setString(0, getObject().getAccessionId()).setBoolean(1, true).list();
      // Same grouping as for data annotations, here by link type for links whose first object is
      // this one; hasLinkAnnotations and its getters read these sets.
      for (LinkAnnotation linkAnn : links) {
        SortedSet<LinkAnnotation> annotationList;
        if (m_linkAnnotations.get(linkAnn.getType()) == null) {
          annotationList = Sets.newTreeSet();
          m_linkAnnotations.put(linkAnn.getType(), annotationList);
        } else {
          annotationList = m_linkAnnotations.get(linkAnn.getType());
        }
        annotationList.add(linkAnn);
      }
      // A later second call of execute would add to the existing sets, because m_dataAnnotations
      // and m_linkAnnotations are never cleared.
      setRequestAttribute("linkAnnotations", m_linkAnnotations);

      // set the version data
      PgkbProperty prop = PgkbPropertyUtils.getProperty(getHibernateSession(), "gpVersion");
      // Genome build and dbSNP version go through m_requestData, so they appear only after
      // doSetRequestData.
      addData(PKEY_GENOME_BUILD, prop.getValue());
      prop = PgkbPropertyUtils.getProperty(getHibernateSession(), "dbSnpVersion");
      addData(PKEY_DBSNP_VERSION, prop.getValue());

      // Only invalid alternate names are left out; see makeAltNameMap.
      if (accObj instanceof AlternateNamesAware) {
        addData(PKEY_ALTERNATE_NAMES, makeAltNameMap((AlternateNamesAware) getObject()));
      }

      // Stored by reference, so haplotypes and drugs added to these collections by later loads
      // still reach the view.
      addData(PKEY_PGXRESEARCH_HAP, m_connectedHaplotypes);
      addData(PKEY_HAPLOTYPE_DRUGS, m_haplotypeDrugMap);
      setRequestAttribute("previousQuery", this.getPreviousQuery());
    } catch (Exception ex) {
      addActionError(ex);
      return ERROR;
    }
    return SUCCESS;
  }

  /**
   * True only when addRelatedVariantLocation has recorded at least one location; returns false
   * before any load runs.
   */
  public boolean hasGeneticsData() {
    return getRequestData().get(PKEY_VARIANT_LOCATIONS) != null && !((Map) getRequestData()
        .get(PKEY_VARIANT_LOCATIONS)).isEmpty();
  }

  public boolean getHasDataAnnotations() {
    return !m_dataAnnotations.isEmpty();
  }

  public Map<DataAnnotationType, SortedSet<DataAnnotation>> getDataAnnotations() {
    return m_dataAnnotations;
  }

  public boolean getHasLinkAnnotations() {
    return !m_linkAnnotations.isEmpty();
  }

  public Map<LinkAnnotationType, SortedSet<LinkAnnotation>> getLinkAnnotations() {
    return m_linkAnnotations;
  }

  public Map<String, Object> getRequestData() {
    return m_requestData;
  }

  /**
   * A second call with the same key replaces the earlier value.
   */
  public void addData(String key, Object data) {
    m_requestData.put(key, data);
  }

  /**
   * Copies every staged entry to a request attribute under the same key; must run after all load
   * methods, because later additions are not copied.
   */
  protected void doSetRequestData() {
    for (Object obj : getRequestData().keySet()) {
      if (obj instanceof String) {
        String key = (String) obj;
        setRequestAttribute(key, getRequestData().get(key));
      }
    }
  }

  /**
   * Builds an HQL query for clinical annotations tied to this object by level of evidence. With
   * isMinimum, levels from the given one up to 4 match. lookupOnly selects the constant 1 for
   * existence checks instead of the annotation. Returns null if the object cannot be loaded.
   */
  private Query buildClinicalAnnotationQuery(int level, boolean isMinimum, boolean lookupOnly) {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return null;
    }

    StringBuilder hqlBuilder = new StringBuilder();
    if (lookupOnly) {
      hqlBuilder.append("select 1 ");
    } else {
      hqlBuilder.append("select cAnn ");
    }

    hqlBuilder.append("from DbClinicalAnnotation cAnn ");
    switch (obj.getObjectType()) {
      case GENE:
      case DRUG:
      case DISEASE:
        // The association name is built from the type's short name, "related" + short name + "s",
        // so that name must match a mapped collection on the annotation.
        hqlBuilder.append("join cAnn.related").append(obj.getObjectType().getShortName()).append("s");
        break;

      case HAPLOTYPE:
        hqlBuilder.append("join cAnn.location.haplotypes");
        break;

      default:
        // Any type other than gene, drug, disease or haplotype throws IllegalArgumentException.
        throw new IllegalArgumentException("Unsupported type: " + obj.getObjectType().getShortName());
    }

    // Matching is by term prefix. Example: level 2 with isMinimum gives "like '2%' or like '3%' or
    // like '4%'", which catches 2A and 2B; level 4 adds no extra terms.
    hqlBuilder.append(" obj where (cAnn.levelOfEvidence.term like '").append(level).append("%' ");
    if (isMinimum) {
      for (int x = level + 1; x <= 4; x++) {
        hqlBuilder.append(" or cAnn.levelOfEvidence.term like '").append(x).append("%' ");
      }
    }
    hqlBuilder.append(") and obj.accessionId = :objId");

    return getHibernateSession().createQuery(hqlBuilder.toString()).setString("objId", obj.getAccessionId());
  }

  /**
   * Same level filter as buildClinicalAnnotationQuery, but reaches genes through the annotation's
   * location rather than its related genes. Returns null for non-gene objects or if the object
   * cannot be loaded.
   */
  protected Query buildClinicalAnnotationGeneQuery(int level, boolean isMinimum, boolean lookupOnly) {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return null;
    }

    if (obj.getObjectType() != ObjectType.GENE) {
      return null;
    }

    StringBuilder hqlBuilder = new StringBuilder();
    if (lookupOnly) {
      hqlBuilder.append("select 1 ");
    } else {
      hqlBuilder.append("select cAnn ");
    }

    hqlBuilder.append("from DbClinicalAnnotation cAnn join cAnn.location.genes g ");
    hqlBuilder.append("where (cAnn.levelOfEvidence.term like '").append(level).append("%' ");
    if (isMinimum) {
      for (int x = level + 1; x <= 4; x++) {
        hqlBuilder.append(" or cAnn.levelOfEvidence.term like '").append(x).append("%' ");
      }
    }
    hqlBuilder.append(") and g.accessionId = :geneId");

    return getHibernateSession().createQuery(hqlBuilder.toString()).setString("geneId", obj.getAccessionId());
  }

  /**
   * Annotations whose location carries haplotypes belonging to this gene, with no level filter.
   * Returns null for non-genes or if the object cannot be loaded.
   */
  protected Query buildClinicalAnnotationHapQuery() {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return null;
    }

    if (obj.getObjectType() != ObjectType.GENE) {
      return null;
    }

    return getHibernateSession().createQuery("select cAnn from DbClinicalAnnotation cAnn join cAnn.location.haplotypes h where h.gene.id=?")
        .setString(0, obj.getAccessionId());
  }

  /**
   * Builds a query over valid data annotations targeting this object. A null type or source drops
   * that filter, and lookupOnly selects only ids for existence checks.
   */
  private Query buildDataAnnotationQuery(DataAnnotationType type, @Nullable DataSource source, boolean lookupOnly) {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return null;
    }

    StringBuilder hqlBuilder = new StringBuilder().append("select dAnn");
    if (lookupOnly) {
      hqlBuilder.append(".id");
    }
    hqlBuilder.append(" from DbDataAnnotation dAnn join dAnn.targets obj");
    if (source != null) {
      hqlBuilder.append(" join dAnn.sources s");
    }
    // Positional parameters are collected alongside the clauses so indices line up. Example: type
    // DRUG_LABEL with no source binds accession id at 0, true at 1 and the type at 2.
    hqlBuilder.append(" where obj.accessionId = ? and dAnn.valid = ?");

    List<Object> args = Lists.newArrayList();
    args.add(obj.getAccessionId());
    args.add(Boolean.TRUE);
    if (type != null) {
      hqlBuilder.append(" and dAnn.type = ?");
      args.add(type);
    }
    if (source != null) {
      hqlBuilder.append(" and s = ?");
      args.add(source);
    }

    Query query = getHibernateSession().createQuery(hqlBuilder.toString());
    // Parameters are bound in the order the clauses were appended; reordering the clauses without
    // the arguments would mismatch them.
    for (int x = 0; x < args.size(); x++) {
      query.setParameter(x, args.get(x));
    }

    return query;
  }

  /**
   * Fetches the full annotations; a null type returns all types, and a null source ignores the
   * source.
   */
  protected List<DataAnnotation> lookupDataAnnotations(DataAnnotationType type, @Nullable DataSource source) {
    return buildDataAnnotationQuery(type, source, false).list();
  }

  /**
   * Maps each guideline to its HTML text, ordered by DosingGuidelineComparator. The entry is
   * stored only if at least one exists, so a missing key means no guidelines.
   */
  protected void loadDosingGuidelines() {
    List<DataAnnotation> guidelines = lookupDataAnnotations(DataAnnotationType.DOSING_GUIDELINE, null);

    SortedMap<DataAnnotation, String> guideLineMap = Maps.newTreeMap(new DosingGuidelineComparator());
    for (DataAnnotation ann : guidelines) {
      guideLineMap.put(ann, ann.getTextHtml());
    }
    if (!guideLineMap.isEmpty()) {
      addData(PKEY_DOSING_GUIDELINES, guideLineMap);
    }
  }

  /**
   * Same as loadDosingGuidelines but for drug labels, ordered by the labels' natural ordering.
   */
  protected void loadDrugLabels() {
    List<DataAnnotation> labels = lookupDataAnnotations(DataAnnotationType.DRUG_LABEL, null);

    SortedMap<DataAnnotation, String> labelMap = Maps.newTreeMap();
    for (DataAnnotation ann : labels) {
      labelMap.put(ann, ann.getTextHtml());
    }
    if (!labelMap.isEmpty()) {
      addData(PKEY_DRUG_LABELS, labelMap);
    }
  }

  /**
   * Existence check that stops after the first id instead of loading every annotation.
   */
  protected boolean hasDataAnnotations(DataAnnotationType type, DataSource source) {
    return buildDataAnnotationQuery(type, source, true).iterate().hasNext();
  }

  /**
   * Collects clinical annotations reached directly, through gene locations and through haplotypes.
   * With level1Only false all levels 1 to 4 are taken. Each non-empty result records locations,
   * drugs, haplotypes and one chosen rating per annotation under the PKEY_CLIN_ANN* keys.
   */
  protected void loadClinicalAnnotations(boolean level1Only) {
    boolean hasTopLevel = false;
    // Also stores the genetic tests for genes and drugs in m_requestData as a side effect.
    Multimap<VariantLocation, GeneticTest> geneticTestLocations = loadGeneticTests();
    Set<String> normalizedTestLocations = Sets.newHashSet();
    if (geneticTestLocations != null) {
      for (VariantLocation loc : geneticTestLocations.keySet()) {
        normalizedTestLocations.addAll(VariantUtils.getLocationIdentifiers(loc));
      }
    }

    // The three queries can return the same annotation; the HashSet keeps one copy of each.
    Set<ClinicalAnnotation> rez = Sets.newHashSet();
    rez.addAll(buildClinicalAnnotationQuery(1, !level1Only, false).list());
    Query geneQuery = buildClinicalAnnotationGeneQuery(1, !level1Only, false);
    if (geneQuery != null) {
      rez.addAll(geneQuery.list());
    }
    Query hapQuery = buildClinicalAnnotationHapQuery();
    if (hapQuery != null) {
      rez.addAll(hapQuery.list());
    }

    // With no annotations nothing is stored, so the clinical annotation keys are absent rather
    // than empty.
    if (rez.size() > 0) {
      Query ratingQuery = getHibernateSession().createQuery("from DbClinicalRatingAnnotation r where r.clinicalAnnotation = ?");
      Set<String> clinAnnLocations = Sets.newHashSet();
      // using TreeMap to sort the keys (CAs) by level of evidence
      SortedMap<ClinicalAnnotation, Object[]> clinicalAnnotationMap = Maps.newTreeMap(ClinicalAnnotationComparator.getLevelOfEvidenceComparator());
      Set<String> hapIdsWithClinAnns = Sets.newHashSet();
      // Annotations are keyed by the level-of-evidence comparator; two annotations it treats as
      // equal would share one entry.
      for (ClinicalAnnotation cAnn : rez) {
        // if level of evidence is not of value 1A or 1B then the clinical annotation is more than basic
        if ((cAnn.getLevelOfEvidence() != null) && (!TOP_LEVEL_CLINANNS.contains(cAnn.getLevelOfEvidence().getTerm()))) {
          // Sets "pkClinAnns_more" to true when any annotation has a level outside 1A and 1B.
          // Example: levels 1A and 2B set both this flag and hasTopLevel.
          addData(PKEY_CLINICAL_ANNOTATIONS + "_more", true);
        }
        if (cAnn.getLevelOfEvidence() != null && TOP_LEVEL_CLINANNS.contains(cAnn.getLevelOfEvidence().getTerm())) {
          hasTopLevel = true;
        }

        // Non-haplotype locations, or haplotype locations without a haplotype set, are treated as
        // variants keyed by fingerprint; otherwise each haplotype is recorded with the
        // annotation's drugs.
        if (cAnn.getLocation().getType() != VariantLocationType.HAPLOTYPE || (cAnn.getLocation().getHaplotypes() == null)) {
          m_variantDrugMap.putAll(cAnn.getLocation().getFingerprint(), cAnn.getRelatedDrugs());
          clinAnnLocations.add(cAnn.getLocation().getFingerprint());
          addRelatedVariantLocation(cAnn.getLocation());
        } else {
          for (Haplotype hap : cAnn.getLocation().getHaplotypes()) {
            m_connectedHaplotypes.add(hap);
            m_haplotypeDrugMap.putAll(hap, cAnn.getRelatedDrugs());
            hapIdsWithClinAnns.add(hap.getAccessionId());
          }
        }


        // Only slot 0, the chosen rating, is filled here. The array is put into the map before
        // filling, and the map holds that same array, so later writes still show.
        Object[] data = new Object[3];
        // load the ratings data
        clinicalAnnotationMap.put(cAnn, data);

        // The rating query is prepared once and re-bound to each annotation in turn.
        List ratings = ratingQuery.setParameter(0, cAnn).list();
        if (ratings.size() > 0) {
          // try to grab the rating of the chief curator
          if (ratings.size() > 1) {
            // With several ratings, the one with the fixed curator user id is used; if that id
            // rated more than once, the last match in the list wins.
            for (Object r : ratings) {
              ClinicalRatingAnnotation rating = (ClinicalRatingAnnotation) r;
              if (rating.getUserId().equals("chiefcurator")) {
                data[0] = rating;
              }
            }
          }
          // if we haven't found the chief curator's rating then just use the latest one
          if (data[0] == null) {
            // Falls back to the last rating in the returned list, which is also the only one when
            // there is a single rating.
            data[0] = ratings.get(ratings.size() - 1);
          }
        }
      }
      // determine which clinical annotations need approval - only in edit mode
      Map<ClinicalAnnotation, Boolean> needsApproval;
      // Outside edit mode an empty map is stored, so the view still finds the key.
      if (isEditMode()) {
        needsApproval = ViewClinicalAnnotationAction.buildApprovalMap(rez);
      } else {
        needsApproval = Maps.newHashMap();
      }
      addData(PKEY_CLIN_ANN_NEEDS_APPROVAL, needsApproval);
      addData(PKEY_CLIN_ANN_LOCATIONS, clinAnnLocations);
      addData(PKEY_CLINICAL_ANNOTATIONS, clinicalAnnotationMap);
      addData(PKEY_HAS_TOP_CLINANNS, hasTopLevel);
      addData(PKEY_PGXRESEARCH_HAP_CA, hapIdsWithClinAnns);
    }
  }

  /**
   * Builds a query for genetic tests and their links: for drugs through the links' related drugs,
   * for genes through the link's gene. Returns null for other types or when the object cannot be
   * loaded.
   */
  private Query buildGeneticTestQuery(boolean lookupOnly) {
    Query testQuery = null;
    try {
      ObjectType type = getObject().getObjectType();
      if (type == ObjectType.DRUG || type == ObjectType.GENE) {
        String hql = "select";
        if (lookupOnly) {
          hql += " 1";
        } else {
          hql += " gt, l";
        }
        hql += " from DbGeneticTest gt join gt.links l ";
        if (type == ObjectType.DRUG) {
          hql += "join l.relatedDrugs d where d.accessionId = ?";
        } else {
          // otherwise we want all the tests that mention this gene
          hql += "where l.gene.accessionId = ?";
        }
        testQuery = getHibernateSession().createQuery(hql).setParameter(0, getObject().getAccessionId());
      }
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Couldn't load object for genetic test query", ex);
    }
    return testQuery;
  }

  /**
   * Stores tests with their links under PKEY_GENETIC_TESTS and returns each linked variant
   * location mapped to its tests. Returns null for other types, when no rows come back, or if the
   * object cannot be loaded.
   */
  private Multimap<VariantLocation, GeneticTest> loadGeneticTests() {
    try {
      ObjectType type = getObject().getObjectType();
      if (type == ObjectType.DRUG || type == ObjectType.GENE) {
        List rez = buildGeneticTestQuery(false).list();
        if (rez.size() > 0) {
          Multimap<GeneticTest, GeneticTestLink> geneticTests = TreeMultimap.create();
          Multimap<VariantLocation, GeneticTest> locationMap = HashMultimap.create();
          for (Object obj : rez) {
            // Each row pairs a test with one of its links, so a test with three links arrives
            // three times and gathers three links in the TreeMultimap.
            Object[] data = (Object[]) obj;
            GeneticTest test = (GeneticTest) data[0];
            GeneticTestLink link = (GeneticTestLink) data[1];
            geneticTests.put(test, link);
            for (VariantLocation loc : link.getLocations()) {
              locationMap.put(loc, test);
            }
          }
          addData(PKEY_GENETIC_TESTS, geneticTests);

          return locationMap;
        }
      } else {
        sf_logger.warn("Genetic tests can only be loaded for genes and drugs");
      }
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Couldn't load object for genetic tests", ex);
    }
    return null;
  }

  /**
   * Reads pathways joined to the object directly, then pathways joined through its related
   * objects. External ones map to their path, curated ones to their short description, and each
   * map is stored only when non-empty.
   */
  protected void loadPathways() {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return;
    }

    SortedMap<AccessionIdentifier, String> curatedPathwayMap = Maps.newTreeMap();
    SortedMap<AccessionIdentifier, String> externalPathwayMap = Maps.newTreeMap();

    StringBuilder hqlBuilder = new StringBuilder()
        .append("select accId, p.shortDescription, p.external, p.path from DbPathway p join p.").append(obj.getObjectType().getCamelCaseName())
        .append("s obj, ").append("DbAccessionIdentifier accId where obj.accessionId = ? and p.accessionId = accId.accessionId");
    // find pathways associated with this object
    List rez = getHibernateSession().createQuery(hqlBuilder.toString()).setString(0, obj.getAccessionId()).list();
    // Row columns are identifier, short description, external flag and path; the flag decides
    // which map gets the row.
    if (rez.size() > 0) {
      for (Object result : rez) {
        Object[] data = (Object[]) result;
        if (data[2] == Boolean.TRUE) {
          externalPathwayMap.put((AccessionIdentifier) data[0], (String) data[3]);
        } else {
          curatedPathwayMap.put((AccessionIdentifier) data[0], (String) data[1]);
        }
      }
    }

    // find pathways associated with objects related to this object
    hqlBuilder.delete(0, hqlBuilder.length());
    // The second query builds its association from the display name, not the camel-case name used
    // above; a pathway found by both queries keeps the value from this later put.
    hqlBuilder.append("select accId, p.shortDescription, p.external, p.path from DbPathway p join p.related").append(obj.getObjectType().getDisplayName())
        .append("s obj, ").append("DbAccessionIdentifier accId where obj.accessionId = ? and p.accessionId = accId.accessionId");
    rez = getHibernateSession().createQuery(hqlBuilder.toString()).setString(0, obj.getAccessionId()).list();
    if (rez.size() > 0) {
      for (Object result : rez) {
        Object[] data = (Object[]) result;
        if (data[2] == Boolean.TRUE) {
          externalPathwayMap.put((AccessionIdentifier) data[0], (String) data[3]);
        } else {
          curatedPathwayMap.put((AccessionIdentifier) data[0], (String) data[1]);
        }
      }
    }
    // Stored only when non-empty, so hasPathways reports true only when at least one pathway was
    // found.
    if (curatedPathwayMap.size() > 0) {
      addData(PKEY_CURATED_PATHWAYS, curatedPathwayMap);
    }
    if (externalPathwayMap.size() > 0) {
      addData(PKEY_EXTERNAL_PATHWAYS, externalPathwayMap);
    }
  }

  /**
   * True when either pathway map was stored; only meaningful after loadPathways.
   */
  protected boolean hasPathways() {
    return m_requestData.keySet().contains(PKEY_CURATED_PATHWAYS) || m_requestData.keySet().contains(PKEY_EXTERNAL_PATHWAYS);
  }

  /**
   * Records a variant location with its resource links, and its names keyed by fingerprint,
   * creating both sorted maps on first use. A null location is ignored.
   */
  protected void addRelatedVariantLocation(VariantLocation varLoc) {
    if (varLoc == null) {
      return;
    }

    SortedMap<VariantLocation, VariantResourceLinks> varLocMap;
    if (!m_requestData.containsKey(PKEY_VARIANT_LOCATIONS)) {
      varLocMap = Maps.newTreeMap();
      m_requestData.put(PKEY_VARIANT_LOCATIONS, varLocMap);
    } else {
      varLocMap = (SortedMap<VariantLocation, VariantResourceLinks>) m_requestData.get(PKEY_VARIANT_LOCATIONS);
    }

    // Duplicates are detected by fingerprint, not by the map's key ordering, so a second location
    // object with the same fingerprint does not trigger another resource-link lookup.
    if (!isLocationInCollection(varLoc, varLocMap.keySet())) {
      varLocMap.put(varLoc, VariantUtils.lookupResourceLinks(getHibernateSession(), varLoc));
    }

    SortedMap<String, String> varNameMap;
    if (!m_requestData.containsKey(PKEY_VARIANT_NAMES)) {
      varNameMap = Maps.newTreeMap();
      m_requestData.put(PKEY_VARIANT_NAMES, varNameMap);
    } else {
      varNameMap = (SortedMap<String, String>) m_requestData.get(PKEY_VARIANT_NAMES);
    }

    // Names are looked up by rsId and stored once per fingerprint.
    if (!varNameMap.keySet().contains(varLoc.getFingerprint())) {
      varNameMap.put(varLoc.getFingerprint(), VariantUtils.getVariantNames(getHibernateSession(), varLoc.getRsId(), null));
    }
  }

  /**
   * Groups the valid alternate names by type; the TreeMultimap sorts types and names and drops
   * names that compare equal.
   */
  protected Multimap<AlternateNameType, AlternateName> makeAltNameMap(AlternateNamesAware accId) {
    Multimap<AlternateNameType, AlternateName> altNameMap = TreeMultimap.create();
    for (AlternateName altName : accId.getAlternateNames()) {
      if (altName.isValid()) {
        altNameMap.put(altName.getType(), altName);
      }
    }
    return altNameMap;
  }

  /**
   * An explicitly requested subtab wins; with no tab, the first non-empty of guidelines, labels,
   * clinical annotations and genetic tests is chosen. Example: no tab, no guidelines, two labels
   * gives LABELS. Anything else falls back to GUIDELINES.
   */
  private TabType getClinpgxSubtabFromContent() {
    TabType type;
    if (getTabType() == TabType.GUIDELINES || (getTabType() == null && m_requestData.get(PKEY_DOSING_GUIDELINES) != null && ((Map) m_requestData
        .get(PKEY_DOSING_GUIDELINES)).size() > 0)) {
      type = TabType.GUIDELINES;
    } else if (getTabType() == TabType.LABELS || (getTabType() == null && m_requestData.get(PKEY_DRUG_LABELS) != null && ((Map) m_requestData
        .get(PKEY_DRUG_LABELS)).size() > 0)) {
      type = TabType.LABELS;
    } else if (getTabType() == TabType.CLINICAL_ANNS || (getTabType() == null && m_requestData.get(PKEY_CLINICAL_ANNOTATIONS) != null && ((Map) m_requestData
        .get(PKEY_CLINICAL_ANNOTATIONS)).size() > 0)) {
      type = TabType.CLINICAL_ANNS;
    } else if (getTabType() == TabType.GENE_TESTS || (getTabType() == null && m_requestData.get(PKEY_GENETIC_TESTS) != null && ((Multimap) m_requestData
        .get(PKEY_GENETIC_TESTS)).size() > 0)) {
      type = TabType.GENE_TESTS;
    } else {
      type = TabType.GUIDELINES;
    }
    return type;
  }

  /**
   * Loads VIP haplotype annotations, VIP variant locations and basic variant annotations for genes
   * and drugs, and variant phenotype annotations for diseases. Haplotypes feed the shared
   * haplotype maps, and other locations feed the variant location, fingerprint and drug maps.
   */
  protected void loadGenomicVariation() {
    T obj;
    try {
      obj = getObject();
    } catch (ResourceNotFoundException ex) {
      sf_logger.warn("Object not found", ex);
      return;
    }
    String accId = obj.getAccessionId();
    ObjectType type = obj.getObjectType();

    // VIP annotations
    Query vipQuery;
    // Genes read VIP variant locations directly; drugs go through link annotations of the four VIP
    // drug link types; other types run no VIP query.
    switch (type) {
      case GENE:
        vipQuery = getHibernateSession().createQuery("select vAnn.location from DbVipVariantAnnotation vAnn where vAnn.gene.id = ?").setString(0, accId);
        break;

      case DRUG:
        vipQuery = getHibernateSession()
            .createQuery("select vAnn.location from DbLinkAnnotation lAnn, DbVipVariantAnnotation vAnn "
                + "where lAnn.object2.accessionId = ? and lAnn.type in (?, ?, ?, ?) and lAnn.annotation.id = vAnn.id").setString(0, accId)
            .setParameter(1, LinkAnnotationType.VIP_DRUG).setParameter(2, LinkAnnotationType.VIP_DRUG_INDUCER)
            .setParameter(3, LinkAnnotationType.VIP_DRUG_INHIBITOR).setParameter(4, LinkAnnotationType.VIP_DRUG_SUBSTRATE);
        break;

      default:
        vipQuery = null;
        break;
    }
    Query hapQuery;
    // Same split for VIP haplotype annotations; for drugs the link annotation must point at the
    // same annotation id.
    switch (type) {
      case GENE:
        hapQuery = getHibernateSession()
            .createQuery("select vAnn from DbVipHaplotypeAnnotation vAnn join vAnn.haplotypes h where h.gene.accessionId=?").setParameter(0, accId);
        break;

      case DRUG:
        hapQuery = getHibernateSession().createQuery(
            "select vAnn from DbLinkAnnotation lAnn, DbVipHaplotypeAnnotation vAnn join vAnn.location.haplotypes h where  "
                + "lAnn.object2.accessionId = ? and lAnn.type in (?, ?, ?, ?) and lAnn.annotation.id = vAnn.id").setString(0, accId)
            .setParameter(1, LinkAnnotationType.VIP_DRUG).setParameter(2, LinkAnnotationType.VIP_DRUG_INDUCER)
            .setParameter(3, LinkAnnotationType.VIP_DRUG_INHIBITOR).setParameter(4, LinkAnnotationType.VIP_DRUG_SUBSTRATE);
        break;

      default:
        hapQuery = null;
        break;
    }
    // Haplotype results are handled before the VIP variant query, though the two write to separate
    // structures.
    if (hapQuery != null) {
      Set<String> hapIdsWithVipAnns = Sets.newHashSet();
      List rezHap = hapQuery.list();
      for (Object result : rezHap) {
        VipHaplotypeAnnotation ann = (VipHaplotypeAnnotation) result;
        // Runs one extra query per annotation to find its drugs; annotations without a location or
        // haplotypes still trigger this lookup but add nothing.
        Set<AccessionIdentifier> drugs = AnnotationUtils.findVipRelatedDrugs(getHibernateSession(), ann.getId());
        if ((ann.getLocation() != null) && (ann.getLocation().getHaplotypes() != null)) {
          for (Haplotype hap : ann.getLocation().getHaplotypes()) {
            m_connectedHaplotypes.add(hap);
            m_haplotypeDrugMap.putAll(hap, drugs);
            hapIdsWithVipAnns.add(hap.getAccessionId());
          }
        }
      }
      addData(PKEY_PGXRESEARCH_HAP_VIP, hapIdsWithVipAnns);
    }

    // PKEY_VIP_VARIANTS is stored only when at least one VIP location exists.
    if (vipQuery != null) {
      List rez = vipQuery.list();
      if (rez.size() > 0) {
        Set<String> fingerprints = Sets.newHashSet();
        for (Object result : rez) {
          fingerprints.add(((VariantLocation) result).getFingerprint());
          addRelatedVariantLocation((VariantLocation) result);
        }
        addData(PKEY_VIP_VARIANTS, fingerprints);
      }
    }

    // genomic variants
    Query vaQuery;
    // Diseases use variant phenotype annotations here, read as basic variant annotations below.
    switch (type) {
      case GENE:
        vaQuery = getHibernateSession().createQuery("select vAnn from DbBasicVariantAnnotation vAnn join vAnn.location.genes gene where gene.accessionId = ?")
            .setString(0, accId);
        break;

      case DRUG:
        vaQuery = getHibernateSession().createQuery("select vAnn from DbBasicVariantAnnotation vAnn join vAnn.relatedDrugs d where d.accessionId = ?")
            .setString(0, accId);
        break;

      case DISEASE:
        vaQuery = getHibernateSession()
            .createQuery("select vAnn from DbVariantPhenotypeAnnotation vAnn join vAnn.relatedDiseases d where d.accessionId = ?")
            .setString(0, obj.getAccessionId());
        break;

      default:
        vaQuery = null;
        break;
    }

    if (vaQuery != null) {
      List rez = vaQuery.list();
      if (rez.size() > 0) {
        Set<String> hapIdsWithVarAnn = Sets.newHashSet();
        Set<String> fingerprints = Sets.newHashSet();

        for (Object result : rez) {
          BasicVariantAnnotation varAnn = (BasicVariantAnnotation) result;
          // Haplotype locations feed the haplotype maps; all others are recorded as variants with
          // their fingerprints and drugs, so PKEY_GENOMIC_VARIANTS holds only non-haplotype
          // fingerprints.
          if (varAnn.getLocation().getType() == VariantLocationType.HAPLOTYPE) {
            for (Haplotype haplotype : varAnn.getLocation().getHaplotypes()) {
              m_connectedHaplotypes.add(haplotype);
              m_haplotypeDrugMap.putAll(haplotype, varAnn.getRelatedDrugs());
              hapIdsWithVarAnn.add(haplotype.getAccessionId());
            }
          } else {
            fingerprints.add(varAnn.getLocation().getFingerprint());
            addRelatedVariantLocation(varAnn.getLocation());
            m_variantDrugMap.putAll(varAnn.getLocation().getFingerprint(), varAnn.getRelatedDrugs());
          }
        }
        addData(PKEY_GENOMIC_VARIANTS, fingerprints);
        addData(PKEY_PGXRESEARCH_HAP_VA, hapIdsWithVarAnn);
      }
    }
  }

  /**
   * Linear scan by fingerprint; StringUtils.equals treats two null fingerprints as equal and a
   * null collection as empty.
   */
  private boolean isLocationInCollection(VariantLocation location, Collection<VariantLocation> locations) {
    if (locations != null) {
      for (VariantLocation existing : locations) {
        if (StringUtils.equals(existing.getFingerprint(), location.getFingerprint())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Fills m_variantPhenotypeMap with each non-VIP variant phenotype and the genes spanning its
   * first position. Genes match by chromosome range; other types match through the related
   * association, excluding VIP confidence.
   */
  private void loadVariantPhenotypes(T accObj) throws PgkbException {
    Query query = null;
    switch (accObj.getObjectType()) {
      case GENE:
        Gene gene = (Gene) accObj;
        // A gene without a chromosome runs no query, so the map stays empty and the
        // variantPhenotypes attribute is not set.
        if (gene.getChromosome() != null) {
          query = getHibernateSession().createQuery(
              "select vp from DbVariantPhenotype vp join vp.positionDetails pd where pd.position.chromosomeId=? and pd.position.gpPosition >=? and pd.position.gpPosition <= ?")
              .setParameter(0, gene.getChromosome().getAccessionId()).setParameter(1, gene.getGpStartPosition())
              .setParameter(2, gene.getGpStopPosition());
        }
        break;

      default:
        // The association name is built from the short name, "related" + short name + "s", as in
        // buildClinicalAnnotationQuery.
        query = getHibernateSession()
            .createQuery(
                "select vp from DbVariantPhenotype vp join vp.related" + accObj.getObjectType().getShortName() + "s as obj where obj.accessionId=? and vp.confidenceLevel<>?")
            .setParameter(0, accObj.getAccessionId()).setParameter(1, ConfidenceLevel.VIP);
    }
    Multimap<String, VariantPhenotype> vpMap = HashMultimap.create();

    if (query != null) {
      List rez = query.list();

      for (Object obj : rez) {
        VariantPhenotype varPheno = (VariantPhenotype) obj;
        boolean varPhenoIsVip = false;
        // have our VIPs not show up in the variant phenotype list for the related disease(s)
        for (CrossReference xref : varPheno.getEvidenceCrossReferences()) {
          // A phenotype counts as VIP if any evidence cross-reference is a URL containing the
          // fixed marker text; such phenotypes are skipped entirely.
          varPhenoIsVip = varPhenoIsVip || xref.getResource() == CrossReferenceResource.URL && xref.getResourceId().contains("ImportantVariantInformation");
        }
        if (!varPhenoIsVip) {
          // find the gene associated with this variant phenotype
          GoldenPathPosition firstPos = varPheno.getPositionDetails().first().getPosition();
          // Only the first position detail in sorted order is used to locate genes, with range
          // ends inclusive.
          if (firstPos != null) {
            List lookup = getHibernateSession()
                .createQuery(
                    "select gene.accessionId, gene.symbol from DbGene gene where gene.chromosome.accessionId = ? and gene.gpStartPosition <= ? and"
                        + " gene.gpStopPosition >= ?")
                .setParameter(0, firstPos.getChromosomeId()).setParameter(1, firstPos.getGpPosition()).setParameter(2, firstPos.getGpPosition()).list();
            // Stays null when no gene covers the position, and that null is stored as the map
            // value.
            SortedSet<AccessionIdentifier> genes = null;
            if (lookup != null && !lookup.isEmpty()) {
              genes = Sets.newTreeSet();
              for (Object d : lookup) {
                Object[] data = (Object[]) d;
                AccessionIdentifier accId = new DbAccessionIdentifier();
                accId.setAccessionId(data[0].toString());
                accId.setSymbol(data[1].toString());
                genes.add(accId);
              }
            }
            m_variantPhenotypeMap.put(varPheno, genes);
          } else {
            // Phenotypes without a mapped position are logged and left out of the map.
            sf_logger.warn("VariantPhenotype references unmapped dbSNP ID: " + varPheno.getPositionDetails().first().getDbSnpId());
          }
          for (PositionDetail pd : varPheno.getPositionDetails()) {
            if (pd.getDbSnpId() != null) {
              vpMap.put(pd.getDbSnpId(), varPheno);
            }
          }
        }
      }
      // need this for the Genetics tab
      setRequestAttribute("variantPhenotypes", m_variantPhenotypeMap.keySet());
    }
  }

  /**
   * Looks up connected genes, diseases, literature and drugs and writes them straight to request
   * attributes, then splits the drugs into single drugs and drug classifications. The has-flags
   * are computed last because they read the attributes set just before.
   */
  protected void loadConnections(T accObj) {
    setRequestAttribute(PKEY_CONNECTED_GENES, ConnectionUtil.findRelatedOfType(getHibernateSession(), accObj.getAccessionId(), ObjectType.GENE));
    setRequestAttribute(PKEY_CONNECTED_DISEASES, ConnectionUtil.findRelatedOfType(getHibernateSession(), accObj.getAccessionId(), ObjectType.DISEASE));
    setRequestAttribute(PKEY_CONNECTED_LITERATURE, ConnectionUtil.findRelatedOfType(getHibernateSession(), accObj.getAccessionId(), ObjectType.LITERATURE));
    // Must follow the literature lookup, since hasLiterature reads that attribute.
    setRequestAttribute(PKEY_HAS_LITERATURE, hasLiterature());

    SortedSetMultimap<Comparable, ObjectType> connDrugMap = ConnectionUtil.findRelatedOfType(getHibernateSession(), accObj.getAccessionId(), ObjectType.DRUG);
    SortedSetMultimap<Comparable, ObjectType> connDrugPrime = TreeMultimap.create();
    SortedSetMultimap<Comparable, ObjectType> connDrugClass = TreeMultimap.create();

    // split connected drugs into primary drugs and drug classifications
    Query classQuery = getHibernateSession().createQuery("select count(*) from DbDrug d where d.type=? and d.accessionId=?")
        .setParameter(0, DrugType.CLASSIFICATION);
    // The count query is bound to the classification type once and re-bound to each drug id; a
    // count of zero puts the drug among the primary drugs, anything else among the classes.
    for (Comparable obj : connDrugMap.keySet()) {
      AccessionIdentifier accId = (AccessionIdentifier) obj;
      if (((Long) classQuery.setString(1, accId.getAccessionId()).uniqueResult()) == 0) {
        connDrugPrime.putAll(obj, connDrugMap.get(obj));
      } else {
        connDrugClass.putAll(obj, connDrugMap.get(obj));
      }
    }

    setRequestAttribute(PKEY_CONNECTED_DRUGS, connDrugPrime);
    setRequestAttribute(PKEY_CONNECTED_DRUGCLASSES, connDrugClass);
    setRequestAttribute(PKEY_HAS_CONNECTIONS, hasConnections());
  }

  /**
   * Reads request attributes rather than m_requestData, so it is false until loadConnections has
   * run; literature alone does not count.
   */
  protected boolean hasConnections() {
    Multimap dis = (Multimap) getRequestAttribute(PKEY_CONNECTED_DISEASES);
    Multimap dru = (Multimap) getRequestAttribute(PKEY_CONNECTED_DRUGS);
    Multimap drc = (Multimap) getRequestAttribute(PKEY_CONNECTED_DRUGCLASSES);
    Multimap gen = (Multimap) getRequestAttribute(PKEY_CONNECTED_GENES);
    return (dis != null && !dis.isEmpty()) || (dru != null && !dru.isEmpty()) || (drc != null && !drc.isEmpty()) || (gen != null && !gen.isEmpty());
  }

  /**
   * Likewise depends on loadConnections having set the literature attribute.
   */
  protected boolean hasLiterature() {
    Multimap lit = (Multimap) getRequestAttribute(PKEY_CONNECTED_LITERATURE);
    return lit != null && !lit.isEmpty();
  }

  /**
   * True when any VIP annotation names this object's accession id as its gene; a null object gives
   * false. The result is also stored for getHasVip.
   */
  private boolean hasVip(AccessionObject accObj) {
    boolean hasVip = false;

    if (accObj != null) {
      List rez = getHibernateSession().createQuery("select 1 from DbVipAnnotation va where va.gene.accessionId=?").setParameter(0, accObj.getAccessionId())
          .list();
      hasVip = rez != null && rez.size() > 0;
    }

    setHasVip(hasVip);
    return hasVip;
  }
}
