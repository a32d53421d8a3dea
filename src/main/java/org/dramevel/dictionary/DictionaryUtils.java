package org.dramevel.dictionary;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.submission.LifecycleHelper;
import org.dramevel.util.HttpCookieManager;
import org.dramevel.util.PropertiesEvaluator;
import org.dramevel.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of utility functions for the dictionary package.
 */
public class DictionaryUtils {
  /**
   * Retry n waits RETRY_TIMEOUT * n * n ms: one, four, then nine minutes. A fourth failure gives
   * up.
   */
  public static final int RETRY_TIMEOUT = 60000;  // one minute
  public static final String DOWNLOAD_DIR = Global.getProperty("common.dir");
  public static final String DEFAULT_PROPERTIES_RESOURCE_NAME = "processor-default";
  private static final Logger sf_logger = LoggerFactory.getLogger(DictionaryUtils.class);
  private static final String sf_sqlLoaderPath = "sqlLoader.path";
  private static final String sf_sqlLoaderConnect = "sqlLoader.connect";

  /**
   * Download the specified file to the target file.
   *
   * @param fileUrl the url of the file
   * @param target the target file
   * @param replaceTarget if true replaces the old download, if false it skips the download
   * @throws PgkbException if an uncaught {@link org.dramevel.exception.PgkbException} gets thrown
   */
  public static void downloadFile(String fileUrl, File target, boolean replaceTarget,
      HttpCookieManager cookieMgr) throws PgkbException {
    // Redirects are resolved once, before the retry loop, so retries reuse the final location.
    fileUrl = followRedirects(fileUrl, cookieMgr);
    int retryCount = 0;
    HttpURLConnection httpConn = null;
    while (true) {
      try {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Downloading " + fileUrl + " to " + target.getPath());
        }
        URL url = new URL(fileUrl);
        URLConnection conn = url.openConnection();
        if (conn instanceof HttpURLConnection) {
          cookieMgr.initializeConnection((HttpURLConnection) conn);
        }
        // if we don't want to replace the target and the target already exists, there's nothing to do
        if (!replaceTarget && target.exists()) {
          if (sf_logger.isInfoEnabled()) {
            sf_logger.info("File to download already exists, skipping download");
          }
        } else {
          // if the target file exists, delete it
          if (target.exists()) {
            // An old file is removed before writing, so a failed download leaves no stale copy
            // behind.
            FileUtils.deleteQuietly(target);
          }

          InputStream dis = null;
          FileOutputStream fos = null;
          try {
            dis = conn.getInputStream();
            fos = new FileOutputStream(target);
            StreamUtils.copy(dis, fos);
          } catch (IOException ex) {
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(target);
            throw ex;
          } finally {
            IOUtils.closeQuietly(dis);
            IOUtils.closeQuietly(fos);
          }
          // An empty download is an error. The zero-length file is removed, so a later call
          // with replaceTarget false downloads it again.
          if (target.exists() && FileUtils.sizeOf(target) == 0) {
            FileUtils.deleteQuietly(target);
            throw new PgkbException("Downloaded file is empty: " + target.getPath());
          }
        }
      } catch (ConnectException ex) {
        // if we encounter a connection error, wait and retry
        ++retryCount;
        // Only connection failures are retried; any other IOException fails at once.
        if (retryCount > 3) {
          throw new PgkbException("Error trying to download file (" + fileUrl + ")", ex);
        }
        try {
          // Peak wait is 60000 * 3 * 3 = 540000 ms, well inside int range.
          Thread.sleep(RETRY_TIMEOUT * retryCount * retryCount);
          continue;
        } catch (InterruptedException ex2) {
          sf_logger.warn("Error sleeping", ex2);
          // Restores the interrupt flag so callers can still see it.
          Thread.currentThread().interrupt();
          continue;
        }
      } catch (IOException ex) {
        throw new PgkbException("Error trying to download file (" + fileUrl + ")", ex);
      } finally {
        if (httpConn != null) {
          httpConn.disconnect();
        }
      }
      // if there was no error, break out of the loop
      break;
    }
  }

  /**
   * Fetch the text result from a URL.
   *
   * @param fileUrl the url returning data
   * @param cookieMgr cookie manager
   * @return the result, typically HTML or text
   * @throws PgkbException if an uncaught {@link PgkbException} gets thrown
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public static String getHttpResult(String fileUrl, HttpCookieManager cookieMgr) throws PgkbException {
    // Same redirect handling and retry schedule as downloadFile. The body is read as UTF-8.
    fileUrl = followRedirects(fileUrl, cookieMgr);
    int retryCount = 0;
    HttpURLConnection httpConn = null;
    while (true) {
      try {
        URL url = new URL(fileUrl);
        URLConnection conn = url.openConnection();
        if (conn instanceof HttpURLConnection) {
          cookieMgr.initializeConnection((HttpURLConnection) conn);
        }
        InputStream dis = null;
        FileOutputStream fos = null;
        String output = null;
        try {
          dis = conn.getInputStream();
          output = IOUtils.toString(dis, "UTF-8");
        } finally {
          IOUtils.closeQuietly(dis);
          IOUtils.closeQuietly(fos);
        }
        return output;
      } catch (ConnectException ex) {
        // if we encounter a connection error, wait and retry
        ++retryCount;
        // After a successful sleep control falls to the end of the loop and the request is
        // repeated.
        if (retryCount > 3) {
          throw new PgkbException("Error trying to download file (" + fileUrl + ")", ex);
        }
        try {
          Thread.sleep(RETRY_TIMEOUT * retryCount * retryCount);
        } catch (InterruptedException ex2) {
          sf_logger.warn("Error sleeping", ex2);
          Thread.currentThread().interrupt();
        }
      } catch (IOException ex) {
        throw new PgkbException("Error getting response for (" + fileUrl + ")", ex);
      } finally {
        if (httpConn != null) {
          httpConn.disconnect();
        }
      }
    }
  }

  /**
   * Deal with redirects if necessary.
   *
   * @param location the URL to check for redirects
   * @return the real location of the resource
   * @throws PgkbException if there is an error
   */
  public static String followRedirects(String location, HttpCookieManager cookieMgr) throws PgkbException {
    // Only http and https locations are probed; ftp and other URLs come back unchanged.
    if (location.startsWith("http://") || location.startsWith("https://")) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Following redirects from " + location);
      }
      int retryCount = 0;
      while (true) {
        HttpURLConnection httpConn = null;
        try {
          httpConn = cookieMgr.initializeConnection(location, false);
          httpConn.connect();
          cookieMgr.storeCookies(httpConn);

          // check the HTTP response code
          if (httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
              httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
            // get redirect url from "location" header field
            String newLocation = httpConn.getHeaderField("Location");
            // if this is a relative URL...
            if (newLocation.startsWith("/")) {
              // build up the full location
              int idx = location.indexOf("/", 8);  // search for the first slash with the protocol present
              if (idx == -1) {
                idx = location.length();
              }
              int qIdx = location.indexOf("?");
              // A query that starts before any path slash also ends the host part.
              if (qIdx != -1 && qIdx < idx) {
                idx = qIdx;
              }
              newLocation = location.substring(0, idx) + newLocation;
            }

            // Each hop recurses with its own retry count, and the result is the last non-redirect
            // location.
            location = followRedirects(newLocation, cookieMgr);
          }
          return location;
        } catch (IOException ex) {
          // Here every IOException is retried, not just connection failures.
          ++retryCount;
          if (retryCount > 3) {
            throw new PgkbException("Failed to connect " + retryCount + " times to " + location, ex);
          }
          try {
            Thread.sleep(RETRY_TIMEOUT * retryCount * retryCount);
          } catch (InterruptedException ex2) {
            sf_logger.warn("Sleep interrupted", ex2);
            Thread.currentThread().interrupt();
          }
        } finally {
          if (httpConn != null) {
            httpConn.disconnect();
          }
        }
      }
    }
    return location;
  }

  /**
   * Run the Oracle sqlLoader.
   *
   * @param controlFile the control file to use
   * @param dataFile the data file to process
   * @throws PgkbException if an uncaught {@link PgkbException} gets thrown
   */
  public static void runSqlLoader(File controlFile, File dataFile) throws PgkbException {
    // Loader path and connect string come from the "processor-default" resource bundle.
    PropertiesEvaluator properties = new PropertiesEvaluator(
        ResourceBundle.getBundle(DEFAULT_PROPERTIES_RESOURCE_NAME));
    String sqlLoaderPath = properties.getProperty(sf_sqlLoaderPath);
    String sqlLoaderConnect = properties.getProperty(sf_sqlLoaderConnect);
    String command;
    try {
      // The command is split on whitespace, so none of the paths may contain spaces.
      // The log and bad files sit beside the data file, e.g. x.dat gives x.dat.log and x.dat.bad.
      command = sqlLoaderPath + " " + sqlLoaderConnect +
          " data=" + dataFile.getAbsolutePath() +
          " control=" + controlFile.getAbsolutePath() +
          " log=" + dataFile.getAbsolutePath() + ".log" +
          " bad=" + dataFile.getAbsolutePath() + ".bad";
      if (sf_logger.isDebugEnabled()) {
        // the connect string holds credentials, so leave it out of the log
        sf_logger.debug("Executing: " + sqlLoaderPath + " data=" + dataFile.getAbsolutePath() +
            " control=" + controlFile.getAbsolutePath());
      }
      Process proc = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();

      String line;
      BufferedReader errorReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      // Output is drained before waitFor so the child cannot block on a full pipe.
      while ((line = errorReader.readLine()) != null) {
        System.out.println(line);
      }

      // A positive exit code only logs the loader log as warnings; the method still returns
      // normally.
      if (proc.waitFor() > 0) {
        // on failure, report the contents of the log file
        BufferedReader br = new BufferedReader(new FileReader(dataFile.getAbsolutePath() + ".log"));
        try {
          while ((line = br.readLine()) != null) {
            if (!line.isEmpty()) {
              sf_logger.warn(line);
            }
          }
        } finally {
          IOUtils.closeQuietly(br);
        }
      }

    } catch (Exception ex) {
      throw new PgkbException("Error running SQL*Loader", ex);
    }
  }

  /**
   * Deletes an aged object and accounts for the fact that pgkbcomm and pgkbinfo are not a part
   * of the same db.
   *
   * @param dumpObj object to remove
   * @param sessionPrev a session with the previous PGKB version database
   * @param sessionLive a session with the live PGKB database
   */
  public static void deleteComplete(AccessionObject dumpObj, Session sessionPrev, Session sessionLive)
      throws PgkbException {
    // Work runs across two databases, each step committed on its own, so a later failure leaves
    // the earlier steps in place.
    if (dumpObj == null) {
      throw new PgkbException("No object to delete specified");
    }
    // first delete any common data
    // wrap the object in a list here so we can call deleteCommonObjects()
    List<AccessionIdentifier> dummyDrugList = Lists.newArrayList();
    dummyDrugList.add(dumpObj);
    // Common data in the live database goes first, while the object still exists in the previous
    // one.
    LifecycleHelper.deleteCommonObjects(sessionLive, dummyDrugList);

    HibernateUtils.commit(sessionLive);

    // now delete the object; its cascade deletes the alt names the session holds
    sessionPrev.delete(dumpObj);
    HibernateUtils.commit(sessionPrev);

    // now delete the altnames left
    deleteAltNames(sessionPrev, dumpObj);
    HibernateUtils.commit(sessionPrev);

    // and finally clean up the live db
    sessionLive.createSQLQuery("delete from objectxrefassociations where dramevelAccessionId=?")
        .setString(0, dumpObj.getAccessionId())
        .executeUpdate();
    sessionLive.createSQLQuery("delete from objectontologytermassoc where accessionid=?")
        .setString(0, dumpObj.getAccessionId())
        .executeUpdate();
    sessionLive.createSQLQuery("delete from objectsubmissionassociations where dramevelAccessionId=?")
        .setString(0, dumpObj.getAccessionId())
        .executeUpdate();
    // The DramevelObjects row goes last, after the association rows that refer to it by accession
    // id.
    sessionLive.createSQLQuery("delete from DramevelObjects where dramevelAccessionId=?")
        .setString(0, dumpObj.getAccessionId())
        .executeUpdate();
    HibernateUtils.commit(sessionLive);
  }

  /**
   * Cascade delete all alt names for the given object.
   *
   * @param session session to use for this operation
   * @param accId the object to delete
   */
  public static void deleteAltNames(Session session, AccessionIdentifier accId) throws PgkbException {
    // A null session or identifier makes this a no-op.
    if (accId != null && session != null) {
      try {
        session.createSQLQuery("delete from pgkbcomm.alternatenames a where a.accessionId=?")
            .setString(0, accId.getAccessionId()).executeUpdate();
        HibernateUtils.commit(session);
      } catch (Exception ex) {
        throw new PgkbException("Error deleting accession identifier " + accId, ex);
      }
    }
  }

  /**
   * Output replaces ".gz" with ".txt", e.g. "/data/genes.gz" gives "/data/genes.txt". An existing
   * ".txt" is reused as is.
   */
  public static de.schlichtherle.io.File gunzipDataFile(de.schlichtherle.io.File file) throws PgkbException {
    // gunzip it so SQL Loader can work
    String fileName = file.getAbsolutePath();
    // this should never happen, but make sure it is a GZip file
    if (!fileName.toLowerCase().endsWith(".gz")) {
      throw new PgkbException("Data file is not a gzip file: " + fileName);
    }
    try {
      de.schlichtherle.io.File uncompressedDataFile = new de.schlichtherle.io.File(
          fileName.substring(0, fileName.length() - 3) + ".txt");
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Unzipping " + fileName + "\n\tto " + uncompressedDataFile);
      }
      if (!uncompressedDataFile.exists()) {
        GZIPInputStream gzipIn = new GZIPInputStream(new FileInputStream(file));
        OutputStream os = null;
        try {
          os = new FileOutputStream(uncompressedDataFile);
          StreamUtils.copy(gzipIn, os);
          os.close();
        } finally {
          IOUtils.closeQuietly(gzipIn);
          IOUtils.closeQuietly(os);
        }
      } else if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("\tFile already uncompressed");
      }
      return uncompressedDataFile;
    } catch (Exception ex) {
      throw new PgkbException(ex);
    }
  }

  public static void uploadFileFtp(String urlString, File file, String user, String pass)
      throws PgkbException {
    FTPClient ftpClient = new FTPClient();
    boolean completed = false;
    try {
      URL url = new URL(urlString);
      ftpClient.connect(url.getHost());
      int ftpReply = ftpClient.getReplyCode();
      // The reply code is checked right after connect, before login.
      if (!FTPReply.isPositiveCompletion(ftpReply)) {
        throw new PgkbException("FTP host refused connection: " + urlString);
      } else {
        ftpClient.enterLocalPassiveMode();
        ftpClient.login(user, pass);
        if (!url.getFile().isEmpty() && !ftpClient.changeWorkingDirectory(url.getFile())) {
          throw new PgkbException("Unable to change to directory on " + urlString);
        }
        FileInputStream fis = new FileInputStream(file);
        // Stored under the local file's own name in the directory given by the URL path.
        boolean fileUploaded;
        try {
          fileUploaded = ftpClient.storeFile(file.getName(), fis);
        } finally {
          IOUtils.closeQuietly(fis);
        }
        if (!fileUploaded) {
          throw new PgkbException("Unable to upload to " + urlString);
        } else {
          sf_logger.info("File uploaded to " + url.getHost() + " :" + file);
          ftpClient.logout();
        }
      }
      completed = true;
    } catch (IOException ex) {
      throw new PgkbException("Error during FTP I/O", ex);
    } finally {
      // A failed disconnect throws after a successful upload; after a failure it is only logged.
      if (ftpClient.isConnected()) {
        try {
          ftpClient.disconnect();
        } catch (IOException ex) {
          if (completed) {
            throw new PgkbException("Could not disconnect from FTP", ex);
          }
          sf_logger.warn("Could not disconnect from FTP", ex);
        }
      }
    }
  }

  public static void deleteFileFtp(String urlString, String pathname, String user, String pass)
      throws PgkbException {
    FTPClient ftpClient = new FTPClient();
    try {
      URL url = new URL(urlString);
      ftpClient.connect(url.getHost());
      int ftpReply = ftpClient.getReplyCode();
      if (!FTPReply.isPositiveCompletion(ftpReply)) {
        throw new PgkbException("FTP host refused connection: " + urlString);
      } else {
        ftpClient.enterLocalPassiveMode();
        ftpClient.login(user, pass);
        if (!url.getFile().isEmpty() && !ftpClient.changeWorkingDirectory(url.getFile())) {
          throw new PgkbException("Unable to change to directory on " + urlString);
        }
        // The pathname is resolved against the directory from the URL path.
        boolean fileDeleted = ftpClient.deleteFile(pathname);
        if (!fileDeleted) {
          throw new PgkbException("Unable to delete from " + urlString);
        } else {
          sf_logger.info("File deleted on " + url.getHost() + " :" + pathname);
          ftpClient.logout();
        }
      }
    } catch (IOException ex) {
      throw new PgkbException("Error during FTP I/O", ex);
    } finally {
      if (ftpClient.isConnected()) {
        try {
          ftpClient.disconnect();
        } catch (IOException ex) {
          throw new PgkbException("Could not disconnect from FTP");
        }
      }
    }
  }
}
