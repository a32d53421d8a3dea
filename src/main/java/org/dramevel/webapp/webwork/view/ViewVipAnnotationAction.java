/*
 * Shows a VIP annotation, found either directly or, when the direct lookup reports the resource as
 * not found, through the gene id parameter, which must match exactly one annotation. execute then
 * fills request attributes in a fixed order: the annotation itself, its link annotations and the
 * drug and chemical subsets of them, the formatted dates, then the variant, haplotype and
 * splice-variant annotations for the same gene and the cited publication. The gene id is taken
 * from the annotation when none was given, because the related-annotation queries filter on it and
 * so it must be set before getRelatedVipAnnotations runs.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SortedSet;

import org.dramevel.api.OntologyResource;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.annotation.VipAnnotation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.api.annotation.VipSpliceVariantAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;

public class ViewVipAnnotationAction extends AbstractViewAction<VipAnnotation> implements HibernateAware,
                                                                                          Parameterizable {
    private VipAnnotation m_vipAnnotation;
    private String m_geneId;
    private Literature m_pggPub;
    /**
     * TreeMultimap keeps link types, and the annotations under each, in sorted order; the drug and
     * chemical maps below are filled only from entries of this map.
     */
    private Multimap<LinkAnnotationType, LinkAnnotation> m_linkAnnotations = TreeMultimap.create();
    private Multimap<LinkAnnotationType, LinkAnnotation> m_drugAnnotations = TreeMultimap.create();
    private Multimap<LinkAnnotationType, LinkAnnotation> m_chemAnnotations = TreeMultimap.create();
    private SortedSet<VariantLocation> m_vipVariants = Sets.newTreeSet();
    private SortedSet<VipHaplotypeAnnotation> m_vipHapAnns = Sets.newTreeSet();
    private SortedSet<VipSpliceVariantAnnotation> m_vipSpliceVarAnns = Sets.newTreeSet();
    private SimpleDateFormat m_dateFormat = new SimpleDateFormat("MM/dd/yyyy");


    public String execute() throws Exception {
        try {
            m_vipAnnotation = getObject();
        } catch (final ResourceNotFoundException ex) {
            // With no gene id there is nothing to fall back on, so the input result is returned
            // instead of an error.
            if (m_geneId == null) {
                return "input";
            }

            List rez = getHibernateSession().createQuery("from DbVipAnnotation vipAnn where vipAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();

            // Zero matches and several matches both fail; the exception is thrown inside the catch
            // block, so it propagates out of execute rather than being handled here.
            if (rez.size() != 1) {
                throw new PgkbException("Couldn't load VIP for Gene: " + m_geneId);
            }

            m_vipAnnotation = (VipAnnotation) rez.get(0);
        }

        // A null annotation from getObject skips all loading and yields the input result.
        if (m_vipAnnotation != null) {
            setRequestAttribute("myObj", m_vipAnnotation);


            AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
            setRequestAttribute("linkAnnotations", m_linkAnnotations);
            // A link type goes into both subsets when its second object type is DRUG and its
            // ontology resource is CHEMICAL; a type matching neither stays only in
            // linkAnnotations.
            for (LinkAnnotationType type : m_linkAnnotations.keySet()) {
                if (type.getObj2Type() == ObjectType.DRUG) {
                    m_drugAnnotations.putAll(type, m_linkAnnotations.get(type));
                }
                if (type.getOntologyResource() == OntologyResource.CHEMICAL) {
                    m_chemAnnotations.putAll(type, m_linkAnnotations.get(type));
                }

            }
            setRequestAttribute("drugAnnotations", m_drugAnnotations);
            setRequestAttribute("chemAnnotations", m_chemAnnotations);


            // Each date attribute is set only when that date exists, so the view sees no
            // dateSubmitted, dateUpdated or dateReviewed attribute for a missing date; present
            // ones are formatted as zero-padded month, day and four-digit year separated by
            // slashes.
            if (m_vipAnnotation.getSubmissionDate() != null) {
                setRequestAttribute("dateSubmitted", m_dateFormat.format(m_vipAnnotation.getSubmissionDate()));
            }
            if (m_vipAnnotation.getLastUpdated() != null) {
                setRequestAttribute("dateUpdated", m_dateFormat.format(m_vipAnnotation.getLastUpdated()));
            }
            if (m_vipAnnotation.getLastReviewedDate() != null) {
                setRequestAttribute("dateReviewed", m_dateFormat.format(m_vipAnnotation.getLastReviewedDate()));
            }


            // Fills the gene id from the loaded annotation's gene when the request gave none,
            // since the related-annotation queries below filter by it.
            if (m_geneId == null) {
                m_geneId = m_vipAnnotation.getGene().getAccessionId();
            }

            //find the related variants, haplotypes, and splice variants for this VIP
            getRelatedVipAnnotations();

            //Load the literature for this VIP Annotation
            loadPggPub();

            return SUCCESS;
        } else {
            return "input";
        }
    }

    public VipAnnotation getVipAnnotation() {
        return m_vipAnnotation;
    }

    public Multimap<LinkAnnotationType, LinkAnnotation> getLinkAnnotations() {
        return m_linkAnnotations;
    }

    public Multimap<LinkAnnotationType, LinkAnnotation> getDrugAnnotations() {
        return m_drugAnnotations;
    }

    public Multimap<LinkAnnotationType, LinkAnnotation> getChemAnnotations() {
        return m_chemAnnotations;
    }

    public SortedSet<VariantLocation> getVipVariants() {
        return m_vipVariants;
    }

    public SortedSet<VipHaplotypeAnnotation> getVipHapAnns() {
        return m_vipHapAnns;
    }

    public SortedSet<VipSpliceVariantAnnotation> getVipSpliceVarAnns() {
        return m_vipSpliceVarAnns;
    }

    public String getGeneId() {
        return m_geneId;
    }

    public void setGeneId(String geneId) {
        this.m_geneId = geneId;
    }

    /**
     * Runs three queries keyed on m_geneId and adds the variant locations, haplotype annotations
     * and splice-variant annotations into their sorted sets; the sets are only added to, so
     * entries comparing equal collapse into one.
     */
    private void getRelatedVipAnnotations() {
        //find the variant position annotations
        List rez = getHibernateSession().createQuery("select vipVarAnn.location from DbVipVariantAnnotation vipVarAnn where vipVarAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
        for (Object o : rez) {
            VariantLocation vipVariant = (VariantLocation) o;
            m_vipVariants.add(vipVariant);
        }

        //find the haplotype annotations
        rez = getHibernateSession().createQuery("from DbVipHaplotypeAnnotation vipHapAnn where vipHapAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
        for (Object o : rez) {
            VipHaplotypeAnnotation vipHapAnn = (VipHaplotypeAnnotation) o;
            m_vipHapAnns.add(vipHapAnn);
        }

        //find the splice variant annotations
        rez = getHibernateSession().createQuery("from DbVipSpliceVariantAnnotation  vipSpliceVarAnn where vipSpliceVarAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
        for (Object o : rez) {
            VipSpliceVariantAnnotation vipSpliceVarAnn = (VipSpliceVariantAnnotation) o;
            m_vipSpliceVarAnns.add(vipSpliceVarAnn);
        }

    }

    /**
     * With a citation id, looks the article up; if absent, creates it and looks it up again,
     * wrapping any creation failure in a PgkbException, and whatever the second lookup returns
     * becomes pggPub. Without a citation id nothing is loaded and no pggPub attribute is set.
     */
    private void loadPggPub() throws PgkbException {
        //Load the literature for this VIP Annotation
        if (m_vipAnnotation.getCitationPmid() != null) {
            m_pggPub = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_vipAnnotation.getCitationPmid());
            if (m_pggPub == null) {
                try {
                    //couldn't find the citation in the DB so we'll add it ourselves
                    LiteratureUtils.createArticle(m_vipAnnotation.getCitationPmid());
                } catch (Exception ex) {
                    throw new PgkbException("Error creating new PMID for VIP citation:"+m_vipAnnotation.getCitationPmid(), ex);
                }

                //if we got this far, we should have added the citation
                m_pggPub = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, m_vipAnnotation.getCitationPmid());
            }
            setRequestAttribute("pggPub", m_pggPub);
        }
    }

    public Literature getPggPub() {
        return m_pggPub;
    }
}
