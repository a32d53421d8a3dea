/*
 * Shows the records attached to a submission, choosing from the submission type which records to
 * load and which result to return. execute sets a title from a message key and an edit flag from
 * the user and the submission's projects, then fills the data collection. Most types load rows of
 * accession id, name and object type through getSubmissionData, optionally limited to one object
 * type, and return SUCCESS. Variant-phenotype and attachment submissions load whole objects and
 * return the type's short name as the result. lookupGenes separately gathers the genes at each
 * position of a variant phenotype.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Query;
import org.dramevel.api.PositionDetail;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.util.SequenceUtils;
import org.dramevel.util.UserUtils;

public class ViewSubmissionDataAction extends AbstractViewAction<Submission> implements Parameterizable {
    private String m_title;
    private Collection m_data;
    private boolean m_hasEditPrivilege;



    public String getTitle() {
        return m_title;
    }

    public Collection getData() {
        return m_data;
    }

    public boolean isHasEditPrivilege() {
        return m_hasEditPrivilege;
    }



    /**
     * Adds the gene identifiers found at each position detail's position into one hash set, so a
     * gene at several positions appears once; any exception is logged and the genes found so far
     * are returned, which may be an empty set.
     */
    public Set<AccessionIdentifier> lookupGenes(VariantPhenotype vp) {
        Set<AccessionIdentifier> genes = Sets.newHashSet();
        try {
            for (PositionDetail pd : vp.getPositionDetails()) {
                GoldenPathPosition pos = pd.getPosition();
                genes.addAll(SequenceUtils.getGenesAtPosition(getHibernateSession(), pos));
            }
        } catch (Exception ex) {
            logError("Error looking up genes for variant phenotype", ex, true);
        }
        return genes;
    }

    public String execute() {
        try {
            final Submission submission = getObject();


            // The message key is "title." followed by the type's short name, so a type with short
            // name "x" reads title.x.
            m_title = getText("title." + submission.getType().getShortName());
            // The flag is exposed to the view through isHasEditPrivilege and depends on both the
            // current user and every project of the submission passed in.
            m_hasEditPrivilege = UserUtils.hasEditPrivilege(getUser(), submission.getProjects());

            switch (submission.getType()) {
                case PHENOTYPE :
                    m_data = getSubmissionData(ObjectType.DATASET);
                    return SUCCESS;
                case LITERATURE_ANNOTATION :
                    m_data = getSubmissionData(ObjectType.LITERATURE_ANNOTATION);
                    return SUCCESS;
                case MISCELLANEOUS :
                    // Miscellaneous and new-sample-subject submissions pass null so every attached
                    // object is listed whatever its type; phenotype and dataset submissions both
                    // list only DATASET objects.
                    m_data = getSubmissionData(null);
                    return SUCCESS;
                case NEW_SAMPLE_SUBJECT :
                    m_data = getSubmissionData(null);
                    return SUCCESS;
                case DATASET :
                    m_data = getSubmissionData(ObjectType.DATASET);
                    return SUCCESS;
                case PATHWAY :
                    m_data = getSubmissionData(ObjectType.PATHWAY);
                    return SUCCESS;
                case VARIANT_PHENOTYPE:
                    // Wrapping the query result in a TreeSet orders the variant phenotypes by
                    // their natural order and collapses entries that compare equal; the same set
                    // is also exposed as the variantPhenotypes request attribute.
                    m_data = new TreeSet(getHibernateSession().
                                                          createQuery("select vp from DbVariantPhenotype vp join vp.submissionRecords sub " +
                                                                      "where sub.submissionId = ?").
                                                          setString(0, submission.getSubmissionId()).list());
                    setRequestAttribute("variantPhenotypes", m_data);
                    // Returning the short name instead of SUCCESS selects a result specific to
                    // this submission type; the attachment case below does the same.
                    return SubmissionType.VARIANT_PHENOTYPE.getShortName();
                case ATTACHMENT:
                    m_data = getHibernateSession().
                                                          createQuery("select accObj from DbAccessionObject accObj "+
                                                                      "join accObj.submissionRecords sub " +
                                                                      "where sub.submissionId = ?").
                                                          setString(0, submission.getSubmissionId()).list();
                    return SubmissionType.ATTACHMENT.getShortName();
                // Any other type records an err.unsupported message carrying the type's display
                // name, then leaves the switch and reaches the final return of ERROR.
                default :
                    List<String> args = Lists.newArrayList();
                    args.add(submission.getType().getDisplayName());
                    addActionError(getText("err.unsupported", args));
            }
        } catch (PgkbException ex) {
            addActionError(ex);
            return ERROR;
        }
        return ERROR;
    }

    /**
     * Reloads the submission through getObject and lists objects linked to it by submission
     * records, ordered by name; a null objType drops the object-type condition, otherwise it is
     * bound as the second parameter.
     */
    private List getSubmissionData(ObjectType objType) throws PgkbException {
        Submission submission = getObject();
        Query query;
        if (objType == null) {
            query = getHibernateSession().createQuery("select accObj.accessionId, accObj.name, accObj.objectType from DbAccessionObject accObj "+
                                                      "join accObj.submissionRecords sub " +
                                                      "where sub.submissionId = ? order by accObj.name").
                                                          setString(0, submission.getSubmissionId());
        } else {
            query = getHibernateSession().createQuery("select accObj.accessionId, accObj.name, accObj.objectType from DbAccessionObject accObj "+
                                                      "join accObj.submissionRecords sub " +
                                                      "where sub.submissionId = ? and accObj.objectType = ? order by accObj.name").
                                                          setString(0, submission.getSubmissionId()).setParameter(1, objType);
        }
        return query.list();
    }
}
