package org.dramevel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.dictionary.gene.db.DbNcbiGeneInfo;
import org.dramevel.dictionary.gene.db.DbNcbiRefSeq;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The loaders that hand their file to Oracle SQL*Loader (AbstractSource's default storeData),
 * started as the README starts them, through the SQL*Loader stand-in of processor-default.properties
 * (stubs/sqlldr) and the control files of their sources.
 */
public class SqlLoaderSourcesTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }


  /**
   * PubChemSource loads a CID-Title file into the PubChem compounds; a line that is no compound
   * goes to the bad file.
   */
  @Test
  public void pubChemSourceLoadsCompoundTitles() throws Exception {
    File data = write("CID-Title", "990001\tAspirin\n990002\tWarfarin\nnot a cid\tNothing\n");

    AbstractSource.main(new String[] {"drug.datasource.PubChemSource", data.getPath()});

    Session dictionary = HibernateUtils.getDictionarySession();
    try {
      assertEquals("Aspirin", ((PubChemCompound)dictionary.get(PubChemCompound.class, 990001)).getName());
      assertEquals("Warfarin", ((PubChemCompound)dictionary.get(PubChemCompound.class, 990002)).getName());
    } finally {
      HibernateUtils.close(dictionary);
    }
    // the loader works on the file renamed to .dat so that SQL*Loader takes it as data
    assertEquals("not a cid\tNothing\n", new String(Files.readAllBytes(new File(data.getPath() + ".dat.bad").toPath()), StandardCharsets.UTF_8));
    assertTrue(new String(Files.readAllBytes(new File(data.getPath() + ".dat.log").toPath()), StandardCharsets.UTF_8)
        .contains("2 Rows successfully loaded."));
  }


  /**
   * NcbiRefSeqSource loads the features of a seq_gene.md file, its header line skipped, and links
   * them to the NCBI gene their feature id names.
   */
  @Test
  public void ncbiRefSeqSourceLoadsTheFeaturesOfSeqGene() throws Exception {
    Session genes = HibernateUtils.getDictionarySession();
    try {
      DbNcbiGeneInfo geneInfo = new DbNcbiGeneInfo();
      geneInfo.setGeneId(1559L);
      genes.save(geneInfo);
      HibernateUtils.commit(genes);
    } finally {
      HibernateUtils.close(genes);
    }
    File data = write("seq_gene.md", "#tax_id\tchromosome\tchr_start\tchr_stop\tchr_orient\tcontig\tctg_start\tctg_stop\t"
        + "ctg_orient\tfeature_name\tfeature_id\tfeature_type\tgroup_label\ttranscript\tevidence_code\n"
        + "9606\t10\t96698415\t96749147\t+\tNT_030059.13\t47248105\t47298837\t+\tCYP2C9\tGeneID:1559\tGENE\tGRCh37.p5-Primary Assembly\t-\t-\n"
        + "9606\t10\t96698415\t96749147\t+\tNT_030059.13\t47248105\t47298837\t+\tNM_000771.3\tGeneID:1559\tRNA\tGRCh37.p5-Primary Assembly\tNM_000771.3\t-\n");

    AbstractSource.main(new String[] {"gene.datasource.NcbiRefSeqSource", data.getPath()});

    Session dictionary = HibernateUtils.getDictionarySession();
    try {
      List rows = dictionary.createQuery("from DbNcbiRefSeq r order by r.featureType").list();
      assertEquals(2, rows.size());
      DbNcbiRefSeq gene = (DbNcbiRefSeq)rows.get(0);
      assertEquals("GENE", gene.getFeatureType());
      assertEquals("CYP2C9", gene.getFeatureName());
      assertEquals("GeneID:1559", gene.getFeatureId());
      assertEquals(96698415, gene.getChromosomeStart());
      assertEquals("NT_030059.13", gene.getContig());
      assertEquals("GRCh37.p5-Primary Assembly", gene.getGroupLabel());
      assertEquals(Long.valueOf(1559), gene.getGeneInfo().getGeneId());
      assertEquals("NM_000771.3", ((DbNcbiRefSeq)rows.get(1)).getTranscript());
    } finally {
      HibernateUtils.close(dictionary);
    }
  }


  private File write(String name, String text) throws Exception {
    File file = new File(m_folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
