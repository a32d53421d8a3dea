/*
 * Serializes a sorted set of variant annotations into one JSON document of the form
 * {"results":[...]}, with one object per annotation in the set's iteration order. toJson owns the
 * writer and the generator, and the two private appendJson overloads only write into the generator
 * it passes them. The annotation overload writes the id, approval, literature, location, genes,
 * drugs, text and categories, then hands each study parameter to the second overload. Optional
 * collections and values are written only when present, so some keys can be absent from an object.
 */
package org.dramevel.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.io.Closeables;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.SortedSet;

import org.dramevel.api.Haplotype;
import org.dramevel.api.OmbRace;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.StudyParameters;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.lit.Literature;

/**
 * Converts variant annotation data into JSON.
 *
 */
public class VariantAnnotationJsonUtils {

    /**
     * Each constant is a key in the emitted JSON, so changing a value changes the output format;
     * some keys, such as geneSymbol, are reused across location, gene and haplotype objects.
     */
    private static final String sf_idField = "vaId";
    private static final String sf_approvedField = "approved";
    private static final String sf_litField = "lit";
    private static final String sf_locationField = "loc";
    private static final String sf_locGeneric= "text";
    private static final String sf_rsidField = "rsid";
    private static final String sf_hapIdField = "hapId";
    private static final String sf_hapNameField = "hapName";
    private static final String sf_geneIdField = "geneId";
    private static final String sf_geneNameField = "geneSymbol";
    private static final String sf_genesField = "genes";
    private static final String sf_drugsField = "drugs";
    private static final String sf_drugIdField = "drugId";
    private static final String sf_drugNameField = "drugName";
    private static final String sf_sentenceField = "sen";
    private static final String sf_significanceField = "sig";
    private static final String sf_categoryField = "cat";
    private static final String sf_secondCatField = "secCat";
    private static final String sf_studyParamsField = "sps";
    private static final String sf_studyParamsIdField = "spId";
    private static final String sf_pValueField = "pv";
    private static final String sf_studyCasesField = "stCase";
    private static final String sf_studyControlsField = "stCtl";
    private static final String sf_racesField = "races";
    private static final String sf_raceField = "race";
    private static final String sf_characteristicsField = "cha";


    private VariantAnnotationJsonUtils() {
    }

    /**
     * Converts a set of variant annotations to a JSON string.
     */
    public static String toJson(@NonNull SortedSet<BasicVariantAnnotation> variantAnnotations,
                                @NonNull Map<Long,Literature> literatureMap,
                                Map<Long,Boolean> needApproveMap) throws IOException {
        // The generator writes into this in-memory writer. Closing the generator in the finally
        // block flushes its buffered output, and that has to happen before the writer's contents
        // are read on return. An empty annotation set still yields {"results":[]}.
        StringWriter writer = new StringWriter();
        JsonGenerator jg = null;
        try {
            jg = JsonUtils.FACTORY.createJsonGenerator(writer);
            jg.writeStartObject();

            jg.writeFieldName("results");
            jg.writeStartArray();
            for (BasicVariantAnnotation va : variantAnnotations) {
                appendJson(jg, va, literatureMap, needApproveMap);
            }
            jg.writeEndArray();

            jg.writeEndObject();
        } finally {
            Closeables.closeQuietly(jg);
        }
        return writer.toString();
    }

    /**
     * Writes a {@link BasicVariantAnnotation} as a JSON object to the generator.
     */
    private static void appendJson(@NonNull JsonGenerator jg, @NonNull BasicVariantAnnotation<?> va,
                                   @NonNull Map<Long,Literature> literatureMap,
                                   Map<Long,Boolean> needApproveMap) throws IOException {
        jg.writeStartObject();
        jg.writeNumberField(sf_idField, va.getId());
        
        // The approval map is optional: with no map, or no entry for this annotation's id, the
        // approved key is left out rather than written as false.
        if (needApproveMap!=null) {
            Boolean approved = needApproveMap.get(va.getId());
            if (approved!=null)
                jg.writeBooleanField(sf_approvedField, approved);
        }

        // The literature map is looked up by the annotation id, so it must hold an entry for every
        // annotation passed in; the value written is that literature's resource id.
        jg.writeStringField(sf_litField, literatureMap.get(va.getId()).getResourceId());

        // The loc key is always an array, even when it holds a single object. A SNP gives one rsid
        // object; a haplotype location gives one object per haplotype, or one gene object when it
        // has no haplotypes; a gene deletion gives one gene object; any other type falls back to
        // the location fingerprint under the text key.
        VariantLocation loc = va.getLocation();
        jg.writeFieldName(sf_locationField);
        jg.writeStartArray();
        if (loc.getType()== VariantLocationType.SNP) {
            jg.writeStartObject();
            jg.writeStringField(sf_rsidField, loc.getRsId());
            jg.writeEndObject();
        } else if (loc.getType()== VariantLocationType.HAPLOTYPE) {
            // With no haplotypes the location is described by its first gene, which needs a
            // non-empty gene set, since first() on an empty SortedSet throws
            // NoSuchElementException.
            if (loc.getHaplotypes()==null || loc.getHaplotypes().isEmpty()) {
                AccessionIdentifier gene = loc.getGenes().first();
                jg.writeStartObject();
                jg.writeStringField(sf_geneIdField, gene.getAccessionId());
                jg.writeStringField(sf_geneNameField, gene.getSymbol());
                jg.writeEndObject();
            } else {
                for (Haplotype hap : loc.getHaplotypes()) {
                    jg.writeStartObject();
                    jg.writeStringField(sf_hapIdField, hap.getAccessionId());
                    jg.writeStringField(sf_geneNameField, hap.getGene().getSymbol());
                    jg.writeStringField(sf_hapNameField, hap.getName());
                    jg.writeEndObject();
                }
            }
        } else if (loc.getType()== VariantLocationType.GENE_DELETION) {
            AccessionIdentifier gene = loc.getGenes().first();
            jg.writeStartObject();
            jg.writeStringField(sf_geneIdField, gene.getAccessionId());
            // The deletion shows only in the symbol, e.g. a gene with symbol ABC is written as
            // "ABC deletion", while geneId keeps the plain accession id.
            jg.writeStringField(sf_geneNameField, gene.getSymbol()+" deletion");
            jg.writeEndObject();
        } else {
            jg.writeStartObject();
            jg.writeStringField(sf_locGeneric, va.getLocation().getFingerprint());
            jg.writeEndObject();
        }
        jg.writeEndArray();

        // genes
        if (loc.getGenes()!=null && !loc.getGenes().isEmpty()) {
            jg.writeFieldName(sf_genesField);
            jg.writeStartArray();
            for (AccessionIdentifier gene : loc.getGenes()) {
                jg.writeStartObject();
                jg.writeStringField(sf_geneIdField, gene.getAccessionId());
                jg.writeStringField(sf_geneNameField, gene.getSymbol());
                jg.writeEndObject();
            }
            jg.writeEndArray();
        }

        // drugs
        if (va.getRelatedDrugs()!=null && !va.getRelatedDrugs().isEmpty()) {
            jg.writeFieldName(sf_drugsField);
            jg.writeStartArray();
            for (AccessionIdentifier drug : va.getRelatedDrugs()) {
                jg.writeStartObject();
                jg.writeStringField(sf_drugIdField, drug.getAccessionId());
                jg.writeStringField(sf_drugNameField, drug.getName());
                jg.writeEndObject();
            }
            jg.writeEndArray();
        }

        jg.writeStringField(sf_sentenceField, va.getSentence());
        if (va.getSignificance() != null) {
            jg.writeStringField(sf_significanceField, va.getSignificance().getTerm());
        }

        // Builds the category string from the two flags: both set gives "PD;PK", one gives "PD" or
        // "PK", and neither gives an empty string that is still written. isFirstOne only decides
        // whether the separator is needed.
        PharmacogeneticKnowledgeCategories cat = va.getKnowledgeCategories();
        if (cat!=null) {
            StringBuilder catStrBuilder = new StringBuilder();
            boolean isFirstOne = true;
            if (cat.isPharmacodynamic()) {
                catStrBuilder.append("PD");
                isFirstOne = false;
            }
            if (cat.isPharmacokinetic()) {
                if (!isFirstOne)
                    catStrBuilder.append(";");
                catStrBuilder.append("PK");
            }
            jg.writeStringField(sf_categoryField, catStrBuilder.toString());
        }
        if (va.getSecondaryCat()!=null)
            jg.writeStringField(sf_secondCatField, va.getSecondaryCat().getTerm());

        // Each study parameter is written by the second appendJson overload as one object inside
        // the sps array.
        if (va.getStudyParameters()!=null && !va.getStudyParameters().isEmpty()) {
            jg.writeFieldName(sf_studyParamsField);
            jg.writeStartArray();
            for (StudyParameters sp : va.getStudyParameters()) {
                appendJson(jg, sp);
            }
            jg.writeEndArray();
        }

        jg.writeEndObject();
    }

    /**
     * Writes one study-parameter object: the id, p-value, case and control counts, an optional
     * races array of display names, and the characteristics text, which is written even when the
     * races array is skipped.
     */
    private static void appendJson(@NonNull JsonGenerator jg, @NonNull StudyParameters sp) throws IOException {
        jg.writeStartObject();

        jg.writeNumberField(sf_studyParamsIdField, sp.getId());
        jg.writeNumberField(sf_pValueField, sp.getPValue());
        jg.writeNumberField(sf_studyCasesField, sp.getStudyCases());
        jg.writeNumberField(sf_studyControlsField, sp.getStudyControls());

        if (sp.getOmbRaces()!=null && !sp.getOmbRaces().isEmpty()) {
            jg.writeFieldName(sf_racesField);
            jg.writeStartArray();
            for (OmbRace race : sp.getOmbRaces()) {
                jg.writeStartObject();

                jg.writeStringField(sf_raceField, race.getDisplayName());

                jg.writeEndObject();
            }
            jg.writeEndArray();
        }

        jg.writeStringField(sf_characteristicsField, sp.getCharacteristics());

        jg.writeEndObject();
    }
}
