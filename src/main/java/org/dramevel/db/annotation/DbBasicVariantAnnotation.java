/*
 * Persistent base for variant annotations, mapped to the VariantAnnotations table, which ties a
 * variant location to a literature id, ontology terms, free text, study parameters, related drugs
 * and knowledge categories. Approval copies a draft's fields and collections onto its live
 * counterpart, swapping the location for its approved live version. sentenceProcessor turns an
 * ordered list of getter keys into a readable sentence, looking up alleles through the Hibernate
 * session. Instances sort by location, then allele/genotype, then the basic object comparator, and
 * Hibernate hooks refresh or delete connection records after commit and on delete.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Target;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.StudyParameters;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.db.DbPharmacogeneticKnowledgeCategories;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.BasicObjectComparator;
import org.dramevel.util.comparators.VariantLocationComparator;
import org.dramevel.webapp.webwork.annotation.AnnotateVariantAction;

/**
 * Database Entity class.
 */
@Entity
@Table(name = "VariantAnnotations")
@PrimaryKeyJoinColumn(name = "variantAnnotationId")
public abstract class DbBasicVariantAnnotation<T extends BasicVariantAnnotation>
    extends DbAnnotation<T>
    implements BasicVariantAnnotation<T>, PostCommitEventHandler, DeleteEventHandler {
  private VariantLocation m_location;
  /**
   * Starts at -1 and stays there until setLiteratureId is called, so getLiteratureId returns -1
   * for an annotation that was never given a literature id.
   */
  private long m_literatureId = -1L;
  private VariantDataType m_variantDataType;
  private OntologyTerm m_secondaryCat;
  private OntologyTerm m_significance;
  private String m_description;
  private String m_sentence;
  private SortedSet<StudyParameters> m_studyParameters;
  private String m_alleleGenotype;
  private OntologyTerm m_association;
  private OntologyTerm m_polarity;
  private OntologyTerm m_connWords1;
  private OntologyTerm m_drugsConnWord;
  private String m_comparison;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private PharmacogeneticKnowledgeCategories m_knowledgeCategories;

  static {
    // Runs once when the class loads and registers both the API interface and this entity class
    // with the VARIANT_ANNOTATION object type.
    ObjectType.VARIANT_ANNOTATION.setClasses(BasicVariantAnnotation.class, DbBasicVariantAnnotation.class);
  }


  @Override
  @ManyToOne(targetEntity = DbVariantLocation.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "variantLocationId")
  @NotNull
  public VariantLocation getLocation() {
    return m_location;
  }

  @Override
  public void setLocation(VariantLocation location) {
    m_location = location;
  }

  @Override
  @Column(name = "literatureId")
  public long getLiteratureId() {
    return m_literatureId;
  }

  @Override
  public void setLiteratureId(long litId) {
    m_literatureId = litId;
  }

  /**
   * Stored through the custom Hibernate type registered as "variantDataType"; the package-private
   * setter below is used by doBasicApprove.
   */
  @Override
  @Column(name = "variantDataType")
  @Type(type="variantDataType")
  public VariantDataType getVariantDataType() {
    return m_variantDataType;
  }

  void setVariantDataType(VariantDataType type) {
    m_variantDataType = type;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "secondaryCatTermId")
  public OntologyTerm getSecondaryCat() {
    return m_secondaryCat;
  }

  @Override
  public void setSecondaryCat(OntologyTerm secondaryCat) {
    m_secondaryCat = secondaryCat;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "significanceTermId")
  @NotNull
  public OntologyTerm getSignificance() {
    return m_significance;
  }

  @Override
  public void setSignificance(OntologyTerm significance) {
    m_significance = significance;
  }

  @Override
  @Column(name = "description")
  public String getDescription() {
    return m_description;
  }

  @Override
  public void setDescription(String description) {
    m_description = description;
  }

  @Override
  @Column(name = "sentence")
  @NotEmpty
  public String getSentence() {
    return m_sentence;
  }

  @Override
  public void setSentence(String sentence) {
    m_sentence = sentence;
  }

  /**
   * The annotation owns its study parameters: cascade ALL plus orphanRemoval means a parameter
   * removed from this set is deleted, not just unlinked. The set is kept in natural order.
   */
  @Override
  @OneToMany(targetEntity = DbStudyParameters.class, cascade = CascadeType.ALL, orphanRemoval = true)
  @Cascade({org.hibernate.annotations.CascadeType.ALL})
  @JoinTable(name = "VariantAnnStudyParamAssoc",
      joinColumns = @JoinColumn(name = "variantAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "studyParametersId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<StudyParameters> getStudyParameters() {
    // Lazily creates an empty TreeSet so callers never receive null here, unlike getRelatedDrugs,
    // which can return null.
    if (m_studyParameters == null) {
      m_studyParameters = Sets.newTreeSet();
    }
    return m_studyParameters;
  }

  void setStudyParameters(SortedSet<StudyParameters> studyParams) {
    m_studyParameters = studyParams;
  }

  /**
   * Null input is ignored, and the set is created on first use; a TreeSet keeps one of any two
   * elements that compare equal.
   */
  @Override
  public void addStudyParameters(StudyParameters studyParams) {
    if (studyParams != null) {
      if (m_studyParameters == null) {
        m_studyParameters = Sets.newTreeSet();
      }
      m_studyParameters.add(studyParams);
    }
  }

  @Override
  public void removeStudyParameters(StudyParameters studyParams) {
    if (studyParams != null && m_studyParameters != null) {
      m_studyParameters.remove(studyParams);
    }
  }

  @Override
  public void removeAllStudyParameters() {
    if (m_studyParameters != null) {
      m_studyParameters.clear();
    }
  }

  /**
   * Drugs are only merged and refreshed through this join table, so saving or deleting an
   * annotation never creates or removes drug records themselves.
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class,
      cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(name = "VarAnnDrugAssoc",
      joinColumns = @JoinColumn(name = "variantAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "drugId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    return m_relatedDrugs;
  }

  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) {
    m_relatedDrugs = drugs;
  }

  /**
   * A null drug is silently ignored, while a non-null identifier whose object type is not DRUG is
   * rejected with IllegalArgumentException before the set is touched.
   */
  @Override
  public void addRelatedDrug(AccessionIdentifier drug) {
    if (drug != null) {
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_relatedDrugs == null) {
        m_relatedDrugs = Sets.newTreeSet();
      }
      m_relatedDrugs.add(drug);
    }
  }

  @Override
  public void removeRelatedDrug(AccessionIdentifier drug) {
    if (drug != null && m_relatedDrugs != null) {
      m_relatedDrugs.remove(drug);
    }
  }

  @Override
  public void removeAllRelatedDrugs() {
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }

  /**
   * Embedded in the same table row; like study parameters, an empty categories object is created
   * on first read so callers get a non-null value.
   */
  @Override
  @Embedded
  @Target(DbPharmacogeneticKnowledgeCategories.class)
  public PharmacogeneticKnowledgeCategories getKnowledgeCategories() {
    if (m_knowledgeCategories == null) {
      m_knowledgeCategories = new DbPharmacogeneticKnowledgeCategories();
    }
    return m_knowledgeCategories;
  }

  @Override
  public void setKnowledgeCategories(PharmacogeneticKnowledgeCategories cats) {
    m_knowledgeCategories = cats;
  }

  @Override
  public void addKnowledgeCategory(KnowledgeCategory cat) {
    if (cat != null) {
      if (m_knowledgeCategories == null) {
        m_knowledgeCategories = new DbPharmacogeneticKnowledgeCategories();
      }
      m_knowledgeCategories.addCategory(cat);
    }
  }

  @Override
  public void removeKnowledgeCategory(KnowledgeCategory cat) {
    if (cat != null && m_knowledgeCategories != null) {
      m_knowledgeCategories.removeCategory(cat);
    }
  }

  @Override
  @Column(name = "alleleGenotype")
  @NotNull
  public String getAlleleGenotype() {
    return m_alleleGenotype;
  }

  @Override
  public void setAlleleGenotype(String allele) {
    m_alleleGenotype = allele;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "associationTermId")
  @NotNull
  public OntologyTerm getAssociation() {
    return m_association;
  }

  @Override
  public void setAssociation(OntologyTerm association) {
    m_association = association;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "polarityTermId")
  public OntologyTerm getPolarity() {
    return m_polarity;
  }

  @Override
  public void setPolarity(OntologyTerm polarity) {
    m_polarity = polarity;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "connWords1TermId")
  public OntologyTerm getConnWords1() {
    return m_connWords1;
  }

  @Override
  public void setConnWords1(OntologyTerm connWords1) {
    m_connWords1 = connWords1;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "drugsConnWordTermId")
  public OntologyTerm getDrugsConnWord() {
    return m_drugsConnWord;
  }

  @Override
  public void setDrugsConnWord(OntologyTerm connWord) {
    m_drugsConnWord = connWord;
  }

  /**
   * Validation caps the comparison text at 200 characters.
   */
  @Override
  @Column(name = "comparison")
  @Size(max = 200)
  public String getComparison() {
    return m_comparison;
  }

  @Override
  public void setComparison(String comparison) {
    m_comparison = comparison;
  }


  /**
   * Orders first by variant location, then by allele/genotype text, and falls back to the generic
   * basic-object comparison only when both are equal.
   */
  @Override
  public int compareTo(BasicVariantAnnotation o) {
    int rez = VariantLocationComparator.getComparator().compare(getLocation(), o.getLocation());
    if (rez != 0)
      return rez;

    // then compare on "genotype"
    rez = ComparatorUtils.compare(m_alleleGenotype, o.getAlleleGenotype());
    if (rez != 0)
      return rez;

    return BasicObjectComparator.getComparator().compare(this, o);
  }

  /**
   * Approve the annotation.
   *
   * @throws PgkbException if approval fails.
   */
  @Override
  protected void doBasicApprove(ApprovalContext context, BasicObject liveObj)
      throws PgkbException {
    // Looks up the approved live version of this draft's location, so the live annotation points
    // at the live location rather than the draft one.
    VariantLocation liveLocation = context.getApprovedBasicObject(getLocation(), DbVariantLocation.class);
    DbBasicVariantAnnotation liveVarAnn = (DbBasicVariantAnnotation)liveObj;

    super.doBasicApprove(context, liveObj);
    liveVarAnn.setLocation(liveLocation);
    // Collections are approved by property name through ApproveUtils so their elements are
    // reconciled with live objects, not just copied as references.
    ApproveUtils.approveBasicObjectCollection(context, this, liveVarAnn,
        "studyParameters", StudyParameters.class, true);
    ApproveUtils.approveAccessionObjectCollection(context, this, liveVarAnn,
        "relatedDrugs", AccessionIdentifier.class);
    // The remaining scalar values and ontology terms are copied straight from the draft onto the
    // live annotation.
    liveVarAnn.setLiteratureId(getLiteratureId());
    liveVarAnn.setVariantDataType(getVariantDataType());
    liveVarAnn.setSecondaryCat(getSecondaryCat());
    liveVarAnn.setSignificance(getSignificance());
    liveVarAnn.setDescription(getDescription());
    liveVarAnn.setSentence(getSentence());
    // The live object receives the same categories instance that getKnowledgeCategories returns
    // for this draft, created on the spot if it was null.
    liveVarAnn.setKnowledgeCategories(getKnowledgeCategories());
    liveVarAnn.setAlleleGenotype(getAlleleGenotype());
    liveVarAnn.setAssociation(getAssociation());
    liveVarAnn.setPolarity(getPolarity());
    liveVarAnn.setConnWords1(getConnWords1());
    liveVarAnn.setComparison(getComparison());
    liveVarAnn.setDrugsConnWord(getDrugsConnWord());
  }

  @Override
  public String toString() {
    // Returns the stored sentence, which is null until one is set.
    return getSentence();
  }


  @SuppressWarnings("Duplicates")
  protected String sentenceProcessor(@NonNull Session session, @NonNull String... sentencePatternKeys) {
    StringBuilder strBuilder = new StringBuilder();
    // Kept outside the loop so a reflection failure can report which key caused it.
    String curKey = null;
    try {
      boolean isGenotypes = false;
      for (String key : sentencePatternKeys) {
        curKey = key;

        // need to handle this special case in here
        if ("RelatedDrugs".equals(key)) {
          // RelatedDrugs has no getter that yields display text, so it is formatted by
          // buildRelatedDrugsString and skipped entirely when there are no drugs.
          String drugs = buildRelatedDrugsString();
          if (drugs != null) {
            if (strBuilder.length() > 0)
              strBuilder.append(" ");
            strBuilder.append(drugs);
          }
          continue;
        }

        String text = null;

        // finish handling the standard cases; keys are getter names without the "get" prefix
        Method getterMethod = getClass().getMethod("get" + key, (Class[]) null);
        Object rez = getterMethod.invoke(this, (Object[]) null);
        if (rez instanceof OntologyTerm) {
          text = ((OntologyTerm) rez).getTerm();
        } else if (rez instanceof String) {
          text = (String) rez;
        } else if (rez != null) {
          text = rez.toString();
        }

        // Blank values and the literal word "none", in any case, add nothing to the sentence, not
        // even a space.
        text = StringUtils.stripToNull(text);
        if (text == null || "none".equalsIgnoreCase(text)) {
          continue;
        }

        // Requires a location, since its type is read here without a null check. Haplotype
        // locations get the first gene symbol as a prefix; otherwise a value found among the
        // variant's alleles is labelled as an allele.
        if (key.equals("AlleleGenotype")) {
          if (getLocation().getType() == VariantLocationType.HAPLOTYPE) {
            text = getHaplotypeText(text);
          } else if (isAllele(session, text)) {
            text = "Allele " + text;
          } else if (text.contains("+")) {
            text = "Genotypes " + text;
            isGenotypes = true;
          } else {
            text = "Genotype " + text;
          }
        } else if (key.equals("Comparison")) {
          if (getLocation().getType() == VariantLocationType.HAPLOTYPE) {
            text = "as compared to " + getHaplotypeText(text);
          } else if (isAllele(session, text)) {
            text = "as compared to allele " + text;
          } else if (text.contains("+")) {
            text = "as compared to genotypes " + text;
            isGenotypes = true;
          } else {
            text = "as compared to genotype " + text;
          }
        } else if (key.equals("Association")) {
          // The word-boundary regex swaps only whole words, so "is associated" becomes "are
          // associated" without touching words such as "this".
          if (isGenotypes) {
            // make plural
            text = text.replaceAll("\\bis\\b", "are");
          } else {
            // make singular
            text = text.replaceAll("\\bare\\b", "is");
          }
        }

        if (strBuilder.length() > 0)
          strBuilder.append(" ");
        strBuilder.append(text);
      }

      // The period is added only when something was written, so no usable keys give an empty
      // string, not ".".
      if (strBuilder.length() > 0)
        strBuilder.append(".");

    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
      throw new PgkbRuntimeException("Error getting data for key '" + curKey + "'", ex);
    }

    return strBuilder.toString();
  }

  /**
   * @param session The hibernate session to use for querying.
   * @param value the value to look up
   * @return True if the<code>value</code> is an allele of the variant contained in the current VariantLocation.
   */
  private boolean isAllele(@NonNull Session session, @NonNull String value) {
    if (getLocation() != null && getLocation().getRsId() != null) {
      VariantResourceLinks vrl = (VariantResourceLinks)session.createQuery("from DbVariantResourceLinks vrl where vrl.dbSnpId = ?")
          .setString(0, getLocation().getRsId()).uniqueResult();
      SortedSet<String> alleles = AnnotateVariantAction.processAlleles(vrl);
      return alleles.contains(value);
    }
    return false;
  }

  /**
   * Prefixes the first gene of the location's sorted gene set, so gene GENE1 and phrase "*1" give
   * "GENE1 *1"; without genes the phrase is returned unchanged.
   */
  private String getHaplotypeText(String rawPhrase) {
    if (getLocation() != null && getLocation().getGenes() != null && getLocation().getGenes().size() > 0) {
      return getLocation().getGenes().first().getSymbol() + " " + rawPhrase;
    } else {
      return rawPhrase;
    }
  }

  /**
   * Returns null when there are no drugs, so the caller can drop the key. Several drugs are joined
   * by commas, and the last one by the connecting word when one is set: A, B, C with "or" give "A,
   * B or C", and without a word "A, B, C".
   */
  @Nullable
  private String buildRelatedDrugsString() {
    StringBuilder drugStrings = new StringBuilder();
    String conWord = null;
    if (m_drugsConnWord != null)
      conWord = m_drugsConnWord.getTerm();

    if (m_relatedDrugs == null || m_relatedDrugs.isEmpty()) {
      return null;
    }
    else if (m_relatedDrugs.size() == 1) {
      drugStrings.append(m_relatedDrugs.first().getName());
    } else {
      int counter = 0;
      for (AccessionIdentifier drug : m_relatedDrugs) {
        counter += 1;
        // The last-item check comes first; with two drugs the first is appended bare and the
        // second gets the connector.
        if (counter == m_relatedDrugs.size()) {
          drugStrings.append(conWord != null ? " " + conWord + " " : ", ").
              append(drug.getName());
        } else if (counter == 1) {
          drugStrings.append(drug.getName());
        } else {
          drugStrings.append(", ").append(drug.getName());
        }
      }
    }
    return drugStrings.toString();
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // After commit, connection records are refreshed for this annotation, and the call is told
    // whether the session works on the live schema.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    // Any failure while deleting connection records is rethrown unchecked as a
    // PgkbRuntimeException.
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
