package org.dramevel.hibernate;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolationException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.pretty.MessageHelper;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;
import org.dramevel.model.submission.Submission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides one Hibernate {@link SessionFactory} per database and a quick way
 * of getting a new {@link Session} from it. 
 * It also handles some common configuration.
 * 
 */
public class HibernateUtils {

  /**
   * DEFAULT has no config file of its own. getSessionFactory resolves it to LIVE or PREVIEW first.
   */
  public enum Database {
    DEFAULT,
    LIVE,
    PREVIEW,
    DBMON,
    DICTIONARY
  }


  private static final Logger sf_logger = LoggerFactory.getLogger(HibernateUtils.class);
  /**
   * Holds one lazily built factory per database. Every read or write happens inside a synchronized
   * block on this map.
   */
  private static final Map<Database,SessionFactory> sf_sessionFactoryMap = Maps.newHashMap();

  /**
   * Holds the driver class named in each config file, so shutdown deregisters only those. It is
   * written only while the map lock is held.
   */
  private static final Set<String> sf_driverNames = Sets.newHashSet();


  /**
   * DEFAULT must be resolved before this is called, or it throws.
   */
  private static SessionFactory initializeSessionFactory(Database db) {
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("Initializing " + db + " session factory");
    }
    switch (db) {
      case PREVIEW:
        return buildSessionFactory("preview-hibernate.cfg.xml");
      case LIVE: 
        return buildSessionFactory("live-hibernate.cfg.xml");
      case DICTIONARY:
        return buildSessionFactory("dict-hibernate.cfg.xml");
      case DBMON:
        return buildSessionFactory("dbmon-hibernate.cfg.xml");
      default: throw new UnsupportedOperationException("Unsupported database: " + db);
    }
  }


  public static SessionFactory getSessionFactory(Database db) {
    // DEFAULT is resolved before the lookup, so DEFAULT and the schema it maps to share one cached
    // factory.
    if (db == Database.DEFAULT) {
      db = Global.isDefaultToLiveSchema() ? Database.LIVE : Database.PREVIEW;
    }

    SessionFactory sf;
    // The lock is held while the factory builds, so a factory is never built twice; other callers
    // wait meanwhile.
    synchronized(sf_sessionFactoryMap) {
      sf = sf_sessionFactoryMap.get(db);
      if (sf == null) {
        sf = initializeSessionFactory(db);
        sf_sessionFactoryMap.put(db, sf);
      }
    }
    return sf;
  }

  public static Session getSession() {
    return getSession(Database.DEFAULT);
  }

  public static Session getLiveSession() {
    return getSession(Database.LIVE);
  }

  public static Session getDictionarySession() {
    return getSession(Database.DICTIONARY);
  }

  /**
   * Gets a session.
   * @param db the database to return a session for
   * @return a brand new session
   */
  public static Session getSession(Database db) {
    if (sf_logger.isDebugEnabled()) {
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      // Frames 0 and 1 are getStackTrace and this method, so only the next two frames show the
      // caller.
      sf_logger.debug("New H3 session opened\n\t" + Joiner.on("\n\t").join(Arrays.asList(trace).subList(0, 4)));
    }
    // Every session starts with an open transaction. commit, rollback and close all expect one.
    Session session = getSessionFactory(db).openSession();
    session.beginTransaction();
    return session;
  }

  /**
   * Gets an AuditReader which allows for the reading and auditing of past revision history.
   * @param session The current session to put the AuditReader on
   * @return an initialized AuditReader
   */
  public static AuditReader getAuditReader(Session session) {
    return AuditReaderFactory.get(session);
  }


  /**
   * This function is used to create new instances of classes that will be inserted into the database.
   * It's used rather than {@link Class#newInstance()} because we need to assign ID's.
   * @param session the current hibernate session
   * @param clz the class to instantiate; an id is assigned if it is an
   * {@link AccessionIdentifier}, {@link BasicObject} or {@link Submission}
   * @return a new instance with a newly assigned id field
   * @throws PgkbException if there is a problem instantiating the object
   */
  public static <T> T newInstance(Session session, Class<T> clz) throws PgkbException {
    try {
      T obj = clz.newInstance();
      // The order matters: an object that is both an AccessionIdentifier and a BasicObject gets
      // only an accession id.
      if (obj instanceof AccessionIdentifier) {
        // Oracle-style sequence query. A value of 12345 gives "PA12345"; toPlainString keeps
        // exponent notation out of the id.
        BigDecimal id = (BigDecimal)session.createSQLQuery("select accession_seq.nextval from dual").uniqueResult();
        ((AccessionIdentifier)obj).setAccessionId("PA" + id.toPlainString());
      }
      else if (obj instanceof BasicObject) {
        BigDecimal id = (BigDecimal)session.createSQLQuery("select id_seq.nextval from dual").uniqueResult();
        ((BasicObject)obj).setId(id.longValue());
      }
      else if (obj instanceof Submission) {
        BigDecimal id = (BigDecimal)session.createSQLQuery("select submission_seq.nextval from dual").uniqueResult();
        ((Submission)obj).setSubmissionId("PS" + id.toPlainString());
      }
      return obj;
    } catch (Exception ex) {
      // Any failure is wrapped here, including a class without an accessible no-arg constructor or
      // a null sequence result.
      throw new PgkbException("Error instantiating new instance of " + clz.getCanonicalName(), ex);
    }
  }


  /**
   * Commits a transaction on this session and starts a new one.  This is a convenience method instead of having
   * to reference {@link Session#getTransaction()}.
   * @param session the current session
   * @throws IllegalStateException if the session has no active transaction to commit
   * @throws HibernateValidationException if an invalid object was tried to be inserted in the database
   */
  public static void commit(Session session) {
    // A null session is ignored here, while rollback throws on null.
    if (session != null) {
      Transaction transaction = session.getTransaction();
      if (transaction != null && transaction.isActive()) {
        try {
          transaction.commit();
        } catch (ConstraintViolationException ex) {
          // When validation fails, the violations are turned into a readable message and no new
          // transaction is begun.
          throw new HibernateValidationException(ex);
        }
        // A new transaction is begun so the session stays in the state getSession returns.
        session.beginTransaction();
      }
      else {
        throw new IllegalStateException("No transaction to commit");
      }
    }
  }


  /**
   * Rolls back a transaction and starts a new one on this session.
   * @param session the session to perform a rollback on
   * @throws IllegalStateException if the session is null
   */
  public static void rollback(Session session) {
    if (session != null) {
      Transaction transaction = session.getTransaction();
      if (transaction != null && transaction.isActive()) {
        transaction.rollback();
      }
      // A fresh transaction is begun even when none was active.
      session.beginTransaction();
    } else {
      throw new IllegalStateException("No transaction to rollback");
    }
  }

  
  /**
   * Closes the session, rolling back any active transaction.
   * @param session the session to close
   */
  public static void close(Session session) {
    // Failures are logged and never rethrown, so this can be called from finally blocks.
    try {
      if (session != null) {
        if (session.isOpen()) {
          Transaction transaction = session.getTransaction();
          if (transaction != null) {
            if (transaction.isActive()) {
              // Uncommitted work is discarded, so callers must commit before closing.
              transaction.rollback();
            } else {
              sf_logger.warn("Closing a session where transaction is not active!");
            }
          }
          session.clear();
          session.close();
          if (sf_logger.isDebugEnabled()) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            sf_logger.debug("H3 session closed\n\t" + Joiner.on("\n\t").join(Arrays.asList(trace).subList(0, 4)));
          }
        }
      }
    } catch (Exception ex) {
      sf_logger.error("Error closing session" ,ex);
    }
  }


  /**
   * Closes all session factories, deregisters the driver classes, etc.
   */
  public static void shutdown() {
    // Takes the same lock as getSessionFactory, so no factory is built mid-shutdown. A later
    // request builds a new factory.
    synchronized (sf_sessionFactoryMap) {
      for (Database db : sf_sessionFactoryMap.keySet()) {
        sf_sessionFactoryMap.get(db).close();
      }
      sf_sessionFactoryMap.clear();

      // only deregister the JDBC drivers that were configured for Hibernate
      Enumeration<Driver> drivers = DriverManager.getDrivers();
      while (drivers.hasMoreElements()) {
        Driver driver = drivers.nextElement();
        String driverName = driver.getClass().getName();
        if (sf_driverNames.contains(driverName)) {
          try {
            DriverManager.deregisterDriver(driver);
          } catch (Exception ex) {
            sf_logger.error("Unable to deregister " + driver.getClass(), ex);
          }
        } else {
          sf_logger.warn("Not deregistering {} (not used by Hibernate)", driverName);
        }
      }
    }
  }


  private static SessionFactory buildSessionFactory(String configFilename) {
    // configures settings from the given config file
    Configuration config = new Configuration().configure(configFilename);
    // Records the driver from each config file, so shutdown knows which drivers Hibernate used.
    sf_driverNames.add(config.getProperty("connection.driver_class"));
    // Hibernate's exceptions (e.g. StaleObjectStateException) build their message with
    // MessageHelper only when it is read; a command-line job run by mvn exec:java fails only after
    // its class loader is closed, so the class is loaded now and the job's own error is shown.
    sf_logger.debug("Messages by {}", MessageHelper.class.getName());
    ServiceRegistry serviceRegistry =
        new ServiceRegistryBuilder().applySettings(config.getProperties()).buildServiceRegistry();
    return config.buildSessionFactory(serviceRegistry);
  }
}
