/*
 * Presents a stored Lucene literature document as a Literature object, reading id, type, resource
 * id, title, journal, year, authors and grant ids from named fields. Most other properties, and
 * the version, throw UnsupportedOperationException. The document is taken from a
 * LuceneAccessionIdentifier once, at construction, and every getter reads from that reference.
 */
package org.dramevel.search;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.lucene.document.Document;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.lit.Sentence;

/**
 * Literature object derived from a Lucene search result.
 * Not all properties may be returned, so use with care.
 */
public class LuceneLiterature extends Literature {
  private Document m_document;

  public LuceneLiterature(LuceneAccessionIdentifier luceneAccessionIdentifier) {
    // Holds the identifier's document as it is now; a later setDocument on the identifier does not
    // change this view.
    m_document = luceneAccessionIdentifier.getDocument();
  }

  @Override
  public long getId() {
    // The accession ID must be a decimal long; a missing or non-numeric value makes Long.parseLong
    // throw NumberFormatException.
    return Long.parseLong(m_document.get("AccessionId"));
  }

  @Override
  public int getVersion() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public LiteratureType getType() {
    return LiteratureType.lookupByName(m_document.get("LitType"));
  }

  @Override
  public String getResourceId() {
    return m_document.get("LitId");
  }

  @Override
  public String getTitle() {
    return m_document.get("Name");
  }

  @Override
  public List<String> getAuthors() {
    // Authors are stored as a count plus indexed fields, e.g. Author_count "2" adds Author_0 then
    // Author_1 in that order; with no count field nothing is added and the inherited value is
    // returned.
    if (super.getAuthors() == null) {
      String countVal = m_document.get("Author_count");
      if (countVal != null) {
        int count = Integer.parseInt(countVal);
        for (int x = 0; x < count; x++) {
          super.addAuthor(m_document.get("Author_" + x));
        }
      }
    }
    return super.getAuthors();
  }

  @Override
  public String getJournal() {
    return m_document.get("Journal");
  }

  @Override
  public int getYear() {
    // Year must be stored as a decimal integer; Integer.parseInt throws NumberFormatException when
    // the field is absent or non-numeric.
    return Integer.parseInt(m_document.get("Year"));
  }

  /**
   * Month, publication date, volume, page, mesh data, abstract, full text, sentences, keyword and
   * human flags, and update dates are not read from the document, so these getters throw on every
   * call.
   */
  @Override
  public int getMonth() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public Date getPubDate() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public String getVolume() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public String getPage() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public SortedSet<String> getGrantIds() {
    if (super.getGrantIds() != null) {
      for (String grantId : Arrays.asList(m_document.getValues("GrantId"))) {
        super.addGrantId(grantId);
      }
    }
    return super.getGrantIds();
  }

  @Override
  public SortedSet<String> getMeshTerms() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public SortedSet<String> getMeshDiseases() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public String getAbstract() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public String getFullTextUrl() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public boolean isFullTextNoAccess() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public String getFullText() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public List<Sentence> getSentences() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public boolean getHasKeyword() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public boolean isNonHuman() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public Date getLastUpdatedPubMed() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }

  @Override
  public Date getLastUpdated() {
    throw new UnsupportedOperationException("Not supported in Lucene implementation");
  }
}
