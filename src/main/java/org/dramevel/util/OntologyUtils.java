package org.dramevel.util;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.hibernate.Session;
import org.dramevel.api.DrugType;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OntologyUtils {

  private static final Logger sf_logger = LoggerFactory.getLogger(OntologyUtils.class);

  private OntologyUtils() {}

  /**
   * Check the DB for a term from a known resource with a given ID.
   */
  @SuppressWarnings("unchecked")
  public static OntologyTerm getOntologyTerm(Session session, OntologyResource resource, String ontologyId) throws PgkbException {
    // Exactly one match is returned, more than one throws, and no match returns null.
    List<OntologyTerm> results = session.createQuery("from DbOntologyTerm t where t.resource=? and t.ontologyId=?")
        .setParameter(0, resource)
        .setString(1, ontologyId)
        .list();
    if (results.size() == 1) {
      return results.get(0);
    } else if (results.size() > 1) {
      throw new PgkbException("Got "+results.size()+" ontology terms for ID: "+resource.getShortName()+":"+ontologyId);
    } else {
      return null;
    }
  }

  /**
   * Checks for "->" in the string and assumes it is a resource, e.g. DrugBank->DB001
   */
  public static OntologyTerm getOntologyTermFromTermOrId(Session session, String ontologyStr) throws PgkbException {
    // "DrugBank->DB001" splits into "DrugBank" and "DB001". A string with a second "->" gives more
    // than two parts and falls through to null.
    if(ontologyStr.contains("->")) {
      String[] parts = ontologyStr.split("->");
      // The resource name is lowercased before lookup, so "DrugBank" and "drugbank" resolve the
      // same.
      OntologyResource resource = OntologyResource.lookupByName(parts[0].toLowerCase());
      if (resource != null && parts.length == 2) {
        // a quoted value is a term name, otherwise it is an ontology ID
        if (parts[1].startsWith("\"") && parts[1].endsWith("\"")) {
          // Strips the surrounding quotes, so "\"aspirin\"" is looked up by the name aspirin.
          return getOntologyTermFromTerm(session, resource, parts[1].substring(1, parts[1].length()-1));
        } else {
          return getOntologyTerm(session, resource, parts[1]);
        }
      }
    }
    return null;
  }

  /**
   * Find term in DB with given name.
   */
  @SuppressWarnings("unchecked")
  public static OntologyTerm getOntologyTermFromTerm(Session lookupSession, OntologyResource resource, String ontologyTerm) throws PgkbException {
    // Both sides are lowercased, so the name match ignores case. Unlike the ID lookup, duplicates
    // raise MultipleResultsException.
    List<OntologyTerm> results = lookupSession.createQuery("from DbOntologyTerm t where t.resource=? and lower(t.term)=?")
        .setParameter(0, resource)
        .setParameter(1, ontologyTerm.toLowerCase())
        .list();
    if (results.size() == 1) {
      return results.get(0);
    } else if (results.size() > 1){
      throw new MultipleResultsException("Got "+results.size()+" ontology terms for ID: "+resource.getShortName()+":"+ontologyTerm);
    } else {
      return null;
    }
  }

  /**
   * Get a set of terms from a name. This may return no results.
   */
  public static Set<OntologyTerm> getOntologyTermsFromTerm(Session lookupSession,
      OntologyResource resource, String ontologyTerm) throws PgkbException {
    // The set collapses duplicate rows, and no match gives an empty set rather than null.
    Set<OntologyTerm> terms = Sets.newHashSet();
    @SuppressWarnings("unchecked")
    List<OntologyTerm> results = lookupSession.createQuery("from DbOntologyTerm t where t.resource=? and lower(t.term)=?")
        .setParameter(0, resource)
        .setString(1, ontologyTerm.toLowerCase())
        .list();
    for (OntologyTerm ot : results) {
      terms.add(ot);
    }
    return terms;
  }

  /**
   * Gets all objects of a given type for an OntologyTerm and it children
   * @param session   DB
   * @param term      term with which to start traversal
   * @param childType type of childs that we're interested in.
   * @return SortedSet with accessionIds
   */
  @SuppressWarnings("unchecked")
  public static SortedSet<AccessionIdentifier> getChildren(Session session, OntologyTerm term, ObjectType childType) throws PgkbException {
    // The sorted set keeps results ordered and counts an accession once even when it is reached
    // through several terms in the recursion.
    SortedSet<AccessionIdentifier> children = Sets.newTreeSet();

    List rez;
    // For drugs, objects whose type is CLASSIFICATION are left out.
    if(childType == ObjectType.DRUG){
      rez = session.createQuery("select accId from DbAccessionIdentifier accId, Db" + childType.getShortName()+
          " obj join obj.ontologyTerms t where t.resource=? and t.ontologyId=? and obj.type<>? and accId=obj.accessionId")
          .setParameter(0, term.getResource())
          .setParameter(1, term.getOntologyId())
          .setParameter(2, DrugType.CLASSIFICATION)
          .list();
    }else{
      rez = session.createQuery("select accId from DbAccessionIdentifier accId, Db" + childType.getShortName()+
          " obj join obj.ontologyTerms t where t.resource=? and t.ontologyId=? and accId=obj.accessionId")
          .setParameter(0, term.getResource())
          .setParameter(1, term.getOntologyId())
          .list();
    }
    for(Object obj: rez){
      children.add((AccessionIdentifier)obj);
    }
    // Descends depth first through every child term and merges their results into this set.
    for(OntologyTerm childTerm:term.getChildren()){
      children.addAll(getChildren(session,childTerm,childType));
    }
    return children;
  }

  //Filters terms to the ones that the are part of the resource
  public static SortedSet<OntologyTerm> filterOntologyTermsByResource(Set<OntologyTerm> terms, OntologyResource resource){
    SortedSet<OntologyTerm> termsOfThisSource = Sets.newTreeSet();

    for(OntologyTerm term: terms){
      // Resources are compared with ==, so a term matches only when it holds this same resource
      // instance.
      if(term.getResource()==resource){
        termsOfThisSource.add(term);
      }
    }
    return termsOfThisSource;
  }

  /**
   * Looks for the given ontology ID in PGKB and return if it exists.
   * @param searcher one to search
   * @param id  ontology ID
   */
  public static boolean ontologyIdExistsInPgkb(IndexSearcher searcher, String id) throws PgkbException {
    try {
      // Only genes, drugs and diseases count as being in PGKB.
      Query classQuery = LuceneQueryBuilder.getObjectTypeQuery(ObjectType.GENE, ObjectType.DRUG, ObjectType.DISEASE);

      BooleanQuery mainQuery = new BooleanQuery();
      mainQuery.add(classQuery, BooleanClause.Occur.MUST);
      // TermQuery is not analyzed, so the ID is lowercased here to match the lowercased indexed
      // form.
      mainQuery.add(new TermQuery(new Term("OntologyId", id.toLowerCase())), BooleanClause.Occur.MUST);

      // At most 10 documents are fetched, and they only feed the debug log. totalHits still counts
      // every match.
      TopDocs rs = searcher.search(mainQuery, null, 10);
      if (rs.totalHits > 0) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("totalHits: " + rs.totalHits);

          // Loading the stored fields of each hit happens only when debug logging is on.
          for (ScoreDoc scoreDoc : rs.scoreDocs) {
            Document hit = searcher.doc(scoreDoc.doc);

            String name =hit.getFieldable("Name").stringValue() + ":" + hit.getFieldable("AccessionId").stringValue();
            sf_logger.debug(name);
          }
        }
        return true;
      }
    } catch (Exception ex) {
      // Every failure, including index read errors, reaches callers as PgkbException.
      throw new PgkbException("Error running search", ex);
    }
    return false;
  }

  /**
   * Get the 5 character ATC codes from a list of ATC codes. For example, turn C10AA05 into C10AA.
   * @param atcCodes list of ATC codes of various lengths
   * @return  non-repeating set of the 5 character ATC parent codes.
   */
  public static Set<String> getAtcParents(List<String> atcCodes) {
    Set<String> atcParents = Sets.newHashSet();
    for (String atcCode : atcCodes) {
      // StringUtils.substring clamps to the string length, so "C10AA05" gives "C10AA" and a
      // shorter "C09" stays "C09". A null entry adds null.
      atcParents.add(StringUtils.substring(atcCode, 0, 5));
    }
    return atcParents;
  }


  /**
   * Look up the ontology term for an ATC code (e.g. C09AA02) or its parent depending on the failToParent variable.
   * @param session DB session
   * @param atcCode the ATC code to lookup
   * @param failToParent true if should find parents of an ATC code if the child isn't found. For example, look up
   *   C09AA02 if that isn't found, then C09AA if that isn't found, then C09A, then C09, then C.
   * @return the ontology term
   */
  public static OntologyTerm getAtcTerm(Session session, String atcCode, boolean failToParent) throws PgkbException {

    List<OntologyTerm> results = session.createQuery("from DbOntologyTerm t where t.resource=? and t.ontologyId=?")
        .setParameter(0, OntologyResource.ATC)
        .setString(1, atcCode)
        .list();
    if (results.size() == 1) {
      return results.iterator().next();
    } else if (results.size() == 0) {
      // if not found, go to the parent ATC code in the hierarchy and look that up
      String parentAtcCode = getParentAtcCode(atcCode);
      // With failToParent false, a miss returns null without trying any parent.
      if (parentAtcCode != null && failToParent) {
        return getAtcTerm(session, parentAtcCode, failToParent);
      }
      return null;
    } else {
      // More than one term for the same ATC code throws rather than picking one.
      throw new PgkbException("Error looking up parent ATC Term");
    }
  }

  /**
   * Look up the ontology term for an ATC code (e.g. C09AA02). If that isn't found, go to its parent in the hierarchy,
   * up to C09 and if that isn't found C, then return null.
   * @param session DB session
   * @param atcCode the ATC code to lookup
   */
  public static OntologyTerm getAtcTerm(Session session, String atcCode) throws PgkbException {
    return getAtcTerm(session, atcCode, true);
  }

  /**
   * Get the parent ATC code of an ATC code. For example, C09AA01 -> C09AA -> C09A -> C09 -> C. A top-level ATC code
   * returns null as its parent.
   * @param atcCode the ATC code to find the parent of
   * @return the parent ATC code
   */
  public static String getParentAtcCode(String atcCode) {
    int length = atcCode.length();
    // Lengths 2 and 3 both map to the one-letter level, and lengths 6 and 7 both map to the
    // five-character level. A length of 0 or over 7 gives null.
    switch (length) {
      case 1:
        // we can't get a parent
        return null;
      case 2:
        // C0 -> C
        return atcCode.substring(0,1);
      case 3:
        // C09 -> C
        return atcCode.substring(0,1);
      case 4:
        // C09A -> C09
        return atcCode.substring(0,3);
      case 5:
        // C09AA -> C09A
        return atcCode.substring(0,4);
      case 6:
        // C09AA0 -> C09AA
        return atcCode.substring(0,5);
      case 7:
        // C09AA01 -> C09AA
        return atcCode.substring(0,5);
      default:
        return null;
    }
  }
}
