/*
 * Runs the variant Command against a local RecordServer, which serves records from files on disk
 * and is reached as the JVM's HTTP proxy. Before each test, the database starts and the server
 * starts, with the proxy properties pointing at it. Afterwards the properties are cleared and the
 * server is stopped. The test writes dbSNP records into the server's folder, runs change lists
 * through Command.main, and reads the stored variants back with VariantUtils.
 */
package org.dramevel.dictionary.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dramevel.api.Strand;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.util.VariantUtils;
import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recordserver.RecordServer;

/**
 * The variant dictionary fetching its dbSNP records through the stand-in of the outside web
 * servers (stubs/recordserver), reached as the JVM's HTTP proxy as the README starts it.
 */
public class CommandRecordServerTest {
  /**
   * Holds the server's record folder and the change list files.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();
  /**
   * A new server is started for each test and stopped after it.
   */
  private RecordServer m_server;


  @Before
  public void startServers() throws Exception {
    TestDatabase.start();
    // Port 0 lets the server choose a port, and the proxy port is then read from getPort.
    m_server = new RecordServer(m_folder.newFolder("records"), 0);
    // System properties apply to the whole JVM, so stopServer clears them to keep other tests away
    // from this proxy.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(m_server.getPort()));
  }

  @After
  public void stopServer() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    m_server.stop();
  }


  /**
   * ADD stores the variant of a stored dbSNP record and logs a missing one; UPDATE replaces the
   * variant from the record again and adds its HGVS names.
   */
  @Test
  public void addAndUpdateStoreTheVariantOfTheDbSnpRecord() throws Exception {
    // The path lies under the records folder given to the server, with one file per rs number.
    File snp = new File(m_folder.getRoot(), "records/efetch/snp");
    snp.mkdirs();
    Files.write(new File(snp, "1799853.xml").toPath(), sf_record.getBytes(StandardCharsets.UTF_8));
    // the same variant mapped on the reverse strand
    Files.write(new File(snp, "1799855.xml").toPath(), sf_record.replace("1799853", "1799855")
        .replace("orient=\"forward\" physMapInt", "orient=\"reverse\" physMapInt").getBytes(StandardCharsets.UTF_8));

    // rs1799854 has no file, so its ADD finds no record. Even with failFast the run returns, and
    // the variant is absent.
    run("<operation type=\"ADD\"><target>rs1799853</target></operation>"
        + "<operation type=\"ADD\"><target>rs1799855</target></operation>"
        + "<operation type=\"ADD\"><target>rs1799854</target></operation>");
    Session session = HibernateUtils.getSession();
    try {
      VariantResourceLinks vrl = VariantUtils.lookupResourceLinks(session, "rs1799853");
      // The chromosome comes from the Component attribute 10 as chr10. The position is one more
      // than physMapInt: 96702046 + 1 = 96702047.
      assertEquals("chr10", vrl.getChromosomeName());
      assertEquals(96702047L, vrl.getGpPosition());
      assertEquals("C", vrl.getRefAllele());
      assertEquals("T", vrl.getVarAlleles());
      // The reference amino acid comes from the FxnSet of class reference, whose residue R is
      // reported as Arg.
      assertEquals("Arg", vrl.getRefAminoAcid());
      assertEquals(Strand.PLUS, vrl.getStrand());
      // The only change in the second file is the MapLoc orient, which turns the strand to MINUS.
      assertEquals(Strand.MINUS, VariantUtils.lookupResourceLinks(session, "rs1799855").getStrand());
      assertNull(VariantUtils.lookupResourceLinks(session, "rs1799854"));
    } finally {
      HibernateUtils.close(session);
    }

    // UPDATE reads the record again. The position stays the same, and the hgvs elements become
    // names.
    run("<operation type=\"UPDATE\"><target>rs1799853</target></operation>");
    session = HibernateUtils.getSession();
    try {
      assertEquals(96702047L, VariantUtils.lookupResourceLinks(session, "rs1799853").getGpPosition());
      // The names are sorted, so c. comes before g. The sequence accessions in front of the hgvs
      // texts are not kept.
      List names = session.createQuery("select n.name from DbVariantName n where n.rsid=? order by n.name")
          .setParameter(0, "rs1799853").list();
      assertEquals("[c.430C>T, g.96702047C>T]", names.toString());
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * Writes the operations into a new change list file on each call and runs it. Command takes the
   * path first and the failFast flag second.
   */
  private void run(String operations) throws Exception {
    File changelist = m_folder.newFile();
    Files.write(changelist.toPath(), ("<changelist>" + operations + "</changelist>").getBytes(StandardCharsets.UTF_8));
    Command.main(new String[] {changelist.getPath(), "failFast"});
  }


  /** A dbSNP record as efetch (db=snp, XML) answers it. */
  private static final String sf_record = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<ExchangeSet xmlns=\"http://www.ncbi.nlm.nih.gov/SNP/docsum\" specVersion=\"3.4\" dbSnpBuild=\"137\">\n"
      + "<Rs rsId=\"1799853\" snpClass=\"snp\" snpType=\"notwithdrawn\" molType=\"genomic\" taxId=\"9606\">\n"
      + "  <Create build=\"89\"/><Update build=\"137\"/>\n"
      + "  <Sequence exemplarSs=\"1\" ancestralAllele=\"C\"><Seq5>GAGGAGCATTGAGGAC</Seq5><Observed>C/T</Observed>"
      + "<Seq3>GTGTTCAAGAGGAAGC</Seq3></Sequence>\n"
      + "  <Ss ssId=\"1\" handle=\"LAB\" orient=\"forward\"><Sequence><Seq5>A</Seq5><Observed>C/T</Observed>"
      + "<Seq3>G</Seq3></Sequence></Ss>\n"
      + "  <Assembly dbSnpBuild=\"137\" genomeBuild=\"37_3\" groupLabel=\"GRCh37.p5\" current=\"true\" reference=\"true\">\n"
      + "    <Component componentType=\"contig\" accession=\"NT_030059.13\" chromosome=\"10\">\n"
      + "      <MapLoc locType=\"exact\" alnQuality=\"1\" orient=\"forward\" physMapInt=\"96702046\">\n"
      + "        <FxnSet geneId=\"1559\" symbol=\"CYP2C9\" protAcc=\"NP_000762\" protVer=\"2\" fxnClass=\"reference\""
      + " allele=\"C\" residue=\"R\" aaPosition=\"143\"/>\n"
      + "        <FxnSet geneId=\"1559\" symbol=\"CYP2C9\" protAcc=\"NP_000762\" protVer=\"2\" fxnClass=\"missense\""
      + " allele=\"T\" residue=\"C\" aaPosition=\"143\"/>\n"
      + "      </MapLoc>\n"
      + "    </Component>\n"
      + "  </Assembly>\n"
      + "  <hgvs>NC_000010.10:g.96702047C&gt;T</hgvs>\n"
      + "  <hgvs>NM_000771.3:c.430C&gt;T</hgvs>\n"
      + "</Rs>\n"
      + "</ExchangeSet>\n";
}
