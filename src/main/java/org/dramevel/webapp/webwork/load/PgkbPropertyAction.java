/*
 * Looks up a PgkbProperty by its id through the Hibernate session. It returns the property's value
 * as the AJAX result, or an error naming the key when the id is blank or no row matches.
 */
package org.dramevel.webapp.webwork.load;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.PgkbProperty;
import org.dramevel.model.AccessionObject;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class PgkbPropertyAction<T extends AccessionObject> extends BasicAction implements HibernateAware {
  private String m_id;
  private PgkbProperty m_pgkbProperty;

  public String getId() {
    return m_id;
  }

  public void setId(String id) {
    // Blank or whitespace-only ids become null, so ajaxLoad reports them as invalid without
    // querying.
    m_id = StringUtils.trimToNull(id);
  }

  public PgkbProperty getPgkbProperty() {
    return m_pgkbProperty;
  }

  public String ajaxLoad() {
    m_pgkbProperty = getId() == null ? null : (PgkbProperty)getHibernateSession().get(PgkbProperty.class, getId());
    if (m_pgkbProperty != null) {
      setAjaxResult(m_pgkbProperty.getValue());
      return "ajaxResult";
    }
    return ajaxError("Invalid key: '"+m_id+"'");
  }
}
