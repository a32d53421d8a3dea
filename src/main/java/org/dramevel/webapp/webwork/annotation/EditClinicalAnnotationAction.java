/*
 * Backs the clinical-annotation edit screen. load() fills the form fields from a stored
 * annotation, ajaxGetGenes() returns JSON with the alleles, genotypes and genes of an rsid, and
 * ajaxAdd() validates the form and saves a new or updated annotation. ajaxRemove() deletes an
 * annotation from the LIVE and then the PREVIEW database, and ajaxApprove() copies one to LIVE
 * through an ApprovalContext. The setters strip the form input into fields that these methods
 * read. setVarLoc sends the location to either the rsid or the haplotype gene symbol. setVarAnnIds
 * builds the evidence ids, which ajaxAdd appends to the internal notes as a FULLIDS tag and
 * getBaseInternalNotes strips again on load.
 */
package org.dramevel.webapp.webwork.annotation;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Haplotype;
import org.dramevel.api.OmbRace;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.AllelePhenotype;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotationType;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.db.annotation.DbAllelePhenotype;
import org.dramevel.db.annotation.DbBasicVariantAnnotation;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.JsonUtils;
import org.dramevel.util.VariantLocationUtils;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This action is for creating and modifying clinical annotations.
 * This should only be accessible by authenticated users.
 *
 */
public class EditClinicalAnnotationAction extends BasicAction implements EditAware, HibernateAware, UserRequired {
  //cache the haplotype name prefix. when we go to edit the annotation, we need to use the prefix for splitting the allele


  private String m_haplotypeNamePrefix = "*";
  /** A constant for recording the user's selected race option when none of the other options apply. */
  public static final String RACE_OTHER = "other";

  // FULLIDS entries appear at the end of the internal notes and follow the pattern [FULLIDS:565632-3376367,2825635-3931545]
  private static final Pattern sf_fullIdsPattern = Pattern.compile(
      "(.*?)\\[FULLIDS:(?:.*?)\\](.*?)", Pattern.DOTALL);

  // input
  private long m_clinicalAnnotationId = -1;
  /**
   * Set by load(), ajaxGetGenes() (when editing) and ajaxApprove(), and exposed through the getter
   * for the view.
   */
  private ClinicalAnnotation m_clinicalAnnotation;

  /**
   * Raw location input; setVarLoc routes it into m_rsid or m_haploGeneSymbol, and load() writes
   * back whichever of the two the stored location uses.
   */
  private String m_varLoc;
  private String m_rsid;
  private String m_haploGeneSymbol;
  /**
   * Resolved lazily and cached by getHaploGeneId() from m_haploGeneSymbol.
   */
  private String m_haploGeneId;

  /**
   * Up to three allele/phenotype rows: an rsid annotation needs all three, a haplotype only the
   * first, and rows two and three are saved only when both allele and phenotype are non-empty.
   */
  private String m_allele1;
  private String m_pheno1;
  private String m_allele2;
  private String m_pheno2;
  private String m_allele3;
  private String m_pheno3;

  /**
   * Second haplotype name of a diplotype row; load() splits "*1*4" into "*1" and "*4", and ajaxAdd
   * concatenates the halves back into one allele string.
   */
  private String m_allele1B;
  private String m_allele2B;
  private String m_allele3B;

  private String[] m_geneIds;
  private String[] m_drugIds;
  private String[] m_diseaseIds;
  /** Indicates the mode by which the user will specify the population(s) for the annotation. */
  public static final String RACE_OMB = "omb";

  /**
   * Holds one of the RACE_ constants and picks the branch of the race switch in ajaxAdd.
   */
  private String m_raceMode = RACE_UNKNOWN;
  /**
   * Race ids submitted by the form, while m_ombRaceSet holds the races of a loaded annotation for
   * hasRace().
   */
  private Integer[] m_ombRace;

  private Set<OmbRace> m_ombRaceSet;
  private String m_otherRaceDesc;
  private String m_raceNotes;

  public static final String RACE_MIXED = "mixed";
  /**
   * Type ids submitted by the form, while m_clinicalAnnotationTypeSet holds the types of a loaded
   * annotation for hasType().
   */
  private Integer[] m_clinicalAnnotationTypes;
  private SortedSet<ClinicalAnnotationType> m_clinicalAnnotationTypeSet;

  /** Indicates that information is not available about the race/ethnicity of the population sampled in the evidence. */
  public static final String RACE_UNKNOWN = "unknown";
  /**
   * Zero means no level chosen; ajaxAdd sets the level only for ids above zero.
   */
  private long m_levelOfEvidenceId = 0;

  private String m_internalNotes;
  /**
   * Numeric evidence ids parsed by setVarAnnIds from the part before any dash.
   */
  private long[] m_vaIds;

  /** The full evidence ids, kept only when an sp evidence is used. */
  private String m_fullIds;

  /** Provides the list of every level of evidence value, filled in by load(). */
  private List<OntologyTerm> m_levelOfEvidenceList = Lists.newArrayList();

  public long getClinicalAnnotationId() {
    return m_clinicalAnnotationId;
  }


  public void setClinicalAnnotationId(long id) {
    m_clinicalAnnotationId = id;
  }


  public ClinicalAnnotation getClinicalAnnotation() {
    return m_clinicalAnnotation;
  }


  public void setRsid(String rsid) {

    m_rsid = rsid;
  }


  public String getVarLoc() {

    return m_varLoc;
  }


  /**
   * Find the rsid or gene from the variant string
   * @param varLoc rsid or gene symbol
   */
  public void setVarLoc(String varLoc) {

    // Blank input becomes null, so neither m_rsid nor m_haploGeneSymbol is touched. Otherwise the
    // lowercased value goes to m_rsid when DBSNP accepts it (" RS123 " gives "rs123"), and any
    // other value goes uppercased to the gene symbol ("cyp2d6" gives "CYP2D6").
    m_varLoc = StringUtils.stripToNull(varLoc);
    if (m_varLoc != null) {
      if (CrossReferenceResource.DBSNP.validateResourceId(m_varLoc.toLowerCase())) {
        m_rsid = m_varLoc.toLowerCase();
      }
      else {
        m_haploGeneSymbol = m_varLoc.toUpperCase();
      }
    }
  }


  public String getHaploGeneSymbol() {

    return m_haploGeneSymbol;
  }


  public String getAllele1() {

    return m_allele1;
  }


  public void setAllele1(String allele1) {

    m_allele1 = StringUtils.stripToNull(allele1);
  }

  public String getAllele1B() {
    return m_allele1B;
  }


  public void setAllele1B(String allele1B) {
    this.m_allele1B = StringUtils.stripToNull(allele1B);
  }
  public String getPheno1() {

    return m_pheno1;
  }


  public void setPheno1(String pheno1) {

    m_pheno1 = StringUtils.stripToNull(pheno1);
  }


  public String getAllele2() {

    return m_allele2;
  }


  public void setAllele2(String allele2) {

    m_allele2 = StringUtils.stripToNull(allele2);
  }


  public String getAllele2B() {
    return m_allele2B;
  }


  public void setAllele2B(String allele2B) {
    m_allele2B = StringUtils.stripToNull(allele2B);
  }


  public String getPheno2() {

    return m_pheno2;
  }


  public void setPheno2(String pheno2) {

    m_pheno2 = StringUtils.stripToNull(pheno2);
  }


  public String getAllele3() {

    return m_allele3;
  }


  public void setAllele3(String allele3) {

    m_allele3 = StringUtils.stripToNull(allele3);
  }


  public String getAllele3B() {
    return m_allele3B;
  }


  public void setAllele3B(String allele3B) {

      this.m_allele3B = StringUtils.stripToNull(allele3B);
  }

  public String getPheno3() {

    return m_pheno3;
  }


  public void setPheno3(String pheno3) {

    m_pheno3 = StringUtils.stripToNull(pheno3);
  }


  public void setGeneIds(String[] geneIds) {

    m_geneIds = geneIds;
  }


  public boolean getHasGenes() {

    // False for both a null and an empty array.
    return (m_geneIds != null) && (m_geneIds.length > 0);
  }

  public void setDrugIds(String[] drugIds) {

    m_drugIds = drugIds;
  }


  public void setDiseaseIds(String[] diseaseIds) {
    m_diseaseIds = diseaseIds;
  }


  public String getRaceMode() {
    return m_raceMode;
  }


  public void setRaceMode(String raceMode) {
    m_raceMode = StringUtils.stripToNull(raceMode);
  }


  public void setOmbRace(Integer[] ombRace) {
    m_ombRace = ombRace;
  }


  /**
   * False until load() has copied the OMB races of an existing annotation.
   */
  public boolean hasRace(OmbRace race) {
    return (m_ombRaceSet != null) && m_ombRaceSet.contains(race);
  }


  public String getOtherRaceDesc() {
    return m_otherRaceDesc;
  }


  public void setOtherRaceDesc(String otherRaceDesc) {
    this.m_otherRaceDesc = StringUtils.stripToNull(otherRaceDesc);
  }


  public String getRaceNotes() {
    return m_raceNotes;
  }


  public void setRaceNotes(String raceNotes) {
    this.m_raceNotes = StringUtils.stripToNull(raceNotes);
  }


  public void setClinicalAnnotationTypes(Integer[] clinicalAnnotationTypes) {

    m_clinicalAnnotationTypes = clinicalAnnotationTypes;
  }


  public boolean hasType(int id) {

    // False when no annotation was loaded or the loaded one had no types.
    return (m_clinicalAnnotationTypeSet != null)
        && m_clinicalAnnotationTypeSet.contains(ClinicalAnnotationType.lookupById(id));
  }


  public long getLevelOfEvidenceId() {
    return m_levelOfEvidenceId;
  }


  public void setLevelOfEvidenceId(long level) {
    m_levelOfEvidenceId = level;
  }


  public List<OntologyTerm> getLevelOfEvidenceList() {
    return m_levelOfEvidenceList;
  }


  @SuppressWarnings("unchecked")
  private List<OntologyTerm> initLevelOfEvidenceList() {

    // Fetches every ontology term of the level-of-evidence resource, bound through the positional
    // parameter.
    Query query = getHibernateSession()
        .createQuery("from DbOntologyTerm term where term.resource = ?")
        .setParameter(0, OntologyResource.LEVEL_OF_EVIDENCE);
    return query.list();
  }


  public String getInternalNotes() {

    return m_internalNotes;
  }


  public void setInternalNotes(String internalNotes) {
    m_internalNotes = StringUtils.stripToNull(internalNotes);
  }

  /**
   * Removes the FULLIDS tag that ajaxAdd appends, so the user edits only their own text. With
   * DOTALL the match spans newlines, the tag ends at its first "]", and the text before and after
   * it is stripped and joined by a blank line. "checked\n\n[FULLIDS:101,202-7]" gives "checked",
   * and a note made only of the tag gives the empty string.
   */
  public static String getBaseInternalNotes(String notes) {
    if (notes != null) {
      Matcher m = sf_fullIdsPattern.matcher(notes);
      if (m.matches()) {
        // The prefix is stripped to empty rather than null so the isEmpty test below works, while
        // the suffix is stripped to null to detect "nothing after the tag".
        String a = StringUtils.stripToEmpty(m.group(1));
        String b = StringUtils.stripToNull(m.group(2));
        if (b == null) {
          return a;
        }
        else if (a.isEmpty()) {
          return b;
        }
        return a + "\n\n" + b;
      }
    }
    // Null notes, or notes without a tag, come back unchanged.
    return notes;
  }


  /**
   * Each entry is either "id" or "id-spId". ["101", "202-7"] gives m_vaIds {101, 202} and
   * m_fullIds "101,202-7", and the full string is kept only because one entry split into exactly
   * two parts. A non-numeric first part makes Long.parseLong throw NumberFormatException out of
   * this setter.
   */
  public void setVarAnnIds(String[] varAnnIds) {

    if (varAnnIds != null) {
      StringBuilder builder = new StringBuilder();
      boolean hasSpIds = false;

      m_vaIds = new long[varAnnIds.length];
      int x = 0;
      for (String ids : varAnnIds) {
        if (builder.length() > 0) {
          builder.append(",");
        }
        builder.append(ids);
        String[] data = ids.split("-");
        m_vaIds[x] = Long.parseLong(data[0]);
        if (data.length == 2) {
          hasSpIds = true;
        }
        x++;
      }
      //only keep the full ids if there is an sp evidence used
      if (hasSpIds) {
        m_fullIds = builder.toString();
      }
    }
  }


  /**
   * This is used to pre-populate the gene field in the modal.
   */
  public String ajaxGetGenes() {

    // An rsid must have been set, normally through setVarLoc.
    if (m_rsid == null) {
      return ajaxError("Missing RSID");
    }
    // The lookup may record action errors instead of failing, so these are checked before vrl is
    // used.
    VariantResourceLinks vrl = AnnotateVariantAction.lookupVariantResourceLink(this, getHibernateSession(), m_rsid);

    if (hasActionErrors()) {
      return ajaxActionErrors();
    }

    // Builds {"alleles":[...],"genotypes":[...],"genes":[{id,symbol,chosen,tag}...]}, where the
    // genotypes are derived from the same sorted allele set.
    StringWriter writer = new StringWriter();
    try (JsonGenerator jg = JsonUtils.FACTORY.createJsonGenerator(writer)) {
      jg.writeStartObject();

      jg.writeArrayFieldStart("alleles");
      SortedSet<String> alleleSet = AnnotateVariantAction.processAlleles(vrl);
      for (String allele : alleleSet) {
        jg.writeString(allele);
      }
      jg.writeEndArray();

      jg.writeArrayFieldStart("genotypes");
      for (String allele : AnnotateVariantAction.calculateGenotypes(alleleSet)) {
        jg.writeString(allele);
      }
      jg.writeEndArray();

      Set<String> selectedGenes = Sets.newHashSet();
      Map<String, AccessionIdentifier> tagGenes = Maps.newHashMap();

      // When editing, genes of the linked evidence are split into tag genes, keyed by accession
      // id, and ordinary genes, which are marked chosen in the list below.
      if (m_clinicalAnnotationId != -1) {
        m_clinicalAnnotation = (ClinicalAnnotation)getHibernateSession().load(DbClinicalAnnotation.class,
            m_clinicalAnnotationId);

        for (BasicVariantAnnotation va : m_clinicalAnnotation.getVariantAnnotations()) {
          if (va.getLocation().isTagGene()) {
            for (AccessionIdentifier gene : va.getLocation().getGenes()) {
              tagGenes.put(gene.getAccessionId(), gene);
            }
          } else {
            for (AccessionIdentifier gene : va.getLocation().getGenes()) {
              selectedGenes.add(gene.getAccessionId());
            }
          }
        }
      }

      jg.writeArrayFieldStart("genes");
      // Symbols and ids are parallel semicolon lists matched by index; "A;B" with "PA1;PA2" pairs
      // A with PA1, so the id list must have the same number of entries or the symbol lookup runs
      // out of range.
      if (vrl.getGeneSymbols() != null) {
        String[] symbols = vrl.getGeneSymbols().split(";");
        String[] ids = vrl.getGeneIds().split(";");
        for (int x = 0; x < ids.length; x++) {
          boolean isTagGene = tagGenes.containsKey(ids[x]);
          appendGeneJson(jg, ids[x], symbols[x], selectedGenes.contains(ids[x]), isTagGene);
          // Removing the written tag gene keeps the loop below from emitting it a second time.
          if (isTagGene) {
            tagGenes.remove(ids[x]);
          }
        }
      }
      //add back any tag genes in
      for (AccessionIdentifier gene : tagGenes.values()) {
        appendGeneJson(jg, gene.getAccessionId(), gene.getSymbol(), true, true);
      }
      jg.writeEndArray();

      jg.writeEndObject();
    }
    catch (IOException ex) {
      return ajaxError(ex);
    }
    setAjaxResult(writer.toString());
    return "ajaxResult";
  }


  /**
   * Writes one gene object of the "genes" array; the caller must be inside that array.
   */
  private void appendGeneJson(JsonGenerator jg, String id, String symbol, boolean isChosen, boolean isTag)
      throws IOException {

    jg.writeStartObject();
    jg.writeStringField("id", id);
    jg.writeStringField("symbol", symbol);
    jg.writeBooleanField("chosen", isChosen);
    jg.writeBooleanField("tag", isTag);
    jg.writeEndObject();
  }

  /**
   * For an existing id, copies the location, allele rows, race, types, level of evidence and base
   * notes into the form fields. The level-of-evidence list is loaded for new annotations too.
   */
  public String load() {

    if (m_clinicalAnnotationId != -1) {
      m_clinicalAnnotation = (ClinicalAnnotation)getHibernateSession().load(DbClinicalAnnotation.class,
          m_clinicalAnnotationId);
      //populate the form data
      if (m_clinicalAnnotation.getLocation() != null) {
        if (m_clinicalAnnotation.getLocation().getType() == VariantLocationType.SNP) {
          m_rsid = m_clinicalAnnotation.getLocation().getRsId();
          m_varLoc = m_rsid;
        }
        else if (m_clinicalAnnotation.getLocation().getType() == VariantLocationType.HAPLOTYPE) {
          m_haploGeneSymbol = m_clinicalAnnotation.getLocation().getGenes().first().getSymbol();
          m_varLoc = m_haploGeneSymbol;
        }
      }
      // Rsid annotations are read as exactly three rows with next() and no hasNext() check.
      // Haplotype annotations may have one to three rows.
      Iterator<AllelePhenotype> it = m_clinicalAnnotation.getAllelePhenotypes().iterator();
      AllelePhenotype ap = it.next();
      if (m_clinicalAnnotation.getLocation().getType() == VariantLocationType.SNP) {
        m_allele1 = ap.getAllele();
        m_pheno1 = ap.getPhenotype();
        ap = it.next();
        m_allele2 = ap.getAllele();
        m_pheno2 = ap.getPhenotype();
        ap = it.next();
        m_allele3 = ap.getAllele();
        m_pheno3 = ap.getPhenotype();
      }
      else if (m_clinicalAnnotation.getLocation().getType() == VariantLocationType.HAPLOTYPE) {
        m_allele1 = ap.getAllele();
        // The prefix defaults to "*" and is derived from the first allele only when that allele
        // does not start with it.
        if (!m_allele1.startsWith(m_haplotypeNamePrefix)) {
          m_haplotypeNamePrefix = FindHaplotypesAction.findHaplotypeNamePrefix(m_allele1);
        }

        // Splits at the last prefix occurrence: "*1*4" has lastIndexOf 2, giving "*1" and "*4",
        // while "*4" has index 0 and stays whole.
        int index = m_allele1.lastIndexOf(m_haplotypeNamePrefix);
        if (m_haplotypeNamePrefix != null && index > 1) {
          m_allele1B = m_allele1.substring(index);
          m_allele1 = m_allele1.substring(0, index);
        }
        m_pheno1 = ap.getPhenotype();
        if (it.hasNext()) {
          ap = it.next();
          if (ap != null) {
            m_allele2 = ap.getAllele();
            index = m_allele2.lastIndexOf(m_haplotypeNamePrefix);
            if (m_haplotypeNamePrefix != null && index > 1) {
              m_allele2B = m_allele2.substring(index);
              m_allele2 = m_allele2.substring(0, index);
            }
            m_pheno2 = ap.getPhenotype();
          }
        }
        if (it.hasNext()) {
          ap = it.next();
          if (ap != null) {
            m_allele3 = ap.getAllele();
            index = m_allele3.lastIndexOf(m_haplotypeNamePrefix);
            if (m_haplotypeNamePrefix != null && index > 1) {
              m_allele3B = m_allele3.substring(index);
              m_allele3 = m_allele3.substring(0, index);
            }
            m_pheno3 = ap.getPhenotype();
          }
        }
      }
      // The mode is chosen by priority: OMB races first, then mixed, then a custom description,
      // else unknown.
      if (!m_clinicalAnnotation.getOmbRaces().isEmpty()) {
        m_raceMode = RACE_OMB;
        m_ombRaceSet = m_clinicalAnnotation.getOmbRaces();
      }
      else if (m_clinicalAnnotation.isMixedPopulation()) {
        m_raceMode = RACE_MIXED;
      }
      else if (m_clinicalAnnotation.getCustomRace() != null) {
        m_raceMode = RACE_OTHER;
        m_otherRaceDesc = m_clinicalAnnotation.getCustomRace();
      }
      else {
        m_raceMode = RACE_UNKNOWN;
      }
      m_raceNotes = m_clinicalAnnotation.getRaceNotes();

      if (!m_clinicalAnnotation.getTypes().isEmpty()) {
        m_clinicalAnnotationTypeSet = m_clinicalAnnotation.getTypes();
      }

      OntologyTerm levelOfEvidence = m_clinicalAnnotation.getLevelOfEvidence();
      if (levelOfEvidence != null) {
        m_levelOfEvidenceId = levelOfEvidence.getId();
      }

      // The FULLIDS tag is hidden here and rebuilt by ajaxAdd from the submitted evidence ids.
      m_internalNotes = getBaseInternalNotes(m_clinicalAnnotation.getInternalNotes());

    }
    m_levelOfEvidenceList = initLevelOfEvidenceList();
    return "success";
  }


  /**
   * Validates and then saves. An rsid needs a resolved lookup and all three rows, a haplotype
   * symbol needs only the first row, and evidence is always required. All errors are reported
   * together.
   */
  public String ajaxAdd() {

    VariantResourceLinks vrl = null;
    boolean onHaplotype = false;
    if (m_rsid != null) {
      vrl = AnnotateVariantAction.lookupVariantResourceLink(this, getHibernateSession(), m_rsid);
    }
    else if (m_haploGeneSymbol != null) {
      onHaplotype = true;
    }
    if (vrl == null && !onHaplotype) {
      addActionError("You need provide either RSID or gene symbol for haplotype");
    }
    if (vrl != null) {
      if (StringUtils.isBlank(m_allele1) || StringUtils.isBlank(m_allele2) || StringUtils.isBlank(m_allele3)) {
        addActionError("Missing alleles");
      }
      if (StringUtils.isBlank(m_pheno1) || StringUtils.isBlank(m_pheno2) || StringUtils.isBlank(m_pheno3)) {
        addActionError("Missing phenotype");
      }
    }
    else if (onHaplotype) {
      if (StringUtils.isBlank(m_allele1)) {
        addActionError("Missing alleles");
      }
      if (StringUtils.isBlank(m_pheno1)) {
        addActionError("Missing phenotype");
      }
    }
    if (m_vaIds == null || m_vaIds.length == 0) {
      addActionError("Missing evidence");
    }

    // Also catches errors the rsid lookup recorded on this action.
    if (hasErrors()) {
      return ajaxActionErrors();
    }

    Session session = getHibernateSession();
    Session dictSession = null;
    try {
      ClinicalAnnotation ann;
      // The existing allele phenotypes are taken from the iterator before ann.clear() and reused
      // in order for form rows one to three. New rows are created only when fewer exist, and an
      // old row whose form fields are blank is not re-added.
      if (m_clinicalAnnotationId != -1) {
        ann = (ClinicalAnnotation)session.load(DbClinicalAnnotation.class, m_clinicalAnnotationId);
        Iterator<AllelePhenotype> it = ann.getAllelePhenotypes().iterator();
        AllelePhenotype ap1 = it.next();
        AllelePhenotype ap2 = null;
        AllelePhenotype ap3 = null;
        if (it.hasNext()) {
          ap2 = it.next();
        }
        if (it.hasNext()) {
          ap3 = it.next();
        }
        ann.clear();

        //now update the phenotypes
        if (m_allele1B == null) {
          ap1.setAllele(m_allele1);
        } else {
          ap1.setAllele(m_allele1 + m_allele1B);
        }
        ap1.setPhenotype(m_pheno1);
        ann.addAllelePhenotype(ap1);

        if (m_allele2 != null && !m_allele2.isEmpty() && m_pheno2 != null && !m_pheno2.isEmpty()) {
          if (ap2 == null) {
            ap2 = HibernateUtils.newInstance(session, DbAllelePhenotype.class);
          }
          if (m_allele2B == null) {
            ap2.setAllele(m_allele2);
          } else {
            ap2.setAllele(m_allele2 + m_allele2B);
          }
          ap2.setPhenotype(m_pheno2);
          ann.addAllelePhenotype(ap2);
        }
        if (m_allele3 != null && !m_allele3.isEmpty() && m_pheno3 != null && !m_pheno3.isEmpty()) {
          if (ap3 == null) {
            ap3 = HibernateUtils.newInstance(session, DbAllelePhenotype.class);
          }
          if (m_allele3B == null) {
            ap3.setAllele(m_allele3);
          } else {
            ap3.setAllele(m_allele3 + m_allele3B);
          }
          ap3.setPhenotype(m_pheno3);
          ann.addAllelePhenotype(ap3);
        }
      } else {
        ann = HibernateUtils.newInstance(session, DbClinicalAnnotation.class);
        AllelePhenotype ap = HibernateUtils.newInstance(session, DbAllelePhenotype.class);
        if (m_allele1B == null) {
          ap.setAllele(m_allele1);
        } else {
          ap.setAllele(m_allele1 + m_allele1B);
        }
        ap.setPhenotype(m_pheno1);
        ann.addAllelePhenotype(ap);

        if (m_allele2 != null && !m_allele2.isEmpty() && m_pheno2 != null && !m_pheno2.isEmpty()) {
          ap = HibernateUtils.newInstance(session, DbAllelePhenotype.class);
          if (m_allele2B == null) {
            ap.setAllele(m_allele2);
          } else {
            ap.setAllele(m_allele2 + m_allele2B);
          }
          ap.setPhenotype(m_pheno2);
          ann.addAllelePhenotype(ap);
        }
        if (m_allele3 != null && !m_allele3.isEmpty() && m_pheno3 != null && !m_pheno3.isEmpty()) {
          ap = HibernateUtils.newInstance(session, DbAllelePhenotype.class);
          if (m_allele3B == null) {
            ap.setAllele(m_allele3);
          } else {
            ap.setAllele(m_allele3 + m_allele3B);
          }
          ap.setPhenotype(m_pheno3);
          ann.addAllelePhenotype(ap);
        }
      }

      if (m_geneIds != null) {
        for (String id : m_geneIds) {
          ann.addRelatedGene((AccessionIdentifier)session.get(DbAccessionIdentifier.class, id));
        }
      }

      if (vrl != null) {
        // The dictionary session is opened only for rsid locations and is closed in the finally
        // block.
        dictSession = HibernateUtils.getDictionarySession();

        // With exactly one related gene, the location is built from the lookup result and that
        // gene; otherwise it is built from all related genes.
        if (ann.getRelatedGenes().size() == 1) {
          ann.setLocation(VariantLocationUtils.createVariantLocation(session, dictSession, m_rsid, vrl, ann.getRelatedGenes().first()));
        }
        else {
          ann.setLocation(VariantLocationUtils.createVariantLocation(session, dictSession, m_rsid, ann.getRelatedGenes(), false));
        }
      }
      else if (onHaplotype) {
        // Every haplotype of every saved row is looked up under the resolved gene, and the ordered
        // set drops any that compare equal, such as both halves of "*1*1".
        Set<Haplotype> haplotypes = Sets.newTreeSet();
        haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele1));
        if (m_allele1B != null) {
          haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele1B));
        }
        if (m_allele2 != null && !m_allele2.isEmpty() && m_pheno2 != null && !m_pheno2.isEmpty()) {
          haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele2));
          if (m_allele2B != null) {
            haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele2B));
          }
        }
        if (m_allele3 != null && !m_allele3.isEmpty() && m_pheno3 != null && !m_pheno3.isEmpty()) {
          haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele3));
          if (m_allele3B != null) {
            haplotypes.add(findHaplotypeByName(session, getHaploGeneId(), m_allele3B));
          }
        }

        AccessionIdentifier gene = (AccessionIdentifier)session.load(DbAccessionIdentifier.class, getHaploGeneId());
        ann.setLocation(VariantLocationUtils.createVariantLocation(session, gene, haplotypes));
      }
      if (m_drugIds != null) {
        for (String id : m_drugIds) {
          ann.addRelatedDrug((AccessionIdentifier)session.get(DbAccessionIdentifier.class, id));
        }
      }
      if (m_diseaseIds != null) {
        for (String id : m_diseaseIds) {
          ann.addRelatedDisease((AccessionIdentifier)session.get(DbAccessionIdentifier.class, id));
        }
      }

      // An IllegalArgumentException from adding evidence is returned as a plain ajax error
      // message.
      if (m_vaIds != null) {
        try {
          for (long id : m_vaIds) {
            BasicVariantAnnotation va = (BasicVariantAnnotation)session.get(DbBasicVariantAnnotation.class, id);
            ann.addVariantAnnotation(va);
          }
        }
        catch (IllegalArgumentException ex) {
          return ajaxError(ex.getMessage());
        }
      }
      // Exactly one race property is set per mode, and an unrecognised mode sets none.
      switch (m_raceMode) {
        case RACE_OMB:
          for (Integer race : m_ombRace) {
            ann.addOmbRace(OmbRace.lookupById(race));
          }
          break;

        case RACE_MIXED:
          ann.setMixedPopulation(true);
          break;

        case RACE_OTHER:
          ann.setCustomRace(m_otherRaceDesc);
          break;

        case RACE_UNKNOWN:
          ann.setUnknownRace(true);
          break;

        default:
          break;
      }
      ann.setRaceNotes(m_raceNotes);

      if (m_clinicalAnnotationTypes != null) {
        for (Integer type : m_clinicalAnnotationTypes) {
          ann.addType(ClinicalAnnotationType.lookupById(type));
        }
      }

      if (m_levelOfEvidenceId > 0) {
        ann.setLevelOfEvidence((OntologyTerm)session.get(DbOntologyTerm.class, m_levelOfEvidenceId));
      }

      // Rebuilds the notes as user text, a blank line and the tag, e.g.
      // "checked\n\n[FULLIDS:101,202-7]", which is the form getBaseInternalNotes strips; empty
      // notes are stored as null.
      StringBuilder builder = new StringBuilder();
      if (m_internalNotes != null) {
        builder.append(m_internalNotes);
      }
      if (m_fullIds != null) {
        if (m_internalNotes != null) {
          builder.append("\n\n");
        }
        builder.append("[FULLIDS:").append(m_fullIds).append("]");
      }
      m_internalNotes = StringUtils.stripToNull(builder.toString());

      ann.setInternalNotes(m_internalNotes);
      ann.setUserId(getUser().getUserId());


      // The commit happens after every field is set. The id is read after save so a new annotation
      // reports its generated id as the ajax result.
      session.save(ann);
      HibernateUtils.commit(session);

      m_clinicalAnnotationId = ann.getId();
      setAjaxResult(Long.toString(m_clinicalAnnotationId));
      return "ajaxResult";
    }
    catch (Exception ex) {
      return ajaxError(ex);
    } finally {
      HibernateUtils.close(dictSession);
    }
  }


  /**
   * Deletes the same id in LIVE and then in PREVIEW through separate sessions. If the LIVE delete
   * throws, PREVIEW is left untouched, and the finally block closes whichever session is open
   * last.
   */
  public String ajaxRemove() {

    if (m_clinicalAnnotationId == -1) {
      return ajaxError("Missing clinicalAnnotationId");
    }
    Session session = null;
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      deleteClinicalAnnotation(session, m_clinicalAnnotationId);
      HibernateUtils.close(session);

      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      deleteClinicalAnnotation(session, m_clinicalAnnotationId);
      setAjaxResult(Long.toString(m_clinicalAnnotationId));
      return "ajaxResult";
    }
    catch (Exception ex) {
      return ajaxError(ex);
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * Deletes the rating annotations that reference the annotation before the annotation itself,
   * then commits; an id with no row does nothing.
   */
  public static void deleteClinicalAnnotation(Session session, long caId) {

    ClinicalAnnotation cAnn = (ClinicalAnnotation)session.get(DbClinicalAnnotation.class, caId);
    if (cAnn != null) {
      // delete all related clinical rating annotation objects
      Query ratingQuery = session.createQuery("from DbClinicalRatingAnnotation r where r.clinicalAnnotation.id = ?")
          .setLong(0, caId);
      List ratings = ratingQuery.list();
      for (Object obj : ratings) {
        session.delete(obj);
      }
      session.delete(cAnn);
      HibernateUtils.commit(session);
    }
  }

  /**
   * Loads the annotation through this action's session and approves it into LIVE. The context
   * collects affected objects in a sorted set, and its new objects are saved before the LIVE
   * commit.
   */
  public String ajaxApprove() {
    if (m_clinicalAnnotationId == -1) {
      return ajaxError("Missing clinicalAnnotationId");
    }

    Session liveSession = null;
    try {
      m_clinicalAnnotation = (ClinicalAnnotation)getHibernateSession().load(DbClinicalAnnotation.class,
          m_clinicalAnnotationId);
      if (m_clinicalAnnotation == null) {
        return ajaxError("Invalid clinical annotation id " + m_clinicalAnnotation);
      }

      liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      SortedSet<AccessionObject> approval = Sets.newTreeSet();
      ApprovalContext context = new ApprovalContext(liveSession, getHibernateSession(), approval);
      m_clinicalAnnotation.approve(context);

      context.saveNewObjects();
      HibernateUtils.commit(liveSession);
      setAjaxResult(Long.toString(m_clinicalAnnotationId));
      return "ajaxResult";
    }
    catch (Exception ex) {
      return ajaxError(ex);
    }
    finally {
      HibernateUtils.close(liveSession);
    }
  }


  /**
   * uniqueResult gives null when no haplotype of that gene has the name and throws when more than
   * one does.
   */
  private Haplotype findHaplotypeByName(Session session, String geneId, String name) throws PgkbException {

    return (Haplotype)session.createQuery("from DbHaplotype h where h.gene.accessionId = ? and h.name = ?")
        .setParameter(0, geneId)
        .setParameter(1, name)
        .uniqueResult();
  }


  /**
   * Resolves once and caches. A symbol starting with "PA" or "pa" is treated as an accession id
   * and also replaces the symbol with the stored one. Any other symbol is matched against gene
   * symbols, and the result is null when nothing matches.
   */
  protected String getHaploGeneId() throws PgkbException {

    if (m_haploGeneId == null || m_haploGeneId.isEmpty()) {
      if (m_haploGeneSymbol != null && !m_haploGeneSymbol.isEmpty()) {
        if (m_haploGeneSymbol.startsWith("PA") || m_haploGeneSymbol.startsWith("pa")) {
          AccessionIdentifier accId = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class,
              m_haploGeneSymbol);
          if (accId != null) {
            m_haploGeneSymbol = accId.getSymbol();
            m_haploGeneId = accId.getAccessionId();
          }
        }
        else {
          AccessionIdentifier accId = (AccessionIdentifier)getHibernateSession().createQuery("from DbAccessionIdentifier ai where ai.objectType=? and ai.symbol=?")
              .setParameter(0, ObjectType.GENE)
              .setParameter(1, m_haploGeneSymbol)
              .uniqueResult();
          if (accId != null) {
            m_haploGeneId = accId.getAccessionId();
          }
        }
      }
    }
    return m_haploGeneId;
  }
}
