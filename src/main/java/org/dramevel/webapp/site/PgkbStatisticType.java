/*
 * Enumerates the kinds of site statistic, each with a numeric id, a short name and a display
 * label. Every constant registers itself in one static ExtendedEnumHelper while it is being
 * constructed. The static lookup and listing methods delegate to that helper, so they see the
 * constants declared here.
 */
package org.dramevel.webapp.site;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Various statistics.
 *
 */
public enum PgkbStatisticType implements ExtendedEnum {
	/**
	 * NA and UNKNOWN have no display label, so toString returns null for them.
	 */
	NA(-1, "NA", null),
	UNKNOWN(0, "Unknown", null),
	PGKB_PATHWAYS(1, "pgkbPathways", "Number of DrameVel Pathways"),
	EXTERNAL_PATHWAYS(2, "extPAthways", "Number of External Pathways"),
	LIT_ANN(3, "litAnn", "Number of Curated Literature Annotations"),
	PUBLICATIONS(4, "pub", "Number of Publications"),
	ANNOTATED_VARIANTS(5, "annotatedVariants", "Number of Annotated Variants"),
	GENES_WITH_DRUG_RELATIONSHIPS(9, "genesRelatedToDrugs", "Number of Genes related to Drugs"),
	GENES_WITH_VARIANT_ANNOTATIONS(10, "genesWithVariantAnnotations", "Number of Genes with Variant Annotations"),
	DRUGS_WITH_GENES_WITH_DATA(14, "drugsRelatedToGenesWithData", "Number of Drugs related to Genes with data"),
	DRUGS_WITH_GENE_RELATIONSHIPS(15, "drugsRelatedtoGenes", "Number of Drugs related to Genes"),
	DRUGS_WITH_VARIANT_ANNOTATIONS(16, "drugsWithVariantAnnotations", "Number of Drugs with Variant Annotations"),
	DISEASES_WITH_VARIANT_ANNOTATIONS(17, "diseasesWithVariantAnnotations", "Number of Diseases with Variant " +
			"Annotations"),
	BASIC_VARIANT_ANNOTATIONS(26, "basicVarAnno", "Number of Variant Annotations"),
	VIP_GENE_ANNOTATIONS(27, "vipGene", "Number of VIP Gene Annotations"),
	VIP_VARIANT_ANNOTATIONS(28, "vipVariant", "Number of VIP Variant Annotations"),
	VIP_HAPLOTYPE_ANNOTATIONS(29, "vipHaplotype", "Number of VIP Haplotype Annotations"),
	CLINICAL_ANNOTATIONS(30, "clinAnns", "Number of Clinical Annotations"),
	CPIC_ANNOTATIONS(31, "cpicAnns", "Number of CPIC Guidelines"),
	/**
	 * Ids are not in declaration order here (36, 34, 33, 35, 32), so code that needs id order
	 * should use getAllSortedById rather than values().
	 */
	DPWG_ANNOTATIONS(36, "dpwgAnns", "Number of DPWG (Dutch) Guidelines"),
	DOSING_GUIDELINES(34, "dosing", "Number of Dosing Guidelines"),
	FDA_LABELS(33, "fdaLabels", "Number of FDA Labels"),
	DRUG_LABELS(35, "labels", "Number of Drug Labels"),
	GENETIC_TESTS(32, "genTests", "Number of Genetic Tests"),
	/**
	 * Deprecated constants still run the constructor and are registered with the helper like the
	 * others.
	 */
	@Deprecated
	GENES_PK(11, "pkGenes", "Number of PK Genes"),
	@Deprecated
	GENES_PD(12, "pdGenes", "Number of PD Genes"),
	@Deprecated
	GENES_VIP(13, "vipGenes", "Number of VIP Genes"),
	@Deprecated
	PHENOTYPED_DATASETS(20, "phData", "Number of Phenotype Data Sets"),;


	/**
	 * Has no initializer and is created lazily in init. Enum constants are built before static
	 * initializers run, so an initializer here would execute after all constants had registered
	 * and replace the filled helper.
	 */
	private static ExtendedEnumHelper<PgkbStatisticType> s_extendedEnumHelper;
	private int m_id;
	private String m_shortName;
	private String m_displayName;


	PgkbStatisticType(int id, String shortName, String displayName) {
		m_id = id;
		m_shortName = shortName;
		m_displayName = displayName;
		init();
	}

	/**
	 * Called from the constructor: the first constant creates the helper, and each constant then
	 * adds itself with its id and names.
	 */
	private synchronized void init() {
		if (s_extendedEnumHelper == null) {
			s_extendedEnumHelper = new ExtendedEnumHelper<>();
		}
		s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
	}


	@Override
	public int getId() {
		return m_id;
	}

	@Override
	public String getShortName() {
		return m_shortName;
	}

	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	public static PgkbStatisticType lookupById(int id) {
		return s_extendedEnumHelper.lookupById(id);
	}

	public static PgkbStatisticType lookupByName(String text) {
		return s_extendedEnumHelper.lookupByName(text);
	}

	public static Collection<PgkbStatisticType> getAllSortedById() {
		return s_extendedEnumHelper.getAllSortedById();
	}

	public static Collection<PgkbStatisticType> getAllSortedByName() {
		return s_extendedEnumHelper.getAllSortedByName();
	}

	/**
	 * Returns the display label, so string conversions show text such as Number of Publications
	 * instead of the constant name.
	 */
	@Override
	public final String toString() {
		return getDisplayName();
	}
}
