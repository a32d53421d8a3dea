/*
 * Stores a haplotype of the test gene, a genetic test linked to that gene and a variant with a
 * chromosome and position, then checks public pages and services against them. Setup saves all
 * three only when the haplotype is missing, and commits them together. loadObject is shown
 * forwarding to the haplotype view, and the view is then run as a new call carrying the forward's
 * request state. The Xref web service is called in-process through Axis with the webapp's own
 * deployment descriptor, and the autocomplete is checked after IndexCommand has built the index
 * and the autocomplete data.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.Global;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbGeneticTest;
import org.dramevel.db.DbGeneticTestLink;
import org.dramevel.db.DbHaplotype;
import org.dramevel.db.DbVariantResourceLinks;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.ObjectType;
import org.dramevel.search.IndexCommand;
import org.dramevel.webapp.webwork.search.GeneticTestListAction;
import org.dramevel.webapp.webwork.view.ViewHaplotypeAction;
import org.dramevel.xml.XmlConstants;

/**
 * Public pages and services that show stored data: the haplotype page as loadObject forwards to
 * it, the genetic test list's gene, the Xref service by position, and the autocomplete that
 * {@code IndexCommand autocomplete} builds.
 */
public class PublicDataTest {
  private static final String sf_haplotypeId = "PA900201";
  private static final String sf_rsid = "rs900201";

  @BeforeClass
  public static void storeData() throws Exception {
    TestData.storeGene();
    Session session = WebTestSupport.session();
    try {
      // Only the haplotype is checked; the test and the variant are saved and committed with it,
      // so the three are stored together or not at all.
      if (session.get(DbHaplotype.class, sf_haplotypeId) == null) {
        DbHaplotype haplotype = new DbHaplotype();
        haplotype.setAccessionId(sf_haplotypeId);
        haplotype.setName(TestData.GENE_SYMBOL + "*2");
        // The haplotype is tied to the gene that TestData.storeGene stores.
        haplotype.setGene((DbAccessionIdentifier)session.get(DbAccessionIdentifier.class, TestData.GENE_ID));
        session.save(haplotype);

        // The genetic test and its link are made through HibernateUtils.newInstance; the link
        // names the test gene, which geneticTestListNamesTheGeneOfItsTests expects back.
        DbGeneticTest test = HibernateUtils.newInstance(session, DbGeneticTest.class);
        DbGeneticTestLink link = HibernateUtils.newInstance(session, DbGeneticTestLink.class);
        link.setGene((DbAccessionIdentifier)session.get(DbAccessionIdentifier.class, TestData.GENE_ID));
        test.addLink(link);
        session.save(test);

        DbVariantResourceLinks variant = HibernateUtils.newInstance(session, DbVariantResourceLinks.class);
        variant.setDbSnpId(sf_rsid);
        variant.setChromosomeName("chr10");
        // The Xref test queries this same position, with chromosome given as "10" rather than
        // "chr10".
        variant.setGpPosition(94942290);
        session.save(variant);
        HibernateUtils.commit(session);
      }
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void haplotypePageShowsTheHaplotypeLoadObjectForwardsTo() throws Exception {
    WebTestSupport.Call load = new WebTestSupport.Call().param("objId", sf_haplotypeId);
    assertEquals("redirect", load.run("", "loadObject"));
    assertEquals("/viewHaplotype.action?objId=" + sf_haplotypeId, load.m_forwardedTo);
    // the container hands the forwarded action the forward's objId and the request's own
    WebTestSupport.Call view = new WebTestSupport.Call();
    // The view runs as a new call rather than the forwarded one, carrying the load call's request
    // attributes.
    view.m_requestAttributes.putAll(load.m_requestAttributes);
    view.m_params.put("objId", new String[] {sf_haplotypeId, sf_haplotypeId});
    assertEquals("success", view.run("", "viewHaplotype"));
    assertEquals(sf_haplotypeId, ((ViewHaplotypeAction)view.action()).getHaplotype().getAccessionId());
  }

  @Test
  public void geneticTestListNamesTheGeneOfItsTests() throws Exception {
    WebTestSupport.Call list = new WebTestSupport.Call();
    assertEquals("success", list.run("", "geneticTestList"));
    assertEquals(TestData.GENE_ID, ((GeneticTestListAction)list.action()).getGene().getAccessionId());
  }

  @Test
  public void xrefServiceFindsTheVariantByPosition() throws Exception {
    AxisServer server;
    // The AxisServer is built from the webapp's server-config.wsdd; the file stream is closed once
    // the server is made.
    try (FileInputStream wsdd = new FileInputStream(new File(WebTestSupport.sf_webRoot, "WEB-INF/server-config.wsdd"))) {
      server = new AxisServer(new FileProvider(wsdd));
    }
    Call call = (Call)new Service().createCall();
    // LocalTransport runs the call inside this JVM against that server; no HTTP is used.
    LocalTransport transport = new LocalTransport(server);
    transport.setRemoteService("Xref");
    call.setTransport(transport);
    call.setOperationName(new QName(XmlConstants.URI_WSDL, "getXrefs"));
    Object rows = call.invoke(new Object[] {"10", 94942290});
    // The result may come back as a List or an array, so both are handled; the first field of the
    // first row must be the stored rsid.
    Object[] first = (Object[])(rows instanceof List ? ((List<?>)rows).get(0) : ((Object[])rows)[0]);
    assertEquals(Arrays.toString(first), sf_rsid, first[0]);
  }

  @Test
  public void autocompleteSuggestsTheStoredGene() throws Exception {
    // The main index is built new in the configured Lucene directory, then the autocomplete data
    // is built from it.
    IndexCommand.main(new String[] {"main", new File(Global.getProperty("lucene.index.dir")).getPath(), "new"});
    IndexCommand.main(new String[] {"autocomplete"});
    WebTestSupport.Call suggest = new WebTestSupport.Call().param("type", ObjectType.GENE.getShortName())
        .param("query", TestData.GENE_SYMBOL.substring(0, 3));
    assertEquals("ajaxResult", suggest.run("", "ajaxAutoComplete"));
    // The response is the failure message, so a miss shows what came back.
    assertTrue(suggest.m_out.toString(), suggest.m_out.toString().contains(TestData.GENE_SYMBOL));
  }
}
