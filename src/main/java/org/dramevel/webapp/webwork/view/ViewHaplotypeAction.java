/*
 * Builds the data behind the haplotype page. execute runs the superclass step and takes the loaded
 * haplotype. When the haplotype has a VIP annotation, it loads that annotation's links (split into
 * drug and chemical groups), the other haplotypes in the same annotation, key publications and
 * descriptions. It then loads variant annotations at haplotype-type locations tied to this
 * haplotype, with their evidence. buildTabList runs after both loaders because it reads their
 * results, then doSetRequestData is called, and any exception yields ERROR.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.dramevel.api.Haplotype;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.web.TabType;

/**
 * Action to view a haplotype.
 */
public class ViewHaplotypeAction extends ViewPrimaryObjectAction<Haplotype> implements Parameterizable {

  /**
   * Keys for the addData entries filled in loadHaplotypeData.
   */
  private static final String PKEY_VIPLINKS = "pkVipLinks";
  private static final String PKEY_VIPDRUGS = "pkVipDrugs";
  private static final String PKEY_VIPCHEMS = "pkVipChems";
  private static final String PKEY_VIPHAPS = "pkVipHaps";
  private static final String PKEY_VIPKEYPMIDS = "pkVipKeyPmids";

  private String m_objId;
  private Haplotype m_haplotype;
  private SortedSet<Haplotype> m_otherVipHaplotypes = Sets.newTreeSet();
  /**
   * Stays null unless the haplotype has a VIP annotation, so getVipAnnLinks can return null.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_vipAnnLinks = null;
  /**
   * TreeMultimap keeps keys and values in natural order and drops duplicate key-value pairs.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_drugAnnotations = TreeMultimap.create();
  private Multimap<LinkAnnotationType, LinkAnnotation> m_chemAnnotations = TreeMultimap.create();
  private SortedSet<BasicVariantAnnotation> m_variantAnnotations = Sets.newTreeSet();
  /**
   * Filled from ViewVariantAnnotationAction.buildEvidenceMap over the loaded variant annotations.
   */
  private Map<Long, String> m_evidenceMap = Maps.newHashMap();

  /**
   * Constructor
   */
  public ViewHaplotypeAction() {
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public String execute() {
    try {
      super.execute();

      // The haplotype loadObject preloaded: objId reaches this forwarded action twice ("PA1, PA1")
      m_haplotype = getObject();
      setRequestAttribute("haplotype", m_haplotype);

      // load haplotype annotation data
      loadHaplotypeData();

      // load variant annotations
      loadVariantAnnotations();

      // Must follow both loaders, since the tabs depend on the variant annotation set and the VIP
      // annotation.
      buildTabList();

      doSetRequestData();

      return Action.SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
      return Action.ERROR;
    }

  }

  public Haplotype getHaplotype() {
    return m_haplotype;
  }

  /**
   * Loads necessary haplotype data for display
   */
  private void loadHaplotypeData() {
    // Load the VIP annotation for this haplotype, if it exists.
    if (getHaplotype() != null && getHaplotype().getVipHaplotypeAnnotation() != null) {
      // load annotation links
      m_vipAnnLinks = AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), getHaplotype().getVipHaplotypeAnnotation().getId());
      // The DRUG test is checked first, so a link type aimed at drugs goes only to the drug map.
      // Types that match neither branch remain only in m_vipAnnLinks.
      for (LinkAnnotationType type : m_vipAnnLinks.keySet()) {
        if (type.getObj2Type() == ObjectType.DRUG) {
          m_drugAnnotations.putAll(type, m_vipAnnLinks.get(type));
        } else if (type == LinkAnnotationType.VIP_CHEMICAL_SUBSTRATE ||
            type == LinkAnnotationType.VIP_CHEMICAL ||
            type == LinkAnnotationType.VIP_CHEMICAL_INHIBITOR ||
            type == LinkAnnotationType.VIP_CHEMICAL_INDUCER ||
            type == LinkAnnotationType.VIP_BIOLOGICAL_INTERMEDIATE ) {
          m_chemAnnotations.putAll(type, m_vipAnnLinks.get(type));
        }
      }
      addData(PKEY_VIPLINKS, m_vipAnnLinks);
      addData(PKEY_VIPDRUGS, m_drugAnnotations);
      addData(PKEY_VIPCHEMS, m_chemAnnotations);

      // Get the other haplotypes linked with haplotypes in this annotation
      for (Haplotype hap : getHaplotype().getVipHaplotypeAnnotation().getHaplotypes()) {
        // Uses equals to leave the viewed haplotype out of its own sibling list.
        if (!hap.equals(getHaplotype())) {
          m_otherVipHaplotypes.add(hap);
        }
      }
      addData(PKEY_VIPHAPS, m_otherVipHaplotypes);

      // load key publications
      SortedSet<CrossReference> keyPmids = Sets.newTreeSet();
      // Copying into a TreeSet gives sorted, duplicate-free publications.
      for( CrossReference pub: getHaplotype().getVipHaplotypeAnnotation().getKeyPmids() ) {
        keyPmids.add(pub);
      }
      addData(PKEY_VIPKEYPMIDS, keyPmids);

      // Descriptions are loaded only inside the VIP branch.
      List<DataAnnotation> descriptionList = lookupDataAnnotations(DataAnnotationType.DESCRIPTION, null);
      SortedSet<DataAnnotation> descriptionSet = Sets.newTreeSet(descriptionList);
      getDataAnnotations().put(DataAnnotationType.DESCRIPTION, descriptionSet);
    }
  }

  @SuppressWarnings("unchecked")
  private void loadVariantAnnotations() {
    // The join over location haplotypes can return an annotation more than once; adding the rows
    // to the sorted set removes duplicates under its compareTo.
    List<BasicVariantAnnotation> rez = getHibernateSession().createQuery("select va " +
        "from DbBasicVariantAnnotation va join va.location.haplotypes h where h.accessionId=? and va.location.type=?")
        .setParameter(0, getHaplotype().getAccessionId())
        .setParameter(1, VariantLocationType.HAPLOTYPE)
        .list();
    if (rez != null) {
      getVariantAnnotations().addAll(rez);
    }
    setRequestAttribute("variantAnnotations", m_variantAnnotations);
    // Runs after the set is filled, so evidence covers exactly the annotations shown.
    getEvidenceMap().putAll(ViewVariantAnnotationAction.buildEvidenceMap(getHibernateSession(), m_variantAnnotations));
    setRequestAttribute("evidenceMap", m_evidenceMap);
  }

  /**
   * Builds a filtered list of tabs to show
   */
  private void buildTabList() {
    // The list is cleared first so only tabs chosen here remain, with OVERVIEW always at index 0.
    getTabList().clear();
    getTabList().add(TabType.OVERVIEW);
    if (getVariantAnnotations().size() > 0) {
      getTabList().add(TabType.GENETICS);
    }
    if (getHaplotype().getVipHaplotypeAnnotation() != null) {
      getTabList().add(TabType.VIP);
    }
    setRequestAttribute("initialTab", getInitialTab());
  }

  /**
   * Overrides superclass to set id on JSP page
   */
  @Override
  public String getInitialTab() {
    // Produces "tab" plus the tab's index. With tabs [OVERVIEW, GENETICS, VIP] and tab type VIP
    // the result is "tab2"; a null tab type gives "tab0"; a tab type missing from the list gives
    // indexOf -1 and so "tab-1".
    StringBuilder sb = new StringBuilder();
    sb.append("tab");
    int idx = 0;
    if (getTabType() != null) {
      idx = getTabList().indexOf(getTabType());
    }
    sb.append(idx);
    return sb.toString();
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getVipAnnLinks() {
    return m_vipAnnLinks;
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getDrugAnnotations() {
    return m_drugAnnotations;
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getChemAnnotations() {
    return m_chemAnnotations;
  }

  public String getObjId() {
    return m_objId;
  }

  public void setObjId(String objId) {
    m_objId = objId;
  }

  public SortedSet<BasicVariantAnnotation> getVariantAnnotations() {
    return m_variantAnnotations;
  }

  public void setVariantAnnotations(SortedSet<BasicVariantAnnotation> variantAnnotations) {
    m_variantAnnotations = variantAnnotations;
  }

  public Map<Long, String> getEvidenceMap() {
    return m_evidenceMap;
  }

}
