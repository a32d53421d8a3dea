package org.dramevel.webapp.listeners;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import ognl.OgnlRuntime;
import ognl.PropertyAccessor;

import org.dramevel.Global;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;
import org.dramevel.xwork.PgkbPropertyAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Initializes and shuts down the web application.
 */
public class PgkbServletContextListener implements ServletContextListener {

  private static final Logger sf_logger = LoggerFactory.getLogger(PgkbServletContextListener.class);

  /**
   * Sets the logging key and registers the custom OGNL property accessor.
   */
  public void contextInitialized(ServletContextEvent event) {
    // Set logging key for web pages
    MDC.put("pgkb-logKey", "web");
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("Initializing");
    }

    // Modify OgnlRuntime to use our custom PropertyAccessor for AccesionIdentifier objects.
    PropertyAccessor pa = new PgkbPropertyAccessor();
    OgnlRuntime.setPropertyAccessor(AccessionIdentifier.class, pa);
    OgnlRuntime.setPropertyAccessor(BasicObject.class, pa);
  }

  /**
   * Shuts down the system.
   */
  public void contextDestroyed(ServletContextEvent event) {

    sf_logger.info("Shutting down PgkbServletContextListener");

    Global.shutdown();
  }

}
