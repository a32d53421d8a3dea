/*
 * Gathers three groups of article literature for the publication summary page and puts them on the
 * request: citations of pathways, citations of VIP annotations, and the members of a named
 * literature set. PubMed ids from the first two groups are collected first, so the third group
 * lists only publications not already shown. A combined count of all three groups is also set.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.annotation.VipAnnotation;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action populates all the literature for the publication summary and
 * outputs it to the JSP.
 *
 */
public class PublicationSummaryAction extends BasicAction implements HibernateAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(PublicationSummaryAction.class);


  /**
   * Default constructor.
   */
  public PublicationSummaryAction() {
  }

  @SuppressWarnings({"unchecked"})
  public String execute() {
    Session session = getHibernateSession();

    // set of pmids associated with annotations
    Set<String> otherPmids = Sets.newHashSet();

    sf_logger.debug("Loading pathways");
    // The tree map keeps the pathways sorted. If a pathway matches several rows, put keeps only
    // the last literature row for it.
    Map<Pathway, Literature> pathPubMap = Maps.newTreeMap();
    // Only internal pathways whose pggPmid equals an article's resource id are joined. Each row is
    // a two-element array holding the pathway, then the literature.
    List rez = session.createQuery(
        "select p, lit from DbPathway p, Literature lit where " +
          "p.external=false and p.pggPmid is not null and p.pggPmid = lit.resourceId and lit.type = ?")
        .setParameter(0, LiteratureType.ARTICLE)
        .list();
    for (Object result : rez) {
      Object[] data = (Object[])result;
      Literature lit = (Literature)data[1];
      pathPubMap.put((Pathway)data[0], lit);
      if (lit.getType() == LiteratureType.ARTICLE) {
        otherPmids.add(lit.getResourceId());
      }
    }

    sf_logger.debug("Loading VIPs");
    Map<VipAnnotation, Literature> vipPubMap = Maps.newTreeMap();
    // Same shape as the pathway query: each row holds the annotation, then the article matching
    // its citationPmid.
    rez = session.createQuery(
        "select va, lit from DbVipAnnotation va, Literature lit where " +
          "va.citationPmid is not null and va.citationPmid = lit.resourceId and lit.type = ?")
        .setParameter(0, LiteratureType.ARTICLE)
        .list();
    for (Object result : rez) {
      Object[] data = (Object[])result;
      Literature lit = (Literature)data[1];
      vipPubMap.put((VipAnnotation)data[0], lit);
      if (lit.getType() == LiteratureType.ARTICLE) {
        otherPmids.add(lit.getResourceId());
      }
    }

    sf_logger.debug("Loading other pubs");
    Set<Literature> otherPubSet = Sets.newTreeSet();
    // Returns the PMID strings of the named set rather than Literature objects, so each PMID is
    // resolved through litQuery below.
    rez = session.createQuery("select p from LiteratureSet ls join ls.pmids p where ls.name=?")
        .setParameter(0, "DrameVel Publications")
        .list();
    // Built once with the type bound; only the resourceId parameter changes on each pass.
    Query litQuery = session.createQuery("from Literature lit where lit.type = ? and lit.resourceId = ?")
        .setParameter(0, LiteratureType.ARTICLE);
    // Declared outside the try block so the catch can report which PMID was being handled.
    String pmid = null;
    try {
      for (Object obj : rez) {
        pmid = (String)obj;
        // Skips PMIDs already listed under a pathway or a VIP, so a publication is not counted
        // twice.
        if (otherPmids.contains(pmid)) {
          continue;
        }

        litQuery.setString(1, pmid);
        Literature lit = (Literature)litQuery.uniqueResult();
        // A PMID with no stored article is created through LiteratureUtils, and the same query is
        // run again to fetch it.
        if (lit == null) {
          LiteratureUtils.createArticle(pmid);
          lit = (Literature)litQuery.uniqueResult();
        }
        otherPubSet.add(lit);
      }
    } catch (Exception ex) {
      // Any exception ends the loop. Publications resolved before it stay in otherPubSet and are
      // still published below.
      addActionError("Can't load literature from literature set (PMID:" + pmid + ")", null, ex, false);
    }
    setRequestAttribute("pathPubMap", pathPubMap);
    setRequestAttribute("vipPubMap", vipPubMap);
    setRequestAttribute("otherPubSet", otherPubSet);
    // The three sizes are added together, e.g. 4 pathways, 6 VIPs and 3 other pubs give 13.
    setRequestAttribute("totalPubs", pathPubMap.size() + vipPubMap.size() + otherPubSet.size());

    return SUCCESS;
  }
}
