/*
 * Orders ontology terms by resource first, then by ontology id and term text in an order chosen
 * per instance; two shared instances serve the id-first and term-first orders.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.OntologyTerm;
import org.dramevel.util.ComparatorUtils;

/**
 * Default comparator compares term IDs.
 */
public class OntologyTermComparator extends AbstractComparator<OntologyTerm>
{
    /**
     * Compare by name or id.
     */
    public enum Criteria
    {
        /**
         * TERM_ID compares ontology id before term text; TERM compares term text before ontology
         * id.
         */
        TERM_ID, TERM
    }

    private static final Comparator<OntologyTerm> sf_comparator = new OntologyTermComparator();
    private static final Comparator<OntologyTerm> sf_termComparator = new OntologyTermComparator(Criteria.TERM);
    /**
     * The no-argument constructor and getComparator keep this id-first default.
     */
    private Criteria m_criteria = Criteria.TERM_ID;


    public static Comparator<OntologyTerm> getComparator()
    {
        return sf_comparator;
    }
    public static Comparator<OntologyTerm> getTermComparator()
    {
        return sf_termComparator;
    }

    public OntologyTermComparator()
    {
    }

    public OntologyTermComparator(Criteria criteria)
    {
        m_criteria = criteria;
    }

    /**
     * Implements the <tt>compare</tt> method of <tt>Comparator</tt>.
     *
     * @param o1 the first object to be compared
     * @param o2 the second object to be compared
     */
    @Override
    public int compare(OntologyTerm o1, OntologyTerm o2)
    {
        if (o1 == o2)
        {
            return 0;
        }

        if (o1 == null)
        {
            return -1;
        }

        if (o2 == null)
        {
            return 1;
        }

        // Resource leads under both criteria, so terms of different resources never interleave
        // whichever criterion is set.
        int rez = ComparatorUtils.compare(o1.getResource(), o2.getResource());
        if (rez != 0)
        {
            return rez;
        }

        if (m_criteria == Criteria.TERM_ID)
        {
            rez = ComparatorUtils.compare(o1.getOntologyId(), o2.getOntologyId());
            if (rez != 0)
            {
                return rez;
            }
            // Term text only breaks ties here: with distinct ids, the id decides even when the
            // term texts sort the other way.
            return ComparatorUtils.compare(o1.getTerm(), o2.getTerm());
        }
        else
        {
            // compare by name instead of id
            rez = ComparatorUtils.compare(o1.getTerm(), o2.getTerm());
            if (rez != 0)
            {
                return rez;
            }
            // The id breaks ties here, e.g. between two terms with identical text but different
            // ids.
            return ComparatorUtils.compare(o1.getOntologyId(), o2.getOntologyId());
        }
    }

}
