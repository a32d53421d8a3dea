/*
 * Answers AJAX requests from an ontology tree browser with JSON nodes for either the root terms of
 * one ontology resource or the child terms of one term, optionally followed by leaf nodes for the
 * objects of a chosen type linked to that term. Every request first calls doLoad, which caches
 * each resource's roots in static maps shared by all requests, and for small ontologies also every
 * term by ID. When pruning is asked for together with a type, pruneForResource limits the shown
 * terms to those linked to objects of that type and their ancestors, cached per type and resource.
 * The setters must run before ajax, which reads the fields they set.
 */
package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.DrugType;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves up ontology browser information
 *
 */

public class OntologyBrowserAction extends BasicAction implements HibernateAware
{
    private static final Logger sf_logger = LoggerFactory.getLogger(OntologyBrowserAction.class);
    /**
     * Per resource, every term keyed by database ID for ontologies under 1500 terms, or a null
     * value for larger ones; being static, all three caches are shared by every instance, and
     * nothing in this class removes an entry.
     */
    private static final Map<OntologyResource, Map<Long, OntologyTerm>> sf_ontologyMap = Collections.synchronizedMap(Maps.<OntologyResource, Map<Long, OntologyTerm>>newHashMap());
    /**
     * Root terms (those with no parents) of each loaded resource, kept sorted so the root nodes
     * come out in the terms' natural order.
     */
    private static final Map<OntologyResource, SortedSet<OntologyTerm>> sf_ontologyRootMap = Collections.synchronizedMap(Maps.<OntologyResource, SortedSet<OntologyTerm>>newHashMap());
    /**
     * Pruning sets keyed by object type and then by resource, each holding every term linked to an
     * object of that type plus all its ancestors, filled lazily by pruneForResource.
     */
    private static final Map<ObjectType, Map<OntologyResource, Set<OntologyTerm>>> sf_typeMap = Collections.synchronizedMap(Maps.<ObjectType, Map<OntologyResource, Set<OntologyTerm>>>newHashMap());
    /**
     * -1 marks a request for the root level; ajax compares against this value to choose between
     * roots and children.
     */
    private long m_termId = -1L;
    private OntologyResource m_resource;
    private ObjectType m_type;
    private boolean m_prune;


    /**
     * Set the term ID to get the children for.  If none specified then it returns the root.
     * @param termId the parent term to get the children for
     */
    public void setTermId(long termId)
    {
        m_termId = termId;
    }

    public OntologyResource getResource()
    {
        return m_resource;
    }

    public void setResource(OntologyResource resource)
    {
        m_resource = resource;
        // The resource is also exposed as a request attribute so the rendered view can read it.
        setRequestAttribute("resource", m_resource);
    }

    public void setType(ObjectType type)
    {
        m_type = type;
    }

    public boolean isPrune()
    {
        return m_prune;
    }

    public void setPrune(boolean prune)
    {
        m_prune = prune;
    }

    private void doLoad() throws PgkbException
    {
        // Uses containsKey rather than get, because a large ontology is cached with a null value
        // and must still count as loaded; otherwise its roots would be queried again on every
        // request.
        if (sf_ontologyMap.containsKey(m_resource))
            return;
        // With no resource nothing is cached, and ajax later finds no roots for it.
        if (m_resource == null)
        {
            return;
        }
        SortedSet<OntologyTerm> parentTerms = Sets.newTreeSet();

        // count the number of terms to determine which approach to take
        // with really big ontologies this should save us some memory
        long numTerms = (Long)getHibernateSession()
                .createQuery("select count(term.id) from DbOntologyTerm term where term.resource=?")
                .setParameter(0, m_resource)
                .iterate().next();
        // Below 1500 terms the whole ontology is loaded and kept in memory; otherwise only the
        // roots are cached and children are read from the database per request. For example, 1200
        // terms gives a full ID map, while 5000 gives roots only.
        if (numTerms < 1500L)
        {
            Map<Long, OntologyTerm> termMap = Maps.newHashMap();
            List rez = getHibernateSession()
                    .createQuery("from DbOntologyTerm term where term.resource=?")
                    .setParameter(0, m_resource)
                    .list();
            for (Object obj : rez)
            {
                OntologyTerm term = (OntologyTerm) obj;
                termMap.put(term.getId(), term);
                if (term.getParents().isEmpty())
                {
                    parentTerms.add(term);
                }
                // Touching the first child initializes the children while this request's Hibernate
                // session is open, because the cached term objects are reused by later requests.
                if (!term.getChildren().isEmpty())
                    term.getChildren().first();  // force load of ordered list of children
            }
            sf_ontologyMap.put(m_resource, termMap);
            sf_ontologyRootMap.put(m_resource, parentTerms);
        }
        else
        {
            List rez = getHibernateSession()
                    .createQuery("from DbOntologyTerm term where term.resource=? and size(term.parents) = 0")
                    .setParameter(0, m_resource)
                    .list();
            for (Object obj : rez)
            {
                OntologyTerm term = (OntologyTerm) obj;
                parentTerms.add(term);
                if (!term.getChildren().isEmpty())
                    term.getChildren().first();  // force load of ordered list of children
            }
            // The null value records the resource as loaded and also tells pruneForResource and
            // ajax that no term map exists, so children are fetched by ID and pruning is skipped.
            sf_ontologyMap.put(m_resource, null);
            sf_ontologyRootMap.put(m_resource, parentTerms);
        }
    }

    private Set<OntologyTerm> pruneForResource() throws PgkbException
    {
        // Returns null for large ontologies and for resources doLoad did not cache, which makes
        // ajax show unpruned terms.
        if (sf_ontologyMap.get(m_resource) == null)
        {
            return null;
        }
        Map<OntologyResource, Set<OntologyTerm>> resourceMap = sf_typeMap.get(m_type);
        if (resourceMap == null)
        {
            resourceMap = Collections.synchronizedMap(Maps.<OntologyResource, Set<OntologyTerm>>newHashMap());
            sf_typeMap.put(m_type, resourceMap);
        }
        // The set is built once per type and resource pair, then served from the cache.
        Set<OntologyTerm> termSet = resourceMap.get(m_resource);
        if (termSet == null)
        {
            termSet = Sets.newHashSet();

            List rez = getHibernateSession()
                    .createQuery("select distinct term from Db" + m_type.getShortName() + " obj join obj.ontologyTerms term")
                    .list();
            for (Object obj : rez)
            {
                OntologyTerm term = (OntologyTerm) obj;
                addParents(termSet, term);
            }
            resourceMap.put(m_resource, termSet);
        }
        return termSet;
    }

    /**
     * Recursively adds the entire tree of parent terms
     */
    private void addParents(Set<OntologyTerm> terms, OntologyTerm term)
    {
        // The contains check ends the recursion at terms already collected, so an ancestor shared
        // by many terms is walked only once and a cycle in the parent links cannot recurse
        // forever.
        if (!terms.contains(term))
        {
            terms.add(term);
            for (OntologyTerm parent : term.getParents())
                addParents(terms, parent);
        }
    }

    /**
     * Builds the JSON for one tree level and stores it as the AJAX result, returning "ajaxResult";
     * any exception from loading, pruning or the queries is passed to ajaxError instead.
     */
    public String ajax()
    {
        JSONObject jsonData = new JSONObject();
        OntologyTerm parentTerm;
        try
        {
            doLoad();

            Set<OntologyTerm> pruneTerms = null;
            // Pruning needs both the flag and a type, and even then pruneTerms stays null for
            // large ontologies.
            if (m_prune && m_type != null)
            {
                pruneTerms = pruneForResource();
            }

            if (m_termId == -1L)
            {
                // This is null when doLoad cached nothing for the resource (for example when none
                // was given); the response then has neither content nor children.
                Collection<OntologyTerm> parentTerms = sf_ontologyRootMap.get(m_resource);
                if (pruneTerms != null)
                    parentTerms = getMatches(parentTerms, pruneTerms);
                if (parentTerms != null)
                {
                    jsonData.put("content", "[ROOT]");
                    // An ontology with no roots, or a pruning that removed them all, yields one
                    // placeholder node instead of an empty list.
                    if (parentTerms.isEmpty())
                    {
                        jsonData.put("children", getNoDataTerms());
                    }
                    else
                    {
                        JSONArray terms = new JSONArray();
                        jsonData.put("children", terms);
                        for (OntologyTerm term : parentTerms)
                            terms.put(createJsonObject(term, pruneTerms));
                    }
                }
            }
            else
            {
                // Small ontologies answer from the cached ID map; large ones load the term by ID
                // from the database.
                if (sf_ontologyMap.get(m_resource) != null)
                    parentTerm = sf_ontologyMap.get(m_resource).get(m_termId);
                else
                    parentTerm = (OntologyTerm)getHibernateSession().get(DbOntologyTerm.class, m_termId);
                // An ID that is absent from the cached map or not found in the database gives the
                // placeholder child.
                if (parentTerm == null)
                {
                    jsonData.put("children", getNoDataTerms());
                }
                else
                {
                    JSONArray terms = new JSONArray();
                    jsonData.put("children", terms);
                    Collection<OntologyTerm> childTerms = parentTerm.getChildren();
                    if (pruneTerms != null)
                        childTerms = getMatches(childTerms, pruneTerms);
                    for (OntologyTerm term : childTerms)
                        terms.put(createJsonObject(term, pruneTerms));
                    // Linked objects of the chosen type are appended after the child terms, so one
                    // level can mix terms and objects.
                    getAccessionObjectChildren(terms, parentTerm);
                }
            }
            setAjaxJsonResult(jsonData);
            return "ajaxResult";
        }
        catch (Exception ex)
        {
            return ajaxError(ex);
        }
    }

    /**
     * Runs the same AJAX logic but ignores its result string, so SUCCESS is returned even when
     * ajax failed.
     */
    public String execute()
    {
        ajax();
        return SUCCESS;
    }

    /**
     * Adds a leaf node for each object of the chosen type linked to the term: genes are listed by
     * symbol, drugs by name without those of the classification type, and any other type by name
     * from the "Db" entity for its short name. Nothing is added when no type is set.
     */
    private void getAccessionObjectChildren(JSONArray parentArray, OntologyTerm term) throws JSONException, PgkbException
    {
        if (m_type != null)
        {
            List rez;
            if (m_type == ObjectType.GENE)
            {
                rez = getHibernateSession()
                        .createQuery("select obj.accessionId, obj.symbol from DbGene obj join obj.ontologyTerms term where term.id=? order by obj.symbol")
                        .setLong(0, term.getId())
                        .list();
            }
            else if (m_type == ObjectType.DRUG)
            {
                rez = getHibernateSession()
                        .createQuery("select obj.accessionId, obj.name from DbDrug obj join obj.ontologyTerms term where obj.type != ? and term.id=? order by obj.name")
                        .setParameter(0, DrugType.CLASSIFICATION)
                        .setLong(1, term.getId())
                        .list();
            }
            else
            {
                rez = getHibernateSession()
                        .createQuery("select obj.accessionId, obj.name from Db" + m_type.getShortName() + " obj join obj.ontologyTerms term where term.id=? order by obj.name")
                        .setLong(0, term.getId())
                        .list();
            }
            for (Object obj : rez)
            {
                // Each row holds the accession ID and then the display text, in the order of the
                // select clause.
                Object[] data = (Object[])obj;
                parentArray.put(createJsonObject((String)data[0], (String)data[1]));
            }
        }
    }

    private JSONArray getNoDataTerms() throws JSONException, PgkbException
    {
        JSONArray terms = new JSONArray();
        JSONObject jTerm = new JSONObject();
        jTerm.put("content", "No Data Available");
        jTerm.put("hasChildren", false);
        terms.put(jTerm);
        return terms;
    }

    /**
     * The content joins the ontology ID and term text with ": ", and linkId carries the database
     * ID, the same value setTermId takes to expand this node.
     */
    private JSONObject createJsonObject(OntologyTerm term, Set<OntologyTerm> pruneTerms) throws JSONException, PgkbException
    {
        JSONObject jTerm = new JSONObject();
        if (term == null)
        {
            jTerm.put("content", "No Data Available");
            jTerm.put("hasChildren", false);
        }
        else
        {
            jTerm.put("content", term.getOntologyId() + ": " + term.getTerm());
            jTerm.put("linkId", term.getId());
            String accId = getAccessionObjectLink(term);
            if (accId != null)
                jTerm.put("accessionId", accId);
            Collection<OntologyTerm> childTerms = term.getChildren();
            if (!childTerms.isEmpty() && pruneTerms != null)
                childTerms = getMatches(childTerms, pruneTerms);
            // hasChildren is true when any child term survives pruning or, failing that, when an
            // object of the chosen type is linked; the count query runs only when no child term
            // remains.
            jTerm.put("hasChildren", !childTerms.isEmpty() || hasAccessionObjectChildren(term));
        }
        return jTerm;
    }

    /**
     * Only for the drug type: returns the accession ID of the classification drug linked to the
     * term, or null; with several, the first row is used and an error is logged.
     */
    private String getAccessionObjectLink(OntologyTerm term) throws PgkbException
    {
        if (m_type == ObjectType.DRUG)
        {
            List rez = getHibernateSession()
                    .createQuery("select drug.accessionId from DbDrug drug join drug.ontologyTerms term where term.id=? and drug.type=?")
                    .setLong(0, term.getId())
                    .setParameter(1, DrugType.CLASSIFICATION)
                    .list();
            if (rez.size() > 0)
            {
                if (rez.size() > 1)
                {
                    sf_logger.error("More than one drug class for " + term);
                }
                return (String)rez.get(0);
            }
        }
        return null;
    }

    /**
     * Counts linked objects instead of loading them, excluding classification drugs just as
     * getAccessionObjectChildren does, so hasChildren agrees with what that listing will show;
     * without a type it returns false.
     */
    private boolean hasAccessionObjectChildren(OntologyTerm term) throws PgkbException
    {
        if (m_type != null)
        {
            long num;
            if (m_type == ObjectType.DRUG)
            {
                num = (Long)
                getHibernateSession()
                        .createQuery("select count(obj.accessionId) from DbDrug obj join obj.ontologyTerms term where obj.type != ? and term.id=?")
                        .setParameter(0, DrugType.CLASSIFICATION)
                        .setLong(1, term.getId())
                        .uniqueResult();
            }
            else
            {
                num = (Long)
                        getHibernateSession()
                                .createQuery("select count(obj.accessionId) from Db" + m_type.getShortName() + " obj join obj.ontologyTerms term where term.id=?")
                                .setLong(0, term.getId())
                                .uniqueResult();
            }
            return num > 0L;
        }
        return false;
    }

    private JSONObject createJsonObject(String accessionId, String name) throws JSONException, PgkbException
    {
        JSONObject jTerm = new JSONObject();
        jTerm.put("content", name);
        jTerm.put("accessionId", accessionId);
        jTerm.put("hasChildren", false);
        return jTerm;
    }

    /**
     * Intersection of terms with allowed, sorted by the terms' natural order; for example,
     * children {A, B, C} with allowed {B, C, Z} give {B, C}.
     */
    private SortedSet<OntologyTerm> getMatches(Collection<OntologyTerm> terms, Collection<OntologyTerm> allowed)
    {
        SortedSet<OntologyTerm> rez = Sets.newTreeSet();
        for (OntologyTerm term : terms)
            if (allowed.contains(term))
                rez.add(term);
        return rez;
    }
}
