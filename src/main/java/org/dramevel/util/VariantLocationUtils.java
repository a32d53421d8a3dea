/*
 * Builds, looks up, persists and deletes variant locations through Hibernate sessions. Haplotype
 * locations are filled by fillVariantLocation and setHaplotypes, then either searched for by
 * fingerprint or saved. SNP locations are created from an rsid, from a golden path position parsed
 * by parseGpPosition, or from a RefSeq position parsed by parseRefSeqPosition, and are populated
 * from the dictionary session before saving. The cleanup path counts references to each stored
 * location across several annotation tables and deletes the unreferenced ones, first in the
 * preview database and then in the live one.
 */
package org.dramevel.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.Haplotype;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.annotation.DbVariantLocation;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.VariantLocationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for variant locations.
 *
 * @see VariantLocation
 */
public class VariantLocationUtils {

    /**
     * Matches whole strings such as "chr7: 140 (hg19)" or "CHRX:5(hg18)", with the prefix and the
     * M, X and Y letters in either case. It captures the one- or two-character chromosome name,
     * the decimal position and the build tag, and allows whitespace only around the colon and
     * before the parenthesis.
     */
    public static final Pattern GP_POSITION_REGEXP = Pattern.compile("^[Cc][Hh][Rr]([\\dMmXxYy]{1,2}+)\\s*:\\s*(\\d+)\\s*\\((hg\\d+)\\)$");
    private static final Logger sf_logger = LoggerFactory.getLogger(VariantLocationUtils.class);

    private VariantLocationUtils() {
    }

    public static VariantLocation lookupVariantLocation(Session session, @Nullable AccessionIdentifier gene,
                                                           @Nullable Collection<Haplotype> haplotypes) {
        // The location is never saved here; it is filled only so its fingerprint can serve as the
        // query key. uniqueResult returns null when no stored location matches and throws when
        // more than one does.
        VariantLocation loc = new DbVariantLocation();
        fillVariantLocation(loc, gene, haplotypes);

        return (VariantLocation) session.createQuery("from DbVariantLocation loc" +
                " where loc.fingerprint = ?")
                .setString(0, loc.getFingerprint()).uniqueResult();
    }

    public static void fillVariantLocation(@NonNull VariantLocation loc, @Nullable AccessionIdentifier gene,
                                                     @Nullable Collection<Haplotype> haplotypes) {

        // At least one input is required; when the gene is absent it is taken from the first
        // haplotype in iteration order. The type must be set to HAPLOTYPE before setHaplotypes
        // runs, because that method rejects any other type.
        if (gene==null && (haplotypes==null || haplotypes.size()==0))
            throw new IllegalArgumentException("Must provide at least gene or haplotype");

        if (gene==null)
            gene = haplotypes.iterator().next().getGene();
        loc.addGene(gene);
        loc.setType(VariantLocationType.HAPLOTYPE);

        setHaplotypes(loc, haplotypes);
    }

    public static void setHaplotypes(@NonNull VariantLocation loc, @Nullable Collection<Haplotype> haplotypes) {
        if (loc.getType()!= VariantLocationType.HAPLOTYPE)
            throw new IllegalArgumentException("Not a haplotype variant location");
        // Existing haplotypes are cleared first, so passing null or an empty collection leaves the
        // location with no haplotypes instead of keeping the old ones.
        loc.removeAllHaplotypes();
        if (haplotypes==null || haplotypes.size()==0)
            return;

        // Every haplotype must belong to the location's first gene, compared by equals, since the
        // location's gene and the haplotype's may be separate objects of one gene.
        AccessionIdentifier gene = loc.getGenes().first();
        // Haplotypes are added one at a time as they pass the check, so a mismatch partway through
        // throws after the earlier ones have already been added.
        for (Haplotype hap : haplotypes) {
            if (!gene.equals(hap.getGene()))
                throw new IllegalStateException("Haplotype's gene doesn't match (got "+gene.getSymbol()+" and "+hap.getGene().getSymbol()+")");

            loc.addHaplotype(hap);
        }
    }

    public static VariantLocation createVariantLocation(@NonNull Session session, @Nullable AccessionIdentifier gene,
                                                        @Nullable Collection<Haplotype> haplotypes) throws PgkbException {
        VariantLocation loc = HibernateUtils.newInstance(session, DbVariantLocation.class);
        fillVariantLocation(loc, gene, haplotypes);

        session.save(loc);
        return loc;
    }


    /**
     * The gene counts as a tag gene when its accession id equals one of the ';'-separated gene ids
     * in the resource links. For example, ids "A; B" with gene id "B" give true, and missing ids
     * give false.
     */
    public static VariantLocation createVariantLocation(@NonNull Session session, Session dictSession, @NonNull String rsid,
                                                        @NonNull VariantResourceLinks vrl,
                                                        @NonNull AccessionIdentifier gene) throws PgkbException {
        boolean isTag = false;
        Iterable<String> geneIds = VariantResourceLinksUtils.getGeneIds(vrl);
        if (geneIds != null) {
            for (String id : geneIds) {
                if (gene.getAccessionId().equals(id)) {
                    isTag = true;
                    break;
                }
            }
        }
        List<AccessionIdentifier> genes = Lists.newArrayList();
        genes.add(gene);
        return createVariantLocation(session, dictSession, rsid, genes, isTag);
    }

    /**
     * The rsid and SNP type are set before dictionary population, while the given genes and the
     * tag flag are set only after it, so the population step receives the location without them.
     */
    public static VariantLocation createVariantLocation(@NonNull Session session, @NonNull Session dictSession, @NonNull String rsid,
                                                        @NonNull Collection<? extends AccessionIdentifier> genes, boolean isTagGene) throws PgkbException {
        VariantLocation loc = HibernateUtils.newInstance(session, DbVariantLocation.class);
        loc.setRsId(rsid);
        loc.setType(VariantLocationType.SNP);

        // populate with information from dictionary
        VariantUtils.populateVariantLocation(session, dictSession, loc);

        // add the given genes
        for (AccessionIdentifier gene : genes) {
            loc.addGene(gene);
        }
        loc.setTagGene(isTagGene);
        session.save(loc);
        return loc;
    }

    /**
     * Null or blank input is rejected before the pattern is applied.
     */
    public static boolean isValidGpPosition(String gpPosition) {
        return StringUtils.isNotBlank(gpPosition) && GP_POSITION_REGEXP.matcher(gpPosition).matches();
    }

    /**
     * Returns {Chromosome, Long position, String build}, or null when the input is blank or does
     * not match. The name is normalised to "chr" plus the upper-cased capture, so "chrx:5 (hg18)"
     * looks up "chrX"; the chromosome element is null if no row has that name.
     */
    public static Object[] parseGpPosition(Session session, String gpPosition) throws PgkbException {
        gpPosition = StringUtils.stripToNull(gpPosition);
        if (gpPosition != null) {
            Matcher gpPositionMatcher = GP_POSITION_REGEXP.matcher(gpPosition);
            if (gpPositionMatcher.matches()) {
                // look up the chromosome by name
                String chrName = "chr" + gpPositionMatcher.group(1).toUpperCase();
                Chromosome chr = (Chromosome)session.createQuery("from DbChromosome chr where chr.name = ?").setString(0, chrName).uniqueResult();
                long position = Long.parseLong(gpPositionMatcher.group(2));
                String buildVersion = gpPositionMatcher.group(3);
                return new Object[] {chr, position, buildVersion};
            }
        }
        return null;
    }


    /**
     * Creates a SNP variant location from a golden path position and a gene.
     * @param session session to save information to
     * @param dictSession dictionary session
     * @param chr chromosome that the variant is on
     * @param gpPos golden path position of the variant
     * @param gpBuild golden path build version
     * @param gene gene that is associated with this variant
     */
    public static VariantLocation createVariantLocation(@NonNull Session session, @NonNull Session dictSession, @NonNull AccessionIdentifier chr,
                                                        long gpPos, @NonNull String gpBuild, @NonNull AccessionIdentifier gene) throws PgkbException {
        // Chromosome, position, build, gene and SNP type are all set before dictionary population,
        // so that step receives the full golden path position.
        VariantLocation loc = HibernateUtils.newInstance(session, DbVariantLocation.class);
        loc.setChromosomeId(chr.getAccessionId());
        loc.setChromosomeName(chr.getName());
        loc.setGpPosition(gpPos);
        loc.setBuildVersion(gpBuild);
        loc.addGene(gene);
        loc.setType(VariantLocationType.SNP);

        // populate with information from dictionary
        VariantUtils.populateVariantLocation(session, dictSession, loc);

        session.save(loc);
        return loc;
    }

    /**
     * Splits at the first colon, so "abc : 42" looks up the cross-reference for "abc" and gives
     * position 42. Blank input or input without a colon returns null. An unknown RefSeq id throws
     * ResourceNotFoundException, and a non-numeric position throws NumberFormatException. Returns
     * {CrossReference, Long}.
     */
    public static Object[] parseRefSeqPosition(@NonNull Session session, @NonNull String refSeqPosition) throws PgkbException {
        refSeqPosition = StringUtils.stripToNull(refSeqPosition);
        if (refSeqPosition != null) {
            int index = refSeqPosition.indexOf(":");
            if (index != -1) {
                String refSeqString = StringUtils.stripToNull(refSeqPosition.substring(0, index));
                CrossReference refSeqXref = CrossReferenceUtils.getCrossReferenceFromDb(session, CrossReferenceResource.REFSEQ_DNA, refSeqString);
                if (refSeqXref == null) {
                    throw new ResourceNotFoundException("Cannot find cross-reference for RefSeq DNA: " + refSeqString);
                }
                long position = Long.parseLong(StringUtils.strip(refSeqPosition.substring(index + 1, refSeqPosition.length())));
                return new Object[] { refSeqXref, position };
            }
        }
        return null;
    }

    public static VariantLocation createVariantLocation(@NonNull Session session, @NonNull Session dictSession, @NonNull AccessionIdentifier gene,
                                                        @NonNull CrossReference xref, long position) throws PgkbException {
        // Follows the same order as the golden path variant: the gene, the RefSeq reference, the
        // position and the SNP type are set before dictionary population and the save.
        VariantLocation loc = HibernateUtils.newInstance(session, DbVariantLocation.class);
        loc.addGene(gene);
        loc.setRefSeqCrossReference(xref);
        loc.setRefSeqPosition(position);
        loc.setType(VariantLocationType.SNP);
        VariantUtils.populateVariantLocation(session, dictSession, loc);
        session.save(loc);
        return loc;
    }


    /**
     * No dictionary population is done for UNDEFINED_SNP, so only the name and the gene are filled
     * before saving.
     */
    public static VariantLocation createVariantLocation(@NonNull Session session, @NonNull AccessionIdentifier gene, @NonNull String name) throws PgkbException {
        VariantLocation loc = HibernateUtils.newInstance(session, DbVariantLocation.class);
        loc.setName(name);
        loc.addGene(gene);
        loc.setType(VariantLocationType.UNDEFINED_SNP);

        session.save(loc);
        return loc;
    }

    /**
     * Deletes unused variant locations from the preview and live databases.
     */
    public static void cleanupUnusedVariantLocations() {
        // Preview is cleaned and committed before live is opened, so a failure in preview leaves
        // live untouched. The finally block closes whichever session was opened last.
        Session session = null;
        try {
            session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
            doCleanupVariantLocations(session);
            HibernateUtils.commit(session);
            HibernateUtils.close(session);

            session = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
            doCleanupVariantLocations(session);
            HibernateUtils.commit(session);
            HibernateUtils.close(session);

        } finally {
            HibernateUtils.close(session);
        }
    }

    private static void doCleanupVariantLocations(Session session) {
        // Holds one count query per referencing entity, each bound through :locId; the TreeMap
        // runs them in alphabetical key order, and the keys serve only as labels.
        Map<String, Query> queryMap = Maps.newTreeMap();
        queryMap.put("GeneticTestLink", session.createQuery("select count(gtl) from DbGeneticTestLink gtl join gtl.locations loc where loc.id = :locId"));
        queryMap.put("HaplotypeAllele", session.createQuery("select count(ha) from DbHaplotypeAllele ha where ha.location.id = :locId"));
        queryMap.put("BasicVariantAnnotation", session.createQuery("select count(va) from DbBasicVariantAnnotation va where va.location.id = :locId"));
        queryMap.put("ClinicalAnnotation", session.createQuery("select count(ca) from DbClinicalAnnotation ca where ca.location.id = :locId"));
        queryMap.put("DataAnnotation", session.createQuery("select count(da) from DbDataAnnotation da join da.targetVariants loc where loc.id = :locId"));
        queryMap.put("VipHaplotypeAnnotation", session.createQuery("select count(vha) from DbVipHaplotypeAnnotation vha where vha.location.id = :locId"));
        queryMap.put("VipSpliceVariantAnnotation", session.createQuery("select count(vsva) from DbVipSpliceVariantAnnotation vsva where vsva.location.id = :locId"));
        queryMap.put("VipVariantAnnotation", session.createQuery("select count(vva) from DbVipVariantAnnotation vva where vva.location.id = :locId"));

        // All location ids are loaded first, and each one is then checked and deleted
        // individually, so the number of count queries grows with the number of locations times
        // the number of referencing tables.
        List<Long> rez = session.createQuery("select loc.id from DbVariantLocation loc").list();
        sf_logger.info("Total variant locations: {}", rez.size());
        int deleted = 0;
        for (Long id : rez) {
            if (!isVariantLocationUsed(queryMap, id)) {
                session.delete(session.get(DbVariantLocation.class, id));
                deleted++;
            }
        }
        sf_logger.info("Deleted: {}", deleted);
    }

    /**
     * A location counts as used as soon as any query returns a count above zero, and the remaining
     * queries are skipped; only a location with zero references in every table returns false.
     */
    private static boolean isVariantLocationUsed(Map<String, Query> queryMap, long locId) {
        for (String key : queryMap.keySet()) {
            Query q = queryMap.get(key);
            Long count = (Long) q.setLong("locId", locId).uniqueResult();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }
}
