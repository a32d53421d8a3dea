package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Haplotype;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.api.annotation.VariantDrugAnnotation;
import org.dramevel.api.annotation.VariantFunctionalAssayAnnotation;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VariantPhenotypeAnnotation;
import org.dramevel.db.DbHaplotype;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds, for one literature ID, a map from object type to the sorted accession identifiers the
 * paper discusses. It reads two sources in order: the paper's literature annotation, then its
 * basic variant annotations. The second pass merges into the sets the first pass stored.
 */
public class ViewDiscussedInPaperAction  extends BasicAction implements HibernateAware {

	private static final Logger sf_logger = LoggerFactory.getLogger(ViewDiscussedInPaperAction.class);
	private long m_literatureId = -1L;
	/**
	 * Holds only non-empty sets, so a type with nothing found has no key at all. The view must
	 * treat a missing key as "none".
	 */
	private Map<ObjectType, SortedSet<AccessionIdentifier>> m_discussedInPaperMap = Maps.newHashMap();

	public ViewDiscussedInPaperAction() {
	}
	
	/**
	 * The getter for the discussed in paper map
	 */
	public Map<ObjectType, SortedSet<AccessionIdentifier>> getDiscussedInPaperMap() {
		return m_discussedInPaperMap;
	}

	public long getLitId() {
		return m_literatureId;
	}

	public void setLitId(long litId) {
		m_literatureId = litId;
	}

	/**
	 * Since only non-empty sets are ever added, an empty map means neither source yielded anything
	 * for this paper.
	 */
	public boolean isHasNoDataDiscussedInPaper() {

		if (m_discussedInPaperMap == null || m_discussedInPaperMap.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * Always returns "success", even when nothing was found; the view uses
	 * isHasNoDataDiscussedInPaper to tell the cases apart. The map is never cleared, so reusing
	 * one instance carries over earlier results.
	 */
	public String ajaxGetDiscussedInPaper() {

		if (sf_logger.isDebugEnabled()) {
			sf_logger.debug("in ajaxGetDiscussedInPaper()...");
		}

		// Initialize a hibernate session
		Session session = getHibernateSession();

		//
		// The literature annotation for this paper
		//
		LiteratureAnnotation litAnn = null;

		//
		// The basic variant annotations for this paper
		//
		List<BasicVariantAnnotation> varAnns = null;

		// Try to get the literature annotation for this paper
		Query qry = session.createQuery("from DbLiteratureAnnotation litAnn where litAnn.literatureId = ?");
		qry.setParameter(0, getLitId());

		List results = qry.list();
		if (results != null && !results.isEmpty()) {
			// Only the first literature annotation is used if the query returns several.
			litAnn = (LiteratureAnnotation)results.get(0);
		}

		//
		// If there is literature annotation data for this paper, then build a map of data
		// (make sure there is data first)
		//
		if (litAnn != null && !CollectionUtils.isEmpty(litAnn.getRelatedObjects())) {

			// These are sorted, unique sets of accession objects - genes, drugs, diseases, etc.
			SortedSet<AccessionIdentifier> geneSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> drugSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> diseaseSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> haplotypeSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> pathwaySet = Sets.newTreeSet();

			//
			// For each related object, split them into sorted sets
			//
			for (Object id : litAnn.getRelatedObjects()) {

				// Cast the object to an AccessionIdentifier
				AccessionIdentifier accId = (AccessionIdentifier)id;

				// Add the objects into a set based on their type
				if (accId.getObjectType() == ObjectType.GENE) {
					geneSet.add(accId);
				} else if (accId.getObjectType() == ObjectType.DRUG) {
					drugSet.add(accId);
				} else if (accId.getObjectType() == ObjectType.DISEASE) {
					diseaseSet.add(accId);
				} else if (accId.getObjectType() == ObjectType.HAPLOTYPE) {

					// Haplotypes are loaded as full haplotype records by their accession ID
					Haplotype hap = (Haplotype)session.get(DbHaplotype.class, accId.getAccessionId());
					haplotypeSet.add(hap);
				} else if (accId.getObjectType() == ObjectType.PATHWAY) {
					pathwaySet.add(accId);
				}
			}

			//
			// Add the sets in the map if they are not empty
			//
			if (!geneSet.isEmpty()) {
				m_discussedInPaperMap.put(ObjectType.GENE, geneSet);
			}

			if (!drugSet.isEmpty()) {
				m_discussedInPaperMap.put(ObjectType.DRUG, drugSet);
			}

			if (!diseaseSet.isEmpty()) {
				m_discussedInPaperMap.put(ObjectType.DISEASE, diseaseSet);
			}

			if (!haplotypeSet.isEmpty()) {
				m_discussedInPaperMap.put(ObjectType.HAPLOTYPE, haplotypeSet);
			}

			if (!pathwaySet.isEmpty()) {
				m_discussedInPaperMap.put(ObjectType.PATHWAY, pathwaySet);
			}
		}

		//
		// Grab data from the basic variant annotations and build a map of data
		//
		qry = session.createQuery("from DbBasicVariantAnnotation vd where vd.literatureId = ?");
		qry.setParameter(0, getLitId());

		varAnns = qry.list();

		//
		// If there are basic variant annotations for this paper, then build a map of data
		// (make sure there is data first)
		//
		if (varAnns != null && !varAnns.isEmpty()) {

			// These are sorted, unique sets of accession objects - genes, drugs, diseases, etc.
			SortedSet<AccessionIdentifier> geneSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> drugSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> diseaseSet = Sets.newTreeSet();
			SortedSet<AccessionIdentifier> haplotypeSet = Sets.newTreeSet();

			for (Object o : varAnns) {

				BasicVariantAnnotation varAnn = (BasicVariantAnnotation)o;

				//
				// For the drugs, it's easy, just do a get on the list of drugs the var ann returns
				//
				if (varAnn.getRelatedDrugs() != null && !varAnn.getRelatedDrugs().isEmpty()) {
					drugSet.addAll(varAnn.getRelatedDrugs());
				}

				//
				// For the diseases, it is not as straight forward
				//
				if (varAnn instanceof VariantPhenotypeAnnotation) {
					processVariantPheno(session, (VariantPhenotypeAnnotation)varAnn, diseaseSet);
				}

				//
				// Variant drug annotations may also point to a disease
				//
				if (varAnn instanceof VariantDrugAnnotation) {
					processVariantDrug(session, (VariantDrugAnnotation)varAnn, diseaseSet);
				}

				//
				// For the genes, it is not as straight forward
				//
				if (varAnn instanceof VariantFunctionalAssayAnnotation) {
					processVariantFA(session, (VariantFunctionalAssayAnnotation)varAnn, geneSet);
				}

				//
				// The variant location may have genes and/or haplotypes
				//
				VariantLocation variantLocation = varAnn.getLocation();
				if (variantLocation != null && variantLocation.getGenes() != null && !variantLocation.getGenes().isEmpty()) {
					geneSet.addAll(variantLocation.getGenes());
				}

				if (variantLocation != null && variantLocation.getHaplotypes() != null && !variantLocation.getHaplotypes().isEmpty()) {
					haplotypeSet.addAll(variantLocation.getHaplotypes());
				}
			}

			//
			// Add the sets in the map if they are not empty
			//
			if (!CollectionUtils.isEmpty(geneSet)) {
				if (m_discussedInPaperMap.get(ObjectType.GENE) != null) {
					m_discussedInPaperMap.get(ObjectType.GENE).addAll(geneSet);
				} else {
					m_discussedInPaperMap.put(ObjectType.GENE, geneSet);
				}
			}

			if (!CollectionUtils.isEmpty(drugSet)) {
				if (m_discussedInPaperMap.get(ObjectType.DRUG) != null) {
					m_discussedInPaperMap.get(ObjectType.DRUG).addAll(drugSet);
				} else {
					m_discussedInPaperMap.put(ObjectType.DRUG, drugSet);
				}
			}

			if (!CollectionUtils.isEmpty(diseaseSet)) {
				if (m_discussedInPaperMap.get(ObjectType.DISEASE) != null) {
					m_discussedInPaperMap.get(ObjectType.DISEASE).addAll(diseaseSet);
				} else {
					m_discussedInPaperMap.put(ObjectType.DISEASE, diseaseSet);
				}
			}

			if (!CollectionUtils.isEmpty(haplotypeSet)) {
				if (m_discussedInPaperMap.get(ObjectType.HAPLOTYPE) != null) {
					m_discussedInPaperMap.get(ObjectType.HAPLOTYPE).addAll(haplotypeSet);
				} else {
					m_discussedInPaperMap.put(ObjectType.HAPLOTYPE, haplotypeSet);
				}
			}
		}

		return "success";
	}

	/**
	 * Will check both the phenotypeCat1 and the popPhenoCat for a matching disease and add to the set.
	 *
	 * @param session hibernate session
	 * @param varAnn the var pheno annotation
	 * @param diseaseSet the set of disease objects to add to
	 */
	private void processVariantPheno(Session session, VariantPhenotypeAnnotation varAnn, SortedSet<AccessionIdentifier> diseaseSet) {

		OntologyTerm cat1 = varAnn.getPhenotypeCat1();
		OntologyTerm cat2 = varAnn.getPopulationPhenotypeType();

		// Looks up a disease only when the category comes from PHENOTYPE_TYPE and its term is
		// "disease", ignoring case.
		if (cat1 != null && cat1.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat1.getTerm(),"disease")) {
			try {

				// Matches the disease by exact name. No match gives null and adds nothing. More
				// than one match throws NonUniqueResultException.
				AccessionIdentifier disease = (AccessionIdentifier)session
						.createQuery("from DbAccessionIdentifier a where a.objectType=? and a.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPhenotype1())
						.uniqueResult();

				if (disease != null) {
					diseaseSet.add(disease);
				}

			} catch (NonUniqueResultException ex) {
				// An ambiguous name is logged and skipped, so the remaining annotations are still
				// processed.
				sf_logger.warn("Couldn't match disease '" + varAnn.getPhenotype1() + "' to a single record");
			}
		}

		// Checked independently of cat1, so one annotation can contribute two diseases.
		if (cat2 != null && cat2.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat2.getTerm(),"disease")) {
			try {

				AccessionIdentifier disease = (AccessionIdentifier)session
						.createQuery("from DbAccessionIdentifier a where a.objectType=? and a.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPopulationPhenotype())
						.uniqueResult();

				if (disease != null) {
					diseaseSet.add(disease);
				}

			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match disease '" + varAnn.getPopulationPhenotype() + "' to a single record");
			}
		}
	}

	/**
	 * Will add the disease matching on population phenotype category to the set if possible.
	 *
	 * @param session hibernate session
	 * @param varAnn the var drug annotation
	 * @param diseaseSet the set of disease objects to add to
	 */
	private void processVariantDrug(Session session, VariantDrugAnnotation varAnn, SortedSet<AccessionIdentifier> diseaseSet) {

		OntologyTerm cat = varAnn.getPopulationPhenotypeType();
		if (cat != null && cat.getResource() == OntologyResource.PHENOTYPE_TYPE && StringUtils.equalsIgnoreCase(cat.getTerm(),"disease")) {
			try {

				AccessionIdentifier disease = (AccessionIdentifier)session
						.createQuery("from DbAccessionIdentifier a where a.objectType=? and a.name=?")
						.setParameter(0, ObjectType.DISEASE)
						.setParameter(1, varAnn.getPopulationPhenotype())
						.uniqueResult();

				if (disease != null) {
					diseaseSet.add(disease);
				}

			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match disease '"+varAnn.getPopulationPhenotype()+"' to a single record");
			}
		}
	}

	/**
	 * Will add the gene matching the gene symbol to the set if possible.
	 *
	 * @param session hibernate session
	 * @param varAnn the variant functional assay annotation
	 * @param geneSet the set of gene objects to add to
	 */
	private void processVariantFA(Session session, VariantFunctionalAssayAnnotation varAnn, SortedSet<AccessionIdentifier> geneSet) {

		String geneSymbol = varAnn.getGeneSymbol();
		// A null or empty symbol skips the query entirely.
		if (!StringUtils.isEmpty(geneSymbol)) {
			try {

				// Genes are matched on symbol, not name. An ambiguous symbol is logged below
				// rather than failing the request.
				AccessionIdentifier gene = (AccessionIdentifier)session
						.createQuery("from DbAccessionIdentifier a where a.objectType=? and a.symbol=?")
						.setParameter(0, ObjectType.GENE)
						.setParameter(1, varAnn.getGeneSymbol())
						.uniqueResult();

				if (gene != null) {
					geneSet.add(gene);
				}

			} catch (NonUniqueResultException ex) {
				sf_logger.warn("Couldn't match gene '" + varAnn.getGeneSymbol() + "' to a single record");
			}
		}
	}
}
