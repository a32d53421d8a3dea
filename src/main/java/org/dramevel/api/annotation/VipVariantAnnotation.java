package org.dramevel.api.annotation;

/**
 * A VIP for an individual location/variant
 *
 */
public interface VipVariantAnnotation extends BasicVipAnnotation<VipVariantAnnotation> {

  /** This is the location of the variant */
  VariantLocation getLocation();
  /**
   * This holds a single location, with no haplotype set.
   */
  void setLocation(VariantLocation variant);
  /** This notes functional/phenotype info for this variant */
  String getPhenotypeInfo();
  void setPhenotypeInfo(String phenotypeInfo);

}
