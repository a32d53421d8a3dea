/*
 * An embeddable value giving where a location's coordinate numbering starts and whether it
 * includes zero, mapped into the owning entity's table through the getters' column names. Defaults
 * are start 1 with no zero, which toString renders as "Coordinate system starting at 1 with no
 * zero".
 */
package org.dramevel.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.dramevel.api.CoordinateSystem;

/**
 * This defines the coordinate system for a location.
 *
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class DbCoordinateSystem implements CoordinateSystem
{
	private long m_startPos = 1;
	private boolean m_hasZero = false;
	
	@Override
	@Column(name="coordStartPosition")
	public long getStartPosition()
	{
		return m_startPos;
	}

	@Override
	public void setStartPosition(long pos)
	{
		m_startPos = pos;
	}

	@Override
	@Column(name="coordHasZero")
	public boolean getHasZero()
	{
		return m_hasZero;
	}
	
	@Override
	public void setHasZero(boolean hasZero)
	{
		m_hasZero = hasZero;
	}
	
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer("Coordinate system starting at ");
		strBuf.append(m_startPos).append(" with ");
		if (m_hasZero)
			strBuf.append("a");
		else
			strBuf.append("no");
		strBuf.append(" zero");
		
		return strBuf.toString();
	}
}
