package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.webapp.webwork.view.ViewGeneAction;

/**
 * An object page through the real XWork configuration. /gene/PA.. forwards to loadObject,
 * whose configured parameter routes a gene to viewGene in the same request; an unknown id is gone.
 */
public class ObjectPageTest {

  @BeforeClass
  public static void storeGene() throws Exception {
    TestData.storeGene();
  }

  @Test
  public void genePageIsRoutedToItsView() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", TestData.GENE_ID);
    assertEquals("redirect", call.run("", "loadObject"));
    assertEquals("/viewGene.action?objId=" + TestData.GENE_ID, call.m_forwardedTo);
    WebTestSupport.Call view = call.m_forwardedCall;
    assertEquals("success", view.m_proxy.getInvocation().getResultCode());
    assertEquals("/views/viewGene.jsp", view.m_forwardedTo);
    assertEquals(TestData.GENE_SYMBOL, ((ViewGeneAction)view.action()).getGene().getSymbol());
  }

  @Test
  public void unknownObjectIsGone() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", "PA900999");
    assertEquals("410", call.run("", "loadObject"));
    assertEquals(410, call.m_status);
    // an id of punctuation alone names nothing either
    WebTestSupport.Call punctuation = new WebTestSupport.Call().param("objId", "#");
    assertEquals("410", punctuation.run("", "loadObject"));
  }
}
