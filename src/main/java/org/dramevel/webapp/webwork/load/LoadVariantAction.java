/*
 * Resolves a variant id, either a dbSNP rsID or a chromosome:position string, and gathers
 * everything a variant page shows into fields and request attributes. The execute method first
 * finds the variant resource links record; when there is none, it falls back to variant location
 * rows at the parsed position and returns "404" if those are missing too. Each later lookup (VIP,
 * annotations, haplotypes, clinical annotations, connections) is keyed by rsID when resource links
 * exist, else by location fingerprint, else by chromosome and position. The tab list is built last
 * from which collections ended up non-empty, so it depends on every earlier step, including the
 * attributes that loadConnections stores.
 */
package org.dramevel.webapp.webwork.load;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.ConfidenceLevel;
import org.dramevel.api.DrugType;
import org.dramevel.api.Haplotype;
import org.dramevel.api.VariantName;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalRatingAnnotation;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipVariantAnnotation;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.HaplotypeUtils;
import org.dramevel.util.VariantResourceLinksUtils;
import org.dramevel.util.VariantUtils;
import org.dramevel.util.comparators.ClinicalAnnotationComparator;
import org.dramevel.web.TabType;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.webapp.webwork.view.ViewClinicalAnnotationAction;
import org.dramevel.webapp.webwork.view.ViewVariantAnnotationAction;
import org.dramevel.xwork.DictionaryAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Loads a variant.
 */
public class LoadVariantAction extends BasicAction implements HibernateAware, DictionaryAware, UserAware {
  /**
   * Request attribute keys written by loadConnections and read back in execute's tab logic and in
   * hasLiterature, so both sides must use the same constants.
   */
  private static final String RK_CONNECTEDDRUGS = "connectedDrugs";
  private static final String RK_CONNECTEDDRUGCLASSES = "connectedDrugClasses";
  private static final String RK_CONNECTEDDISEASES = "connectedDiseases";
  private static final String RK_HASCONNECTIONS = "hasConnections";
  private static final String RK_CONNECTED_LITERATURE = "connectedLiterature";
  private static final String RK_HAS_LITERATURE = "hasLiterature";

  /**
   * Accepts chr1 to chr22, chrM, chrX and chrY, a colon, then digits. For "chr7:117120017", group
   * 1 is "chr7" and group 2 is 117120017. Matching is case-sensitive, so "Chr7:5" is rejected.
   */
  private static final Pattern sf_chrPosPattern = Pattern.compile("(chr(?:[1-9MXY]|1[0-9]|2[0-2])):(\\d+)");

  /**
   * Formats the VIP annotation's last-updated date for the "dateUpdated" attribute.
   */
  private SimpleDateFormat m_dateFormat = new SimpleDateFormat("MM/dd/yyyy");


  private String m_id;
  private String m_title;
  private VariantResourceLinks m_variantResourceLinks;
  private VariantLocation m_variantLocation;
  private VipVariantAnnotation m_vipAnnotation;
  /**
   * Stays null unless a VIP annotation is found; execute then fills it and splits it into the drug
   * and chemical maps below.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_vipAnnLinks = null;
  /**
   * Holds the VIP links whose type's second object is a drug, copied from m_vipAnnLinks in
   * execute.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_drugAnnotations = TreeMultimap.create();
  /**
   * Holds only the five VIP chemical and biological-intermediate link types; any other non-drug
   * link type stays only in m_vipAnnLinks.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_chemAnnotations = TreeMultimap.create();
  private SortedSet<AccessionIdentifier> m_genes = Sets.newTreeSet();
  private SortedSet<VariantName> m_names = Sets.newTreeSet();
  private SortedSet<String> m_displayNames = Sets.newTreeSet();
  private SortedSet<Haplotype> m_haplotypes = Sets.newTreeSet();
  private SortedSet<BasicVariantAnnotation> m_variantAnnotations = Sets.newTreeSet();
  /**
   * Replaced by ViewVariantAnnotationAction.buildEvidenceMap only when at least one variant
   * annotation was loaded; otherwise it stays an empty map.
   */
  private Map<Long, String> m_evidenceMap = Maps.newHashMap();
  private SortedSet<VariantPhenotype> m_variantPhenotypes = Sets.newTreeSet();
  /**
   * This TreeSet orders by level of evidence, and its comparator also decides which annotations
   * count as the same element.
   */
  private SortedSet<ClinicalAnnotation> m_clinicalAnnotations = Sets.newTreeSet(ClinicalAnnotationComparator.getLevelOfEvidenceComparator());
  /**
   * Built only in edit mode and left null otherwise, which is why needsApproval checks for null.
   */
  private Map<ClinicalAnnotation, Boolean> m_clinicalAnnotationNeedsApproval;
  /**
   * Replaced by buildRatingsMap output whenever a clinical annotation query runs.
   */
  private Multimap<Long, ClinicalRatingAnnotation> m_ratingsMap = TreeMultimap.create();
  /**
   * The order in which execute appends tabs matters: the first entry is the default tab, and
   * positions in this list become the "tabN" names.
   */
  private List<TabType> m_tabList = Lists.newArrayList();
  private SortedSet<String> m_alleles = Sets.newTreeSet();
  private SortedSet<String> m_residues = Sets.newTreeSet();

  /**
   * Set the value that identifies this variant.
   *
   * @param id a rsID or a chromosome:position
   */
  public void setId(String id) {
    // A blank or all-whitespace id becomes null, so execute reports "No id specified" instead of
    // running a query.
    m_id = StringUtils.trimToNull(id);
  }

  /**
   * Returns the page title.
   * @return the title
   */
  public String getTitle() {
    return m_title;
  }

  /**
   * Returns the {@link VariantResourceLinks} object.
   * May be null
   *
   * @return VariantResourceLinks
   */
  public VariantResourceLinks getVariantResourceLinks() {
    return m_variantResourceLinks;
  }

  /**
   * The VIP annotation for this page. May be null.
   * @return a {@link org.dramevel.api.annotation.VipVariantAnnotation Api VipAnnotation}
   */
  public VipVariantAnnotation getVipAnnotation() {
    return m_vipAnnotation;
  }

  /**
   * Quick shortcut to the {@link #getVipAnnotation VIP's gene}.
   * @return the VIP's gene
   * @see #getVipAnnotation
   */
  public AccessionIdentifier getVipGene() {
    // Dereferences the VIP annotation without a check; execute calls it only after confirming
    // m_vipAnnotation is non-null.
    return m_vipAnnotation.getGene();
  }

  /**
   * Return the genes that this variant falls within.
   * Should never be null. Is empty if not in a gene.
   *
   * @return set of {@link AccessionIdentifier}s
   */
  public SortedSet<AccessionIdentifier> getGenes() {
    return m_genes;
  }

  /**
   * Returns the names of this variant.
   * Should never be null.
   *
   * @return SortedSet of {@link VariantName}
   */
  public SortedSet<VariantName> getNames() {
    return m_names;
  }

  /**
   * Returns a {@link SortedSet} of {@link Haplotype}s
   * These are the haplotypes for which this variant is a tag SNP.
   * Should never be null.
   *
   * @return set of Haplotypes
   */
  public SortedSet<Haplotype> getHaplotypes() {
    return m_haplotypes;
  }

  /**
   * Returns a {@link SortedSet} of {@link BasicVariantAnnotation}s
   * These are the annotations that involve this variant.
   * Should never be null.
   *
   * @return set of VariantAnnotations
   */
  public SortedSet<BasicVariantAnnotation> getVariantAnnotations() {
    return m_variantAnnotations;
  }

  /**
   * Returns a Map of annotation IDs to their evidence.
   * Should never be null.
   *
   * @return map of annotation IDs and evidence
   */
  public Map<Long, String> getEvidenceMap() {
    return m_evidenceMap;
  }

  /**
   * Return a set of {@link VariantPhenotype}s that relate to this variant.
   * Should never be null.
   *
   * @return set of VariantPhenotypes
   */
  public SortedSet<VariantPhenotype> getVariantPhenotypes() {
    return m_variantPhenotypes;
  }

  /**
   * Return a set of {@link org.dramevel.api.annotation.ClinicalAnnotation}s that relate to this variant.
   * Should never be null. Is sorted by Level of Evidence.
   *
   * @return set of ClinicalAnnotations
   */
  public SortedSet<ClinicalAnnotation> getClinicalAnnotations() {
    return m_clinicalAnnotations;
  }

  /**
   * Returns false when no approval map exists (not edit mode, or no clinical query ran) or when
   * the map has no entry for the given annotation.
   */
  public boolean needsApproval(ClinicalAnnotation ca) {
    if (m_clinicalAnnotationNeedsApproval != null) {
      Boolean b = m_clinicalAnnotationNeedsApproval.get(ca);
      if (b != null) {
        return b;
      }
    }
    return false;
  }

  /**
   * Return a map of {@link org.dramevel.api.annotation.ClinicalAnnotation} IDs to {@link org.dramevel.api.annotation.ClinicalRatingAnnotation}s.
   * Should never be null.
   *
   * @return multimap of cl ids and ClinicalRatingAnnotations
   */
  public Multimap<Long, ClinicalRatingAnnotation> getRatingsMap() {
    return m_ratingsMap;
  }

  /**
   * Runs the operation for this action.
   * Retrieves from the database the associate {@link VariantResourceLinks} and repackages them into display objects.
   * Loads all the variant, gene and haplotype data into the request.
   */
  public String execute() {
    if (m_id == null) {
      addActionError("No id specified", null, null, true);
      return ERROR;
    }

    try {
      Session session = getHibernateSession();
      StringBuilder titleBuilder = null;
      Iterator vrlIt;

      String chrName = null;
      long chrPos = -1L;


      // The rs prefix is checked case-insensitively and the id is lowercased for the query, so
      // "RS123" looks up "rs123". The chr:position branch is not lowercased.
      if (m_id.toLowerCase().startsWith("rs")) {
        vrlIt = session.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId = ?")
            .setString(0, m_id.toLowerCase()).iterate();
        // Both valid-id branches create the builder, so it is non-null by the time the title is
        // appended below.
        titleBuilder = new StringBuilder();
      } else {
        Matcher m = sf_chrPosPattern.matcher(m_id);
        if (m.matches()) {
          chrName = m.group(1);
          // The regex limits this group to digits, but a digit string too long for a long makes
          // parseLong throw; the outer catch then returns ERROR.
          chrPos = Long.parseLong(m.group(2));
          vrlIt = session.createQuery("from DbVariantResourceLinks vrl where vrl.chromosomeName = ? and vrl.gpPosition = ?")
              .setString(0, chrName)
              .setLong(1, chrPos).iterate();
          titleBuilder = new StringBuilder();
        } else {
          addActionError("Invalid chr:position - " + m_id, null, null, true);
          return ERROR;
        }
      }
      if (vrlIt != null && vrlIt.hasNext()) {
        m_variantResourceLinks = (VariantResourceLinks) vrlIt.next();
        setRequestAttribute("variantResourceLinks", m_variantResourceLinks);
        // Coordinates come from the stored record and replace the parsed ones, so every later
        // location-based query uses the database's chromosome and position.
        chrName = m_variantResourceLinks.getChromosomeName();
        chrPos = m_variantResourceLinks.getGpPosition();
        // With several matching records, an error is recorded but the first record is still used
        // and processing continues.
        if (vrlIt.hasNext()) {
          addActionError("Multiple variant resourcelinks for " + m_id, null, null, true);
        }
        // For an rsID the title becomes, for example, "rs123 at chr7:117120017". For the
        // chr:position form it is just "chr7:117120017".
        titleBuilder.append(m_variantResourceLinks.getDbSnpId()).append(" at ");
      } else {
        // Fallback when no resource links match. For an rsID input, chrName is still null and
        // chrPos is -1 at this point.
        List vlRez = session.createQuery("from DbVariantLocation vl where vl.chromosomeName=? and vl.gpPosition=?")
            .setString(0, chrName)
            .setLong(1, chrPos).list();

        // is the id valid?
        if (vlRez == null || vlRez.isEmpty()) {
          return "404";
        }
        // Genes from every matching location are collected, while m_variantLocation ends up as the
        // last row; its fingerprint drives the later fingerprint-keyed queries.
        for (Object result : vlRez) {
          m_variantLocation = (VariantLocation) result;
          m_genes.addAll(m_variantLocation.getGenes());
        }
      }
      m_title = titleBuilder.append(chrName).append(":").append(chrPos).toString();
      setRequestAttribute("title", m_title);

      if (m_variantResourceLinks != null) {
        if ((m_variantResourceLinks.getGeneIds() != null) && !(m_variantResourceLinks.getGeneIds().isEmpty())) {
          try {
            // Replaces the gene set entirely. If VariantUtils throws NoSuchElementException, the
            // error is logged and the set loaded so far is kept.
            m_genes = VariantUtils.getGenes(m_variantResourceLinks);
          } catch (NoSuchElementException ex) {
            logError("Can't load gene for " + m_variantResourceLinks.getDbSnpId(), ex, true);
          }
        }
      } else {
        // load the gene(s) that contain the variant
        m_genes = Sets.newTreeSet(m_genes);
        if (chrPos != -1) {
          // The bounds are inclusive: a gene from 100 to 200 matches positions 100 through 200 on
          // the same chromosome.
          List<AccessionIdentifier> rez = session.createQuery("select distinct accId from DbGene gene, DbAccessionIdentifier accId where gene.chromosome.name = ? and gene.gpStartPosition <= ? and gene.gpStopPosition >= ? and gene.accessionId = accId.accessionId")
              .setString(0, chrName)
              .setLong(1, chrPos)
              .setLong(2, chrPos).list();
          m_genes.addAll(rez);
        }
      }
      setRequestAttribute("genes", m_genes);

      if (m_variantResourceLinks != null) {
        // load name(s) of variant
        List<VariantName> rez = session.createQuery("from DbVariantName n where n.rsid = ?")
            .setString(0, m_variantResourceLinks.getDbSnpId()).list();
        // Names are looked up by dbSNP id, so variants found only by location get no names or
        // displayNames attributes.
        m_names.addAll(rez);
        for (VariantName name : rez) {
          m_displayNames.add(name.getName());
        }
        setRequestAttribute("names", m_names);
        setRequestAttribute("displayNames", m_displayNames);
      }

      // load VIP info
      Iterator vipIt = null;
      // Lookup order is rsID, then location fingerprint, then raw chromosome and position. Only
      // the first VIP annotation returned is used.
      if (m_variantResourceLinks != null) {
        vipIt = session.createQuery("from DbVipVariantAnnotation vipAnn where vipAnn.location.rsId = ?")
            .setString(0, m_variantResourceLinks.getDbSnpId()).iterate();
      } else if (m_variantLocation != null) {
        vipIt = session.createQuery("from DbVipVariantAnnotation vipAnn where vipAnn.location.fingerprint = ?")
            .setString(0, m_variantLocation.getFingerprint()).iterate();
      } else if(chrPos != -1) {
        vipIt = session.createQuery("from DbVipVariantAnnotation vipAnn where vipAnn.location.chromosomeName = ? and vipAnn.location.gpPosition = ?")
            .setString(0, chrName).setLong(1, chrPos).iterate();
      }
      if (vipIt != null && vipIt.hasNext()) {
        m_vipAnnotation = (VipVariantAnnotation) vipIt.next();
        if (!StringUtils.isBlank(m_vipAnnotation.getPhenotypeInfo())) {
          // Phenotype text is converted from Confluence markup to HTML, and only when it is not
          // blank.
          setRequestAttribute("vipPhenotype", HtmlUtil.convertConfluenceToHtml(m_vipAnnotation.getPhenotypeInfo()));
        }
        if (m_vipAnnotation.getLastUpdated() != null) {
          setRequestAttribute("dateUpdated", m_dateFormat.format(m_vipAnnotation.getLastUpdated()));
        }
        // Builds the link map for this VIP annotation's id. The loop below sorts its types into
        // drug and chemical groups.
        m_vipAnnLinks = AnnotationUtils.buildAnnotationLinkMap(session, m_vipAnnotation.getId());

        // split links up between chemicals and drugs
        for (LinkAnnotationType type : m_vipAnnLinks.keySet()) {
          // Drug links are chosen by the type's second object type, while chemical links are
          // chosen by an explicit list of five types.
          if (type.getObj2Type() == ObjectType.DRUG) {
            m_drugAnnotations.putAll(type, m_vipAnnLinks.get(type));
          } else if (type == LinkAnnotationType.VIP_CHEMICAL_SUBSTRATE ||
              type == LinkAnnotationType.VIP_CHEMICAL ||
              type == LinkAnnotationType.VIP_CHEMICAL_INHIBITOR ||
              type == LinkAnnotationType.VIP_CHEMICAL_INDUCER ||
              type == LinkAnnotationType.VIP_BIOLOGICAL_INTERMEDIATE) {

            m_chemAnnotations.putAll(type, m_vipAnnLinks.get(type));
          }
        }
        setRequestAttribute("drugAnnotations", m_drugAnnotations);
        setRequestAttribute("chemAnnotations", m_chemAnnotations);
      }

      // load phenotype associations
      if(chrPos != -1) {
        // Keeps only phenotypes with MANUAL or AUTOMATIC confidence that have at least one related
        // disease. These are matched purely by position, even when an rsID is known.
        List<VariantPhenotype> varPhenos = session.createQuery("select vp from DbVariantPhenotype vp join vp.positionDetails pd where pd.position.chromosomeName = ? and pd.position.gpPosition = ? and vp.confidenceLevel in (?,?) and size(vp.relatedDiseases)>0")
            .setString(0, chrName)
            .setLong(1, chrPos)
            .setParameter(2, ConfidenceLevel.MANUAL)
            .setParameter(3, ConfidenceLevel.AUTOMATIC).list();
        m_variantPhenotypes.addAll(varPhenos);
        setRequestAttribute("variantPhenotypes", m_variantPhenotypes);
      }

      // load variant annotations
      if (m_variantResourceLinks != null) {
        List<BasicVariantAnnotation> varAnns = session.createQuery("from DbBasicVariantAnnotation va where va.location.rsId = ?")
            .setString(0, m_variantResourceLinks.getDbSnpId()).list();
        m_variantAnnotations.addAll(varAnns);
      } else if (m_variantLocation != null) {
        List<BasicVariantAnnotation> varAnns = session.createQuery("from DbBasicVariantAnnotation va where va.location.fingerprint = ?")
            .setString(0, m_variantLocation.getFingerprint()).list();
        m_variantAnnotations.addAll(varAnns);
      } else if (chrPos != -1) {
        List<BasicVariantAnnotation> varAnns = session.createQuery("from DbBasicVariantAnnotation va where va.location.chromosomeName = ? and va.location.gpPosition = ?")
            .setString(0, chrName)
            .setLong(1, chrPos).list();
        m_variantAnnotations.addAll(varAnns);
      }

      // The evidence map and the annotation attributes are set only when something was loaded, so
      // pages without annotations get no such attributes.
      if(m_variantAnnotations.size()>0) {
        m_evidenceMap = ViewVariantAnnotationAction.buildEvidenceMap(getHibernateSession(), m_variantAnnotations);
        setRequestAttribute("variantAnnotations", m_variantAnnotations);
        setRequestAttribute("evidenceMap", m_evidenceMap);
      }



      // load haplotype info
      Query hapQuery = null;
      if(m_variantResourceLinks != null) {
        // Selects haplotypes for which this variant is a tag SNP; the first parameter is the
        // tagSnp flag.
        hapQuery = session.createQuery("select h from DbHaplotype h join h.alleles a where a.tagSnp = ? and a.location.rsId = ?")
            .setBoolean(0, true).setString(1, m_variantResourceLinks.getDbSnpId());
      } else if (m_variantLocation != null) {
        hapQuery = session.createQuery("select h from DbHaplotype h join h.alleles a where a.tagSnp = ? and a.location.fingerprint = ?")
            .setBoolean(0, true).setString(1, m_variantLocation.getFingerprint());
      } else if (chrPos != -1) {
        hapQuery = session.createQuery("select h from DbHaplotype h join h.alleles a where a.tagSnp = ? and a.location.chromosomeName = ? and a.location.gpPosition = ?")
          .setBoolean(0, true)
          .setString(1, chrName)
          .setLong(2, chrPos);
      }
      if(hapQuery != null) {
        List<Haplotype> haps = hapQuery.list();
        m_haplotypes.addAll(haps);
        setRequestAttribute("haplotypes", m_haplotypes);
      }



      // Must run after the tag haplotype query, because it subtracts those haplotypes. For
      // example, if the variant tags H1 and the per-gene lookups return H1 and H2, only H2 is
      // stored.
      if (m_variantResourceLinks != null) {
        // find haplotypes that involve allele but are not tagSNPs
        TreeSet<Haplotype> partOfHaplotypes = Sets.newTreeSet();

        for (AccessionIdentifier gene : m_genes) {
          Collection<Haplotype> foundHaplotypeSet = HaplotypeUtils.lookupPositionHaplotypes(session, m_variantResourceLinks.getDbSnpId(),
              gene.getAccessionId());
          // A null result from the lookup for a gene is skipped rather than added.
          if (foundHaplotypeSet != null) {
            partOfHaplotypes.addAll(foundHaplotypeSet);
          }
        }
        partOfHaplotypes.removeAll(m_haplotypes);
        setRequestAttribute("haplotypePartSet", partOfHaplotypes);
      }

      // load clinical annotation info
      Query clinQuery = null;
      if(m_variantResourceLinks != null) {
        clinQuery = session.createQuery("from DbClinicalAnnotation ca where ca.location.rsId = ?")
            .setString(0, m_variantResourceLinks.getDbSnpId());
      } else if (m_variantLocation != null) {
        clinQuery = session.createQuery("from DbClinicalAnnotation ca where ca.location.fingerprint = ?")
            .setString(0, m_variantLocation.getFingerprint());
      } else if (chrPos != -1) {
        clinQuery = session.createQuery("from DbClinicalAnnotation ca where ca.location.chromosomeName = ? and ca.location.gpPosition = ?")
            .setString(0, chrName)
            .setLong(1, chrPos);
      }
      if(clinQuery != null) {
        List<ClinicalAnnotation> clinAnns = clinQuery.list();
        m_clinicalAnnotations.addAll(clinAnns);
        // The approval map is computed only for editors; in view mode needsApproval always answers
        // false.
        if (isEditMode()) {
          m_clinicalAnnotationNeedsApproval = ViewClinicalAnnotationAction.buildApprovalMap(m_clinicalAnnotations);
        }
        m_ratingsMap = ViewClinicalAnnotationAction.buildRatingsMap(session, m_clinicalAnnotations);
        setRequestAttribute("clinicalAnnotations", m_clinicalAnnotations);
        setRequestAttribute("ratingsMap", m_ratingsMap);
      }

      // set page URL
      if (m_variantResourceLinks != null) {
        // Variants with an rsID link by rsID; otherwise the link uses the resolved chromosome and
        // position.
        setRequestAttribute("pageUrl", "/rsid/" + m_variantResourceLinks.getDbSnpId());
      } else {
        setRequestAttribute("pageUrl", "/variant/" + chrName + ":" + chrPos);
      }

      // load connections by rsID or by location fingerprint
      if (m_variantResourceLinks != null) {
        // Connections are keyed by rsID or fingerprint only. loadConnections also sets the
        // literature attributes read by hasLiterature below.
        loadConnections(m_variantResourceLinks.getDbSnpId());
      } else if (m_variantLocation != null) {
        loadConnections(m_variantLocation.getFingerprint());
      }

      // Tabs are appended in a fixed order: clinical, genetics, VIP, related, publications, then
      // XREFS. For a variant with only a VIP annotation the list is [VIP, XREFS].
      if (m_clinicalAnnotations.size() > 0) {
        m_tabList.add(TabType.CLINICAL_PGX);
      }
      if (m_variantAnnotations.size() > 0 || m_variantPhenotypes.size() > 0) {
        m_tabList.add(TabType.GENETICS);
      }
      if (m_vipAnnotation != null) {
        m_tabList.add(TabType.VIP);
        setRequestAttribute("vipGene", getVipGene());
        setRequestAttribute("vipAnnLinks", getVipAnnLinks());
      }
      // Reads the three multimaps that loadConnections stored as request attributes; any non-empty
      // one enables the related tab.
      if (!((Multimap) getRequestAttribute(RK_CONNECTEDDISEASES)).isEmpty() || !((Multimap) getRequestAttribute(RK_CONNECTEDDRUGS)).isEmpty()
          || !((Multimap) getRequestAttribute(RK_CONNECTEDDRUGCLASSES)).isEmpty()) {
        setRequestAttribute(RK_HASCONNECTIONS, true);
        m_tabList.add(TabType.RELATED);
      }
      if (hasLiterature()) {
        m_tabList.add(TabType.PUBLICATIONS);
      }
      // XREFS is always appended, so the list has at least one entry and get(0) below has
      // something to return.
      m_tabList.add(TabType.XREFS);

      // With no requested tab, the first tab in the list becomes the current one.
      if (getTabType() == null) {
        setTabType(m_tabList.get(0));
      }
      setRequestAttribute("initialTab", getInitialTab());

      if (getTabType() != null) {
        // A requested related-drugs or related-diseases tab selects that subtab; any other tab
        // defaults the subtab to related drugs.
        switch (getTabType()) {
          case RELATED_DRUGS:
          case RELATED_DISEASES:
            setRequestAttribute("currentSubtab", getTabType().getId());
            break;
          default:
            setRequestAttribute("currentSubtab", TabType.RELATED_DRUGS.getId());
        }
      }

      // extract alleles from the resource links
      if (m_variantResourceLinks != null) {
        // Alleles and amino acid residues come only from resource links, so variants found by
        // location have none.
        m_alleles.addAll(VariantResourceLinksUtils.getAlleles(m_variantResourceLinks));
        setRequestAttribute("alleles", getAlleles());
      }

      if (m_variantResourceLinks != null) {
        m_residues.addAll(VariantResourceLinksUtils.getAminoAcids(m_variantResourceLinks));
        setRequestAttribute("residues", getResidues());
      }

      return SUCCESS;
    } catch (Exception ex) {
      // Any exception from the queries or casts above is recorded on the action and turns the
      // result into ERROR.
      addActionError(ex);
      return ERROR;
    }
  }

  public List<TabType> getTabList() {
    return m_tabList;
  }

  /**
   * Maps the current tab to its position in the tab list. For the list [CLINICAL_PGX, XREFS] with
   * XREFS current, it returns "tab1"; with no current tab it returns "tab0".
   */
  public String getInitialTab() {
    int idx = 0;
    if (getTabType() != null) {
      idx = m_tabList.indexOf(getTabType());
    }
    return "tab" + idx;
  }

  /**
   * Returns a Multimap of {@link LinkAnnotationType} to {@link LinkAnnotation}s for the VIP annotation.
   * May be null.
   *
   * @return VIP LinkAnnotations
   */
  public Multimap<LinkAnnotationType, LinkAnnotation> getVipAnnLinks() {
    return m_vipAnnLinks;
  }

  /**
   * Returns a Multimap of ({@link LinkAnnotationType} to {@link LinkAnnotation}s.  The annotations should be Drug to Gene Annotation
   * relationships.
   *
   * @return drug LinkAnnotations
   */
  public Multimap<LinkAnnotationType, LinkAnnotation> getDrugAnnotations() {
    return m_drugAnnotations;
  }

  /**
   * Returns a Multimap of ({@link LinkAnnotationType} to {@link LinkAnnotation}s.  The annotations should be Chemical to Gene
   * Annotation relationships.
   *
   * @return chemical LinkAnnotations
   */
  public Multimap<LinkAnnotationType, LinkAnnotation> getChemAnnotations() {
    return m_chemAnnotations;
  }

  /**
   * Returns the {@link org.dramevel.api.annotation.VariantLocation} object.
   * May be null
   *
   * @return VariantLocation
   */
  public VariantLocation getVariantLocation() {
    return m_variantLocation;
  }

  public SortedSet<String> getDisplayNames() {
    return m_displayNames;
  }

  public void setDisplayNames(SortedSet<String> displayNames) {
    m_displayNames = displayNames;
  }

  /**
   * Filled by execute from the resource links; the setter replaces the whole set.
   */
  public SortedSet<String> getAlleles() {
    return m_alleles;
  }

  public void setAlleles(SortedSet<String> alleles) {
    m_alleles = alleles;
  }

  public SortedSet<String> getResidues() {
    return m_residues;
  }

  public void setResidues(SortedSet<String> residues) {
    m_residues = residues;
  }


  /**
   * A blank id stores none of the connection attributes. Disease connections are stored directly,
   * while drug connections are split into plain drugs and drug classes.
   */
  protected void loadConnections(String objId) {
    if (StringUtils.isBlank(objId)) {
      return;
    }
    setRequestAttribute(RK_CONNECTEDDISEASES, ConnectionUtil.findRelatedOfType(getHibernateSession(), objId, ObjectType.DISEASE));
    SortedSetMultimap<Comparable, ObjectType> connDrugMap =
        ConnectionUtil.findRelatedOfType(getHibernateSession(), objId, ObjectType.DRUG);
    SortedSetMultimap<Comparable, ObjectType> connDrugPrime = TreeMultimap.create();
    SortedSetMultimap<Comparable, ObjectType> connDrugClass = TreeMultimap.create();
    // One query is prepared and reused: the type parameter is fixed to CLASSIFICATION, and the
    // accession id is rebound for each connected drug.
    Query classQuery = getHibernateSession().createQuery("select count(*) from DbDrug d where d.type=? and d.accessionId=?")
        .setParameter(0, DrugType.CLASSIFICATION);
    for (Comparable obj : connDrugMap.keySet()) {
      // Keys are cast to AccessionIdentifier, so this assumes drug connections are keyed by
      // accession identifiers.
      AccessionIdentifier accId = (AccessionIdentifier) obj;
      // A zero count of CLASSIFICATION drugs with this accession id puts the connection among
      // plain drugs; any other count puts it among drug classes.
      if ((Long) classQuery.setString(1, accId.getAccessionId()).uniqueResult() == 0L) {
        connDrugPrime.putAll(obj, connDrugMap.get(obj));
      } else {
        connDrugClass.putAll(obj, connDrugMap.get(obj));
      }
    }
    setRequestAttribute(RK_CONNECTEDDRUGS, connDrugPrime);
    setRequestAttribute(RK_CONNECTEDDRUGCLASSES, connDrugClass);
    setRequestAttribute(RK_CONNECTED_LITERATURE, ConnectionUtil.findRelatedOfType(getHibernateSession(), objId, ObjectType.LITERATURE));
    // Must follow the literature attribute assignment above, because hasLiterature reads that
    // request attribute.
    setRequestAttribute(RK_HAS_LITERATURE, hasLiterature());
  }

  /**
   * False when the literature attribute was never set or holds an empty multimap.
   */
  protected boolean hasLiterature() {
    Multimap lit = (Multimap) getRequestAttribute(RK_CONNECTED_LITERATURE);
    return lit != null && !lit.isEmpty();
  }
}
