package org.dramevel.webapp.services;

import java.io.BufferedReader;
import java.rmi.RemoteException;

import org.dramevel.api.OrganismType;
import org.dramevel.util.BlatRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is merely a webservice to expose GoldenPath's gfClient.
 */
public class Blat {

  private static final Logger sf_logger = LoggerFactory.getLogger(Blat.class);

  /**
   * Runs the BLAT alignment program and returns a reader over its output.
   *
   * @param organism        organism {@link org.dramevel.api.OrganismType}
   * @param buildVersion    build version, e.g. GRCh36, GRCh37
   * @param sequence        the sequence to align
   * @return a BufferReader containing the result
   * @throws RemoteException if any errors
   */
  public BufferedReader align(OrganismType organism, String buildVersion, String sequence) throws RemoteException {

    try {
      BlatRunner blatRunner = BlatRunner.getBlatRunner();
      return blatRunner.runGfClient(organism, buildVersion, sequence);

    } catch (Exception ex) {
      throw new RemoteException("Error running BLAT", ex);
    }
  }

  /**
   * Checks to see whether the web service is online.
   *
   * @return TRUE if online
   * @throws RemoteException if any errors
   */
  public boolean isServiceAvailable(OrganismType organism, String buildVersion) throws RemoteException {
    try {
      BlatRunner blatRunner = BlatRunner.getBlatRunner();
      return blatRunner.isBlatServerRunning(organism, buildVersion);
    } catch (Exception ex) {
      sf_logger.error("BLAT servers unavailable", ex);
      return false;
    }
  }
}
