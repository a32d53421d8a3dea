/*
 * Runs the loadVariant action with an unknown id and with no id, and checks the result code, the
 * HTTP status and the error page it forwards to.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Variant pages (/rsid/, /variant/ forward to loadVariant) through the real XWork configuration.
 */
public class VariantPageTest {

  @BeforeClass
  public static void start() throws Exception {
    TestData.storeGene();
  }

  @Test
  public void unknownVariantIsNotFound() throws Exception {
    // An unknown rs id gives the "404" result and also sets status 404 on the response.
    WebTestSupport.Call call = new WebTestSupport.Call().param("id", "rs999999999");
    assertEquals("404", call.run("", "loadVariant"));
    assertEquals(404, call.m_status);
  }

  @Test
  public void missingIdIsAnError() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call();
    assertEquals("error", call.run("", "loadVariant"));
    assertEquals("/error/error.jsp", call.m_forwardedTo);
  }
}
