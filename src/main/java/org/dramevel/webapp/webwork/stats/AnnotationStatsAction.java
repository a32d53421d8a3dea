/*
 * Gathers curation statistics about clinical and variant annotations using a series of HQL and
 * native SQL queries, and exposes the results to the view through getters. execute first fills
 * m_statistics with count strings under numbered labels, then groups clinical annotations that
 * share an rsid and a drug, then walks every variant annotation that has genes to index PMIDs and
 * annotation ids by gene and drug accession id. ajaxMoreNonClinRsids separately returns, as JSON,
 * the rsids that have variant annotations but no clinical ones. A failure in execute is recorded
 * as an action error, and the page still renders with whatever was collected before it.
 */
package org.dramevel.webapp.webwork.stats;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class AnnotationStatsAction extends BasicAction implements HibernateAware
{
  /**
   * A TreeMap sorts the keys as strings, so the zero-padded "01." to "13." prefixes make the
   * labels list in numeric order; "10." sorts after "09." only because of the padding.
   */
  private SortedMap<String,String>                  m_statistics = Maps.newTreeMap();
  /**
   * TreeMultimap.create() orders both keys and values by natural ordering, so ClinicalAnnotation
   * values must be Comparable, and two values that compare equal under one key are kept once.
   */
  private Multimap<String,ClinicalAnnotation>       m_duplicateClinicalAnnotations = TreeMultimap.create();
  /**
   * The PMIDs for each gene are kept sorted and without duplicates, so an article cited by several
   * of a gene's annotations is listed once.
   */
  private Multimap<String,String>                   m_genePmidMap = TreeMultimap.create();
  private Multimap<String,String>                   m_drugPmidMap = TreeMultimap.create();
  /**
   * A HashMultimap keeps each annotation id once per gene, in no particular order.
   */
  private Multimap<String, Long>                    m_geneVarAnnMap = HashMultimap.create();
  private Multimap<String, Long>                    m_drugVarAnnMap = HashMultimap.create();
  /**
   * Gene and drug identifiers share this map, keyed by accession id; a later put for the same id
   * replaces the earlier object.
   */
  private Map<String, AccessionIdentifier>          m_objMap = Maps.newHashMap();
  /**
   * The distinct PMIDs across every variant annotation that has genes.
   */
  private Set<String>                               m_pmids = Sets.newHashSet();


  /**
   * Bean constructor.
   */
  public AnnotationStatsAction()
  {
    super();
  }

  public SortedMap<String,String> getStatistics()
  {
    return m_statistics;
  }
  public Multimap<String,ClinicalAnnotation> getDuplicateClinicalAnnotations()
  {
    return m_duplicateClinicalAnnotations;
  }
  public Multimap<String,String> getGenePmidMap()
  {
    return m_genePmidMap;
  }
  public Multimap<String,String> getDrugPmidMap()
  {
    return m_drugPmidMap;
  }
  public Multimap<String, Long> getGeneVarAnnMap()
  {
    return m_geneVarAnnMap;
  }
  public Multimap<String, Long> getDrugVarAnnMap()
  {
    return m_drugVarAnnMap;
  }
  public Map<String, AccessionIdentifier> getObjMap()
  {
    return m_objMap;
  }
  public Set<String> getPmids()
  {
    return m_pmids;
  }

  @Override
  public String execute()
  {
    try
    {
      Session session = getHibernateSession();
      // Each count query returns a single row, so iterate().next() takes it and toString() turns
      // the count into text.
      m_statistics.put("01. # of clinical annotations", session.createQuery("select count(*) from DbClinicalAnnotation").iterate().next().toString());
      m_statistics.put("02. # of RSIDs with clinical annotations", session.createQuery("select count(distinct ca.location.rsId) from DbClinicalAnnotation ca where ca.location.rsId is not null").iterate().next().toString());
      m_statistics.put("03. # of drugs with clinical annotations", session.createQuery("select count(distinct d.accessionId) from DbClinicalAnnotation ca join ca.relatedDrugs d").iterate().next().toString());
      m_statistics.put("04. # of diseases with clinical annotations", session.createQuery("select count(distinct d.accessionId) from DbClinicalAnnotation ca join ca.relatedDiseases d").iterate().next().toString());
      // level 1 includes level 1A and level 1B
      m_statistics.put("05. # of level 1A & 1B clinical annotations", session.createQuery("select count(ca.id) from DbClinicalAnnotation ca where ca.levelOfEvidence.term like '1%'").uniqueResult().toString());
      // level 2 includes 2A and 2B
      m_statistics.put("06. # of level 2A & 2B clinical annotations", session.createQuery("select count(ca.id) from DbClinicalAnnotation ca where ca.levelOfEvidence.term like '2%'").uniqueResult().toString());
      m_statistics.put("07. # of level 3 & 4 clinical annotations", session.createQuery("select count(ca.id) from DbClinicalAnnotation ca where (ca.levelOfEvidence.term like '3%' or ca.levelOfEvidence.term like '4%')").uniqueResult().toString());
      m_statistics.put("08. # of variant annotations", session.createQuery("select count(va.id) from DbBasicVariantAnnotation va").iterate().next().toString());
      m_statistics.put("09. # of RSIDs with variant annotations", session.createQuery("select count(distinct va.location.rsId) from DbBasicVariantAnnotation va where va.location.rsId is not null").iterate().next().toString());
      m_statistics.put("10. # of drugs with variant annotations", session.createQuery("select count(distinct d.accessionId) from DbBasicVariantAnnotation va join va.relatedDrugs d").iterate().next().toString());
      // This joins the two annotation types on rsid. The join repeats an rsid once per matching
      // pair, so distinct is what keeps the count per rsid.
      m_statistics.put("11. # of RSIDs with variant AND clinical annotations", session.createQuery("select count(distinct va.location.rsId) from DbBasicVariantAnnotation va, DbClinicalAnnotation ca where va.location.rsId = ca.location.rsId").iterate().next().toString());
      m_statistics.put("12. # of drugs with variant AND clinical annotations", session.createQuery("select count(distinct vad.accessionId) from DbBasicVariantAnnotation va join va.relatedDrugs vad, DbClinicalAnnotation  ca join ca.relatedDrugs cad where vad.accessionId = cad.accessionId").iterate().next().toString());
      m_statistics.put("12. # of drugs with variant AND clinical annotations", session.createQuery("select count(distinct vad.accessionId) from DbBasicVariantAnnotation va join va.relatedDrugs vad, DbClinicalAnnotation  ca join ca.relatedDrugs cad where vad.accessionId = cad.accessionId").iterate().next().toString());
      // The CTE collects the rsids that have clinical annotations. The left join followed by
      // "ca.rsid is null" keeps only variant rsids with no match, and get(0) reads the single
      // count row.
      m_statistics.put("13. # of RSIDs with variant AND NO clinical annotations", session.createSQLQuery(
          "with ca as (\n" +
          "  select vlb.rsid\n" +
          "  from clinicalannotations ca\n" +
          "  join variantlocations vlb on (ca.variantlocationid=vlb.variantlocationid)\n" +
          ")\n" +
          "select count(distinct vl.rsid)\n" +
          "from variantannotations va\n" +
          "join variantlocations vl on (va.variantlocationid=vl.variantlocationid)\n" +
          "left join ca on (vl.rsid=ca.rsid)\n" +
          "where ca.rsid is null").list().get(0).toString());

      // track duplicate annotations
      List rez = session.createSQLQuery("select c.rsid, b.drugId, count(*) from ClinicalAnnotations a, ClinicalAnnDrugAssoc b, VariantLocations c " +
          "where a.clinicalAnnotationId = b.clinicalAnnotationId and a.variantLocationId = c.variantLocationId " +
          "group by c.rsid, b.drugId " +
          "having count(*) > 1 " +
          "order by count(*) desc").list();
      // Each row is an rsid, a drug id and a repeat count, sorted by the count in descending
      // order. The count column is not read, and the two lookups are prepared only when at least
      // one group exists.
      if (rez.size() > 0)
      {
        // These queries are created once and have their positional parameters rebound on each pass
        // through the loop.
        Query query = session.createQuery(
            "select ca from DbClinicalAnnotation ca join ca.relatedDrugs d where ca.location.rsId = ? and d.accessionId = ?");
        Query drugNameQuery = session.createQuery("select a.name from DbAccessionIdentifier a where a.accessionId = ?");
        for (Object obj : rez)
        {
          Object[] data = (Object[]) obj;
          String rsid = (String) data[0];
          String drugId = (String) data[1];
          // The drug name is expected to exist. If the lookup returns no row, next() throws, and
          // the outer catch stops the rest of execute.
          String drugName = (String) drugNameQuery.setString(0, drugId).iterate().next();
          // The key reads, for example, "rs1 and X", so the groups sort alphabetically by rsid and
          // then by drug name.
          String key = rsid + " and " + drugName;

          List<ClinicalAnnotation> annotations = query.setString(0, rsid).setString(1, drugId).list();
          for (ClinicalAnnotation cAnn : annotations)
          {
            m_duplicateClinicalAnnotations.put(key, cAnn);
          }

        }
      }

      Query dictQuery = session.createQuery("select l.resourceId from Literature l where l.id = ?");
      // The HQL size filter selects only annotations whose location has at least one gene.
      List<BasicVariantAnnotation> variantAnnotations = session.createQuery("from DbBasicVariantAnnotation va where va.location.genes.size > 0").list();
      for (BasicVariantAnnotation va : variantAnnotations)
      {
        if (va.getLocation().getGenes() == null)
        {
          continue;
        }
        // The literature's resourceId is used as the PMID, with one value per annotation read
        // through the reusable dictQuery.
        String pmid = (String)dictQuery.setParameter(0, va.getLiteratureId()).iterate().next();
        m_pmids.add(pmid);
        SortedSet<AccessionIdentifier> genes = va.getLocation().getGenes();
        // Every gene on the location gets this annotation's PMID and id.
        for (AccessionIdentifier ai : genes)
        {
          String geneId = ai.getAccessionId();
          m_objMap.put(geneId,ai);
          m_genePmidMap.put(geneId, pmid);
          m_geneVarAnnMap.put(geneId, va.getId());
        }
        // Drugs are indexed in the same way as genes, using the related-drug accession ids.
        for (AccessionIdentifier accId : va.getRelatedDrugs())
        {
          m_objMap.put(accId.getAccessionId(), accId);
          m_drugPmidMap.put(accId.getAccessionId(), pmid);
          m_drugVarAnnMap.put(accId.getAccessionId(), va.getId());
        }
      }
    }
    catch (Exception ex)
    {
      String msg = "Error calculating statistics";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  /**
   * This runs the same anti-join as statistic 13 but lists the rsids and names PREVIEW-schema
   * tables explicitly. The query is outside the try block, so its errors propagate to the caller.
   */
  public String ajaxMoreNonClinRsids() throws PgkbException
  {
    JSONObject json = new JSONObject();

    Session session = getHibernateSession();
    List rez = session.createSQLQuery(
        "with ca as (\n" +
        "  select vlb.rsid\n" +
        "  from PREVIEW.clinicalannotations ca\n" +
        "  join PREVIEW.variantlocations vlb on (ca.variantlocationid=vlb.variantlocationid)\n" +
        ")\n" +
        "select distinct vl.rsid\n" +
        "from PREVIEW.variantannotations va\n" +
        "join PREVIEW.variantlocations vl on (va.variantlocationid=vl.variantlocationid)\n" +
        "left join ca on (vl.rsid=ca.rsid)\n" +
        "where ca.rsid is null order by 1").list();

    try
    {
      for (Object result : rez)
      {
        // With org.json's accumulate, a single rsid is stored as a plain value and two or more
        // become an array. When there are no results, the "rsids" key is absent.
        json.accumulate("rsids", result);
      }
      setAjaxJsonResult(json);
    }
    catch (JSONException ex)
    {
      return ajaxError(ex);
    }
    return "ajaxResult";
  }
}
