/*
 * Links a genetic test to one gene and to sorted sets of variant locations and haplotypes, with
 * free text naming the variants assayed. The gene and haplotypes are held as accession
 * identifiers. Being comparable lets a link sit in the test's sorted link set, and it also carries
 * related drugs and approval.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;

/**
 * An association between a genetic test, gene, haplotypes, and variants.
 *
 */
@SuppressWarnings("unused")
public interface GeneticTestLink extends BasicObject, RelatedDrugsAware, Approvable<GeneticTestLink>, Comparable<GeneticTestLink> {


  AccessionIdentifier getGene();

  void setGene(AccessionIdentifier gene);


  String getVariantsAssayedText();

  void setVariantsAssayedText(String variantsAssayedText);


  SortedSet<VariantLocation> getLocations();

  void addLocation(VariantLocation location);

  void removeLocation(VariantLocation location);

  /**
   * Empties the location set at once; removeLocation takes one entry.
   */
  void removeAllLocations();


  SortedSet<AccessionIdentifier> getHaplotypes();

  void addHaplotype(AccessionIdentifier haplotype);

  void removeHaplotype(AccessionIdentifier haplotype);

  void removeAllHaplotypes();
}
