/*
 * Holds one visit count for a resource, keyed by statistic type, year, month and site. It maps
 * that count to two stores: a JPA table through the annotated getters and a com.sleepycat.persist
 * entity through the annotated fields. The key parts live only in the nested Key, and the entity's
 * type, year, month, resource and site accessors read and write through it, so both mappings see
 * the same values.
 */
package org.dramevel.webapp.site;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.model.AbstractBasicObject;

/**
 * This object keeps track of visitations to the various resources across DrameVel.
 *
 */
@Entity
@Table(name = "WeblogStatistics", schema = "Web")
@AttributeOverride(name = "id", column = @Column(name = "weblogStatisticId"))
@com.sleepycat.persist.model.Entity
public class WebLogStatistic extends AbstractBasicObject
{
  /**
   * Created eagerly so the setters work on an instance built with the no-argument constructor.
   */
  @PrimaryKey
  private Key m_key = new Key();

  private String m_description;
  private int m_count;


  /**
   * Needed by both persistence frameworks, which create instances reflectively before filling
   * their state.
   */
  public WebLogStatistic()
  {
  }

  public WebLogStatistic(WebLogStatisticType type, int year, int month,
                         String resourceId, String description, int count, SiteMode site)
  {
    this(new Key(type, year, month, resourceId, site), description, count);
  }

  public WebLogStatistic(Key key, String description, int count)
  {
    m_key = key;
    m_description = description;
    m_count = count;
  }

  /**
   * Transient keeps JPA from mapping the Key object itself; its parts are mapped through the
   * column getters below.
   */
  @Transient
  public Key getKey()
  {
    return m_key;
  }

  @Column(name = "type")
  public WebLogStatisticType getType()
  {
    return m_key.getType();
  }

  public void setType(WebLogStatisticType type)
  {
    m_key.setType(type);
  }

  @Column(name = "year")
  public int getYear()
  {
    return m_key.getYear();
  }

  public void setYear(int year)
  {
    m_key.setYear(year);
  }

  @Column(name = "month")
  public int getMonth()
  {
    return m_key.getMonth();
  }

  public void setMonth(int month)
  {
    m_key.setMonth(month);
  }

  @Column(name = "resourceId")
  @Length(max = 4000)
  public String getResourceId()
  {
    return m_key.getResourceId();
  }

  public void setResourceId(String resourceId)
  {
    m_key.setResourceId(resourceId);
  }

  @Column(name = "site")
  @Type(type = "siteMode")
  public SiteMode getSite()
  {
    return m_key.getSite();
  }

  public void setSite(SiteMode site)
  {
    m_key.setSite(site);
  }

  @Column(name = "description")
  @Length(max = 4000)
  public String getDescription()
  {
    return m_description;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  @Column(name = "count")
  public int getCount()
  {
    return m_count;
  }

  public void setCount(int count)
  {
    m_count = count;
  }

  @Override
  public String toString()
  {
    return m_key.toString() + " = " + getCount();
  }


  /**
   * The KeyField numbers set the sort order of stored keys: by type id, then resource id, year,
   * month and site, so all entries of one type and resource sit together in date order.
   */
  @Persistent
  public static class Key
  {
    @KeyField(1)
    private int m_typeId;
    @KeyField(2)
    private String m_resourceId;
    @KeyField(3)
    private int m_year;
    @KeyField(4)
    private int m_month;
    @KeyField(5)
    private int m_siteId;

    public Key()
    {
    }

    public Key(WebLogStatisticType type, int year, int month, String resourceId, SiteMode site)
    {
      // Only numeric ids are stored, and getType and getSite turn them back into enums; a null
      // type or site here throws a NullPointerException.
      m_typeId = type.getId();
      m_month = month;
      m_year = year;
      m_resourceId = resourceId;
      m_siteId = site.getId();
    }

    public WebLogStatisticType getType()
    {
      return WebLogStatisticType.lookupById(m_typeId);
    }

    public void setType(WebLogStatisticType type)
    {
      m_typeId = type.getId();
    }

    public int getYear()
    {
      return m_year;
    }

    public void setYear(int year)
    {
      m_year = year;
    }

    public int getMonth()
    {
      return m_month;
    }

    public void setMonth(int month)
    {
      m_month = month;
    }

    public String getResourceId()
    {
      return m_resourceId;
    }

    public void setResourceId(String resourceId)
    {
      m_resourceId = resourceId;
    }

    public SiteMode getSite()
    {
      return SiteMode.lookupById(m_siteId);
    }

    public void setSite(SiteMode site)
    {
      m_siteId = site.getId();
    }

    @Override
    public String toString()
    {
      // The site is not part of this text, so keys differing only by site print alike; the month
      // is unpadded, giving 3 rather than 03.
      return getType() + ", " + m_year + "/" + m_month + ": " + m_resourceId;
    }
  }
}
