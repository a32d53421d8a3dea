package org.dramevel.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.annotation.VariantLocation;

/**
 * This class has static utility methods for haplotypes.
 */
public class HaplotypeUtils {

  /**
   * Gets all tag locations for the given haplotype.
   */
  public static SortedSet<VariantLocation> getTagLocations(Haplotype haplotype) {
    // Sorted set: locations that are equal under compareTo are kept once.
    SortedSet<VariantLocation> tagSnps = Sets.newTreeSet();
    for (HaplotypeAllele allele : haplotype.getAlleles()) {
      if (allele.isTagSnp()) {
        tagSnps.add(allele.getLocation());
      }
    }
    return tagSnps;
  }

  /**
   * Gets a map of all discriminating positions for the given gene and each associated haplotype.
   * @param session          Hibernate session
   * @param geneId           Gene interested in; an empty map is returned if null or blank
   * @return A Multimap of position IDs to Haplotypes
   */
  public static Multimap<String, Haplotype> lookupHaplotypePositions(Session session, String geneId) {
    // Keys are location fingerprints, in sorted order. The map is never null and is empty when the
    // session or gene ID is missing.
    Multimap<String, Haplotype> positionMap = TreeMultimap.create();
    if (session == null || StringUtils.isBlank(geneId)) {
      return positionMap;
    }
    // sift through all haplotypes for the gene; look for positions that differ from the reference/first sequence
    @SuppressWarnings("unchecked")
    List<Haplotype> rez = session.createQuery("from DbHaplotype h where h.gene.accessionId=?").setParameter(0, geneId).list();
    SortedSet<Haplotype> haplotypes = Sets.newTreeSet(rez);

    // map of location fingerprint to reference allele
    Map<String, String> referenceAlleleMap = Maps.newHashMap();
    if (haplotypes.isEmpty()) {
      return positionMap;
    }
    // The reference is the first haplotype in natural order, not the first row of the query.
    Haplotype referenceHaplotype = haplotypes.first();
    for (HaplotypeAllele referenceAllele : referenceHaplotype.getAlleles()) {
      referenceAlleleMap.put(referenceAllele.getLocation().getFingerprint(), referenceAllele.getAllele());
    }
    // A reference with no alleles yields an empty map.
    if (haplotypes.isEmpty() || referenceAlleleMap.isEmpty()) {
      return positionMap;
    }
    for (Haplotype haplotype : haplotypes) {
      for (HaplotypeAllele allele : haplotype.getAlleles()) {
        // any deviation (including deletions) counts as a distinctive position
        if (allele.getAllele() != null) {
          if (!allele.getAllele().equals(referenceAlleleMap.get(allele.getLocation().getFingerprint()))) {
            positionMap.put(allele.getLocation().getFingerprint(), haplotype);
          }
        }
      }
    }
    return positionMap;
  }

  /**
   * Gets the haplotypes that differ from the reference haplotype at the given position
   * @param session          Hibernate session
   * @param rsid             Position id we are interested in
   * @param geneId           Gene we are interested in
   * @return A Collection of haplotypes that differ at given position
   */
  public static Collection<Haplotype> lookupPositionHaplotypes(Session session, String rsid, String geneId) {
    Multimap<String, Haplotype> positionToHaplotypeMap = lookupHaplotypePositions(session, geneId);
    // Returns null only when the gene has no differing positions. An unmatched key then gives an
    // empty collection.
    if (positionToHaplotypeMap.size() > 0) {
      return positionToHaplotypeMap.get(rsid);
    }
    // no map, then no associated haplotypes
    return null;
  }

  /**
   * Checks if a haplotype can be deleted. It can only be deleted if no variant locations and no VIP haplotype
   * annotations refer to it.
   */
  public static boolean canDelete(Session session, String hapId) {
    Long count = (Long)session.createQuery(
        "select count(loc) from DbVariantLocation loc join loc.haplotypes hap where hap.accessionId = :hapId")
        .setString("hapId", hapId)
        .uniqueResult();
    // Any referring variant location blocks deletion before the annotation count is run.
    if (count > 0) {
      return false;
    }
    count = (Long)session.createQuery(
        "select count(vha) from DbVipHaplotypeAnnotation vha join vha.haplotypes hap where hap.accessionId = :hapId")
        .setString("hapId", hapId)
        .uniqueResult();
    return count <= 0;
  }
}
