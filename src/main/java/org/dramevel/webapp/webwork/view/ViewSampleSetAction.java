/*
 * Shows a sample set, putting its samples into the "samples" request attribute, with per-sample
 * helpers that turn a matching cross-reference into a link URL.
 */
package org.dramevel.webapp.webwork.view;

import org.dramevel.api.Sample;
import org.dramevel.api.SampleSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;

public class ViewSampleSetAction extends AbstractViewTabbedObjectAction<SampleSet> {
    private SampleSet m_sampleSet;

    public SampleSet getSampleSet() {
        return m_sampleSet;
    }

    public String getCoriellUrl(Sample sample) {
        return getUrl(sample, CrossReferenceResource.CORIELL_SUBJECT);
    }

    public String getSophieUrl(Sample sample) {
        return getUrl(sample, CrossReferenceResource.SOPHIE_SUBJECT);
    }

    /**
     * Returns the URL of the first cross-reference whose resource is the given constant (compared
     * by identity), or null when the sample has no cross-references or none match; the two getters
     * above only fix the resource.
     */
    public String getUrl(Sample sample, CrossReferenceResource resource) {
        if (sample.getCrossReferences() != null) {
            for (CrossReference xref : sample.getCrossReferences()) {
                if (xref.getResource() == resource) {
                    return CrossReferenceUtils.getUrl(xref);
                }
            }
        }
        return null;
    }

    @Override
    public String execute() {
        try {
            m_sampleSet = getObject();
            getHibernateSession().
                    createQuery("select sample, sample.subject from DbSampleSet ss "+
                                "join ss.samples as sample where ss.accessionId=?").
                                                                          setString(0, m_sampleSet.getAccessionId()).list();
            setRequestAttribute("samples", m_sampleSet.getSamples());
        } catch (PgkbException ex) {
            // A PgkbException from loading or querying is recorded on the action and ERROR is
            // returned before the samples attribute is set.
            addActionError(ex);
            return ERROR;
        }
        return SUCCESS;
    }
}
