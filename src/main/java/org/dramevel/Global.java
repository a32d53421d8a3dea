package org.dramevel;

import com.google.common.collect.Sets;

import java.util.ResourceBundle;
import java.util.Set;

import net.sf.ehcache.CacheManager;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.PropertiesEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global static methods that don't fit well into other classes.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class Global {

  /**
   * Holds a PropertiesEvaluator and provides a method to get it (kept in a separate class so it is only loaded on first access).
   */
  public static class PropertiesSingleton {
    /**
     * Built when PropertiesSingleton is first touched; if the DrameVel bundle is missing,
     * getBundle throws and that first access fails.
     */
    private static final PropertiesEvaluator sf_properties = new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel"));

    public static PropertiesEvaluator getProperties() {
      return sf_properties;
    }
  }


  /**
   * Holds the core mail logger.
   */
  public static class MailLoggerSingleton {
    private static final Logger sf_coreMailLogger = LoggerFactory.getLogger("coreMailLogger");

    public static Logger getLogger() {
      return sf_coreMailLogger;
    }
  }


  public static final String MDC_LOG_KEY = "pgkb-logKey";
  public static final String MDC_DATA = "pgkb-data";
  public static final String MDC_USER = "pgkb-user";
  public static final String MDC_SUBJECT = "pgkb-subject";

  /**
   * Guarded by locking on the set itself; registerThreadLocal and shutdown both hold that lock.
   */
  private static final Set<ThreadLocal> sf_threadLocals = Sets.newHashSet();
  private static boolean sf_isInitialized = false;


  private Global() {
  }


  /**
   * Initializes Global (only once) and registers a shutdown hook that calls shutdown() when the JVM terminates.
   */
  public static synchronized void initialize() {
    // The synchronized check-and-set means repeated calls register no second hook.
    if (!sf_isInitialized) {
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          shutdown();
        }
      });

      sf_isInitialized = true;
    }
  }

  /**
   * Returns true if the value of "db.schema" in 'DrameVel.properties' equals "live".
   */
  public static boolean isDefaultToLiveSchema() {
    // Exact, case-sensitive match, so "Live" or any other value gives false.
    return getPropertiesEvaluator().getProperty("db.schema").equals("live");
  }

  public static boolean isDebug() {
    return getPropertiesEvaluator().getBooleanProperty("debug");
  }

  public static String getProperty(String key) {
    return getPropertiesEvaluator().getProperty(key);
  }

  public static PropertiesEvaluator getPropertiesEvaluator() {
    return PropertiesSingleton.getProperties();
  }

  public static Logger mailLogger() {
    return Global.MailLoggerSingleton.getLogger();
  }


  /**
   * Register a ThreadLocal to be removed on shutdown.
   */
  public static void registerThreadLocal(ThreadLocal tl) {

    synchronized (sf_threadLocals) {
      sf_threadLocals.add(tl);
    }
  }


  /**
   * Do clean up (shutdown hook)
   */
  public static void shutdown() {
    Logger logger = LoggerFactory.getLogger(Global.class);

    logger.info("Shutting down Hibernate");
    HibernateUtils.shutdown();

    logger.info("Shutting down Ehcache");
    CacheManager.getInstance().shutdown();

    // ThreadLocal.remove() clears only the value of the calling thread, which is the hook thread
    // when run from the shutdown hook.
    logger.info("Unregistering threadlocals");
    // unregister thread locals
    synchronized (sf_threadLocals) {
      for (ThreadLocal tl : sf_threadLocals) {
        tl.remove();
      }
      // Emptied after removal so the set holds no references once shutdown has run.
      sf_threadLocals.clear();
    }
  }
}
