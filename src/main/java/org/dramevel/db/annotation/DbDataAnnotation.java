/*
 * Persists a data annotation in the DataAnnotations table, with second-level caching. It holds
 * text with supplied or generated HTML, a type, sources, evidence cross-references and sets of
 * target accessions, target variants and related objects. Loading the class registers it as the
 * implementation for the dosing guideline and drug label object types. Each set is created lazily
 * by its add method and cleared in place by its removeAll method. approve copies this working
 * annotation onto its live counterpart and saves it in the live session, while the post-commit and
 * delete hooks update and remove rows in the connection table.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.NotBlank;
import org.dramevel.api.DataSource;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.DataAnnotationComparator;
import org.dramevel.webapp.HtmlUtil;

/**
 * Cached entries use NONSTRICT_READ_WRITE, so a cached copy can briefly lag behind an update.
 */
@Entity
@Table(name = "DataAnnotations")
@PrimaryKeyJoinColumn(name = "dataAnnotationId")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DbDataAnnotation extends DbAnnotation<DataAnnotation> implements DataAnnotation, PostCommitEventHandler, DeleteEventHandler {
    /**
     * Accession identifiers the annotation is about, kept in natural order and null until the
     * first add or load.
     */
    private SortedSet<AccessionIdentifier> m_targets;
    /**
     * Target variant locations, stored through AnnotationTargetVariantAssoc and approved as basic
     * objects rather than as accession objects.
     */
    private SortedSet<VariantLocation> m_targetVariants;
    private DataAnnotationType m_type;
    /**
     * The source text and its HTML rendering are both lazily fetched LOBs; approve derives the
     * HTML from the text when the HTML is blank.
     */
    private String m_text;
    private String m_textHtml;
    private SortedSet<AccessionIdentifier> m_relatedObjects;
    private SortedSet<DataSource> m_sources;
    /**
     * A new annotation starts out uncurated and valid until it is set otherwise.
     */
    private boolean m_curated = false;
    private boolean m_valid = true;
    private SortedSet<CrossReference> m_evidence;

    public DbDataAnnotation () {
    }

    static {
        // map these object types to this class
        ObjectType.DOSING_GUIDELINE.setClasses(DataAnnotation.class, DbDataAnnotation.class);
        // Both registrations run once, when the class is first loaded.
        ObjectType.DRUG_LABEL.setClasses(DataAnnotation.class, DbDataAnnotation.class);
    }

    @Override
    @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinTable(name = "AnnotationTargetAccAssoc", joinColumns = @JoinColumn(name = "annotationId"),
            inverseJoinColumns = @JoinColumn(name = "accessionId"))
    @Sort(type = SortType.NATURAL)
    public SortedSet<AccessionIdentifier> getTargets() {
        return m_targets;
    }

    /**
     * Package-private setter for Hibernate's property access; other callers edit targets through
     * the add and remove methods.
     */
    void setTargets(SortedSet<AccessionIdentifier> targets) {
        m_targets = targets;
    }

    /**
     * Null is ignored; the set is created on first add as a TreeSet, matching the NATURAL sort of
     * the mapping.
     */
    @Override
    public void addTarget(AccessionIdentifier accId) {
        if (accId != null) {
            if (m_targets == null) {
                m_targets = Sets.newTreeSet();
            }
            m_targets.add(accId);
        }
    }

    /**
     * Does nothing for a null id or for a set that was never created.
     */
    @Override
    public void removeTarget(AccessionIdentifier accId) {
        if (accId != null && m_targets != null) {
            m_targets.remove(accId);
        }
    }

    /**
     * Clears in place rather than replacing the set, so the same collection instance is kept.
     */
    @Override
    public void removeAllTargets() {
        if (m_targets != null) {
            m_targets.clear();
        }
    }

    @Override
    @Column(name = "type")
    @Type(type = "dataAnnotationType")
    @NotNull
    public DataAnnotationType getType() {
        return m_type;
    }

    @Override
    public void setType(DataAnnotationType type) {
        m_type = type;
    }

    /**
     * NotBlank on both text fields means validation rejects an annotation whose text or HTML is
     * null or only whitespace.
     */
    @Override
    @Column(name = "text")
    @Type(type = "utfString")
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @NotBlank
    public String getText() {
        return m_text;
    }

    @Override
    public void setText(String text) {
        m_text = text;
    }

    @Override
    @Column(name = "textHtml")
    @Type(type = "utfString")
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @NotBlank
    public String getTextHtml() {
        return m_textHtml;
    }

    @Override
    public void setTextHtml(String text) {
        m_textHtml = text;
    }

    @Override
    @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinTable(name = "AnnotationRelatedObjects", joinColumns = @JoinColumn(name = "annotationId"), 
            inverseJoinColumns = @JoinColumn(name = "accessionId"))
    @Sort(type = SortType.NATURAL)
    public SortedSet<AccessionIdentifier> getRelatedObjects() {
        return m_relatedObjects;
    }

    void setRelatedObjects(SortedSet<AccessionIdentifier> relatedObjects) {
        m_relatedObjects = relatedObjects;
    }

    @Override
    public void addRelatedObject(AccessionIdentifier accId) {
        if (accId != null) {
            if (m_relatedObjects == null) {
                m_relatedObjects = Sets.newTreeSet();
            }
            m_relatedObjects.add(accId);
        }
    }

    @Override
    public void removeRelatedObject(AccessionIdentifier accId) {
        if (accId != null && m_relatedObjects != null) {
            m_relatedObjects.remove(accId);
        }
    }

    @Override
    public void removeAllRelatedObjects() {
        if (m_relatedObjects != null) {
            m_relatedObjects.clear();
        }
    }

    /**
     * Sources are stored as values of the custom dataSource type in AnnotationSources; validation
     * requires the set itself to be non-null.
     */
    @Override
    @ElementCollection
    @JoinTable(name = "AnnotationSources", joinColumns = {@JoinColumn(name = "annotationId")})
    @Column(name = "source")
    @Type(type = "dataSource")
    @Sort(type = SortType.NATURAL)
    @NotNull
    public SortedSet<DataSource> getSources() {
        return m_sources;
    }

    void setSources(SortedSet<DataSource> sources) {
        m_sources = sources;
    }

    @Override
    public void addSource(DataSource source) {
        if (source != null) {
            if (m_sources == null) {
                m_sources = Sets.newTreeSet();
            }
            m_sources.add(source);
        }
    }

    @Override
    public void removeSource(DataSource source) {
        if (source != null && m_sources != null) {
            m_sources.remove(source);
        }
    }

    @Override
    public void removeAllSources() {
        if (m_sources != null) {
            m_sources.clear();
        }
    }

    @Override
    @Column(name = "isCurated")
    public boolean isCurated() {
        return m_curated;
    }

    @Override
    public void setCurated(boolean curated) {
        m_curated = curated;
    }

    @Override
    @Column(name = "isValid")
    public boolean isValid() {
        return m_valid;
    }

    @Override
    public void setValid(boolean valid) {
        m_valid = valid;
    }

    /**
     * Ordering is delegated entirely to the shared DataAnnotationComparator, so any change to the
     * sort order belongs there.
     */
    @Override
    public int compareTo(DataAnnotation obj) {
        return DataAnnotationComparator.getComparator().compare(this, obj);
    }

    /**
     * Uses the same guard as the other annotations: a non-approvable object yields its live copy,
     * and a live copy whose syncVersion matches this version is returned untouched.
     */
    @Override
    public DataAnnotation approve(ApprovalContext context) throws PgkbException {
        if (!context.isApprovable(this)) {
            return context.getLiveBasicObject(this);
        }
        DataAnnotation liveAnn = context.getLiveBasicObject(this, DbDataAnnotation.class);
        if (liveAnn.getSyncVersion() == this.getVersion()) {
            // in this case syncVersion of liveAnn already equal to local version, so this object has already been synced
            return liveAnn;
        }
        doBasicApprove(context, liveAnn);

        liveAnn.setCurated(this.isCurated());
        liveAnn.setText(this.getText());
        // When no HTML was supplied, it is rendered from the Confluence-style text so the live
        // copy still gets a non-blank textHtml.
        if (StringUtils.isBlank(this.getTextHtml())) {
            liveAnn.setTextHtml(HtmlUtil.convertConfluenceToHtml(this.getText()));
        } else {
            liveAnn.setTextHtml(this.getTextHtml());
        }
        liveAnn.setType(this.getType());
        liveAnn.setValid(this.isValid());
        // The user id is copied explicitly here along with the other scalar fields.
        liveAnn.setUserId(this.getUserId());

        // Sources are plain values, so after clearing they are copied directly and the live set
        // mirrors this one.
        liveAnn.removeAllSources();
        for (DataSource source : this.getSources()) {
            liveAnn.addSource(source);
        }

        // Entity collections are handed to ApproveUtils by property name; targets and related
        // objects are approved as accession objects, target variants as basic objects.
        ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "targets", AccessionIdentifier.class);
        ApproveUtils.approveBasicObjectCollection(context, this, liveAnn, "targetVariants", VariantLocation.class);
        ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "relatedObjects", AccessionIdentifier.class);
        // The live annotation is saved in the live session only after every field has been set.
        context.getLiveHibernateSession().save(liveAnn);

        return liveAnn;
    }

    /**
     * Evidence is linked through BasicObjEvidenceAssoc; PERSIST cascades, so new cross-references
     * are saved together with the annotation.
     */
    @Override
    @OneToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinTable(name = "BasicObjEvidenceAssoc",
        joinColumns = @JoinColumn(name = "objectId"),
        inverseJoinColumns = @JoinColumn(name = "xrefId")
    )
    @Sort(type = SortType.NATURAL)
    public SortedSet<CrossReference> getEvidence() {
        return m_evidence;
    }

    @Override
    public void setEvidence(SortedSet<CrossReference> evidence) {
        m_evidence = evidence;
    }

    @Override
    public void addEvidence(CrossReference evidence) {
        if (evidence != null) {
            if (m_evidence == null) {
                m_evidence = Sets.newTreeSet();
            }
            m_evidence.add(evidence);
        }
    }

    @Override
    public void removeEvidence(CrossReference evidence) {
        if (evidence != null && m_evidence != null) {
            m_evidence.remove(evidence);
        }
    }

    @Override
    public void removeAllEvidence() {
        if (m_evidence != null) {
            m_evidence.clear();
        }
    }

    /**
     * Write/update connections in the connection table.
     */
    @Override
    public void handlePostCommitEvent(Session session) throws HibernateException {
        // Runs after commit and tells ConnectionUtil whether the committing session uses the live
        // schema.
        ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
    }

    /**
     * Delete connections in the connection table.
     */
    @Override
    public void handleDeleteEvent(Session session) throws HibernateException {
        try {
            // Any failure, checked or not, is wrapped in PgkbRuntimeException so it can leave a
            // method that declares only HibernateException.
            ConnectionUtil.deleteConnections(session, this);
        } catch (Exception ex) {
            throw new PgkbRuntimeException("Error writing connections to DB", ex);
        }
    }


    /**
     * Only MERGE and REFRESH cascade from the annotation to its DbVariantLocation rows.
     */
    @Override
    @OneToMany(targetEntity = DbVariantLocation.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
    @JoinTable(name = "AnnotationTargetVariantAssoc", joinColumns = @JoinColumn(name = "annotationId"),
            inverseJoinColumns = @JoinColumn(name = "variantLocationId"))
    @Sort(type = SortType.NATURAL)
    public SortedSet<VariantLocation> getTargetVariants() {
        return m_targetVariants;
    }

    public void setTargetVariants(SortedSet<VariantLocation> targetVariants) {
        m_targetVariants = targetVariants;
    }

    /**
     * Creates the TreeSet on first add, so locations are ordered by their natural ordering.
     */
    @Override
    public void addTargetVariant(VariantLocation loc) {
        if (m_targetVariants == null) {
            m_targetVariants = Sets.newTreeSet();
        }
        m_targetVariants.add(loc);
    }

    @Override
    public void removeTargetVariant(VariantLocation loc) {
        // Does nothing when the set was never created.
        if (m_targetVariants != null) {
            m_targetVariants.remove(loc);
        }
    }

    @Override
    public void removeAllTargetVariants() {
        if (m_targetVariants != null) {
            m_targetVariants.clear();
        }
    }

}
