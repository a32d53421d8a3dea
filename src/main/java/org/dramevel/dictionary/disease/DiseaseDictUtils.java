/*
 * Helper queries for the disease dictionary. They read preview diseases, MeSH headings and SNOMED
 * concepts from a Hibernate session into new maps or sets keyed by id, search a Lucene dictionary
 * index for disease names, and tidy SNOMED names. Every method is static, and the only field is a
 * constant pattern, so no state is shared between calls.
 */
package org.dramevel.dictionary.disease;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.disease.db.ComponentStatus;
import org.dramevel.dictionary.disease.db.DescriptionType;
import org.dramevel.dictionary.disease.db.SnoMedConcept;
import org.dramevel.dictionary.disease.db.SnoMedDescription;
import org.dramevel.dictionary.disease.db.SnoMedRelationship;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.LuceneUtils;

public class DiseaseDictUtils
{

  /**
   * The match starts at the first whitespace-plus-parenthesis that leads to a closing parenthesis
   * at the very end. So "Foo (bar) baz (qux)" becomes "Foo", "Foo (bar) baz" is unchanged, and a
   * null name throws NullPointerException.
   */
  private static final String sf_nameSuffix = "\\s\\(.+\\)$";
  /**
   * This is method to recursively extract children names beneath a SnoMedConcept object
   * @param concept   parent concept
   * @param childNames set of strings to hold all children names
   * @throws PgkbException if the concept or the set is null
   */
  public static void getChildrenNames(SnoMedConcept concept, Set<String> childNames)
          throws PgkbException
  {
    if (childNames == null)
    {
      throw new PgkbException("No childNames Set supplied");
    }

    if (concept == null)
    {
      throw new PgkbException("No root concept supplied");
    }

    // Walks the child relationships depth first and adds each current descendant reached through
    // current children. A child that is not current is skipped together with its whole subtree,
    // and the set drops duplicate names.
    if (concept.getChildRelationships().size() == 0)
    {
      return;
    }

    SnoMedConcept childConcept;

    for (SnoMedRelationship relationship: concept.getChildRelationships())
    {
      childConcept = relationship.getConcept1();
      if (childConcept.getConceptStatus() == ComponentStatus.CURRENT)
      {
        // The last PREFERRED description met replaces the concept name, whatever that
        // description's status.
        String preferredName = childConcept.getName();
        for (SnoMedDescription descr : childConcept.getDescriptions())
        {
          if (descr.getDescriptionType() == DescriptionType.PREFERRED)
          {
            preferredName = descr.getTerm();
          }
        }
        childNames.add(preferredName);
        getChildrenNames(childConcept, childNames);
      }
    }

  }



  protected static Map<String, String> getPgkbUnknownDiseases(Session session) throws PgkbException
  {
    Map<String, String> diseases = Maps.newHashMap();
    List rez = session.createQuery("select d.accessionId,d.name from DbDisease d where d.diseaseSource=?")
            .setParameter(0, DataSource.UNKNOWN).list();
    for (Object result : rez)
    {
      Object[] fields = (Object[]) result;
      diseases.put((String) fields[0], (String) fields[1]);
    }
    return diseases;
  }


  public static Map<String, List<String>> getAllPgkbDiseaseNames(Session session) throws PgkbException
  {
    Map<String, List<String>> diseases = Maps.newHashMap();
    List rez = session.createQuery("select d.accessionId,d.name from DbDisease d").list();
    for (Object result : rez)
    {
      Object[] fields = (Object[]) result;
      // Each list holds the main name first and then the alternate names, at the cost of one extra
      // query per disease. Reassigning rez below does not disturb the outer loop, whose iterator
      // was taken from the first list.
      List<String> names = Lists.newArrayList();
      names.add((String) fields[1]);
      rez = session.createQuery("select an.name from DbDisease d join d.alternateNames an where d.accessionId=?")
            .setString(0,(String) fields[0]).list();
      for (Object anResult : rez)
      {
        names.add((String)anResult);
      }

      diseases.put((String) fields[0], names);
    }
    return diseases;

  }

  protected static void addLuceneField(Document doc, String key, String value)
  {
    // The value is stored and indexed as one untokenized term, so it matches only the exact value;
    // the analyzed variant below is tokenized for word searches.
    doc.add(new Field(key, value, Field.Store.YES, Field.Index.NOT_ANALYZED));
  }


  protected static void addLuceneAnalyzedField(Document doc, String key, String value)
  {
    doc.add(new Field(key, value, Field.Store.YES, Field.Index.ANALYZED));
  }


  public static Map<String, String> getMeshDiseases(Session session) throws PgkbException
  {
    Map<String, String> diseases = Maps.newHashMap();
    List rez = session.createQuery("select m.meshId,m.heading from MeSH m").list();
    for (Object result : rez)
    {
      Object[] fields = (Object[]) result;
      diseases.put((String) fields[0], (String) fields[1]);
    }
    return diseases;
  }



  public static Map<String, String> getSnomedDiseases(Session session) throws PgkbException
  {
    Map<String, String> diseases = Maps.newHashMap();
    String name;
    List drez;
    // The description query is prepared once and rebound for each current concept. The last
    // preferred term returned replaces the concept name, and a concept without one keeps its own
    // name.
    Query descQuery = session.createQuery("select d.term from SnoMedDescription d where d.concept.conceptId=? and d.descriptionType=?");
    List rez = session.createQuery("select c.conceptId, c.name from SnoMedConcept c where c.conceptStatus=?")
            .setParameter(0, ComponentStatus.CURRENT).list();
    for (Object result : rez)
    {
      Object[] fields = (Object[]) result;
      Long conceptId = (Long)fields[0];
      name = (String)fields[1];

      drez = descQuery.setParameter(0, conceptId).setParameter(1, DescriptionType.PREFERRED).list();
      for (Object dresult : drez)
      {
        name = (String)dresult;
      }
      diseases.put(conceptId.toString(), name);
    }
    return diseases;
  }


  protected static Map<String, String> getSearchHits(Directory idx, String searchTerm, String system) throws PgkbException
  {
    Map<String, String> results = Maps.newHashMap();
    IndexSearcher searcher = null;

    try
    {
      searcher = new IndexSearcher(idx, true);

      // search for disease
      org.apache.lucene.search.Query parsedQuery = new QueryParser(LuceneUtils.LUCENE_VERSION,
              "nameTokened", new StandardAnalyzer(LuceneUtils.LUCENE_VERSION)).parse(searchTerm + " AND dictionary:disease AND system:" + system);
      // Only the top 10 hits are fetched, so at most 10 candidates come back.
      TopDocs rs = searcher.search(parsedQuery, null, 10);


      // A single total hit, or a top score of at least 8.0, keeps only the first hit.
      if ((rs.totalHits == 1) ||(rs.getMaxScore() >= 8.0f)) // only one hit?? full score??
      {
        Document firstHit = searcher.doc(rs.scoreDocs[0].doc);
        results.put(firstHit.getFieldable("name").stringValue(),
                firstHit.getFieldable("accessionId").stringValue());
      }
      else if (rs.totalHits > 1)
      {
        // Candidates are keyed by name, so hits with the same name collapse to one accession id.
        // If the search term equals a name exactly, only that candidate is returned, and zero hits
        // leave the map empty.
        Map<String,String> hitMap = Maps.newHashMap();

        for (ScoreDoc scoreDoc : Arrays.asList(rs.scoreDocs))
        {
          Document hit = searcher.doc(scoreDoc.doc);
          hitMap.put(hit.getFieldable("name").stringValue(),
                    hit.getFieldable("accessionId").stringValue());
        }

        if (hitMap.keySet().contains(searchTerm))  // multiple hits - but exact hit?
        {
          results.put(searchTerm, hitMap.get(searchTerm));
        }
        else
        {
          results.putAll(hitMap);
        }
      }
    }
    catch (Exception ex)
    {
      throw new PgkbException("Error searching disease index", ex);
    }
    finally
    {
      LuceneUtils.closeQuietly(null, searcher);
    }
    return results;
  }


  public static Set<String> getDiseaseIdsWithData(Session session) throws PgkbException
  {
    Set<String> accIds = Sets.newHashSet();

    try
    {
      // UNION removes duplicates across all the tables. Submission rows with id PS0 are excluded,
      // and from that table only ids present in diseases count.
      SQLQuery query = session.createSQLQuery("select distinct diseaseid from datasetdiseaseassoc\n" +
              "union select distinct diseaseid from pathwaydiseaseassoc\n" +
              "union select distinct diseaseid from phenotypedatasetdiseaseassoc\n" +
              "union select distinct interactingdiseaseid from relationshipreports\n" +
              "union select distinct diseaseid from relationshipreports\n" +
              "union select distinct diseaseid from varphenodiseaseassoc\n" +
              "union select distinct dramevelAccessionId from litannrelateddiseases\n" +
              "union select distinct dramevelAccessionId from litanninteractingdiseases\n" +
              "union select distinct diseaseid from pwyaffiliateddiseaseassoc\n" +
              "union select distinct dramevelAccessionId from preview.objectsubmissionassociations where submissionid<>'PS0' and dramevelAccessionId in (select diseaseid from diseases)");
      List rez = query.list();

      for (Object obj : rez)
      {
        accIds.add((String) obj);
      }
    }
    catch (Exception ex)
    {
      throw new PgkbException("Error getting diseases w/o data", ex);
    }
    return accIds;
  }


  public static Set<Long> getEligibleSnoMedConcepts(final Session session)
    {
      Set<Long> m_snomedIds = Sets.newHashSet();
      // Only concepts flagged pgkbRelevant that have at least one MeSH term are returned;
      // makeChangeList creates ADD operations from these.
      List rez = session.createQuery("select c.conceptId from SnoMedConcept c where c.pgkbRelevant=? and exists elements(c.meshTerms)")
              .setParameter(0, true).list();
      for (Object result : rez)
      {
        Long conceptId = (Long) result;
        m_snomedIds.add(conceptId);
      }
      return m_snomedIds;
    }

  public static String fixDiseaseName(String name)
  {
    return name.replaceAll(sf_nameSuffix, "");
  }


}
