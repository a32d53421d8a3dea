/*
 * Checks how HaplotypeAnalyzer turns a genotype, kept as a multimap from rsid to its observed
 * alleles, into allele strings of the form rsid:allele joined by ';', and how it finds haplotypes
 * by name, allele string and tag SNPs. The static methods get multimaps built by probes(). The
 * instance lookups get a Session made of two JDK proxies, so every query the analyzer builds
 * returns all three test haplotypes, whatever its text or parameters. Any filtering, default
 * choice or ordering seen in the assertions therefore comes from the analyzer itself, not from a
 * query.
 */
package org.dramevel.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.ListMultimap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.dramevel.api.Haplotype;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbHaplotype;
import org.dramevel.db.DbHaplotypeAllele;
import org.dramevel.db.annotation.DbVariantLocation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.hibernate.Query;
import org.hibernate.Session;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of {@link HaplotypeAnalyzer}: allele permutations of a genotype, their complements, and
 * haplotype lookup by name, by allele string and by tag SNPs.
 */
public class HaplotypeAnalyzerTest {

  @Test
  public void permutations() throws Exception {
    // rs1 holds A and G and rs2 holds C twice; the duplicate C is kept, so rs2 is homozygous with
    // one distinct value.
    ListMultimap<String, String> probes = probes("rs1", "A", "rs1", "G", "rs2", "C", "rs2", "C");
    // heterozygous rs1 gives two strings, homozygous rs2 one value
    assertEquals(ImmutableSortedSet.of("rs1:A;rs2:C", "rs1:G;rs2:C"),
        HaplotypeAnalyzer.calculatePermutations(ImmutableSortedSet.of("rs1", "rs2"), probes));
    // an rsid without alleles is kept as missing
    assertEquals(ImmutableSortedSet.of("rs1:A;rs3:null", "rs1:G;rs3:null"),
        HaplotypeAnalyzer.calculatePermutations(ImmutableSortedSet.of("rs1", "rs3"), probes));
    // Three alleles at one rsid cannot be split into two haplotypes, so the call must throw;
    // fail() is reached only when it returns.
    try {
      HaplotypeAnalyzer.calculatePermutations(ImmutableSortedSet.of("rs4"), probes("rs4", "A", "rs4", "C", "rs4", "G"));
      fail("more than 2 alleles must be refused");
    } catch (PgkbException ex) {
      // expected
    }
  }

  @Test
  public void complement() {
    ListMultimap<String, String> probes = probes("rs1", "A", "rs1", "G", "rs2", "C", "rs2", "C");
    // Each rsid takes the other allele of its pair: rs1 A becomes G, and rs2 stays C because both
    // of its alleles are C.
    assertEquals("rs1:G;rs2:C", HaplotypeAnalyzer.calculateComplement("rs1:A;rs2:C", probes));
    // An rsid with no alleles in the genotype keeps its null value in the complement.
    assertEquals("rs1:A;rs3:null", HaplotypeAnalyzer.calculateComplement("rs1:G;rs3:null", probes));
    // a single known allele has no complement
    assertNull(HaplotypeAnalyzer.calculateComplement("rs5:T", probes("rs5", "T")));
  }

  @Test
  public void positions() {
    ListMultimap<String, String> probes = probes("rs1", "A", "rs1", "G");
    // rs1 has alleles in the genotype and rs2 has none, so the second call is false.
    assertTrue(HaplotypeAnalyzer.hasAllPositions(Arrays.asList("rs1"), probes));
    assertFalse(HaplotypeAnalyzer.hasAllPositions(Arrays.asList("rs1", "rs2"), probes));
    assertEquals(Arrays.asList("A", "G"), HaplotypeAnalyzer.getPositions(ImmutableSortedSet.of("rs1", "rs2"), probes).get("rs1"));
  }

  @Test
  public void lookups() throws Exception {
    DbAccessionIdentifier gene = gene("ABC");
    // rs2 lies before rs1 on the chromosome, so allele strings are in position order
    Haplotype h1 = haplotype(gene, "*1", allele("rs2", 100, "C", false), allele("rs1", 200, "A", true));
    Haplotype h2 = haplotype(gene, "*2", allele("rs2", 100, "C", false), allele("rs1", 200, "G", true));
    Haplotype h10 = haplotype(gene, "*10", allele("rs2", 100, "T", true), allele("rs1", 200, "del", true));
    // The session lists *10 first and *1 last, so the default *1 and the allele-string match are
    // picked by the analyzer, not by query order.
    HaplotypeAnalyzer analyzer = new HaplotypeAnalyzer(session(h10, h2, h1));

    assertEquals(h1, analyzer.getDefaultHaplotype(gene, "*"));
    // The stored allele del appears as - in the allele string.
    assertEquals(Arrays.asList(h10), analyzer.getHaplotypeByAllele(gene, "*", "rs2:T;rs1:-").stream().toList());
    assertEquals(ImmutableSortedSet.of("rs1", "rs2"), analyzer.getHaplotypeRsids(gene, "*"));

    // genotype rs1 A/G, rs2 C/C: the tag SNPs of *1 and *2 are found, *10 is not
    Map<Haplotype, String> byTag = analyzer.getHaplotypeByTag(gene, "*", probes("rs1", "A", "rs1", "G", "rs2", "C", "rs2", "C"));
    // *10 is absent because its tags rs2:T and rs1:del do not occur in this genotype.
    assertEquals(2, byTag.size());
    assertEquals("rs1:A", byTag.get(h1));
    assertEquals("rs1:G", byTag.get(h2));
    // genotype rs1 -/-, rs2 T/C: the two tags of *10 are found in either order
    byTag = analyzer.getHaplotypeByTag(gene, "*", probes("rs1", "-", "rs1", "-", "rs2", "C", "rs2", "T"));
    // The key lists rs1 before rs2, while the allele string of *10 lists rs2 first.
    assertEquals("rs1:-;rs2:T", byTag.get(h10));
  }

  /**
   * Reads the arguments as rsid, allele pairs; an odd count throws ArrayIndexOutOfBoundsException
   * on the last pair. ArrayListMultimap keeps duplicates and insertion order, which the C/C
   * genotypes and the A-before-G check rely on.
   */
  private static ListMultimap<String, String> probes(String... rsidAlleles) {
    ListMultimap<String, String> probes = ArrayListMultimap.create();
    for (int i = 0; i < rsidAlleles.length; i += 2) {
      probes.put(rsidAlleles[i], rsidAlleles[i + 1]);
    }
    return probes;
  }

  private static DbAccessionIdentifier gene(String symbol) {
    DbAccessionIdentifier gene = new DbAccessionIdentifier();
    gene.setObjectType(ObjectType.GENE);
    gene.setAccessionId("PA" + symbol);
    gene.setSymbol(symbol);
    return gene;
  }

  /**
   * Builds a SNP allele on chr1 at the given golden path position; isTag decides whether
   * getHaplotypeByTag may match it.
   */
  private static DbHaplotypeAllele allele(String rsid, long pos, String allele, boolean isTag) {
    DbVariantLocation loc = new DbVariantLocation();
    loc.setType(VariantLocationType.SNP);
    loc.setRsId(rsid);
    loc.setChromosomeName("chr1");
    loc.setGpPosition(pos);
    DbHaplotypeAllele ha = new DbHaplotypeAllele();
    ha.setLocation(loc);
    ha.setAllele(allele);
    ha.setTagSnp(isTag);
    return ha;
  }

  /**
   * The accession joins PA, the gene symbol and the name, e.g. PAABC*1 for gene ABC and name *1.
   */
  private static Haplotype haplotype(DbAccessionIdentifier gene, String name, DbHaplotypeAllele... alleles) {
    DbHaplotype hap = new DbHaplotype();
    hap.setAccessionId("PA" + gene.getSymbol() + name);
    hap.setGene(gene);
    hap.setName(name);
    for (DbHaplotypeAllele ha : alleles) {
      hap.addAllele(ha);
    }
    return hap;
  }

  /**
   * A session whose every query lists the given haplotypes.
   */
  private static Session session(final Haplotype... haplotypes) {
    final Query query = (Query)Proxy.newProxyInstance(Query.class.getClassLoader(), new Class[] {Query.class},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Returning the proxy itself for every other method lets chained Query calls keep
            // working on the same query; list() yields the haplotypes in the order given to
            // session().
            return method.getName().equals("list") ? Arrays.asList((Object[])haplotypes) : proxy;
          }
        });
    return (Session)Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] {Session.class},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Every Session method, whatever its arguments, returns this one query proxy.
            return query;
          }
        });
  }
}
