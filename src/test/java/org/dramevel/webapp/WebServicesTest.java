/*
 * Builds an in-process Axis server once from the web app's WEB-INF/server-config.wsdd, after
 * storing the test gene and rebuilding the search index, then calls each service through a local
 * transport. The call helper names the service and puts the operation in the XmlConstants.URI_WSDL
 * namespace. Results come back as maps, lists or arrays depending on the service, and toArray
 * turns lists and arrays into one form.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.Global;
import org.dramevel.api.OrganismType;
import org.dramevel.search.IndexCommand;
import org.dramevel.xml.XmlConstants;
import org.dramevel.xml.axis.ExtendedEnumMappingFactory;

/**
 * The four web services as WEB-INF/server-config.wsdd deploys them, called over SOAP through
 * an Axis engine built from that file, on the test gene.
 */
public class WebServicesTest {
  /**
   * Engine shared by every call, built in startEngine.
   */
  private static AxisServer s_server;

  @BeforeClass
  public static void startEngine() throws Exception {
    TestData.storeGene();
    // The index is rebuilt so that SearchService can find the stored gene.
    IndexCommand.main(new String[] {"main", new File(Global.getProperty("lucene.index.dir")).getPath(), "new"});
    // The stream is closed when the block ends, after the server has been built from it.
    try (FileInputStream wsdd = new FileInputStream(new File(WebTestSupport.sf_webRoot, "WEB-INF/server-config.wsdd"))) {
      s_server = new AxisServer(new FileProvider(wsdd));
    }
  }

  private static Call call(String service, String operation) throws Exception {
    Call call = (Call)new Service().createCall();
    // LocalTransport hands the message straight to the server in this JVM, with no HTTP involved.
    LocalTransport transport = new LocalTransport(s_server);
    transport.setRemoteService(service);
    call.setTransport(transport);
    call.setOperationName(new QName(XmlConstants.URI_WSDL, operation));
    return call;
  }

  @Test
  public void itemServiceDescribesTheGene() throws Exception {
    Map<?, ?> gene = (Map<?, ?>)call("DrameVelItem", "searchGene").invoke(new Object[] {TestData.GENE_ID});
    assertEquals(TestData.GENE_SYMBOL, gene.get("geneSymbol"));
  }

  @Test
  public void xrefServiceReportsErrorsInTheData() throws Exception {
    // A blank symbol gives rows whose first cell of the first row reads "[ERROR]".
    Object[] rows = toArray(call("Xref", "getXrefsByGeneSymbol").invoke(new Object[] {" "}));
    assertEquals("[ERROR]", ((Object[])rows[0])[0]);
  }

  @Test
  public void searchServiceFindsTheGene() throws Exception {
    Object[] hits = toArray(call("SearchService", "search").invoke(new Object[] {TestData.GENE_SYMBOL}));
    assertTrue(java.util.Arrays.deepToString(hits).contains(TestData.GENE_ID));
  }

  @Test
  public void blatServiceTakesAnOrganismType() throws Exception {
    Call call = call("Blat", "isServiceAvailable");
    // OrganismType is registered with the same factory for serializing and deserializing, under
    // ExtendedEnumMappingFactory.XML_TYPE.
    call.registerTypeMapping(OrganismType.class, ExtendedEnumMappingFactory.XML_TYPE,
        new ExtendedEnumMappingFactory(OrganismType.class, ExtendedEnumMappingFactory.XML_TYPE),
        new ExtendedEnumMappingFactory(OrganismType.class, ExtendedEnumMappingFactory.XML_TYPE));
    // no BLAT server runs in the tests
    assertFalse((Boolean)call.invoke(new Object[] {OrganismType.values()[0], "hg19"}));
  }

  private static Object[] toArray(Object value) {
    // A List becomes an array; any other value is cast to Object[], so null stays null and any
    // other type throws ClassCastException.
    return value instanceof List ? ((List<?>)value).toArray() : (Object[])value;
  }
}
