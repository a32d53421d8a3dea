/*
 * Orders submission events chronologically by timestamp, breaking ties by type and then by id.
 * Each result passes through modReturn for the SortOrder given at construction, and nulls sort
 * first before that adjustment. SubmissionComparator uses the shared ascending instance to rank
 * submissions by their last event.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.util.ComparatorUtils;

public class SubmissionEventComparator extends AbstractComparator<SubmissionEvent>
{
	private static final SubmissionEventComparator sf_comparator = new SubmissionEventComparator(SortOrder.ASCEND);

	public SubmissionEventComparator(SortOrder order)
	{
		setOrder(order);
	}

	public static Comparator<SubmissionEvent> getComparator()
	{
		return sf_comparator;
	}

	@Override
	public int compare(SubmissionEvent obj1, SubmissionEvent obj2)
	{
		if (obj1 == obj2)
		{
			return 0;
		}

		if (obj1 == null)
		{
			return modReturn(-1);
		}

		if (obj2 == null)
		{
			return modReturn(1);
		}

		int rez = ComparatorUtils.compare(obj1.getTimestamp(), obj2.getTimestamp());
		if (rez != 0)
		{
			return modReturn(rez);
		}

		rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
		if (rez != 0)
		{
			return modReturn(rez);
		}

		return modReturn(ComparatorUtils.compare(obj1.getId(), obj2.getId()));
	}
}
