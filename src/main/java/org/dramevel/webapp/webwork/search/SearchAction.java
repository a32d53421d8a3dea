/*
 * Builds Lucene queries for searching accession objects and gives the page helpers that read
 * fields from hit documents. prepare, called by the framework before the action runs, picks the
 * search tab, fetches the shared analyzer and index searcher from application scope (from a
 * configured index path when one is given), resolves the type filter and builds the base URI that
 * paging links extend. buildQueryString prefixes the user's text with a type clause, and
 * buildQuery parses text across many fields with the analyzer set in prepare, so prepare must run
 * first. releaseResources hands the shared search resources back.
 */
package org.dramevel.webapp.webwork.search;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.io.File;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneUtils;
import org.dramevel.web.TabType;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search for Accession Objects.
 *
 */
public class SearchAction extends BasicAction implements Parameterizable, Preparable
{


    /**
     * Key of the action parameter holding an index directory path; when present, prepare opens the
     * searcher on that directory instead of the default one.
     */
    public static final String PARAM_INDEX_PATH = "indexPath";
    /**
     * Default results per page
     */
    public static final int RESULTS_PER_PAGE = 20;

    private static final Logger sf_logger = LoggerFactory.getLogger(SearchAction.class);

    /**
     * Fields searched by buildQuery; this array and sf_searchFieldClauses are parallel and both
     * hold 13 entries, so each field's position must match its clause.
     */
    private static final String[] sf_searchFields = {
            "Name_untokenized",
            "Symbol_untokenized",
            "AlternateName_untokenized",
            "AlternateSymbol_untokenized",
            "KnowledgeCategory_untokenized",
            "Related_untokenized",
            "AccessionId",
            "Name",
            "Symbol",
            "AlternateName",
            "AlternateSymbol",
            "content",
            "KnowledgeCategory"
    };
    /**
     * Every field is SHOULD, so a document matches when the text matches in any one field, for
     * example only in Symbol.
     */
    private static final BooleanClause.Occur[] sf_searchFieldClauses = {
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD,
            BooleanClause.Occur.SHOULD
    };
    private java.util.Date m_indexLastUpdated;
    private Analyzer m_analyzer;
    private IndexSearcher m_searcher;
    private String m_typeFilter;
    private ObjectType m_objTypeFilter;
    private String m_actionUri;
    private String m_allQueryArgs;
    private String m_baseUri;
    private int m_resultsPerPage = RESULTS_PER_PAGE;
    // total results found on search
    private int m_total;


    public String getTypeFilter()
    {
        return m_typeFilter;
    }

    public void setTypeFilter(String typeFilter)
    {
        m_typeFilter = typeFilter;
    }

    public int getResultsPerPage()
    {
        return m_resultsPerPage;
    }

    public void setResultsPerPage(int resultsPerPage)
    {
        // Zero or negative values are ignored, keeping the previous value, which is 20 by default.
        if (resultsPerPage > 0)
        {
            m_resultsPerPage = resultsPerPage;
        }
    }

    /**
     * Returns total results found on search
     *
     * @return total returns total results found on search
     */
    public int getTotal()
    {
        return m_total;
    }

    /**
     * Set the total results found on search
     *
     * @param total the total results
     */
    public void setTotal(int total)
    {
        this.m_total = total;
    }

    public java.util.Date getIndexLastUpdated()
    {
        return m_indexLastUpdated;
    }

    public Analyzer getAnalyser()
    {
        return m_analyzer;
    }

    public IndexSearcher getSearcher()
    {
        return m_searcher;
    }

    public String getActionUri()
    {
        return m_actionUri;
    }

    public String getBaseUri()
    {
        return m_baseUri;
    }

    void appendToBaseUri(String queryArg)
    {
        // Relies on prepare having set the base URI from an HTTP request first.
        m_baseUri += queryArg;
    }

    public String getAllQueryArgs()
    {
        return m_allQueryArgs;
    }

    void appendToAllQueryArgs(String queryArg)
    {
        m_allQueryArgs += queryArg;
    }


    /**
     * True only when the hit document stores at least one AlternateName value.
     */
    public boolean hasAlternateNames(LuceneAccessionIdentifier accId)
    {
        String[] values = accId.getDocument().getValues("AlternateName");
        return values != null && values.length > 0;
    }

    /**
     * Joins names with ", " and stops after the first name that pushes the text past 200
     * characters, adding "..."; names of 150 and 60 characters give 212 characters plus "...", so
     * the result can overrun 200 by up to one name.
     */
    public String getAlternateNames(LuceneAccessionIdentifier accId)
    {
        StringBuilder nameBuilder = new StringBuilder();
        String[] names = accId.getDocument().getValues("AlternateName");
        if (names != null)
        {
            for (String name : names)
            {
                if (nameBuilder.length() > 0)
                    nameBuilder.append(", ");
                nameBuilder.append(name);

                // count the total so far
                if (nameBuilder.length() > 200)
                {
                    nameBuilder.append("...");
                    break;
                }
            }
        }
        return nameBuilder.toString();
    }

    public String[] getAlternateSymbols(LuceneAccessionIdentifier accId)
    {
        return accId.getDocument().getValues("AlternateSymbol");
    }

    /**
     * Assumes the document stores a SubmissionType and reads its first stored value.
     */
    public String getSubmissionType(LuceneAccessionIdentifier accId)
    {
        //get the only value
        return accId.getDocument().getValues("SubmissionType")[0];
    }

    @SuppressWarnings(value="unchecked")
    public void prepare()
    {
        // Any tab other than the two search tabs is replaced by the database search tab.
        if (getTabType() != TabType.DB_SEARCH && getTabType() != TabType.WEB_SEARCH)
            setTabType(TabType.DB_SEARCH);

        Map<String, Object> application = ActionContext.getContext().getApplication();
        try {
            m_analyzer = WebUtils.getAnalyzer(application);
            if (getParams().containsKey(PARAM_INDEX_PATH))
            {
                m_searcher = WebUtils.getSearcher(application, new File((String)getParams().get(PARAM_INDEX_PATH)));
            }
            else
            {
                m_searcher = WebUtils.getSearcher(application);
            }
            m_indexLastUpdated = WebUtils.getSearchIndexTimestamp(application);
        }
        catch (PgkbException ex)
        {
            // A failure is recorded as an action error rather than thrown, so the searcher and
            // timestamp can stay unset and the action still continues.
            addActionError("Error creating searcher", null, ex, true);
        }

        if (StringUtils.isNotEmpty(m_typeFilter))
        {
            m_objTypeFilter = ObjectType.lookupByName(m_typeFilter);
        }

        HttpServletRequest httpRequest = ServletActionContext.getRequest();
        // Outside a servlet request the action URI, base URI and query arguments stay null.
        if (httpRequest != null)
        {
            m_actionUri = httpRequest.getRequestURI();
            // With a filter the arguments become "?&filterType=" plus the type's short name,
            // without one just "?", so callers can append further "&name=value" pairs.
            StringBuilder queryArgsBuilder = new StringBuilder().append('?');
            if (m_objTypeFilter != null)
            {
                queryArgsBuilder.append('&')
                        .append("filterType")
                        .append('=')
                        .append(m_objTypeFilter.getShortName());
            }

            m_baseUri = m_actionUri + queryArgsBuilder.toString();
            m_allQueryArgs = queryArgsBuilder.toString();
            httpRequest.setAttribute("baseUri", m_baseUri);
        }
    }

    /**
     * Assemble the query string based on the incoming search string and the
     * object type filter
     *
     * @param queryString the incoming search string for the query
     * @return a complete query string based on the incoming search string and the
     *         object type filter
     */
    protected String buildQueryString(String queryString)
    {
        // The capacity of 40 is only an initial size; the builder grows as needed.
        StringBuilder queryBuilder = new StringBuilder(RESULTS_PER_PAGE * 2);

        if (m_objTypeFilter != null)
        {
            if (queryBuilder.length() > 0)
            {
                // add the OR operator if we have a query
                queryBuilder.append(" OR ");
            }
            queryBuilder.append("(")
                    .append("type")
                    .append(":")
                    .append(m_objTypeFilter.getShortName())
                    .append(")");
        }
        // With a filter the type clause is wrapped again and joined with AND, so short name T and
        // text abc give ((type:T)) AND abc; with no filter the text is returned unchanged.
        if (queryBuilder.length() > 0)
        {
            queryBuilder.insert(0, '(');
            queryBuilder.append(") AND ");
        }
        queryBuilder.append(queryString);
        System.out.println( " Filter query =====> " +  queryBuilder.toString() );
        return queryBuilder.toString();
    }


    /**
     * Build the query based on the query string.
     *
     * @param queryString the search term to build from
     * @return a Query object based on the queryString
     */
    protected Query buildQuery(String queryString) throws PgkbException
    {
        // Null or empty text gives a null query rather than one that matches nothing.
        if (StringUtils.isNotEmpty(queryString))
        {
            try
            {
                //Add the Boolean Queries
                BooleanQuery query = new BooleanQuery();
                // The parsed multi-field query is the single SHOULD clause of an outer
                // BooleanQuery, so it alone decides what matches.
                query.add(MultiFieldQueryParser.parse(LuceneUtils.LUCENE_VERSION, queryString, sf_searchFields, sf_searchFieldClauses, getAnalyser())
                        , BooleanClause.Occur.SHOULD);

                if (sf_logger.isDebugEnabled())
                {
                    sf_logger.debug("Query string [" + queryString + "] becomes [" + query.toString() + "]");
                }
                return query;
            }
            catch (ParseException ex)
            {
                // Parse failures become messages for the user: a leading wildcard or a leading
                // AND/OR gets a fixed explanation, and anything else keeps the parser's message
                // and cause.
                if (queryString.startsWith("*") || queryString.startsWith("?"))
                {
                    throw new PgkbException("Sorry, but queries cannot start with a wild card character.");
                }
                if (queryString.startsWith("AND") || queryString.startsWith("OR"))
                {
                    throw new PgkbException("Sorry, but queries cannot start with an AND or an OR.");
                }
                throw new PgkbException(ex.getMessage(), ex);
            }
        }
        return null;
    }


    /**
     * Hands back the shared search resources held in application scope, the counterpart of the
     * searcher obtained in prepare.
     */
    void releaseResources()
    {
        WebUtils.releaseSearchResources(ActionContext.getContext().getApplication());
    }
}
