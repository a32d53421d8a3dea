/*
 * Holds one BLAT alignment hit: match and mismatch counts, insert counts, query strand, query and
 * target coordinates, and the aligned blocks as a sorted set of Region. Values come in through the
 * constructor, and protected setters and addBlocks let subclasses or same-package code adjust them
 * afterwards. compareTo ranks results field by field in a fixed priority, so a new field has to be
 * added there to take part in ordering or tie-breaking.
 */
package org.dramevel.util;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.dramevel.api.Region;
import org.dramevel.api.Strand;

/**
 * Describes the results of a BLAT search.
 *
 */
public class BlatResult implements Comparable<BlatResult> {

	// adding another property?  Make sure to update compareTo().
	private long m_numMatchingBases;
	private long m_numUnmatchedBases;
	private long m_numMatchingRepeatingBases;
	private long m_numInsertsInQuery;
	private long m_numInsertsInTarget;
	private Strand m_queryStrand;
	private long m_queryStartPosition;
	private long m_queryStopPosition;
	private String m_targetName;
	private long m_targetStartPosition;
	private long m_targetStopPosition;
	/**
	 * Holds the caller's set rather than a copy, so addBlocks also changes the set passed to the
	 * constructor; it may be null, which toString and compareTo count as zero blocks.
	 */
	private SortedSet<Region> m_blocks;

	public BlatResult(long matches, long misMatches, long repMatches, long qNumInserts, long tNumInserts, Strand queryStrand, long qStart, long qStop, String tName, long tStart, long tStop, SortedSet<Region> blocks) {
		m_numMatchingBases = matches;
		m_numUnmatchedBases = misMatches;
		m_numMatchingRepeatingBases = repMatches;
		m_numInsertsInQuery = qNumInserts;
		m_numInsertsInTarget = tNumInserts;
		m_queryStrand = queryStrand;
		m_queryStartPosition = qStart;
		m_queryStopPosition = qStop;
		m_targetName = tName;
		m_targetStartPosition = tStart;
		m_targetStopPosition = tStop;
		m_blocks = blocks;
	}

	public long getNumMatchingBases() {
		return m_numMatchingBases;
	}
	protected void setNumMatchingBases(long numMatchingBases) {
		m_numMatchingBases = numMatchingBases;
	}
	public long getNumUnmatchedBases() {
		return m_numUnmatchedBases;
	}
	protected void setNumUnmatchedBases(long numUnmatchedBases) {
		m_numUnmatchedBases = numUnmatchedBases;
	}
	public long getNumMatchingRepeatingBases() {
		return m_numMatchingRepeatingBases;
	}
	protected void setNumMatchingRepeatingBases(long numMatchingRepeatingBases) {
		m_numMatchingRepeatingBases = numMatchingRepeatingBases;
	}
	public long getNumInsertsInQuery() {
		return m_numInsertsInQuery;
	}
	protected void setNumInsertsInQuery(long numInsertsInQuery) {
		m_numInsertsInQuery = numInsertsInQuery;
	}
	public long getNumInsertsInTarget() {
		return m_numInsertsInTarget;
	}
	protected void setNumInsertsInTarget(long numInsertsInTarget) {
		m_numInsertsInTarget = numInsertsInTarget;
	}
	public Strand getQueryStrand() {
		return m_queryStrand;
	}
	public long getQueryStartPosition() {
		return m_queryStartPosition;
	}
	protected void setQueryStartPosition(long queryStartPosition) {
		m_queryStartPosition = queryStartPosition;
	}
	public long getQueryStopPosition() {
		return m_queryStopPosition;
	}
	protected void setQueryStopPosition(long queryStopPosition) {
		m_queryStopPosition = queryStopPosition;
	}
	public String getTargetName() {
		return m_targetName;
	}
	public long getTargetStartPosition() {
		return m_targetStartPosition;
	}
	protected void setTargetStartPosition(long targetStartPosition) {
		m_targetStartPosition = targetStartPosition;
	}
	public long getTargetStopPosition() {
		return m_targetStopPosition;
	}
	protected void setTargetStopPosition(long targetStopPosition) {
		m_targetStopPosition = targetStopPosition;
	}
	public SortedSet<Region> getBlocks() {
		return m_blocks;
	}
	protected void addBlocks(Set<Region> blocks) {
		// Requires a non-null block set from the constructor; if m_blocks is null, addAll is
		// called on null and throws NullPointerException.
		m_blocks.addAll(blocks);
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
				.append("# matching bases", m_numMatchingBases)
				.append("# unmatched bases", m_numUnmatchedBases)
				.append("# matching repeating bases", m_numMatchingRepeatingBases)
				.append("# inserts in query", m_numInsertsInQuery)
				.append("# inserts in target", m_numInsertsInTarget)
				.append("query strand", m_queryStrand)
				.append("query start position", m_queryStartPosition)
				.append("query stop  position", m_queryStopPosition)
				.append("target name", m_targetName)
				.append("target start position", m_targetStartPosition)
				.append("target stop  position", m_targetStopPosition)
				.append("# blocks", m_blocks == null ? 0 : m_blocks.size())
				.toString();
	}

	@Override
	public int compareTo(BlatResult result) {
		// A null argument ranks below this result, so this compares greater.
		if (result == null) {
			return 1;
		}

		// Arguments are swapped here, so more matching bases rank first: with 100 versus 90
		// matches, compare(90, 100) is negative and the 100-base hit sorts ahead.
		int rez = ComparatorUtils.compare(result.getNumMatchingBases(), m_numMatchingBases);
		if (rez != 0) {
			return rez;
		}
		// Fields compared with this object's value first sort ascending, so fewer mismatches rank
		// first.
		rez = ComparatorUtils.compare(m_numUnmatchedBases, result.getNumUnmatchedBases());
		if (rez != 0) {
			return rez;
		}
		// Swapped again, so more repeat matches rank first.
		rez = ComparatorUtils.compare(result.getNumMatchingRepeatingBases(), m_numMatchingRepeatingBases);
		if (rez != 0) {
			return rez;
		}
		rez = ComparatorUtils.compare(m_numInsertsInQuery, result.getNumInsertsInQuery());
		if (rez != 0) {
			return rez;
		}
		rez = ComparatorUtils.compare(m_numInsertsInTarget, result.getNumInsertsInTarget());
		if (rez != 0) {
			return rez;
		} 
		// Both strands must be non-null here; their ids then order ascending.
		rez = ComparatorUtils.compare(m_queryStrand.getId(), result.getQueryStrand().getId());
		if (rez != 0) {
			return rez;
		}
		rez = ComparatorUtils.compare(m_queryStartPosition, result.getQueryStartPosition());
		if (rez != 0) {
			return rez;
		}
		// Query stop, like target stop below, is compared swapped, so when the starts tie the
		// larger stop sorts first, for example a span of 10 to 50 before 10 to 40.
		rez = ComparatorUtils.compare(result.getQueryStopPosition(), m_queryStopPosition);
		if (rez != 0) {
			return rez;
		}
		rez = ComparatorUtils.compare(m_targetName, result.getTargetName());
		if (rez != 0) {
			return rez;
		} 
		rez = ComparatorUtils.compare(m_targetStartPosition, result.getTargetStartPosition());
		if (rez != 0) {
			return rez;
		}
		rez = ComparatorUtils.compare(result.getTargetStopPosition(), m_targetStopPosition);
		if (rez != 0) {
			return rez;
		}
		// numBlocksA is the other result's count, so the result with more blocks sorts first; a
		// null set counts as zero, so a null set and an empty set tie.
		int numBlocksA = result.getBlocks() == null ? 0 : result.getBlocks().size();
		int numBlocksB = m_blocks == null ? 0 : m_blocks.size();
		rez = ComparatorUtils.compare(numBlocksA, numBlocksB);
		// Blocks are walked pairwise only when the counts match and both sets exist, so iter2
		// cannot run out before iter1; the first differing Region decides, and identical block
		// lists leave 0.
		if (rez == 0 && m_blocks != null && result.getBlocks() != null) {
			Iterator<Region> iter1 = m_blocks.iterator();
			Iterator<Region> iter2 = result.getBlocks().iterator();
			while (iter1.hasNext()) {
				rez = ComparatorUtils.compare(iter1.next(), iter2.next());
				if (rez != 0) {
					break;
				}
			}
		}
		return rez;
	}

}
