/*
 * Maps rows of the atc_drug table in the PDrug schema to objects holding three text values, keyed
 * by ATC code. The annotations sit on the getters, so JPA reads and writes each value through its
 * getter and setter.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table( schema = "PDrug", name = "atc_drug")
public class AtcDrug {
	private String m_atcCode;
	private String m_drugCode;
	private String m_name;
	
	/**
	 * JPA uses the ATC code as the entity's identity, so a persistence context holds at most one
	 * instance per code.
	 */
	@Id
	@Column( name = "atc_code")
	public String getAtcCode() {
		return m_atcCode;
	}
	public void setAtcCode(String m_atc_code) {
		this.m_atcCode = m_atc_code;
	}
	
	@Column( name = "drug_code")
	public String getDrugCode() {
		return m_drugCode;
	}
	public void setDrugCode(String m_drug_code) {
		this.m_drugCode = m_drug_code;
	}
	
	@Column( name = "name")
	public String getName() {
		return m_name;
	}
	public void setName(String m_name) {
		this.m_name = m_name;
	}
	
	
}
