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
 * Global那些不容易被分类的常用工具方法。(global static methods that don't fit well into other classes)
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class Global {

  /**
   * 持有一个PropertiesEvaluator并提供获取它的方法。 (kept in a separate class so it is only loaded on first access)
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
   * 持有名为"coreMailLogger"的日志记录器。 (holds the core mail logger)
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
   * 初始化Global（仅一次），注册一个在JVM终止时调用shutdown()的关闭钩子。 (registers a shutdown hook that calls shutdown())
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
   * 如果'DrameVel.properties'中\"db.schema\"的值等于\"live\"，返回true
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
   * 登记一个ThreadLocal，在shutdown时清理。 | Register a ThreadLocal to be removed on shutdown.
   */
  public static void registerThreadLocal(ThreadLocal tl) {

    synchronized (sf_threadLocals) {
      sf_threadLocals.add(tl);
    }
  }


  /**
   * 执行清理（关闭钩子）| Do clean up (shutdown hook)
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
