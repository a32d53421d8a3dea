/*
 * Records and reads symmetric links ("connections") between stored objects, each tagged with the
 * object that justifies it, its relationship ID and type. When an annotation or pathway is saved,
 * updateConnections can first delete every connection whose relationship ID is that entity's ID.
 * It then calls createConnections, which dispatches on the runtime type to a per-type builder.
 * Each builder works out which accession objects, variants and literature records to pair, and
 * sends each pair through the string-based makeConnections, which saves one row per direction. The
 * read methods query only the object1 side: findRelatedOfType and findRelatedAccIds load the
 * objects on the other end, and makeRelationshipLines sums them up as tab-delimited text. All
 * methods use a session the caller supplies, except the boolean updateConnections, which opens,
 * commits and closes its own.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.Connection;
import org.dramevel.api.EvidenceAware;
import org.dramevel.api.Haplotype;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.Annotation;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.BasicVipAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.api.annotation.VariantDrugAnnotation;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VariantPhenotypeAnnotation;
import org.dramevel.api.annotation.VipAnnotation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.api.annotation.VipSpliceVariantAnnotation;
import org.dramevel.api.annotation.VipVariantAnnotation;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbConnection;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.BasicObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for establishing and querying connections between objects.
 * Connections exist between two objects of arbitrary types. There are methods for creating, editing, and deleting connections as objects are saved, edited and deleted. 
 *
 */
public class ConnectionUtil {
	
	private static final Logger sf_logger = LoggerFactory.getLogger(ConnectionUtil.class);
	/**
	 * The VIP builder turns a link annotation into connections only when its second object type is
	 * in this set; the static block below fills it with DRUG, DISEASE and PATHWAY.
	 */
	private static final Set<ObjectType> sf_linkTypesToStore = Sets.newHashSet();
	/**
	 * Joins the pmids of one related object with semicolons in makeRelationshipLines, dropping
	 * nulls instead of throwing.
	 */
	private static final Joiner sf_semiJoiner = Joiner.on(";").skipNulls();
	/**
	 * Splits the comma-separated pmid strings that the builders store on connections back into
	 * single values.
	 */
	private static final Splitter sf_commaSplitter = Splitter.on(",");





	static {
		sf_linkTypesToStore.add(ObjectType.DRUG);
		sf_linkTypesToStore.add(ObjectType.DISEASE);
		sf_linkTypesToStore.add(ObjectType.PATHWAY);
	}

	
	/**
	 * Gives the string used as a relationship ID: a BasicObject yields its numeric ID as text (ID
	 * 42 gives "42") and an AccessionObject yields its accession ID. An object of both kinds takes
	 * the BasicObject branch. Any other type throws UnsupportedOperationException, so the delete
	 * paths accept only these two kinds.
	 */
	private static String getId(Object obj) {
		if (obj instanceof BasicObject) {
			return String.valueOf(((BasicObject) obj).getId());
		} else if (obj instanceof AccessionObject) {
			return ((AccessionObject) obj).getAccessionId();
		}
		throw new UnsupportedOperationException("Don't know how to handle "+obj.getClass());
	}
	
	/**
	 * Picks the LIVE or PREVIEW database, replaces the entity's connections in one session and
	 * commits. Any exception, including PgkbException, is logged to the mail logger and not
	 * rethrown, so the caller gets no failure signal. The close in finally runs on every path.
	 */
	public static void updateConnections(boolean isLive, Object entity) {
		Session cnxSession = null;
		try {
			if (isLive) {
				cnxSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
			} else {
				cnxSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
			}
			// Passing true deletes the entity's old connections first, so a second save replaces
			// its rows and does not add to them.
			updateConnections(cnxSession, entity, true);
			HibernateUtils.commit(cnxSession);
		} catch (Exception ex) {
			Global.mailLogger().error("Error writing connections to DB", ex);
		} finally {
			HibernateUtils.close(cnxSession);
		}

	}

	/**
	 * Wrapper for {@link #createConnections(Session, Object)}. If {@code doDelete} is true, deletes connections whose relationship is {@code entity} before creating new ones.
	 * @param doDelete if true, first removes ALL connections whose relationship ID is the ID of {@code entity}.
	 */
	public static void updateConnections(Session session, Object entity, boolean doDelete) throws PgkbException {
		// The delete must come before the create, because it matches on relationship ID alone and
		// would otherwise remove the rows just made. It ignores relationship type, so any
		// connection whose relationship ID is the same string is removed too.
		if (doDelete) {
			deleteConnections(session, getId(entity));
		}
		createConnections(session, entity);
	}
	
	/**
	 * Dispatcher method that routes the saving of connections by object type. 
	 */
	static void createConnections(@NonNull Session session, @NonNull Object entity) throws PgkbException {
		// annotations
		if (entity instanceof DataAnnotation) {
			// The first matching instanceof wins, so a DataAnnotation goes only down this branch
			// even if it also implements another annotation type tested below.
			createConnections(session, (DataAnnotation)entity);
		} else if (entity instanceof VipAnnotation || entity instanceof VipSpliceVariantAnnotation) {
			// Both VIP kinds take the gene's accession ID and object type as the subject of every
			// connection.
			BasicVipAnnotation vip = (BasicVipAnnotation)entity;
			createConnections(session, vip, vip.getGene().getAccessionId(), vip.getGene().getObjectType());
		} else if (entity instanceof VipVariantAnnotation) {
			VipVariantAnnotation vip = (VipVariantAnnotation)entity;
			// A variant VIP uses the location fingerprint as its ID, typed VARIANT_LOCATION.
			createConnections(session, vip, vip.getLocation().getFingerprint(), ObjectType.VARIANT_LOCATION);
		} else if (entity instanceof VipHaplotypeAnnotation) {
			VipHaplotypeAnnotation vip = (VipHaplotypeAnnotation)entity;
			// The VIP builder runs once per haplotype with hap.toString() as the ID, so its link
			// and literature lookups repeat for each haplotype.
			for (Haplotype hap : vip.getHaplotypes()) {
				createConnections(session, vip, hap.toString(), hap.getObjectType());
			}
		} else if (entity instanceof BasicVariantAnnotation) {
			BasicVariantAnnotation ann = (BasicVariantAnnotation)entity;
			// The general variant-annotation links are always made, and the phenotype or drug
			// subtype then adds its disease-based links.
			createConnections(session, ann);
			if (ann instanceof VariantPhenotypeAnnotation) {
				createConnections(session, (VariantPhenotypeAnnotation)entity);
			} else if (ann instanceof VariantDrugAnnotation) {
				createConnections(session, (VariantDrugAnnotation)entity);
			}
		} else if (entity instanceof ClinicalAnnotation) {
			createConnections(session, (ClinicalAnnotation)entity);
		} else if (entity instanceof LiteratureAnnotation) {
			createConnections(session, (LiteratureAnnotation)entity);
		
		// pathways
		} else if (entity instanceof Pathway) {
			// Entity types that match none of these branches produce no connections and no error.
			createConnections(session, (Pathway)entity);
		}
	}
	
	/**
	 * Links the subject (id/type) of a VIP. It optionally resolves the VIP's citation article. For
	 * each stored link annotation it links the second object to that citation, to each PubMed
	 * evidence article, and to the subject directly with the sorted pmids. Finally it links the
	 * subject to each key PubMed article. Every row uses the VIP's ID with type VIP as the
	 * relationship, so deleting by that ID clears all of them.
	 */
	private static void createConnections(@NonNull Session session, @NonNull BasicVipAnnotation vipAnn, @NonNull String id, @NonNull ObjectType type) throws PgkbException {
		// link other objects in this annotation
		Literature pggLit = null;
		// Filled by buildAnnotationLinkMap; only the values are read below, so the keys do not
		// matter here.
		Multimap<LinkAnnotationType,LinkAnnotation> linkAnns = HashMultimap.create();
		AnnotationUtils.buildAnnotationLinkMap(session, vipAnn.getId(), linkAnns);
		
		// create a literature to dramevel annotation connection...
		if (vipAnn instanceof VipAnnotation) {
			VipAnnotation geneVip = (VipAnnotation)vipAnn;
			if (!StringUtils.isBlank(geneVip.getCitationPmid())) {
				// A null result means the article is not stored; then no citation-based links are
				// made here or inside the loop below.
				pggLit = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, geneVip.getCitationPmid());
				if (pggLit != null) {
					makeConnections(session, id, type, String.valueOf(pggLit.getId()), ObjectType.LITERATURE, String.valueOf(vipAnn.getId()), ObjectType.VIP, true);
				}
			}
		}
		
		// go thru all link annotations
		for (LinkAnnotation linkAnn : linkAnns.values()) {
			// Filters on the second object type of the link type, not on the first object.
			if (sf_linkTypesToStore.contains(linkAnn.getType().getObj2Type())) {
				// gene gives evidence for drug/disease/whatever
				if (pggLit != null) {
					makeConnections(session, linkAnn.getObject2().getAccessionId(), linkAnn.getObject2().getObjectType(), String.valueOf(pggLit.getId()), ObjectType.LITERATURE, String.valueOf(vipAnn.getId()), ObjectType.VIP, true);
				}
				// The TreeSet removes duplicates and sorts the pmids as strings, so evidence 200,
				// 100, 200 becomes "100,200", and "99" sorts after "100".
				SortedSet<String> linkAnnPmids = Sets.newTreeSet();
				if (linkAnn.getEvidence() != null) {
					for (CrossReference xref : linkAnn.getEvidence()) {
						if (xref.getResource() == CrossReferenceResource.PUBMED) {
							linkAnnPmids.add(xref.getResourceId());
							Literature lit = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, xref.getResourceId());
							// drug/disease evidenced by this specific evidence
							if (lit != null) {
								makeConnections(session, linkAnn.getObject2().getAccessionId(), linkAnn.getObject2().getObjectType(), String.valueOf(lit.getId()), ObjectType.LITERATURE, String.valueOf(vipAnn.getId()), ObjectType.VIP, true);
							}
						}
					}
				}
				// An empty string, not null, is stored when the link has no PubMed evidence.
				String pmids = linkAnnPmids.size() > 0 ? Joiner.on(",").join(linkAnnPmids) : "";
				// gene connects to drug/disease directly
				makeConnections(session, linkAnn.getObject2().getAccessionId(), linkAnn.getObject2().getObjectType(), id, type, String.valueOf(vipAnn.getId()), ObjectType.VIP, true, false, false, pmids);
			}
		}

		// link to top key pmids
		if (!CollectionUtils.isEmpty(vipAnn.getKeyPmids())) {
			// The key pmids come as untyped elements that are each cast to CrossReference;
			// references from other resources are skipped.
			for (Object obj : vipAnn.getKeyPmids()) {
				CrossReference xref = (CrossReference)obj;
				if (xref.getResource() == CrossReferenceResource.PUBMED) {
					Literature lit = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, xref.getResourceId());
					if (lit != null) {
						makeConnections(session, id, type, String.valueOf(lit.getId()), ObjectType.LITERATURE, String.valueOf(vipAnn.getId()), ObjectType.VIP, true);
					}
				}
			}
		}
	}
	
	/**
	 * Save connections related to a {@link BasicVariantAnnotation}.
	 */
	private static void createConnections(@NonNull Session session, @NonNull BasicVariantAnnotation varAnn) throws PgkbException {
		// Links the annotation's variant, drugs and genes with each other and with the
		// annotation's literature record. Every row uses the annotation ID typed
		// VARIANT_ANNOTATION as its relationship. The variant end always uses variant.toString()
		// as its ID.
		VariantLocation variant = varAnn.getLocation();
		
		// A haplotype-type location is typed HAPLOTYPE so later lookups by type find it with
		// haplotypes, not plain variant locations.
		ObjectType variantType = ObjectType.VARIANT_LOCATION;
		if (variant.getType() == VariantLocationType.HAPLOTYPE) {
			variantType = ObjectType.HAPLOTYPE;
		}
		
		// category flags
		boolean pd = varAnn.getKnowledgeCategories().isPharmacodynamic();
		boolean pk = varAnn.getKnowledgeCategories().isPharmacokinetic();
		// link pmids
		String pmid = LiteratureUtils.getPmid(session, varAnn.getLiteratureId());
		// With no association term the annotation counts as associated.
		boolean isAssociated = true;
		
		// Check the association of the annotation
		if (varAnn.getAssociation() != null) {
			// This is a case-sensitive substring test: a term containing "not", such as "not
			// associated with", gives false, while "associated with" gives true.
			isAssociated =!varAnn.getAssociation().getTerm().contains("not");	
		}
		// save chemical/variant
		if (!CollectionUtils.isEmpty(varAnn.getRelatedDrugs())) {
			for (AccessionIdentifier drug : varAnn.getRelatedDrugs()) {
				// chemical-literature
				makeConnections(session, drug.getAccessionId(), ObjectType.DRUG, String.valueOf(varAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, true);
				// chemical-variant
				makeConnections(session, variant.toString(), variantType, drug.getAccessionId(), drug.getObjectType(), String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
				// save variant/drug/X where X is gene/disease whatever
				if (variant.getGenes() != null) {
					for (AccessionIdentifier gene : variant.getGenes()) {
						// The drug-gene link takes both object types from the identifiers
						// themselves.
						makeConnections(session, drug, gene, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
					}
				}
			}
		}
		// variant-literature
		makeConnections(session, variant.toString(), variantType, String.valueOf(varAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, true);
		// gene-literature
		if (variant.getGenes() != null) {
			// Gene-literature rows use type GENE explicitly, not the identifier's own type.
			for (AccessionIdentifier gene : variant.getGenes()) {
				makeConnections(session, gene.getAccessionId(), ObjectType.GENE, String.valueOf(varAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, true);
			}
		}
	}

	/**
	 * Adds the disease-based links of a phenotype annotation. Up to two diseases are resolved by
	 * exact name, from phenotype 1 and from the population phenotype, and only when their category
	 * term is "disease" (any case). It then makes drug-disease pairs, disease-literature,
	 * disease-variant and gene-disease links.
	 */
	private static void createConnections(@NonNull Session session, @NonNull VariantPhenotypeAnnotation varAnn) throws PgkbException {
		VariantLocation variant = varAnn.getLocation();
		ObjectType variantType = ObjectType.VARIANT_LOCATION;
		if (variant.getType() == VariantLocationType.HAPLOTYPE) {
			variantType = ObjectType.HAPLOTYPE;
		}
		// category flags
		boolean pd = varAnn.getKnowledgeCategories().isPharmacodynamic();
		boolean pk = varAnn.getKnowledgeCategories().isPharmacokinetic();
		// link pmids
		String pmid = LiteratureUtils.getPmid(session, varAnn.getLiteratureId());
		// check phenotype categories and disease -- build list of related diseases for phenotype
		OntologyTerm cat1 = varAnn.getPhenotypeCat1();
		OntologyTerm cat2 = varAnn.getPopulationPhenotypeType();
		AccessionIdentifier disease = null;
		// The set keeps one copy when both phenotypes resolve to the same disease record.
		Set<AccessionIdentifier> diseases = Sets.newHashSet();
		boolean isAssociated = true;
		
		// Check the association of the annotation
		if (varAnn.getAssociation() != null) {
			isAssociated =!varAnn.getAssociation().getTerm().contains("not");	
		}
		// lookup disease of phenotype 1 by name
		if (cat1 != null && cat1.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat1.getTerm(), "disease")) {
			try {
				// uniqueResult gives null when no record has that name and throws
				// NonUniqueResultException when several do. The catch logs that case and goes on,
				// so the rest of the annotation still gets its links.
				disease = (AccessionIdentifier) session.createQuery("from DbAccessionIdentifier ai where ai.objectType=? and ai.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPhenotype1())
						.uniqueResult();
				if (disease != null) {
					diseases.add(disease);
				}
			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match disease '"+varAnn.getPhenotype1()+"' to a single record");
			}
		}
		
		
		// lookup disease of population phenotype by name
		if (cat2 != null && cat2.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat2.getTerm(), "disease")) {
			try {
				disease = (AccessionIdentifier) session.createQuery("from DbAccessionIdentifier ai where ai.objectType=? and ai.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPopulationPhenotype())
						.uniqueResult();
				if (disease != null) {
					diseases.add(disease);
				}
			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match disease '"+varAnn.getPopulationPhenotype()+"' to a single record");
			}
		}
			
		// save disease/drug combo
		if (!diseases.isEmpty() && !CollectionUtils.isEmpty(varAnn.getRelatedDrugs())) {
			// Connects every drug with every disease through the set overload, so two drugs and
			// one disease give two drug-disease pairs, each stored in both directions.
			makeConnections(session, varAnn.getRelatedDrugs(), diseases, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
			
			// save disease-literature
			for (AccessionIdentifier gotDisease : diseases) {
				// Disease-literature links are made here only, so a phenotype annotation with no
				// related drugs gets none.
				makeConnections(session, gotDisease.getAccessionId(), gotDisease.getObjectType(), String.valueOf(varAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, true);	
			}
		}
		
		// save disease/variant combo
		if  (diseases.size() > 0 && variant != null) {
			for (AccessionIdentifier gotDisease : diseases) {
				// disease-variant
				makeConnections(session, variant.toString(), variantType, gotDisease.getAccessionId(), gotDisease.getObjectType(), String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
				// save variant/drug/X where X is gene/disease whatever
				if (variant.getGenes() != null) {
					// Each gene on the variant is linked to each resolved disease.
					for (AccessionIdentifier gene : variant.getGenes()) {
						// gene-disease
						makeConnections(session, gene, gotDisease, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
					}
				}
			}
		}
	}

	/**
	 * Adds links for a drug annotation's single population-phenotype disease; with no resolved
	 * disease this method writes nothing. The general variant links were already made by the
	 * dispatcher before this call.
	 */
	private static void createConnections(@NonNull Session session, @NonNull VariantDrugAnnotation varAnn) throws PgkbException {
		VariantLocation variant = varAnn.getLocation();
		ObjectType variantType = ObjectType.VARIANT_LOCATION;
		if (variant.getType() == VariantLocationType.HAPLOTYPE) {
			variantType = ObjectType.HAPLOTYPE;
		}
		// category flags
		boolean pd = varAnn.getKnowledgeCategories().isPharmacodynamic();
		boolean pk = varAnn.getKnowledgeCategories().isPharmacokinetic();
		// link pmids
		String pmid = LiteratureUtils.getPmid(session, varAnn.getLiteratureId());
		// check population phenotype category for a disease
		OntologyTerm cat = varAnn.getPopulationPhenotypeType();
		AccessionIdentifier disease = null;
		boolean isAssociated = true;
		
		// Check the association of the annotation
		if (varAnn.getAssociation() != null) {
			isAssociated =!varAnn.getAssociation().getTerm().contains("not");	
		}
		if (cat != null && cat.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat.getTerm(), "disease")) {
			try {
				// Same name lookup as in the phenotype builder; a duplicate name leaves disease
				// null, so no disease links follow.
				disease = (AccessionIdentifier) session.createQuery("from DbAccessionIdentifier ai where ai.objectType=? and ai.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPopulationPhenotype())
						.uniqueResult();
			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match disease '"+varAnn.getPopulationPhenotype()+"' to a single record");
			}
		}
		
		// save disease/variant combo
		if (disease != null && variant != null) {
			// disease-variant
			makeConnections(session, variant.toString(), variantType, disease.getAccessionId(), disease.getObjectType(), String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
			// disease-literature
			makeConnections(session, disease.getAccessionId(), disease.getObjectType(), String.valueOf(varAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, true);
			// save variant/drug/X where X is gene/disease whatever
			if (variant.getGenes() != null) {
				for (AccessionIdentifier gene : variant.getGenes()) {
					// gene-disease
					makeConnections(session, gene, disease, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
				}
			}
			// Each related drug is linked to the disease, sharing this annotation's flags and
			// pmid.
			if (!CollectionUtils.isEmpty(varAnn.getRelatedDrugs())) {
				for (AccessionIdentifier drug : varAnn.getRelatedDrugs()) {
					// chemical-disease
					makeConnections(session, drug, disease, String.valueOf(varAnn.getId()), ObjectType.VARIANT_ANNOTATION, isAssociated, pk, pd, pmid);
				}
			}
		}
	}
	
	/**
	 * Builds clinical-annotation links from values gathered over its variant annotations: the
	 * positive literature IDs, their pmids, and the OR of their pk and pd flags. Every pk/pd
	 * connection here carries these combined values and is marked associated. For example, one
	 * PK-only and one PD-only annotation make both flags true on every row.
	 */
	private static void createConnections(@NonNull Session session, @NonNull ClinicalAnnotation clinAnn) throws PgkbException {
		Set<Long> litIds = Sets.newHashSet();
		SortedSet<String> pmids = Sets.newTreeSet();
		boolean pk = false;
		boolean pd = false;

		if (!CollectionUtils.isEmpty(clinAnn.getVariantAnnotations())) {
			for (BasicVariantAnnotation varAnn : clinAnn.getVariantAnnotations()) {
				// A literature ID of zero or below is treated as having no literature and adds
				// neither an ID nor a pmid.
				if (varAnn.getLiteratureId() > 0L) {
					// we need information about the variant/associated pmids from each variant annotation to store with connection
					litIds.add(varAnn.getLiteratureId());
					pmids.add(LiteratureUtils.getPmid(session, varAnn.getLiteratureId()));
				}
				pk = pk || varAnn.getKnowledgeCategories().isPharmacokinetic();
				pd = pd || varAnn.getKnowledgeCategories().isPharmacodynamic();
			}
		}
		// The pmids come out sorted and comma-joined; with none, this is an empty string.
		String pmidList = Joiner.on(",").join(pmids);
		
		VariantLocation variant = clinAnn.getLocation();
		ObjectType variantType = ObjectType.VARIANT_LOCATION;
		if (variant.getType() == VariantLocationType.HAPLOTYPE) {
			variantType = ObjectType.HAPLOTYPE;
		}
		if (!CollectionUtils.isEmpty(clinAnn.getRelatedDrugs())) {
			// For each drug it makes drug-variant, drug-gene, drug-disease and drug-literature
			// links.
			for (AccessionIdentifier drug : clinAnn.getRelatedDrugs()) {
				// chemical-variant
				makeConnections(session, variant.toString(), variantType, drug.getAccessionId(), drug.getObjectType(), String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true, pk, pd, pmidList);
				// save variant/drug/X where X is gene/disease whatever
				if (variant.getGenes() != null) {
					for (AccessionIdentifier gene : variant.getGenes()) {
						makeConnections(session, drug, gene, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true, pk, pd, pmidList);
					}
				}
				if (!CollectionUtils.isEmpty(clinAnn.getRelatedDiseases())) {
					for (AccessionIdentifier disease : clinAnn.getRelatedDiseases()) {
						// save drug-disease
						makeConnections(session, drug, disease, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true, pk, pd, pmidList);
					}
				}
				for (Long litId : litIds) {
					// chemical-literature
					makeConnections(session, drug.getAccessionId(), drug.getObjectType(), String.valueOf(litId), ObjectType.LITERATURE, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true);
				}
			}
		}
		// Disease links are made whether or not there are related drugs.
		if (!CollectionUtils.isEmpty(clinAnn.getRelatedDiseases())) {
			for (AccessionIdentifier disease : clinAnn.getRelatedDiseases()) {
				// disease-variant
				makeConnections(session, variant.toString(), variantType, disease.getAccessionId(), disease.getObjectType(), String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true, pk, pd, pmidList);
				// disease-gene
				if (variant.getGenes() != null) {
					for (AccessionIdentifier gene : variant.getGenes()) {
						makeConnections(session, disease, gene, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true, pk, pd, pmidList);
					}
				}
				for (Long litId : litIds) {
					// disease-literature
					makeConnections(session, disease.getAccessionId(), disease.getObjectType(), String.valueOf(litId), ObjectType.LITERATURE, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true);
				}
			}
		}
		// The variant is linked to each gathered literature record.
		for (Long litId : litIds) {
			makeConnections(session, variant.toString(), variantType, String.valueOf(litId), ObjectType.LITERATURE, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true);
		}
		// Each gene on the variant is linked to each gathered literature record.
		if (variant.getGenes() != null) {
			for (AccessionIdentifier gene : variant.getGenes()) {
				for (Long litId : litIds) {
					// gene-literature
					makeConnections(session, gene.getAccessionId(), gene.getObjectType(), String.valueOf(litId), ObjectType.LITERATURE, String.valueOf(clinAnn.getId()), ObjectType.CLINICAL_ANNOTATION, true);
				}
			}
		}
	}

	
	/**
	 * Links the objects of an internal pathway; external pathways get no connections. In each
	 * conversion it pairs inputs with controls and outputs with controls, but not inputs with
	 * outputs. It then links every object to each stored article of the pathway and to the pathway
	 * itself. The pathway's accession ID is the relationship ID throughout.
	 */
	private static void createConnections(@NonNull Session session, @NonNull Pathway pathway) throws PgkbException {
		if (pathway.isExternal()) {
			return;
		}
		// Only the first element of the returned array, the conversions, is used here.
		Object[] comps = PathwayUtils.getConversions(session, pathway, false);
		SortedSet<Conversion> conversions = (SortedSet<Conversion>)comps[0];
		Set<AccessionIdentifier> allObjs = Sets.newHashSet();
		Set<String> pmids = Sets.newHashSet();
		// The pathway's own pggPmid, if present, joins the pmids of its article-type literature.
		if (!StringUtils.isBlank(pathway.getPggPmid())) {
			pmids.add(pathway.getPggPmid());
		}
		if (pathway.getLiterature() != null) {
			for (Literature pub : pathway.getLiterature()) {
				if (pub.getType() == LiteratureType.ARTICLE) {
					pmids.add(pub.getResourceId());
				}
			}
		}
		// Nulls are skipped when joining; the HashSet fixes no order, so the pmid order in the
		// string is not set.
		String pmidJoined = Joiner.on(",").skipNulls().join(pmids);
		for (Conversion conversion : conversions) {
			Set<AccessionIdentifier> inputs = PathwayUtils.resolveEntities(session, conversion.getInputs());
			Set<AccessionIdentifier> outputs = PathwayUtils.resolveEntities(session, conversion.getOutputs());
			Set<AccessionIdentifier> controls = PathwayUtils.resolveControls(session, conversion.getControls());
			// inputs <-> controls
			makeConnections(session, inputs, controls, pathway.getAccessionId(), ObjectType.PATHWAY, true, false, false, pmidJoined);
			// outputs <-> controls
			makeConnections(session, outputs, controls, pathway.getAccessionId(), ObjectType.PATHWAY, true, false, false, pmidJoined);
			// Gathered in a set, so an object used by several conversions is linked to literature
			// and to the pathway only once.
			allObjs.addAll(inputs);
			allObjs.addAll(outputs);
			allObjs.addAll(controls);
		}
		for (String pmid : pmids) {
			for (AccessionIdentifier accId : allObjs) {
				// The lookup depends only on the pmid but runs again for each object; a pmid with
				// no stored article adds no links.
				Literature lit = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, pmid);
				if (lit != null) {
					// EachObjectInPathway <-> Literature
					makeConnections(session, accId.getAccessionId(), accId.getObjectType(), String.valueOf(lit.getId()), ObjectType.LITERATURE, String.valueOf(pathway.getAccessionId()), ObjectType.PATHWAY, true);
				}
			}
		}
		// link each object in the pathway to the pathway itself
		for (AccessionIdentifier accId : allObjs) {
			// The pathway itself is passed as the second AccessionIdentifier, so every object gets
			// a direct link to it.
			makeConnections(session, accId, pathway, pathway.getAccessionId(), ObjectType.PATHWAY, true, false, false, pmidJoined);
		}
	}

	/**
	 * Links the targets of a data annotation with each other and with its PubMed evidence. Dosing
	 * guidelines and drug labels pair only drug targets with gene targets, under their own
	 * relationship types. Every other type pairs all targets with each other under ANNOTATION.
	 */
	private static void createConnections(@NonNull Session session, @NonNull DataAnnotation dataAnnotation) throws PgkbException {
		Set<AccessionIdentifier> accIdSet1 = Sets.newHashSet();
		Set<AccessionIdentifier> accIdSet2 = Sets.newHashSet();
		// targets of the annotation may be other than DRUG/GENE, so check the object type of every target
		for (AccessionIdentifier accId : dataAnnotation.getTargets()) {
			if (accId.getObjectType() == ObjectType.DRUG) {
				accIdSet1.add(accId);
			} else if (accId.getObjectType() == ObjectType.GENE) {
				accIdSet2.add(accId);
			}
		}
		ObjectType objType;
		switch (dataAnnotation.getType()) {
			case DOSING_GUIDELINE:
				objType = ObjectType.DOSING_GUIDELINE;
				break;
			case DRUG_LABEL:
				objType = ObjectType.DRUG_LABEL;
				break;
			default:
				// Passing the same set twice makes the pair method link each distinct unordered
				// pair once: targets {A,B,C} give A-B, A-C and B-C, each stored in both
				// directions.
				accIdSet1 = dataAnnotation.getTargets();
				accIdSet2 = dataAnnotation.getTargets();
				objType = ObjectType.ANNOTATION;
				break;
		}
		// connect target pairs via this annotation
		makeConnections(session, accIdSet1, accIdSet2, getId(dataAnnotation), objType, true);
		// Evidence links go to all targets, including those that are neither drugs nor genes.
		makeConnForBasicAnnotationLit(session, dataAnnotation, dataAnnotation.getTargets(), objType);
	}
	
	private static void createConnections(@NonNull Session session, @NonNull LiteratureAnnotation litAnn) throws PgkbException {
		if (!CollectionUtils.isEmpty(litAnn.getRelatedObjects())) {
			// Only AccessionIdentifier elements are linked to the annotation's literature record;
			// other related objects are ignored.
			for (Object obj : litAnn.getRelatedObjects()) {
				if (obj instanceof AccessionIdentifier) {
					AccessionIdentifier accId = (AccessionIdentifier) obj;
					// related accession <-> literature
					makeConnections(session, accId.getAccessionId(), accId.getObjectType(), String.valueOf(litAnn.getLiteratureId()), ObjectType.LITERATURE, String.valueOf(litAnn.getId()), ObjectType.LITERATURE_ANNOTATION, true);
				}
			}
		}
	}
	
	/**
	 * Collects the distinct PubMed IDs in the annotation's evidence and links each target to each
	 * article found in the database. Annotations that are not EvidenceAware, or have no evidence,
	 * produce nothing.
	 */
	private static void makeConnForBasicAnnotationLit(@NonNull Session session, @NonNull Annotation annotation, @NonNull Set<AccessionIdentifier> accIds, ObjectType objType) throws PgkbException {
		if (annotation instanceof EvidenceAware) {
			if (!CollectionUtils.isEmpty(((EvidenceAware)annotation).getEvidence())) {
				Set<String> pmids = Sets.newHashSet();
				for (CrossReference xref : ((EvidenceAware)annotation).getEvidence()) {
					if (xref.getResource() == CrossReferenceResource.PUBMED) {
						pmids.add(xref.getResourceId());
					}
				}
				for (String pmid : pmids) {
					for (AccessionIdentifier accId : accIds) {
						Literature lit = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, pmid);
						if (lit != null) {
							// target <-> literature
							makeConnections(session, accId.getAccessionId(), accId.getObjectType(), String.valueOf(lit.getId()), ObjectType.LITERATURE, String.valueOf(annotation.getId()), objType, true);
						}
					}
				}
			}
		}
	}
	
	private static void makeConnections(@NonNull Session session, Set<AccessionIdentifier> accIds0, Set<AccessionIdentifier> accIds1, @NonNull String relId, @NonNull ObjectType relType, boolean isAssociated) throws PgkbException {
		// Stores the connections without pk/pd flags and with null pmids.
		makeConnections(session, accIds0, accIds1, relId, relType, isAssociated, false, false, null);
	}
	
	/**
	 * Connects each distinct pair of different objects taken from {@code accIds0} and {@code accIds1}.
	 */
	private static void makeConnections(@NonNull Session session, Set<AccessionIdentifier> accIds0, Set<AccessionIdentifier> accIds1, @NonNull String relId, @NonNull ObjectType relType, boolean isAssociated, boolean pk, boolean pd, String pmid) throws PgkbException {
		// A null or empty set on either side makes no connections.
		if (CollectionUtils.isEmpty(accIds0) || CollectionUtils.isEmpty(accIds1)) {
			return;
		}
		Set<String> foundPairs = Sets.newHashSet();
		// The cartesian product gives every ordered pair. Pairs of an object with itself are
		// skipped. The found-pair keys, checked in both orders, make (A,B) and (B,A) lead to a
		// single call, which writes both directions anyway. With {X,Y} on both sides, only X-Y is
		// made.
		Set<List<AccessionIdentifier>> cartProd = Sets.cartesianProduct(ImmutableList.of(accIds0, accIds1));
		for (List<AccessionIdentifier> pair : cartProd) {
			AccessionIdentifier accId0 = pair.get(0);
			AccessionIdentifier accId1 = pair.get(1);
			if (!accId0.equals(accId1)) {
				// The key is the two accession IDs joined with no separator.
				if (!(foundPairs.contains(accId0.getAccessionId()+accId1.getAccessionId()) || foundPairs.contains(accId1.getAccessionId()+accId0.getAccessionId()))) {
					makeConnections(session, accId0, accId1, relId, relType, isAssociated, pk, pd, pmid);
					foundPairs.add(accId0.getAccessionId()+accId1.getAccessionId());
				}
			}
		}
	}
	
	// basic unwrapper for AccessionIdentifier, just unwrap the ids + object types
	private static void makeConnections(Session session, AccessionIdentifier accId1, AccessionIdentifier accId2, String relId, ObjectType relType, boolean isAssociated, boolean pk, boolean pd, String pmids) throws PgkbException {
		// Takes IDs and object types straight from the identifiers.
		makeConnections(session, accId1.getAccessionId(), accId1.getObjectType(), accId2.getAccessionId(), accId2.getObjectType(), relId, relType, isAssociated, pk, pd, pmids);
	}

	private static void makeConnections(Session session, String id1, ObjectType type1, String id2, ObjectType type2, String relId, ObjectType relType, boolean isAssociated) throws PgkbException {
		// Stores the connection without pk/pd flags and with null pmids.
		makeConnections(session, id1, type1, id2, type2, relId, relType, isAssociated, false, false, null);
	}
	/**
	 * Creates two symmetrical connections between {@code id1/type1} and {@code id2/type2} starring in relationship {@code relId/relType}.
	 * @param session  session
	 * @param id1 first ID
	 * @param type1 first type
	 * @param id2 second ID
	 * @param type2 second type
	 * @param relId relationship ID
	 * @param relType relationship type
	 * @param isAssociated flag indicating that two things are in some kind of relationship
	 * @param pk flag indicating variant is pharmacokinetic
	 * @param pd flag indicating variant is pharmacodynamic
	 * @param pmids string possibly containing pmids for relationship, should be comma separated
	 */
	private static void makeConnections(Session session, String id1, ObjectType type1, String id2, ObjectType type2, String relId, ObjectType relType, boolean isAssociated, boolean pk, boolean pd, String pmids)  throws PgkbException {

		// With no session, nothing is written and no error is raised.
		if (session == null) {
			return;
		}
		Connection conn = null;
		try {
			// The second row swaps object1 and object2 and keeps every other field, so the read
			// queries only need to filter on object1Id.
			conn = HibernateUtils.newInstance(session, DbConnection.class);
			conn.setObject1Id(id1);
			conn.setObject1Type(type1);
			conn.setObject2Id(id2);
			conn.setObject2Type(type2);
			conn.setRelationshipId(relId);
			conn.setRelationshipType(relType);
			conn.setAssociated(isAssociated);
			conn.setPk(pk);
			conn.setPd(pd);
			conn.setPmids(pmids);
			sf_logger.debug("Making: {}", conn.toString());
			// Hibernate throws NonUniqueObjectException when an object with the same identifier is
			// already tied to the session. The catch below logs it at debug level and returns. If
			// the first save collides, the reverse row is not attempted.
			session.save(conn);
			
			conn = HibernateUtils.newInstance(session, DbConnection.class);
			conn.setObject1Id(id2);
			conn.setObject1Type(type2);
			conn.setObject2Id(id1);
			conn.setObject2Type(type1);
			conn.setRelationshipId(relId);
			conn.setRelationshipType(relType);
			conn.setAssociated(isAssociated);
			conn.setPk(pk);
			conn.setPd(pd);
			conn.setPmids(pmids);
			sf_logger.debug("Making: {}", conn.toString());
			session.save(conn);
		} catch (NonUniqueObjectException ex) {
			sf_logger.debug("Collision: {}", conn.toString());
		}

	}

	
	/**
	 * Wrapper for {@link #deleteConnections(Session, String)}.
	 */
	public static void deleteConnections(Session session, Object obj) {
		// Turns the object into its relationship ID with getId, which throws for types other than
		// BasicObject and AccessionObject.
		deleteConnections(session, getId(obj));
	}

	private static void deleteConnections(Session session, String objId) {
		
		// A bulk HQL delete that matches on relationship ID only, so both direction rows go and
		// every relationship type with that ID is affected. It acts on the database directly, not
		// on objects already loaded in the session.
		int deleted = session.createQuery("delete DbConnection c where c.relationshipId=?")
				.setString(0, objId)
				.executeUpdate();
		sf_logger.debug("deleted {} connections where relationshipId={}", deleted, objId);
	}

	/**
	 * Finds all connections where object with ID {@code objectId} is participating and where the other object is of type {@code type}.
	 * @param session  session
	 * @param objectId the object ID
	 * @param type type of the other object
	 * @return multi-map of {@link Comparable} connected objects keyed to the found relationship types
	 */
	public static SortedSetMultimap<Comparable, ObjectType> findRelatedOfType(Session session, String objectId, ObjectType type) {

		// TreeMultimap orders the related objects by their natural order and keeps each
		// relationship type once per object. An object linked twice through the same relationship
		// type is listed once.
		SortedSetMultimap<Comparable, ObjectType> relatedObjects = TreeMultimap.create();
		
		// Reading the object1 side is enough, because every connection is also stored in the
		// reverse direction.
		List<?> rez = session.createQuery("from DbConnection c where c.object1Id=? and c.object2Type=?")
				.setParameter(0, objectId)
				.setParameter(1, type)
				.list();
		for (Object result : rez) {
			Connection conn = (Connection)result;
			
			// lots of different object types in use; unfortunate :(
			if (AccessionIdentifier.class.isAssignableFrom(type.getImplementingClass())) {
				AccessionIdentifier accId = (AccessionIdentifier)session.load(DbAccessionIdentifier.class, conn.getObject2Id());
				relatedObjects.put(accId, conn.getRelationshipType());
			} else if (type == ObjectType.VARIANT_LOCATION) {
				// The first variant location found for the fingerprint is used as the key.
				Set<VariantLocation> varLocs = VariantUtils.lookupByFingerprint(session, conn.getObject2Id());
				relatedObjects.put(varLocs.iterator().next(), conn.getRelationshipType());
			} else if (type == ObjectType.LITERATURE) {
				
					try {
					// object2Id is parsed as a numeric literature ID; a ClassCastException is
					// logged and that connection is skipped.
					Literature lit = (Literature)session.get(Literature.class,
							Long.valueOf(conn.getObject2Id()));
					relatedObjects.put(lit, conn.getRelationshipType());
					
					} catch(java.lang.ClassCastException ex) {
						sf_logger.warn("Problem with {} casting literature ID: {}", objectId, conn.getObject2Id());
					}
			}
		}
		return relatedObjects;
	}
	
	/**
	 * Returns the genes, drugs, diseases and haplotypes linked to accId, sorted and without
	 * duplicates. A null session or accId gives an empty set and no query.
	 */
	public static SortedSet<AccessionIdentifier> findRelatedAccIds(Session session, AccessionIdentifier accId) throws PgkbException {

		SortedSet<AccessionIdentifier> foundAccIds = Sets.newTreeSet();
		if (session == null || accId == null) {
			return foundAccIds;
		}

		List<?> rez = session.createQuery("select c.object2Id from DbConnection c where c.object1Id=? and c.object2Type in (?,?,?,?)")
				.setParameter(0, accId.getAccessionId())
				.setParameter(1, ObjectType.GENE)
				.setParameter(2, ObjectType.DRUG)
				.setParameter(3, ObjectType.DISEASE)
				.setParameter(4, ObjectType.HAPLOTYPE)
				.list();
		for (Object result : rez) {

			try {
				// Each ID is loaded on its own; missing records are skipped, and a failure is
				// logged without stopping the loop.
				AccessionIdentifier foundAccId = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, (String)result);
				if (foundAccId != null) {
					foundAccIds.add(foundAccId);
				}
			} catch (Exception ex) {
				sf_logger.warn("Error loading found connected object: {}", result, ex);
			}
		}
		return foundAccIds;
	}

	/**
	 * Builds one tab-delimited line per related object ID. The fields are: id, type, related ID,
	 * its type, the sorted relationship type names, an association summary, "PK", "PD" and the
	 * semicolon-joined pmids. Variants, genes and haplotypes are always queried. DISEASE is added
	 * unless type is DRUG, and DRUG unless type is DISEASE, so a drug's query covers
	 * VARIANT_LOCATION, GENE, HAPLOTYPE and DRUG.
	 */
	public static String makeRelationshipLines(Session session, String id, ObjectType type) {
		// make tab-delim lines of related objects
		StringBuilder sb = new StringBuilder();
		List<ObjectType> typeToQueryList = Lists.newArrayList(ObjectType.VARIANT_LOCATION, ObjectType.GENE, ObjectType.HAPLOTYPE);
		if (type != ObjectType.DRUG) {
			typeToQueryList.add(ObjectType.DISEASE);
		}
		if (type != ObjectType.DISEASE) {
			typeToQueryList.add(ObjectType.DRUG);
		}
		// Mixes a positional parameter for the ID with a named list parameter for the types.
		Query query = session.createQuery("from DbConnection c where c.object1Id=? and c.object2Type in (:types)")
				.setParameter(0, id)
				.setParameterList("types", typeToQueryList);
		List<?> connRez = query.list();
		
		// A sorted keySet orders the lines by related ID, and each ID lists its relationship type
		// names once each, in sorted order.
		Multimap<String,String> connMap = TreeMultimap.create();
		// Each related ID collects its distinct flags: {true} gives "associated", {false} gives
		// "not associated", and {true,false} gives "ambiguous".
		Multimap<String,Boolean> assocMap = TreeMultimap.create();
		// The last connection read sets the type shown for a related ID.
		Map<String,ObjectType> objTypeMap = Maps.newHashMap();
		// A related ID gets "PK" or "PD" if any one of its connections has that flag.
		Set<String> pkIds = Sets.newHashSet();
		Set<String> pdIds = Sets.newHashSet();
		Multimap<String, String> objPmidMap = TreeMultimap.create();
		
		for (Object connObj : connRez) {
			Connection conn = (DbConnection)connObj;
			connMap.put(conn.getObject2Id(), conn.getRelationshipType().getShortName());
			assocMap.put(conn.getObject2Id(), conn.isAssociated());
			objTypeMap.put(conn.getObject2Id(), conn.getObject2Type());
			if (conn.isPk()) {
				pkIds.add(conn.getObject2Id());
			}
			if (conn.isPd()) {
				pdIds.add(conn.getObject2Id());
			}
			if (!StringUtils.isBlank(conn.getPmids())) {
				// The split pieces are not trimmed. The TreeMultimap keeps them sorted and without
				// duplicates, so "100,200" and "200,300" give "100;200;300".
				objPmidMap.putAll(conn.getObject2Id(), sf_commaSplitter.split(conn.getPmids()));
			}
		}
		for (String id2 : connMap.keySet()) {
			ObjectType type2 = objTypeMap.get(id2);
			String associated = "unknown";
			if (assocMap.get(id2).size() > 1) {
				associated = "ambiguous";
			} else if (assocMap.get(id2).size() == 1) {
				if (assocMap.get(id2).iterator().next()) {
					associated = "associated";
				} else {
					associated = "not associated";
				}
			}
			sb.append(id);
			sb.append("\t");
			sb.append(type.getShortName());
			sb.append("\t");
			sb.append(id2);
			sb.append("\t");
			sb.append(type2.getShortName());
			sb.append("\t");
			sb.append(Joiner.on(",").join(connMap.get(id2)));
			sb.append("\t");
			sb.append(associated);
			sb.append("\t");
			sb.append(pkIds.contains(id2) ? "PK" : "");
			sb.append("\t");
			sb.append(pdIds.contains(id2) ? "PD" : "");
			sb.append("\t");
			// An ID with no pmids ends its line with an empty field after the last tab.
			if (objPmidMap.get(id2) != null) {
				sb.append(sf_semiJoiner.join(objPmidMap.get(id2)));
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
