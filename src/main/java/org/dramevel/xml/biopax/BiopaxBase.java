/*
 * Holds shared string keys and separators for BioPAX conversion, plus a lookup that picks the NCBI
 * taxonomy cross-reference out of a set of xrefs.
 */
package org.dramevel.xml.biopax;

import java.util.Set;

import org.biopax.paxtools.model.level3.Xref;

/**
 * Constants used in Biopax conversion routines.
 *
 */
public class BiopaxBase
{
  protected static final String HUMAN_TAXON_ID = "9606";
  /**
   * This name is compared exactly, and case-sensitively, against Xref.getDb() in getTaxonXref.
   */
  protected static final String NCBI_TAXON_DB_NAME = "NCBI_Taxonomy";
  protected static final String PGKB_COMMENT_SEPARATOR = "==";
  protected static final String PGKB_COMMENT_VALUE_SEPARATOR = "\t";
  protected static final String PGKB_COMMENT_VALUE_ID_NAME_SEPARATOR = "::";

  protected static final String PGKB_COE = "pgkb.coe";
  protected static final String PGKB_CLASSIFICATION = "pgkb.classification";
  protected static final String PGKB_REACTION_NAME = "pgkb.reactionName";
  protected static final String PGKB_TYPE = "pgkb.type";
  protected static final String PGKB_STATE = "pgkb.state";
  protected static final String PGKB_ROLE = "pgkb.role";
  protected static final String PGKB_CELL = "pgkb.cell";
  protected static final String PGKB_LINE_STRENGTH = "pgkb.lineStrength";
  protected static final String PGKB_MEMBER_GENES = "pgkb.memberGenes";
  protected static final String PGKB_GENE_COMPLEX_COMPONENTS = "pgkb.geneComplexComponents";
  protected static final String PGKB_DRUG_COMPLEX_COMPONENTS = "pgkb.drugComplexComponents";
  protected static final String PGKB_BIOPAX_INTERACTION_TYPE = "pgkb.biopaxInteractionType";
  protected static final String PGKB_DISEASES = "pgkb.diseases";

  /**
   * Finds the taxon XREF in a set of XREFs.
   * @param xrefs set to search
   * @return xref for taxon if found, null if not found
   */
  protected static Xref getTaxonXref(Set<Xref> xrefs)
  {
    // Returns the first match in the set's iteration order, so with several taxonomy xrefs the
    // choice depends on the Set implementation. An empty set or a set with no match yields null.
    for (Xref xref : xrefs)
    {
      // Calling equals on the constant means an xref with a null db is skipped instead of
      // throwing.
      if (NCBI_TAXON_DB_NAME.equals(xref.getDb()))
      {
        return xref;
      }
    }
    return null;
  }

}
