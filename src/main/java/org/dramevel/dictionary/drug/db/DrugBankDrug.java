/*
 * Holds one drug record from the DrugBank_Drug table in the pdrug schema, keyed by primary
 * accession number, with every persisted attribute kept as plain text. The mapping annotations are
 * on the getters, so JPA uses property access and loads and stores each column through its getter
 * and setter pair. Clearance, route of elimination, volume of distribution, mixtures, external
 * IDs, calculated values and gene associations have @Transient getters. They are kept only in
 * memory and are filled by callers through setters and add methods. toString joins the accession
 * number and the generic name.
 */
package org.dramevel.dictionary.drug.db;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table( schema = "pdrug", name="DrugBank_Drug")
public class DrugBankDrug
{

	/**
	 * Each text field holds a raw column value. Nothing in this class parses, trims or validates
	 * these values, so numbers and dates such as molecular weight or creation date stay in the
	 * textual form in which they were stored.
	 */
	private String m_AhfsCodes;
	/**
	 * All ATC codes for the drug share this single text column. The AtcDrug entity keeps ATC codes
	 * in a table of its own, and nothing in this class links the two.
	 */
	private String m_AtcCodes;
	private String m_Absorption;
	private String m_Biotransformation;
	private String m_BrandNames;
	private String m_CasRegistryNumber;
	private String m_ChebiId;
	private String m_ChemicalFormula;
	private String m_ChemicalIupacName;
	private String m_ChemicalStructure;
	/**
	 * Creation and update dates are plain strings, so comparing or sorting them compares text, not
	 * time values.
	 */
	private String m_CreationDate;
	private String m_Description;
	private String m_DosageForms;
	private String m_DrugCategory;
	private String m_DrugInteractions;
	private String m_DrugReference;
	private String m_DrugType;
	private String m_ExperimentalCaco2Permeability;
	private String m_ExperimentalLogpHydrophobicity;
	private String m_ExperimentalLogs;
	private String m_ExperimentalWaterSolubility;
	private String m_FdaLabelFiles;
	private String m_FoodInteractions;
	private String m_GenericName;
	private String m_HetId;
	private String m_HalfLife;
	private String m_InchiIdentifier;
	private String m_InchiKey;
	private String m_Indication;
	private String m_KeggCompoundId;
	private String m_KeggDrugId;
	private String m_LimsDrugId;
	private String m_MsdsFiles;
	private String m_MassSpecFile;
	private String m_MechanismOfAction;
	private String m_MeltingPoint;
	private String m_MolecularWeightAvg;
	private String m_MolecularWeightMono;
	private String m_OrganismsAffected;
	private String m_PdbExperimentalId;
	private String m_PdbHomologyId;
	private String m_PdrhealthLink;
	private String m_Pathways;
	private String m_Pharmacology;
	private String m_PredictedLogpHydrophobicity;
	private String m_PredictedLogs;
	private String m_PredictedWaterSolubility;
	private String m_PrimaryAccessionNo;
	private String m_ProteinBinding;
	private String m_PubchemCompoundId;
	private String m_PubchemSubstanceId;
	private String m_RxlistLink;
	private String m_SecondaryAccessionNo;
	private String m_SmilesStringCanonical;
	private String m_SmilesStringIsomeric;
	private String m_State;
	private String m_Structure;
	private String m_SwissprotId;
	private String m_SwissprotName;
	private String m_Synonyms;
	private String m_SynthesisReference;
	private String m_Toxicity;
	private String m_UpdateDate;
	private String m_WikipediaLink;
	private String m_ContraindicationInsert;
	private String m_InteractionInsert;
	private String m_PkaIsoelectricPoint;
	private String m_PatientInformationInsert;

	private String m_Clearance;
	private String m_RouteOfElimination;
	private String m_VolumeOfDistribution;

	/**
	 * The collections start out as empty, mutable HashSet and HashMap instances from Guava's
	 * factory methods. The add methods can therefore be called on a new instance without a null
	 * check.
	 */
	private Set<DrugBankGeneAssociation> m_geneAssociations = Sets.newHashSet();
	/**
	 * Mixtures are keyed by name, so each name holds one value.
	 */
	private Map<String,String> m_mixtures = Maps.newHashMap();
	/**
	 * External IDs are keyed by resource, so each resource holds one ID.
	 */
	private Map<String,String> m_externalIds = Maps.newHashMap();

	/**
	 * Unlike the other collections, this map can be replaced wholesale, even with null, through
	 * setCalculated. That is why addCalculated checks it before use.
	 */
	private Map<String,String> m_calculated = Maps.newHashMap();
	
	

	@Column(name = "ahfs_Codes")
	public String getAhfsCodes()
	{
		return m_AhfsCodes;
	}

	public void setAhfsCodes(String ahfsCodes)
	{
		m_AhfsCodes = ahfsCodes;
	}

	@Column(name = "atc_Codes")
	public String getAtcCodes()
	{
		return m_AtcCodes;
	}

	public void setAtcCodes(String atcCodes)
	{
		m_AtcCodes = atcCodes;
	}

	@Column(name = "absorption")
	public String getAbsorption()
	{
		return m_Absorption;
	}

	public void setAbsorption(String absorption)
	{
		m_Absorption = absorption;
	}

	@Column(name = "biotransformation")
	public String getBiotransformation()
	{
		return m_Biotransformation;
	}

	public void setBiotransformation(String biotransformation)
	{
		m_Biotransformation = biotransformation;
	}

	@Column(name = "brand_Names")
	public String getBrandNames()
	{
		return m_BrandNames;
	}

	public void setBrandNames(String brandNames)
	{
		m_BrandNames = brandNames;
	}

	@Column(name = "cas_Registry_Number")
	public String getCasRegistryNumber()
	{
		return m_CasRegistryNumber;
	}

	public void setCasRegistryNumber(String casRegistryNumber)
	{
		m_CasRegistryNumber = casRegistryNumber;
	}

	@Column(name = "chebi_Id")
	public String getChebiId()
	{
		return m_ChebiId;
	}

	public void setChebiId(String chebiId)
	{
		m_ChebiId = chebiId;
	}

	@Column(name = "chemical_Formula")
	public String getChemicalFormula()
	{
		return m_ChemicalFormula;
	}

	public void setChemicalFormula(String chemicalFormula)
	{
		m_ChemicalFormula = chemicalFormula;
	}

	@Column(name = "chemical_IUPAC_Name")
	public String getChemicalIupacName()
	{
		return m_ChemicalIupacName;
	}

	public void setChemicalIupacName(String chemicalIupacName)
	{
		m_ChemicalIupacName = chemicalIupacName;
	}

	/**
	 * The setter's parameter has the same name as the field, so the this. qualifier is what makes
	 * the assignment reach the field.
	 */
	@Column(name="Chemical_Structure")
	public String getChemicalStructure()
	{
		return m_ChemicalStructure;
	}

	public void setChemicalStructure(String m_ChemicalStructure)
	{
		this.m_ChemicalStructure = m_ChemicalStructure;
	}

	@Column(name = "creation_date")
	public String getCreationDate()
	{
		return m_CreationDate;
	}

	public void setCreationDate(String creationDate)
	{
		m_CreationDate = creationDate;
	}

	@Column(name = "description")
	public String getDescription()
	{
		return m_Description;
	}

	public void setDescription(String description)
	{
		m_Description = description;
	}

	@Column(name = "dosage_forms")
	public String getDosageForms()
	{
		return m_DosageForms;
	}

	public void setDosageForms(String dosageForms)
	{
		m_DosageForms = dosageForms;
	}

	@Column(name = "drug_category")
	public String getDrugCategory()
	{
		return m_DrugCategory;
	}

	public void setDrugCategory(String drugCategory)
	{
		m_DrugCategory = drugCategory;
	}

	@Column(name = "drug_interactions")
	public String getDrugInteractions()
	{
		return m_DrugInteractions;
	}

	public void setDrugInteractions(String drugInteractions)
	{
		m_DrugInteractions = drugInteractions;
	}

	@Column(name = "drug_reference")
	public String getDrugReference()
	{
		return m_DrugReference;
	}

	public void setDrugReference(String drugReference)
	{
		m_DrugReference = drugReference;
	}

	@Column(name = "drug_type")
	public String getDrugType()
	{
		return m_DrugType;
	}

	public void setDrugType(String drugType)
	{
		m_DrugType = drugType;
	}

	/**
	 * The experimental-value columns use the abbreviated prefix exprmntl. Native SQL must use
	 * these column names, while JPQL uses the longer property names from the getters.
	 */
	@Column(name = "exprmntl_caco2_permeability")
	public String getExperimentalCaco2Permeability()
	{
		return m_ExperimentalCaco2Permeability;
	}

	public void setExperimentalCaco2Permeability(String experimentalCaco2Permeability)
	{
		m_ExperimentalCaco2Permeability = experimentalCaco2Permeability;
	}

	@Column(name = "exprmntl_logp_hydrophobicity")
	public String getExperimentalLogpHydrophobicity()
	{
		return m_ExperimentalLogpHydrophobicity;
	}

	public void setExperimentalLogpHydrophobicity(String experimentalLogpHydrophobicity)
	{
		m_ExperimentalLogpHydrophobicity = experimentalLogpHydrophobicity;
	}

	@Column(name = "exprmntl_logs")
	public String getExperimentalLogs()
	{
		return m_ExperimentalLogs;
	}

	public void setExperimentalLogs(String experimentalLogs)
	{
		m_ExperimentalLogs = experimentalLogs;
	}

	@Column(name = "exprmntl_water_solubility")
	public String getExperimentalWaterSolubility()
	{
		return m_ExperimentalWaterSolubility;
	}

	public void setExperimentalWaterSolubility(String experimentalWaterSolubility)
	{
		m_ExperimentalWaterSolubility = experimentalWaterSolubility;
	}

	@Column(name = "fda_label_files")
	public String getFdaLabelFiles()
	{
		return m_FdaLabelFiles;
	}

	public void setFdaLabelFiles(String fdaLabelFiles)
	{
		m_FdaLabelFiles = fdaLabelFiles;
	}

	@Column(name = "food_interactions")
	public String getFoodInteractions()
	{
		return m_FoodInteractions;
	}

	public void setFoodInteractions(String foodInteractions)
	{
		m_FoodInteractions = foodInteractions;
	}

	/**
	 * The generic name is the second half of the toString output.
	 */
	@Column(name = "generic_name")
	public String getGenericName()
	{
		return m_GenericName;
	}

	public void setGenericName(String genericName)
	{
		m_GenericName = genericName;
	}

	@Column(name = "het_id")
	public String getHetId()
	{
		return m_HetId;
	}

	public void setHetId(String hetId)
	{
		m_HetId = hetId;
	}

	@Column(name = "half_life")
	public String getHalfLife()
	{
		return m_HalfLife;
	}

	public void setHalfLife(String halfLife)
	{
		m_HalfLife = halfLife;
	}

	@Column(name = "inchi_identifier")
	public String getInchiIdentifier()
	{
		return m_InchiIdentifier;
	}

	public void setInchiIdentifier(String inchiIdentifier)
	{
		m_InchiIdentifier = inchiIdentifier;
	}

	@Column(name = "inchi_key")
	public String getInchiKey()
	{
		return m_InchiKey;
	}

	public void setInchiKey(String inchiKey)
	{
		m_InchiKey = inchiKey;
	}

	@Column(name = "indication")
	public String getIndication()
	{
		return m_Indication;
	}

	public void setIndication(String indication)
	{
		m_Indication = indication;
	}

	@Column(name = "kegg_compound_id")
	public String getKeggCompoundId()
	{
		return m_KeggCompoundId;
	}

	public void setKeggCompoundId(String keggCompoundId)
	{
		m_KeggCompoundId = keggCompoundId;
	}

	@Column(name = "kegg_drug_id")
	public String getKeggDrugId()
	{
		return m_KeggDrugId;
	}

	public void setKeggDrugId(String keggDrugId)
	{
		m_KeggDrugId = keggDrugId;
	}

	@Column(name = "lims_drug_id")
	public String getLimsDrugId()
	{
		return m_LimsDrugId;
	}

	public void setLimsDrugId(String limsDrugId)
	{
		m_LimsDrugId = limsDrugId;
	}

	@Column(name = "msds_files")
	public String getMsdsFiles()
	{
		return m_MsdsFiles;
	}

	public void setMsdsFiles(String msdsFiles)
	{
		m_MsdsFiles = msdsFiles;
	}

	@Column(name = "mass_spec_file")
	public String getMassSpecFile()
	{
		return m_MassSpecFile;
	}

	public void setMassSpecFile(String massSpecFile)
	{
		m_MassSpecFile = massSpecFile;
	}

	@Column(name = "mechanism_of_action")
	public String getMechanismOfAction()
	{
		return m_MechanismOfAction;
	}

	public void setMechanismOfAction(String mechanismOfAction)
	{
		m_MechanismOfAction = mechanismOfAction;
	}

	@Column(name = "melting_point")
	public String getMeltingPoint()
	{
		return m_MeltingPoint;
	}

	public void setMeltingPoint(String meltingPoint)
	{
		m_MeltingPoint = meltingPoint;
	}

	@Column(name = "molecular_weight_avg")
	public String getMolecularWeightAvg()
	{
		return m_MolecularWeightAvg;
	}

	public void setMolecularWeightAvg(String molecularWeightAvg)
	{
		m_MolecularWeightAvg = molecularWeightAvg;
	}

	@Column(name = "molecular_weight_mono")
	public String getMolecularWeightMono()
	{
		return m_MolecularWeightMono;
	}

	public void setMolecularWeightMono(String molecularWeightMono)
	{
		m_MolecularWeightMono = molecularWeightMono;
	}

	@Column(name = "organisms_affected")
	public String getOrganismsAffected()
	{
		return m_OrganismsAffected;
	}

	public void setOrganismsAffected(String organismsAffected)
	{
		m_OrganismsAffected = organismsAffected;
	}

	@Column(name = "pdb_experimental_id")
	public String getPdbExperimentalId()
	{
		return m_PdbExperimentalId;
	}

	public void setPdbExperimentalId(String pdbExperimentalId)
	{
		m_PdbExperimentalId = pdbExperimentalId;
	}

	@Column(name = "pdb_homology_id")
	public String getPdbHomologyId()
	{
		return m_PdbHomologyId;
	}

	public void setPdbHomologyId(String pdbHomologyId)
	{
		m_PdbHomologyId = pdbHomologyId;
	}

	@Column(name = "pdrhealth_link")
	public String getPdrhealthLink()
	{
		return m_PdrhealthLink;
	}

	public void setPdrhealthLink(String pdrhealthLink)
	{
		m_PdrhealthLink = pdrhealthLink;
	}

	@Column(name = "pathways")
	public String getPathways()
	{
		return m_Pathways;
	}

	public void setPathways(String pathways)
	{
		m_Pathways = pathways;
	}

	@Column(name = "pharmacology")
	public String getPharmacology()
	{
		return m_Pharmacology;
	}

	public void setPharmacology(String pharmacology)
	{
		m_Pharmacology = pharmacology;
	}

	@Column(name = "predicted_logp_hydrophobicity")
	public String getPredictedLogpHydrophobicity()
	{
		return m_PredictedLogpHydrophobicity;
	}

	public void setPredictedLogpHydrophobicity(String predictedLogpHydrophobicity)
	{
		m_PredictedLogpHydrophobicity = predictedLogpHydrophobicity;
	}

	@Column(name = "predicted_logs")
	public String getPredictedLogs()
	{
		return m_PredictedLogs;
	}

	public void setPredictedLogs(String predictedLogs)
	{
		m_PredictedLogs = predictedLogs;
	}

	@Column(name = "predicted_water_solubility")
	public String getPredictedWaterSolubility()
	{
		return m_PredictedWaterSolubility;
	}

	public void setPredictedWaterSolubility(String predictedWaterSolubility)
	{
		m_PredictedWaterSolubility = predictedWaterSolubility;
	}

	@Id
	@Column(name = "primary_accession_no")
	public String getPrimaryAccessionNo()
	{
		return m_PrimaryAccessionNo;
	}

	public void setPrimaryAccessionNo(String primaryAccessionNo)
	{
		m_PrimaryAccessionNo = primaryAccessionNo;
	}

	@Column(name = "protein_binding")
	public String getProteinBinding()
	{
		return m_ProteinBinding;
	}

	public void setProteinBinding(String proteinBinding)
	{
		m_ProteinBinding = proteinBinding;
	}

	@Column(name = "pubchem_compound_id")
	public String getPubchemCompoundId()
	{
		return m_PubchemCompoundId;
	}

	public void setPubchemCompoundId(String pubchemCompoundId)
	{
		m_PubchemCompoundId = pubchemCompoundId;
	}

	@Column(name = "pubchem_substance_id")
	public String getPubchemSubstanceId()
	{
		return m_PubchemSubstanceId;
	}

	public void setPubchemSubstanceId(String pubchemSubstanceId)
	{
		m_PubchemSubstanceId = pubchemSubstanceId;
	}

	@Column(name = "rxlist_link")
	public String getRxlistLink()
	{
		return m_RxlistLink;
	}

	public void setRxlistLink(String rxlistLink)
	{
		m_RxlistLink = rxlistLink;
	}

	@Column(name = "secondary_accession_no")
	public String getSecondaryAccessionNo()
	{
		return m_SecondaryAccessionNo;
	}

	public void setSecondaryAccessionNo(String secondaryAccessionNo)
	{
		m_SecondaryAccessionNo = secondaryAccessionNo;
	}

	@Column(name = "smiles_string_canonical")
	public String getSmilesStringCanonical()
	{
		return m_SmilesStringCanonical;
	}

	public void setSmilesStringCanonical(String smilesStringCanonical)
	{
		m_SmilesStringCanonical = smilesStringCanonical;
	}

	@Column(name = "smiles_string_isomeric")
	public String getSmilesStringIsomeric()
	{
		return m_SmilesStringIsomeric;
	}

	public void setSmilesStringIsomeric(String smilesStringIsomeric)
	{
		m_SmilesStringIsomeric = smilesStringIsomeric;
	}

	@Column(name = "state")
	public String getState()
	{
		return m_State;
	}

	public void setState(String state)
	{
		m_State = state;
	}

	@Column(name = "structure")
	public String getStructure()
	{
		return m_Structure;
	}

	public void setStructure(String structure)
	{
		m_Structure = structure;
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

	@Column(name = "swissprot_name")
	public String getSwissprotName()
	{
		return m_SwissprotName;
	}

	public void setSwissprotName(String swissprotName)
	{
		m_SwissprotName = swissprotName;
	}

	@Column(name = "synonyms")
	public String getSynonyms()
	{
		return m_Synonyms;
	}

	public void setSynonyms(String synonyms)
	{
		m_Synonyms = synonyms;
	}

	@Column(name = "synthesis_reference")
	public String getSynthesisReference()
	{
		return m_SynthesisReference;
	}

	public void setSynthesisReference(String synthesisReference)
	{
		m_SynthesisReference = synthesisReference;
	}

	@Column(name = "toxicity")
	public String getToxicity()
	{
		return m_Toxicity;
	}

	public void setToxicity(String toxicity)
	{
		m_Toxicity = toxicity;
	}

	@Column(name = "update_date")
	public String getUpdateDate()
	{
		return m_UpdateDate;
	}

	public void setUpdateDate(String updateDate)
	{
		m_UpdateDate = updateDate;
	}

	@Column(name = "wikipedia_link")
	public String getWikipediaLink()
	{
		return m_WikipediaLink;
	}

	public void setWikipediaLink(String wikipediaLink)
	{
		m_WikipediaLink = wikipediaLink;
	}

	/**
	 * The four insert-text properties below follow the same getter and setter pattern. Their
	 * setter parameters share the field names, so each assignment relies on the this. qualifier.
	 */
	@Column(name="contraindication_insert")
	public String getContraindicationInsert() {
		return m_ContraindicationInsert;
	}
	public void setContraindicationInsert(String m_ContraindicationInsert) {
		this.m_ContraindicationInsert = m_ContraindicationInsert;
	}

	@Column(name="interaction_insert")
	public String getInteractionInsert() {
		return m_InteractionInsert;
	}
	public void setInteractionInsert(String m_InteractionInsert) {
		this.m_InteractionInsert = m_InteractionInsert;
	}

	@Column(name="pka_isoelectric_point")
	public String getPkaIsoelectricPoint() {
		return m_PkaIsoelectricPoint;
	}
	public void setPkaIsoelectricPoint(String m_PkaIsoelectricPoint) {
		this.m_PkaIsoelectricPoint = m_PkaIsoelectricPoint;
	}

	@Column(name="patient_information_insert")
	public String getPatientInformationInsert() {
		return m_PatientInformationInsert;
	}
	public void setPatientInformationInsert(String m_PatientInformationInsert) {
		this.m_PatientInformationInsert = m_PatientInformationInsert;
	}

	/**
	 * Returns the live map, not a copy, so a caller that puts into it changes this entity
	 * directly.
	 */
	public @Transient Map<String,String> getMixtures()
	{
		return m_mixtures;
	}

	/**
	 * Behaves like Map.put, so a second mixture with the same name replaces the first. For
	 * example, addMixture("A","x") followed by addMixture("A","y") leaves only A=y.
	 */
	public void addMixture(String name,String mix)
	{
		m_mixtures.put(name, mix);
	}

	/**
	 * A null map is ignored. Entries whose names already exist overwrite the current values, and
	 * other names are added.
	 */
	public void addMixtures(Map<String,String> mixtures)
	{
		if (mixtures != null)
		{
			m_mixtures.putAll(mixtures);
		}
	}

	/**
	 * Returns the live map, keyed by resource, with one ID for each resource.
	 */
	public @Transient Map<String,String> getExternalIds() {
		return m_externalIds;
	}

	/**
	 * A second ID for the same resource replaces the first. For example, adding "R","1" and then
	 * "R","2" leaves R=2.
	 */
	public void addExternalId(String resource, String externalId) {
		m_externalIds.put(resource, externalId);
	}

	/**
	 * A null argument is skipped, because HashMap.putAll would throw a NullPointerException on it.
	 */
	public void addExternalIds(Map<String,String> externalIds) {
		if (externalIds != null) {
			m_externalIds.putAll(externalIds);
		}
	}

	public @Transient String getClearance() {
		return m_Clearance;
	}

	public void setClearance(String m_Clearance) {
		this.m_Clearance = m_Clearance;
	}

	public @Transient String getRouteOfElimination() {
		return m_RouteOfElimination;
	}

	public void setRouteOfElimination(String m_RouteOfElimination) {
		this.m_RouteOfElimination = m_RouteOfElimination;
	}

	public @Transient String getVolumeOfDistribution() {
		return m_VolumeOfDistribution;
	}

	public void setVolumeOfDistribution(String m_VolumeOfDistribution) {
		this.m_VolumeOfDistribution = m_VolumeOfDistribution;
	}
	
	/**
	 * Stores the caller's map itself, not a copy, so later addCalculated calls write into that
	 * same map and the caller sees the changes. After setCalculated(null), addCalculated does
	 * nothing until a non-null map is set again.
	 */
	public void setCalculated(Map<String,String> calculated) {
		m_calculated = calculated;
	}
	
	/**
	 * Returns the live map, or null if setCalculated was last given null.
	 */
	public @Transient Map<String,String> getCalculated() {
		return m_calculated;
	}

	public void addCalculated(Map<String,String> calculated) {
		// Both null checks are needed, because putAll throws when the target map or the argument
		// is null. Entries with keys that already exist are overwritten.
		if(m_calculated != null && calculated != null) {
			m_calculated.putAll(calculated);
		}
	}
	
	/**
	 * Returns the live set, so changes made through it affect this entity.
	 */
	public @Transient Set<DrugBankGeneAssociation> getGeneAssociations()
	{
		return m_geneAssociations;
	}

	/**
	 * Replaces the set reference without copying it. If null is set, addGeneAssociation and
	 * callers that iterate the set will throw a NullPointerException.
	 */
	public void setGeneAssociations(Set<DrugBankGeneAssociation> geneAssociations)
	{
		m_geneAssociations = geneAssociations;
	}

	/**
	 * The HashSet drops an association it already holds. What counts as the same association is
	 * decided by DrugBankGeneAssociation's equals and hashCode.
	 */
	public void addGeneAssociation(DrugBankGeneAssociation assoc)
	{
		m_geneAssociations.add(assoc);
	}

	@Override
	public String toString()
	{
		// String concatenation prints unset values as "null", so a new instance prints
		// "null:null". With accession "X1" and generic name "Foo", it prints "X1:Foo".
		return getPrimaryAccessionNo() + ":" + getGenericName();
	}

}
