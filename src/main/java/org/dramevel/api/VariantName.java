package org.dramevel.api;

import org.dramevel.model.NamedBasicObject;

/**
 * This interface represents an alternative name for a variant.
 */
public interface VariantName extends NamedBasicObject {

  /**
   * Gets the DataSource for this variant.
   */
  DataSource getSource();

  /**
   * Sets the DataSource for this variant.
   */
  void setSource(DataSource source);

  /**
   * Returns the nucleotide sequence NCBI accession ID.
   */
  String getNcbiAccession();

  /**
   * Sets the nucleotide sequence NCBI accession ID.
   */
  void setNcbiAccession(String ncbiAccession);

  /**
   * Gets any notes about the variant name.
   */
  String getNotes();

  /**
   * Sets any notes about the variant name.
   */
  void setNotes(String notes);

  /**
   * Gets the RS number for the variant name.
   */
  String getRsid();

  /**
   * Sets the RS number for the variant name.
   */
  void setRsid(String rsid);
}
