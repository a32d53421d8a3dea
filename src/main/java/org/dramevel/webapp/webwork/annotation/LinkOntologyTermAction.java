package org.dramevel.webapp.webwork.annotation;

import java.util.List;

import org.hibernate.Query;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.OntologyTermsAware;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.OntologyUtils;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.dramevel.xwork.DictionaryAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds an ontology term to an object.
 *
 */
public class LinkOntologyTermAction extends AbstractUpdateObjectAction<OntologyTermsAware> implements DictionaryAware {
	private static final Logger sf_logger = org.slf4j.LoggerFactory.getLogger(LinkOntologyTermAction.class);
	private long m_ontTermId;
	private OntologyResource m_resource;
	private String m_resourceId;
	private String m_term;

	/**
	 * Adds an ontology term in AJAX mode.
	 * @return next actionName to invoke. Should be ajax result
	 */
	public String ajaxAddTerm() {
		if (sf_logger.isDebugEnabled()) {
			sf_logger.debug("starting the addAtc method");
		}
		
		// Both the resource and its id are required; m_term is never read when adding.
		if (m_resource == null || m_resourceId == null) {
			return ajaxError("Missing parameters");
		}

		try {
			// check if the term is already in DrameVel
			OntologyTerm term = OntologyUtils.getOntologyTerm(getHibernateSession(), m_resource, m_resourceId);
			if (term == null) {
				// try and load it from the dictionary; only SnoMed and UMLS are supported
				if (m_resource == OntologyResource.SNOMEDCT || m_resource == OntologyResource.UMLS) {
					try {
						Query query;
						if (m_resource == OntologyResource.SNOMEDCT) {
							// A non-numeric id keeps -1 for the conceptId slot, so the string id
							// is still matched against snomedId.
							Long resourceId = -1L;
							try {
								resourceId = Long.valueOf(m_resourceId);
							} catch (NumberFormatException ex) {
								// not a numeric concept id, match on the SNOMED id only
							}
							query = getDictionarySession().
								createQuery("select c.conceptId, c.name from SnoMedConcept c where c.conceptId=? or c.snomedId=?").
								setParameter(0, resourceId).setParameter(1, m_resourceId);
						} else {
							// The CUI is selected twice so each row has two fields, like the
							// SNOMED query; the new term's id and name both become the CUI.
							query = getDictionarySession().
								createQuery("select u, u from SnoMedConcept c join c.umlsCuis u where u=?").
								setParameter(0, m_resourceId);
						}
						List rez = query.list();
						// Only exactly one dictionary row creates a term; zero or several rows
						// leave term null and end in the "could not find" error.
						if (rez.size() == 1) {
							Object[] fields = (Object[]) rez.get(0);
							OntologyTerm newTerm = HibernateUtils.newInstance(getHibernateSession(), DbOntologyTerm.class);
							newTerm.setOntologyId(fields[0].toString());
							newTerm.setTerm(fields[1].toString());
							newTerm.setResource(m_resource);
							getHibernateSession().save(newTerm);
							getObject().addOntologyTerm(newTerm);
							HibernateUtils.commit(getHibernateSession());		
							
							term = newTerm;
						}
					} catch (Exception ex) {
						// unable to load from dictionary
						return ajaxError("Error: Could not load ontology term from dictionary " + m_resource.getShortName() + ":" + m_resourceId);
					}
				}
			
				if (term == null) {
					// still not found
					return ajaxError("Error: Could not find ontology term " + m_resource.getShortName() + ":" + m_resourceId);
				}
			}
			
			getObject().addOntologyTerm(term);
			HibernateUtils.commit(getHibernateSession());
			
			
			// Pipe-delimited reply: term id 42, ontology id "X1" and name "T" give "42||X1:
			// T||term||".
			String result = term.getId() + "||" + term.getOntologyId() + ": " + term.getTerm() + "||term" + "||";
			setAjaxResult(result);
			return "ajaxResult";
			
		} catch (Exception ex) {
			return ajaxError(ex);
		}
	}

	/**
	 * Removes an ontology term
	 * @return an action name
	 * @throws org.dramevel.exception.PgkbException a custom cmdEx
	 */
	public String ajaxRemove() throws PgkbException {
		// A missing parameter leaves the id at 0, so anything not positive is rejected.
		if (m_ontTermId <=0) {
			return ajaxError("Missing parameters");
		}
		
		try {
			OntologyTerm termRemove = null;
			for (OntologyTerm term : getObject().getOntologyTerms()) {
				if (term.getId() == m_ontTermId) {
					termRemove = term;
					break;
				}
			}
			
			// When no linked term has this id, nothing is removed and no ajax result is set, but
			// "ajaxResult" is still returned.
			if (termRemove != null) {
				getObject().removeOntologyTerm(termRemove);
				HibernateUtils.commit(getHibernateSession());
				
				String result = Long.toString(termRemove.getId());
				setAjaxResult(result);
			}
			
			return "ajaxResult";
		} catch (Exception ex) {
			return ajaxError(ex);
		}
	}

	public long getOntTermId() {
		return m_ontTermId;
	}

	public void setOntTermId(long ontTermId) {
		m_ontTermId = ontTermId;
	}

	/**
	 * The resource type.
	 * @return a resource type
	 */
	public OntologyResource getResource() {
		return m_resource;
	}

	/**
	 * The resource type.
	 * @param resource a resource type
	 */
	public void setResource(OntologyResource resource) {
		m_resource = resource;
	}

	/**
	 * The id within the resource for this term.
	 * @return a string id for the resource
	 */
	public String getResourceId() {
		return m_resourceId;
	}

	/**
	 * The id within the resource for this term.
	 * @param resourceId a string id for the resource
	 */
	public void setResourceId(String resourceId) {
		m_resourceId = resourceId;
	}

	/**
	 * The name of the term.
	 * @return a term name
	 */
	public String getTerm() {
		return m_term;
	}

	/**
	 * Not used.
	 * @param term not used for now
	 */
	public void setTerm(String term) {
		m_term = term;
	}
}
