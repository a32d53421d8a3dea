/*
 * Holds one parsed VCF data row: scalar columns, multi-valued columns and one VcfSample per sample
 * column. IDs, filters and samples sit in hash sets and INFO in a hash map, so duplicates collapse
 * and iteration order need not match the file. REF, ALT and FORMAT keep input order in lists. The
 * INFO map drives the derived views: getClassification reads its VC entry, and the formatted base
 * getters use that classification to rewrite REF and ALT. fieldToString turns a column name back
 * into that column's text.
 */
package org.dramevel.importer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * One position inside a {@link VcfDataset}
 * 
 */
public class VcfPosition {

    /**
     * INFO keys read by isReversed and getClassification.
     */
    private static final String sf_reverseColumn = "RV";
    private static final String sf_classColumn = "VC";

    private String m_chromosome;
    private Integer m_position;
    private Double m_quality;
    private Set<String> m_ids = Sets.newHashSet();
    private List<String> m_refBases = Lists.newArrayList();
    private List<String> m_altBases = Lists.newArrayList();
    private Set<String> m_filters = Sets.newHashSet();
    private Map<String,String> m_info = Maps.newHashMap();
    private List<String> m_sampleFields = Lists.newArrayList();
    private Set<VcfSample> m_vcfSamples = Sets.newHashSet();


    public String getChromosome() {
        return m_chromosome;
    }

    public void setChromosome(String chromosome) {
        this.m_chromosome = chromosome;
    }

    public Integer getPosition() {
        return m_position;
    }

    public void setPosition(Integer position) {
        this.m_position = position;
    }

    public Set<String> getIds() {
        return m_ids;
    }

    /**
     * Setters keep the given collection itself, not a copy, so later changes through either
     * reference show in this position.
     */
    public void setIds(Set<String> ids) {
        this.m_ids = ids;
    }

    public void addId(String id) {
        m_ids.add(id);
    }

    public void removeId(String id) {
        m_ids.remove(id);
    }

    public List<String> getRefBases() {
        return m_refBases;
    }

    public void setRefBases(List<String> refBases) {
        this.m_refBases = refBases;
    }

    public void addRefBase(String base) {
        m_refBases.add(base);
    }

    public void removeRefBase(String base) {
        m_refBases.remove(base);
    }

    /** For deletions/insertions, drop the leading base of each ref base, using "-" when nothing remains */
    public List<String> getRefBasesFormatted () {
        // Bases are rewritten into a new list only when VC is DIV: REF 'AT' becomes 'T', and a
        // one-base REF 'A' becomes '-'. In every other case the stored list itself is returned, so
        // changing the result then changes this position.
        if ((m_refBases != null) && !m_refBases.isEmpty()) {
            if (this.getClassification() == VariantClassification.DelIns) {
                List<String> bases = Lists.newArrayList();
                for (String ref : m_refBases) {
                    if (ref.length() == 1) {
                        bases.add("-");
                    } else {
                        bases.add(StringUtils.substring(ref, 1));
                    }
                }
                return bases;
            }
        }
        return m_refBases;
    }

    public List<String> getAltBases() {
        return m_altBases;
    }

    public void setAltBases(List<String> altBases) {
        this.m_altBases = altBases;
    }

    public void addAltBase(String base) {
        m_altBases.add(base);
    }

    public void removeAltBase(String base) {
        m_altBases.remove(base);
    }

    /** For deletions/insertions, drop the leading base of each alt base, using "-" when nothing remains */
    public List<String> getAltBasesFormatted () {
        // Same rule as for REF: with VC=DIV, an ALT of 'A' gives '-' and 'ATG' gives 'TG'.
        if ((m_altBases != null) && !m_altBases.isEmpty()) {
            if (this.getClassification() == VariantClassification.DelIns) {
                List<String> bases = Lists.newArrayList();
                for (String alt : m_altBases) {
                    if (alt.length() == 1) {
                        bases.add("-");
                    } else {
                        bases.add(StringUtils.substring(alt, 1));
                    }
                }
                return bases;
            }
        }
        return m_altBases;
    }

    public Set<String> getFilters() {
        return m_filters;
    }

    public void setFilters(Set<String> filters) {
        this.m_filters = filters;
    }

    public void addFilter(String filter) {
        m_filters.add(filter);
    }

    public void removeFilter(String filter) {
        m_filters.remove(filter);
    }

    public Map<String, String> getInfo() {
        return m_info;
    }

    public void setInfo(Map<String, String> info) {
        this.m_info = info;
    }

    public void addInfo(String key, String value) {
        m_info.put(key, value);
    }

    public void removeInfo(String key) {
        m_info.remove(key);
    }

    public List<String> getSampleFields() {
        return m_sampleFields;
    }

    public void setSampleFields(List<String> sampleFields) {
        this.m_sampleFields = sampleFields;
    }

    public void addSampleField(String field) {
        m_sampleFields.add(field);
    }

    public void removeSampleField(String field) {
        m_sampleFields.remove(field);
    }

    public Double getQuality() {
        return m_quality;
    }

    public void setQuality(Double quality) {
        this.m_quality = quality;
    }

    @Override
    public String toString() {
        return getChromosome() + ":" + getPosition();
    }

    public Set<VcfSample> getVcfSamples() {
        return m_vcfSamples;
    }

    public void setVcfSamples(Set<VcfSample> vcfSamples) {
        this.m_vcfSamples = vcfSamples;
    }

    public void addVcfSample(VcfSample vcfSample) {
        // Null samples are skipped. VcfSample does not override equals or hashCode, so the set
        // keeps every distinct instance, even ones with the same id.
        if (vcfSample != null && m_vcfSamples != null) {
            m_vcfSamples.add(vcfSample);
        }
    }

    public void removeVcfSample(VcfSample vcfSample) {
        if (vcfSample != null && m_vcfSamples != null) {
            m_vcfSamples.remove(vcfSample);
        }
    }

    /**
     * Names must match exactly in upper case, unlike the importer's case-insensitive header
     * matching. Any other name is looked up as a sample id, and null comes back if no sample has
     * it.
     */
    protected String fieldToString(String field) {

        if (field.equals("CHROM")) {
            return getChromosome();
        } else if (field.equals("POS")) {
            return getPosition().toString();
        } else if (field.equals("ID")) {
            return Joiner.on(";").join(getIds());
        } else if (field.equals("REF")) {
            return Joiner.on(",").join(getRefBases());
        } else if (field.equals("ALT")) {
            return Joiner.on(",").join(getAltBases());
        } else if (field.equals("QUAL")) {
            // A null quality is written as '.', the VCF missing-value marker.
            return getQuality() == null ? "." : getQuality().toString();
        } else if (field.equals("FILTER")) {
            return Joiner.on(";").join(getFilters());
        } else if (field.equals("INFO") && getInfo() != null) {
            // Entries are joined as key=value with ';', in hash map order. A flag stored with a
            // null value comes out as 'KEY=' because useForNull turns nulls into empty text.
            return Joiner.on(";").withKeyValueSeparator("=").useForNull("").join(getInfo());
        } else if (field.equals("FORMAT")) {
            return Joiner.on(":").join(getSampleFields());
        } else {
            // sample field
            for (VcfSample sample : getVcfSamples()) {

                if (sample.getSampleId().equals(field)) {
                    return sample.toString();
                }
            }
            return null;
        }
    }

    /**
     * Only the presence of the RV key counts; its value, even null, is not read.
     */
    public boolean isReversed() {
        return m_info.containsKey(sf_reverseColumn);
    }

    /**
     * VC=SNV maps to Single, VC=DIV to DelIns, and a missing VC or any other value to Other; the
     * comparison is case-sensitive.
     */
    public VariantClassification getClassification() {
        if (!m_info.containsKey(sf_classColumn)) {
            return VariantClassification.Other;
        } else if (m_info.get(sf_classColumn).equals("SNV")) {
            return VariantClassification.Single;
        } else if (m_info.get(sf_classColumn).equals("DIV")) {
            return VariantClassification.DelIns;
        } else {
            return VariantClassification.Other;
        }
    }

    public enum VariantClassification {
        Single, DelIns, Other
    }
}
