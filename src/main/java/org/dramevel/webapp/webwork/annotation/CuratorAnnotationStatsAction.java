/*
 * Counts, per user id, the annotations of several kinds that a curator has made, for a stats page.
 * execute counts for the current user, and everyone counts for each user holding the curator or
 * developer privilege. Each count sits in its own map keyed by user id and is read back through
 * the getters, which return null for a user with no computed count.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.hibernate.Query;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

// Action class for the curation stats page
public class CuratorAnnotationStatsAction extends BasicAction implements HibernateAware, UserAware 
{
	
	/**
	 * Filled only by everyone; stays null after execute.
	 */
	private SortedSet<User> m_curators;
	private Map<String, Long> m_literatureAnnCount = Maps.newHashMap();
	private Map<String, Long> m_variantPhenoCount = Maps.newHashMap();
	private Map<String, Long> m_variantAnnCount = Maps.newHashMap();
	private Map<String, Long> m_clinicalAnnCount = Maps.newHashMap();
	private Map<String, Long> m_dosingGuidelineCount = Maps.newHashMap();
	private Map<String, Long> m_drugLabelCount = Maps.newHashMap();
	
	public SortedSet<User> getCurators() {
		return m_curators;
	}

	public Long getLiteratureAnnCount(String userId) {
		return m_literatureAnnCount.get(userId);
	}
	
	public Long getVariantPhenoCount(String userId) {
		return m_variantPhenoCount.get(userId);
	}
	
	public Long getVariantAnnCount(String userId) {
		return m_variantAnnCount.get(userId);
	}
	
	public Long getClinicalAnnCount(String userId) {
		return m_clinicalAnnCount.get(userId);
	}
	
	public Long getDosingGuidelineCount(String userId) {
		return m_dosingGuidelineCount.get(userId);
	}
	
	public Long getDrugLabelCount(String userId) {
		return m_drugLabelCount.get(userId);
	}

	/**
	 *	Method used when a user is querying this page for the current user's stats only.
	 */
	public String execute()
	{
        calculateStats(getUser().getUserId());
        
        return SUCCESS;
	}

	/**
	 *	Method used when an admin is querying this page for everyone.
	 */
	@SuppressWarnings({"unchecked", "JavaDoc"})
		public String everyone()
		{	
			// The join yields one row per matching privilege, so a user holding both privileges
			// appears twice.
			List<User> rez = getHibernateSession().createQuery(
					"select u from DbUser u join u.privileges p where p in (?, ?)")
					.setParameter(0, UserPrivilege.DRAMEVEL_CURATOR)
					.setParameter(1, UserPrivilege.DRAMEVEL_DEV)
					.list();

		    m_curators = Sets.newTreeSet();
			for (User u : rez)
            {
                // add returns false for a user already in the set, so each user is counted once.
                // Once any action error exists, later users are still added but no longer counted.
                if (m_curators.add(u) && !hasActionErrors())
                {
                    calculateStats(u.getUserId());
                }
            }
			
			return SUCCESS;
		}
	
	
	/**
	 * Runs six count queries for the user and stores each result in its map. If one throws, the
	 * error is recorded and the later counts for that user are not stored.
	 */
	private void calculateStats(String userId)
	{
        try {
            // count dos guideline
            Long count = (Long)getHibernateSession().createQuery("select count(*) from DbDataAnnotation da where da.type = ? and da.userId = ?")
            	.setParameter(0, DataAnnotationType.DOSING_GUIDELINE)
            	.setString(1, userId)
            	.uniqueResult();
            m_dosingGuidelineCount.put(userId, count);
            // count drug label
            count = (Long)getHibernateSession().createQuery("select count(*) from DbDataAnnotation da where da.type = ? and da.userId = ?")
        	.setParameter(0, DataAnnotationType.DRUG_LABEL)
        	.setString(1, userId)
        	.uniqueResult();
            m_drugLabelCount.put(userId, count);
            // count snpphenoann by uid
            count = (Long)getHibernateSession().createQuery("select count(*) from DbVariantPhenotypeAnnotation vfa where vfa.userId = ?")
            	.setString(0, userId)
            	.uniqueResult();
            m_variantPhenoCount.put(userId, count);
            //variant ann count
            count = (Long)getHibernateSession().createQuery("select count(*) from DbBasicVariantAnnotation va where va.userId = ?")
        	.setString(0, userId)
        	.uniqueResult();
            m_variantAnnCount.put(userId, count);
            //clinical ann count
            Query query = getHibernateSession().createQuery("select count(*)from DbClinicalAnnotation ca where ca.userId = ?");
            query.setString(0, userId);
            // count(*) yields a single row, so the first element is the count.
            count = (Long) query.list().iterator().next();
            m_clinicalAnnCount.put(userId, count);
            //lit ann count
            query = getHibernateSession().createQuery("select count(*)from DbLiteratureAnnotation la where la.userId = ?");
            query.setString(0, userId);
            count = (Long) query.list().iterator().next();
            m_literatureAnnCount.put(userId, count);
		} catch (Exception ex) {
			addActionError(ex);
		}
	}
	
	/**
	 * Stores the count of one data-annotation type in a request attribute named by the type's
	 * short name, rather than in a map.
	 */
	public void getDataAnnoCount(String userId, DataAnnotationType type) throws PgkbException
	{
        Long count = (Long)getHibernateSession().createQuery("select count(*) from DbDataAnnotation da where da.type = ? and da.userId = ?")
            .setParameter(0, type)
            .setString(1, userId)
            .uniqueResult();
        setRequestAttribute(type.getShortName(), count);
	}
}
