/*
 * Serves as the abstract persisted base for annotation types, stored with joined-table inheritance
 * under the Annotations table. Loading the class registers the Annotation interface and this class
 * with the ANNOTATION object type. It keeps the owning user id and a sync version, and its
 * doBasicApprove() extends the shared approval by carrying the user id over to the live object.
 */
package org.dramevel.db.annotation;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.validator.constraints.NotBlank;
import org.dramevel.api.annotation.Annotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.BasicObject;
import org.dramevel.model.ObjectType;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name="Annotations")
@AttributeOverride(name = "id", column = @Column(name = "annotationId"))
public abstract class DbAnnotation<T extends Annotation> extends AbstractBasicObject implements Annotation<T> {
  private String m_userId;
  private Date m_lastUpdated;

  static {
    // Runs once when the class is loaded, so the registration is in place before any subclass is
    // used.
    ObjectType.ANNOTATION.setClasses(Annotation.class, DbAnnotation.class);
  }

  @Column(name = "userId")
  @NotBlank
  @Override
  public String getUserId() {
    return m_userId;
  }

  @Override
  public void setUserId(String userId) {
    m_userId = userId;
  }

  /**
   * With insertable and updatable off, JPA only reads this column and never writes the value set
   * in Java.
   */
  @Column(name="lastUpdated",updatable=false,insertable=false)
  @Override
  public Date getLastUpdated() {
    return m_lastUpdated;
  }

  void setLastUpdated(Date lastUpdated) {
    m_lastUpdated = lastUpdated;
  }

  /**
   * Defaults to -1 until a sync version is set.
   */
  private int m_syncVersion = -1;

  @Column(name = "syncVersion")
  @Override
  public int getSyncVersion() {
    return m_syncVersion;
  }

  @Override
  public void setSyncVersion(int syncVersion) {
    m_syncVersion = syncVersion;
  }

  protected void doBasicApprove(ApprovalContext context, BasicObject liveObj) throws PgkbException {
    ApproveUtils.doBasicApprove(context, this, liveObj);
    ((Annotation)liveObj).setUserId(getUserId());
  }
}
