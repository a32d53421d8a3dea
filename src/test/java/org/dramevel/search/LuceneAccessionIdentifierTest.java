/*
 * Builds Lucene documents by hand under the field names PgkbDocumentFactory defines, and checks
 * that LuceneAccessionIdentifier turns stored short names back into enum values.
 */
package org.dramevel.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.dramevel.api.DrugType;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.junit.Test;

/**
 * Enum values read back from the short names that PgkbDocumentFactory stores in the index.
 */
public class LuceneAccessionIdentifierTest {

  /**
   * Adds each value as its own stored, not analyzed field under the same name, so a field can hold
   * several values, such as two knowledge categories.
   */
  private static LuceneAccessionIdentifier identifier(String field, String... values) {
    Document doc = new Document();
    for (String value : values) {
      doc.add(new Field(field, value, Field.Store.YES, Field.Index.NOT_ANALYZED));
    }
    LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
    accId.setDocument(doc);
    return accId;
  }

  @Test
  public void readsKnowledgeCategoriesFromStoredShortNames() {
    PharmacogeneticKnowledgeCategories cats = identifier(PgkbDocumentFactory.KNOWLEDGE_CATEGORY,
        KnowledgeCategory.PHARMACODYNAMICS.getShortName(),
        KnowledgeCategory.PHARMACOKINETICS.getShortName()).getKnowledgeCategories();

    assertTrue(cats.isPharmacodynamic());
    assertTrue(cats.isPharmacokinetic());
    // No clinical outcome short name was stored, so the flag stays false.
    assertFalse(cats.isClinicalOutcome());
  }

  @Test
  public void readsDrugTypeFromStoredShortName() {
    assertSame(DrugType.CLASSIFICATION, identifier(PgkbDocumentFactory.DRUG_TYPE,
        DrugType.CLASSIFICATION.getShortName()).getDrugType());
  }
}
