package org.dramevel.db;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.api.Sequence;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.hibernate.PostLoadEventHandler;
import org.dramevel.model.ObjectType;
import org.dramevel.util.StreamUtils;
import org.dramevel.util.hibernate.ClobHelper;

/**
 * Base class for all things sequence.
 *
 */
public abstract class DbSequence extends DbAccessionObject implements Sequence, PostLoadEventHandler, PostCommitEventHandler,
    DeleteEventHandler {

  private ClobHelper  m_clobHelper;


  /**
   * The sequence text is stored in its own column and fetched by accession id, so every sequence
   * call below needs the accession id set first. The table, id column and value column go straight
   * to the helper.
   */
  public DbSequence(ObjectType sAccType, String sTableName, String sIdColName, String sColName) {

    super(sAccType);
    m_clobHelper = new ClobHelper(sTableName, sIdColName, sColName, true);
  }


  @Override
  public void setAccessionId(String sAccessionId) {
    super.setAccessionId(sAccessionId);
  }


  /**
   * Gets a {@link Reader} for reading this {@link DbSequence}'s sequence.  There are no built-in synchronization
   * protections.
   */
  @Override
  public Reader getSequenceReader() throws PgkbException {

    return m_clobHelper.getReader(getAccessionId());
  }


  /**
   * Gets a String of the sequence.
   *
   * @return the sequence
   */
  @Override
  public String getSequenceString() throws PgkbException {

    return m_clobHelper.getString(getAccessionId());
  }


  /**
   * Gets the length of this {@link DbSequence}'s sequence in characters.
   */
  @Override
  public long getSequenceLength() throws PgkbException {

    return m_clobHelper.getLength(getAccessionId());
  }


  /**
   * Gets a {@link Writer} for writing this {@link DbSequence}'s sequence.  There are no built-in synchronization
   * protections.
   */
  @Override
  public Writer getSequenceWriter() throws PgkbException {

    return m_clobHelper.getWriter(getAccessionId());
  }


  @Override
  public void setSequenceString(String sSeq) throws PgkbException {

    m_clobHelper.setString(getAccessionId(), sSeq);
  }


  /**
   * Copies the preview object's full sequence into the live object's writer. An IOException
   * becomes a PgkbException, and both streams are closed quietly whether or not the copy succeeds.
   */
  void approveSequence(Sequence seqPreviewObj, Sequence seqLiveObj) throws PgkbException {

    Writer out = seqLiveObj.getSequenceWriter();
    Reader in = seqPreviewObj.getSequenceReader();

    try {
      // The writer is taken before the reader, so the live sequence is opened for writing before
      // the preview's is read.
      StreamUtils.copy(in, out);
    } catch (IOException ex) {
      throw new PgkbException("Error copying sequence", ex);
    } finally {
      Closeables.closeQuietly(in);
      Closeables.closeQuietly(out);
    }
  }


  @Override
  public void handlePostLoadEvent(Session sess) throws HibernateException {

    m_clobHelper.handlePostLoadEvent(sess);
  }


  @Override
  public void handlePostCommitEvent(Session sess) throws HibernateException {

    // The accession id is passed here and at delete because the helper tracks sequence data per
    // accession id, not per session.
    m_clobHelper.handlePostCommitEvent(sess, getAccessionId());
  }


  @Override
  public void handleDeleteEvent(Session sess) throws HibernateException {

    m_clobHelper.handleDeleteEvent(sess, getAccessionId());
  }
}
