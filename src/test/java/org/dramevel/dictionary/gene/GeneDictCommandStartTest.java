/*
 * Runs GeneDictCommand.main end to end against the test database and the default search index,
 * then inspects the PREVIEW and LIVE databases. Each test first stores new genes in PREVIEW and
 * indexes them through createIndexedGenes, so the command can resolve their symbols. The symbols
 * get a per-run suffix because the index outlives the database. The arguments are a fail-fast
 * flag, a command-line operation with its symbols, and an optional change list file whose
 * operations run as well.
 */
package org.dramevel.dictionary.gene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.google.common.collect.Lists;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbGene;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.search.PgkbIndexer;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The gene dictionary run through its command-line start, with operations from a change list and
 * from the command line, on genes the test stores and adds to the main search index.
 */
public class GeneDictCommandStartTest {
  /**
   * Holds the change list file. JUnit removes it after each test.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /**
   * Started once for the whole class, so both tests and their genes share one database.
   */
  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }


  /**
   * MERGE deletes the source gene and keeps the target, DELETE removes a gene from PREVIEW and
   * LIVE (through the given SQL), APPROVE copies a gene to LIVE; a symbol that isn't stored fails
   * validation in fail-fast mode.
   */
  @Test
  public void operationsRunFromChangeListAndArguments() throws Exception {
    // the index outlives the test database, so the symbols are new on each run
    String run = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    // Each test uses its own symbol prefixes, so genes from the two tests never collide in the
    // shared index.
    List<DbGene> genes = createIndexedGenes("GDSRC" + run, "GDTGT" + run, "GDDEL" + run);
    // The command takes symbols, but the databases are checked by accession id, so the ids are
    // read from the saved genes.
    String source = genes.get(0).getAccessionId();
    String target = genes.get(1).getAccessionId();
    String deleted = genes.get(2).getAccessionId();
    File changelist = m_folder.newFile("genes.xml");
    // The change list names the gene to delete by its symbol and the gene to approve by its
    // accession id.
    Files.write(changelist.toPath(), ("<changelist>\n" +
        "  <operation type=\"DELETE\"><target>GDDEL" + run + "</target></operation>\n" +
        "  <operation type=\"APPROVE\"><target>" + target + "</target></operation>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));

    // The argument order is: the fail-fast flag, then MERGE with the source symbol and then the
    // target symbol, and last the change list path.
    GeneDictCommand.main(new String[] {"failFast", "MERGE", "GDSRC" + run, "GDTGT" + run, changelist.getPath()});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    Session live = HibernateUtils.getLiveSession();
    try {
      // MERGE removed the source gene and the change list's DELETE removed the third gene. The
      // target is still in PREVIEW, and APPROVE put a copy with the same symbol into LIVE.
      assertNull(preview.get(DbGene.class, source));
      assertNull(preview.get(DbGene.class, deleted));
      assertNotNull(preview.get(DbGene.class, target));
      assertEquals("GDTGT" + run, ((DbGene)live.get(DbGene.class, target)).getSymbol());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }

    // With failFast, a validation failure leaves main as a PgkbException. The exception's cause
    // carries the message checked below.
    try {
      GeneDictCommand.main(new String[] {"failFast", "DELETE", "NOSUCHGENE"});
      // Reached only if main returns normally, which would mean the unknown symbol passed
      // validation.
      fail();
    } catch (PgkbException ex) {
      assertEquals("Failed delete validation - Symbol not found in PGKB: NOSUCHGENE", ex.getCause().getMessage());
    }
  }


  /**
   * MERGE moves the source gene's link annotations to the kept gene.
   */
  @Test
  public void mergeMovesLinkAnnotationsToKeptGene() throws Exception {
    // The current time in milliseconds, written in base 36 and upper-cased, keeps the symbols
    // unique across runs.
    String run = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    List<DbGene> genes = createIndexedGenes("GLSRC" + run, "GLTGT" + run, "GLOTH" + run);
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    long annotationId;
    try {
      // A link annotation from the third gene to the source gene, which MERGE has to point at the
      // kept gene.
      DbLinkAnnotation link = HibernateUtils.newInstance(preview, DbLinkAnnotation.class);
      link.setType(LinkAnnotationType.DRUG_TARGET);
      link.setUserId("curator");
      link.addSource(DataSource.DRAMEVEL);
      // Both ends are accession identifier references loaded by the genes' accession ids. The
      // source gene is the second end.
      link.setObject1((AccessionIdentifier)preview.load(DbAccessionIdentifier.class, genes.get(2).getAccessionId()));
      link.setObject2((AccessionIdentifier)preview.load(DbAccessionIdentifier.class, genes.get(0).getAccessionId()));
      preview.save(link);
      HibernateUtils.commit(preview);
      // The id is read after the commit so the annotation can be fetched again once the command
      // has run in its own sessions.
      annotationId = link.getId();
    } finally {
      HibernateUtils.close(preview);
    }

    GeneDictCommand.main(new String[] {"failFast", "MERGE", "GLSRC" + run, "GLTGT" + run});

    preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      // The annotation's second end now points at the target gene instead of the deleted source.
      assertEquals(genes.get(1).getAccessionId(),
          ((DbLinkAnnotation)preview.get(DbLinkAnnotation.class, annotationId)).getObject2().getAccessionId());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * Stores one PREVIEW gene per symbol, named after the symbol, and commits them all together. It
   * then adds them to the default search index and returns them in the order of the symbols.
   */
  private static List<DbGene> createIndexedGenes(String... symbols) throws Exception {
    List<DbGene> genes = Lists.newArrayList();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      for (String symbol : symbols) {
        DbGene gene = HibernateUtils.newInstance(preview, DbGene.class);
        gene.setSymbol(symbol);
        gene.setName(symbol + " gene");
        preview.save(gene);
        genes.add(gene);
      }
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
    File index = LuceneUtils.getDefaultIndexDirectory();
    // An empty index is created and closed at once only when the directory has none. An existing
    // index is left as it is.
    if (!IndexReader.indexExists(FSDirectory.open(index))) {
      LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
    // The genes are copied into a list of AccessionIdentifier, the element type that update takes.
    new PgkbIndexer().update(Lists.<AccessionIdentifier>newArrayList(genes));
    return genes;
  }
}
