/*
 * Holds the colon-separated values of one sample column for one position, in FORMAT key order,
 * with a link back to its position; toString joins them with ':' again, so fields [0|1, 48] print
 * as '0|1:48'.
 */
package org.dramevel.importer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Contains the list of genotype data per position per sample
 * 
 */
public class VcfSample {

    private VcfPosition m_position;
    private String m_sampleId;
    private List<String> m_fields = Lists.newArrayList();

    public VcfPosition getPosition() {
        return m_position;
    }

    public void setPosition(VcfPosition position) {
        this.m_position = position;
    }

    public String getSampleId() {
        return m_sampleId;
    }

    public void setSampleId(String sampleId) {
        this.m_sampleId = sampleId;
    }

    public List<String> getFields() {
        return m_fields;
    }

    public void setFields(List<String> fields) {
        this.m_fields = fields;
    }

    public void addField(String field) {
        // Null fields are skipped, so every stored entry is a non-null string.
        if (field != null && m_fields != null) {
            m_fields.add(field);
        }
    }

    public void removeField(String field) {
        if (field != null && m_fields != null) {
            m_fields.remove(field);
        }
    }

    @Override
    public String toString() {
        // Only the fields are printed; the sample id and position are left out.
        return Joiner.on(":").join(m_fields);
    }
}
