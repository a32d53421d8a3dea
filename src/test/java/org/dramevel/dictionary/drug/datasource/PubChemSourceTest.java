/*
 * Checks how the PubChem source builds one PubChemSubstance. The raw XML string is parsed first by
 * parsePubChemData, and that result is then read by parseSubstanceDocument.
 */
package org.dramevel.dictionary.drug.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import com.google.common.collect.Lists;

import org.dramevel.dictionary.drug.db.PubChemSubstance;
import org.junit.Test;

/**
 * Reading PubChem substance records.
 */
public class PubChemSourceTest {

  @Test
  public void usanSynonymBecomesNameAndAtcCommentsBecomeCodes() throws Exception {
    PubChemSource source = new PubChemSource();
    PubChemSubstance substance = source.parseSubstanceDocument(source.parsePubChemData(
        "<PC-Substance><PC-Substance_synonyms>"
            + "<PC-Substance_synonyms_E>Coumadin (TN)</PC-Substance_synonyms_E>"
            + "<PC-Substance_synonyms_E> WARFARIN SODIUM (USAN) </PC-Substance_synonyms_E>"
            + "<PC-Substance_synonyms_E>Warfarin</PC-Substance_synonyms_E>"
            + "<PC-Substance_synonyms_E>Coumadin (TN)</PC-Substance_synonyms_E>"
            + "</PC-Substance_synonyms><PC-Substance_comment>"
            + "<PC-Substance_comment_E>ATC code:B01AA03</PC-Substance_comment_E>"
            + "<PC-Substance_comment_E>Therapeutic category: anticoagulant</PC-Substance_comment_E>"
            + "</PC-Substance_comment></PC-Substance>"));
    // The name comes from the synonym tagged (USAN). The surrounding blanks and the tag are
    // removed and the text is lower-cased.
    assertEquals("warfarin sodium", substance.getName());
    // The USAN synonym is left out of the synonyms. The repeated Coumadin (TN) appears only once,
    // and input order is kept.
    assertEquals(Arrays.asList("Coumadin (TN)", "Warfarin"), Lists.newArrayList(substance.getSynonyms()));
    // Only the comment that starts with the ATC code prefix yields a code, with the prefix
    // removed. The therapeutic category comment is ignored.
    assertEquals(Collections.singletonList("B01AA03"), Lists.newArrayList(substance.getAtcCodes()));
    // The document has no id element, and the id stays null.
    assertNull(substance.getId());
  }
}
