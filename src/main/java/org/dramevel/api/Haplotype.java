/*
 * Models an approvable haplotype of one gene as a sorted set of alleles, each placing a value at a
 * variant location, together with a status, a gene-deletion flag and a VIP annotation.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.model.AccessionIdentifier;

/**
 * A collection of {@link org.dramevel.api.annotation.VariantLocation} alleles.
 *
 */
@SuppressWarnings("unused")
public interface Haplotype extends ApprovableAccessionObject {


  AccessionIdentifier getGene();

  void setGene(AccessionIdentifier gene);
  
  
  SortedSet<HaplotypeAllele> getAlleles();
  
  void addAllele(HaplotypeAllele allele);
  
  void removeAllele(HaplotypeAllele allele);
  
  /**
   * Empties the allele set in one call, while removeAllele drops a single allele.
   */
  void removeAlleles();


  HaplotypeStatus getStatus();

  void setStatus(HaplotypeStatus status);


  boolean isGeneDeletion();

  void setGeneDeletion(boolean geneDeletion);


  VipHaplotypeAnnotation getVipHaplotypeAnnotation();

  void setVipHaplotypeAnnotation(VipHaplotypeAnnotation vipAnnotation);
}
