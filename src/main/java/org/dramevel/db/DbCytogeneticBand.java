/*
 * Entity for one cytogenetic band row belonging to a chromosome, keyed by cytogeneticBandId and
 * holding its start and stop positions. The static block registers the API interface and this
 * implementation with ObjectType when the class loads. The chromosome entity keeps its bands in a
 * naturally sorted set mapped by this class's chromosome property, so compareTo, which delegates
 * to CytogeneticBandComparator, fixes that set's order and which bands it treats as duplicates.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.CytogeneticBandComparator;

/**
 * This holds the information about a Chromosome {@link CytogeneticBand}.
 *
 */
@Entity
@Table(name="CytogeneticBands", schema="PgkbComm")
@AttributeOverride(
		name="id",
		column=@Column(name="cytogeneticBandId"))
public class DbCytogeneticBand extends AbstractNamedBasicObject<CytogeneticBand> implements CytogeneticBand
{
	private Chromosome m_chromosome;
	/**
	 * Both positions start at -1 and keep that value, including when persisted, until a setter is
	 * called.
	 */
	private long m_gpStartPosition = -1;
	private long m_gpStopPosition = -1;

	static {
		ObjectType.CYTOGENETIC_BAND.setClasses(CytogeneticBand.class, DbCytogeneticBand.class);
	}

	@Override
	@ManyToOne(targetEntity=DbChromosome.class)
	@JoinColumn(name="chromosomeId")
	public Chromosome getChromosome()
	{
		return m_chromosome;
	}

	@Override
	public void setChromosome(Chromosome chromosome)
	{
		m_chromosome = chromosome;
	}

	@Override
	@Column(name="gpStartPosition")
	public long getGpStartPosition()
	{
		return m_gpStartPosition;
	}

	@Override
	public void setGpStartPosition(long gpStartPosition)
	{
		m_gpStartPosition = gpStartPosition;
	}

	@Override
	@Column(name="gpStopPosition")
	public long getGpStopPosition()
	{
		return m_gpStopPosition;
	}

	@Override
	public void setGpStopPosition(long gpStopPosition)
	{
		m_gpStopPosition = gpStopPosition;
	}

	@Override
	public int compareTo(CytogeneticBand obj)
	{
		// Identity short-circuits to 0 before the comparator is consulted.
		if (this == obj)
			return 0;
		return CytogeneticBandComparator.getComparator().compare(this, obj);
	}
}
