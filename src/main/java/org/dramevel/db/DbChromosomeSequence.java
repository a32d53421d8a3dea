/*
 * Stores a chromosome sequence's build version and owning chromosome as an entity row, while the
 * sequence text itself sits in a separate CLOB table reached through a ClobHelper. Every text
 * accessor (reader, writer, string, length, setter) hands the helper this object's getId() as the
 * row key, so the entity row and its CLOB row share one id. The Hibernate post-load, post-commit
 * and delete callbacks are forwarded to the same helper, which ties its CLOB work to the session
 * lifecycle.
 */
package org.dramevel.db;

import java.io.Reader;
import java.io.Writer;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.ChromosomeSequence;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.hibernate.PostLoadEventHandler;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.hibernate.ClobHelper;

/**
 * A chromosome sequence.  The sequence text itself is kept in a separate CLOB table and accessed through a
 * {@link ClobHelper}.
 *
 */
@Entity
@Table(schema="PgkbComm", name="ChromosomeSequences")
@AttributeOverride(
		name="id",
		column=@Column(name="chromosomeSequenceId"))
public class DbChromosomeSequence 	extends 	AbstractBasicObject
									implements 	ChromosomeSequence,
												PostLoadEventHandler,
												PostCommitEventHandler,
												DeleteEventHandler
{
	/**
	 * These three constants name the CLOB table, its key column and its text column; they are used
	 * only to build the helper below.
	 */
	private static final String SEQ_TABLE_NAME = "ChromosomeSequenceClobs";
	private static final String SEQ_ID_COL_NAME = "chromosomeSequenceId";
	private static final String SEQ_SEQ_COL_NAME = "chromosomeClob";

	private Chromosome m_chromosome;
	private String m_buildVersion;
	/**
	 * Each instance builds its own helper, so every sequence access and lifecycle callback in this
	 * class goes through this one object.
	 */
	private ClobHelper m_clobHelper = new ClobHelper(SEQ_TABLE_NAME, SEQ_ID_COL_NAME, SEQ_SEQ_COL_NAME, true);

	@Override
	@ManyToOne(
			targetEntity=DbChromosome.class,
			cascade={CascadeType.MERGE, CascadeType.REFRESH})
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
	@Column(name="buildVersion")
	public String getBuildVersion()
	{
		return m_buildVersion;
	}

	@Override
	public void setBuildVersion(String version)
	{
		m_buildVersion = version;
	}

	@Override
	@Transient
	public Reader getSequenceReader() throws PgkbException
	{
		return m_clobHelper.getReader(getId());
	}

	@Override
	@Transient
	public String getSequenceString() throws PgkbException
	{
		return m_clobHelper.getString(getId());
	}

	@Override
	@Transient
	public long getSequenceLength() throws PgkbException
	{
		return m_clobHelper.getLength(getId());
	}

	@Override
	@Transient
	public Writer getSequenceWriter() throws PgkbException
	{
		return m_clobHelper.getWriter(getId());
	}

	/**
	 * Writes use the same getId() key as the reads above, so a later read under that id sees this
	 * text.
	 */
	@Override
	public void setSequenceString(String sequence) throws PgkbException
	{
		m_clobHelper.setString(getId(), sequence);
	}
	
	/**
	 * Post-load passes only the session, while the post-commit and delete callbacks below also
	 * pass getId() to name the CLOB row.
	 */
	@Override
	public void handlePostLoadEvent(Session session) throws HibernateException 
	{
		m_clobHelper.handlePostLoadEvent(session);
	}

	@Override
	public void handlePostCommitEvent(Session session) throws HibernateException
	{
		m_clobHelper.handlePostCommitEvent(session, getId());
	}

	@Override
	public void handleDeleteEvent(Session session) throws HibernateException
	{
		m_clobHelper.handleDeleteEvent(session, getId());
	}
}
