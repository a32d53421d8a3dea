package org.dramevel.db;

import java.util.Arrays;
import java.util.List;

import org.dramevel.model.ObjectType;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Ordering rule of {@link DbHaplotype}: names sort by prefix, then by their number as a number,
 * then by the rest.
 */
public class DbHaplotypeTest {

  @Test
  public void namesSortByNumber() {
    DbAccessionIdentifier gene = new DbAccessionIdentifier();
    gene.setObjectType(ObjectType.GENE);
    gene.setAccessionId("PA1");
    gene.setSymbol("ABC");
    List<String> names = Arrays.asList("*1", "*2", "*2A", "*10", "*99", "*100", "*100B");
    for (int i = 1; i < names.size(); i++) {
      assertTrue(names.get(i - 1) + " < " + names.get(i),
          haplotype(gene, names.get(i - 1)).compareTo(haplotype(gene, names.get(i))) < 0);
    }
  }

  private static DbHaplotype haplotype(DbAccessionIdentifier gene, String name) {
    DbHaplotype hap = new DbHaplotype();
    hap.setAccessionId("PA" + name);
    hap.setGene(gene);
    hap.setName(name);
    return hap;
  }
}
