/*
 * Serves a web action that reports hit counts from the web log statistics table. It builds one
 * ranked list per statistic type, filtered by one site, an optional start and end year/month, an
 * optional resource id and an optional row limit. The framework fills those filters through the
 * setters before execute runs. execute then calls buildStatsOfType once per type; each call builds
 * a WHERE clause from the shared filter fields, runs a native SQL query and wraps each row as a
 * WebLogStatistic. It also loads the distinct years and sites stored in the table for the page's
 * selectors, and copies every result list onto the servlet request as an attribute.
 */
package org.dramevel.webapp.webwork.stats;

import com.opensymphony.webwork.ServletActionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.webapp.site.SiteMode;
import org.dramevel.webapp.site.WebLogStatistic;
import org.dramevel.webapp.site.WebLogStatisticType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a listing of statistics on web log stats
 */

public class ViewWebLogStatisticsAction extends BasicAction implements HibernateAware
{
  //--static members----------------------------------------------------------

  private static final Logger sf_logger = LoggerFactory.getLogger(ViewWebLogStatisticsAction.class);
  /**
   * Native table name used in the raw SQL of buildStatsOfType; the year and site lookups in
   * execute are HQL and name the mapped WebLogStatistic entity instead.
   */
  private static final String sf_tableName = "Web.WebLogStatistics";
  /**
   * Fallback site used when the site name given to setSite cannot be matched by lookupByName.
   */
  private SiteMode sf_defaultSite = SiteMode.LIVE;

  //--private members---------------------------------------------------------

  private int m_maxHits = -1;
  /**
   * Each date bound uses -1 for unset; buildWhereClause adds a condition only for bounds that are
   * set, and a month is used only together with its year.
   */
  private int m_month = -1;
  private int m_year = -1;
  private int m_toMonth = -1;
  private int m_toYear = -1;
  private String m_accId;
  /**
   * Site filter, appended by id into every WHERE clause and stored in every WebLogStatistic built;
   * setSite never leaves it null.
   */
  private SiteMode m_site = sf_defaultSite;
  private List<Integer> m_availableYears;
  private List<String> m_availableSiteNames;
  private List<WebLogStatistic> m_geneStats;
  private List<WebLogStatistic> m_drugStats;
  private List<WebLogStatistic> m_diseaseStats;
  private List<WebLogStatistic> m_pathwayStats;
  private List<WebLogStatistic> m_phenotypeDatasetStats;
  private List<WebLogStatistic> m_literatureAnnotationStats;
  private List<WebLogStatistic> m_submissionDownloadStats;
  private List<WebLogStatistic> m_geneGenotypeDownloadStats;
  private List<WebLogStatistic> m_genePhenotypeDownloadStats;
  private List<WebLogStatistic> m_phenotypeDatasetGenotypeDownloadStats;
  private List<WebLogStatistic> m_phenotypeDatasetPhenotypeDownloadStats;
  private List<WebLogStatistic> m_projectStats;
  private List<WebLogStatistic> m_webPageStats;


  //--getters/setters---------------------------------------------------------

  public String getSite()
  {
    // Returns the SiteMode's toString form, while getAvailableSiteNames lists short names, so the
    // two need not match textually.
    return m_site.toString();
  }

  public int getMonth()
  {
    return m_month;
  }

  public void setMonth(int month)
  {
    m_month = month;
  }

  public int getYear()
  {
    return m_year;
  }

  public void setSite(String siteName)
  {
    m_site = SiteMode.lookupByName(siteName);
    // An unmatched name falls back to the default instead of leaving a null site, which
    // buildWhereClause and getSite would dereference.
    if (m_site == null)
    {
      // default to the live site
      m_site = sf_defaultSite;
    }
  }

  public void setYear(int year)
  {
    m_year = year;
  }

  public int getMaxHits()
  {
    return m_maxHits;
  }

  public void setMaxHits(int maxHits)
  {
    m_maxHits = maxHits;
  }


  /**
   * Null until execute runs, and stays null if its query fails.
   */
  public List<Integer> getAvailableYears()
  {
    return m_availableYears;
  }

  public List<String> getAvailableSiteNames()
  {
    return m_availableSiteNames;
  }

  public List<WebLogStatistic> getGeneStats()
  {
    return m_geneStats;
  }

  public List<WebLogStatistic> getDrugStats()
  {
    return m_drugStats;
  }

  public List<WebLogStatistic> getDiseaseStats()
  {
    return m_diseaseStats;
  }

  public List<WebLogStatistic> getPathwayStats()
  {
    return m_pathwayStats;
  }

  public List<WebLogStatistic> getPhenotypeDatasetStats()
  {
    return m_phenotypeDatasetStats;
  }

  public List<WebLogStatistic> getLiteratureAnnotationStats()
  {
    return m_literatureAnnotationStats;
  }

  public List<WebLogStatistic> getSubmissionDownloadStats()
  {
    return m_submissionDownloadStats;
  }

  public List<WebLogStatistic> getGeneGenotypeDownloadStats()
  {
    return m_geneGenotypeDownloadStats;
  }

  public List<WebLogStatistic> getGenePhenotypeDownloadStats()
  {
    return m_genePhenotypeDownloadStats;
  }

  public List<WebLogStatistic> getPhenotypeDatasetGenotypeDownloadStats()
  {
    return m_phenotypeDatasetGenotypeDownloadStats;
  }

  public List<WebLogStatistic> getPhenotypeDatasetPhenotypeDownloadStats()
  {
    return m_phenotypeDatasetPhenotypeDownloadStats;
  }

  public List<WebLogStatistic> getProjectStats()
  {
    return m_projectStats;
  }

  public List<WebLogStatistic> getWebPageStats()
  {
    return m_webPageStats;
  }

  //--public methods----------------------------------------------------------

  public String execute()
  {
    try
    {
      // lookup web statistics
      m_geneStats = buildStatsOfType(WebLogStatisticType.GENE);
      m_drugStats = buildStatsOfType(WebLogStatisticType.DRUG);
      m_diseaseStats = buildStatsOfType(WebLogStatisticType.DISEASE);
      m_pathwayStats = buildStatsOfType(WebLogStatisticType.PATHWAY);
      m_phenotypeDatasetStats = buildStatsOfType(WebLogStatisticType.PHENOTYPE_DATASET);
      m_literatureAnnotationStats = buildStatsOfType(WebLogStatisticType.LITERATURE_ANNOTATION);
      m_submissionDownloadStats = buildStatsOfType(WebLogStatisticType.SUBMISSION_DOWNLOAD);
      m_geneGenotypeDownloadStats = buildStatsOfType(WebLogStatisticType.GENE_GENOTYPE_DOWNLOAD);
      m_genePhenotypeDownloadStats = buildStatsOfType(WebLogStatisticType.GENE_PHENOTYPE_DOWNLOAD);
      m_phenotypeDatasetGenotypeDownloadStats = buildStatsOfType(WebLogStatisticType.PHENOTYPE_DATASET_GENOTYPE_DOWNLOAD);
      m_phenotypeDatasetPhenotypeDownloadStats = buildStatsOfType(WebLogStatisticType.PHENOTYPE_DATASET_PHENOTYPE_DOWNLOAD);
      m_projectStats = buildStatsOfType(WebLogStatisticType.PROJECT);
      m_webPageStats = buildStatsOfType(WebLogStatisticType.WEB_PAGE);
    }
    catch (PgkbException ex)
    {
      sf_logger.error("Error getting statistics", ex);
      addActionError(getText("err.default"));
    }

    // get list of possible years
    try
    {
      // Distinct years present in the whole table, ascending, regardless of the current filters,
      // so the form can offer every year that has data.
      m_availableYears = getHibernateSession()
          .createQuery("SELECT wls.year FROM WebLogStatistic wls GROUP BY wls.year ORDER BY wls.year")
          .list();
    }
    catch (Exception ex)
    {
      sf_logger.error("Error getting available years", ex);
      addActionError(getText("err.default"));
    }

    // get list of possible sites
    try
    {
      // The HQL query yields the mapped site property, which is cast to SiteMode and turned into
      // its short name for the site selector.
      List availableSites = getHibernateSession()
          .createQuery("SELECT wls.site FROM WebLogStatistic wls GROUP BY wls.site ORDER BY wls.site")
          .list();
      m_availableSiteNames = new ArrayList<>(availableSites.size());
      for (Object obj : availableSites)
      {
        m_availableSiteNames.add(((SiteMode) obj).getShortName());
      }
    }
    catch (Exception ex)
    {
      sf_logger.error("Error getting available sites", ex);
      addActionError(getText("err.default"));
    }

    // get the current servlet request to keep track of the data
    HttpServletRequest httpRequest = ServletActionContext.getRequest();
    // When the request is null the lists are reachable only through the getters.
    if (httpRequest != null)
    {
      httpRequest.setAttribute("geneStats", m_geneStats);
      httpRequest.setAttribute("drugStats", m_drugStats);
      httpRequest.setAttribute("diseaseStats", m_diseaseStats);
      httpRequest.setAttribute("pathwayStats", m_pathwayStats);
      httpRequest.setAttribute("phenotypeDatasetStats", m_phenotypeDatasetStats);
      httpRequest.setAttribute("literatureAnnotationStats", m_literatureAnnotationStats);
      httpRequest.setAttribute("submissionDownloadStats", m_submissionDownloadStats);
      httpRequest.setAttribute("geneGenotypeDownloadStats", m_geneGenotypeDownloadStats);
      httpRequest.setAttribute("genePhenotypeDownloadStats", m_genePhenotypeDownloadStats);
      httpRequest.setAttribute("phenotypeDatasetGenotypeDownloadStats", m_phenotypeDatasetGenotypeDownloadStats);
      httpRequest.setAttribute("phenotypeDatasetPhenotypeDownloadStats", m_phenotypeDatasetPhenotypeDownloadStats);
      httpRequest.setAttribute("projectStats", m_projectStats);
      httpRequest.setAttribute("webPageStats", m_webPageStats);
    }


    // SUCCESS is returned even when errors were added above, so the view can receive null lists
    // alongside the action errors.
    return SUCCESS;
  }

  @SuppressWarnings("unchecked")
  private List<WebLogStatistic> buildStatsOfType(WebLogStatisticType type)
      throws PgkbException
  {
    // a negative max hits means no limit, so it can't be used as a capacity
    List<WebLogStatistic> stats = new ArrayList<>(Math.max(m_maxHits, 0));

    // build the query

    StringBuilder command = new StringBuilder()
        .append("SELECT wls.resourceId, min(wls.description), sum(wls.count)")
        .append(" FROM ").append(sf_tableName).append(" wls ")
        .append(buildWhereClause(type))
        .append(" GROUP BY wls.type, wls.resourceId ORDER BY sum(wls.count) desc");
    // Rows are grouped by type and resource id, so one statistic covers every month in range: its
    // count is the sum of the monthly counts, its description the smallest one, and the busiest
    // resources come first.
    try
    {
      List rez;
      // The same trimmed-to-null test decides here whether :accId is bound and in buildWhereClause
      // whether it appears in the SQL, so the two checks must change together or the query carries
      // an unbound or unused parameter.
      if (StringUtils.trimToNull(m_accId) != null)
      {
        // the accession id is bound as a parameter rather than written into the query
        rez = getHibernateSession().createSQLQuery(command.toString()).setString("accId", StringUtils.trimToNull(getAccId())).setMaxResults(m_maxHits).list();
      }
      else
      {
        rez = getHibernateSession().createSQLQuery(command.toString()).setMaxResults(m_maxHits).list();
      }
      for (Object result : rez)
      {
        // Columns arrive in SELECT order: resource id, description, summed count; the sum is read
        // as a BigDecimal and narrowed with intValue, which drops any fraction and keeps only the
        // low 32 bits of very large totals.
        Object[] fields = (Object[]) result;
        String resourceId = (String) fields[0];
        String desc = (String) fields[1];
        int count = ((BigDecimal) fields[2]).intValue();
        // Every row gets the requested start year and month, possibly swapped by buildWhereClause,
        // not the months its counts came from; with no start set these are -1.
        stats.add(new WebLogStatistic(type, m_year, m_month, resourceId, desc, count, m_site));
      }
    }
    catch (Exception e)
    {
      if (!(e instanceof PgkbException))
      {
        // Any other failure is wrapped so that execute's single catch handles it.
        throw new PgkbException(e);
      }
    }


    return stats;
  }

  private String buildWhereClause(WebLogStatisticType type)
  {

    //if getYear > getToYear then flip years
    if (getYear() != -1 && getToYear() != -1 && getYear() > getToYear())
    {
      // Swaps the fields themselves, not local copies, so the first call in execute normalizes
      // them and later calls and the getters see the ordered range; e.g. 2012/5 to 2010/8 becomes
      // 2010/8 to 2012/5.
      Integer year = getYear();
      Integer month = getMonth();
      setYear(getToYear());
      setMonth(getToMonth());
      setToYear(year);
      setToMonth(month);
    }
    //if years equal then flip months
    if (getYear() != -1 && getToYear() != -1 && getMonth() != -1 && getToMonth() != -1 && getYear() == getToYear() && getMonth() > getToMonth())
    {
      // With equal years only the months are swapped, e.g. 2011/9 to 2011/2 becomes 2011/2 to
      // 2011/9; if either month is -1 nothing is swapped.
      Integer month = getMonth();
      setMonth(getToMonth());
      setToMonth(month);
    }
    StringBuilder whereClause = new StringBuilder();
    // Type and site ids are appended straight into the SQL text; only the accession id is a bound
    // parameter.
    whereClause.append("WHERE wls.type=").append(type.getId());
    whereClause.append(" AND wls.site=").append(m_site.getId());
    if (m_year != -1 && m_month != -1)
    {
      // A start year with a month keeps rows from that month onward in that year plus all later
      // years; e.g. 2010 and 3 gives AND ((wls.year=2010 and wls.month>=3) or wls.year>2010).
      whereClause.append(" AND ((wls.year=").append(getYear()).append(" and wls.month>=").append(getMonth()).append(") or wls.year>").append(getYear()).append(")");
    }
    else if (m_year != -1)
    {
      // A start year without a month starts at January of that year, since every month of it
      // passes.
      whereClause.append(" AND wls.year>=").append(m_year);
    }
    if (m_toYear != -1 && m_toMonth != -1)
    {
      // The end bound mirrors the start: 2011 and 6 keeps 2011 up to month 6 plus every earlier
      // year.
      whereClause.append(" AND ((wls.year=").append(getToYear()).append(" and wls.month<=").append(getToMonth()).append(") or wls.year<").append(getToYear()).append(")");
    }
    else if (m_toYear != -1)
    {
      whereClause.append(" AND wls.year<=").append(m_toYear);
    }
    if (StringUtils.trimToNull(m_accId) != null)
    {
      // Bound in buildStatsOfType under the same trimmed-to-null check.
      whereClause.append(" AND wls.resourceId=:accId");
    }
    return whereClause.toString();
  }

  public int getToMonth()
  {
    return m_toMonth;
  }

  public void setToMonth(int toMonth)
  {
    m_toMonth = toMonth;
  }

  public int getToYear()
  {
    return m_toYear;
  }

  public void setToYear(int toYear)
  {
    m_toYear = toYear;
  }

  public String getAccId()
  {
    return m_accId;
  }

  public void setAccId(String accId)
  {
    m_accId = accId;
  }

}
