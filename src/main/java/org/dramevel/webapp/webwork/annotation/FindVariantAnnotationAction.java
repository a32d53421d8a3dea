/*
 * Sorts a pasted block of PMIDs into those with variant annotations and those without, recording
 * for each annotated PMID its annotation ids, rsids and related drugs. setPmids fills a set of ids
 * that execute later walks. One query is built once with its article-type parameter fixed, and
 * only the PMID parameter is rebound for each id. The view reads the results through
 * getAnnotatedPmids, getRsids, getDrugs and getUnannotatedPmids. Any exception adds an action
 * error and returns INPUT.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class FindVariantAnnotationAction extends BasicAction implements HibernateAware {
  /**
   * A hash set drops repeated ids, so getPmids joins them in hash order, not in input order.
   */
  private Set<String> m_pmids = Sets.newHashSet();
  private SortedSet<String> m_unannotatedPmids = Sets.newTreeSet();
  /**
   * HashMultimap keeps each pmid-value pair once; two annotations with the same rsid for one PMID
   * leave one rsid entry.
   */
  private Multimap<String, Long> m_annotatedPmids = HashMultimap.create();
  private Multimap<String, String> m_pmidRsidMap = HashMultimap.create();
  private Multimap<String, AccessionIdentifier> m_pmidDrugMap = HashMultimap.create();

  public void setPmids(String pmids) throws IOException {
    pmids = StringUtils.stripToNull(pmids);
    if (pmids != null) {
      BufferedReader reader = new BufferedReader(new StringReader(pmids));
      String line;
      while ((line = reader.readLine()) != null) {
        Iterable<String> data;
        // The separator is chosen per line by priority: "123, 456;789" contains a comma, so it
        // yields "123" and "456;789". Empty tokens are dropped.
        if (line.contains(",")) {
          data = Splitter.on(",").trimResults().omitEmptyStrings().split(line);
        } else if (line.contains(";")) {
          data = Splitter.on(";").trimResults().omitEmptyStrings().split(line);
        } else {
          data = Splitter.on(" ").trimResults().omitEmptyStrings().split(line);
        }
        for (String id : data) {
          m_pmids.add(id);
        }
      }
    }
  }

  public String getPmids() {
    return Joiner.on('\n').join(m_pmids);
  }

  public Multimap<String, Long> getAnnotatedPmids() {
    return m_annotatedPmids;
  }

  /**
   * Guava returns an empty collection for a PMID with no entries, not null.
   */
  public Collection<String> getRsids(String pmid) {
    return m_pmidRsidMap.get(pmid);
  }

  public Collection<AccessionIdentifier> getDrugs(String pmid) {
    return m_pmidDrugMap.get(pmid);
  }

  public SortedSet<String> getUnannotatedPmids() {
    return m_unannotatedPmids;
  }

  @Override
  public String execute() {
    try {
      Session session = getHibernateSession();
      final Query query = session.createQuery("select va from DbBasicVariantAnnotation va, Literature lit " +
          "where lit.type = ? and lit.resourceId = ? and lit.id=va.literatureId").setParameter(0, LiteratureType.ARTICLE);
      for (String pmid : m_pmids) {
        List rez = query.setParameter(1, pmid).list();
        // PMIDs with no matching annotation go into the sorted set, so they come out in string
        // order.
        if (rez.size() == 0) {
          m_unannotatedPmids.add(pmid);
        } else {
          for (Object obj : rez) {
            BasicVariantAnnotation va = (BasicVariantAnnotation) obj;
            m_annotatedPmids.put(pmid, va.getId());
            if (va.getLocation().getRsId() != null) {
              m_pmidRsidMap.put(pmid, va.getLocation().getRsId());
            }
            for (AccessionIdentifier accId : va.getRelatedDrugs()) {
              m_pmidDrugMap.put(pmid, accId);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Maps filled for PMIDs handled before the failure stay filled.
      addActionError(ex);
      return INPUT;
    }
    return SUCCESS;
  }
}
