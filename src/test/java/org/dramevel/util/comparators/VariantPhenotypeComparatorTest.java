/*
 * Sorts proxy phenotypes of three confidence levels with VariantPhenotypeComparator and checks
 * that the highest level comes first.
 */
package org.dramevel.util.comparators;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dramevel.api.ConfidenceLevel;
import org.dramevel.api.pheno.VariantPhenotype;
import org.junit.Test;

public class VariantPhenotypeComparatorTest {

  /**
   * A phenotype that only knows its confidence level, which is all the comparator reads when the
   * levels differ, and is equal only to itself.
   */
  private static VariantPhenotype phenotype(final ConfidenceLevel level) {
    return (VariantPhenotype)Proxy.newProxyInstance(VariantPhenotype.class.getClassLoader(),
        new Class[] { VariantPhenotype.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getConfidenceLevel")) {
              return level;
            }
            if (method.getName().equals("equals")) {
              // Identity equality lets List.equals in the assertion match each proxy only to
              // itself.
              return proxy == args[0];
            }
            // Any other method, hashCode and toString included, throws, so the test also shows
            // that the comparator reads nothing but the level here.
            throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  @Test
  public void highestConfidenceSortsFirst() {
    VariantPhenotype automatic = phenotype(ConfidenceLevel.AUTOMATIC);
    VariantPhenotype manual = phenotype(ConfidenceLevel.MANUAL);
    VariantPhenotype vip = phenotype(ConfidenceLevel.VIP);
    // Given as AUTOMATIC, VIP, MANUAL, so the sort has to move every element; Arrays.asList is
    // fixed-size but supports the in-place sort.
    List<VariantPhenotype> phenotypes = Arrays.asList(automatic, vip, manual);

    Collections.sort(phenotypes, VariantPhenotypeComparator.getComparator());

    assertEquals(Arrays.asList(vip, manual, automatic), phenotypes);
  }
}
