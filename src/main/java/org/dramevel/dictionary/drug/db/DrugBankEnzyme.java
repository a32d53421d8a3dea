/*
 * Represents one row of the DrugBank_Enzyme table in the PDRUG schema, linked through the
 * drug_accession_no foreign key to the DrugBankDrug it belongs to. Its key is a generated integer,
 * kept apart from the textual id column. The mapping is read from the getters, so under JPA's
 * defaults the unannotated action pair is still persisted, in a column named action.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table( schema = "PDRUG", name="DrugBank_Enzyme")
public class DrugBankEnzyme
{
	private int m_enzymeId;
	private String m_GeneName;
	private String m_Id;
	private String m_Name;
	private String m_ProteinSequence;
	private String m_SwissprotId;
	private String m_action;
	private DrugBankDrug m_drug;

	@Column(name = "gene_name")
	public String getGeneName()
	{
		return m_GeneName;
	}

	public void setGeneName(String geneName)
	{
		m_GeneName = geneName;
	}

	/**
	 * This id is an ordinary column, not the key (enzyme_id is), so nothing in the mapping
	 * requires it to be unique.
	 */
	@Column(name = "id")
	public String getId()
	{
		return m_Id;
	}

	public void setId(String Id)
	{
		m_Id = Id;
	}

	@Column(name = "name")
	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	@Column(name = "protein_sequence")
	public String getProteinSequence()
	{
		return m_ProteinSequence;
	}

	public void setProteinSequence(String proteinSequence)
	{
		m_ProteinSequence = proteinSequence;
	}

	@Column(name = "swissprot_id")
	public String getSwissprotId()
	{
		return m_SwissprotId;
	}

	public void setSwissprotId(String swissprotId)
	{
		m_SwissprotId = swissprotId;
	}

	/**
	 * The generator named pdrug_sequence fills the key when the entity is persisted. A new enzyme
	 * therefore keeps the int default of 0 until then.
	 */
	@Id
	@GeneratedValue( generator = "pdrug_sequence")
	@Column(name = "enzyme_id")
	public int getEnzymeId()
	{
		return m_enzymeId;
	}

	public void setEnzymeId(int enzymeId)
	{
		m_enzymeId = enzymeId;
	}

	/**
	 * Many enzyme rows can point to one drug. The join column holds the drug's key, which is its
	 * primary accession number.
	 */
	@ManyToOne
	@JoinColumn( name = "drug_accession_no")
	public DrugBankDrug getDrug()
	{
		return m_drug;
	}

	public void setDrug(DrugBankDrug drug)
	{
		m_drug = drug;
	}

	public String getAction()
	{
		return m_action;
	}

	public void setAction(String action)
	{
		m_action = action;
	}

}
