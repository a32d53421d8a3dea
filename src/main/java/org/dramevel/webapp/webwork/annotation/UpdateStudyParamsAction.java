/*
 * Loads a variant annotation and its study parameters so a curator can edit, save or remove them.
 * initialize() reads varDataId, varDataType and id from the invocation, loads the matching
 * annotation, loads or creates the study parameters, and derives the race mode and allele list.
 * The handler methods all read those shared fields and depend on initialize having filled them.
 * getModel hands the study parameters to the framework as the ModelDriven model. submitStudyParams
 * rebuilds only the race fields from raw request parameters before saving and committing.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ModelDriven;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.OmbRace;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.StudyParameters;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.annotation.DbStudyParameters;
import org.dramevel.db.annotation.DbVariantDrugAnnotation;
import org.dramevel.db.annotation.DbVariantFunctionalAssayAnnotation;
import org.dramevel.db.annotation.DbVariantPhenotypeAnnotation;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.webwork.view.ViewVariantAnnotationAction;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.XworkUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates and/or creates study parameters, given a variant annotation.
 *
 */
public class UpdateStudyParamsAction extends ViewVariantAnnotationAction implements ModelDriven,Initializable,EditAware {
	private static final Logger	sf_logger								= org.slf4j.LoggerFactory.getLogger(AnnotateVariantAction.class);
	// Parameters
	public static final String KEY_PARAM_VARIANT_DATA_TYPE	= "varDataType";
	/**
	 * Request parameter names. All but ombRace are read through XworkUtils.getProperty; ombRace is
	 * read straight from the parameter map because it can carry several values.
	 */
	public static final String KEY_PARAM_VARIANT_DATA_ID	= "varDataId";
	public static final String KEY_PARAM_OBJ_ID				= "id";
	public static final String KEY_PARAM_OMBRACE			= "ombRace";
	public static final String KEY_PARAM_RACEMODE			= "raceMode";
	public static final String KEY_PARAM_OTHER_RACE_DESC	= "otherRaceDesc";
	
	/**
	 * Race modes. initialize derives one from stored data, and submitStudyParams compares the
	 * submitted mode against these ignoring case.
	 */
	public static final String RACE_OMB 		= "omb";
	public static final String RACE_MIXED 		= "mixed";
	public static final String RACE_UNKNOWN      = "unknown";
	public static final String RACE_OTHER        = "other";
	
	private static final DecimalFormat	sf_pValueFormat			= new DecimalFormat("#.#####E0");
	private static final DecimalFormat	sf_decimalFormat		= new DecimalFormat("####.#####");
	
	private long m_varDataId;
	private String m_varDataType;
	/**
	 * Stays -1 when no id parameter is given, which makes initialize create new study parameters
	 * instead of loading existing ones.
	 */
	private long m_studyParamsId	= -1L;
	
	private StudyParameters m_studyParams;
	private BasicVariantAnnotation m_varData;
	/**
	 * Starts as an empty sorted set, so it stays empty when the annotation has neither a SNP nor a
	 * haplotype location; haplotype names added later come out sorted and without duplicates.
	 */
	private SortedSet<String> m_alleles				= Sets.newTreeSet();
	private String m_raceMode                       = UpdateStudyParamsAction.RACE_UNKNOWN;
	private Integer m_ombRace[];
	/**
	 * Filled only when the stored parameters have OMB races; hasRace reads it.
	 */
	private Set<OmbRace> m_ombRaceSet;
	private String m_otherRaceDesc;
	
	@Override
	public Object getModel()
	{
		return m_studyParams;
	}
	
	public long getVarDataId()
	{
		return m_varDataId;
	}

	public void setVarDataId(long value)
	{
		m_varDataId = value;
	}

	@Override
	public UserPrivilege getMinimumEditPrivilege() {
		return UserPrivilege.DRAMEVEL_CURATOR;
	}
	
	/**
	 * The variant data type name.
	 * 
	 * @return a String variantDataType
	 */
	public String getVarDataType()
	{
		return m_varDataType;
	}

	public void setVarDataType(String type)
	{
		// Blank or whitespace-only input becomes null.
		m_varDataType = StringUtils.trimToNull(type);
	}

	public SortedSet<String> getAlleles()
	{
		return m_alleles;
	}

	public long getId()
	{
		return m_studyParamsId;
	}
	
	public String getRaceMode() {
		return m_raceMode;
	}
	
	public void setRaceMode(String raceMode) { 
		m_raceMode = StringUtils.trimToNull(raceMode);
	}
	
	public void setOmbRace(Integer ombRace[])
	{
		m_ombRace = ombRace;
	}

	/**
	 * Check whether the current study parameters has an OMB race.
	 * @param race an OMB race
	 * @return true if the study parameters have that race
	 */
	public boolean hasRace(OmbRace race) {
		// False before initialize has run or when the stored parameters had no OMB races.
		return m_ombRaceSet != null && m_ombRaceSet.contains(race);
	}
	
	public String getOtherRaceDesc() {
		return m_otherRaceDesc;
	}
	
	public void setOtherRaceDesc(String otherRaceDesc) {
		m_otherRaceDesc = StringUtils.trimToNull(otherRaceDesc);
	}
	
	@Override
	@SuppressWarnings({"unchecked"})
	public void initialize()
	{
 		if (sf_logger.isDebugEnabled())
 		{
 			sf_logger.debug("Initializing....");
 		}
        
		try
		{
			ActionContext context = ActionContext.getContext();

			// get the variant data id
			String varDataId = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_VARIANT_DATA_ID);
			if (varDataId != null)
			{
				// A non-numeric id throws NumberFormatException, which the catch below records as
				// an action error. A missing parameter leaves the id at 0.
				m_varDataId = Long.parseLong(varDataId.trim());
			}

			// get the variant data type
			String varDataTypeStr = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_VARIANT_DATA_TYPE);
			VariantDataType varDataType = null;
			if (varDataTypeStr != null)
			{
				// A missing type parameter leaves varDataType null, and the switch below then
				// throws NullPointerException, which ends up as an action error.
				varDataType = VariantDataType.lookupByName(varDataTypeStr);
			}
			
			// study parameters id
			String studyParamsId = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_OBJ_ID);
			if (studyParamsId != null)
			{
				m_studyParamsId = Long.parseLong(studyParamsId.trim());
			}
			
			if (sf_logger.isDebugEnabled())
			{
				sf_logger.debug("varDataId = "+m_varDataId);
				sf_logger.debug("varDataType = "+varDataType);
				sf_logger.debug("studyParamsId = "+m_studyParamsId);
			}

			Session hibernateSession = getHibernateSession();
			
			// Load the var data based on the type
			switch (varDataType)
			{
				case PHENOTYPE:
					// Hibernate load may return an uninitialized proxy, so a missing row is
					// reported only when the annotation is first used. Types not listed here leave
					// m_varData null.
					m_varData = (DbVariantPhenotypeAnnotation)hibernateSession.load(DbVariantPhenotypeAnnotation.class, m_varDataId);
					break;

				case DRUG:
					m_varData = (DbVariantDrugAnnotation)hibernateSession.load(DbVariantDrugAnnotation.class, m_varDataId);
					break;

				case FUNCTIONAL_ASSAY:
					m_varData = (DbVariantFunctionalAssayAnnotation)hibernateSession.load(DbVariantFunctionalAssayAnnotation.class, m_varDataId);
					break;
					
				default:
					break;
			}

			// load or create study parameters
			if (m_studyParamsId < 0)
			{
				// The new instance is linked to the annotation here but only saved by
				// submitStudyParams.
				m_studyParams = HibernateUtils.newInstance(hibernateSession, DbStudyParameters.class);
				m_varData.addStudyParameters(m_studyParams);
			}
			else
			{
				// load existing study params if it exists
				m_studyParams = (StudyParameters)hibernateSession.load(DbStudyParameters.class, m_studyParamsId);
			}
			
			// init race data
			if (m_studyParams.getOmbRaces() != null && !m_studyParams.getOmbRaces().isEmpty())
			{
				// set up omb races
				m_raceMode = RACE_OMB;
				m_ombRaceSet = m_studyParams.getOmbRaces();
			}
			else if (m_studyParams.isMixedPopulation())
			{
				// set up mixed population
				m_raceMode = RACE_MIXED;
			}
			else if (m_studyParams.getCustomRace() != null)
			{
				m_raceMode = RACE_OTHER;
				m_otherRaceDesc = m_studyParams.getCustomRace();
			}
			else
			{
				m_raceMode = UpdateStudyParamsAction.RACE_UNKNOWN;
			}


			// load alleles
			loadAlleles(m_varData, hibernateSession);

		} catch (Exception ex)
		{
			// Failures are recorded rather than thrown, so fields set before the failure keep
			// their values.
			addActionError(ex);
		}
	}


	public String submitStudyParams()
	{
		try
		{
			ActionContext context = ActionContext.getContext();
			Map parameters = context.getParameters();
			
			// only update values if parameters were submitted
			if (parameters != null && !parameters.isEmpty()) {
				
				// clear any previous race data
				m_studyParams.setMixedPopulation(false);
				m_studyParams.setUnknownRace(false);
				m_studyParams.setCustomRace(null);
				m_studyParams.removeAllOmbRaces();
				
				// look at race mode and save accordingly
				String raceMode = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_RACEMODE);
				// A null or unrecognised mode leaves every race field cleared, including the
				// unknown flag.
				if(StringUtils.equalsIgnoreCase(raceMode, RACE_MIXED))
				{
					m_studyParams.setMixedPopulation(true);
				}
				else if(StringUtils.equalsIgnoreCase(raceMode, RACE_UNKNOWN))
				{
					m_studyParams.setUnknownRace(true);
				}
				else if(StringUtils.equalsIgnoreCase(raceMode, RACE_OTHER))
				{
					// Taken raw from the request, so unlike setOtherRaceDesc it is not trimmed or
					// turned to null.
					String otherRace = XworkUtils.getProperty(context.getActionInvocation(), KEY_PARAM_OTHER_RACE_DESC);
					m_studyParams.setCustomRace(otherRace);
				}
				else if(StringUtils.equalsIgnoreCase(raceMode, RACE_OMB))
				{
					// look at omb races
					Object ombRaces = parameters.get(KEY_PARAM_OMBRACE);
					// One checked box may arrive as a String and several as a String[]. For
					// example, ["1","3"] adds two races. A non-numeric value throws
					// NumberFormatException, and the method returns INPUT.
					if (ombRaces instanceof String[])
					{
						for (String race:(String[])ombRaces)
					    {
							m_studyParams.addOmbRace(OmbRace.lookupById(Integer.parseInt(race)));
					    }
					}
					else if (ombRaces instanceof String)
					{
						m_studyParams.addOmbRace(OmbRace.lookupById(Integer.parseInt((String)ombRaces)));    
					}
				}
			}
			
			if (sf_logger.isDebugEnabled())
	          {
	              sf_logger.debug("in submitStudyParams()... ");
	              sf_logger.debug("studyParameterId : "+m_studyParamsId);
	              sf_logger.debug("m_studyParams.version : "+ m_studyParams.getVersion());
	              sf_logger.debug("varDataId : "+m_varDataId);
	              sf_logger.debug("literatureId : "+m_varData.getLiteratureId());
	              if (m_studyParams.getOmbRaces() != null)
	              {
	            	  sf_logger.debug("ombRace : "+m_studyParams.getOmbRaces().toString());
	              }
	          }

			Session hibernateSession = getHibernateSession();
			
			// Save and commit cover both new and loaded study parameters.
			hibernateSession.save(m_studyParams);
			
			if (sf_logger.isDebugEnabled())
			{
				sf_logger.debug("saving the study parameters...");
			}
			HibernateUtils.commit(hibernateSession);
			
			// These tell the success view which literature to show and which entry to highlight.
			setLiteratureId(m_varData.getLiteratureId());
			setVarAnnsHighlightId(m_studyParams.getId());
			
			return SUCCESS;
		}
		catch (Exception ex)
		{
			// The message is logged and shown as an action error, and INPUT sends the user back to
			// the form.
			sf_logger.error(ex.getMessage());
			addActionError(ex.getMessage());
			return INPUT;
		}
	}

	public String ajaxRemoveStudyParams()
	{
	      if (sf_logger.isDebugEnabled())
	      {
	          sf_logger.debug("in ajaxRemoveStudyParams()... ");
	          sf_logger.debug("variant Data Id : "+ m_varData.getId());
	          sf_logger.debug("literatureId : "+m_varData.getLiteratureId());
	          sf_logger.debug("studyParamsId : "+m_studyParams.getId());
	      }
		try
		{
			Session hibernateSession = getHibernateSession();

			// remove the study parameters
			m_varData.removeStudyParameters(m_studyParams);
			HibernateUtils.commit(hibernateSession);
			setLiteratureId(m_varData.getLiteratureId());
			
			// With the literature id set, the parent view action builds the response for the
			// refreshed annotations.
			return super.execute();

		}
		catch (Exception ex)
		{
			return ajaxError(ex);
		}
	}

    public String startStudyParams()
    {
          if (sf_logger.isDebugEnabled())
          {
              sf_logger.debug("in startStudyParams()... ");
              sf_logger.debug("variant Data Id : "+m_varData.getId());
              sf_logger.debug("variant Data Type: " + m_varData.getClass().getSimpleName());
              sf_logger.debug("literatureId : "+m_varData.getLiteratureId());
              sf_logger.debug("studyParamsId : "+m_studyParams.getId());
              sf_logger.debug("m_studyParams.version : "+ m_studyParams.getVersion());
          }
          // Nothing to do beyond what initialize prepared; the form is populated from the shared
          // fields.
          return SUCCESS;
    }


	
	/**
	 * For a SNP location, the first resource-links row matching the rsId (or null when none match)
	 * goes to AnnotateVariantAction.processAlleles, whose result replaces m_alleles. For a
	 * haplotype location, the haplotype names of the first gene's accession are added instead. Any
	 * other location leaves the set as it was.
	 */
	private void loadAlleles(BasicVariantAnnotation varData, Session hibernateSession)
	{
		if (varData == null) return;
		VariantLocation varLoc = varData.getLocation();
		if (varLoc != null && varLoc.getType() == VariantLocationType.SNP)
		{
			Query query = hibernateSession.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId = ?");
			query.setString(0, varLoc.getRsId());
			List rez = query.list();
			m_alleles = AnnotateVariantAction.processAlleles(rez.isEmpty() ? null : (VariantResourceLinks) rez.get(0));
		}
		else if (varLoc != null && varLoc.getType() == VariantLocationType.HAPLOTYPE)
		{
			Query haplotypeQuery = hibernateSession.createQuery("select h.name from DbHaplotype h where h.gene.accessionId = ?");
			haplotypeQuery.setString(0, varLoc.getGenes().first().getAccessionId());
			List<String> hapNames = haplotypeQuery.list();
			m_alleles.addAll(hapNames);
		}
	}
}
