package org.dramevel.api.annotation;

import org.dramevel.model.CrossReference;

/**
 * A VIP annotation for splice variants
 *
 */
public interface VipSpliceVariantAnnotation extends BasicVipAnnotation<VipSpliceVariantAnnotation> {

  /** location for this splice variant */
  VariantLocation getLocation();
  /**
   * This has the same location, name and XREF members as VipHaplotypeAnnotation, without
   * haplotypes or phenotype info.
   */
  void setLocation(VariantLocation location);
  /** name value */
  String getName();
  void setName(String name);
  /** The definitive XREF (definining polymorphisms) */
  CrossReference getDefinitiveXref();
  void setDefinitiveXref(CrossReference definitiveXref);

}
