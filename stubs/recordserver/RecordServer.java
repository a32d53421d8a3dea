package recordserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside web servers that the jobs fetch records from by fixed URL: NCBI
 * E-utilities {@code efetch} (db=snp, gene and nuccore, read by VariantUtils, GeneUtils and
 * SequenceUtils), PubChem's record pages by cid and sid (PubChemSource) and the news feed that
 * PgxNewsAction reads. The jobs reach it as their HTTP proxy through the JVM's standard
 * {@code http.proxyHost} and {@code http.proxyPort} settings, so the code's URLs stay as they are.
 * It serves records written in the real servers' formats from a local folder:
 * <ul>
 *   <li>{@code efetch.fcgi?db=snp&id=N}: {@code efetch/snp/N.xml} (dbSNP ExchangeSet XML)</li>
 *   <li>{@code efetch.fcgi?db=gene&id=N}: {@code efetch/gene/N.xml} (Entrezgene-Set XML)</li>
 *   <li>{@code efetch.fcgi?db=nuccore&id=ACC&rettype=fasta}: {@code efetch/nuccore/ACC.fa} (FASTA)</li>
 *   <li>{@code summary.cgi?disopt=DisplayXML&cid=N} or {@code &sid=N}: {@code pubchem/cid/N.xml} or
 *   {@code pubchem/sid/N.xml} (PC-Compound or PC-Substance XML)</li>
 *   <li>{@code pipe.run}: {@code pgxNews.rss} (an RSS 2.0 feed)</li>
 * </ul>
 * An unknown efetch id gets efetch's error document (as XML for snp and gene, HTTP 400 for FASTA),
 * an unknown PubChem record or a missing feed HTTP 404, and every other request (e.g. one built
 * from the code's emptied literals) HTTP 404: none of those is served.
 */
public class RecordServer {
  /** The port the README's command lines give as {@code http.proxyPort}. */
  public static final int DEFAULT_PORT = 3128;
  private static final Pattern sf_idPattern = Pattern.compile("[A-Za-z0-9_.]+");
  private static final String sf_efetchError = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
      + "<eFetchResult>\n\t<ERROR>%s</ERROR>\n</eFetchResult>\n";
  private final File m_folder;
  private final HttpServer m_server;


  /**
   * Starts serving the records of <code>folder</code> on <code>port</code> of the loopback
   * address (0 takes a free port).
   */
  public RecordServer(File folder, int port) throws IOException {
    m_folder = folder;
    m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    m_server.createContext("/", this::handle);
    m_server.start();
  }

  /**
   * The port it listens on.
   */
  public int getPort() {
    return m_server.getAddress().getPort();
  }

  /**
   * Stops serving.
   */
  public void stop() {
    m_server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      Map<String, String> params = parseQuery(uri.getRawQuery());
      String path = uri.getPath() == null ? "" : uri.getPath();
      if (path.endsWith("/efetch.fcgi")) {
        efetch(exchange, params);
      } else if (path.endsWith("/summary/summary.cgi")) {
        pubchem(exchange, params);
      } else if (path.endsWith("/pipe.run")) {
        File feed = new File(m_folder, "pgxNews.rss");
        if (feed.isFile()) {
          send(exchange, 200, "application/rss+xml; charset=UTF-8", Files.readAllBytes(feed.toPath()));
        } else {
          notFound(exchange);
        }
      } else {
        notFound(exchange);
      }
    } finally {
      exchange.close();
    }
  }

  private void efetch(HttpExchange exchange, Map<String, String> params) throws IOException {
    String db = params.get("db");
    String id = params.get("id");
    if (id == null || id.isEmpty()) {
      send(exchange, 400, "text/xml; charset=UTF-8", String.format(sf_efetchError, "Empty id list - nothing todo"));
      return;
    }
    String extension;
    if ("snp".equals(db) || "gene".equals(db)) {
      extension = ".xml";
    } else if ("nuccore".equals(db)) {
      extension = ".fa";
    } else {
      notFound(exchange);
      return;
    }
    File record = sf_idPattern.matcher(id).matches() ? new File(m_folder, "efetch/" + db + "/" + id + extension) : null;
    if (record != null && record.isFile()) {
      send(exchange, 200, (extension.equals(".fa") ? "text/plain" : "text/xml") + "; charset=UTF-8",
          Files.readAllBytes(record.toPath()));
    } else {
      String error = String.format(sf_efetchError, "ID list is empty! Possibly it has no correct IDs.");
      // FASTA has no error element: efetch answers the request as bad
      send(exchange, extension.equals(".fa") ? 400 : 200, "text/xml; charset=UTF-8", error);
    }
  }

  private void pubchem(HttpExchange exchange, Map<String, String> params) throws IOException {
    String kind = params.containsKey("cid") ? "cid" : "sid";
    String id = params.get(kind);
    File record = id != null && sf_idPattern.matcher(id).matches() ? new File(m_folder, "pubchem/" + kind + "/" + id + ".xml") : null;
    if (record != null && record.isFile()) {
      send(exchange, 200, "text/xml; charset=UTF-8", Files.readAllBytes(record.toPath()));
    } else {
      notFound(exchange);
    }
  }

  private static void notFound(HttpExchange exchange) throws IOException {
    send(exchange, 404, "text/plain; charset=UTF-8", "Not Found");
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    System.out.println(status + " " + exchange.getRequestURI());
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }

  /**
   * Serves until stopped: <code>[port] [records folder]</code>, by default port 3128 and
   * <code>~/dramevel-data/records</code>.
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File folder = args.length > 1 ? new File(args[1])
        : new File(System.getProperty("user.home"), "dramevel-data/records");
    RecordServer server = new RecordServer(folder, port);
    System.out.println("Serving the records of " + folder + " as HTTP proxy on localhost:" + server.getPort());
  }
}
