package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import org.dramevel.api.Dataset;
import org.dramevel.api.Sample;
import org.dramevel.api.SampleSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.xwork.UserRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action provides functionality to view the details of a {@link Sample}.  These details are limited to
 * metadata for the sample and the studies with which it is associated
 */
public class ViewSampleAction extends AbstractViewTabbedObjectAction<Sample> implements UserRequired {
    private static final Logger sf_logger = LoggerFactory.getLogger(ViewSampleAction.class);

    private Sample m_sample;
    /**
     * A sorted set, so a sample set returned more than once by the join is kept once, in natural
     * order.
     */
    private SortedSet<SampleSet> m_sampleSets = Sets.newTreeSet();
    private SortedSet<Dataset> m_phenotypeDatasets;

    /**
     * Return the currently identified {@link Sample}.
     * @return a {@link Sample} object
     */
    public Sample getSample() {
        return m_sample;
    }

    /**
     * Return the {@link SampleSet} sets that relate to the current sample.
     * @return a Set of {@link SampleSet} objects
     */
    public SortedSet<SampleSet> getSampleSets() {
        return m_sampleSets;
    }

    /**
     * Return the phenotype data sets that relate to the current sample.
     * @return a Set of {@link Dataset} objects
     */
    public SortedSet<Dataset> getPhenotypeDatasets() {
        return m_phenotypeDatasets;
    }

    @Override
    public String execute() {
        try {
            m_sample = getObject();
            // Selects every sample set whose members include this sample, matched on the sample's
            // accession id bound to positional parameter 0.
            List rez = getHibernateSession().
                    createQuery("select ss from DbSampleSet ss join ss.samples sample where sample.accessionId=?").
                                                                          setString(0, m_sample.getAccessionId()).list();
            for (Object obj : rez) {
                m_sampleSets.add((SampleSet) obj);
            }
            setRequestAttribute("phenotypeDatasets", m_phenotypeDatasets);
        } catch (PgkbException ex) {
            addActionError(ex);
            return ERROR;
        }

        return SUCCESS;
    }
}
