package org.dramevel.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * User-Agent rules used by the filters: robots get their own flood limit and 404s for known hacks,
 * IE before 7 gets its cache headers cleared on secure downloads.
 */
public class UserAgentTest {

  @Test
  public void robots() {
    assertTrue(new UserAgent("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)").isRobot());
    assertTrue(new UserAgent("Mozilla/5.0 (compatible; Yahoo! Slurp)").isRobot());
    assertTrue(new UserAgent("curl/7.68.0").isRobot());
    assertTrue(new UserAgent("Java/1.8.0_151").isRobot());
    // no header: a robot, keyed by an empty agent so its request count can be released
    UserAgent none = new UserAgent(null);
    assertTrue(none.isRobot());
    assertEquals("", none.getAgent());
    assertFalse(new UserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/120.0 Safari/537.36").isRobot());
  }

  @Test
  public void internetExplorerVersions() {
    UserAgent ie6 = new UserAgent("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
    assertTrue(ie6.isIE());
    assertFalse(ie6.isIE7up());
    assertTrue(new UserAgent("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)").isIE7up());
    assertTrue(new UserAgent("Mozilla/5.0 (Windows NT 6.1; Trident/7.0; rv:11.0) like Gecko").isIE7up());
    // old Opera claimed to be MSIE
    assertFalse(new UserAgent("Opera/9.00 (Windows NT 5.1; U; en) MSIE 6.0").isIE());
    assertFalse(new UserAgent("Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0").isIE());
  }
}
