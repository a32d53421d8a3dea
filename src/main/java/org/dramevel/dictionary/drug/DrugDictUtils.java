package org.dramevel.dictionary.drug;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.DbDrug;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.dictionary.drug.db.AtcDrug;
import org.dramevel.dictionary.drug.db.DrugBankDrug;
import org.dramevel.dictionary.drug.db.DrugBankGeneAssociation;
import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.util.AlternateNameUtils;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.ChemUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.HttpCookieManager;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has utilities for generating, serializing and reading the DrameVel Drug Dictionary.
 */
public class DrugDictUtils {
  private final static Logger sf_logger = LoggerFactory.getLogger(DrugDictUtils.class);
  /**
   * This runtime directory is passed to ChemUtils when generating SMILES from a drug name.
   */
  private final static String sf_basePath = System.getProperty("DRAMEVEL")+"/runtime";
  /**
   * %s is replaced by the NDC ID, inserted verbatim.
   */
  private final static String sf_dailMedJsonUrl = "http://dailymed.nlm.nih.gov/dailymed/services/v1/ndc/%s/spls.json";
  /**
   * This maps DrugBank calculated property names to annotation types. Keys outside it are ignored
   * by makeDataAnnotations.
   */
  private static final Map<String,DataAnnotationType> sf_drugBankAnnTypes = Maps.newHashMap();
  static {
    sf_drugBankAnnTypes.put("SMILES",                DataAnnotationType.SMILES_CANON);
    sf_drugBankAnnTypes.put("Monoisotopic Weight",   DataAnnotationType.MOL_WEIGHT_MONO);
    sf_drugBankAnnTypes.put("Molecular Weight",      DataAnnotationType.MOL_WEIGHT_AVG);
    sf_drugBankAnnTypes.put("Molecular Formula",     DataAnnotationType.CHEM_FORMULA);
  }

  /**
   * Gets the top hit from the index in the field "nameTokened" and the system (i.e. DrameVel etc).
   *
   * @param idx  The Lucene index directory to retrieve the data from
   * @param searchTerm  The string to query the index with
   * @param system  The value of the label "system" to match with
   * @return  The upper-cased accession ID of the top matching document or null if no hit was returned
   * @throws PgkbException  An error occurred during the index lookup
   */
  public static String getTopHit(Directory idx, String searchTerm, String system) throws PgkbException {
    String topHit = null;
    searchTerm = searchTerm.toLowerCase();
    IndexSearcher searcher = null;
    try {
      searcher = new IndexSearcher(idx, true);
      StringBuilder querySB = new StringBuilder();
      // All three clauses are required, e.g. "+dictionary:<drug short name> +nameTokened:aspirin
      // +system:<source>", with every value lowercased.
      querySB.append("+").append("dictionary").append(":").append(ObjectType.DRUG.getShortName().toLowerCase());
      querySB.append(" +").append("nameTokened").append(":").append(searchTerm.toLowerCase());
      querySB.append(" +").append("system").append(":").append(system.toLowerCase());
      // The search term is parsed as Lucene query syntax, not matched literally. Words after the
      // first whitespace become optional clauses on the default field nameTokened, and syntax
      // characters change the query. A parse failure is caught below and rethrown as
      // PgkbException.
      Query queryParsed = new QueryParser(LuceneUtils.LUCENE_VERSION, "nameTokened", new StandardAnalyzer(LuceneUtils.LUCENE_VERSION)).parse(querySB.toString());
      // Only the best-scoring document is used. A blank accession ID is returned as is, and no
      // hits gives null.
      TopDocs rs = searcher.search(queryParsed, null, 10);
      if (rs.totalHits > 0) {
        Document firstHit = searcher.doc(rs.scoreDocs[0].doc);
        topHit = firstHit.getFieldable("accessionId").stringValue();
        if (!StringUtils.isBlank(topHit)) {
          topHit = topHit.toUpperCase();
        }
      }
    } catch (Exception ex) {
      throw new PgkbException(ex);
    } finally {
      LuceneUtils.closeQuietly(null, searcher);
    }
    return topHit;
  }


  /**
   * Gets the top hit given a DRAMEVEL search term.
   */
  protected static String getPgkbTopHit(Directory idx, String searchTerm) throws PgkbException
  {
    return getTopHit(idx, searchTerm, DataSource.DRAMEVEL.getShortName());
  }


  /**
   * Gets the top hit given a DRUGBANK search term.
   */
  protected static String getDrugDbTopHit(Directory idx, String searchTerm) throws PgkbException
  {
    return getTopHit(idx, searchTerm, DataSource.DRUG_BANK.getShortName());
  }


  /**
   * Gets the top hit given an ATC search term.
   */
  protected static String getAtcTopHit(Directory idx, String searchTerm) throws PgkbException
  {
    return getTopHit(idx, searchTerm, DataSource.ATC.getShortName());
  }


  /**
   * Gets the top hit given an ATC Drug search term.
   */
  protected static String getAtcDrugTopHit(Directory idx, String searchTerm) throws PgkbException
  {
    return getTopHit(idx, searchTerm, DataSource.ATC.getShortName());
  }


  /**
   * Retrieve a set of DrameVel drug IDs
   */
  public static Set<String> getPgkbDrugIds(Session session) throws PgkbException
  {
    Set<String> drugIds = Sets.newHashSet();
    List results = session.createQuery("select d.accessionId from DbDrug d").list();
    for (Object result : results) {
      String drugId = (String) result;
      drugIds.add(drugId);
    }
    return drugIds;
  }


  /**
   * Generate an ATC Code/Name map
   */
  public static Map<String,String> getAtcNameMap(Session session) throws PgkbException
  {
    Map<String,String> atcMap = Maps.newHashMap();
    // The map is keyed by ontology ID; a repeated ID keeps the last term read.
    List rez = session.createQuery("from DbOntologyTerm o where o.resource=?").setParameter(0, OntologyResource.ATC).list();
    for (Object result : rez) {
      OntologyTerm term = (OntologyTerm) result;
      atcMap.put(term.getOntologyId(), term.getTerm());
    }
    return atcMap;
  }


  /**
   * Generate an map of atcDrug codes and names
   */
  public static Map<String,String> getAtcDrugNameMap(Session session) throws PgkbException
  {
    Map<String,String> atcDrugMap = Maps.newHashMap();
    List rez = session.createQuery("from AtcDrug d").list();
    for (Object result : rez) {
      AtcDrug drug = (AtcDrug) result;
      // A repeated ATC code keeps the last name read.
      atcDrugMap.put(drug.getAtcCode(), drug.getName());
    }
    return atcDrugMap;
  }


  /**
   * Gets a {@link DrugBankDrug} for the given identifier
   */
  protected static DrugBankDrug getDrugBankDrug(Session session, String dbId) throws PgkbException
  {
    DrugBankDrug drug = null;
    List rez = session.createQuery("from DrugBankDrug d where d.primaryAccessionNo=?").setString(0, dbId).list();
    // Zero or several matches both give null and are logged as not found.
    if (rez.size() == 1) {
      drug = (DrugBankDrug) rez.get(0);
    } else {
      sf_logger.warn("ID not found in DrugBank: "+ dbId);
    }
    return drug;
  }


  /**
   * Gets a {@link AtcDrug} for the given identifier
   */
  protected static AtcDrug getAtcDrug(Session session, String atcDrugId) throws PgkbException
  {
    AtcDrug drug = null;
    List rez = session.createQuery("from AtcDrug d where d.atcCode=?").setString(0, atcDrugId).list();
    // Zero or several matches both give null and are logged as not found.
    if (rez.size() == 1) {
      drug = (AtcDrug) rez.get(0);
    } else {
      sf_logger.warn("ID not found in ATC Drugs: "+ atcDrugId);
    }
    return drug;
  }


  /**
   * Clears out the name and alternate names of a {@link Drug}.
   */
  public static void clearPgkbDrug(Drug drug)
  {
    // The name is set to an empty string, not null.
    drug.setName("");
    drug.removeAllAlternateNames();
  }


  /**
   * Basic information and ontology links
   */
  public static void transferDrugInfo(OntologyTerm atcTerm, Drug drug)
  {
    drug.setType(DrugType.CLASSIFICATION);
    drug.setSource(DataSource.ATC);
    // The ATC term's text must be non-null; it is stored lowercased as the drug name.
    drug.setName(atcTerm.getTerm().toLowerCase());
    drug.addOntologyTerm(atcTerm);
  }


  /**
   * Transform a {@link DrugBankDrug} into a {@link DbDrug}.
   *
   * This method creates a new {@link DbDrug} object and copies information as follows:
   * <ul>
   *   <li>DbDrug created and saved
   *   <li>Drug name mapped from DrugBank Generic Name
   *   <li>DrugBank fields mapped to {@link DataAnnotation}s (see {@link #makeDataAnnotations(Session, DrugBankDrug)}).
   *      All annotations are linked to the new DbDrug
   *   <li>All alternate names from DrugBank accepted and mapped to {@link AlternateName}.
   *   <li>All ATC Codes from DrugBank mapped to an associated {@link OntologyTerm}
   *   <li>DrugBank identifier and external IDs mapped to {@link CrossReference}s
   *   <li>Known DrugBank-based interactions mapped to {@link LinkAnnotation}. DrugBank target ids are resolved to associated DrameVel genes.
   *      If a target is unknown, the interaction is skipped.
   * </ul>
   * 
   * @param session The current Hibernate session
   * @param drugBankDrug The corresponding DrugBank drug
   * @return The new DrameVel drug
   * @throws PgkbException
   */
  @Nullable
  public static DbDrug makeDrug(Session session, DrugBankDrug drugBankDrug) throws PgkbException {
    DbDrug dramevelDrug = null;
    // If the session or DrugBank drug is null, nothing is created and null is returned.
    if (session != null && drugBankDrug != null) {
      dramevelDrug = HibernateUtils.newInstance(session, DbDrug.class);
      // A null generic name gives a null drug name.
      dramevelDrug.setName(StringUtils.lowerCase(drugBankDrug.getGenericName()));
      dramevelDrug.setType(DrugType.DRUG);
      dramevelDrug.setSource(DataSource.DRUG_BANK);
      // The drug is saved before annotations are targeted at it and gene links refer to it, so
      // those refer to an entity already in the session.
      session.save(dramevelDrug);

      // Data Annotations
      Set<DataAnnotation> dataAnns = makeDataAnnotations(session, drugBankDrug);
      for (DataAnnotation ann : dataAnns) {
        session.save(ann);
        ann.addTarget(dramevelDrug);
      }

      // Alt Names
      Set<AlternateName> altNames = makeAlternateNames(session, drugBankDrug, new HashSet<String>());
      for (AlternateName name : altNames) {
        dramevelDrug.addAlternateName(name);
      }

      // ATC codes
      Set<OntologyTerm> terms = lookupAtcCodes(session, drugBankDrug.getAtcCodes());
      for (OntologyTerm term : terms) {
        dramevelDrug.addOntologyTerm(term);
      }

      // Cross-references
      Set<CrossReference> xrefs = lookupCrossReferences(session, drugBankDrug);
      for (CrossReference xref : xrefs) {
        dramevelDrug.addCrossReference(xref);
      }

      // Interactions
      makeGeneLinks(session, dramevelDrug, drugBankDrug);
    }
    return dramevelDrug;
  }


  /**
   * Updates a {@link Drug} with information from a {@link DrugBankDrug}. The following are updated:
   *
   * <ul>
   *   <li>{@link AlternateName}: Only names not already on the drug are added</li>
   *   <li>ATC Code Ontology: existing ATC terms are removed and all found are added</li>
   *   <li>Cross References: all cross references from DrugBank are added</li>
   *   <li>Link Annotations: DrugBank link annotations are invalidated and replaced with genes currently in DrameVel.
   *       Only genes with a DrugBank target cross reference are processed; others are omitted</li>
   *   <li>Data Annotations: previous DrugBank annotations are invalidated. The new
   *       {@link #makeDataAnnotations(Session, DrugBankDrug)} are added</li>
   * </ul>
   *
   * @param session The current Hibernate session
   * @param pgkbDrug The DrameVel drug
   * @param dbDrug The corresponding DrugBank drug
   * @throws PgkbException
   */
  public static void updateDrug(Session session, Drug pgkbDrug, DrugBankDrug dbDrug) throws PgkbException {
    // Data Annotations
    AnnotationUtils.invalidateDataAnnotations(session, pgkbDrug, DataSource.DRUG_BANK);
    // The DrugBank data annotations were invalidated above before these are added, so only the
    // freshly built set remains valid.
    Set<DataAnnotation> dataAnns = makeDataAnnotations(session, dbDrug);
    for (DataAnnotation ann : dataAnns) {
      session.save(ann);
      ann.addTarget(pgkbDrug);
    }

    // Alt Names
    Set<String> existingAltNames = Sets.newHashSet();
    // Existing names are lowercased so that makeAlternateNames can compare case-insensitively.
    for (AlternateName name : pgkbDrug.getAlternateNames()) {
      existingAltNames.add(name.getName().toLowerCase());
    }
    Set<AlternateName> altNames = makeAlternateNames(session, dbDrug, existingAltNames);
    // add any new alt names to drug
    for (AlternateName name : altNames) {
      // Each candidate is checked again against the drug's current names through
      // AlternateNameUtils before it is added.
      if (!AlternateNameUtils.containsName(pgkbDrug.getAlternateNames(), name.getName())) {
        pgkbDrug.addAlternateName(name);
      }
    }

    // ATC Codes
    Set<OntologyTerm> termsToRemove = Sets.newHashSet();
    for (OntologyTerm term : pgkbDrug.getOntologyTerms()) {
      // Only ATC terms are replaced; terms from other resources stay on the drug.
      if (term.getResource()==OntologyResource.ATC) {
        termsToRemove.add(term);
      }
    }
    for (OntologyTerm term : termsToRemove) {
      pgkbDrug.removeOntologyTerm(term);
    }

    Set<OntologyTerm> terms = lookupAtcCodes(session, dbDrug.getAtcCodes());
    for (OntologyTerm term : terms) {
      pgkbDrug.addOntologyTerm(term);
    }

    // Cross-references: all entries are added again
    Set<CrossReference> xrefs = lookupCrossReferences(session, dbDrug);
    for (CrossReference xref : xrefs) {
      pgkbDrug.addCrossReference(xref);
    }

    // Interactions: all entries are invalidated and re-added
    AnnotationUtils.invalidateLinkAnnotations(session, pgkbDrug, DataSource.DRUG_BANK);
    // The invalidation above must run first, so that only links made from the current DrugBank
    // data stay valid.
    makeGeneLinks(session, pgkbDrug, dbDrug);
  }


  /**
   * Create the set of {@link AlternateName}s for a Drug by parsing the data fields.
   */
  public static Set<AlternateName> makeAlternateNames(Session session, DrugBankDrug drug, Set<String> existingNames) throws PgkbException
  {
    Set<AlternateName> altNames = Sets.newHashSet();
    if (session != null && drug != null) {
      // General synonyms
      if (drug.getSynonyms() != null) {
        Set<String> synonymSet = Sets.newHashSet();
        // Synonyms are split on "|", trimmed and lowercased, and the set drops repeats. For
        // example, "Aspirin | ASA|aspirin" gives {"aspirin", "asa"}. An empty segment, as in
        // "a||b", yields an empty name.
        Iterable<String> synonymIterator = Splitter.on("|").trimResults().split(drug.getSynonyms());
        for (String name : synonymIterator) {
          synonymSet.add(StringUtils.lowerCase(name));
        }
        for (String name : synonymSet) {
          if (!existingNames.contains(name)) {
            // The DrugBank source is passed to newAltName and also set directly on the result.
            AlternateName altName = AlternateNameUtils.newAltName(session, name, DataSource.DRUG_BANK, AlternateNameType.GENERIC);
            altName.setSource(DataSource.DRUG_BANK);
            altNames.add(altName);
          }
        }
      }
      // Trade/Brand names
      if (drug.getBrandNames() != null) {
        Set<String> brandSet = Sets.newHashSet();
        // Brand names keep their case and only the comparison with existingNames is lowercased.
        // "Tylenol" and "TYLENOL" therefore become two separate trade names, while synonyms are
        // collapsed case-insensitively.
        for (String name : Splitter.on("|").trimResults().split(drug.getBrandNames())) {
          brandSet.add(name);
        }
        for (String name : brandSet) {
          if (!existingNames.contains(name.toLowerCase())) {
            AlternateName altName = AlternateNameUtils.newAltName(session, name, DataSource.DRUG_BANK, AlternateNameType.TRADE);
            altName.setSource(DataSource.DRUG_BANK);
            altNames.add(altName);
          }
        }
      }
    }
    return altNames;
  }


  /**
   * Create the set of {@link OntologyTerm}s for a Drug by looking up the data fields in the ATC multi-level ontology
   * tree.
   */
  public static Set<OntologyTerm> lookupAtcCodes(Session session, String atcCodeString) throws PgkbException
  {
    Set<OntologyTerm> atcCodes = Sets.newHashSet();
    if (session != null && !StringUtils.isBlank(atcCodeString))
    {
      // Codes are "|"-separated. Each is looked up separately; unknown codes are logged and
      // skipped rather than failing the whole string.
      Iterable<String> atcCodeStrings = Splitter.on("|").trimResults().split(atcCodeString);
      for (String id : atcCodeStrings) {
        OntologyTerm term = OntologyUtils.getAtcTerm(session, id);
        if (term != null) {
          atcCodes.add(term);
        } else {
          sf_logger.warn("Couldn't find an ATC code for "+id);
        }
      }
    }
    return atcCodes;
  }


  /**
   * A little utility to generate cross references for a Drug from its DrugBank external IDs and DrugBank ID.
   */
  public static Set<CrossReference> lookupCrossReferences(Session session, DrugBankDrug drug) throws PgkbException
  {
    Set<CrossReference> xrefs = Sets.newHashSet();
    if (session != null && drug != null)
    {
      // The DrugBank primary accession cross reference is always added, after any external IDs.
      // getExternalIds() must be non-null.
      if (!drug.getExternalIds().isEmpty()) {
        for (String key : drug.getExternalIds().keySet()) {
          String value = drug.getExternalIds().get(key);
          CrossReferenceResource xrefResource = CrossReferenceResource.lookupByName(key);
          // DRAMEVEL entries are skipped without a warning. Names that lookupByName does not
          // recognise return null and are logged, then skipped.
          if (xrefResource != null && xrefResource!=CrossReferenceResource.DRAMEVEL) {
            CrossReference xref = CrossReferenceUtils.createXref(session, xrefResource, value);
            xrefs.add(xref);
          } else if (xrefResource != CrossReferenceResource.DRAMEVEL) {
            sf_logger.warn("Couldn't find cross reference resource for "+key);
          }
        }
      }
      // add drugbank xref
      CrossReference xref = CrossReferenceUtils.createXref(session, CrossReferenceResource.DRUGBANK, drug.getPrimaryAccessionNo());
      xrefs.add(xref);
    }
    return xrefs;
  }


  /**
   * Add new {@link LinkAnnotation} objects linking this drug to its gene targets.
   */
  public static Set<LinkAnnotation> makeGeneLinks(Session session, Drug pgkbDrug, DrugBankDrug dbDrug)
      throws PgkbException
  {
    // User Config
    String user = System.getenv("DRAMEVEL_USER");
    // This check runs before the null guard, so a missing DRAMEVEL_USER throws even when no link
    // would be made.
    if (StringUtils.isBlank(user)) {
      throw new PgkbException("DrameVel User envvar is not set");
    }

    Set<LinkAnnotation> links = Sets.newHashSet();
    if (session != null && pgkbDrug != null && dbDrug != null) {
      // One query is built once, and parameter 1 is rebound for each association. A gene matches
      // through its DRUGBANK_TARGET cross reference whose ID equals the association ID.
      org.hibernate.Query query = session.createQuery("select g from DbGene g join g.crossReferences xr where xr.resource=? and xr.resourceId=?").setParameter(0, CrossReferenceResource.DRUGBANK_TARGET);
      for (DrugBankGeneAssociation assoc : dbDrug.getGeneAssociations()) {
        // drug - target associations must have "known action" true; other association types are always processed
        if (assoc.getType() != LinkAnnotationType.DRUG_TARGET || assoc.getKnownAction()) {
          List rez = query.setParameter(1, assoc.getId()).list();
          // Zero or several matching genes both skip the association with a warning, so an
          // ambiguous target is never linked.
          if (rez.size() == 1) {
            Gene gene = (Gene) rez.iterator().next();
            LinkAnnotation link = HibernateUtils.newInstance(session, DbLinkAnnotation.class);
            link.setType(assoc.getType());
            // Actions are joined into one text, e.g. ["inhibitor", "binder"] becomes "inhibitor,
            // binder".
            link.setText(Joiner.on(", ").join(assoc.getActions()));
            link.addSource(DataSource.DRUG_BANK);
            link.setCurated(false);
            link.setObject1(pgkbDrug);
            link.setObject2(gene);
            link.setUserId(user);
            session.save(link);
            links.add(link);
          } else {
            sf_logger.warn("Couldn't resolve DrugBank Target ID: "+assoc.getId());
          }
        }
      }
    }
    return links;
  }


  /**
   * Make a set of {@link DataAnnotation}s from a multitude of {@link DrugBankDrug} fields.
   *
   * This utility is used both when creating a new Drug entry as well as for updating cached DrugBank data.
   *
   * <ul>
   *   <li>{@link DataAnnotationType} mapping:
   *   <li>indication               -> INDICATION
   *   <li>pharmacology             -> PHARMACOLOGY
   *   <li>mechanismOfAction        -> MECHANISM_OF_ACTION
   *   <li>absorption               -> ABSORPTION
   *   <li>volumeOfDistribution     -> DISTRIBUTION
   *   <li>proteinBinding           -> PROTEIN_BINDING
   *   <li>biotransformation        -> BIOTRANSFORMATION
   *   <li>routeOfElimination       -> ELIMINATION
   *   <li>halfLife                 -> HALFLIFE
   *   <li>clearance                -> CLEARANCE
   *   <li>toxicity                 -> TOXICITY
   *   <li>foodInteractions         -> FOOD_INTERACTION
   *   <li>mol. weight (avg)        -> MOL_WEIGHT_AVG
   *   <li>mol. weight (mono)       -> MOL_WEIGHT_MONO
   *   <li>smiles (calculated)      -> SMILES_CANON
   *   <li>molecular formula        -> CHEM_FORMULA
   *   <li>description              -> DESCRIPTION
   * </ul>
   *
   * All text is cleaned and also converted to Confluence format.
   *
   * @param session The current Hibernate session
   * @param drug The DrugBank drug
   * @return The data annotations
   * @throws PgkbException
   */
  public static Set<DataAnnotation> makeDataAnnotations(Session session, DrugBankDrug drug) throws PgkbException {
    Set<DataAnnotation> annotations = Sets.newHashSet();
    // Standard Annotations
    if (isAvailable(drug.getMolecularWeightAvg())) {
      annotations.add(makeDataAnnotation(session, drug.getMolecularWeightAvg(), DataAnnotationType.MOL_WEIGHT_AVG, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getMolecularWeightMono())) {
      annotations.add(makeDataAnnotation(session, drug.getMolecularWeightMono(), DataAnnotationType.MOL_WEIGHT_MONO, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getIndication())) {
      annotations.add(makeDataAnnotation(session, drug.getIndication(), DataAnnotationType.INDICATION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getMechanismOfAction())) {
      annotations.add(makeDataAnnotation(session, drug.getMechanismOfAction(), DataAnnotationType.MECHANISM_OF_ACTION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getAbsorption())) {
      annotations.add(makeDataAnnotation(session, drug.getAbsorption(), DataAnnotationType.ABSORPTION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getProteinBinding())) {
      annotations.add(makeDataAnnotation(session, drug.getProteinBinding(), DataAnnotationType.PROTEIN_BINDING, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getBiotransformation())) {
      annotations.add(makeDataAnnotation(session, drug.getBiotransformation(), DataAnnotationType.BIOTRANSFORMATION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getHalfLife())) {
      annotations.add(makeDataAnnotation(session, drug.getHalfLife(), DataAnnotationType.HALFLIFE, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getToxicity())) {
      annotations.add(makeDataAnnotation(session, drug.getToxicity(), DataAnnotationType.TOXICITY, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getDescription())) {
      annotations.add(makeDataAnnotation(session, drug.getDescription(), DataAnnotationType.DESCRIPTION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getPharmacology())) {
      annotations.add(makeDataAnnotation(session, drug.getPharmacology(), DataAnnotationType.PHARMACOLOGY, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getChemicalFormula())) {
      annotations.add(makeDataAnnotation(session, drug.getChemicalFormula(), DataAnnotationType.CHEM_FORMULA, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getFoodInteractions())) {
      annotations.add(makeDataAnnotation(session, drug.getFoodInteractions(), DataAnnotationType.FOOD_INTERACTION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getClearance())) {
      annotations.add(makeDataAnnotation(session, drug.getClearance(), DataAnnotationType.CLEARANCE, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getRouteOfElimination())) {
      annotations.add(makeDataAnnotation(session, drug.getRouteOfElimination(), DataAnnotationType.ELIMINATION, DataSource.DRUG_BANK));
    }
    if (isAvailable(drug.getVolumeOfDistribution())) {
      annotations.add(makeDataAnnotation(session, drug.getVolumeOfDistribution(), DataAnnotationType.DISTRIBUTION, DataSource.DRUG_BANK));
    }
    // Calculated Data Annotations
    if(drug.getCalculated() != null) {
      for(String key : drug.getCalculated().keySet()) {
        // Only the four calculated property names in sf_drugBankAnnTypes are used; any other key
        // is ignored.
        if (sf_drugBankAnnTypes.containsKey(key)) {
          // Calculated values are not filtered through isAvailable, and a null value makes
          // makeDataAnnotation throw. They can also produce a second annotation of a type already
          // made from the standard fields, such as MOL_WEIGHT_AVG.
          annotations.add(makeDataAnnotation(session, drug.getCalculated().get(key), sf_drugBankAnnTypes.get(key), DataSource.DRUG_BANK));
        }
      }
    }
    // User Config
    String user = System.getenv("DRAMEVEL_USER");
    // The user is checked only after every annotation is built, so a missing DRAMEVEL_USER throws
    // and nothing is returned. In makeDrug the drug has already been saved by then.
    if (StringUtils.isBlank(user)) {
      throw new PgkbException("DrameVel User envvar is not set");
    }
    // Add user to all
    for (DataAnnotation ann : annotations) {
      ann.setUserId(user);
    }

    return annotations;
  }


  /**
   * A little utility to generate a {@link DataAnnotation} object. Text is assumed to be in HTML format and
   * converted to Confluence markup.
   */
  public static DataAnnotation makeDataAnnotation(Session session, String text, DataAnnotationType type, DataSource source)
      throws PgkbException
  {
    // validate params
    if (text == null || type == null || source == null) {
      // All three parameters are required, but empty text is accepted.
      throw new PgkbException("Parameters not set for new data annotation");
    }

    // The cleaned HTML is stored in textHtml, and its Confluence conversion is stored as the main
    // text.
    String textHtml = XmlUtils.cleanup(text);
    String textConf = HtmlUtil.convertHtmlToConfluence(textHtml);

    // The annotation is not saved here; callers save it.
    DataAnnotation anno = HibernateUtils.newInstance(session, DbDataAnnotation.class);
    anno.setTextHtml(textHtml);
    anno.setText(textConf);
    anno.setType(type);
    anno.addSource(source);

    return anno;
  }


  /**
   * Some fields have multiple pubmed IDs.
   * Parses a String and returns a set of IDs
   */
  protected static Set<String> extractPubmedIds(String string)
  {
    Set<String> pmidSet = Sets.newHashSet();
    // The pattern is anchored at the start and compiled without MULTILINE, so each line gives at
    // most one ID, its leading run of digits. For example, "12345 Smith et al.\n678 more" gives
    // {"12345", "678"}, and a line starting with text gives nothing.
    Pattern pmidPattern = Pattern.compile("^\\d+");
    if (!StringUtils.isBlank(string)) {
      for (String line : Arrays.asList(string.split("\\n"))) {
        Matcher m = pmidPattern.matcher(line);
        while (m.find()) {
          pmidSet.add(line.substring(m.start(), m.end()));
        }
      }
    }
    return pmidSet;
  }


  /**
   * Checks whether an annotation field should be added to a Drug Dictionary entry.
   */
  protected static boolean isAvailable(String string)
  {
    // The "Not Available" marker is compared exactly and case-sensitively, so "not available"
    // counts as available. Null, empty and whitespace-only strings do not.
    return !StringUtils.isBlank(string) && !string.equals("Not Available");
  }


  /**
   * Takes a DrameVel Drug accession ID or Name and tries to lookup an associated Drug.
   */
  protected static Drug getPgkbDrugFromIdentifier(Session session, String identifier) throws PgkbException
  {
    Drug drug;
    // Any identifier starting with "PA" is treated as an accession ID. session.load may return a
    // proxy that fails only when first accessed if no such drug exists.
    if (identifier.startsWith("PA")) {
      drug = (DbDrug) session.load(DbDrug.class, identifier);
    } else {
      List results = session.createQuery("from DbDrug g where g.name=?").setString(0, identifier).list();
      // Names must match exactly one drug; zero or several throw ResourceNotFoundException.
      if (results.size() == 1) {
        drug = (Drug) results.get(0);
      } else {
        throw new ResourceNotFoundException("Could not find one and only one drug for: " + identifier);
      }
    }
    return drug;
  }


  /**
   * Creates a SMILES {@link DataAnnotation} for a Drug.
   *
   * First, tries using OpenEye. If that fails, it falls back to DrugBank, using the isomeric SMILES if
   * available and the canonical SMILES otherwise.
   */
  protected static DataAnnotation makeSmilesAnnotation(Session session, DrugBankDrug drugDdb) throws PgkbException {
    DataAnnotation smilesAnno = null;
    String smiles = null;
    DataAnnotationType type = null;
    DataSource source = null;
    // Try OpenEye first
    try {
      // The OpenEye result is always labelled isomeric. Only a PgkbException falls back to
      // DrugBank; other exceptions propagate. A null result also falls back.
      smiles = ChemUtils.generateSmilesFromName(drugDdb.getGenericName(), new File(sf_basePath));
      type = DataAnnotationType.SMILES_ISO;
      source = DataSource.OPENEYE;
    } catch (PgkbException ex) {
      sf_logger.warn("Problem looking up SMILES from OpenEye", ex);
    }
    // Try DrugBank next
    if (smiles == null) {
      // The isomeric string is preferred, and the type is chosen with the same test so it always
      // matches the string kept.
      smiles = (isAvailable(drugDdb.getSmilesStringIsomeric())) ? drugDdb.getSmilesStringIsomeric() : drugDdb.getSmilesStringCanonical();
      type = (isAvailable(drugDdb.getSmilesStringIsomeric())) ? DataAnnotationType.SMILES_ISO : DataAnnotationType.SMILES_CANON;
      source = DataSource.DRUG_BANK;
    }
    // Canonicalize, just to be sure
    try {
      // If canonicalization fails, the uncanonicalized string is kept and still annotated.
      smiles = DrugUtils.canonicalize(smiles);
    } catch (Exception ex) {
      sf_logger.warn("Error canonicalizing SMILES", ex);
    }
    // A null or blank SMILES gives a null result instead of an annotation.
    if (!StringUtils.isBlank(smiles)) {
      smilesAnno = DrugUtils.newDataAnnotation(session, smiles, type, source, null);
    }
    return smilesAnno;
  }


  /**
   * Little utility to generate a long name for an ontology term.
   *
   * The name is the concatenation of the term plus its ancestor terms, following the first parent at each level.
   * For example, anti-arthyritic agents > anti-inflammatory agents > Anti-Inflammatory Agents, Non-Steroidal >
   * Anilides > Acetaminophen
   */
  public static String getLongName(OntologyTerm term)
  {
    if (term.getParents() != null && !term.getParents().isEmpty()) {
      // The path is built recursively, root first, e.g. "... > Anilides > Acetaminophen". Only the
      // first parent returned by the iterator is followed. The parents must not form a cycle, or
      // the recursion never ends.
      return getLongName(term.getParents().iterator().next())+ " > "+term.getTerm();
    }
    return term.getTerm();
  }


  /**
   * Gets the shallowest ancestor of an ontology term that shares the same name as the term, following the
   * first parent at each level.
   */
  public static OntologyTerm getShallowestCommonName(OntologyTerm term)
  {
    OntologyTerm parent = null;
    if (term != null && term.getParents() != null && !term.getParents().isEmpty()) {
      parent = term.getParents().iterator().next();
    }
    // The walk climbs while the first parent's term is exactly equal, case-sensitively. For
    // "Acetaminophen" under "Acetaminophen" under "Anilides", the middle term is returned. A null
    // input returns null.
    if (parent != null && parent.getTerm().equals(term.getTerm())) {
      return getShallowestCommonName(parent);
    }
    return term;
  }


  /**
   * Many annotation fields were made by concatenating values using a "|" delimiter, as
   * DrugBankXmlSource joins them.
   *
   * Splits the string into a list of parts.
   */
  public static List<String> splitDrugbankField(String field)
  {
    List<String> tokens = Lists.newArrayList();
    if (isAvailable(field)) {
      // Trailing empty parts are dropped by split, so "a|b|" gives ["a", "b"]. The returned list
      // is fixed-size; adding to it throws UnsupportedOperationException.
      String[] tokenArray = field.split("\\|");
      tokens = Arrays.asList(tokenArray);
    }
    return tokens;
  }


  /**
   * Takes a tab-separated table of drug interactions and transforms it into drug names and descriptions.
   * It ignores everything except for the drug name and the interaction text. It transforms this a
   * List of NameValuePair objects.
   *
   * @throws PgkbException an error occurred reading the text
   */
  protected static List<NameValuePair<String>> splitInteractions(String interactions) throws PgkbException
  {
    List<NameValuePair<String>> interactionList = Lists.newArrayList();
    try
    {
      // The interactions text must be non-null.
      BufferedReader br = new BufferedReader(new StringReader(interactions));
      String line;
      while ((line = br.readLine()) != null) {
        if (isAvailable(line)) {
          // Lines need exactly two tab-separated columns. For example, "aspirin\tincreases
          // bleeding" gives name "aspirin" and value "increases bleeding". Three columns, or
          // "aspirin\t" where split drops the empty column, are warned and skipped.
          String[] parts = line.split("\\t");
          if (parts.length==2) {
            String drugName = parts[0].toLowerCase();
            String interactionDescription = parts[1];
            NameValuePair<String> nvp = new NameValuePair<>();
            nvp.setName(drugName);
            nvp.setValue(interactionDescription);
            interactionList.add(nvp);
          } else {
            sf_logger.warn("Incorrect format for text: "+line);
          }
        }
      }
      br.close();
    } catch (IOException ex) {
      throw new PgkbException("Error reading line from String: "+interactions, ex);
    }
    return interactionList;
  }


  /**
   * Creates a list of {@link DataAnnotation}s given a PubChem record.
   */
  protected static List<DataAnnotation> makeDataAnnotations(Session session, PubChemCompound compound)
      throws PgkbException
  {
    List<DataAnnotation> annotations = Lists.newArrayList();
    if (isAvailable(compound.getSmiles())) {
      // There is no catch here, unlike makeSmilesAnnotation, so a canonicalization failure reaches
      // the caller. No user ID is set on these PubChem annotations.
      String canon = DrugUtils.canonicalize(compound.getSmiles());
      annotations.add(makeDataAnnotation(session, canon, DataAnnotationType.SMILES_CANON, DataSource.PUBCHEM_COMPUND));
    }
    if (isAvailable(compound.getChemicalFormula())) {
      annotations.add(makeDataAnnotation(session, compound.getChemicalFormula(), DataAnnotationType.CHEM_FORMULA, DataSource.PUBCHEM_COMPUND));
    }
    if (isAvailable(compound.getWeightMolecular())) {
      annotations.add(makeDataAnnotation(session, compound.getWeightMolecular(), DataAnnotationType.MOL_WEIGHT_AVG, DataSource.PUBCHEM_COMPUND));
    }
    if (isAvailable(compound.getWeightMonoIsotopic())) {
      annotations.add(makeDataAnnotation(session, compound.getWeightMonoIsotopic(), DataAnnotationType.MOL_WEIGHT_MONO, DataSource.PUBCHEM_COMPUND));
    }
    return annotations;
  }


  /**
   * Lookup a DailyMed ID via a NDC ID via the DailyMed REST service
   */
  public static Set<String> lookupDailyMedId(String ndcId) throws PgkbException
  {
    final String COLUMNS = "COLUMNS";
    final String DATA = "DATA";
    final String SETID = "SETID";
    Set<String> setIds = Sets.newHashSet();
    // A blank NDC ID gives an empty set without any request.
    if (!StringUtils.isBlank(ndcId)) {
      HttpCookieManager cookieManager = new HttpCookieManager();
      String url = String.format(sf_dailMedJsonUrl, ndcId);
      String responseString = DictionaryUtils.getHttpResult(url, cookieManager);
      try
      {
        JSONObject responseJson = new JSONObject(responseString);
        // The response is treated as a table. COLUMNS names the columns, and each DATA row holds
        // values in the same order. If SETID is not among the columns, the index stays -1, reading
        // a row throws JSONException, and that is rethrown as PgkbException.
        JSONArray colArray = (JSONArray) responseJson.get(COLUMNS);
        int setIdIdx = -1;
        for (int i=0; i<colArray.length(); i++) {
          if (colArray.getString(i).equals(SETID)) {
            setIdIdx = i;
            break;
          }
        }
        JSONArray results = (JSONArray) responseJson.get(DATA);
        // An empty DATA array gives an empty set, and rows sharing a set ID are merged.
        if (results.length() > 0) {
          for (int i=0; i<results.length(); i++) {
            JSONArray fields = (JSONArray) results.get(i);
            setIds.add(fields.getString(setIdIdx));
          }
        }
      } catch (JSONException ex) {
        throw new PgkbException("Error parsing JSON", ex);
      }
    }
    return setIds;
  }
}
