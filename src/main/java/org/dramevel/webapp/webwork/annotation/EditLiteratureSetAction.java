/*
 * AJAX action that adds PMIDs to a literature set and removes them. prepare loads the set named by
 * literatureSetId into m_litSet, and add and remove both depend on that: without it they return an
 * error. add accepts only all-digit PMIDs, looks up or creates the matching article, records the
 * PMID in the set, commits, and exposes the article as the request attribute "literature" for the
 * success view.
 */
package org.dramevel.webapp.webwork.annotation;

import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureSet;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class EditLiteratureSetAction extends BasicAction implements HibernateAware, Preparable, Parameterizable {
  /**
   * Used with matches(), so the whole string must be digits: "12345" passes, but "PMID:12345" and
   * "12 34" fail.
   */
  private static final Pattern pmidPattern = Pattern.compile("\\d+");
  private Long m_literatureSetId;
  private String m_pmid;
  private LiteratureSet m_litSet;
  private Literature m_literature;

  /**
   * An unknown set ID leaves m_litSet null, which add and remove then report as missing
   * parameters.
   */
  public void prepare() {
    if (getLiteratureSetId() != null) {
      LiteratureSet litSet = (LiteratureSet)getHibernateSession().get(LiteratureSet.class, getLiteratureSetId());
      if (litSet != null) {
        setLitSet(litSet);
      }
    }
  }

  public String add() {
    try {
      if (getLitSet() == null) {
        return ajaxError("Unable to add, missing parameters");
      }
      if (!StringUtils.isBlank(getPmid()) && pmidPattern.matcher(getPmid()).matches()) {
        Literature lit = LiteratureUtils.lookupOrCreateLiterature(getHibernateSession(), LiteratureType.ARTICLE, getPmid());
        // If the lookup returns null, the set is left unchanged and "success" is still returned,
        // without the "literature" attribute.
        if (lit != null) {
          getLitSet().addPmid(getPmid());
          HibernateUtils.commit(getHibernateSession());
          setLiterature(lit);
          setRequestAttribute("literature", getLiterature());
        }
        return "success";
      } else {
        return ajaxError("PMID is not valid: "+getPmid());
      }
    } catch (PgkbException ex) {
      return ajaxError("Unable to add Publication");
    }
  }

  public String remove() {
    try {
      // Unlike add, remove does not check the PMID format; any non-blank value is passed to
      // removePmid.
      if (getLitSet() != null && !StringUtils.isBlank(getPmid())) {
        getLitSet().removePmid(getPmid());
        HibernateUtils.commit(getHibernateSession());
        return "success";
      }
      return ajaxError("Unable to remove, missing parameters");
    } catch (Exception ex) {
      // Any failure, including a failed commit, is reported with this one message naming the PMID.
      return ajaxError("Unable to remove Publication "+getPmid());
    }
  }

  public Long getLiteratureSetId() {
    return m_literatureSetId;
  }

  public void setLiteratureSetId(Long literatureSetId) {
    m_literatureSetId = literatureSetId;
  }

  public String getPmid() {
    return m_pmid;
  }

  public void setPmid(String pmid) {
    m_pmid = pmid;
  }

  public LiteratureSet getLitSet() {
    return m_litSet;
  }

  public void setLitSet(LiteratureSet litSet) {
    m_litSet = litSet;
  }

  public Literature getLiterature() {
    return m_literature;
  }

  public void setLiterature(Literature literature) {
    m_literature = literature;
  }
}
