/*
 * Builds the data behind the gene page. execute runs the superclass step, takes the loaded gene
 * and looks up its curated reference sequence and feature set. It then loads haplotype, pathway,
 * variant, dosing guideline, drug label, clinical annotation and connection data, and builds the
 * tab list. Finally it copies each String-keyed entry of the request data into request attributes
 * for the page tags. The two static sets of cross-reference resources and data sources are shared
 * by every instance, and any exception turns into an action error and the ERROR result.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.web.TabType;

/**
 * Actions for viewing a gene.
 */
public class ViewGeneAction extends ViewPrimaryObjectAction<Gene> implements Parameterizable {

  /**
   * Keys under which loadHaplotypes stores its results through addData. PKEY_HAPCELLS maps a
   * stripped haplotype name joined directly to a stripped location fingerprint onto the allele;
   * for example, name "A" and fingerprint "rs1" give the key "Ars1".
   */
  public static final String PKEY_HAPLOTYPES = "pkHaplotypes";
  public static final String PKEY_HAPCOLS = "pkHapColumns";
  public static final String PKEY_HAPROWS = "pkHapRows";
  public static final String PKEY_HAPCELLS = "pkHapCells";
  public static final String PKEY_HAPTAGS = "pkHapTags"; // key to map of markers that act as tags.
  public static final String PKEY_HAPREFMAP = "pkHapRefMap"; // key to map of rs# -> allele in ref seq.

  private Gene m_gene;
  private SortedSet<AlternateName> m_alternateSymbols = Sets.newTreeSet();
  private SortedSet<AlternateName> m_alternateNames = Sets.newTreeSet();
  private String m_referenceSequenceId;
  private String m_featureSetId;

  /**
   * One static set, filled once by the static block and shared across all requests; the getter
   * hands out this same instance. As a TreeSet it iterates in CrossReferenceResource's natural
   * order, not in the order of the add calls.
   */
  private static SortedSet<CrossReferenceResource> m_xrefResources = Sets.newTreeSet();

  static {
    m_xrefResources.add(CrossReferenceResource.ENSEMBL);
    m_xrefResources.add(CrossReferenceResource.ENTREZ_GENE);
    m_xrefResources.add(CrossReferenceResource.GENBANK);
    m_xrefResources.add(CrossReferenceResource.GENECARD);
    m_xrefResources.add(CrossReferenceResource.GENATLAS);
    m_xrefResources.add(CrossReferenceResource.UNIPROT);
    m_xrefResources.add(CrossReferenceResource.UNIGENE);
    m_xrefResources.add(CrossReferenceResource.HUGE);
    m_xrefResources.add(CrossReferenceResource.HUMANCYC_GENE);
    m_xrefResources.add(CrossReferenceResource.MODBASE);
    m_xrefResources.add(CrossReferenceResource.UCSC_GB);
    m_xrefResources.add(CrossReferenceResource.OMIM);
    m_xrefResources.add(CrossReferenceResource.REFSEQ_RNA);
    m_xrefResources.add(CrossReferenceResource.REFSEQ_PROTEIN);
    m_xrefResources.add(CrossReferenceResource.REFSEQ_DNA);
    m_xrefResources.add(CrossReferenceResource.SOURCE);
    m_xrefResources.add(CrossReferenceResource.MUTDB);
    m_xrefResources.add(CrossReferenceResource.PROMOLIGN);
    m_xrefResources.add(CrossReferenceResource.CTD_GENE);
    m_xrefResources.add(CrossReferenceResource.URL);
  }

  /**
   * Same pattern as the cross-reference set: static, filled once, iterated in DataSource's natural
   * order and returned as the same instance by getDataSources.
   */
  private static SortedSet<DataSource> m_dataSources = Sets.newTreeSet();
  static {
    m_dataSources.add(DataSource.HGNC);
    m_dataSources.add(DataSource.NCBI_GENE_INFO);
    m_dataSources.add(DataSource.UNIPROT);
    m_dataSources.add(DataSource.ALFRED);
    m_dataSources.add(DataSource.ENSEMBL);
    m_dataSources.add(DataSource.GENECARD);
    m_dataSources.add(DataSource.MODBASE);
    m_dataSources.add(DataSource.HUMANCYC_GENE);
    m_dataSources.add(DataSource.UCSC);
  }

  /**
   * Constructor
   */
  public ViewGeneAction() {
  }

  public Gene getGene() {
    return m_gene;
  }

  public SortedSet<AlternateName> getAlternateSymbols() {
    return m_alternateSymbols;
  }

  public SortedSet<AlternateName> getAlternateNames() {
    return m_alternateNames;
  }

  public SortedSet<DataSource> getDataSources() {
    return m_dataSources;
  }

  /**
   * Gets the position of the variant tab in the tab list.
   * 
   * @return position of the variant tab.
   */
  public int getVariantTabPosition() {
    // List.indexOf gives -1 when VARIANTS is absent, and the answer reflects the tab list as last
    // built by buildTabList.
    return getTabList().indexOf(TabType.VARIANTS);
  }

  public String getReferenceSequenceId() {
    return m_referenceSequenceId;
  }

  public String getFeatureSetId() {
    return m_featureSetId;
  }

  public SortedSet<CrossReferenceResource> getXrefResources() {
    return m_xrefResources;
  }

  @Override
  public String execute() {
    try {
      // The superclass result is ignored; only its side effects matter before getObject is read.
      super.execute();
      m_gene = getObject();

      // Each row is an Object[] holding the reference sequence accession and one feature set
      // accession, so a curated sequence with several feature sets yields several rows.
      List rez = getHibernateSession()
          .createQuery("select rs.accessionId,fs.accessionId from DbReferenceSequence rs join rs.featureSets fs " +
              "where rs.gene.accessionId=? and rs.curated=?")
          .setParameter(0, m_gene.getAccessionId())
          .setParameter(1, Boolean.TRUE)
          .list();
      // Only the first row is used, and the query sets no ordering. When there are no rows, both
      // ids stay null and neither request attribute is set.
      if (!rez.isEmpty()) {
        Object[] fields = (Object[]) rez.get(0);
        m_referenceSequenceId = (String)fields[0];
        m_featureSetId = (String)fields[1];
        setRequestAttribute("referenceSequenceId", m_referenceSequenceId);
        setRequestAttribute("featureSetId", m_featureSetId);
      }

      // Does this gene have any VIP haplotypes?
      loadHaplotypes();

      // Add any pathway data
      loadPathways();

      // Add any variant data
      loadGenomicVariation();

      // load any dosing guidelines for this gene
      loadDosingGuidelines();

      // load any drug labels for this gene
      loadDrugLabels();

      // load any annotation summaries for this gene
      loadClinicalAnnotations(false);

      // load Connections data
      loadConnections(m_gene);

      buildTabList(false);

      setRequestAttribute("pkVariantDrugs", getVariantDrugMap());
      setRequestAttribute("pageUrl", "/gene/" + getObject().getAccessionId());

      // get data needed for struts tags
      for (Object obj : getRequestData().keySet()) {
        if (obj instanceof String) {
          String key = (String)obj;
          setRequestAttribute(key, getRequestData().get(key));
        }
      }

      return Action.SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
      return Action.ERROR;
    }
  }

  /**
   * Stores the haplotype overview annotations and the VIP haplotype annotations in every case. The
   * table data (rows, columns, cells, tags and reference alleles) is built only when the gene has
   * at least one haplotype.
   */
  @SuppressWarnings("unchecked")
  private void loadHaplotypes() {
    // Load haplotype overview data annotation
    List<DataAnnotation> hapOverviewList = lookupDataAnnotations(DataAnnotationType.HAPLOTYPE_OVERVIEW, null);
    // The TreeSet sorts the annotations and drops any that compare equal.
    SortedSet<DataAnnotation> hapOverviewSet = Sets.newTreeSet(hapOverviewList);
    getDataAnnotations().put(DataAnnotationType.HAPLOTYPE_OVERVIEW, hapOverviewSet);

    SortedSet<VipHaplotypeAnnotation> hapSet = Sets.newTreeSet();
    List rez = getHibernateSession().createQuery("from DbVipHaplotypeAnnotation dh where dh.gene.id=?")
        .setParameter(0, getGene().getAccessionId())
        .list();
    for (Object result : rez) {
      VipHaplotypeAnnotation hapAnn = (VipHaplotypeAnnotation)result;
      hapSet.add(hapAnn);
    }
    addData(PKEY_HAPLOTYPES, hapSet);

    // Returns one literal row per haplotype of the gene, so rez.size() is the haplotype count
    // stored as "hasHaplotypes".
    rez = getHibernateSession().createQuery("select 1 from DbHaplotype h where h.gene.id=?")
        .setString(0, getGene().getAccessionId())
        .list();
    if (rez.size() > 0) {
      addData("hasHaplotypes", rez.size());

      // flat collections: rows, columns and a cell map keyed by row + column
      SortedSet<VariantLocation> hapColumns = Sets.newTreeSet();
      SortedSet<Haplotype> hapRows = Sets.newTreeSet();
      Map<String, String> hapCells = Maps.newHashMap();
      Set<String> hapTags = Sets.newHashSet();
      Map<String, String> hapReference = Maps.newHashMap();

      rez = getHibernateSession().createQuery("from DbHaplotype h where h.gene.accessionId=?")
          .setParameter(0, getGene().getAccessionId())
          .list();
      // True only when the full haplotype query returns at least one row.
      setHasHaploytpes((rez != null && rez.size() > 0) ? true : false);

      if (rez != null) {
        for (Object result : rez) {
          Haplotype hap = (Haplotype)result;
          String rowHeader = StringUtils.strip(hap.getName());
          hapRows.add(hap);
          for (HaplotypeAllele hapAllele : hap.getAlleles()) {
            // strip surrounding whitespace from the fingerprint
            String colHeader = StringUtils.strip(hapAllele.getLocation().getFingerprint());
            hapColumns.add(hapAllele.getLocation());
            hapCells.put(rowHeader + colHeader, hapAllele.getAllele());
            // Tag cells use the same row-plus-column key as hapCells, so the page can test a cell
            // key against this set.
            if (hapAllele.isTagSnp()) {
              hapTags.add(rowHeader + colHeader);
            }
          }
        }

        // store the first haplotype as the reference
        Haplotype referenceHaplotype = hapRows.first();
        for (HaplotypeAllele refAllele : referenceHaplotype.getAlleles()) {
          // Keyed by the stripped fingerprint alone, so it lines up with a column rather than a
          // cell.
          hapReference.put(StringUtils.strip(refAllele.getLocation().getFingerprint()), refAllele.getAllele());
        }
      }
      // These keys are added only inside the has-haplotypes branch; for a gene with no haplotypes
      // they are never set.
      addData(PKEY_HAPCELLS, hapCells);
      addData(PKEY_HAPROWS, hapRows);
      addData(PKEY_HAPCOLS, hapColumns);
      addData(PKEY_HAPTAGS, hapTags);
      addData(PKEY_HAPREFMAP, hapReference);
    }
  }
}
