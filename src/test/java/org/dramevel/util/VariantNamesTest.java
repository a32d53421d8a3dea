/*
 * Checks three parsers of typed input: variant name lists, golden path positions, and the name
 * variants generated for drug combinations.
 */
package org.dramevel.util;

import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.dramevel.api.DrugType;
import org.dramevel.db.DbDrug;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Parsing of the names users type for variants, golden path positions and drug combinations.
 */
public class VariantNamesTest {

  @Test
  public void variantNames() {
    // Blank input gives null, surrounding spaces are trimmed, and a trailing comma adds no empty
    // name.
    assertNull(VariantUtils.parseVariantNames("  "));
    assertEquals(ImmutableSet.of("rs1"), VariantUtils.parseVariantNames(" rs1 "));
    assertEquals(ImmutableSet.of("rs1", "*2"), VariantUtils.parseVariantNames("rs1, *2,"));
    // semicolons win over commas
    assertEquals(ImmutableSet.of("rs1, rs2", "*2"), VariantUtils.parseVariantNames("rs1, rs2;; *2"));
  }

  @Test
  public void goldenPathPositions() {
    // A position needs the chr prefix and an assembly in parentheses; spaces around the colon and
    // before the parenthesis are allowed.
    assertTrue(VariantLocationUtils.isValidGpPosition("chr7:117199644(hg19)"));
    assertTrue(VariantLocationUtils.isValidGpPosition("chrX : 42 (hg18)"));
    assertFalse(VariantLocationUtils.isValidGpPosition("chr7:117199644"));
    assertFalse(VariantLocationUtils.isValidGpPosition("7:117199644(hg19)"));
  }

  @Test
  public void comboDrugNames() {
    DbDrug combo = drug("Combo", DrugType.COMBO);
    combo.addComponent(drug("Alpha", DrugType.DRUG));
    combo.addComponent(drug("Beta", DrugType.DRUG));
    // The names are lowercased; two component orders times three joiners, ' - ', ' / ' and ' and
    // ', give six.
    List<String> names = DrugUtils.generateNamePermutations(combo);
    // both orders, each joined three ways
    assertEquals(6, names.size());
    assertTrue(names.containsAll(ImmutableSet.of("alpha - beta", "beta / alpha", "alpha and beta", "beta and alpha")));
    // A drug that is not a combination yields an empty list, not null.
    assertTrue(DrugUtils.generateNamePermutations(drug("Alpha", DrugType.DRUG)).isEmpty());
  }

  private static DbDrug drug(String name, DrugType type) {
    DbDrug drug = new DbDrug();
    drug.setAccessionId("PA" + name);
    drug.setName(name);
    drug.setType(type);
    return drug;
  }
}
