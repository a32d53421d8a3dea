package org.dramevel.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Approvable;
import org.dramevel.api.EvidenceAware;
import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.BasicObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.NamedBasicObject;
import org.dramevel.model.lit.Literature;
import org.dramevel.util.ReflectionUtils;
import org.dramevel.util.comparators.AccessionIdentifierComparator;

/**
 * This class contains the common methods for performing the approval of the different objects.
 * In the majority of cases you shouldn't have to touch this class.  Essentially the general
 * process for approving a given object (be it an AccessionObject or a simple basic object) is this:
 * <pre>
 *    Get the previewObject's collection property
 *    Get the live objectObjects collection property.
 *    
 *    If there are objects in the live collections
 *       Compare each of the individual objects in the preview collection with the live object
 *           If there is a matching live object and the preview object's synchVersion
 *           is different than the live objects, perform the approval of the preview object
 *       Walk the list of live objects and if they aren't found in the preview collection
 *       then delete them.
 *
 *       If the live collection isn't found then for each preview object create the object.
 *
 *       Save the objects that were approved.
 * </pre> 
 * 
 */
public class ApproveUtils {

   /** Index of the getter method for the collection */
    private final static int GET    = 0;

    /** Holds the "add" method for our individual object */
    private final static int ADD    = 1;

    /** Holds the remove method for our individual object */
    private final static int REMOVE = 2;


    /** Hide the constructor */
    private ApproveUtils() {}


    /**
     * If the object is a named basic object then there are a few additional properties that should
     * be set (e.g. name).
     *
     * @param e_context an <a href="ApprovalContext.html">ApprovalContext</a> object
     * @param previewNamedObj  the <a href="NamedBasicObject.html">NamedBasicObject</a> from the preview database
     * @param liveNamedObj  the <a href="NamedBasicObject.html">NamedBasicObject</a> from the live database
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    public static void doNamedBasicApprove(ApprovalContext e_context, NamedBasicObject previewNamedObj, NamedBasicObject liveNamedObj)
            throws PgkbException {
        ApproveUtils.doBasicApprove(e_context, previewNamedObj, liveNamedObj);
        // The name is copied after doBasicApprove has already registered the object with the
        // context.
        liveNamedObj.setName(previewNamedObj.getName());
    }
    
    /**
     * Approve the basic properties that are common to almost all objects.  At the moment that 
     * includes a synchVersion (for approvables), the cross references and the evidence.  As other
     * common properties are discovered add them to this method.
     * 
     * @param e_context an <a href="ApprovalContext.html">ApprovalContext</a> object
     * @param previewBasicObject  the <a href="BasicObject.html">BasicObject</a> from the preview database
     * @param liveBasicObj  the <a href="BasicObject.html">BasicObject</a> from the live database
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    public static void doBasicApprove(ApprovalContext e_context, BasicObject previewBasicObject, BasicObject liveBasicObj) 
    throws PgkbException {
        // Recording the preview version as the live sync version lets compareSets skip this object
        // until preview changes again.
        if (liveBasicObj instanceof Approvable) {
            ((Approvable) liveBasicObj).setSyncVersion(previewBasicObject.getVersion());
        }
        if (liveBasicObj instanceof CrossReferencesAware) {
            ApproveUtils.approveBasicObjectCollection(e_context, previewBasicObject, liveBasicObj, "crossReferences", CrossReference.class);
        }
        if (liveBasicObj instanceof EvidenceAware) {
            ApproveUtils.approveBasicObjectCollection(e_context, previewBasicObject, liveBasicObj, "evidence", CrossReference.class);
        }
        // The object is registered with the context only after its collections are approved.
        e_context.addApproved(liveBasicObj);
    }
    
    
    /**
     * <p>
     * This method is used for approving the accession objects.  The method
     * assumes that each accession object has a collection of direct properties
     * (e.g. cross Reference).  But most accession objects also have properties
     * that reference actual objects (e.g. VariantDrugAnnotations).  For those
     * properties use <a href="#approveBasicObjectCollection(org.dramevel.db.ApprovalContext,%20java.lang.Object,%20java.lang.Object,%20java.lang.String,%20java.lang.Class)">approveBasicObjectCollection(ApprovalContext, Object, Object, String, Class)</a>
     * </p>
     * <p>
     * This method is generalized so that it can handled the approval of 
     * multiple nested collections of accession / accession identifiers.
     * </p>
     * 
     * @param context  the <a href="ApprovalContext.html">ApprovalContext</a> object
     * @param previewParentObj  an individual object from the preview database
     * @param liveParentObj the individual object from the live database
     * @param propertyName  the property that is a SortedSet of <a href="AccessionIdentifier.html">AccessionIdentifier</a>s.
     * @param individualClz  the specific class of the individual object // TODO this should use generics
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    @SuppressWarnings("unchecked")
    public static void approveAccessionObjectCollection(ApprovalContext context, Object previewParentObj, Object liveParentObj,
            String propertyName, Class individualClz) throws PgkbException {
        // Go through each AccessionObject and compare it to the live one.
        Class clz = previewParentObj.getClass();
        try {
            // The methods are looked up on the preview object's class but also invoked on the live
            // object, so both must be of that class or a subclass.
            Method[] methods = lookupMethods(clz, propertyName, individualClz);
            // The flag is true only when the collected class is exactly AccessionIdentifier, which
            // makes compareSets load each identifier as a full object.
            SortedSet[] results = compareSets( (SortedSet)methods[GET].invoke(previewParentObj, (Object[])null), 
                    (SortedSet)methods[GET].invoke(liveParentObj, (Object[])null), 
                    individualClz.equals(AccessionIdentifier.class), context);
            // null means both collections were empty, so there is nothing to add or remove.
            if (results != null) {
                // Save the new ones.
                for (Object obj : results[0]) {
                    // Additions are applied before removals.
                    methods[ADD].invoke(liveParentObj, obj);
                }
                // Delete the ones not found in preview from live.
                for (Object obj : results[1]) {
                    methods[REMOVE].invoke(liveParentObj, obj);
                }
            }
        } catch (PgkbException ex) {
            // compareSets throws PgkbException directly, so it is rethrown unwrapped; only
            // reflection and other failures are wrapped below.
            throw ex;
        } catch (Exception ex) {
            throw new PgkbException("Error using reflection to get property for " + propertyName, ex);
        }
    }
    
    
    /**
     * <p>
     * This method is for approving the basic objects.  Most of those have collections
     * of other basic objects (e.g. categories, literatures).  For those collections
     * use this method.  For collections of accession objects use <a href="#approveAccessionObjectCollection(org.dramevel.db.ApprovalContext,%20java.lang.Object,%20java.lang.Object,%20java.lang.String,%20java.lang.Class)">approveAccessionObjectCollection(ApprovalContext, Object, Object, String, Class)</a>
     * instead.
     * </p>
     * 
     * @param context  the <a href="ApprovalContext.html">ApprovalContext</a> object
     * @param previewParentObj  an individual object from the preview database
     * @param liveParentObj the individual object from the live database
     * @param getPropertyName  the name of the collection property
     * @param apiClz  the class of the individual objects in the collection
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    public static void approveBasicObjectCollection(ApprovalContext context, Object previewParentObj, Object liveParentObj,
            String getPropertyName, Class apiClz) throws PgkbException {
        // Delegates with no save or flush between the removal and add phases.
        approveBasicObjectCollection(context, previewParentObj, liveParentObj, getPropertyName, apiClz, false);
    }
    
    /**
     * Overload whose save flag triggers a save and flush after the removals.
     */
    @SuppressWarnings("unchecked")
    public static void approveBasicObjectCollection(ApprovalContext context, Object previewParentObj, Object liveParentObj,
            String propertyName, Class apiClz, boolean save) throws PgkbException {
        Class clz = previewParentObj.getClass();
        try {
            Method[] methods = lookupMethods(clz, propertyName, apiClz);
            Collection<BasicObject> previewCol = (Collection<BasicObject>)methods[GET].invoke(previewParentObj, (Object[])null);
            Collection<BasicObject> liveCol = (Collection<BasicObject>)methods[GET].invoke(liveParentObj, (Object[])null);
            // Skip entirely when both sides are null or empty.
            if ( (previewCol != null && !previewCol.isEmpty()) || (liveCol != null && !liveCol.isEmpty())) {
                // Remove all of the ones in the live object
                if (liveCol != null && !liveCol.isEmpty()) {
                    // The live collection is always emptied and then rebuilt from preview, so
                    // membership is replaced rather than merged.
                    Collection<BasicObject> tempCollection;
                    // Walk a copy of the live collection, since objects are
                    // removed from it while iterating
                    if (liveCol instanceof SortedSet) {
                        // Iterate a copy, because the remove method changes the live collection
                        // during the loop. This TreeSet copy uses natural ordering, so its
                        // elements must be Comparable.
                        tempCollection = new TreeSet<>(liveCol);
                    } else if (liveCol instanceof Set) {
                        tempCollection = Sets.newHashSet(liveCol);
                    } else if (liveCol instanceof List) {
                        tempCollection = Lists.newArrayList(liveCol);
                    } else {
                        // Collection types other than SortedSet, Set or List are rejected.
                        throw new PgkbException("Unknown collection type: " + liveCol.getClass().getName());
                    }
                    for (Object liveObj : tempCollection) {
                        methods[REMOVE].invoke(liveParentObj, liveObj);
                    }
                    // With save set, pending new objects are saved and the removals flushed to the
                    // live database before any preview object is added back.
                    if (save) {
                        context.saveNewObjects();
                        context.getLiveHibernateSession().flush();
                    }
                }
                if (previewCol != null && !previewCol.isEmpty()) {
                    for (Object previewObj : previewCol) {
                        // Order matters here: the first matching type decides how the live
                        // counterpart is obtained.
                        if (previewObj instanceof ApprovableBasicObject) {
                            methods[ADD].invoke(liveParentObj, ((ApprovableBasicObject)previewObj).approve(context));
                        } else if (previewObj instanceof Approvable) {
                            methods[ADD].invoke(liveParentObj, ((Approvable)previewObj).approve(context));
                        } else if (previewObj instanceof BasicObject) {
                            methods[ADD].invoke(liveParentObj, context.getLiveBasicObject( (BasicObject)previewObj));
                        } else if (previewObj instanceof Literature) {
                            // Literature is loaded from the live session by the preview object's
                            // id.
                            methods[ADD].invoke(liveParentObj, 
                                    context.getLiveHibernateSession().get(Literature.class, Long.valueOf(((Literature)previewObj).getId())));
                        } else {
                            // This is caught below and rethrown wrapped in a PgkbException.
                            throw new UnsupportedOperationException("Don't know how to approve " + previewObj);
                        }
                    }
                }
            }
        } catch (PgkbException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PgkbException("Error using reflection to get properties", ex);
        }
    }
    
    
    
    /**
     * This approves the ontology terms collection.
     * 
     * @param context  the <a href="ApprovalContext.html">ApprovalContext</a> object
     * @param previewParentObj  an individual object from the preview database
     * @param liveParentObj the individual object from the live database
     * @param propertyName  the property that is the Collecton of <a href="OntologyTerm.html">OntologyTerm</a>s.
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    public static void approveOntologyTermCollection(ApprovalContext context, Object previewParentObj, Object liveParentObj,
            String propertyName) throws PgkbException {
        // Look up the methods on the class registered for the live object's type.
        Class clz;
        // For an accession object the methods come from the class the context registers for its
        // object type, not from its runtime class. The preview object must have the same methods.
        if (liveParentObj instanceof AccessionObject) {
            clz = context.lookupClass(((AccessionObject)liveParentObj).getObjectType());
        } else {
            clz = liveParentObj.getClass();
        }
        try {
            Method[] methods = lookupMethods(clz, propertyName, OntologyTerm.class);
            Collection<OntologyTerm> previewCol = (Collection)methods[GET].invoke(previewParentObj, (Object[])null);
            Collection<OntologyTerm> liveCol = (Collection)methods[GET].invoke(liveParentObj, (Object[])null);
            boolean gotPreviewTerms = previewCol != null && !previewCol.isEmpty();
            boolean gotLiveTerms = liveCol != null && !liveCol.isEmpty();
            if (! gotPreviewTerms && ! gotLiveTerms) {
                // If neither has any ontology terms then skip this step.
                return;
            }
            if (! gotPreviewTerms ) {
                // There are no terms in the preview database so remove them all.
                for (OntologyTerm liveOntTerm : Lists.newArrayList(liveCol)) {
                    // Each term is mapped to its live instance before removal, so the remove
                    // method receives what getLiveBasicObject returns.
                    OntologyTerm liveTerm = context.getLiveBasicObject(liveOntTerm);
                    methods[REMOVE].invoke(liveParentObj, liveTerm);
                }
            } else if (! gotLiveTerms) {
                // The live DB does not have terms.  Add all the the preview terms
                for (OntologyTerm previewOntTerm : previewCol) {
                    OntologyTerm liveTerm = context.getLiveBasicObject(previewOntTerm);
                    methods[ADD].invoke(liveParentObj, liveTerm);
                }
            } else {
                // Remove all the terms on live
                for (OntologyTerm liveOntTerm : Lists.newArrayList(liveCol)) {
                    // Both sides have terms: live is cleared and then every preview term is added,
                    // so the result matches preview.
                    OntologyTerm liveTerm = context.getLiveBasicObject(liveOntTerm);
                    methods[REMOVE].invoke(liveParentObj, liveTerm);
                }
                // Add all of the terms held in the preview database.
                for (OntologyTerm previewOntTerm : previewCol) {
                    OntologyTerm liveTerm = context.getLiveBasicObject(previewOntTerm);
                    methods[ADD].invoke(liveParentObj, liveTerm);
                }
            }
        } catch (Exception ex) {
            // Every exception here, including a PgkbException, is wrapped.
            throw new PgkbException("Error using reflection to get properties", ex);
        }
    }
    
    
    /**
     * This method looks up the methods using reflection.  The methods can have begin
     * with <code>add</code>, <code>remove</code> and <code>get</code> but it won't work
     * with the setter methods (e.g. <code>set</code>).
     * 
     * <p>
     * The first method will be the getter position.  It takes the following
     * form:
     * 
     * <code>public Set&lt;OntologyTerm&gt; getFields() {}</code><br/>
     * </p>
     * The second method will be the adder method.  For a plural field there can be either
     * <br/>
     * <code>public void addField(OntologyTerm term)</code><br/>
     * or 
     * <code>public void addFields(OntologyTerm term)</code>
     *
     * @param parentClz  the class that contains the field.
     * @param propertyName  the name of the property.
     * @param collectedClz  the class that is collected
     * @return Method[]
     * @throws NoSuchMethodException  if a method can not be found for the class.
     */
    private static Method[] lookupMethods(Class parentClz, String propertyName, Class collectedClz) throws NoSuchMethodException {
        Method[] methods = new Method[3];
        String pluralPropertyName = StringUtils.capitalize(propertyName);
        // The getter must take no arguments and be named "get" plus the capitalized property name;
        // for example, "crossReferences" gives getCrossReferences.
        methods[GET] = parentClz.getMethod("get" + pluralPropertyName, (Class[])null);
        String singularPropertyName = StringUtils.capitalize(ReflectionUtils.getSingularName(propertyName));
        // If either singular method is missing, both add and remove fall back to the plural names.
        // A NoSuchMethodException from the fallback propagates.
        try {
            // getMethod matches parameter types exactly, so add and remove must be declared with
            // collectedClz itself, not a subtype or supertype.
            methods[ADD] = parentClz.getMethod("add" + singularPropertyName, collectedClz);
            methods[REMOVE] = parentClz.getMethod("remove" + singularPropertyName, collectedClz);
        } catch (NoSuchMethodException ex) {
            // Try again with the plural form.
            methods[ADD] = parentClz.getMethod("add" + pluralPropertyName, collectedClz);
            methods[REMOVE] = parentClz.getMethod("remove" + pluralPropertyName, collectedClz);
        }
        return methods;
    }
    
    
    /**
     * Compare the sets and returns the objects that need to be approved in the live 
     * database and the ones that need to be deleted from the live database.  This method
     * returns SortedSets with the first being the "approve" objects and the second being
     * the "delete" ones.
     *
     * @param previewAccObjs  a SortedSet of preview objects that need to be approved into the live database.
     * @param liveAccObjs  a SortedSet of live objects
     * @param verifyTheseAsDistinctObjects  if true the sets hold AccessionIdentifiers that are first loaded as objects.
     * @param context  an ApprovalContext that we use to getting the live objects.
     * @return SortedSet[]  the objects to approve and the objects to delete, or null if both sets are empty.
     * @throws PgkbException  if there are any errors loading / saving the objects.
     */
    @SuppressWarnings("unchecked")
    private static SortedSet[] compareSets(SortedSet<AccessionIdentifier> previewAccObjs, SortedSet<AccessionIdentifier> liveAccObjs, 
            boolean verifyTheseAsDistinctObjects,
            ApprovalContext context) throws PgkbException {
        // Take the live objects and walk through them one at a time
        // then walk through the preview objects one at a time and
        // compare the two.  If the iteration with the live objects
        // there are some that are left over then those are for sure 
        // ones that need to be deleted.
        SortedSet[] results = new SortedSet[2];
        // We will need to access the objects via their identifier so use a treeset
        SortedSet<AccessionIdentifier> approvedObjs = Sets.newTreeSet();
        // results[0] holds objects to add to live and results[1] objects to remove; both start
        // empty.
        results[0] = approvedObjs;
        // We're going to return this one as well
        SortedSet<AccessionIdentifier> deletedObjs = Sets.newTreeSet();
        results[1] = deletedObjs;
        // null is returned only when both inputs are null or empty, and callers must check for it.
        if ( (previewAccObjs != null && !previewAccObjs.isEmpty()) || (liveAccObjs != null && !liveAccObjs.isEmpty())) {
            // Gotta compare
            if (previewAccObjs == null || previewAccObjs.isEmpty()) {
                // Nothing in preview to save.
                deletedObjs.addAll(liveAccObjs);
            } else { // Looks like there are objects in the preview that may be getting saved to live.
                // For AccessionIdentifier sets, each identifier is replaced by its full object
                // loaded from the matching database. One that cannot be loaded aborts the approval
                // with a PgkbException.
                if (verifyTheseAsDistinctObjects) {
                    SortedSet<AccessionIdentifier> tempAccObjSet = Sets.newTreeSet();
                    for (AccessionIdentifier accId : previewAccObjs) {
                        AccessionObject accObj = (AccessionObject) context.loadFromPreview(accId.getObjectType(), accId.getAccessionId());
                        if (accObj == null) {
                            throw new PgkbException("Could not load " + accId.getObjectType() + "/" + accId.getAccessionId() + " from preview");
                        }
                        tempAccObjSet.add(accObj);
                    }
                    // Swap in the objects that we loaded from the preview DB.
                    previewAccObjs = tempAccObjSet;
                    if (liveAccObjs != null && !liveAccObjs.isEmpty()) {
                        // There are some.
                        tempAccObjSet = Sets.newTreeSet();
                        for (AccessionIdentifier accId : liveAccObjs) {
                            AccessionObject accObj = (AccessionObject)context.loadFromLive(accId.getObjectType(), accId.getAccessionId());
                            if (accObj == null) {
                                throw new PgkbException("Could not load " + accId.getObjectType() + "/" + accId.getAccessionId() + " from live");
                            }
                            tempAccObjSet.add(accObj);
                        }
                        // Swap in the objects that we loaded from the live DB.
                        liveAccObjs = tempAccObjSet;
                    }
                }
                // If there is no matching objects in the live database then we know there is nothing to update / delete.
                if (liveAccObjs == null || liveAccObjs.isEmpty()) {
                    for (AccessionIdentifier obj : previewAccObjs) {
                        AccessionObject approvedObj = ((DbAccessionObject)obj).approve(context);
                        if (approvedObj != null) {
                            approvedObjs.add(approvedObj);
                        }
                        
                    }
                    return results;
                }
                // Both sides are re-sorted with AccessionIdentifierComparator so the walk below
                // compares them by one ordering. The casts require every element to be a
                // DbAccessionObject.
                SortedSet<DbAccessionObject> sortedPreviewAccObjs = Sets.newTreeSet(AccessionIdentifierComparator.getComparator());
                for (AccessionIdentifier previewAccObj : previewAccObjs) {
                    sortedPreviewAccObjs.add((DbAccessionObject)previewAccObj);
                }
                SortedSet<DbAccessionObject> sortedLiveAccObjs = Sets.newTreeSet(AccessionIdentifierComparator.getComparator());
                for (AccessionIdentifier liveAccObj : liveAccObjs) {
                    sortedLiveAccObjs.add((DbAccessionObject) liveAccObj);
                }

                // So, there are objects in both sorted sets.  We'll use iterators
                // to walk each of these in order then comparing the two to see what we 
                // get.
                Iterator<DbAccessionObject> liveIt = sortedLiveAccObjs.iterator();
                // Both sets are non-empty at this point, so the first next() on each iterator
                // cannot fail.
                DbAccessionObject liveObjAccObj = liveIt.next();
                Iterator<DbAccessionObject> previewIt = sortedPreviewAccObjs.iterator();
                DbAccessionObject previewAccObj = previewIt.next();
                // Merge walk over two sets sorted by the same comparator. A preview key below the
                // live key is new: approve it and keep the live one. Equal keys are the same
                // object. A preview key above the live key means the live object has no preview
                // match: delete it and keep the preview one. For example, with preview {A} and
                // live {B}, A is approved, then preview runs out and B is deleted.
                do {
                    // Define these so we don't update the local variables if I don't want to get
                    // the next value
                    boolean getNextLiveObject = true;
                    boolean getNextPreviewObject = true;
                    AccessionObject approvedObj;
                    // Compare the live Objects with the preview object.
                    int comparison = AccessionIdentifierComparator.getComparator().compare(previewAccObj, liveObjAccObj);
                    if (comparison == 0) {
                        // They are the same so just check the version and see if that is different.
                        if (liveObjAccObj.getSyncVersion() != previewAccObj.getVersion()) {
                            // The object changed so make all the changes to the live object.
                            approvedObj = previewAccObj.approve(context);
                        } else {
                            approvedObj = liveObjAccObj;
                        }
                    } else if (comparison < 0) {
                        // The preview object is less than the live one.  
                        // So it is an new object to this one so save this one
                        // but don't grab the next value.
                        approvedObj = previewAccObj.approve(context);
                        // Keep the same live object so it is compared against the next preview
                        // object.
                        getNextLiveObject = false;
                    } else {
                        // The preview object is greater than the live one.  That can only
                        // mean that the live object has no preview match, so keep this preview object.
                        approvedObj = null;
                        // Keep the same preview object so it is compared against the next live
                        // object.
                        getNextPreviewObject = false;
                        
                    }
                    // Only a live object passed over by a larger preview key is deleted. A null
                    // returned by approve() for a new or changed preview object is simply dropped.
                    if (approvedObj != null) {
                        approvedObjs.add(approvedObj);
                    } else if (comparison > 0) {
                        // Don't have an approved object but we found a live Object that was not
                        // approved then it needs to be deleted in the live database.
                        deletedObjs.add(liveObjAccObj);
                    }
                    if (getNextLiveObject) {
                        // Get the next live object
                        if (liveIt.hasNext()) {
                            liveObjAccObj = liveIt.next();
                        } else if (previewAccObj != null) {
                            // Live is exhausted, so every remaining unmatched preview object is
                            // new to live.
                            if (comparison == 0) {
                                if (!previewIt.hasNext()) {
                                    return results;
                                }
                                previewAccObj = previewIt.next();
                            }
                            do {
                                // We've run out of live objects but there are still
                                // pre-approved objects.  Any of those are new objects.
                                AccessionObject newObj = previewAccObj.approve(context);
                                if (newObj != null) {
                                    approvedObjs.add(newObj);
                                }
                                if (previewIt.hasNext()) {
                                    previewAccObj = previewIt.next();
                                } else {
                                    previewAccObj = null;
                                }
                            } while (previewAccObj != null);
                            // We're done so just return;
                            return results;
                        }
                    }
                    if (getNextPreviewObject) {
                        if (previewIt.hasNext()) {
                            previewAccObj = previewIt.next();
                        } else if (liveObjAccObj != null) {
                            // Preview is exhausted, so the current live object and everything
                            // after it are deleted.
                            do {
                                // Don't have any more preview objects.  All of the live Objects 
                                // left all need to be deleted.
                                deletedObjs.add(liveObjAccObj);
                                if (liveIt.hasNext()) {
                                    liveObjAccObj = liveIt.next();
                                } else {
                                    liveObjAccObj = null;
                                }
                            } while (liveObjAccObj != null);
                            // We're done so just return;
                            return results;
                        }
                    }
                } while (liveObjAccObj != null || previewAccObj != null);
            }
            return results;
        }
        // If we reach here then we can safely say that there is nothing to save at all.
        return null;
    }
        
    
    /**
     * Approves a single accession object in a fresh context holding only that object, then saves
     * whatever the approval produced.
     */
    public static void approveAccessionObject(Session liveSession, Session previewSession, AccessionObject accessionObject) 
            throws PgkbException {
        // Create a new ApprovalContext holding only the accessionObject then approve it.
        Set<AccessionObject> accessionObjects = Sets.newHashSet();
        accessionObjects.add(accessionObject);
        ApprovalContext context = new ApprovalContext(liveSession, previewSession, accessionObjects);
        ((DbAccessionObject)accessionObject).approve(context);
        // Let the context handle saving it.
        context.saveNewObjects();
    }
}
