<%-- Fragment of AnnotateVariantAction.ajaxStart: the variant annotation form (the annotation is kept in the
     session until submitAnnotateVariant saves it); the select names are the action's term setters --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<form class="varAnnForm" method="post" action="<%= request.getContextPath() %>/annotation/submitAnnotateVariant.action"
    onsubmit="return curationPost(this, 'varAnnResult');">
  <input type="hidden" name="variantAnnotationId" value="<ww:if test="model.version >= 0"><ww:property value="model.id"/></ww:if>"/>
  <input type="hidden" name="literatureId" value="<ww:if test="model.literatureId > 0"><ww:property value="model.literatureId"/></ww:if><ww:else><ww:property value="#request.literatureId"/></ww:else>"/>
  <h3><ww:property value="model.variantDataType.displayName"/> annotation
    <ww:if test="model.location.rsId != null">of <ww:property value="model.location.rsId"/></ww:if>
    <ww:else>of haplotypes of <ww:iterator value="model.location.genes"><ww:property value="symbol"/> </ww:iterator></ww:else></h3>
  <ww:if test="processedAlleleString != null"><p>Alleles: <ww:property value="processedAlleleString"/></p></ww:if>
  <table class="form">
    <tr><th>Allele, genotype or haplotypes</th><td><input type="text" name="alleleGenotype" value="<ww:property value="model.alleleGenotype"/>" list="agh"/>
      <datalist id="agh"><ww:iterator value="comparisons"><option value="<ww:property/>"/></ww:iterator><ww:iterator value="haplotypes"><option value="<ww:property/>"/></ww:iterator></datalist></td></tr>
    <tr><th>Compared with</th><td><input type="text" name="comparison" value="<ww:property value="model.comparison"/>"/></td></tr>
    <ww:if test="varResourceLinkGenes != null && varResourceLinkGenes.size > 0"><tr><th>Genes</th><td>
      <ww:iterator value="varResourceLinkGenes"><label><input type="checkbox" name="varLocGeneIds" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="symbol"/></label> </ww:iterator></td></tr></ww:if>
    <ww:if test="model.location.rsId != null"><tr><th>Tag gene</th><td><input type="text" name="tagGene" value="<ww:property value="tagGene"/>"/></td></tr></ww:if>
    <tr><th>Drug IDs</th><td><ww:iterator value="model.relatedDrugs"><label><input type="checkbox" name="drugIds" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="name"/></label> </ww:iterator>
      <input type="text" name="drugIds" size="12" placeholder="PA..."/></td></tr>
    <tr><th>Categories</th><td><ww:iterator value="@org.dramevel.api.KnowledgeCategory@getAllSortedById()"><label><input type="checkbox" name="category" value="<ww:property value="shortName"/>" <ww:if test="(top == @org.dramevel.api.KnowledgeCategory@CLINICAL_OUTCOME && model.knowledgeCategories.clinicalOutcome) || (top == @org.dramevel.api.KnowledgeCategory@PHARMACODYNAMICS && model.knowledgeCategories.pharmacodynamic) || (top == @org.dramevel.api.KnowledgeCategory@PHARMACOKINETICS && model.knowledgeCategories.pharmacokinetic)">checked="checked"</ww:if>/> <ww:property value="displayName"/></label> </ww:iterator></td></tr>
<%-- one select per ontology resource of this data type: the action's term setter and the model's term property --%>
<ww:iterator value="#{'ASSOCIATION_TYPE':{'associationId','association'}, 'POLARITY':{'polarityId','polarity'}, 'VAR_ANN_DRUG_AND_OR':{'drugsConnWordId','drugsConnWord'}, 'VAR_ANN_DRUG_CONNECT_WORDS1':{'drugConnWords1Id','connWords1'}, 'VAR_ANN_PHENOTYPE_CONNECT_WORDS1':{'connWords1Id','connWords1'}, 'VAR_ANN_PHENOTYPE_CONNECT_WORDS2':{'connWords2Id','connWords2'}, 'VAR_ANN_FA_CONNECT_WORDS1':{'faConnWords1Id','connWords1'}, 'VAR_ANN_FA_CONNECT_WORDS2':{'faConnWords2Id','connWords2'}, 'CELL_TYPE':{'cellCatId','cellCat'}, 'VAR_ANN_POPULATION':{'populationTermId','populationTerm'}, 'ASSOCIATION_SIGNIFICANCE':{'significanceId','significance'}, 'VAR_ANN_SECONDARY_CATEGORIES':{'secondaryCatIds','secondaryCat'}}">
  <ww:set name="terms" value="ontologyTermsMap[@org.dramevel.api.OntologyResource@valueOf(key)]"/>
  <ww:if test="#terms != null"><ww:set name="storedTerm" value="model[value[1]]"/><tr><th><ww:property value="@org.dramevel.api.OntologyResource@valueOf(key).displayName"/></th><td><select name="<ww:property value="value[0]"/>"><option value="0">(none)</option>
    <ww:iterator value="#terms"><option value="<ww:property value="id"/>" <ww:if test="#storedTerm != null && id == #storedTerm.id">selected="selected"</ww:if>><ww:property value="term"/></option></ww:iterator></select></td></tr></ww:if>
</ww:iterator>
    <ww:if test="ontologyTermsMap[@org.dramevel.api.OntologyResource@PHENOTYPE_TYPE] != null && model.variantDataType.shortName != 'functionalAssay'">
      <tr><th>Population phenotype</th><td><select name="populationPhenotypeTypeId"><option value="0">(none)</option>
        <ww:iterator value="ontologyTermsMap[@org.dramevel.api.OntologyResource@PHENOTYPE_TYPE]"><option value="<ww:property value="id"/>" <ww:if test="model.populationPhenotypeType != null && id == model.populationPhenotypeType.id">selected="selected"</ww:if>><ww:property value="term"/></option></ww:iterator></select>
        <input type="text" name="populationPhenotype" value="<ww:property value="model.populationPhenotype"/>"/></td></tr></ww:if>
    <ww:if test="model.variantDataType.shortName == 'phenotype'"><tr><th>Phenotype</th><td><select name="phenotypeCat1Id"><option value="0">(none)</option>
        <ww:iterator value="ontologyTermsMap[@org.dramevel.api.OntologyResource@PHENOTYPE_TYPE]"><option value="<ww:property value="id"/>" <ww:if test="model.phenotypeCat1 != null && id == model.phenotypeCat1.id">selected="selected"</ww:if>><ww:property value="term"/></option></ww:iterator></select> <input type="text" name="phenotype1" value="<ww:property value="model.phenotype1"/>"/></td></tr></ww:if>
    <ww:if test="model.variantDataType.shortName == 'functionalAssay'">
      <tr><th>Gene symbol</th><td><input type="text" name="geneSymbol" value="<ww:property value="model.geneSymbol"/>"/></td></tr>
      <tr><th>Assay type</th><td><input type="text" name="assayType" value="<ww:property value="model.assayType"/>"/></td></tr>
      <tr><th>Cell</th><td><input type="text" name="cell" value="<ww:property value="model.cell"/>"/></td></tr></ww:if>
    <tr><th>Notes</th><td><textarea name="description" rows="3" cols="70"><ww:property value="model.description"/></textarea></td></tr>
  </table>
  <input type="submit" value="Save variant annotation"/>
  <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxValidateAlleleGenotypeHaplotypeAnnotateVariant.action?<ww:if test="model.location.rsId != null">rsid=<ww:property value="model.location.rsId"/></ww:if><ww:else>haploGeneSymbol=<ww:iterator value="model.location.genes"><ww:property value="symbol"/></ww:iterator></ww:else>&amp;alleleGenotypeHaplotype=' + encodeURIComponent(this.form.alleleGenotype.value), 'varAnnResult');">Check allele</button>
</form>
