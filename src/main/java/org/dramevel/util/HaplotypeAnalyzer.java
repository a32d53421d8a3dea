/*
 * Loads every haplotype whose status is not INCOMPLETE once, in the constructor, and indexes them
 * under a key of gene symbol plus set ID, where the set ID is the name's first character or "NUM"
 * for a digit. For each key it keeps the allele strings ("rsid:allele;...") mapped to haplotypes,
 * the RSIDs the set uses, and, for haplotypes with tag SNPs, their tag RSIDs and tag allele
 * string. The lookup methods only read these maps; m_rsids is the one field filled later, on first
 * use. The static helpers turn a probe map of RSID to observed alleles into candidate allele
 * strings and their complements, and getHaplotypeByTag matches those candidates against the stored
 * tag strings.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.HaplotypeStatus;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.VariantLocationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to analyze lists of haplotypes.
 */
public class HaplotypeAnalyzer {
  private static final Logger sf_logger = LoggerFactory.getLogger(HaplotypeAnalyzer.class);
  /**
   * Keyed by Haplotype.toString() so the gene symbol is kept; getDefaultHaplotype builds its
   * lookup names in that form.
   */
  private SortedMap<String, Haplotype> m_haplotypeNameMap = Maps.newTreeMap();
  /**
   * Gene to its set IDs; a TreeMultimap keeps each gene's set IDs sorted and free of duplicates.
   */
  private SortedSetMultimap<AccessionIdentifier, String> m_haplotypeSets = TreeMultimap.create();
  /**
   * Set key to allele string to the haplotypes sharing that exact string; more than one haplotype
   * per string only triggers a warning.
   */
  private Map<String, Multimap<String, Haplotype>> m_haplotypeAlleleMap = Maps.newHashMap();
  /**
   * Set key to each tagged haplotype and its sorted tag RSIDs; only haplotypes with at least one
   * tag SNP appear.
   */
  private Map<String, Map<Haplotype,SortedSet<String>>> m_haplotypeTagPositions = Maps.newHashMap();
  private Map<Haplotype, String> m_haplotypeTagAlleles = Maps.newHashMap();
  /**
   * Set key to the union of RSIDs used by all haplotypes of that set.
   */
  private Map<String, SortedSet<String>> m_haplotypePositions = Maps.newHashMap();
  private Set<AccessionIdentifier> m_geneDeletions = Sets.newHashSet();
  /**
   * Cache for getHaplotypeRsids(); empty until that method is first called.
   */
  private Set<String> m_rsids = Sets.newHashSet();


  /**
   * Constructs a haplotype map for all haplotypes that are not incomplete.
   *
   * @param session a Hibernate session
   * @throws PgkbException if a haplotype allele has a location type other than SNP
   */
  public HaplotypeAnalyzer(Session session) throws PgkbException {
    Query hapQuery = session.createQuery("from DbHaplotype h where h.status != ?").setParameter(0, HaplotypeStatus.INCOMPLETE);
    for (Object obj : hapQuery.list()) {
      Haplotype hap = (Haplotype)obj;
      AccessionIdentifier gene = hap.getGene();

      // Takes the first character of the name, so an empty name throws here. For example, a name
      // starting "*" gives set "*", and a name starting with a digit gives "NUM".
      String setId = hap.getName().substring(0, 1);
      if (setId.matches("\\d")) {
        setId = "NUM";
      }
      m_haplotypeSets.put(gene, setId);
      String hapKey = gene.getSymbol() + setId;

      if (hap.isGeneDeletion()) {
        m_geneDeletions.add(gene);
      }

      // The allele map and the position set are created together, so m_haplotypePositions has a
      // key whenever m_haplotypeAlleleMap does.
      Multimap<String,Haplotype> alleleMap = m_haplotypeAlleleMap.get(hapKey);
      SortedSet<String> rsids;
      if (alleleMap == null) {
        alleleMap = HashMultimap.create();
        m_haplotypeAlleleMap.put(hapKey, alleleMap);

        rsids = Sets.newTreeSet();
        m_haplotypePositions.put(hapKey, rsids);
      } else {
        rsids = m_haplotypePositions.get(hapKey);
      }
      SortedSet<String> tags = Sets.newTreeSet();
      StringBuilder hapBuilder = new StringBuilder();
      StringBuilder tagBuilder = new StringBuilder();

      for (HaplotypeAllele ha : hap.getAlleles()) {
        // A single non-SNP location aborts the whole constructor.
        if (ha.getLocation().getType() != VariantLocationType.SNP) {
          throw new PgkbException("Don't know what to do with location type '" + ha.getLocation().getType() + "'");
        }
        String rsid = ha.getLocation().getRsId();
        // Alleles without an RSID add nothing to either the allele string or the position set.
        if (rsid != null) {
          rsids.add(rsid);
          if (hapBuilder.length() > 0) {
            hapBuilder.append(";");
          }
          String allele = ha.getAllele();
          // represent deletions as "-"
          if (allele.equals("del")) {
            allele = "-";
          }
          // Alleles arrive in getAlleles() order, giving strings like "rs1:A;rs2:-";
          // getHaplotypeByAllele needs this exact string and order.
          hapBuilder.append(rsid).append(":").append(allele);
          if (ha.isTagSnp()) {
            tags.add(rsid);
            if (tagBuilder.length() > 0) {
              tagBuilder.append(";");
            }
            tagBuilder.append(rsid).append(":").append(allele);
          }
        }
      }

      // A haplotype with no RSID alleles is left out of the allele map, and therefore out of
      // getHaplotypes, but it is still reachable by name.
      if (hapBuilder.length() > 0) {
        alleleMap.put(hapBuilder.toString(), hap);
      }

      // only populate tag map if we had tags
      if (tags.size() > 0) {
        Map<Haplotype, SortedSet<String>> tagMap = m_haplotypeTagPositions.get(hapKey);
        if (tagMap == null) {
          // A TreeMap, so Haplotype must be comparable; keys are iterated in that order in
          // getHaplotypeByTag.
          tagMap = Maps.newTreeMap();
          m_haplotypeTagPositions.put(hapKey, tagMap);
        }
        tagMap.put(hap, tags);
        m_haplotypeTagAlleles.put(hap, tagBuilder.toString());
      }

      // populate haplotype name map
      m_haplotypeNameMap.put(hap.toString(), hap); // use toString because getName strips symbol
    }

    // check duplicate alleles
    for (String hapKey : m_haplotypeAlleleMap.keySet()) {
      for (String allele : m_haplotypeAlleleMap.get(hapKey).keySet()) {
        Collection<Haplotype> haplotypes = m_haplotypeAlleleMap.get(hapKey).get(allele);
        if (haplotypes.size() > 1) {
          sf_logger.warn(Joiner.on(", ").join(haplotypes) + " have the same allele: " + allele);
        }
      }
    }
  }

  public Set<String> getHaplotypeRsids() {
    // The cache is rebuilt only while empty, so with no positions at all it is recomputed on each
    // call; callers get the internal set itself.
    if (m_rsids.isEmpty()) {
      for (SortedSet<String> rsids : m_haplotypePositions.values()) {
        m_rsids.addAll(rsids);
      }
    }
    return m_rsids;
  }

  /**
   * Gets the genes this analyzer has haplotypes for.
   */
  public Set<AccessionIdentifier> getHaplotypeGenes() {
    // Returns the multimap's key view, which includes every gene with at least one loaded
    // haplotype.
    return m_haplotypeSets.keySet();
  }

  /**
   * Gets the set IDs for the given gene.
   */
  @NonNull
  public Collection<String> getSetIds(AccessionIdentifier gene) {
    // TreeMultimap.get never returns null; an unknown gene gives an empty collection.
    return m_haplotypeSets.get(gene);
  }

  /**
   * Gets the "*1" haplotype for the given haplotype set.
   */
  @Nullable
  public Haplotype getDefaultHaplotype(AccessionIdentifier gene, String setId) {
    // no space before '*', a space before any other set ID
    if (setId.equals("NUM")) {
      setId = "";
    }
    String hapName = gene.getSymbol() + (setId.equals("*") ? setId : " " + setId) + "1";
    Haplotype hap = m_haplotypeNameMap.get(hapName);
    if (hap == null) {
      // check for *1A
      hap = m_haplotypeNameMap.get(hapName + "A");
    }
    return hap;
  }

  /**
   * Checks if the given gene has a gene deletion.
   */
  public boolean hasGeneDeletion(AccessionIdentifier gene) {
    return m_geneDeletions.contains(gene);
  }

  /**
   * Gets all the haplotypes in the given haplotype set.
   */
  public Collection<Haplotype> getHaplotypes(AccessionIdentifier gene, String setId) {
    // The set must exist; an unknown gene/set key makes the map lookup return null before values()
    // is called.
    return m_haplotypeAlleleMap.get(gene.getSymbol() + setId).values();
  }

  /**
   * Gets all the SNP RSIDs required for the given haplotype set.
   */
  public SortedSet<String> getHaplotypeRsids(AccessionIdentifier gene, String setId) {
    return m_haplotypePositions.get(gene.getSymbol() + setId);
  }

  /**
   * Gets the haplotypes in the given haplotype set that have the given allele string.
   */
  public Collection<Haplotype> getHaplotypeByAllele(AccessionIdentifier gene, String setId, String allele) {
    return m_haplotypeAlleleMap.get(gene.getSymbol() + setId).get(allele);
  }

  /**
   * Looks up the haplotype based on tag SNPs.
   */
  @Nullable
  public Map<Haplotype, String> getHaplotypeByTag(AccessionIdentifier gene, String setId, ListMultimap<String,String> rsidAlleleMap) throws PgkbException {
    // The key is built from the gene object's string form plus the set ID, and null is returned
    // when that key has no tagged haplotypes.
    Map<Haplotype,SortedSet<String>> tagMap = m_haplotypeTagPositions.get(gene + setId);
    if (tagMap == null) {
      return null;
    }
    // this tracks the haplotype to the process probe sets
    Map<Haplotype, String> possibleTags = Maps.newHashMap();

    for (Haplotype hap : tagMap.keySet()) {

      SortedSet<String> tagsRsids = tagMap.get(hap);
      // Collects only the tag RSIDs present in the probe data, with all of their observed alleles.
      ListMultimap<String, String> tagAlleles = getPositions(tagsRsids, rsidAlleleMap);

      // only process if all positions of tags are known
      if (tagsRsids.size() == tagAlleles.keySet().size()) {
        SortedSet<String> permutations = calculatePermutations(tagsRsids, tagAlleles);

        // compare permutations against probeset candidates
        for (String p: permutations) {
          // Compares as sets of "rsid:allele" parts, so order is ignored; candidate "rs1:A;rs2:G"
          // matches a stored tag string "rs2:G;rs1:A". A later matching candidate overwrites an
          // earlier one for the same haplotype.
          if (Sets.newHashSet(sf_permutationAlleleSplitter.split(p)).equals(Sets.newHashSet(sf_permutationAlleleSplitter.split(m_haplotypeTagAlleles.get(hap))))) {
            possibleTags.put(hap, p);
          }
        }
      }
    }

    return possibleTags;
  }

  public Haplotype getHaplotypeByName(String name) {
    return m_haplotypeNameMap.get(name);
  }

  /**
   * Needs a non-empty list and returns false at the first RSID absent from the probe map.
   */
  public static boolean hasAllPositions(List<String> rsids, ListMultimap<String,String> rsidAlleleMap) {
    if (rsids == null || rsids.size() == 0) {
      throw new IllegalArgumentException("No RSIDs");
    }
    for (String rsid : rsids) {
      if (!rsidAlleleMap.containsKey(rsid)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Retrieves alleles from the probe set for the given RSIDs.
   */
  public static ListMultimap<String,String> getPositions(SortedSet<String> rsids, ListMultimap<String,String> rsidAlleleMap) {
    if (rsids == null || rsids.size() == 0) {
      throw new IllegalArgumentException("No RSIDs");
    }
    ListMultimap<String, String> multimap = ArrayListMultimap.create();
    for (String rsid : rsids) {
      if (rsidAlleleMap.containsKey(rsid)) {
        if (multimap.containsKey(rsid)) {
          throw new IllegalStateException("Duplicate rsid: " + rsid);
        }
        // Copies every allele observed for the RSID, so a heterozygous call contributes two
        // values.
        multimap.putAll(rsid, rsidAlleleMap.get(rsid));
      }
    }
    return multimap;
  }

  /**
   * Calculates the permutations for the given RSIDs.
   */
  public static SortedSet<String> calculatePermutations(SortedSet<String> rsids, ListMultimap<String,String> rsidAlleleMap) throws PgkbException {
    if (rsids == null || rsids.size() == 0) {
      throw new IllegalArgumentException("No RSIDs");
    }
    // Each row holds up to two choices for one RSID; the second stays null for a single allele or
    // two equal alleles.
    String[][] allelePossibilities = new String[rsids.size()][2];
    int idx = 0;
    for (String rsid : rsids) {
      List<String> alleles = rsidAlleleMap.get(rsid);
      if (alleles.size() == 0) {
        // mark missing
        allelePossibilities[idx][0] = rsid + ":null";
      } else {
        allelePossibilities[idx][0] = rsid + ":" + alleles.get(0);
        if (alleles.size() == 2) {
          if (!alleles.get(0).equals(alleles.get(1))) {
            allelePossibilities[idx][1] = rsid + ":" + alleles.get(1);
          }
        } else if (alleles.size() > 2) {
          // More than two alleles at one position cannot form a pair of haplotypes, so the whole
          // calculation fails.
          throw new PgkbException("More than 2 alleles at " + rsid);
        }
      }

      idx++;
    }

    // calculate all the possible permutations
    SortedSet<String> results = Sets.newTreeSet();
    // Example: rs1 observed [A, G] and rs2 observed [T] yield "rs1:A;rs2:T" and "rs1:G;rs2:T".
    calculatePermutations(allelePossibilities, 0, null, results);
    return results;
  }

  /**
   * Depth-first over the rows, branching only where a second allele exists, so k heterozygous
   * positions give 2^k strings; the sorted set drops repeats.
   */
  private static void calculatePermutations(String[][] allelePosibilities, int position, String partialAllele, SortedSet<String> permutations) {
    if (position >= allelePosibilities.length) {
      permutations.add(partialAllele);
      return;
    }
    // A null partial string marks the first position, so no leading ";" is added.
    if (partialAllele == null) {
      partialAllele = "";
    } else if (partialAllele.length() > 0) {
      partialAllele += ";";
    }
    calculatePermutations(allelePosibilities, position+1, partialAllele+allelePosibilities[position][0], permutations);
    if (allelePosibilities[position][1] != null) {
      calculatePermutations(allelePosibilities, position+1, partialAllele+allelePosibilities[position][1], permutations);
    }
  }

  private static final Splitter sf_permutationAlleleSplitter = Splitter.on(";");
  /**
   * Calculates the complement of the given haplotype.
   */
  @Nullable
  public static String calculateComplement(String permutation, ListMultimap<String,String> rsidAlleleMap) {
    // Splits the candidate into "rsid:allele" parts and swaps each allele for the other one
    // observed at that RSID.
    Iterator<String> it = sf_permutationAlleleSplitter.split(permutation).iterator();
    StringBuilder complement = new StringBuilder();
    while (it.hasNext()) {
      if (complement.length() > 0) {
        complement.append(";");
      }
      String line = it.next();
      String[] data = line.split(":");
      // Missing positions stay "rsid:null" in the complement as well.
      if (data[1].equals("null")) {
        complement.append(line);
        continue;
      }
      List<String> alleles = rsidAlleleMap.get(data[0]);
      // A single observed allele means the position is homozygous and this branch has no distinct
      // partner, so no complement exists.
      if (alleles.size() == 1) {
        // complement doesn't exist
        return null;
      } else {
        // use the other of the two alleles
        String comp = alleles.get(0);
        // Example: observed [A, G] and candidate "rs1:G" give complement "rs1:A"; [A, A] would
        // give A back.
        if (comp.equals(data[1])) {
          comp = alleles.get(1);
        }
        complement.append(data[0]).append(":").append(comp);
      }
    }
    return complement.toString();
  }
}
