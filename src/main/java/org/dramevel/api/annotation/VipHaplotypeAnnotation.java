package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.Haplotype;
import org.dramevel.model.CrossReference;

/**
 * A VIP annotation for haplotypes
 *
 */
public interface VipHaplotypeAnnotation extends BasicVipAnnotation<VipHaplotypeAnnotation> {

  /** Haplotypes this annotation is for */
  SortedSet<Haplotype> getHaplotypes();
  /**
   * Haplotypes are replaced as a whole set here, unlike the add and remove pattern used elsewhere.
   */
  void setHaplotypes(SortedSet<Haplotype> haplotypes);
  /** location for this haplotype */
  VariantLocation getLocation();
  void setLocation(VariantLocation location);
  /** name value */
  String getName();
  void setName(String name);
  /** The definitive XREF (definining polymorphisms) */
  CrossReference getDefinitiveXref();
  void setDefinitiveXref(CrossReference definitiveXref);
  /** This notes functional/phenotype info for this haplotype */
  String getPhenotypeInfo();
  void setPhenotypeInfo(String phenotypeInfo);
  /** This notes functional/phenotype info for this haplotype (formatted with HTML) */
  String getPhenotypeInfoHtml();
  /**
   * The HTML form is set on its own, so keep it in step with getPhenotypeInfo.
   */
  void setPhenotypeInfoHtml(String phenotypeInfoHtml);

}
