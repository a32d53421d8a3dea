/*
 * Collects the clinical annotations tied to one variant location, one article or one literature
 * record into a set ordered by the annotations' natural order, which the view reads through
 * getClinicalAnnotations. setVarLoc sends its input either to an rsid or to an uppercased
 * haplotype gene symbol. execute first turns a PMID into a literature id if one was given. It then
 * runs exactly one query, chosen in the order rsid, gene symbol, literature id. Annotations whose
 * id equals the exclude id are left out, and any exception becomes an ajax error.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class FindClinicalAnnotationsAction extends BasicAction implements HibernateAware {
  /**
   * -1 is the default meaning nothing is excluded; execute compares every result id against it.
   */
  private long m_excludeClinicalAnnotationId = -1;
  private String m_varLoc;
  private String m_rsid;
  private String m_haploGeneSymbol;
  private String m_pmid;
  /**
   * -1 means no literature record was chosen; execute only runs the literature query when this
   * differs from -1.
   */
  private long m_literatureId = -1;
  private SortedSet<ClinicalAnnotation> m_clinicalAnnotations = Sets.newTreeSet();


  public void setExcludeClinicalAnnotationId(long id) {
    m_excludeClinicalAnnotationId = id;
  }

  public String getVarLoc() {
    return m_varLoc;
  }

  public void setVarLoc(String varLoc) {
    // Blank or null input sets nothing, so an earlier rsid or gene symbol stays.
    m_varLoc = StringUtils.stripToNull(varLoc);
    if (m_varLoc != null) {
      // The dbSNP check runs on the lowercased text, so "RS123" would be stored as the rsid
      // "rs123"; text that fails the check is treated as a haplotype gene symbol.
      if (CrossReferenceResource.DBSNP.validateResourceId(m_varLoc.toLowerCase())) {
        m_rsid = m_varLoc.toLowerCase();
      } else {
        m_haploGeneSymbol = m_varLoc.toUpperCase();
      }
    }
  }

  public void setPmid(String pmid) {
    m_pmid = pmid;
  }

  public void setLiteratureId(long literatureId) {
    m_literatureId = literatureId;
  }

  public SortedSet<ClinicalAnnotation> getClinicalAnnotations() {
    return m_clinicalAnnotations;
  }

  @Override
  public String execute() {
    try {
      List rez;
      if (m_pmid != null) {
        Query query = getHibernateSession().createQuery("from Literature lit where lit.type = ? and  lit.resourceId = ?");
        query.setParameter(0, LiteratureType.ARTICLE);
        query.setParameter(1, m_pmid);
        rez = query.list();
        // Only the first matching article is used; with no match, m_literatureId keeps whatever
        // setLiteratureId gave, or -1.
        if (!rez.isEmpty()) {
          Literature lit = (Literature) rez.get(0);
          m_literatureId = lit.getId();
        }
      }

      Query query;
      // Precedence example: with varLoc "rs123" and a PMID both set, the rsid query runs and the
      // resolved literature id is not used.
      if (m_rsid != null) {
        query = getHibernateSession().createQuery("from DbClinicalAnnotation ca where ca.location.rsId=?");
        query.setString(0, m_rsid);
        rez = query.list();
      } else if (m_haploGeneSymbol != null) {
        query = getHibernateSession().createQuery("select ca from DbClinicalAnnotation ca join ca.location.genes g where ca.location.type=? and g.symbol=?");
        query.setParameter(0, VariantLocationType.HAPLOTYPE);
        query.setString(1, m_haploGeneSymbol);
        rez = query.list();
      } else if (m_literatureId != -1) {
        query = getHibernateSession().createQuery("select ca from DbClinicalAnnotation ca join ca.variantAnnotations va where va.literatureId = ?");
        query.setLong(0, m_literatureId);
        rez = query.list();
      } else {
        return ajaxError("Missing RSID/PMID/literatureId");
      }
      for (Object obj : rez) {
        ClinicalAnnotation ca = (ClinicalAnnotation) obj;
        if (ca.getId() != m_excludeClinicalAnnotationId) {
          m_clinicalAnnotations.add(ca);
        }
      }
      return SUCCESS;
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }
}
