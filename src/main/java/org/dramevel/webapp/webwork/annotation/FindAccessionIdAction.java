package org.dramevel.webapp.webwork.annotation;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.Haplotype;
import org.dramevel.db.DbHaplotype;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action class for querying the Lucene Index to return
 * an AccessionId for a name.
 *
 *
 */
public class FindAccessionIdAction extends BasicAction implements HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(FindAccessionIdAction.class);
  private String m_name;
  private ObjectType m_type;
  private LuceneObjectFinder m_finder = null;

  public void setName(String name) {
    this.m_name = name.trim();
  }

  public void setType(ObjectType type) {
    m_type = type;
  }

  /**
   * Get AccessionId for a name; if the name can map to multiple AccessionIds, return the set of all AccessionIds
   * @return Return a JSON Object containing the AccessionId.
   */
  public String ajaxGetAccessionId() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("in ajaxGetAccessionId()...name: " + m_name);
    }
    // A new finder is made on each call and kept in the field so that jsonAccIdSet can reuse the
    // same open finder when several matches are found.
    m_finder = new LuceneObjectFinder();

    JSONObject json_results = new JSONObject();
    try {
      m_finder.open();

      AccessionIdentifier accId = null;
      // Any type other than the five handled here leaves accId null, so it gets the "new object"
      // error below.
      switch (m_type) {
        case HAPLOTYPE:
          //haplotype names
          accId = m_finder.getExactNameMatch(m_name, m_type);
          break;
        case PATHWAY:
          //pathway names
          accId = m_finder.getExactNameMatch(m_name, m_type);
          break;
        case GENE:
          SortedSet<LuceneAccessionIdentifier> accIds = m_finder.getGenes(m_name);
          // Only a single gene match becomes the result. More than one goes to the
          // multiple-results handler, which looks the name up again to list every candidate. A
          // null or empty set leaves accId null.
          if(accIds != null && accIds.size() == 1) {
            accId = accIds.first();
          } else if (accIds != null && accIds.size() > 1) {
            throw new MultipleResultsException();
          }
          break;
        case DRUG:
          // Drug and disease lookups return at most one identifier here, so these types never
          // throw MultipleResultsException from this switch.
          accId = m_finder.getDrugIdentifier(m_name, true);
          break;
        case DISEASE:
          accId = m_finder.getDiseaseIdentifier(m_name, true);
      }

      if (accId != null) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug(" accessionId = " + accId.getAccessionId());
        }

        // The response has the shape {"result": {"id", "name", "type"}}.
        json_results.put("result", jsonAccIdBuilder(getHibernateSession(), accId));
      } else {
        //log if we cannot find the accessionId
        sf_logger.debug("Cannot find accessionId for " + m_name);

        //gene, haplotype and pathway get a "data not found" error, other types a "new object" error
        if (m_type == ObjectType.GENE || m_type == ObjectType.HAPLOTYPE || m_type == ObjectType.PATHWAY) {
          json_results.put("error", buildJsonError(this, "ajax.err.dataNotFound", m_type));
        } else {
          json_results.put("error", buildJsonError(this, "ajax.err.newObject", m_type));
        }
      }
    } catch (JSONException ex) {
      sf_logger.warn("Error creating JSON object for the accessionId", ex);
      return ajaxError(ex);
    } catch (MultipleResultsException ex) {
      // Error and candidate list are put in that order. If building the list fails, the response
      // still carries the error alone, and the failure only shows in the log.
      try {
        json_results.put("error", buildJsonError(this, "ajax.err.multipleResults", m_type));
        json_results.put("result", jsonAccIdSet(getHibernateSession()));
      } catch (JSONException e) {
        sf_logger.error("Error creating JSON object", e);
      } catch (PgkbException e) {
        sf_logger.error("Error retrieving the data from LuceneIndex", e);
      }
    } catch (PgkbException ex) {
      sf_logger.warn("Error retrieving the data from LuceneIndex", ex);
      try {
        json_results.put("error", buildJsonError(this, "ajax.err.search", m_type));
      } catch (JSONException e) {
        sf_logger.error("Error creating JSON object", e);
      }
    } finally {
      m_finder.close();
    }


    // Every handled branch ends here, so the client gets a JSON object with "result", "error" or
    // both. Only a JSONException from the main block returns ajaxError instead.
    setAjaxJsonResult(json_results);

    return "ajaxResult";
  }

  /**
   * Query the Lucene Index based on the m_name and m_type and create a JSONArray
   * @param session the Hibernate session for looking up data
   * @return JSONArray, which contains the AccessionIds
   * @throws JSONException if unable to create a JSON object properly
   * @throws org.dramevel.exception.PgkbException if the Lucene lookup fails
   */
  private JSONArray jsonAccIdSet(Session session) throws JSONException, PgkbException {
    SortedSet<LuceneAccessionIdentifier> accIdSet = null;
    switch (m_type) {
      case GENE:
        accIdSet = m_finder.getGenes(m_name);
        break;
      case DRUG:
        accIdSet = m_finder.getDrugs(m_name, true);
        break;
      case DISEASE:
        accIdSet = m_finder.getDiseases(m_name, true);
        break;
      default:
        break;
    }
    return jsonAccIdSetBuilder(session, accIdSet);
  }

  /**
   * This is a helper method to turn a Set of Lucene's AccessionIdentifiers into JSON
   * @param accIdSet a SortedSet of Lucene AccessionIdentifiers
   * @return JSONArray of the AccessionIdentifiers
   * @throws JSONException if unable to create a JSON object properly
   */
  public static JSONArray jsonAccIdSetBuilder(Session session, SortedSet<? extends AccessionIdentifier> accIdSet)
      throws JSONException {
    JSONArray jAccIds = new JSONArray();
    if(accIdSet != null) {
      for (AccessionIdentifier accId : accIdSet) {
        jAccIds.put(jsonAccIdBuilder(session, accId));
      }
    }

    return jAccIds;
  }

  /**
   * This is a helper method to turn Lucene's AccessionIdentifier into JSON
   *
   * @param accId one AccessionIdentifier
   * @return JSONObject with the id, name and type of the AccessionIdentifier
   * @throws JSONException if unable to create a JSON object properly
   */
  public static JSONObject jsonAccIdBuilder(Session session, AccessionIdentifier accId)
      throws JSONException {

    JSONObject jAccId = new JSONObject();
    jAccId.put("id", accId.getAccessionId());
    // A haplotype name is the gene symbol followed by the haplotype name, e.g. "ABC" and "*2" give
    // "ABC*2". This needs a DbHaplotype row for the id.
    if (accId.getObjectType() == ObjectType.HAPLOTYPE) {//for haplotype, we need an extra query to build the name
      final Haplotype hap = (Haplotype) session.get(DbHaplotype.class, accId.getAccessionId());
      jAccId.put("name", hap.getGene().getSymbol() + hap.getName());
    } else if (accId.getSymbol() != null) {
      jAccId.put("name", accId.getSymbol());
    } else {
      jAccId.put("name", accId.getName());
    }
    jAccId.put("type", accId.getObjectType().getShortName());
    return jAccId;
  }

  /**
   * This is a helper method to build a JSONObject for an Error/Warning message
   * @param action the indirect base class for calling this method
   * @param errorId a unique key of a message in a resource bundle or property files
   * @param type an ObjectType for generating the en-detail error message; can be null
   * @return JSONObject for an Error/Warning message
   * @throws JSONException if unable to create a JSON object properly
   */
  public static JSONObject buildJsonError(final BasicAction action, String errorId, @Nullable ObjectType type)
      throws JSONException {
    JSONObject jError = new JSONObject();

    // Looks up "<errorId>.code", e.g. "ajax.err.search.code". A blank text leaves "errCode" out of
    // the object.
    String txt = action.getText(errorId + ".code");
    if (StringUtils.isNotBlank(txt)) {
      jError.put("errCode", txt);
    }

    txt = action.getText(errorId + ".msg");
    if (StringUtils.isNotBlank(txt)) {
      jError.put("errMsg", txt);
    } else {//if the message is defined using one line only, without the code and msg suffix
      txt = action.getText(errorId);
      if (StringUtils.isNotBlank(txt)) {
        jError.put("errMsg", txt);
      }
    }

    if (type != null) {
      jError.put("type", type.getShortName());
    }
    return jError;
  }

}
