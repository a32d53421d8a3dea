/*
 * Writes a two-record MeSH descriptor file, loads it through AbstractSource.main with
 * disease.datasource.MeshSource, and reads the stored MeSH rows back by their UI values. Each
 * record opens with *NEWRECORD followed by KEY = value lines. The first record has two MN tree
 * numbers and one ENTRY and ends with a blank line, while the second ends at the end of the file.
 */
package org.dramevel.dictionary.disease.datasource;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSortedSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.disease.db.MeSH;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading a MeSH descriptor file through the datasource start.
 */
public class MeshSourceTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void storesEachRecordWithTreeNumbersAndEntryNames() throws Exception {
    TestDatabase.start();
    File file = m_folder.newFile("d2010.bin");
    // The ENTRY value has |-separated fields after the term, and only the text before the first |
    // is expected as the alternate name.
    Files.write(file.toPath(), Arrays.asList(
        "*NEWRECORD", "RECTYPE = D", "MH = Asthma", "ENTRY = Asthma, Bronchial|T047|EQV|NLM (1998)|",
        "MN = C08.127.108", "MN = C08.381.495.108", "UI = D001249", "",
        "*NEWRECORD", "RECTYPE = D", "MH = Hypertension", "MN = C14.907.489", "UI = D006973"),
        StandardCharsets.UTF_8);

    AbstractSource.main(new String[] {"disease.datasource.MeshSource", file.getPath()});

    Session session = HibernateUtils.getDictionarySession();
    try {
      // Rows are keyed by the UI line, so D001249 finds the Asthma record.
      MeSH asthma = (MeSH)session.get(MeSH.class, "D001249");
      assertEquals("Asthma", asthma.getHeading());
      // Both MN lines of the record become its tree numbers.
      assertEquals(ImmutableSortedSet.of("C08.127.108", "C08.381.495.108"), asthma.getTreeNumbers());
      assertEquals(ImmutableSortedSet.of("Asthma, Bronchial"), asthma.getAltNames());
      // the last record has no closing marker and is stored as well
      assertEquals("Hypertension", ((MeSH)session.get(MeSH.class, "D006973")).getHeading());
    } finally {
      HibernateUtils.close(session);
    }
  }
}
