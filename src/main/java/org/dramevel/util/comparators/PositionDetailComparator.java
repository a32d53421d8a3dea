/*
 * Orders position details by golden path position, then DbSnpId, sequence cross reference,
 * sequence position and finally id, returning at the first field that differs.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.PositionDetail;
import org.dramevel.util.ComparatorUtils;

public class PositionDetailComparator
        extends AbstractComparator<PositionDetail>
{
    private static final Comparator<PositionDetail> sf_comparator = new PositionDetailComparator();


    public static Comparator<PositionDetail> getComparator()
    {
        return sf_comparator;
    }

    @Override
    public int compare(PositionDetail o1, PositionDetail o2)
    {
        if (o1 == o2)
        {
            return 0;
        }

        // GoldenPathPositionComparator orders positions by chromosome name, position, modifier and
        // build version, and itself handles a null position on either side.
        int rez = GoldenPathPositionComparator.getComparator().compare(o1.getPosition(), o2.getPosition());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(o1.getDbSnpId(), o2.getDbSnpId());
        if (rez != 0)
        {
            return rez;
        }

        rez = CrossReferenceComparator.getComparator().compare(o1.getSequenceCrossReference(),
                                                               o2.getSequenceCrossReference());
        if (rez != 0)
        {
            return rez;
        }

        rez = ComparatorUtils.compare(o1.getSequencePosition(), o2.getSequencePosition());
        if (rez !=0)
        {
            return rez;
        }

        // Id is the last tie-breaker, so details with identical data but different ids still get a
        // fixed order.
        return ComparatorUtils.compare(o1.getId(), o2.getId());
    }
}
