/*
 * Writes the URI of each QR link request to the dedicated "qr" logger at info level, and touches
 * neither the response nor any other state.
 */
package org.dramevel.webapp.site;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs requested QR link URIs for reporting.
 */
public class UrlRewriteGadget {

  private static final Logger sf_qrLogger = LoggerFactory.getLogger("qr");

  public void qrLink(HttpServletRequest request, HttpServletResponse response) {
    sf_qrLogger.info(request.getRequestURI());
  }
}
