/*
 * Lists the pathway object kinds, each pairing a short camel-case key with a human-readable
 * display label. Both are fixed when each constant is built and returned unchanged by the two
 * getters.
 */
package org.dramevel.xml.biopax.level3;

public enum PgkbType {
  GENE("gene", "Gene"),
  GENE_GROUP("geneGroup", "Gene Group"),
  GENE_COLLECTION("geneCollection", "Gene Collection"),
  GENE_COMPLEX("geneComplex", "Gene Complex"),
  DRUG("drug", "Drug"),
  DRUG_CLASS("drugClass", "Drug Class"),
  DRUG_COLLECTION("drugCollection", "Drug Collection"),
  DRUG_COMPLEX("drugComplex", "Drug Complex"),
  METABOLITE("metabolite", "Metabolite"),
  DISEASE("disease", "Disease"),
  ION("ion", "Ion"),
  BIOLOGICAL_INTERMEDIATE("biologicalIntermediate", "Biological Intermediate"),
  PHENOTYPE("phenotype", "Phenotype"),
  PATHWAY("pathway", "Pathway"),
  DNA("dna", "DNA"),
  RNA("rna", "RNA"),
  CELL("cell", "Cell"),
  NUCLEUS("nucleus", "Nucleus"),
  VESICLE("vesicle", "Vesicle"),
  /**
   * MITOCHONDRIA and ENDO_RETICULUM use abbreviated keys "mito" and "endo", so a short name can't
   * be derived from the constant name.
   */
  MITOCHONDRIA("mito", "Mitochondria"),
  ENDO_RETICULUM("endo", "Endoplasmic Reticulum"),
  INFO_LABEL("label", "Info Label");


  private String m_shortName;
  private String m_name;

  PgkbType(String shortName, String name) {
    m_shortName = shortName;
    m_name = name;
  }

  public String getShortName() {
    return m_shortName;
  }

  public String getName() {
    return m_name;
  }
}
