package org.dramevel.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Strand;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.reports.GoldenPathPosition;
import org.dramevel.db.reports.DbGoldenPathPosition;
import org.dramevel.exception.PgkbException;

/**
 * A collection of helper methods for the {@link org.dramevel.api.VariantResourceLinks} object.
 *
 */
public class VariantResourceLinksUtils {

    /**
     * Splits on semicolons, trims, and drops empty pieces, e.g. " A; ;B " gives ["A", "B"].
     */
    public static final Splitter sf_geneSplitter = Splitter.on(";").trimResults().omitEmptyStrings();


    private VariantResourceLinksUtils() {
    }


    /**
     * Gets the specified genomic position from the golden path database.
     */
    public static GoldenPathPosition getGpPosition(Session session, String chrName, Long gpPos, String build)
            throws PgkbException {

        List rez = session.createQuery("from DbGoldenPathPosition gpp" +
                " where gpp.chromosomeName=? and gpp.gpPosition=? and gpp.buildVersion=?")
                .setParameter(0, chrName).setParameter(1, gpPos).setParameter(2, build).list();
        // No match gives null, one match gives the position, and more than one throws
        // PgkbException.
        if (rez.size() == 0) {
            return null;
        }
        if (rez.size()==1)
            return (DbGoldenPathPosition)rez.get(0);
        throw new PgkbException("More than one position found for "+chrName+":"+gpPos+" ("+build+")");
    }

    /**
     * Get all gene IDs from variant resource links.
     * @param vrl {@link VariantResourceLinks} object
     * @return gene IDs, or null if there are none
     */
    public static Iterable<String> getGeneIds(VariantResourceLinks vrl) {
        if (vrl.getGeneIds() == null) {
            return null;
        }
        // Null is returned only for a null field. An empty or all-semicolon string gives an empty
        // iterable.
        return sf_geneSplitter.split(vrl.getGeneIds());
    }

    /**
     * Get all gene symbols from variant resource links.
     * @param vrl {@link VariantResourceLinks} object
     * @return gene symbols, or null if there are none
     */
    public static Iterable<String> getGeneSymbols(VariantResourceLinks vrl) {
        if (vrl.getGeneSymbols() == null) {
            return null;
        }
        return sf_geneSplitter.split(vrl.getGeneSymbols());
    }

    /**
     * Assumes that alleles will be delimited by slashes.
     *
     * @param vrl variant resource links
     * @return variant alleles of genomic position you are looking at.
     */
    private static Iterable<String> getVariantAlleles(VariantResourceLinks vrl) {
        if (StringUtils.isBlank(vrl.getVarAlleles())) {
            return null;
        }
        // Empty pieces are kept, so "A//G" yields "A", "", "G".
        return Splitter.on("/").trimResults().split(vrl.getVarAlleles());
    }

    /**
     * Get all alleles in variant resource links.
     * @param vrl variant resource link
     * @return set of allele strings
     */
    public static Set<String> getAlleles(VariantResourceLinks vrl) {
        Set<String> alleles = Sets.newHashSet();
        if (vrl == null) {
            return alleles;
        }
        // Reference plus variant alleles take priority, e.g. "C" and "T/G" give "C > T" and "C >
        // G". Only the combined alleles string is complemented for the minus strand.
        if (!StringUtils.isBlank(vrl.getRefAllele()) && !StringUtils.isBlank(vrl.getVarAlleles())) {
            // put together REF ALLELE > VAR1, REF ALLELE > VAR2, and REF ALLELE > VAR3
            for (String varAllele : getVariantAlleles(vrl)) {
                alleles.add(vrl.getRefAllele() + " > " + varAllele);
            }

        } else if (!StringUtils.isBlank(vrl.getAlleles())) {
            if (vrl.getStrand() == Strand.MINUS) {
                alleles.add(SequenceUtils.getComplement(vrl.getAlleles(), true));
            } else {
                alleles.add(vrl.getAlleles());
            }
        }
        return alleles;
    }

    /**
     * Assumes that residues will be delimited by slashes.
     * @param vrl variant resource links
     * @return variant residues of protein position you are looking at.
     */
    private static Iterable<String> getVariantResidues(VariantResourceLinks vrl) {
        if (StringUtils.isBlank(vrl.getVarAminoAcids())) {
            return null;
        }
        return Splitter.on("/").trimResults().split(vrl.getVarAminoAcids());
    }


    /**
     * Gets amino acid standard strings for the given variant and reference amino acid.
     * @param vrl variant resource links
     * @return amino acids related to this variant resource link in the standard way
     */
    public static Set<String> getAminoAcids(VariantResourceLinks vrl) {
        // The result is never null. A null vrl gives an empty set.
        Set<String> acids = Sets.newHashSet();

        if (vrl == null) {
            return acids;
        }
        if (!StringUtils.isBlank(vrl.getRefAminoAcid()) && !StringUtils.isBlank(vrl.getVarAminoAcids())) {
            for (String varAcid : getVariantResidues(vrl)) {
                // A positive position gives e.g. "R144C". Zero or a negative position falls back
                // to "R > C".
                if (vrl.getAminoAcidPosition() > 0) {
                    acids.add(vrl.getRefAminoAcid() + vrl.getAminoAcidPosition() + varAcid);
                } else {
                    // no known position
                    acids.add(vrl.getRefAminoAcid() + " > " + varAcid);
                }
            }
        } else if (!StringUtils.isBlank(vrl.getAminoAcidChange())) {
            acids.add(vrl.getAminoAcidChange());
        }
        return acids;
    }
}
