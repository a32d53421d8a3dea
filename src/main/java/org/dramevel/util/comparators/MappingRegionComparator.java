/*
 * Orders mapping regions by ascending start, and at a shared start puts a DELETION-type region
 * ahead of other types; it is a raw Comparator casting both arguments to MappingRegion.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.MappingRegion;
import org.dramevel.api.MappingRegionTypeEnum;

public class MappingRegionComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2)
    {
        MappingRegion m1 = (MappingRegion)o1;
        MappingRegion m2 = (MappingRegion)o2;

        long m1Start = m1.getStartPosition();
        long m2Start = m2.getStartPosition();

        if (m1Start < m2Start)
        {
            return -1;
        }
        else if (m1Start > m2Start)
        {
            return 1;
        }
        else
        {
            // deletions get added first, then any other changes
            boolean m1Deletion = m1.getType() == MappingRegionTypeEnum.DELETION;
            boolean m2Deletion = m2.getType() == MappingRegionTypeEnum.DELETION;
            // Equal flags at one start, such as two non-deletions at position 100, return 0, so no
            // further field separates them.
            if (m1Deletion == m2Deletion)
            {
                return 0;
            }
            if (m1Deletion)
            {
                return -1;
            }
            return 1;
        }
    }
}
