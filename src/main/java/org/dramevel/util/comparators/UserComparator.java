/*
 * Orders users by user id alone and passes the result through modReturn for the chosen SortOrder.
 * The no-argument constructor, which the shared instance uses, keeps the inherited default order.
 * Nulls sort first before the order is applied.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.user.User;
import org.dramevel.util.ComparatorUtils;

/**
 * This class compares users.
 *
 */
public class UserComparator extends AbstractComparator<User>
{
	private static final Comparator<User> sf_comparator = new UserComparator();

	public UserComparator()
	{
	}

	public UserComparator(SortOrder order)
	{
		setOrder(order);
	}

	public static Comparator<User> getComparator()
	{
		return sf_comparator;
	}

	@Override
	public int compare(User o1, User o2)
	{
		if (o1 == o2)
		{
			return 0;
		}

		if (o1 == null)
		{
			return modReturn(-1);
		}

		if (o2 == null)
		{
			return modReturn(1);
		}

		return modReturn(ComparatorUtils.compare(o1.getUserId(), o2.getUserId()));
	}
}
