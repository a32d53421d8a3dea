/*
 * Holds the state of one approval pass that copies objects from a preview Hibernate session to a
 * live one. The getApproved methods load an object's live copy and, when it is missing or its
 * version differs, call the preview object's approve with this context; addApproved caches
 * approved objects by accession ID or by class and ID and queues those never persisted (negative
 * version). The getLive methods consult those caches before the live session, and saveNewObjects
 * must be called afterwards to insert the queued objects into the live session.
 */
package org.dramevel.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Approvable;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.BasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.submission.UnapprovedDependencyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance accumulates caches over a pass; its maps and list are unsynchronised collections
 * that only grow, except the new-object queue, which saveNewObjects empties.
 */
public class ApprovalContext
{
    private static final Logger sf_logger = LoggerFactory.getLogger(ApprovalContext.class);
    private Session m_previewHibernateSession;
    private Session m_liveHibernateSession;

    /**
     * A simple set of accession IDs that are approvable
     */
    private Set<String> m_approvable = Sets.newHashSet();

    /**
     * This map contains the Accession objects that are approved. It functions as a cache,
     * to prevent each object being approved more that once.
     */
    private Map<String, AccessionObject> m_approved = Maps.newHashMap();

    /**
     * Approved non-accession objects are keyed first by runtime class and then by ID, since
     * numeric IDs are unique only within a type; because getClass() is used, a subclass or proxy
     * class gets its own inner map.
     */
    private Map<Class, Map<Long, BasicObject>> m_approvedBasicObjects = Maps.newHashMap();

    /**
     * Objects queued by addApproved whose version is negative, meaning not yet persisted
     * (AbstractAccessionIdentifier starts versions at -1); saveNewObjects saves them in insertion
     * order.
     */
    private List<Object> m_newObjects = Lists.newArrayList();

    /**
     * Both sessions are required and rejected with NullPointerException, the live one checked
     * first; a null approvable set is allowed and leaves the set empty, so isApprovable for
     * accession objects then returns false for every object.
     */
    public ApprovalContext(Session liveSession, Session previewSession, Set<? extends AccessionIdentifier> approvable)
    {
        if (liveSession == null)
        {
            throw new NullPointerException("liveSession is null");
        }
        m_liveHibernateSession = liveSession;
        if (previewSession == null)
        {
            throw new NullPointerException("previewSession is null");
        }
        m_previewHibernateSession = previewSession;
        if (approvable != null)
        {
            for (AccessionIdentifier accId : approvable)
            {
                // Only ID strings are kept, so membership compares accession IDs rather than
                // object identity.
                m_approvable.add(accId.getAccessionId());
            }
        }
    }

    /**
     * A utility method for determining if a given object is approvable, as indicated by its presence in the approvable set.
     *
     * @param accObj the object to be looked up in the approvable set
     * @return a flag indicating whether <tt>accObj</tt> is in the approvable set and not yet approved
     */
    public boolean isApprovable(AccessionObject accObj)
    {
        // Example: with approvable set {PA123} and nothing approved, an object with ID PA123 gives
        // true; after addApproved on it, false.
        return m_approvable.contains(accObj.getAccessionId()) && !m_approved.keySet().contains(accObj.getAccessionId());
    }

    /**
     * There is no approvable set for basic objects, so every object gives true until addApproved
     * has cached its class and ID.
     */
    public boolean isApprovable(BasicObject obj)
    {
        Map<Long, BasicObject> typeMap = m_approvedBasicObjects.get(obj.getClass());

        return (typeMap == null || !typeMap.containsKey(obj.getId()));
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Methods for obtaining the live counterparts of preview objects.
    /////////////////////////////////////////////////////////////////////////////
    public <T extends AccessionIdentifier> T getLiveObject(T accId)
            throws PgkbException
    {
        // Delegates with createIfNotExist false, so a missing live object ends in an exception
        // from buildAccObjectLoadError rather than a null return.
        return getLiveObject(accId, false);
    }

    @SuppressWarnings("unchecked")
    public <T extends AccessionIdentifier> T getLiveObject(T accId, boolean createIfNotExist)
            throws PgkbException
    {
        // The approved cache comes first so an object approved earlier in this pass, possibly not
        // yet saved, is returned instead of a separate copy from the live session.
        T accObj = (T) m_approved.get(accId.getAccessionId());
        if (accObj == null)
        {
            accObj = (T) m_liveHibernateSession.get(accId.getObjectType().getImplementingClass(), accId.getAccessionId());

            if (accObj == null && !createIfNotExist)
            {
                // When the object is absent and creation is not allowed, the preview schema is
                // searched for submissions declaring this accession ID; buildAccObjectLoadError
                // always throws, so this path never returns.
                Query query = m_previewHibernateSession.createQuery("select sub from DbAccessionObject accObj join accObj.submissionRecords sub where accObj.accessionId = ?");
                query.setString(0, accId.getAccessionId());
                buildAccObjectLoadError(accId, query.list());
            }
        }

        // A created instance has only its accession ID set, and this method neither caches nor
        // saves it.
        if (accObj == null && createIfNotExist)
        {
            try
            {
                accObj = (T) accId.getObjectType().getImplementingClass().newInstance();
                accObj.setAccessionId(accId.getAccessionId());
            }
            catch (Exception ex)
            {
                throw new PgkbException("Error creating new instance", ex);
            }
        }

        return accObj;
    }

    /**
     * Chooses the error for a missing live object: an approved submission means the load should
     * have worked, otherwise unapproved submissions are listed, and with no submissions at all a
     * generic error is thrown.
     */
    private void buildAccObjectLoadError(AccessionIdentifier accId, List subs) throws PgkbException
    {
        List<String> notApprovedSubmissionIds = Lists.newArrayList();

        for (Object s : subs)
        {
            Submission sub = (Submission) s;

            // The first approved submission found aborts at once, before later submissions are
            // examined.
            if (sub.getStatus() == SubmissionStatus.APPROVED)
            {
                throw new PgkbException("Should have been able to load if associated with approved submission " + sub.getSubmissionId());
            }

            notApprovedSubmissionIds.add(sub.getSubmissionId());
        }

        if (!notApprovedSubmissionIds.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for (String id : notApprovedSubmissionIds)
            {
                if (builder.length() > 0)
                {
                    builder.append(", ");
                }
                builder.append(id);
            }

            // Inserting at position 0 in reverse order yields, for example, "<display name> PA123
            // was declared in the following unapproved submission(s) which must be approved first:
            // S1, S2".
            builder.insert(0, " was declared in the following unapproved submission(s) which must be approved first: ")
                    .insert(0, accId.getAccessionId())
                    .insert(0, " ").insert(0, accId.getObjectType().getDisplayName());

            // A distinct exception type marks an object that exists only through unapproved
            // submissions.
            throw new UnapprovedDependencyException(builder.toString());
        }

        throw new PgkbException("Could not find object " + accId.getObjectType() + "/" + accId.getAccessionId() + " in live schema. (FYI: it's not associated with any submission, but this is not necessarily a problem)");
    }


    //// methods dealing with Objects
    public <T extends BasicObject> T getLiveBasicObject(T previewObject) throws PgkbException
    {
        // Passing no implementing class means a missing live object raises
        // ResourceNotFoundException instead of being created.
        return getLiveBasicObject(previewObject, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends BasicObject> T getLiveBasicObject(BasicObject previewObject, @Nullable Class implClz) throws PgkbException
    {
        T basicObj = null;
        // The cache and the live lookup key on the preview object's runtime class and ID; implClz
        // matters only when both find nothing.
        Map<Long, BasicObject> typeMap = m_approvedBasicObjects.get(previewObject.getClass());

        if (typeMap != null)
        {
            basicObj = (T) typeMap.get(previewObject.getId());
        }

        if (basicObj == null)
        {
            basicObj = (T) m_liveHibernateSession.get(previewObject.getClass(), previewObject.getId());

            if (basicObj == null)
            {
                if (implClz == null)
                {
                    throw new ResourceNotFoundException("Cannot find "+previewObject.getClass().getSimpleName()+":"+previewObject.getId()+" on live");
                }

                // The new object is not cached here, so until addApproved is called a second call
                // would create another instance.
                basicObj = (T) createNewBasicObject(previewObject, implClz);
            }
        }

        return basicObj;
    }

    private BasicObject createNewBasicObject(BasicObject previewObject, Class implClz) throws PgkbException
    {
        try
        {
            BasicObject basicObj = (BasicObject) implClz.newInstance();
            // Only the ID is copied; every other field keeps the new instance's defaults.
            basicObj.setId(previewObject.getId());

            return basicObj;
        }
        catch (Exception ex)
        {
            throw new PgkbException("Error creating new instance of " + implClz.getName(), ex);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Methods for approving preview objects and returning their live counterparts.
    ///////////////////////////////////////////////////////////////////////////////
    public DbAccessionObject getApprovedAccessionObject(AccessionIdentifier previewAccObj) throws PgkbException
    {
        // Returns null for a null argument; otherwise returns the live object, approved first if
        // it is missing or out of date.
        DbAccessionObject accObj = null;

        // This live lookup skips the m_approved cache, so the decision rests only on what the live
        // session returns.
        if (previewAccObj != null)
        {
            boolean doApprove = false;

            // get from the DB
            accObj = (DbAccessionObject) loadFromLive(previewAccObj.getObjectType(), previewAccObj.getAccessionId());

            // if not exists or sync versions don't match, need to approve
            if (accObj == null || accObj.getSyncVersion() != previewAccObj.getSyncVersion())
            {
                // Example: a live syncVersion of 3 against a preview syncVersion of 4 sets this
                // flag; equal values return the live copy as loaded.
                doApprove = true;
            }

            if (doApprove)
            {
                // load it from the preview schema
                if (previewAccObj instanceof AccessionObject)
                {
                    // A preview argument that is already an AccessionObject is approved directly;
                    // a bare identifier is first loaded from the preview session.
                    accObj = (DbAccessionObject) previewAccObj;
                }
                else
                {
                    accObj = (DbAccessionObject) loadFromPreview(previewAccObj.getObjectType(), previewAccObj.getAccessionId());
                }

                // approve it
                try
                {
                    // Any exception from approve, checked or unchecked, is wrapped in
                    // PgkbException naming the object's type and accession ID.
                    accObj = (DbAccessionObject) accObj.approve(this);
                }
                catch (Exception ex)
                {
                    throw new PgkbException("Error approving AccId " + accObj.getObjectType() + ":" + accObj.getAccessionId(), ex);
                }
            }
        }


        return accObj;
    }

    @SuppressWarnings("unchecked")
    public <T extends BasicObject> T getApprovedBasicObject(BasicObject previewBasicObject, Class<T> implClz) throws PgkbException
    {
        T basicObj = null;

        if (previewBasicObject != null)
        {
            // The live lookup uses implClz and the preview object's ID, and does not consult the
            // cache of approved basic objects.
            basicObj = (T) loadFromLive(implClz, previewBasicObject.getId());

            // Approval runs when the live row is missing, whenever the live object implements
            // ApprovableBasicObject, or when it implements Approvable and its sync version differs
            // from the preview object's version, for example 2 against 5.
            if (basicObj == null ||                                               // not on live yet
                    basicObj instanceof ApprovableBasicObject ||                  // approvable by definition
                    (basicObj instanceof Approvable &&                            // implements approvable
                            ((Approvable) basicObj).getSyncVersion() != previewBasicObject.getVersion()))  // and sync versions differ
            {
                // ApprovableBasicObject takes precedence; otherwise the preview object is cast to
                // Approvable.
                if (previewBasicObject instanceof ApprovableBasicObject)
                {
                    basicObj = (T) ((ApprovableBasicObject) previewBasicObject).approve(this);
                }
                else
                {
                    basicObj = (T) ((Approvable) previewBasicObject).approve(this);
                }
            }
        }


        return basicObj;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Methods to add approved Accession Objects and Basic Objects
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Utility method for adding an Accession Object to the
     * list of approved Accession Objects, represented as a mapping from accession ID
     * to the corresponding Accession Object itself.
     * @param approved approved Accession Object to be added to the list.
     */
    public void addApproved(AccessionObject approved)
    {
        // A later call with the same accession ID replaces the cached object, and from then on
        // isApprovable returns false for that ID.
        m_approved.put(approved.getAccessionId(), approved);
        // The contains check keeps an object approved twice from being queued twice, relying on
        // its equals.
        if (approved.getVersion() < 0 && !m_newObjects.contains(approved))
        {
            m_newObjects.add(approved);
        }

        // The level check avoids building the message string when debug logging is off.
        if (sf_logger.isDebugEnabled())
        {
            sf_logger.debug("Accession object " + approved.getAccessionId() + " added to the approved map.");
        }
    }

    public void addApproved(BasicObject obj)
    {
        // Each runtime class gets its inner map on first use.
        Map<Long, BasicObject> typeMap = m_approvedBasicObjects.get(obj.getClass());

        if (typeMap == null)
        {
            typeMap = Maps.newHashMap();
            m_approvedBasicObjects.put(obj.getClass(), typeMap);
        }

        typeMap.put(obj.getId(), obj);

        // Unlike the accession overload, only Approvable objects are queued; other basic objects
        // are cached but never saved by saveNewObjects.
        if (obj instanceof Approvable && obj.getVersion() < 0 && !m_newObjects.contains(obj))
        {
            m_newObjects.add(obj);
        }
    }

    public void saveNewObjects() throws PgkbException
    {
        // Each queued object is inserted with save; clearing the list afterwards keeps a second
        // call from inserting them again.
        for (Object obj : m_newObjects)
        {
            m_liveHibernateSession.save(obj);  // use save() instead of saveOrUpdate() b/c new
        }

        m_newObjects.clear();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Miscellaneous methods.
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a String describing the caches managed by this object.
     *
     * @return a String describing the caches managed by this object.
     */
    @Override
    public String toString()
    {
        // Reports only the approvable and approved accession counts; the basic-object caches and
        // the new-object queue are left out.
        StringWriter strWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(strWriter);
        printWriter.print("# approvable objects: ");
        printWriter.println(m_approvable.size());
        printWriter.print("# of approved objects: ");
        printWriter.println(m_approved.size());
        printWriter.close();
        return strWriter.toString();
    }

    public Session getPreviewHibernateSession()
    {
        return m_previewHibernateSession;
    }

    public Session getLiveHibernateSession()
    {
        return m_liveHibernateSession;
    }

    /**
     * These loaders go straight to a session and ignore everything recorded by addApproved.
     */
    public Object loadFromLive(ObjectType type, Serializable id) throws PgkbException
    {
        return getLiveHibernateSession().get(type.getImplementingClass(), id);
    }

    /**
     * The class-based overload serves getApprovedBasicObject, where the caller supplies the entity
     * class directly.
     */
    private Object loadFromLive(Class clz, Serializable id) throws PgkbException
    {
        return getLiveHibernateSession().get(clz, id);
    }

    public Object loadFromPreview(ObjectType type, Serializable id) throws PgkbException
    {
        return getPreviewHibernateSession().get(type.getImplementingClass(), id);
    }

    /**
     * Gives callers the same ObjectType-to-class resolution that the loaders use.
     */
    public Class lookupClass(ObjectType type)
    {
        return type.getImplementingClass();
    }
}
