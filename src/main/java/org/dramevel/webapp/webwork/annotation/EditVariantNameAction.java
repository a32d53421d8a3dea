/*
 * Adds and removes alternative names for the variant returned by `getObject`, answering AJAX
 * requests. The setters trim name and notes to null. `ajaxAdd` checks the new name against the
 * variant's existing names by dbSNP id, ignoring case, then saves and commits a name with source
 * DRAMEVEL and answers with JSON. `ajaxRemove` deletes a name only when its id belongs to this
 * variant. Both methods turn any exception into an AJAX error.
 */
package org.dramevel.webapp.webwork.annotation;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.dramevel.api.DataSource;
import org.dramevel.api.VariantName;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.db.DbVariantName;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.dramevel.xwork.HibernateAware;

public class EditVariantNameAction extends AbstractUpdateObjectAction<VariantResourceLinks> implements HibernateAware {
  /**
   * The value -1 means no id was given, so `ajaxRemove` does nothing; `ajaxAdd` overwrites the
   * field with the new row's id.
   */
  private long m_variantNameId = -1;
  private String m_name;
  private String m_notes;

  public void setVariantNameId(long id) {
    m_variantNameId = id;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    // Blank input becomes null, which makes `ajaxAdd` skip the insert.
    m_name = StringUtils.trimToNull(name);
  }

  public void setNotes(String notes) {
    m_notes = StringUtils.trimToNull(notes);
  }

  /**
   * Adds a {@link VariantName} to the database, unless the variant already has that name (ignoring case).
   */
  public String ajaxAdd() {
    try {
      // With no name, nothing is saved and "ajaxResult" is returned without a result being set.
      if (m_name != null) {
        // Only names sharing this variant's dbSNP id are compared, so a name on another variant
        // does not block the add.
        List names = getHibernateSession().createQuery("select vn.name from DbVariantName vn where vn.rsid=?").setParameter(0, getObject().getDbSnpId()).list();
        for (Object nameObj : names) {
          String name = (String) nameObj;
          // An existing "Abc" blocks adding "aBC".
          if (name.equalsIgnoreCase(m_name)) {
            return ajaxError("Name already exists.");
          }
        }
        VariantName variantName = HibernateUtils.newInstance(getHibernateSession(), DbVariantName.class);
        variantName.setSource(DataSource.DRAMEVEL);
        variantName.setName(m_name);
        variantName.setNotes(m_notes);
        variantName.setRsid(getObject().getDbSnpId());
        getHibernateSession().save(variantName);
        HibernateUtils.commit(getHibernateSession());

        // The new id is read after the commit, and the JSON below is built only once the row has
        // been saved.
        m_variantNameId = variantName.getId();

        JSONObject json = new JSONObject();
        json.put("id", m_variantNameId);
        json.put("name", m_name);
        // The "notes" key is left out when no notes were given.
        if (m_notes != null) {
          json.put("notes", m_notes);
        }
        setAjaxJsonResult(json);
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }

  /**
   * Removes a {@link VariantName} from the database
   */
  public String ajaxRemove() {
    try {
      if (m_variantNameId != -1) {
        // Only a name that belongs to this variant is deleted; any other id is reported as an error.
        VariantName vname = (DbVariantName) getHibernateSession().createQuery("select vn from DbVariantName vn where vn.id=? and vn.rsid=?").setParameter(0, m_variantNameId).setParameter(1, getObject().getDbSnpId()).uniqueResult();
        if (vname == null) {
          return ajaxError("Name not found.");
        }
        getHibernateSession().delete(vname);

        HibernateUtils.commit(getHibernateSession());
        // The response text is the removed id, for example "42".
        setAjaxResult(Long.toString(m_variantNameId));
      }
      return "ajaxResult";
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }
}
