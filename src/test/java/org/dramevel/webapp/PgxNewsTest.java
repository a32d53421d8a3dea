/*
 * Runs pgxNews with its feed fetch answered from a local file. The test writes an RSS feed of five
 * dated items into a records folder, starts RecordServer on that folder and sets the JVM's HTTP
 * proxy properties to its port, so the action's request for the feed goes to the server. The
 * finally block clears both properties and stops the server, so no later test in the same JVM
 * sends its HTTP through it.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.syndication.feed.synd.SyndEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dramevel.webapp.site.PgxNewsAction;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recordserver.RecordServer;

/**
 * /pgxNews.action reads its outside news feed through the stand-in of the outside web servers
 * (stubs/recordserver), reached as the JVM's HTTP proxy as the README starts the site.
 */
public class PgxNewsTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
  }

  /**
   * The newest four items of the feed are listed, newest first.
   */
  @Test
  public void listsTheNewestItemsOfTheFeed() throws Exception {
    StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rss version=\"2.0\"><channel><title>PGx news</title><link>http://localhost/</link><description>news</description>\n");
    // Five items, where item n has day n in its pubDate; the leading "0" gives two-digit days only
    // because n stays below 10.
    for (int day = 1; day <= 5; day++) {
      feed.append("<item><title>Item ").append(day).append("</title><link>http://localhost/news/").append(day)
          .append("</link><description>news</description><pubDate>0").append(day)
          .append(" Dec 2026 10:00:00 GMT</pubDate></item>\n");
    }
    feed.append("</channel></rss>\n");
    File records = m_folder.newFolder("records");
    Files.write(new File(records, "pgxNews.rss").toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
    // Port 0 is passed and the actual port is read back with getPort for the proxy setting.
    RecordServer server = new RecordServer(records, 0);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    try {
      WebTestSupport.Call call = new WebTestSupport.Call();
      assertEquals("success", call.run("", "pgxNews"));
      PgxNewsAction action = (PgxNewsAction)call.action();
      assertTrue(action.getActionErrors().toString(), action.getActionErrors().isEmpty());
      List<String> titles = new ArrayList<>();
      for (SyndEntry entry : action.getEntries()) {
        titles.add(entry.getTitle());
      }
      // Only four of the five items come back, newest pubDate first, so Item 1 is dropped.
      assertEquals("[Item 5, Item 4, Item 3, Item 2]", titles.toString());
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop();
    }
  }
}
