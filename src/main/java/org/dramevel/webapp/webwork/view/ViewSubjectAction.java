package org.dramevel.webapp.webwork.view;

import java.util.List;

import org.hibernate.Session;
import org.dramevel.api.Subject;
import org.dramevel.exception.PgkbException;
import org.dramevel.xwork.UserRequired;

/**
 * Displays metadata for a {@link Subject}.  Includes links to the {@link StudyGroup}
 * that a subject is a member of, and the {@link Sample} that represent that subject
 */
public class ViewSubjectAction extends AbstractViewTabbedObjectAction<Subject> implements UserRequired {
    private Subject m_subject;
    /**
     * Raw lists filled by Hibernate queries; both stay null until execute runs.
     */
    private List m_studyGroups;
    private List m_samples;



    /**
     * Return the {@link Subject} currently selected.
     * @return a {@link Subject} object
     */
    public Subject getSubject() {
        return m_subject;
    }

    /**
     * Return the {@link StudyGroup} groups that this {@link Subject} is part of.
     * @return a List of {@link StudyGroup} objects
     */
    public List getStudyGroups() {
        return m_studyGroups;
    }

    /**
     * Return the {@link Sample} samples that this {@link Subject} has.
     * @return a List of {@link Sample} objects
     */
    public List getSamples() {
        return m_samples;
    }

    @Override
    public String execute() {
        try {
            m_subject = getObject();
            Session session = getHibernateSession();

            // Study groups that have this subject as a member, matched on the subject's accession
            // id.
            m_studyGroups = session.createQuery("select grp from DbStudyGroup as grp inner join grp.subjects subject "+
                                                "where subject.accessionId = ?").setString(0, m_subject.getAccessionId()).list();

            // Samples whose subject is this one. Both queries run on the same session.
            m_samples = session.createQuery("select sample from DbSample as sample "+
                                            "where sample.subject.accessionId = ?").setString(0, m_subject.getAccessionId()).list();
        } catch (PgkbException ex) {
            addActionError(ex);
            return ERROR;
        }


        
        return SUCCESS;
    }

}
