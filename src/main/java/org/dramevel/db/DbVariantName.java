/*
 * Maps one row of PgkbComm.VariantNames to a JPA entity implementing VariantName, storing the
 * inherited id in the variantNameId column. Each getter carries its column mapping and each setter
 * only stores its argument, so values pass between caller and table unchanged.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.api.DataSource;
import org.dramevel.api.VariantName;
import org.dramevel.model.AbstractNamedBasicObject;

@Entity
@Table(schema = "PgkbComm", name = "VariantNames")
@AttributeOverride(name = "id", column = @Column(name = "variantNameId"))
public class DbVariantName extends AbstractNamedBasicObject implements VariantName {

  private DataSource m_dataSource;
  private String m_ncbiAccession;
  private String m_notes;
  private String m_rsid;


  public DbVariantName() {
  }


  @Override public @Column(name = "dataSource") @Type(type = "dataSource") @NotNull
  DataSource getSource() {
    return m_dataSource;
  }

  @Override public void setSource(DataSource source) {
    m_dataSource = source;
  }

  @Override public @Column(name = "ncbiAccession") String getNcbiAccession() {
    return m_ncbiAccession;
  }

  @Override public void setNcbiAccession(String ncbiAccession) {
    m_ncbiAccession = ncbiAccession;
  }

  @Override public @Column(name = "notes") String getNotes() {
    return m_notes;
  }

  @Override public void setNotes(String notes) {
    m_notes = notes;
  }

  @Override public @Column(name = "rsid") String getRsid() {
    return m_rsid;
  }

  @Override public void setRsid(String rsid) {
    m_rsid = rsid;
  }
}
