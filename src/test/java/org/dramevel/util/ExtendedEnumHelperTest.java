/*
 * Checks lookups by id, short name and display name, and the two sort orders that enums registered
 * with ExtendedEnumHelper offer, using AlternateNameType and the constant-less
 * ClinicalAnnotationType.
 */
package org.dramevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.dramevel.api.AlternateNameType;
import org.dramevel.api.annotation.ClinicalAnnotationType;
import org.junit.Test;

/**
 * ExtendedEnumHelper behaviour, seen through the enums that register with it.
 */
public class ExtendedEnumHelperTest {

  @Test
  public void looksUpByIdShortNameAndDisplayName() {
    // Id 2 maps to TRADE.
    assertSame(AlternateNameType.TRADE, AlternateNameType.lookupById(2));
    assertSame(AlternateNameType.BRAND_MIXTURE, AlternateNameType.lookupByName("brandMixture"));
    // The short name and the display name both resolve to the same constant.
    assertSame(AlternateNameType.BRAND_MIXTURE, AlternateNameType.lookupByName("Brand Mixture"));
    // the helper is found from the type alone, as the form and web-service converters do
    assertSame(AlternateNameType.IUPAC,
        ExtendedEnumHelper.getExtendedEnumHelper(AlternateNameType.class).lookupByName("iupac"));
  }

  @Test
  public void unknownIdOrNameGivesNull() {
    assertNull(AlternateNameType.lookupById(99));
    // "brand mixture" differs from the display name only in case and matches neither name, so name
    // lookups are exact.
    assertNull(AlternateNameType.lookupByName("brand mixture"));
    assertNull(AlternateNameType.lookupByName(null));
    // a type without constants answers too, instead of failing on a missing helper
    assertNull(ClinicalAnnotationType.lookupById(1));
    // A type without constants gives an empty collection.
    assertTrue(ClinicalAnnotationType.getAllSortedByName().isEmpty());
  }

  @Test
  public void sortsByIdAndByDisplayName() {
    // By id, UNKNOWN comes first and HIDDEN last.
    assertEquals(Arrays.asList(AlternateNameType.UNKNOWN, AlternateNameType.GENERIC,
        AlternateNameType.TRADE, AlternateNameType.BRAND_MIXTURE, AlternateNameType.IUPAC,
        AlternateNameType.SYNONYM, AlternateNameType.SYMBOL, AlternateNameType.HIDDEN),
        new ArrayList<AlternateNameType>(AlternateNameType.getAllSortedById()));
    // By display name the order is alphabetical, from Brand Mixture to Unknown, which differs from
    // the id order.
    assertEquals(Arrays.asList(AlternateNameType.BRAND_MIXTURE, AlternateNameType.GENERIC,
        AlternateNameType.HIDDEN, AlternateNameType.IUPAC, AlternateNameType.SYMBOL,
        AlternateNameType.SYNONYM, AlternateNameType.TRADE, AlternateNameType.UNKNOWN),
        new ArrayList<AlternateNameType>(AlternateNameType.getAllSortedByName()));
  }
}
