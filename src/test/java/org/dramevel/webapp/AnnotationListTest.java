/*
 * Stores the test gene, then runs the clinical annotation list and its download through the XWork
 * configuration: the list forwards to its JSP, and the download, a stream result, writes a
 * non-empty body into the call's byte buffer.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clinical annotation list and its download (a stream result) through the real XWork
 * configuration.
 */
public class AnnotationListTest {

  @BeforeClass
  public static void start() throws Exception {
    TestData.storeGene();
  }

  @Test
  public void listAndDownload() throws Exception {
    WebTestSupport.Call list = new WebTestSupport.Call();
    assertEquals("success", list.run("", "clinicalAnnotationList"));
    assertEquals("/search/clinicalAnnotationList.jsp", list.m_forwardedTo);

    WebTestSupport.Call download = new WebTestSupport.Call();
    assertEquals("success", download.run("", "downloadListClinicalAnnotationList"));
    assertTrue(download.m_bytes.size() > 0);
  }
}
