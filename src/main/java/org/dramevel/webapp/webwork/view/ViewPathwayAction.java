package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.util.PathwayUtils;
import org.dramevel.xwork.HibernateAware;

/**
 * Action to view a pathway
 */
public class ViewPathwayAction extends AbstractViewTabbedObjectAction<Pathway> implements HibernateAware {

  /**
   * SimpleDateFormat is not thread-safe. getPathwayDateFormat() returns a new instance on each
   * call, and each action instance keeps its own.
   */
  private DateFormat m_pathwayDateFormat = getPathwayDateFormat();
  private Pathway m_pathway;
  private Literature m_pggPublication;
  private SortedSet<DataAnnotation> m_descriptions = Sets.newTreeSet();
  private SortedSet<Conversion> m_components = Sets.newTreeSet();
  /**
   * Static and mutable, shared by all instances.
   */
  private static List<DataSource> m_dataSources = Lists.newArrayList();
  private SetMultimap<Conversion, String> m_componentEvidence;

  static {
    m_dataSources.add(DataSource.DRAMEVEL);
    m_dataSources.add(DataSource.FDA);
  }

  /**
   * Constructor.
   */
  public ViewPathwayAction() {
  }

  public static DateFormat getPathwayDateFormat() {
    return new SimpleDateFormat("MM/dd/yyyy");
  }

  public Pathway getPathway() {
    return m_pathway;
  }

  public Literature getPggPublication() {
    return m_pggPublication;
  }

  public Set<DataAnnotation> getDescriptions() {
    return m_descriptions;
  }

  public SortedSet<Conversion> getComponents() {
    return m_components;
  }

  public List<DataSource> getDataSources() {
    return m_dataSources;
  }

  /**
   * Formats a date to proper formatting for the JSP.
   *
   * @param date date to format
   * @return formatted date string
   */
  public String formatDate(Date date) {
    // The date must be non-null.
    return m_pathwayDateFormat.format(date);
  }

  /**
   * Formats date to proper formatting for the JSP.
   *
   * @return date created string
   */
  public String getDateCreated() {
    return m_pathwayDateFormat.format(m_pathway.getDateCreated());
  }

  /**
   * Format date to proper formatting for the JSP.
   *
   * @return date last updated string
   */
  public String getDateLastUpdated() {
    return m_pathwayDateFormat.format(m_pathway.getDateLastUpdated());
  }

  /**
   * Checks whether or not the Excel evidence file exists.
   *
   * @return true if file exists, false otherwise
   */
  public boolean pathwayEvidenceFileExists() {
    // Path is "/views/pathway/" + accession id + "-evidence.xls", for example
    // "/views/pathway/PA123-evidence.xls". getRealPath returns null when the container cannot map
    // the path to disk, and new File(null) then throws.
    File file = new File(ServletActionContext.getServletContext().getRealPath("/views/pathway/" +
        m_pathway.getAccessionId() + "-" + "evidence.xls"));
    return file.exists();
  }

  /**
   * Check if any of the relationship tables will have data to determine if the 'Related' tab needs to be displayed.
   * In edit mode the tab is always shown.
   *
   * @return true if in edit mode or any of the relationship tables will display data
   */
  public boolean isShowRelatedTab() {
    // Needs m_pathway, so valid only after execute() has set it.
    return isEditMode() ||
        !m_pathway.getRelatedDiseases().isEmpty() ||
        !m_pathway.getRelatedDrugs().isEmpty() ||
        !m_pathway.getRelatedGenes().isEmpty() ||
        !m_pathway.getRelatedPathways().isEmpty() ||
        !m_pathway.getAlternateViews().isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute() {
    try {
      m_pathway = getObject();

      if (m_pathway.getPggPmid() != null) {
        m_pggPublication = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_pathway.getPggPmid());
        setRequestAttribute("pggPublication", m_pggPublication);
      }

      Date timestamp = new Date();
      String defaultDate = formatDate(timestamp);
      setRequestAttribute("defaultDate", defaultDate);

      Session session = getHibernateSession();
      @SuppressWarnings("unchecked")
      List<DataAnnotation> results = session
          .createQuery("select da from DbDataAnnotation da join da.targets t where t.accessionId = ? and da.valid=? and da.type=?")
          .setString(0, getObject().getAccessionId()).setBoolean(1, true).setParameter(2, DataAnnotationType.DESCRIPTION).list();
      m_descriptions.addAll(results);
      setRequestAttribute("descriptions", m_descriptions);
      setRequestAttribute("dataSources", getDataSources());

      // get shared components/controllers and evidence
      Object[] comps = PathwayUtils.getConversions(getHibernateSession(), m_pathway, true);
      m_components = (SortedSet<Conversion>)comps[0];
      m_componentEvidence = (SetMultimap<Conversion, String>)comps[1];

      return Action.SUCCESS;
    } catch (Exception ex) {
      addActionError(ex);
      return Action.ERROR;
    }
  }

  /**
   * Resolve entities and return set (sorted)
   *
   * @param entities entities to resolve
   * @return set (sorted)
   */
  public SortedSet<AccessionIdentifier> resolveEntities(SortedSet<AccessionIdentifier> entities) throws PgkbException {
    return PathwayUtils.resolveEntities(getHibernateSession(), entities);
  }

  /**
   * Resolve controls and return set (sorted)
   *
   * @param controls controls to resolve
   * @return set (sorted)
   */
  public SortedSet<AccessionIdentifier> resolveControls(SortedSet<AccessionIdentifier> controls) throws PgkbException {
    return PathwayUtils.resolveControls(getHibernateSession(), controls);
  }

  /**
   * Gets the literature evidence (PMIDs) for a conversion.
   *
   * @param conversion conversion to get evidence for
   * @return set of PMIDs found for the conversion
   */
  public Set<String> resolvePmids(Conversion conversion) {
    // Null until execute() reaches the getConversions call. After that, a conversion with no
    // evidence gives an empty set, not null.
    return m_componentEvidence.get(conversion);
  }

}
