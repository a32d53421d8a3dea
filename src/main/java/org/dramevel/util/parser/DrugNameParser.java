package org.dramevel.util.parser;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbOntologyTerm;

/**
 * Normalizes drug names by removing blacklisted terms.
 *
 */
public class DrugNameParser {
  private Set<String> m_blackList;

  Pattern pattern;

  @SuppressWarnings("unchecked")
  public DrugNameParser(Session dbSession) {
    List<DbOntologyTerm> results = dbSession
        .createQuery("from DbOntologyTerm ot where ot.resource=?")
        .setParameter(0, OntologyResource.DRUG_NAME_BLACKLIST)
        .list();

    m_blackList = Sets.newHashSet();

    OntologyTerm term;
    for (DbOntologyTerm result : results) {
      term = result;
      // The term is quoted so it matches literally, regex characters included.
      m_blackList.add(Pattern.quote(term.getTerm()));
    }
		
    // The set drops duplicate terms but keeps no fixed order. When one term contains another,
    // which one is removed first can vary.
    pattern = Pattern.compile(Joiner.on("|").join(m_blackList));
  }
	
  /**
   * Uses the blacklist database table (Ontology entry with OntologyResource of DRUG_NAME_BLACKLIST)
   * to convert the drug name to a "normalized" version.
   * @param originalDrugName
   * @return
   */
  public String normalize(String originalDrugName) {
    Matcher matcher = pattern.matcher(originalDrugName);
    // Trimming removes the spaces left where a term was cut out.
    return matcher.replaceAll("").trim();
  }
	
  public Set<String> getBlackList() {
    return m_blackList;
  }
}
