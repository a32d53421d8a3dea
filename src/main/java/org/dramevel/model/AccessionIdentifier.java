package org.dramevel.model;

/**
 * Basic interface for accession objects.
 *
 */
public interface AccessionIdentifier extends VersionAware, Comparable {

  /**
   * Gets the accession id (ex: PA123456789).
   */
  String getAccessionId();


  /**
   * Sets the accession id (ex: PA123456789).
   */
  void setAccessionId(String id);


  /**
   * Gets the object type (Gene, Drug, etc.).
   */
  ObjectType getObjectType();

  /**
   * Gets the name.
   */
  String getName();


  /**
   * Sets the name.
   */
  void setName(String name);


  /**
   * Gets the symbol.
   */
  String getSymbol();


  /**
   * Sets the symbol.
   */
  void setSymbol(String symbol);



  /**
   * Returns whether the object has genotype data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  boolean getHasGenotypeData();

  /**
   * Sets whether the object has genotype data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  void setHasGenotypeData(boolean hasGenotypeData);


  /**
   * Returns whether the object has phenotype data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  boolean getHasPhenotypeData();

  /**
   * Sets whether the object has phenotype data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  void setHasPhenotypeData(boolean hasPhenotypeData);


  /**
   * Returns whether the object has relationship data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  boolean getHasRelationshipData();

  /**
   * Sets whether the object has relationship data available.
   * @deprecated no need for management software to maintain this anymore; either a file is provided or not
   */
  @Deprecated
  void setHasRelationshipData(boolean hasRelationshipData);


  /**
   * Return whether the object has been annotated.
   */
  boolean isAnnotated();

  /**
   * Sets whether the object has been annotated.
   */
  void setAnnotated(boolean annotated);


  /**
   * Gets the version of this object as synced with a lab.
   * This is not the same as the version of the database representation.
   */
  int getSyncVersion();


  /**
   * Sets the version of this object as synced with a lab.
   * This is not the same as the version of the database representation.
   */
  void setSyncVersion(int version);
}
