/*
 * Persists a clinical rating, the overall rating attached to one clinical annotation together with
 * alleles, a target accession or phenotype, notes and related drugs, as a Hibernate entity in the
 * ClinicalRatings table keyed by clinicalRatingId. The mapping annotations sit on the getters, so
 * Hibernate reads and writes state through them. The alleles and related-drug sets are created
 * lazily by the add methods and stay null until the first add or load. approve copies this working
 * rating onto its live counterpart from the ApprovalContext and swaps each referenced entity for
 * its approved live form. toString fills the rating term, used as a MessageFormat pattern, with
 * the drug list and target, and compareTo orders ratings field by field.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalRatingAnnotation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.comparators.BasicObjectComparator;

/**
 * A summary of high-level annotations from clinical annotations, focusing on the
 * attribution/recommendation made by the primary author of each clinical
 * annotation (i.e. the rating they applied overall to the ClinicalAnnotation)
 *
 */
@Entity
@Table(name = "ClinicalRatings")
@PrimaryKeyJoinColumn(name = "clinicalRatingId")
public class DbClinicalRatingAnnotation extends DbAnnotation<ClinicalRatingAnnotation> implements ClinicalRatingAnnotation {

    /**
     * The clinical annotation this rating summarizes; it is required, and on approval the live
     * copy points at that annotation's approved live form.
     */
    private ClinicalAnnotation m_clinicalAnnotation;
    /**
     * Alleles the rating covers, kept in natural String order; null until the first addAllele or a
     * load from ClinicalRatingAlleles.
     */
    private SortedSet<String> m_alleles;
    /**
     * Required ontology term whose term text also serves as the MessageFormat pattern in toString.
     */
    private OntologyTerm m_rating;
    private AccessionIdentifier m_target; // e.g. VIP:VIP12345
    /**
     * Free-text phenotype that toString uses as the target only when m_target is null.
     */
    private String m_targetPhenotype;
    private String m_notes;
    private OntologyTerm m_relatedDrugsRelationship;
    /**
     * Holds drug accession identifiers; addRelatedDrug rejects any other object type.
     */
    private SortedSet<AccessionIdentifier> m_relatedDrugs;

    public DbClinicalRatingAnnotation() {
    }

    @Override
    @ManyToOne(targetEntity = DbClinicalAnnotation.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "clinicalAnnotationId")
    @NotNull
    public ClinicalAnnotation getClinicalAnnotation() {
        return m_clinicalAnnotation;
    }

    @Override
    public void setClinicalAnnotation(ClinicalAnnotation clinicalAnnotation) {
        m_clinicalAnnotation = clinicalAnnotation;
    }

    @Override
    @ElementCollection
    @JoinTable(name = "ClinicalRatingAlleles", joinColumns = @JoinColumn(name = "clinicalRatingId"))
    @Column(name = "allele")
    @Sort(type = SortType.NATURAL)
    public SortedSet<String> getAlleles() {
        return m_alleles;
    }

    /**
     * Package-private setter for Hibernate's property access, since the mapping sits on
     * getAlleles; other callers change the set through the add and remove methods.
     */
    void setAlleles(SortedSet<String> value) {
        m_alleles = value;
    }

    /**
     * Null alleles are ignored, duplicates collapse, and the set is created on first use as a
     * TreeSet so its order matches the NATURAL sort on the mapping.
     */
    @Override
    public void addAllele(String allele) {
        if (allele != null) {
            if (m_alleles == null) {
                m_alleles = Sets.newTreeSet();
            }
            m_alleles.add(allele);
        }
    }

    /**
     * Does nothing for a null allele or for a set that was never created.
     */
    @Override
    public void removeAllele(String allele) {
        if (allele != null && m_alleles != null) {
            m_alleles.remove(allele);
        }
    }

    @Override
    public void removeAllAlleles() {
        if (m_alleles != null) {
            m_alleles.clear();
        }
    }

    @Override
    @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "ratingTermId")
    @NotNull
    public OntologyTerm getRating() {
        return m_rating;
    }

    @Override
    public void setRating(OntologyTerm term) {
        m_rating = term;
    }

    @Override
    @ManyToOne(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "targetId")
    public AccessionIdentifier getTarget() {
        return m_target;
    }

    @Override
    public void setTarget(AccessionIdentifier target) {
        m_target = target;
    }

    @Override
    @Column(name = "targetPhenotype")
    public String getTargetPhenotype() {
        return m_targetPhenotype;
    }

    @Override
    public void setTargetPhenotype(String phenotype) {
        m_targetPhenotype = phenotype;
    }

    @Override
    @Column(name = "notes")
    public String getNotes() {
        return m_notes;
    }

    @Override
    public void setNotes(String notes) {
        m_notes = notes;
    }

    @Override
    @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "relatedDrugsRelTermId")
    public OntologyTerm getRelatedDrugsRelationship() {
        return m_relatedDrugsRelationship;
    }

    @Override
    public void setRelatedDrugsRelationship(OntologyTerm term) {
        m_relatedDrugsRelationship = term;
    }

    @Override
    @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinTable(name = "ClinicalRatingDrugAssoc", joinColumns = @JoinColumn(name = "clinicalRatingId"), inverseJoinColumns = @JoinColumn(name = "drugId"))
    @Sort(type = SortType.NATURAL)
    public SortedSet<AccessionIdentifier> getRelatedDrugs() {
        return m_relatedDrugs;
    }

    void setRelatedDrugs(SortedSet<AccessionIdentifier> value) {
        m_relatedDrugs = value;
    }

    /**
     * The type check runs before the set is created, so a rejected non-drug leaves m_relatedDrugs
     * untouched; a null drug is silently ignored.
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
     * Objects the context won't approve return their current live version, and a live copy whose
     * syncVersion already equals this version is returned unchanged, so approving the same version
     * twice does no work.
     */
    @Override
    public ClinicalRatingAnnotation approve(ApprovalContext context) throws PgkbException {
        if (!context.isApprovable(this)) {
            return context.getLiveBasicObject(this);
        }
        // The parent clinical annotation is approved first so the live rating can point at its
        // live form rather than at this working one.
        ClinicalAnnotation liveClinicalAnn = context.getApprovedBasicObject(getClinicalAnnotation(), DbClinicalAnnotation.class);

        ClinicalRatingAnnotation liveRating = context.getLiveBasicObject(this, DbClinicalRatingAnnotation.class);
        if (liveRating.getSyncVersion() == this.getVersion()) {
            // in this case syncVersion of liveRating already equal to local version, so this object has already been synced
            return liveRating;
        }

        doBasicApprove(context, liveRating);

        liveRating.setClinicalAnnotation(liveClinicalAnn);
        // Clearing before re-adding makes the live alleles an exact copy, so alleles removed here
        // also disappear from the live rating.
        liveRating.removeAllAlleles();
        if (getAlleles() != null) {
            for (String allele : getAlleles()) {
                liveRating.addAllele(allele);
            }
        }
        // Entity references are swapped for their approved live counterparts, while plain strings
        // such as phenotype and notes are copied as they are.
        liveRating.setRating(context.getApprovedBasicObject(getRating(), DbOntologyTerm.class));
        liveRating.setTarget(context.getApprovedAccessionObject(getTarget()));
        liveRating.setTargetPhenotype(getTargetPhenotype());
        liveRating.setNotes(getNotes());

        liveRating.setRelatedDrugsRelationship(context.getApprovedBasicObject(getRelatedDrugsRelationship(), DbOntologyTerm.class));
        // Uses the same clear-then-add copy as the alleles; each approved drug passes through
        // addRelatedDrug's DRUG type check again.
        liveRating.removeAllRelatedDrugs();
        if (getRelatedDrugs() != null) {
            for (AccessionIdentifier drug : getRelatedDrugs()) {
                liveRating.addRelatedDrug(context.getApprovedAccessionObject(drug));
            }
        }

        return liveRating;
    }

    /**
     * Builds a readable sentence when a rating is set, and otherwise falls back to the superclass
     * text.
     */
    @Override
    public String toString() {
        if (m_rating != null) {
            StringBuilder drugsBuilder = new StringBuilder();
            if (m_relatedDrugs != null) {
                // x counts the drugs already appended. With A, B and C: after A, x=0 and 0+2>=3
                // fails, so ", " is added; after B, x=1 and 1+2>=3 holds, so " and " is added.
                int x = 0;
                Iterator<AccessionIdentifier> it = m_relatedDrugs.iterator();
                while (it.hasNext()) {
                    AccessionIdentifier drug = it.next();
                    drugsBuilder.append(drug.getName());
                    if (it.hasNext()) {
                        // e.g. "A and B" (two drugs), "A, B and C" (three drugs)
                        if (x + 2 >= m_relatedDrugs.size()) {
                            drugsBuilder.append(" and ");
                        } else {
                            drugsBuilder.append(", ");
                        }
                    }
                    x++;
                }
            }

            // Prefers the target's symbol, then its name, then the phenotype text; target stays
            // null when neither a target nor a phenotype is set.
            String target;
            if (m_target != null) {
                target = m_target.getSymbol() != null ? m_target.getSymbol() : m_target.getName();
            } else if (m_targetPhenotype != null) {
                target = m_targetPhenotype;
            } else {
                target = null;
            }

            // The rating term is the pattern: {0} receives the drug list (an empty string when
            // there are no drugs) and {1} the target; MessageFormat treats single quotes in the
            // term as quoting characters.
            return MessageFormat.format(m_rating.getTerm(), drugsBuilder.toString(), target);
        }
        return super.toString();
    }

    /**
     * Compares clinical annotation, rating, user id, target phenotype and target in that order
     * through ComparatorUtils, and breaks remaining ties with the shared BasicObjectComparator;
     * any rating sorts after null.
     */
    @Override
    public int compareTo(ClinicalRatingAnnotation o) {
        if (this == o) {
            return 0;
        }
        if (o == null) {
            return 1;
        }

        int rez = ComparatorUtils.compare(getClinicalAnnotation(), o.getClinicalAnnotation());
        if (rez != 0) {
            return rez;
        }
        rez = ComparatorUtils.compare(getRating(), o.getRating());
        if (rez != 0) {
            return rez;
        }
        rez = ComparatorUtils.compare(getUserId(), o.getUserId());
        if (rez != 0) {
            return rez;
        }
        rez = ComparatorUtils.compare(getTargetPhenotype(), o.getTargetPhenotype());
        if (rez != 0) {
            return rez;
        }
        rez = ComparatorUtils.compare(getTarget(), o.getTarget());
        if (rez != 0) {
            return rez;
        }
        return BasicObjectComparator.getComparator().compare(this, o);
    }
}
