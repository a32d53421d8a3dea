/*
 * Serves combined YUI script files by forwarding the request's query string to the remote combo
 * URL. The reply is saved once as a temporary file under the web application's /js directory, and
 * later identical requests are answered from that file. The cache is keyed by the raw query
 * string. Each entry holds an array with the file and the reply's content length, type and
 * encoding, which addResponseHeaders replays on every answer.
 */
package org.dramevel.webapp.site;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dramevel.util.StreamUtils;

/**
 * Servlet helper that fetches YUI combo files from Yahoo's API and caches them locally.
 */
public class YuiComboLoader extends HttpServlet {

  private static final String YUI_COMBO_URL = "http://yui.yahooapis.com/combo?";

  /**
   * At most this many combo files are kept; the least recently used one is evicted and its file
   * deleted.
   */
  private static final int sf_maxCachedFiles = 256;
  /**
   * Only size-based eviction deletes the file; a replaced entry's file is left alone.
   */
  private Cache<String, Object[]> m_cachedFile = CacheBuilder.newBuilder().maximumSize(sf_maxCachedFiles)
      .removalListener((RemovalNotification<String, Object[]> removal) -> {
        if (removal.wasEvicted()) {
          ((File)removal.getValue()[sf_idxFile]).delete();
        }
      }).build();
  /**
   * Slots of the four-element array stored per cache entry.
   */
  private static final int sf_idxFile = 0;
  private static final int sf_idxContentLength = 1;
  private static final int sf_idxContentType = 2;
  private static final int sf_idxContentEncoding = 3;

  /**
   * HttpServlet's default doHead runs doGet with a body-discarding response, so a HEAD request
   * also fetches and caches a file.
   */
  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    super.doHead(req, resp);
  }

  @Override
  protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    super.doOptions(req, resp);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleYuiComboRequest(req, resp);
  }

  public void handleYuiComboRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Without a query string there is nothing to fetch, so the answer is an empty body.
    if (req.getQueryString() == null) {
      resp.getOutputStream().flush();
      return;
    }

    // see if we've seen this before
    Object[] data = m_cachedFile.getIfPresent(req.getQueryString());
    File file = null;
    if (data != null) {
      file = (File)data[sf_idxFile];
      // An entry whose file has vanished from disk is fetched again, reusing its array.
      if (file != null && !file.exists()) {
        file = null;
      }
    }

    if (file == null) {
      URL urlObj = new URL(YUI_COMBO_URL + req.getQueryString());
      HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
      conn.setRequestMethod("GET");
      conn.setUseCaches(true);

      // Placed under the real path of /js inside the web application; the timestamp prefix only
      // adds to the random temp name.
      file = File.createTempFile("yui" + System.currentTimeMillis(), ".yui", new File(getServletContext().getRealPath("/js")));

      OutputStream fileOut = null;
      InputStream connIn = null;
      try {
        connIn = conn.getInputStream();
        fileOut = new BufferedOutputStream(new FileOutputStream(file));

        StreamUtils.copy(connIn, fileOut);

        if (data == null) {
          data = new Object[4];
        }
        data[sf_idxFile] = file;
        data[sf_idxContentEncoding] = conn.getContentEncoding();
        // Stored boxed as an Integer; addResponseHeaders casts it back.
        data[sf_idxContentLength] = conn.getContentLength();
        data[sf_idxContentType] = conn.getContentType();
        m_cachedFile.put(req.getQueryString(), data);
      } catch (IOException ex) {
        // a failed fetch leaves no file behind
        Closeables.closeQuietly(fileOut);
        file.delete();
        throw ex;
      } finally {
        Closeables.closeQuietly(connIn);
        Closeables.closeQuietly(fileOut);
      }
    }

    BufferedInputStream inputStream = null;
    try {
      // Headers are set before any body byte is copied, since they cannot change once the response
      // is committed.
      addResponseHeaders(resp, data);
      inputStream = new BufferedInputStream(new FileInputStream(file));
      StreamUtils.copy(inputStream, resp.getOutputStream());
      resp.getOutputStream().flush();
    } finally {
      Closeables.closeQuietly(inputStream);
    }
  }

  private static void addResponseHeaders(final HttpServletResponse resp, final Object[] data) throws IOException
  {
    resp.setContentLength((Integer)data[sf_idxContentLength]);
    resp.setContentType((String)data[sf_idxContentType]);
    String contentEncoding = (String)data[sf_idxContentEncoding];
    if (contentEncoding != null) {
      // HttpURLConnection does not decode the body, so the stored bytes stay in the remote
      // encoding and this header lets the client decode them.
      resp.setHeader("Content-Encoding", contentEncoding);
    }
  }
}
