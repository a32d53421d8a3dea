package org.dramevel.webapp.webwork.annotation;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.dramevel.api.Strand;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.db.DbVariantName;
import org.dramevel.util.VariantUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action class for returning some variant resource links info related to a given rs ID.
 *
 *
 */
public class FindVariantResourceLinkAction extends BasicAction implements HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(FindVariantResourceLinkAction.class);
  private String m_rsId;

  public void setRsId(String value) {
    m_rsId = StringUtils.trim(value);
  }

  /**
   * Lookup the VariantResourceLink for an rs ID.
   *
   * @return Returns a JSON representation of the variant. In the case of an
   * error, the JSON result will contain an error element.
   */
  public String ajaxLoad() {
    sf_logger.debug("in ajaxLoad()...rsId: {}", m_rsId);

    try {

      JSONObject json_results = new JSONObject();
      // A null result gives an empty JSON object, unless the lookup added action errors.
      VariantResourceLinks vrl = AnnotateVariantAction.lookupVariantResourceLink(this, getHibernateSession(), m_rsId);
      if (vrl != null) {
        json_results.put("rsId", m_rsId);

        //convert the gene symbols to an array and add them to the json results
        JSONArray genes = new JSONArray();
        JSONArray geneIds = new JSONArray();
        JSONArray geneStrands = new JSONArray();
        if (vrl.getGeneSymbols() != null) {
          // Symbols, ids and strands are read as parallel arrays indexed by position in ids. So
          // symbols must have at least as many entries as ids.
          String[] symbols = vrl.getGeneSymbols().split(";");
          String[] ids = vrl.getGeneIds().split(";");
          String[] strands = lookupGeneStrands(ids);
          for (int x = 0; x < ids.length; x++) {
            genes.put(symbols[x]);
            geneIds.put(ids[x]);
            geneStrands.put(strands[x]);
          }
        }
        json_results.put("genes", genes);
        json_results.put("geneIds", geneIds);
        json_results.put("geneStrands", geneStrands);

        //convert the variant names to an array and add them to the json results
        JSONArray names = new JSONArray();
        List rez = getHibernateSession().createQuery("from DbVariantName vn where vn.rsid=?").setParameter(0, vrl.getDbSnpId()).list();
        for (Object result : rez) {
          final DbVariantName vn = (DbVariantName) result;
          names.put(vn.getName());
        }
        json_results.put("names", names);

        //calculate the alleles and genotypes and add them to the json results
        SortedSet<String> alleleSet = AnnotateVariantAction.processAlleles(vrl);
        // convertToArray returns null for an empty set, and org.json removes a key put with a null
        // value. So "alleles" or "genotypes" is absent rather than empty.
        json_results.put("alleles", convertToArray(alleleSet));
        json_results.put("genotypes", convertToArray(AnnotateVariantAction.calculateGenotypes(alleleSet)));
        json_results.put("aaChange", VariantUtils.makeResidueTranslation(vrl));
        // Any strand other than PLUS, including null, is shown as "-".
        json_results.put("strand", vrl.getStrand() == Strand.PLUS ? "+" : "-");
      }

      // Action errors from the lookup take precedence over any results built above.
      if (hasActionErrors()) {
        return ajaxActionErrors();
      }

      setAjaxJsonResult(json_results);
      return "ajaxResult";
    } catch (Exception ex) {
      sf_logger.error("Error creating JSON object for the VariantResourceLink", ex);
      return ajaxError(ex);
    }
  }

  /**
   * Lookup the strand for each gene in geneIds.
   *
   * @return Returns an array with either "+" or "-" for each gene in geneIds
   */
  private String[] lookupGeneStrands(String[] geneIds) {
    // Returns null for no ids. Callers pass the result of split, which always has at least one
    // element.
    if (geneIds == null || geneIds.length == 0) {
      return null;
    }
    String[] strands = new String[geneIds.length];
    for (int i = 0; i < geneIds.length; i++) {
      try {
        //query for the strand for the gene id
        final List rez = getHibernateSession().createQuery("select g.strand from DbGene g where g.accessionId=?").setParameter(0, geneIds[i]).list();
        // A strand is set only when exactly one gene row matches; otherwise that slot stays null.
        // A failed query is logged and the remaining genes are still looked up.
        if (rez.size() == 1) {
          Strand strand = (Strand) rez.iterator().next();
          strands[i] = strand == Strand.PLUS ? "+" : "-";
        }
      } catch (Exception ex) {
        sf_logger.warn("Couldn't query strand for gene " + geneIds[i]);
      }
    }
    return strands;
  }

  /**
   * Convert the set into an array of Strings. If the set is null or empty, return null.
   *
   * @return Returns an JSONArray of Strings that contains the values from the set.
   */
  private JSONArray convertToArray(Collection<String> values) {
    JSONArray jsonArray = null;
    if (values != null && !values.isEmpty()) {
      jsonArray = new JSONArray();
      for (String value : values) {
        jsonArray.put(value);
      }
    }
    return jsonArray;
  }
}
