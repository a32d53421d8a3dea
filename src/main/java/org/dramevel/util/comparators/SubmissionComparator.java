/*
 * Orders submissions by id, type, status, their most recent history event and finally title,
 * stopping at the first key that differs. Each result passes through modReturn using the SortOrder
 * set in the constructor, and the shared instance ascends. Nulls sort first before that
 * adjustment.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.SubmissionUtils;

public class SubmissionComparator extends AbstractComparator<Submission>
{
	private static final SubmissionComparator sf_comparator = new SubmissionComparator(SortOrder.ASCEND);

	public SubmissionComparator(SortOrder order)
	{
		setOrder(order);
	}

	public static Comparator<Submission> getComparator()
	{
		return sf_comparator;
	}

	@Override
	public int compare(Submission obj1, Submission obj2)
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

		int rez = ComparatorUtils.compare(obj1.getSubmissionId(), obj2.getSubmissionId());
		if (rez != 0)
		{
			return modReturn(rez);
		}

		rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
		if (rez != 0)
		{
			return modReturn(rez);
		}

		rez = ComparatorUtils.compare(obj1.getStatus(), obj2.getStatus());
		if (rez != 0)
		{
			return modReturn(rez);
		}

		// compareLastEvent already applies modReturn, so its result is returned unchanged.
		rez = compareLastEvent(obj1, obj2);
		if (rez != 0)
		{
			return rez;
		}

		return modReturn(ComparatorUtils.compare(obj1.getTitle(), obj2.getTitle()));
	}

	/**
	 * Prefers the latest upload event: a submission with one sorts after a submission without,
	 * before the order adjustment. Only when neither has an upload does it fall back to the latest
	 * submit events, which the shared event comparator ranks by timestamp, type and id.
	 */
	public int compareLastEvent(Submission sub1, Submission sub2)
	{
		SubmissionEvent event1 = SubmissionUtils.getLastUploadEvent(sub1.getHistory());
		SubmissionEvent event2 = SubmissionUtils.getLastUploadEvent(sub2.getHistory());

		if (event1 == null)
		{
			if (event2 != null)
				return modReturn(-1);
			event1 = SubmissionUtils.getLastSubmitEvent(sub1.getHistory());
			event2 = SubmissionUtils.getLastSubmitEvent(sub2.getHistory());
		}
		else
		{
			if (event2 == null)
				return modReturn(1);
		}

		return modReturn(SubmissionEventComparator.getComparator().compare(event1, event2));
	}
}
