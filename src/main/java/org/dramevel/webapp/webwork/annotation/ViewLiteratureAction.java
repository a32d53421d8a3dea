/*
 * Loads one literature record for the literature page, chosen by internal literature ID or else by
 * PubMed ID, and creates the article when a PMID is not yet stored. It then collects the record's
 * abstract and full-text sentences, its variant annotations, the disease-linked variant phenotypes
 * citing the PMID, and its first literature annotation into fields that the view reads through the
 * getters. execute runs preload and handles three outcomes: a known PMID that failed to load
 * becomes a PubMed redirect, any other failure becomes "error", and a non-article record is
 * redirected to its literature ID path.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.lit.Sentence;
import org.dramevel.model.lit.SentenceLocation;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the "view literature" page.
 */
public class ViewLiteratureAction extends BasicAction implements HibernateAware, Parameterizable {

	private static final Logger sf_logger = LoggerFactory.getLogger(ViewLiteratureAction.class);
	/**
	 * The value -1 means no ID was given, and preload checks for this value before falling back to
	 * the PMID.
	 */
	private long m_litId = -1;
	private String m_pmid;
	private Literature m_literature;
	private List<String> m_abstractSentences = Lists.newArrayList();
	private List<String> m_fullTextSentences = Lists.newArrayList();
	private SortedSet<AccessionIdentifier> m_genes = Sets.newTreeSet();
	private SortedSet<AccessionIdentifier> m_drugs = Sets.newTreeSet();
	private SortedSet<AccessionIdentifier> m_diseases = Sets.newTreeSet();
	private LiteratureAnnotation m_literatureAnnotation = null;
	private List<BasicVariantAnnotation> m_variantAnnotations = Lists.newArrayList();
	private SortedSet<VariantPhenotype> m_variantPhenotypes = Sets.newTreeSet();

	public long getLitId() {
		return m_litId;
	}
	public void setLitId(long litId) {
		m_litId = litId;
	}

	public String getPmid() {
		return m_pmid;
	}
	public void setPmid(String pmid) {
		// Blank input becomes null so that preload treats it as absent; for example, " 123 "
		// becomes "123".
		m_pmid = StringUtils.trimToNull(pmid);
	}

	public Literature getLiterature() {
		return m_literature;
	}

	public boolean isFullTextLinkAvailable() {
		// This reads m_literature, so it is only valid after preload has found a record; a URL of
		// "???" counts as no link.
		return m_literature.getFullTextUrl() != null && !m_literature.getFullTextUrl().equals("???");
	}
	public boolean isFullTextAvailable() {
		// Full text is offered only when there is no link and preload collected at least one
		// full-text sentence.
		return !isFullTextLinkAvailable() && m_literature.getFullText() != null && !m_fullTextSentences.isEmpty();
	}

	public List<String> getAbstractSentences() {
		return m_abstractSentences;
	}

	public List<String> getFullTextSentences() {
		return m_fullTextSentences;
	}

	public LiteratureAnnotation getLiteratureAnnotation() {
		return m_literatureAnnotation;
	}

	public List<BasicVariantAnnotation> getVariantAnnotations() {
		return m_variantAnnotations;
	}

	public SortedSet<VariantPhenotype> getVariantPhenotypes() {
		return m_variantPhenotypes;
	}

	public boolean getHasVariantAnnotations() {
		return m_variantAnnotations != null && !m_variantAnnotations.isEmpty();
	}

	public boolean getHasVariantPhenotypes() {
		return m_variantPhenotypes != null && !m_variantPhenotypes.isEmpty();
	}

	public SortedSet<AccessionIdentifier> getGenes() {
		return m_genes;
	}

	public SortedSet<AccessionIdentifier> getDrugs() {
		return m_drugs;
	}

	public SortedSet<AccessionIdentifier> getDiseases() {
		return m_diseases;
	}

	/**
	 * Sets m_literature and keeps m_litId and m_pmid consistent from whichever identifier is
	 * present, then fills the sentence and annotation fields. If nothing is found it returns early
	 * with m_literature still null, which execute checks.
	 */
	public void preload() throws PgkbException {

		//
		// If a lit ID exists, then find the appropriate literature
		//
		if (m_litId != -1L) {

			// Load the literature from the database
			m_literature = (Literature) getHibernateSession().get(Literature.class, m_litId);

			//
			// If the literature lookup fails, just return.
			//
			if (m_literature == null) {
				return;
			}

			//
			// If the literature is an article, store off the PMID
			//
			if (m_literature.getType() == LiteratureType.ARTICLE) {
				// For articles the resource ID is the PMID, which later keys the variant phenotype
				// query and the offsite redirect.
				m_pmid = m_literature.getResourceId();
			}
		}

		//
		// If a PMID exists, then do a lookup or create the literature
		//
		else if (m_pmid != null) {

			// Lookup the PMID in the DB
			m_literature = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_pmid);

			//
			// If the literature isn't in the database, create it
			//
			if (m_literature == null) {
				try {
					// The created object is not used here; the record is read again below with
					// lookupLiterature.
					LiteratureUtils.createArticle(m_pmid);
				} catch (ResourceNotFoundException ex) {
					addActionError(ex, false);
					return;
				} catch (PgkbException ex) {
					String msg = "Error loading literature for PMID:" + m_pmid + " (" + ex.getMessage() + ")";
					addActionError(msg, msg, ex, false);
					return;
				} catch (ConstraintViolationException ex) {
					// A violation of the literature unique constraint means the article already exists
					Throwable t;
					// Walks the cause chain looking for the literature unique-constraint message.
					// If the message is found, the article already exists and the second lookup
					// below retrieves it.
					for (t = ex; t != null && !t.getMessage().toLowerCase()
							.contains("unique constraint (pgkbcomm.literature_unq) violated"); t = t.getCause()) {}

					// Otherwise, rethrow
					if (t == null) {
						// Any other constraint violation leaves preload with a PgkbException,
						// which execute turns into an "error" result.
						throw new PgkbException("Error creating literature for PMID:" + m_pmid, ex);
					}
				}

				// Now lookup the PMID again
				m_literature = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_pmid);
			}

			//
			// If the literature is still null for some reason, then just return.
			//
			if (m_literature == null) {
				return;
			}

			// Keeps m_litId in step so that the ID-keyed queries below also work when the record
			// was found by PMID.
			m_litId = m_literature.getId();
		}

		//
		// If there are no set values, just return rather than dumping an exception.
		//
		else {
			return;
		}
		
		setRequestAttribute("literature", m_literature);

		if (m_literature.getSentences() != null) {
			for (Sentence sentence : m_literature.getSentences()) {
				if (sentence.getLocation() == SentenceLocation.ABSTRACT) {
					// Sentences with a location other than the three handled here are dropped.
					m_abstractSentences.add(sentence.getText());
				} else if (sentence.getLocation() == SentenceLocation.FULL_TEXT
						|| sentence.getLocation() == SentenceLocation.ABSTRACT_IN_FULL_TEXT) {
					// ABSTRACT_IN_FULL_TEXT sentences go into the full-text list, so
					// isFullTextAvailable counts them.
					m_fullTextSentences.add(sentence.getText());
				}
			}
		}

		// Initialize a hibernate session
		Session session = getHibernateSession();

		Query qry = session.createQuery(
				"from DbBasicVariantAnnotation vd where vd.literatureId = ?");
		qry.setParameter(0, m_litId);

		m_variantAnnotations = qry.list();

		// Phenotypes are matched through PubMed cross-references, so this query only runs when a
		// PMID is known.
		if (m_pmid != null) {

			qry = session.createQuery(
					"select vp from DbVariantPhenotype vp join vp.evidenceCrossReferences xref" +
							" where xref.resource = ? and xref.resourceId = ? and vp.relatedDiseases is not empty");
			qry.setParameter(0, CrossReferenceResource.PUBMED);
			qry.setString(1, m_pmid);

			List rez = qry.list();

			for (Object obj : rez) {
				// The sorted set removes the duplicates the join yields when one phenotype has
				// several matching references.
				m_variantPhenotypes.add((VariantPhenotype)obj);
			}
		}

		//
		// Grab the first literature annotation for this paper.
		//
		qry = session.createQuery("from DbLiteratureAnnotation litAnn where litAnn.literatureId = ?");
		qry.setParameter(0, m_litId);

		List rez = qry.list();
		if (rez != null && !rez.isEmpty()) {
			// Only the first annotation is kept, and any further rows are ignored.
			m_literatureAnnotation = (LiteratureAnnotation)rez.get(0);
		}
	}

	@Override
	public String execute() {

		try {

			preload();

			if (hasActionErrors() || m_literature == null) {

				// A PMID that could not be loaded sends the user to that PubMed page instead of an
				// error page.
				if (m_pmid != null) {
					setRedirect(CrossReferenceUtils.getUrl(CrossReferenceResource.PUBMED, m_pmid));
					return "offsite";
				}

				return "error";
			}

			setRequestAttribute("literature", m_literature);

			//
			// If the literature is not an article, redirect to its literature ID URL.
			//
			if (m_literature.getType() != LiteratureType.ARTICLE) {

				// The result remains "success" while the redirect is set; for example, ID 42 gives
				// "/litid/42".
				setRedirect("/litid/" + m_literature.getId());
			}

			return "success";
		}

		catch (Exception ex) {

			// Both identifiers go into the message because either one may be the one that was set.
			String msg = "Error loading literature (litId:"+m_litId+" / pmid:"+m_pmid+")";

			addActionError(msg, msg, ex, true);

			return "error";
		}
	}
}
