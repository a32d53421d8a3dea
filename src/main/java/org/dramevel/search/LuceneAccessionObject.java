/*
 * Extends the Lucene-backed identifier into a read-only AccessionObject. Curation status comes
 * from the stored document, the timestamp is always null, and note access and every mutator throw
 * UnsupportedOperationException. The searcher passed in is kept by the parent for submission
 * lookups.
 */
package org.dramevel.search;

import java.util.Date;

import org.apache.lucene.search.IndexSearcher;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.Submission;

/**
 * An AccessionObject derived from a Lucene search result.
 * Not all properties may be returned, so use with care.
 */
public class LuceneAccessionObject extends LuceneAccessionIdentifier implements AccessionObject {
  
  public LuceneAccessionObject(IndexSearcher searcher) {
    super(searcher);
  }

  @Override
  public Date getTimestamp() {
    // Timestamps are not read from the document, so callers get null rather than an exception.
    return null;
  }

  @Override
  public void setTimestamp(Date timestamp) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public String getNote() {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public void setNote(String note) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public boolean isCurated() {
    // Curated means the IsCurated field is present at all; its stored value is never inspected.
    return getDocument().get("IsCurated") != null;
  }

  @Override
  public void setCurated(boolean isCurated) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public void addSubmissionRecord(Submission submission) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public void removeSubmissionRecord(Submission submission) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }

  @Override
  public void removeAllSubmissionRecords() {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionObject");
  }
}
