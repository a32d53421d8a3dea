package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.Chromosome;
import org.dramevel.api.ChromosomeSequence;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.ChromosomeComparator;

/**
 * This class holds the information about a Chromosome.
 *
 */
@Entity
@Table(name="Chromosomes", schema="PgkbComm")
@PrimaryKeyJoinColumn(name="chromosomeid")
public class DbChromosome extends DbAccessionObject implements Chromosome {

	private String					m_displayName;
	private ChromosomeSequence		m_chromosomeSequence;
	private SortedSet<CytogeneticBand>		m_cytogeneticBands;
	private SortedSet<CrossReference>		m_crossReferences;
	
	static {
		// Registers the API and entity classes for CHROMOSOME when this class is first
		// initialized, so the mapping exists only once DbChromosome has been loaded.
		ObjectType.CHROMOSOME.setClasses(Chromosome.class, DbChromosome.class);
	}
	
	public DbChromosome()
	{
		super(ObjectType.CHROMOSOME);
	}

	@Override
	@Column(name="chromosomeDesc")
	public String getDisplayName()
	{
		return m_displayName;
	}

	@Override
	public void setDisplayName(String name)
	{
		m_displayName = name;
	}

	/**
	 * The sequence is required by validation. Only MERGE and REFRESH cascade, so a new sequence is
	 * not persisted along with the chromosome.
	 */
	@Override
	@ManyToOne(
			targetEntity=DbChromosomeSequence.class,
			cascade={CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name="currentClobId")
	@NotNull
	public ChromosomeSequence getSequence()
	{
		return m_chromosomeSequence;
	}

	@Override
	public void setSequence(ChromosomeSequence chromosomeSequence)
	{
		m_chromosomeSequence = chromosomeSequence;
	}

	/**
	 * This is the inverse side, so each band's own chromosome field decides the stored link. With
	 * orphanRemoval, dropping a band from this set deletes that band.
	 */
	@Override
	@OneToMany(
			targetEntity=DbCytogeneticBand.class,
			mappedBy = "chromosome",
			cascade = CascadeType.ALL,
			orphanRemoval=true)
	@Cascade(org.hibernate.annotations.CascadeType.ALL)
	@Sort(type=SortType.NATURAL)
	public SortedSet<CytogeneticBand> getCytogeneticBands()
	{
		return m_cytogeneticBands;
	}

	void setCytogeneticBands(SortedSet<CytogeneticBand> cytogeneticBands)
	{
		m_cytogeneticBands = cytogeneticBands;
	}

	/**
	 * Compares chromosomes using the {@link ChromosomeComparator}.  Any other object is compared using the
	 * superclass comparison.
	 * 
	 * @param obj	the object to compare to
	 * @return		the comparison result
	 */
	@Override
	public int compareTo(Object obj)
	{
		if (this == obj)
			return 0;
		
		// Chromosomes are ordered by ChromosomeComparator, and any other object falls back to the
		// superclass ordering.
		if (obj instanceof Chromosome)
			return ChromosomeComparator.getComparator().compare(this, (Chromosome)obj);
		else
			return super.compareTo(obj);
	}
		
	/**
	 * Approves the chromosome, copying it into the live object if it is approvable and the live sync version
	 * differs from {@link #getVersion()}.
	 * 
	 * @param context	the approval context
	 * @return			the live object
	 * @throws PgkbException	if an exception occurs
	 */
	@Override
	public Chromosome approve(ApprovalContext context) throws PgkbException
	{
		// Make sure the chromosome exists in live
		ensureExistenceInLive(context, ObjectType.CHROMOSOME, this);

		// get live object
		DbChromosome live = context.getLiveObject(this);

		// The live object is returned even when approval is refused. When versions already match
		// nothing is copied, so repeated approvals do no work.
		if (context.isApprovable(this))
		{
			// Approve only if the live object is out of sync
			if (live.getSyncVersion() != getVersion())
				approveAccessionObject(context, this, live);
		}

		return live;
	}

	/**
	 * REMOVE is not cascaded, so deleting a chromosome never deletes the cross references
	 * themselves.
	 */
	@Override
	@ManyToMany(
			targetEntity=CrossReference.class,
			cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinTable(
		name="ObjectXrefAssociations",
		joinColumns=@JoinColumn(name="drameVelAccessionId"),
		inverseJoinColumns=@JoinColumn(name="xrefId"))
	@Sort(type=SortType.NATURAL)
	public SortedSet<CrossReference> getCrossReferences()
	{
		return m_crossReferences;
	}

	void setCrossReferences(SortedSet<CrossReference> crossReferences)
	{
		m_crossReferences = crossReferences;
	}

	@Override 
	public void addCrossReference(CrossReference xref)
	{
		if (xref != null)
		{
			// The set is created on first add. A TreeSet needs the cross references to be mutually
			// comparable. Null arguments are ignored.
			if (m_crossReferences == null)
				m_crossReferences = Sets.newTreeSet();
			m_crossReferences.add(xref);
		}
	}

	@Override 
	public void removeCrossReference(CrossReference xref)
	{
		if (m_crossReferences != null && xref != null)
			m_crossReferences.remove(xref);
	}

	@Override
	public void removeAllCrossReferences()
	{
		// Clears the existing set in place rather than assigning a new one, so the mapped
		// collection instance is kept.
		if (m_crossReferences != null)
			m_crossReferences.clear();
	}
}
