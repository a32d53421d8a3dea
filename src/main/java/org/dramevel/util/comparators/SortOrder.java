package org.dramevel.util.comparators;

/**
 * This class enumerates valid sort order values.
 *
 */
public enum SortOrder
{
	/**
	 * Passed to setOrder in these comparators to choose ascending or descending results.
	 */
	ASCEND,
	DESCEND,
}
