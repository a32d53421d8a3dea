/*
 * Models a named, approvable genetic test with one cross reference and a sorted set of links, each
 * tying the test to a gene, haplotypes and variant locations.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.CrossReference;
import org.dramevel.model.NamedBasicObject;

/**
 * A genetic test.
 *
 */
@SuppressWarnings("unused")
public interface GeneticTest extends NamedBasicObject<GeneticTest>, Approvable<GeneticTest> {


  CrossReference getCrossReference();

  void setCrossReference(CrossReference crossReference);


  SortedSet<GeneticTestLink> getLinks();

  void addLink(GeneticTestLink geneticTestLink);

  void removeLink(GeneticTestLink geneticTestLink);

  /**
   * Clears every link in one call, whereas removeLink drops a single one.
   */
  void removeAllLinks();
}
