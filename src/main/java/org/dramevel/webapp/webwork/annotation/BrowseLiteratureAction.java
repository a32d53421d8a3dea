/*
 * Serves a curator page that lists literature records: execute loads the names of literature sets
 * for the filter menu, and ajax answers the table's paging requests with JSON. Request parameters
 * fill the filter, sort and paging fields through the setters. buildQuery turns the filters into
 * one HQL query whose ? placeholders are bound from an argument list kept in the same order.
 * Before querying, ajax marks any submitted ignore ids as not relevant and commits, so those
 * changes show in the same response. When a PMID filter finds nothing, the article is looked up
 * and, if absent, created, then returned on its own.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Sets;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods for controlling the display of Pubmed resources 
 */
public class BrowseLiteratureAction extends BasicAction implements HibernateAware, Parameterizable
{
    private static final Logger sf_logger = LoggerFactory.getLogger(BrowseLiteratureAction.class); 
    
    /**
     * Caps the rows fetched by ajax, so the reported total never exceeds 600 even when more
     * records match.
     */
    private int m_total = 600;
    /**
     * Page size: ajax returns rows from m_startIndex up to, but not including, m_startIndex plus
     * this value.
     */
    private int m_resultsPerPage = 20;
    private int m_startIndex = 0;
    private String m_sortField;
    private String m_sortDir;
    private String m_query;
    
    /**
     * -1 means the bound is not set; buildQuery combines the year and month bounds differently
     * depending on which of them are set.
     */
    private int m_yearStartFilter = -1;
    private int m_yearEndFilter   = -1;
    
    private int m_monthStartFilter = -1;
    private int m_monthEndFilter   = -1;
    
    private String m_journalFilter = null;
    private String m_pmidFilter = null;
    private String m_curatorFilter = null;
    private String m_litSetFilter = null;    
    /**
     * Kept sorted and free of duplicates; loadFilterSets fills it and the view reads it.
     */
    private SortedSet<String> m_litSetFilterNames = Sets.newTreeSet();
    
    /**
     * Fixed choices offered to the view for the journal filter; buildQuery compares the journal by
     * exact equality.
     */
    private final static String[] m_journalFilterList = new String[] 
    {
        "Pharmacogenomics",
        "Pharmacogenetics and genomics",
        "The pharmacogenomics journal",
        "Clinical pharmacology and therapeutics",
        "The New England journal of medicine"
    };
    
    private boolean m_notCuratedOnly = false;
    
	/**
	 * Record ids as strings; each must parse as a long, or doIgnore throws and ajax returns an
	 * error.
	 */
	private Set<String> m_ignoreIds;
	
    public void setIgnoreIds(Set<String> value)
    {
        this.m_ignoreIds = value;
    }	
    
    public int getTotal()
    {
        return m_total;
    }
    
    public void setSort(String value)
    {
        m_sortField = value;
    }
    
    public void setDir(String value)
    {
        m_sortDir = value;
    }
    
    public void setYearStartFilter(int value)
    {
        m_yearStartFilter = value;
    }
    
    public void setYearEndFilter(int value)
    {
        m_yearEndFilter = value;
    }
    
    public void setMonthStartFilter(int value)
    {
        m_monthStartFilter = value;
    }
    
    public void setMonthEndFilter(int value)
    {
        m_monthEndFilter = value;
    }
    
    public String getJournalFilter()
    {
        return m_journalFilter;
    }
    
    public void setJournalFilter(String value)
    {
        // StringUtils.trim keeps null as null but turns a blank value into an empty string, which
        // buildQuery still treats as an active filter.
        m_journalFilter = StringUtils.trim(value);
    }
    
    public void setPmidFilter(String value)
    {
        m_pmidFilter = StringUtils.trim(value);
    }
    
    public String getCuratorFilter()
    {
        return m_curatorFilter;
    }
    
    public void setCuratorFilter(String value)
    {
        m_curatorFilter = StringUtils.trim(value);
    }
    
    public String getLitSetFilter()
    {
        return m_litSetFilter;
    }
    
    public void setLitSetFilter(String value)
    {
        m_litSetFilter = StringUtils.trim(value);
    }    
    
    public boolean getNotCuratedOnly()
    {
        return m_notCuratedOnly;
    }
    
    public void setNotCuratedOnly(boolean value)
    {
        m_notCuratedOnly = value;
    }
    
    public void setResults(int resultsPerPage)
    {
        this.m_resultsPerPage = resultsPerPage;
    }
    
    public int getStartIndex()
    {
        return m_startIndex;
    }
    
    public void setStartIndex(int startIndex)
    {
        m_startIndex = startIndex;
    }
    
    public String getQuery()
    {
        return m_query;
    }
    
    public void setQuery(String query)
    {
        m_query = query;
    }   
    
    /**
     * Records an action error for users who are not curators; nothing else is checked here.
     */
    public void validate()
    {
        if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Validating");
        }        
        if (!isUserIsCurator())
        {
            addActionError(getText("err.privs"));
        }
    }     
    
    /**
     * The first condition opens the clause with where, and later ones are joined with and. This
     * works only while the builder holds conditions alone, which is why buildQuery prepends the
     * from part afterwards.
     */
    private StringBuilder appendConnector(StringBuilder builder)
    {
        if (builder.length() == 0)
        {
            builder.append(" where ");
        }
        else
        {
            builder.append(" and ");
        }
        return builder;
    }
    
    /**
     * Clearing first leaves every field that is not set at its default, so the day is the first of
     * the month and the time is midnight. The month arrives one-based and is converted to
     * Calendar's zero-based index; with only a year set, the date is the start of January.
     */
    private Date calculateDate(int year, int month)
    {
        Calendar cal = new GregorianCalendar();
        cal.clear();
        if (year != -1)
        {
            cal.set(Calendar.YEAR, year);
        }
        if (month != -1)
        {
            // GregorianCalendar is lenient by default, so month 13 (an end month of 12 plus one)
            // rolls over to January of the next year.
            cal.set(Calendar.MONTH, (month - 1));
        }
        return cal.getTime();      
    }
    
    /**
     * Each filter adds one condition and, except the not-curated flag, one positional argument.
     * The two lists grow in step, so placeholder n is bound to args entry n.
     */
    private Query buildQuery()
    {
        StringBuilder hqlBuilder = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        
        /*================================================================*
         * Filters 
         *----------------------------------------------------------------*/
        // == begin of date range ==
        if (m_yearStartFilter != -1 || m_monthStartFilter != -1)
        {
            // With both start parts set, the bound is a full date on pubDate: year Y and month 3
            // give pubDate on or after the first of March of Y. With only one part set, that
            // column alone is compared, so a month-only start matches that month or later in any
            // year.
            if (m_yearStartFilter != -1 && m_monthStartFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.pubDate >= ?");
                args.add(calculateDate(m_yearStartFilter, m_monthStartFilter));
            }
            else if (m_yearStartFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.year >= ?");
                args.add(m_yearStartFilter);
            }
            else if (m_monthStartFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.month >= ?");
                args.add(m_monthStartFilter);
            }
        }
        
        
        // == end of date range ==
        if (m_yearEndFilter != -1 || m_monthEndFilter != -1)
        {
            if (m_yearEndFilter != -1 && m_monthEndFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.pubDate < ?");
                // The end month is raised by one and compared with <, so the whole end month is
                // included: year Y and month 3 give pubDate before the first of April of Y.
                args.add(calculateDate(m_yearEndFilter, m_monthEndFilter + 1));
            }
            else if (m_yearEndFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.year <= ?");
                args.add(m_yearEndFilter);
            }
            else if (m_monthEndFilter != -1)
            {
                appendConnector(hqlBuilder).append("lit.month <= ?");
                args.add(m_monthEndFilter);
            }
        }
        

        
        if (m_journalFilter != null)
        {
            appendConnector(hqlBuilder).append("lit.journal = ?");
            args.add(m_journalFilter);
        }
        if (m_pmidFilter != null)
        {
            appendConnector(hqlBuilder).append("lit.resourceId = ?");
            args.add(m_pmidFilter);
        }
        if (m_curatorFilter != null)
        {
            appendConnector(hqlBuilder).append("lit.curatorId = ?");
            args.add(m_curatorFilter);
        }
        
		if (m_litSetFilter != null)
		{
			// Matches records whose resourceId appears among the pmids of the named literature
			// set.
			appendConnector(hqlBuilder)
				.append("lit.resourceId in ( ").append("select p from LiteratureSet ls join ls.pmids as p ").append("where ls.name = ?").append(" )");
			args.add(m_litSetFilter);
		}
        
        if (m_notCuratedOnly)
        {
            appendConnector(hqlBuilder).append("lit.curationState != 5 ");
        }       
        
        // Prepending happens only after all conditions are added, since appendConnector chooses
        // between where and and by checking whether the builder is empty.
        hqlBuilder.insert(0, "from Literature lit ");
        
        // sort field and direction go into the HQL text, so only plain identifiers and asc/desc are accepted
        if (m_sortField != null && m_sortField.matches("\\w+"))
        {
            String fieldName = m_sortField;
            // The view's pmid column maps to the resourceId property; other names are used as
            // given.
            if ("pmid".equalsIgnoreCase(m_sortField))
            {
                fieldName = "resourceId";
            }
            hqlBuilder.append(" order by lit.").append(fieldName);
            // Any other direction value is dropped, leaving HQL's default ascending order.
            if ("asc".equalsIgnoreCase(m_sortDir) || "desc".equalsIgnoreCase(m_sortDir))
            {
                hqlBuilder.append(" ").append(m_sortDir);
            }
        }         
        
        if (sf_logger.isDebugEnabled()) {sf_logger.debug("The hql query string : " + hqlBuilder.toString());}
        Query query = getHibernateSession().createQuery(hqlBuilder.toString());
        
        // Binds positional parameters from zero, in the order the conditions were appended.
        int x = 0;
        for (Object arg : args)
        {
            query.setParameter(x++, arg);
        }
        return query;
    } 
    
    /**
     * Reuses one update query, rebinding the id for each entry, and commits once after all
     * updates; nothing happens for a null or empty set.
     */
    private void doIgnore(Session session) 
    {
        // TODO: optimize by doing the fetch >one< shot   
    	if ((m_ignoreIds != null) && !m_ignoreIds.isEmpty())                                         
    	{
    	    if (sf_logger.isDebugEnabled()) {sf_logger.debug("ignoreIDs : " + m_ignoreIds);}
        	Query query = session
        		.createQuery("update Literature lit set lit.curationState = :state where lit.id = :id")
        		.setParameter("state", CurationState.NOT_RELEVANT);
        	for (String ignoreId : m_ignoreIds) {
        		long id = Long.parseLong(ignoreId);
        		query.setLong("id", id).executeUpdate();
        	}
        	HibernateUtils.commit(session);
    	}		
    }
    
    private void loadFilterSets()
    {
        List rez = getHibernateSession().createQuery("select ls.name from LiteratureSet ls").list() ;

        for (Object result : rez)
        {
            // The set sorts the names and drops repeats before they are stored as the litSetNames
            // request attribute.
            m_litSetFilterNames.add((String) result);
        }
        setRequestAttribute("litSetNames", m_litSetFilterNames);
    }
    
    @Override
    public String execute()
    {
    	loadFilterSets();
        return SUCCESS;
    }
    
    @SuppressWarnings({"unchecked", "JavaDoc"})
    public String ajax()
    {
        if (sf_logger.isDebugEnabled()) {sf_logger.debug("in ajax()....");}    
        Session session = getHibernateSession();
        JSONObject json_results = new JSONObject();
        
        try {
	        // Runs before the query, so records just marked not relevant appear with their new
	        // state.
	        doIgnore(session);
            
            if (sf_logger.isDebugEnabled()) {sf_logger.debug("===> start to query the DB...");}
            
	        Query query = buildQuery(); 
	        query.setMaxResults(m_total);
	        query.setCacheable(true);
	        
	        // The whole capped result is loaded, and paging is then done in memory.
	        List rez = query.list();
            
            if (sf_logger.isDebugEnabled()) {sf_logger.debug("===> done with querying DB.");}        
	        
	        JSONArray dataArray = new JSONArray();
	        
	        if (sf_logger.isDebugEnabled()) {sf_logger.debug("++> start to build Json results...");}
	
	        
	        // Fallback when a PMID filter matches nothing: look up the article, create it from the
	        // PMID if it is absent, then look it up again. A creation failure is returned as an
	        // error message.
	        if (rez.isEmpty() && m_pmidFilter != null)
	        {
                if (sf_logger.isDebugEnabled()) {sf_logger.debug("===> This pubmed article doesn't exist. Trying to download from the net...");}        
                Literature literature = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, m_pmidFilter);
                if (literature == null)
                {
                  try
                    {
                        LiteratureUtils.createArticle(m_pmidFilter);
                    }
                   catch (PgkbException ex)
                    {
                        String msg = "Error loading literature for PMID:"+m_pmidFilter+" ("+ex.getMessage()+")";
                        return ajaxError(msg);
                    }

                   literature = LiteratureUtils.lookupLiterature(session, LiteratureType.ARTICLE, m_pmidFilter);
                }
                if (literature != null){
                    dataArray.put(createJsonObject(literature));
                }
                
	        } 
	        if (!rez.isEmpty()) {
		        // stopIndex keeps the last page short: with 45 rows, start 40 and page size 20,
		        // rows 40 to 44 are sent. A start at or beyond the row count sends no rows.
		        int stopIndex = Math.min(rez.size(), m_startIndex+m_resultsPerPage);
	            for (int i = m_startIndex; i < stopIndex; i++)
	            {
	                Object result = rez.get(i);
	                Literature lit = (Literature) result;
	                dataArray.put(createJsonObject(lit));
	            }
	        }
            
            if (sf_logger.isDebugEnabled()) {sf_logger.debug("++> done with the Json results.");}
	        
	        json_results.put("results", dataArray);
	        // total is the size of the capped query result, not of the page and not of the
	        // fallback article.
	        json_results.put("total", rez.size());
	        setAjaxJsonResult(json_results);
	    	return "ajaxResult";
        }
        catch (Exception ex) {
            // Any failure, including an ignore id that does not parse, becomes an ajax error
            // response.
            return ajaxError(ex);
        }
    }
    
	/**
	 * pubDate is left out of the object when the record has none; otherwise it is formatted as a
	 * two-digit month and a four-digit year.
	 */
	private JSONObject createJsonObject(Literature lit) throws JSONException, PgkbException
	{
	    JSONObject jLit = new JSONObject();
	    jLit.put("id", lit.getId());
	    jLit.put("pmid", lit.getResourceId());
	    jLit.put("title", lit.getTitle());
	    jLit.put("journal", lit.getJournal());
	    // Now let's use Month + Year format.
	    String pubDateFormate = "MM/yyyy";
	    SimpleDateFormat pubDateFormator = new SimpleDateFormat(pubDateFormate);
	    if (lit.getPubDate()!=null) {
	    	jLit.put("pubDate", pubDateFormator.format(lit.getPubDate()));
	    }
	    
	    jLit.put("curatorId", lit.getCuratorId());
	    jLit.put("curationState", lit.getCurationState().getDisplayName());
	    
	    return jLit;
	}
    
    public SortedSet<String> getLitSetFilterNames()
    {
        return m_litSetFilterNames;
    }
    
    public String[] getJournalFilterList()
    {
        return m_journalFilterList;
    }
}
