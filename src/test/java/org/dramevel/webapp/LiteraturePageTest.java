package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Literature pages (/litid/ forwards to viewLiterature) through the real XWork configuration.
 */
public class LiteraturePageTest {

  @BeforeClass
  public static void start() throws Exception {
    TestData.storeGene();
  }

  @Test
  public void unknownLiteratureIdIsAnError() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("litId", "999999");
    assertEquals("error", call.run("", "viewLiterature"));
    assertEquals("/error/error.jsp", call.m_forwardedTo);
  }
}
