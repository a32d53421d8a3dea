package org.dramevel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.dramevel.api.PgkbProperty;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;

public class PgkbPropertyUtils {
  private static final DateFormat sf_dateFormatter = DateFormat.getDateInstance(DateFormat.LONG);

  // Prevent instantiation
  private PgkbPropertyUtils() { }


  /**
   * Method that returns the specified property.
   *
   * @param   session         an open Hibernate session
   * @param   key             a String containing a property name
   * @return  a PgkbProperty object, or null if there is none
   */
  public static PgkbProperty getProperty(Session session, String key) {
    List rez = session.createQuery("from PgkbProperty pp where pp.name=?")
      .setString(0, key).list();
    if (!rez.isEmpty()) {
      return (PgkbProperty)rez.get(0);
    } else {
      return null;
    }
  }

  /**
   * Method that updates the named property with the specified value.
   * (If the property does not exist, this method will create it
   * automatically.)
   *
   * @param   session         an open Hibernate session
   * @param   key             a String containing a property name
   * @param   value           a String with the new value to use for the property
   */
  public static void updateProperty(Session session, String key, String value)
        throws PgkbException {
    PgkbProperty prop = PgkbPropertyUtils.getProperty(session, key);
    if (prop == null) {
      prop = HibernateUtils.newInstance(session, PgkbProperty.class);
      prop.setName(key);
      prop.setValue(value);
      session.save(prop);
    } else {
      prop.setValue(value);
    }
  }

  /**
   * Method that updates the named property with the specified value.
   * (If the property does not exist, this method will create it
   * automatically.)
   *
   * @param   session         an open Hibernate session
   * @param   key             a String containing a property name
   * @param   value           a Date object to use for updating the property
   */
  public static void updateProperty(Session session, String key, Date value)
        throws PgkbException {
    String formatted;
    synchronized (sf_dateFormatter) {
      formatted = sf_dateFormatter.format(value);
    }
    updateProperty(session, key, formatted);
  }

  /**
   * Method that parses a date value stored in the specified property.
   *
   * @param   prop           a PgkbProperty object whose value should be a date
   * @return  a Date object parsed from the property's value
   */
  public static Date parseDateValue(PgkbProperty prop) throws PgkbException {
    try {
      synchronized (sf_dateFormatter) {
        return sf_dateFormatter.parse(prop.getValue());
      }
    } catch (ParseException ex) {
      throw new PgkbException("Error parsing date", ex);
    }
  }

  /**
   * Method that returns the wiki-update-requested property for the
   * current schema.
   *
   * @param   session         an open Hibernate session
   * @return  the wiki-update-requested PgkbProperty object, or null if there is none
   */
  public static PgkbProperty getWikiUpdateRequestedProperty(Session session)
      throws PgkbException {
    String propertyKey = getWikiUpdateRequestedKey(session);
    return getProperty(session, propertyKey);
  }

  /**
   * Method that returns the key of the wiki-update-requested property
   * for the current schema (live or preview).
   *
   * @param   session         an open Hibernate session
   * @return  a String containing the key for the wiki-update-requested property
   */
  public static String getWikiUpdateRequestedKey(Session session)
      throws PgkbException {
    String propertyKey;
    if (DbUtils.isLiveSchema(session)) {
      propertyKey = "wikiUpdateRequested-www";
    } else {
      propertyKey = "wikiUpdateRequested-preview";
    }
    return propertyKey;
  }
}
