package org.dramevel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sends an HTML form as a {@code multipart/form-data} POST request over an
 * {@link HttpURLConnection}: set the fields with {@link #setParameter}, then {@link #post} sends
 * them and gives the response body.
 */
public class ClientHttpRequest {
  private static final String sf_crlf = "\r\n";

  private final URLConnection m_connection;
  private final String m_boundary = "----------" + UUID.randomUUID().toString().replace("-", "");
  private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();


  /**
   * Prepares a request to the given URL; nothing is sent before {@link #post}.
   */
  public ClientHttpRequest(URL url) throws IOException {
    m_connection = url.openConnection();
    m_connection.setDoOutput(true);
    m_connection.setDoInput(true);
    m_connection.setUseCaches(false);
    if (m_connection instanceof HttpURLConnection) {
      ((HttpURLConnection)m_connection).setRequestMethod("POST");
    }
    m_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + m_boundary);
  }

  /**
   * Adds a form field (the value is sent as UTF-8 text).
   */
  public void setParameter(String name, String value) throws IOException {
    write("--" + m_boundary + sf_crlf);
    write("Content-Disposition: form-data; name=\"" + name + "\"" + sf_crlf);
    write(sf_crlf);
    write(value == null ? "" : value);
    write(sf_crlf);
  }

  private void write(String text) throws IOException {
    m_body.write(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Sends the request with the fields set so far.
   *
   * @return the response body; the caller closes it
   */
  public InputStream post() throws IOException {
    write("--" + m_boundary + "--" + sf_crlf);
    byte[] body = m_body.toByteArray();
    if (m_connection instanceof HttpURLConnection) {
      ((HttpURLConnection)m_connection).setFixedLengthStreamingMode(body.length);
    }
    OutputStream out = m_connection.getOutputStream();
    try {
      out.write(body);
      out.flush();
    } finally {
      out.close();
    }
    return m_connection.getInputStream();
  }
}
