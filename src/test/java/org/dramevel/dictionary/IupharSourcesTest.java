/*
 * Tests run the IUPHAR ligand and receptor loaders through AbstractSource.main, passing a
 * package-relative loader name and an input file, then check either the database or the thrown
 * PgkbException. The receptor test commits a gene with an Entrez Gene cross-reference in PREVIEW.
 * It then writes a CSV whose ncbi column holds that same id, runs the load, and reads the gene
 * back in a second session. The database starts once for the class, and each test gets its own
 * temporary folder.
 */
package org.dramevel.dictionary;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dramevel.db.DbGene;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IUPHAR loaders, started as the README starts them: the receptor load links receptors to genes,
 * and both report a file they cannot read.
 */
public class IupharSourcesTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void startDatabase() throws Exception {
    // Runs once before any test, so every session opened below has a database behind it.
    TestDatabase.start();
  }


  /**
   * A receptor row adds its IUPHAR cross-reference to the gene of its NCBI gene id.
   */
  @Test
  public void receptorIsLinkedToItsGene() throws Exception {
    String accId;
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      DbGene gene = HibernateUtils.newInstance(session, DbGene.class);
      gene.setSymbol("IUPHARTEST1");
      // The receptor row's ncbi value must equal this Entrez Gene id, 990771, for the loader to
      // reach this gene.
      gene.addCrossReference(CrossReferenceUtils.createXref(session, CrossReferenceResource.ENTREZ_GENE, "990771"));
      session.save(gene);
      HibernateUtils.commit(session);
      // The accession id is read after the commit and kept outside the try, so the second session
      // can load the same gene.
      accId = gene.getAccessionId();
    } finally {
      HibernateUtils.close(session);
    }
    // The file has a header and one row: ncbi 990771 and iuphar 990772, and 990772 is the value
    // expected as the new reference.
    File csv = m_folder.newFile("receptors.csv");
    Files.write(csv.toPath(), Arrays.asList("hgnc,ncbi,name,iuphar", "IUPHARTEST1,990771,Test receptor,990772"),
        StandardCharsets.UTF_8);

    AbstractSource.main(new String[] {"gene.datasource.IupharReceptorSource", csv.getPath()});

    // A fresh session reads the gene from the database after the load has run.
    session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      Set<String> xrefs = new HashSet<>();
      for (CrossReference xref : ((DbGene)session.get(DbGene.class, accId)).getCrossReferences()) {
        // Each reference is flattened to resource:id the same way as the expected string, so the
        // failure message lists every reference found.
        xrefs.add(xref.getResource() + ":" + xref.getResourceId());
      }
      assertTrue(xrefs.toString(), xrefs.contains(CrossReferenceResource.IUPHAR_RECEPTOR + ":990772"));
    } finally {
      HibernateUtils.close(session);
    }
  }


  @Test
  public void loadsOfAnUnreadableFileFail() throws Exception {
    for (String source : new String[] {"drug.datasource.IupharLigandSource", "gene.datasource.IupharReceptorSource"}) {
      // missing.csv is never created in the temporary folder, so both loaders get a path they
      // cannot read.
      File missing = new File(m_folder.getRoot(), "missing.csv");
      try {
        AbstractSource.main(new String[] {source, missing.getPath()});
        // Reached only when main returns without throwing.
        fail(source + " loaded nothing and reported success");
      } catch (PgkbException ex) {
        // the load failed, as it should
      }
    }
  }
}
