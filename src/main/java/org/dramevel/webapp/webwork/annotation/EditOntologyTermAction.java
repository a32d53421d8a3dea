/*
 * AJAX action that maintains the terms of one ontology resource. ajaxListTerms queries every term
 * belonging to m_resource into m_terms, which is sorted by term text. ajaxEditTerm creates a term
 * when no ID is given and otherwise updates an existing one, then calls ajaxListTerms so the reply
 * carries the refreshed list. ajaxRemoveTerm and ajaxLoadTerm take the term's ID as a decimal
 * string; ajaxLoadTerm replies with a JSON object.
 */
package org.dramevel.webapp.webwork.annotation;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.comparators.OntologyTermComparator;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditOntologyTermAction extends BasicAction implements EditAware, HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(EditOntologyTermAction.class);

  private static final OntologyTermComparator sf_termComparator = new OntologyTermComparator(OntologyTermComparator.Criteria.TERM);
  private OntologyResource m_resource;
  /**
   * A TreeSet with this comparator keeps only one of any terms that the TERM criterion ranks as
   * equal.
   */
  private SortedSet<OntologyTerm> m_terms = new TreeSet<>(sf_termComparator);
  private String m_term;
  private String m_description;
  private String m_ontologyTermId;


  public void setResource(OntologyResource resource) {
    m_resource = resource;
  }

  public String ajaxListTerms() {
    try {
      // The single positional "?" is bound at index 0 to the resource set by the request.
      Query query = getHibernateSession().createQuery("from DbOntologyTerm term where term.resource = ?");
      query.setParameter(0, m_resource);
      List rez = query.list();
      m_terms.addAll(rez);
      return "success";
    } catch (Exception ex) {
      sf_logger.error("Error loading terms", ex);
      return ajaxError(ex);
    }
  }

  public String ajaxEditTerm() {
    try {
      Session hibernateSession = getHibernateSession();

      // new
      if (StringUtils.isBlank(m_ontologyTermId)) {
        OntologyTerm term = HibernateUtils.newInstance(hibernateSession, DbOntologyTerm.class);
        term.setDescription(m_description);
        term.setTerm(m_term);
        // Builds the ID as the short name, a colon and the term ID, e.g. short name X with ID 42
        // gives "X:42". This requires newInstance to have given the term its ID already.
        term.setOntologyId(m_resource.getShortName() + ":" + term.getId());
        term.setResource(m_resource);
        hibernateSession.save(term);
      } else { // existing
        OntologyTerm term = (OntologyTerm)
            hibernateSession.load(DbOntologyTerm.class, Long.parseLong(m_ontologyTermId));
        term.setDescription(m_description);
        term.setTerm(m_term);
      }

      HibernateUtils.commit(hibernateSession);
      // The list is rebuilt after the commit, so the new or changed term is included.
      return ajaxListTerms();
    } catch (Exception ex) {
      sf_logger.error("Error editing term", ex);
      return ajaxError(ex);
    }
  }

  public String ajaxRemoveTerm() {
    try {
      Session hibernateSession = getHibernateSession();
      OntologyTerm term = (OntologyTerm)
          hibernateSession.load(DbOntologyTerm.class, Long.parseLong(m_ontologyTermId));
      hibernateSession.delete(term);
      HibernateUtils.commit(hibernateSession);
      return "ajaxResult";
    } catch (Exception ex) {
      sf_logger.error("Error removing term", ex);
      return ajaxError(ex);
    }
  }

  public String ajaxLoadTerm() {
    try {
      if (StringUtils.isBlank(m_ontologyTermId)) {
        return ajaxError("Missing ontologyTermId");
      }
      OntologyTerm term = (OntologyTerm)
          getHibernateSession().load(DbOntologyTerm.class, Long.parseLong(m_ontologyTermId));

      // The reply holds exactly the keys id, term and description.
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("id", term.getId());
      jsonObj.put("term", term.getTerm());
      jsonObj.put("description", term.getDescription());
      setAjaxJsonResult(jsonObj);

      return "ajaxResult";
    } catch (Exception ex) {
      sf_logger.error("Error loading term", ex);
      return ajaxError(ex);
    }
  }

  public SortedSet<OntologyTerm> getTerms() {
    return m_terms;
  }

  public String getTerm() {
    return m_term;
  }

  public void setTerm(String term) {
    m_term = term;
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String description) {
    m_description = description;
  }

  public String getOntologyTermId() {
    return m_ontologyTermId;
  }

  public void setOntologyTermId(String ontologyTermId) {
    m_ontologyTermId = ontologyTermId;
  }
}
