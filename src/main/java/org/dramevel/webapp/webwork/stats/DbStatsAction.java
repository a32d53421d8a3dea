/*
 * Loads the stored statistic rows in the "DbStats" category, groups their counts by statistic type
 * with one inner map per schema, and reads the property that records when the statistics were
 * collected. Rows whose live count is positive and whose preview count is zero are shown under a
 * single COMMON entry; every other row keeps separate LIVE and PREVIEW entries. Failures are
 * recorded as action errors, and the page renders with whatever was loaded.
 */
package org.dramevel.webapp.webwork.stats;

import com.google.common.collect.Maps;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.dramevel.api.PgkbProperty;
import org.dramevel.webapp.site.PgkbStatistic;
import org.dramevel.webapp.site.PgkbStatisticType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This action looks up the various database statistics and presents them in a sorted web view.
 */
public class DbStatsAction extends BasicAction implements HibernateAware
{
  /**
   * A TreeMap, so the types are listed in PgkbStatisticType's natural order.
   */
  private Map<PgkbStatisticType, Map<String, Integer>> m_systemStats = Maps.newTreeMap();
  private PgkbProperty m_statDate;
  /**
   * Uses the default locale's format, so 12345 renders as "12,345" in an English locale.
   */
  private NumberFormat m_numberFormat;

  private static final String sf_systemStatCategory = "DbStats";
  private static final String sf_common = "COMMON";
  private static final String sf_preview = "PREVIEW";
  private static final String sf_live = "LIVE";

  public DbStatsAction()
  {
    m_numberFormat = NumberFormat.getInstance();
  }

  public Map<PgkbStatisticType, Map<String, Integer>> getSystemStats()
  {
    return m_systemStats;
  }

  /**
   * Returns the value of {@link #m_statDate}.
   */
  public String getStatDate()
  {
    // Returns null when the property row is absent or execute failed before reading it.
    return m_statDate == null ? null : m_statDate.getValue();
  }

  /**
   * Manually formats the number.
   */
  public String formatNumber(int num)
  {
    return m_numberFormat.format(num);
  }

  public String execute()
  {
    try
    {
      Session session = getHibernateSession();
      @SuppressWarnings({"unchecked"})
      List<PgkbStatistic> statistics = session.createQuery("from PgkbStatistic p where p.category=?")
        .setString(0, sf_systemStatCategory)
        .list();
      for (PgkbStatistic stat : statistics)
      {
        Map<String, Integer> schemaMap = Maps.newHashMap();
        // For example, live 500 and preview 0 give {COMMON=500}, while live 0 and preview 0 give
        // LIVE=0 and PREVIEW=0.
        if (stat.getLive()>0 && stat.getPreview()==0)
        {
          schemaMap.put(sf_common, stat.getLive());
        }
        else
        {
          schemaMap.put(sf_live, stat.getLive());
          schemaMap.put(sf_preview, stat.getPreview());
        }
        // If two rows share a type, the later one replaces the earlier.
        m_systemStats.put(stat.getType(), schemaMap);
      }
      // look up the date when the stats were collected
      m_statDate = (PgkbProperty)session.get(PgkbProperty.class, "lastTimeStatisticsCollected");
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return SUCCESS;
  }
}
