/*
 * Loads pharmacogenetic variant annotations for one request, using whichever selector the request
 * supplied, and serves them as a page view, as JSON (optionally wrapped in a callback), or as a
 * downloadable .xls workbook. The request parameters fill the selector fields through the setters.
 * The drug, gene, haplotype and haplotype-gene setters resolve names at once and record an action
 * error when they cannot, so a Hibernate session must already be available when parameters are
 * bound. Each entry point except listForAccObj and ajaxGetVariantPhenotypes first calls doLoad.
 * doLoad fills the annotation set, the literature and evidence maps, the selected ids and, for
 * developers, the need-approve map. The outputs then read these fields.
 */
package org.dramevel.webapp.webwork.view;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.StudyParameters;
import org.dramevel.api.annotation.VariantDrugAnnotation;
import org.dramevel.api.annotation.VariantFunctionalAssayAnnotation;
import org.dramevel.api.annotation.VariantPhenotypeAnnotation;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbBasicVariantAnnotation;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.db.annotation.DbVariantDrugAnnotation;
import org.dramevel.db.annotation.DbVariantFunctionalAssayAnnotation;
import org.dramevel.db.annotation.DbVariantPhenotypeAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.VariantAnnotationJsonUtils;
import org.dramevel.util.VariantUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewVariantAnnotationAction extends BasicAction implements HibernateAware, UserRequired {

  private static final Logger sf_logger = LoggerFactory.getLogger(ViewVariantAnnotationAction.class);
  /**
   * Column titles for the 15 cells that printBasicVariantAnnotation writes, in the same order;
   * adding, removing or reordering a cell there must be mirrored here, or every later column is
   * mislabelled.
   */
  private static final String[] sf_basicHeaders = {
      "VarAnn ID",
      "Location",
      "Gene",
      "Evidence",
      "Secondary Category",
      "Significance",
      "Description",
      "Sentence",
      "PD",
      "PK",
      "Related drugs",
      "Allele genotype",
      "Association",
      "Polarity",
      "Connection Words 1",
  };
  /**
   * Titles for the 4 cells printDrugVarAnn writes after the basic columns, matched by position
   * rather than by getter name.
   */
  private static final String[] sf_drugHeaders = {
      "Connection Words 2",
      "Phenotype",
      "Phenotype Category",
      "Comparison",
  };
  /**
   * Titles for the 5 cells printFaVarAnn writes after the basic columns.
   */
  private static final String[] sf_faHeaders = {
      "Gene Symbol",
      "Connection Words 2",
      "Cell",
      "Cell Category",
      "Assay Type",
  };
  /**
   * Titles for the 7 cells printPhenoVarAnn writes after the basic columns; a phenotype sheet row
   * therefore has 15 + 7 = 22 annotation columns before the study parameters.
   */
  private static final String[] sf_phenoHeaders = {
      "Phenotype 1",
      "Pheno 1 Category",
      "Connection Words 2",
      "Connection Words 3",
      "Phenotype 2",
      "Pheno 2 Category",
      "Comparison",
  };

  /**
   * The id fields use -1 to mean "not given"; doLoad compares against -1L to decide which selector
   * applies.
   */
  private long m_variantAnnotationId = -1L;
  private String m_rsid;
  private AccessionIdentifier m_haploGene;
  private String m_haploGeneSymbol;
  private String m_pmid;
  private AccessionIdentifier m_drug;
  private AccessionIdentifier m_gene;
  private AccessionIdentifier m_haplotype;
  private long m_literatureId = -1L;
  private long m_clinicalAnnotationId = -1L;
  private long m_selectedClinicalAnnotationId = -1L;
  /**
   * Kept sorted by the annotations' natural ordering, so the spreadsheet rows and JSON follow that
   * order, and rows that compare equal are stored once.
   */
  private SortedSet<BasicVariantAnnotation> m_variantAnnotations = Sets.newTreeSet();
  /**
   * Annotation id to "needs approval" flag; filled only when the user is a developer, so other
   * users get an empty map.
   */
  private Map<Long, Boolean> m_varAnnNeedApproveMap = Maps.newHashMap();
  /**
   * Ids of the variant annotations that belong to the clinical annotation set through
   * setSelectedClinicalAnnotationId, letting a view mark them among the loaded ones.
   */
  private List<Long> m_selectedVariantAnnotations = Lists.newArrayList();
  private SortedSet<VariantPhenotype> m_variantPhenotypes = Sets.newTreeSet();

  /**
   * Variant annotation id to the resource id of its literature; replaced wholesale in doLoad.
   */
  private Map<Long, String> m_evidenceMap = Maps.newHashMap();
  private String m_ajaxCallback;

  /**
   * Keyed by variant annotation id, not by literature id; printBasicVariantAnnotation reads its
   * evidence column from here.
   */
  private Map<Long, Literature> m_literatureMap = Maps.newHashMap();
  private boolean m_isInForm;
  private boolean m_showLocation;
  private boolean m_showEvidence;
  private boolean m_isEditable;
  private long m_highlightId = -1L;
  /**
   * Stream over the generated spreadsheet, set only by a successful download and returned through
   * getInputStream.
   */
  private InputStream m_inputStream;


  public void setVariantAnnotationId(long id){
    m_variantAnnotationId = id;
  }

  public long getVariantAnnotationId(){
    return m_variantAnnotationId;
  }

  public String getRsid(){
    return m_rsid;
  }

  /**
   * Normalises the rsid so lookups compare exactly: " RS123 " becomes "rs123", and a blank value
   * becomes null, which doLoad treats as absent.
   */
  public void setRsid(String rsid){
    m_rsid = StringUtils.stripToNull(rsid);
    if (m_rsid != null) {
      m_rsid = m_rsid.toLowerCase();
    }
  }

  public String getHaploGeneSymbol() throws PgkbException {
    return m_haploGeneSymbol;
  }

  public void setHaploGeneSymbol(String value){
    // The symbol is upper-cased before lookup, and an unknown gene leaves m_haploGene null so
    // doLoad skips the haplotype-gene selector.
    m_haploGeneSymbol = StringUtils.stripToNull(value);
    if (m_haploGeneSymbol != null) {
      m_haploGeneSymbol = m_haploGeneSymbol.toUpperCase();
      // Input starting with "PA" is taken as an accession id and fetched by primary key, then
      // replaced by that gene's symbol for display; anything else is matched against gene symbols
      // with uniqueResult.
      if (m_haploGeneSymbol.startsWith("PA")) {
        m_haploGene = (AccessionIdentifier)getHibernateSession().get(DbAccessionIdentifier.class, m_haploGeneSymbol);
        if (m_haploGene != null) {
          m_haploGeneSymbol = m_haploGene.getSymbol();
        }
      } else {
        m_haploGene = (AccessionIdentifier)getHibernateSession().
            createQuery("from DbAccessionIdentifier ai where ai.objectType=? and ai.symbol=?").
            setParameter(0, ObjectType.GENE).
            setParameter(1, m_haploGeneSymbol).
            uniqueResult();
      }
      // The error message quotes the normalised symbol, so "cyp2d6" is reported as "CYP2D6".
      if (m_haploGene == null) {
        addActionError("Invalid haplotype gene '" + m_haploGeneSymbol + "'");
      }
    }
  }

  protected AccessionIdentifier getHaploGene(){
    return m_haploGene;
  }

  protected String getHaploGeneId(){
    // Null here is how doLoad learns that no haplotype gene was resolved.
    if (m_haploGene != null){
      return m_haploGene.getAccessionId();
    }
    return null;
  }

  public void setPmid(String pmid){
    m_pmid = StringUtils.stripToNull(pmid);
  }

  public String getPmid(){
    return m_pmid;
  }

  // The drug, gene and haplotype are written as names (request parameters) and read as the
  // objects found: an Object getter lets the bean introspection pair it with the String setter.
  public Object getDrug(){
    return m_drug;
  }

  public void setDrug(String name){
    // lookupAccId returns null both for unknown and for ambiguous names, having recorded an error,
    // so the filter is then simply not applied; a found drug is also exposed to the view as the
    // "drug" request attribute.
    m_drug = lookupAccId(ObjectType.DRUG, name);
    if (m_drug != null){
      setRequestAttribute("drug", m_drug);
    }
  }

  public Object getGene(){
    return m_gene;
  }

  public void setGene(String name){
    // Same resolution as setDrug, restricted to genes and exposed as the "gene" request attribute.
    m_gene = lookupAccId(ObjectType.GENE, name);
    if (m_gene != null){
      setRequestAttribute("gene", m_gene);
    }
  }

  public Object getHaplotype(){
    return m_haplotype;
  }

  public void setHaplotype(String name){
    // Same resolution as setDrug, restricted to haplotypes and exposed as the "haplotype" request
    // attribute.
    m_haplotype = lookupAccId(ObjectType.HAPLOTYPE, name);
    if (m_haplotype != null){
      setRequestAttribute("haplotype", m_haplotype);
    }
  }

  public void setLiteratureId(long literatureId){
    m_literatureId = literatureId;
  }

  public long getLiteratureId(){
    return m_literatureId;
  }

  public void setClinicalAnnotationId(long clinicalAnnotationId){
    m_clinicalAnnotationId = clinicalAnnotationId;
  }

  public void setSelectedClinicalAnnotationId(long clinicalAnnotationId){
    m_selectedClinicalAnnotationId = clinicalAnnotationId;
  }

  public void setAjaxCallback(String callback){
    m_ajaxCallback = StringUtils.stripToNull(callback);
  }

  public boolean isVarAnnsInForm(){
    return m_isInForm;
  }

  public void setVarAnnsInForm(boolean isInForm){
    m_isInForm = isInForm;
  }

  public List<Long> getSelectedVariantAnnotations(){
    return m_selectedVariantAnnotations;
  }

  public boolean isShowVarAnnsLocation(){
    return m_showLocation;
  }

  public void setShowVarAnnsLocation(boolean showLocation){
    m_showLocation = showLocation;
  }

  public boolean isShowVarAnnsEvidence(){
    return m_showEvidence;
  }

  public void setShowVarAnnsEvidence(boolean showEvidence){
    m_showEvidence = showEvidence;
  }

  public Map<Long, String> getEvidence(){
    return m_evidenceMap;
  }

  public boolean isVarAnnsEditable(){
    return m_isEditable;
  }

  public void setVarAnnsEditable(boolean isEditable){
    m_isEditable = isEditable;
  }

  public long getVarAnnsHighlightId(){
    return m_highlightId;
  }

  public void setVarAnnsHighlightId(long id){
    m_highlightId = id;
  }

  public InputStream getInputStream() throws PgkbException {
    return m_inputStream;
  }

  public SortedSet<BasicVariantAnnotation> getVariantAnnotations(){
    return m_variantAnnotations;
  }

  public SortedSet<VariantPhenotype> getVariantPhenotypes(){
    return m_variantPhenotypes;
  }

  public Map<Long, Boolean> getNeedApproveMap(){
    return m_varAnnNeedApproveMap;
  }


  /**
   * Exactly one selector is used, in this precedence: a single annotation id, then a literature id
   * (possibly derived from a PMID), rsid, haplotype gene, clinical annotation, and finally any mix
   * of drug, gene and haplotype. When none is set it returns at once, leaving every map and list
   * untouched. Only the non-single-id branches build the need-approve map.
   */
  private void doLoad() throws Exception {
    if (m_variantAnnotationId != -1L) {
      m_variantAnnotations.add((BasicVariantAnnotation)getHibernateSession().get(DbBasicVariantAnnotation.class, m_variantAnnotationId));
    } else {

      // A PMID is turned into a literature id using the first matching article; when no article
      // matches, any literature id passed directly still applies.
      if (m_pmid != null) {
        Query query = getHibernateSession().createQuery("from Literature lit where lit.type = ? and  lit.resourceId = ?");
        query.setParameter(0, LiteratureType.ARTICLE);
        query.setParameter(1, m_pmid);
        List rez = query.list();
        if (!rez.isEmpty()) {
          m_literatureId = ((Literature)rez.get(0)).getId();
        }
      }

      Collection rez;
      if (m_literatureId != -1L) {
        Query query = getHibernateSession().createQuery("from DbBasicVariantAnnotation va where va.literatureId = ?");
        query.setLong(0, m_literatureId);
        rez = query.list();
      } else if (m_rsid != null) {
        Query query = getHibernateSession().createQuery("from DbBasicVariantAnnotation va where va.location.rsId=?");
        query.setString(0, m_rsid);
        rez = query.list();
      } else if (getHaploGeneId() != null) {
        Query query = getHibernateSession().createQuery("select va from DbBasicVariantAnnotation va join va.location.genes g" +
                " where va.location.type=? and g.accessionId = ?");
        query.setParameter(0, VariantLocationType.HAPLOTYPE);
        query.setString(1, getHaploGeneId());
        rez = query.list();
      } else if (m_clinicalAnnotationId != -1L) {
        // load yields a proxy; a missing clinical annotation surfaces as a Hibernate exception
        // once its collection is read, which each caller catches.
        ClinicalAnnotation ann = (ClinicalAnnotation)getHibernateSession().load(DbClinicalAnnotation.class, m_clinicalAnnotationId);
        rez = ann.getVariantAnnotations();
      } else if (m_drug != null || m_gene != null || m_haplotype != null) {
        // The HQL is assembled from the filters present, joined with "and". Drug and haplotype
        // need joins, while gene uses a subquery. For drug plus haplotype the text becomes "...
        // join vAnn.relatedDrugs d join vAnn.location.haplotypes h where d.accessionId = ? and
        // h.accessionId = ? and vAnn.location.type=?".
        StringBuilder hqlBuilder = new StringBuilder().append("select vAnn from DbBasicVariantAnnotation vAnn ");

        if (m_drug != null) {
          hqlBuilder.append("join vAnn.relatedDrugs d ");
        }
        if (m_haplotype != null) {
          hqlBuilder.append("join vAnn.location.haplotypes h ");
        }
        hqlBuilder.append("where ");
        if (m_drug != null) {
          hqlBuilder.append("d.accessionId = ? ");
        }
        if (m_gene != null) {
          if (m_drug != null) {
            hqlBuilder.append("and ");
          }
          hqlBuilder.append("? in (select g.accessionId from vAnn.location.genes g) ");
        }
        if (m_haplotype != null) {
          if (m_drug != null || m_gene != null) {
            hqlBuilder.append("and ");
          }
          hqlBuilder.append("h.accessionId = ? and vAnn.location.type=? ");
        }

        Query query = getHibernateSession().createQuery(hqlBuilder.toString());
        // Positional parameters are bound in the same order the clauses were appended, so the two
        // blocks must stay in step. With gene and haplotype only, gene takes index 0, the
        // haplotype id index 1 and the location type index 2.
        int idx = 0;
        if (m_drug != null) {
          query.setString(idx++, m_drug.getAccessionId());
        }
        if (m_gene != null) {
          query.setString(idx++, m_gene.getAccessionId());
        }
        if (m_haplotype != null) {
          // The haplotype filter uses two placeholders, the accession id and then the HAPLOTYPE
          // location type.
          query.setString(idx, m_haplotype.getAccessionId());
          idx++;
          query.setParameter(idx, VariantLocationType.HAPLOTYPE);
        }
        rez = query.list();
      } else {
        return;
      }

      // Adding to the sorted set folds together rows that a join may return more than once.
      for (Object obj : rez) {
        BasicVariantAnnotation va = (BasicVariantAnnotation)obj;
        m_variantAnnotations.add(va);
      }

      // The approval check opens a second session per call, so it is skipped for non-developers
      // and for an empty result.
      if (m_variantAnnotations.size() > 0) {
        if (isUserIsDeveloper()) {
          buildNeedApproveMap();
        }
      }
    }

    // Built for whichever branch ran, including the single-id branch, because the spreadsheet and
    // the JSON both read it.
    m_literatureMap = buildLiteratureMap(getHibernateSession(), m_variantAnnotations);
    // rebuild evidence map from the literature map
    m_evidenceMap = Maps.newHashMap();
    for (Long id : m_literatureMap.keySet()) {
      m_evidenceMap.put(id, m_literatureMap.get(id).getResourceId());
    }

    // Runs independently of the selector above, so the selected ids are filled even when an
    // annotation id was given.
    if (m_selectedClinicalAnnotationId != -1L) {
      ClinicalAnnotation ann = (ClinicalAnnotation)getHibernateSession().get(DbClinicalAnnotation.class, m_selectedClinicalAnnotationId);
      for (BasicVariantAnnotation va : ann.getVariantAnnotations()) {
        m_selectedVariantAnnotations.add(va.getId());
      }
    }
  }

  /**
   * Load failures become action errors, but the result is still SUCCESS, so the page renders with
   * whatever was loaded.
   */
  public String execute(){
    try {
      doLoad();
    } catch (Exception ex){
      addActionError(ex);
    }
    return SUCCESS;
  }

  /**
   * Returns the view without calling doLoad, so every collection stays empty.
   */
  public String listForAccObj(){
    return "success";
  }

  /**
   * The same load as execute, but a failure is turned into the AJAX error result instead of a page
   * error.
   */
  public String ajaxLoad(){
    if (sf_logger.isDebugEnabled()){
      sf_logger.debug("in ajaxLoad()...clinicalAnnotationId: " + m_clinicalAnnotationId);
    }
    try {
      doLoad();
      return SUCCESS;
    } catch (Exception ex){
      return ajaxError(ex);
    }
  }

  /**
   * Serialises the annotations together with the literature and need-approve maps and returns the
   * "ajaxResult" result.
   */
  public String ajaxLoadJson(){
    if (sf_logger.isDebugEnabled()){
      sf_logger.debug("in ajaxLoadJson()...clinicalAnnotationId: " + m_clinicalAnnotationId);
    }
    try {
      doLoad();
      String json = VariantAnnotationJsonUtils.toJson(m_variantAnnotations, m_literatureMap, m_varAnnNeedApproveMap);
      // A callback is used only if it is a dotted chain of identifiers: "app.onLoad" yields
      // "app.onLoad({...});", while a value such as "f(1)" fails the match and the bare JSON is
      // returned.
      if (m_ajaxCallback != null && m_ajaxCallback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
        setAjaxResult(m_ajaxCallback + "(" + json + ");");
      } else {
        setAjaxResult(json);
      }
      return "ajaxResult";
    } catch (Exception ex){
      return ajaxError(ex);
    }
  }

  /**
   * Writes one sheet per annotation subtype, each created when its first annotation is met. The
   * workbook goes to a temp file that is reopened as m_inputStream for the response, and any
   * failure returns ERROR with the exception recorded.
   */
  public String download(){
    FileOutputStream fileOutput = null;
    try {
      doLoad();

      // poi
      File file = File.createTempFile("variantAnnotations", ".xls");
      fileOutput = new FileOutputStream(file);
      Workbook wb = new HSSFWorkbook();
      // header style
      CellStyle headerStyle = wb.createCellStyle();
      Font headerFont = wb.createFont();
      headerFont.setFontHeightInPoints((short)12);
      headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
      headerStyle.setFont(headerFont);
      headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
      // content style
      CellStyle textStyle = wb.createCellStyle();
      Font textFont = wb.createFont();
      textFont.setFontHeightInPoints((short)10);
      // Cells use the built-in "text" data format with a 10-point font; header cells use a bold
      // 12-point font with a thin bottom border.
      textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
      textStyle.setFont(textFont);

      int colIdx;
      int postSpColIdx;
      Sheet drugSheet = null;
      int drugRowIdx = 0;
      Sheet phenoSheet = null;
      int phenoRowIdx = 0;
      Sheet faSheet = null;
      int faRowIdx = 0;
      // Width of the study-parameter block measured from its header row: 18 columns, starting at
      // column 19 on the drug sheet and column 22 on the phenotype sheet.
      int spCols = 0;

      // Each data row starts at column 0. The print helpers each return the next free column,
      // which the following helper starts from.
      for (BasicVariantAnnotation varAnn : m_variantAnnotations) {
        if (varAnn instanceof VariantDrugAnnotation) {
          if (drugSheet == null) {
            drugSheet = wb.createSheet("Affects Drug");
            Row row = drugSheet.createRow(drugRowIdx++);
            colIdx = printDrugVarAnnHeaders(row, headerStyle, 0);
            postSpColIdx = printStudyParameterHeaders(row, headerStyle, colIdx);
            spCols = postSpColIdx - colIdx;
          }
          Row row = drugSheet.createRow(drugRowIdx++);
          colIdx = printBasicVariantAnnotation(row, textStyle, 0, varAnn);
          colIdx = printDrugVarAnn(row, textStyle, colIdx, (VariantDrugAnnotation)varAnn);
          // Each study-parameter set is written as another 18 columns to the right, so a row with
          // two sets fills 36 columns while the header labels only the first 18.
          if (varAnn.getStudyParameters().size() > 0) {
            for (Object obj : varAnn.getStudyParameters()) {
              colIdx = printStudyParameter(row, textStyle, colIdx, (StudyParameters)obj);
            }

          } else {
            colIdx += spCols;  // skip empty cells
          }

        } else if (varAnn instanceof VariantPhenotypeAnnotation) {

          if (phenoSheet == null) {
            phenoSheet = wb.createSheet("Affects Pheno");
            Row row = phenoSheet.createRow(phenoRowIdx++);
            colIdx = printPhenoVarAnnHeaders(row, headerStyle, 0);
            postSpColIdx = printStudyParameterHeaders(row, headerStyle, colIdx);
            spCols = postSpColIdx - colIdx;
          }
          Row row = phenoSheet.createRow(phenoRowIdx++);
          colIdx = printBasicVariantAnnotation(row, textStyle, 0, varAnn);
          colIdx = printPhenoVarAnn(row, textStyle, colIdx, (VariantPhenotypeAnnotation)varAnn);
          if (varAnn.getStudyParameters().size() > 0) {
            for (Object obj : varAnn.getStudyParameters()) {
              colIdx = printStudyParameter(row, textStyle, colIdx, (StudyParameters)obj);
            }
          } else {
            colIdx += spCols;
          }

        } else if (varAnn instanceof VariantFunctionalAssayAnnotation) {

          if (faSheet == null) {
            faSheet = wb.createSheet("Functional Assay");
            Row row = faSheet.createRow(faRowIdx++);
            // Functional-assay rows carry no study-parameter columns, so that sheet has only the
            // 20 annotation columns.
            printFaVarAnnHeaders(row, headerStyle, 0);
          }
          Row row = faSheet.createRow(faRowIdx++);
          colIdx = printBasicVariantAnnotation(row, textStyle, 0, varAnn);
          printFaVarAnn(row, textStyle, colIdx, (VariantFunctionalAssayAnnotation)varAnn);
        } else {
          // Any other subtype aborts the whole download, and the partially built workbook is
          // discarded.
          throw new PgkbException("Unsupported type: " + varAnn.getClass().getCanonicalName());
        }
      }

      wb.write(fileOutput);
      m_inputStream = new FileInputStream(file);
      // the open stream still reads the file after it is removed
      file.delete();
    } catch (Exception ex){
      addActionError(ex);
      return ERROR;
    } finally {
      // Only the output stream is closed here; m_inputStream stays open for the result to stream
      // to the client.
      Closeables.closeQuietly(fileOutput);
    }
    return SUCCESS;
  }

  /**
   * Shared column contract: it writes each title at the next column from colIdx and returns the
   * index just past the last one. For example, 3 titles starting at 0 return 3.
   */
  private int printHeader(Row row, CellStyle style, int colIdx, String... titles) {
    for (String title : titles) {
      Cell cell = row.createCell(colIdx++);
      cell.setCellStyle(style);
      cell.setCellValue(title);
    }
    return colIdx;
  }

  private int printDrugVarAnnHeaders(Row row, CellStyle style, int colIdx) {
    // 15 basic plus 4 drug titles give 19 columns, ending where the study-parameter headers begin.
    String[] headerText = ArrayUtils.addAll(sf_basicHeaders, sf_drugHeaders);
    return printHeader(row, style, colIdx, headerText);
  }

  private int printFaVarAnnHeaders(Row row, CellStyle style, int colIdx) {
    String[] headerText = ArrayUtils.addAll(sf_basicHeaders, sf_faHeaders);
    return printHeader(row, style, colIdx, headerText);
  }

  private int printPhenoVarAnnHeaders(Row row, CellStyle style, int colIdx) {
    String[] headerText = ArrayUtils.addAll(sf_basicHeaders, sf_phenoHeaders);
    return printHeader(row, style, colIdx, headerText);
  }

  /**
   * Writes the 15 cells labelled by sf_basicHeaders and returns colIdx + 15.
   */
  private int printBasicVariantAnnotation(Row row, CellStyle style, int colIdx, BasicVariantAnnotation ann){
    Cell cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getId());
    // location/evidence stuff
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getLocation().toString());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    StringBuilder cellBuilder = new StringBuilder();
    // The location's gene symbols are joined with ", ", and a separator is added only while more
    // genes follow.
    Iterator<AccessionIdentifier> it = ann.getLocation().getGenes().iterator();
    while (it.hasNext()) {
      AccessionIdentifier accId = it.next();
      cellBuilder.append(accId.getSymbol());
      if (it.hasNext()) {
        cellBuilder.append(", ");
      }
    }
    cell.setCellValue(cellBuilder.toString());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    // Relies on doLoad having filled m_literatureMap for this annotation's id.
    cell.setCellValue(m_literatureMap.get(ann.getId()).getResourceId());
    // basic annotation
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    // Optional vocabulary terms are written as an empty string when absent, so the cell still
    // exists and keeps the text style; the same pattern repeats below.
    if (ann.getSecondaryCat() != null) {
      cell.setCellValue(ann.getSecondaryCat().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getSignificance() != null) {
      cell.setCellValue(ann.getSignificance().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getDescription());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getSentence());
    PharmacogeneticKnowledgeCategories cat = ann.getKnowledgeCategories();
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    // The PD and PK flags are stored as boolean cells, not as text.
    cell.setCellValue(cat.isPharmacodynamic());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(cat.isPharmacokinetic());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    // The related drugs are joined with "; " using each element's string form.
    cell.setCellValue(Joiner.on("; ").join(ann.getRelatedDrugs()));
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getAlleleGenotype());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getAssociation() != null) {
      cell.setCellValue(ann.getAssociation().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPolarity() != null) {
      cell.setCellValue(ann.getPolarity().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getConnWords1() != null) {
      cell.setCellValue(ann.getConnWords1().getTerm());
    } else {
      cell.setCellValue("");
    }
    return colIdx;
  }

  /**
   * Writes the 4 cells labelled by sf_drugHeaders, in that order, and returns colIdx + 4.
   */
  private int printDrugVarAnn(Row row, CellStyle style, int colIdx, VariantDrugAnnotation ann){
    Cell cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPopulationTerm() != null) {
      cell.setCellValue(ann.getPopulationTerm().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getPopulationPhenotype());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPopulationPhenotypeType() != null) {
      cell.setCellValue(ann.getPopulationPhenotypeType().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getComparison());
    return colIdx;
  }

  /**
   * Writes the 5 cells labelled by sf_faHeaders, in that order, and returns colIdx + 5.
   */
  private int printFaVarAnn(Row row, CellStyle style, int colIdx, VariantFunctionalAssayAnnotation ann){
    Cell cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getGeneSymbol());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getConnWords2() != null) {
      cell.setCellValue(ann.getConnWords2().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getCell());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getCellCat() != null) {
      cell.setCellValue(ann.getCellCat().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getAssayType());
    return colIdx;
  }

  /**
   * Writes the 7 cells labelled by sf_phenoHeaders, in that order, and returns colIdx + 7.
   */
  private int printPhenoVarAnn(Row row, CellStyle style, int colIdx, VariantPhenotypeAnnotation ann){
    Cell cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getPhenotype1());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPhenotypeCat1() != null) {
      cell.setCellValue(ann.getPhenotypeCat1().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getConnWords2() != null) {
      cell.setCellValue(ann.getConnWords2().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPopulationTerm() != null) {
      cell.setCellValue(ann.getPopulationTerm().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getPopulationPhenotype());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (ann.getPopulationPhenotypeType() != null) {
      cell.setCellValue(ann.getPopulationPhenotypeType().getTerm());
    } else {
      cell.setCellValue("");
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(ann.getComparison());
    return colIdx;
  }

  /**
   * Its 18 titles must match the 18 cells of printStudyParameter, and download derives spCols from
   * the value this returns.
   */
  private int printStudyParameterHeaders(Row row, CellStyle style, int colIdx) {
    return printHeader(row, style, colIdx,
        "Study Param ID",
        "Type",
        "Cases",
        "Controls",
        "Characteristics",
        "Characteristics type",
        "Freq in cases",
        "Freq in cases allele",
        "Freq in controls",
        "Freq in controls allele",
        "P-value op",
        "P-value",
        "Ratio stat type",
        "Ratio stat",
        "Confidence interval start",
        "Confidence interval stop",
        "Race(s)",
        "Race notes"
    );
  }

  /**
   * A numeric field equal to -1 leaves its cell created and styled but empty.
   */
  private int printStudyParameter(Row row, CellStyle style, int colIdx, StudyParameters studyParam){
    Cell cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getId());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getStudyType());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getStudyCases());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getStudyControls());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getCharacteristics());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getCharacteristicsType());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getFrequencyInCases());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getAlleleOfFreqInCases());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getFrequencyInControls());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getAlleleOfFreqInControls());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    // The operator is tied to the p-value, so no comparison sign appears without a number; both
    // cells stay blank when the p-value is -1.
    if (studyParam.getPValue() != -1) {
      cell.setCellValue(studyParam.getPValueOp());
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (studyParam.getPValue() != -1) {
      cell.setCellValue(studyParam.getPValue());
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getRatioStatType());
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (studyParam.getRatioStat() != -1) {
      cell.setCellValue(studyParam.getRatioStat());
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (studyParam.getConfidenceIntervalStart() != -1) {
      cell.setCellValue(studyParam.getConfidenceIntervalStart());
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    if (studyParam.getConfidenceIntervalStop() != -1) {
      cell.setCellValue(studyParam.getConfidenceIntervalStop());
    }
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(VariantUtils.getRaceString(studyParam));
    cell = row.createCell(colIdx++);
    cell.setCellStyle(style);
    cell.setCellValue(studyParam.getRaceNotes());
    return colIdx;
  }

  /**
   * Matches the rsid, as lower-cased by setRsid, against the dbSnpId of each phenotype's position
   * details. It does not call doLoad, and a failure goes to the AJAX error result.
   */
  public String ajaxGetVariantPhenotypes(){
    try {
      Session session = getHibernateSession();
      Query query = session.createQuery("select vp from DbVariantPhenotype vp join vp.positionDetails pd where pd.dbSnpId=?");
      query.setString(0, m_rsid);

      List rez = query.list();
      for (Object obj : rez){
        m_variantPhenotypes.add((VariantPhenotype)obj);
      }
      return SUCCESS;
    } catch (Exception ex) {
      return ajaxError(ex);
    }
  }


  /**
   * Reuses one query, rebinding its parameter for each annotation. If several rows were returned,
   * the last one would win, and an annotation with no literature row gets no entry.
   */
  public static Map<Long, String> buildEvidenceMap(Session session, Collection<BasicVariantAnnotation> variantAnnotations){
    Map<Long, String> evidenceMap = Maps.newHashMap();
    Query evidenceQuery = session.createQuery("select l.resourceId from Literature l where l.id=?");
    for (BasicVariantAnnotation va : variantAnnotations){
      evidenceQuery.setLong(0, va.getLiteratureId());
      List rez = evidenceQuery.list();
      for (Object obj : rez){
        evidenceMap.put(va.getId(), (String)obj);
      }
    }
    return evidenceMap;
  }

  /**
   * Fetches each annotation's literature by id and keys it by the annotation's id. Annotations
   * whose literature is not found are left out of the map.
   */
  public static Map<Long, Literature> buildLiteratureMap(Session session, Collection<BasicVariantAnnotation> variantAnnotations){
    Map<Long, Literature> literatureMap = Maps.newHashMap();
    for (BasicVariantAnnotation va : variantAnnotations){
      Literature lit = (Literature)session.get(Literature.class, va.getLiteratureId());
      if (lit != null) {
        literatureMap.put(va.getId(), lit);
      }
    }
    return literatureMap;
  }


  @SuppressWarnings("unchecked")
  private void buildNeedApproveMap(){
    Session liveSession = HibernateUtils.getLiveSession();
    try {
      for (BasicVariantAnnotation data : m_variantAnnotations) {
        Class clz;
        // The drug interface is tested first, so an object matching several interfaces is treated
        // as a drug annotation.
        if (data instanceof VariantDrugAnnotation){
          clz = DbVariantDrugAnnotation.class;
        } else if (data instanceof VariantPhenotypeAnnotation) {
          clz = DbVariantPhenotypeAnnotation.class;
        } else if (data instanceof VariantFunctionalAssayAnnotation) {
          clz = DbVariantFunctionalAssayAnnotation.class;
        } else {
          throw new IllegalArgumentException("Don't know how to handle " + data.getClass().getCanonicalName());
        }

        BasicVariantAnnotation liveData = (BasicVariantAnnotation)liveSession.get(clz, data.getId());
        if (liveData != null && liveData.getSyncVersion() == data.getVersion()) {
          m_varAnnNeedApproveMap.put(data.getId(), false);
        } else {
          m_varAnnNeedApproveMap.put(data.getId(), true);
        }
      }
    } finally {
      // The live session is closed even when an unknown subtype throws partway through, leaving
      // the map partly filled.
      HibernateUtils.close(liveSession);
    }
  }

  /**
   * Resolves a name through a Lucene search opened and closed per call. A blank name returns null
   * with no error. It also returns null, after recording an action error, when the search yields
   * no result set, when the type is unsupported or when the lookup throws.
   */
  private AccessionIdentifier lookupAccId(ObjectType type, String name){
    name = StringUtils.stripToNull(name);
    if (name != null) {
      try (LuceneObjectFinder finder = new LuceneObjectFinder()) {
        finder.open();
        SortedSet<LuceneAccessionIdentifier> accIds;
        switch (type){
          case GENE:
            accIds = finder.getGenes(name);
            break;
          case DRUG:
            accIds = finder.getDrugs(name, true);
            break;
          case HAPLOTYPE:
            accIds = finder.getHaplotypes(name);
            break;
          default:
            addActionError("Unsupported type: " + type.getDisplayName(), null, null, true);
            return null;
        }

        // Exactly one hit is returned. Several hits produce an error listing each as "SYMBOL
        // (accession id)" separated by ", ", and a non-null empty set returns null without an
        // error.
        if (accIds != null){
          if (accIds.size() == 1){
            return accIds.first();
          } else if (accIds.size() > 1) {
            StringBuilder errBuilder = new StringBuilder().append("Found ").append(accIds.size()).
                    append(" ").append(type.getShortName()).append("s.  Please pick the one you want and use the PA#: ");
            boolean started = false;
            for (LuceneAccessionIdentifier accId : accIds){
              if (started){
                errBuilder.append(", ");
              } else {
                started = true;
              }
              errBuilder.append(accId.getSymbol()).append(" (").append(accId.getAccessionId()).append(")");
            }
            addActionError(errBuilder.toString());
          }
        } else {
          addActionError("No such " + type.getCamelCaseName() + " '" + name + "'");
        }
      } catch (PgkbException ex){
        addActionError("Error looking up " + type.getShortName() + " '" + name + "'", null, ex, true);
      }
    }
    return null;
  }

  /**
   * Getter for <code>literatureMap</code>.
   */
  public Map<Long, Literature> getLiteratureMap() {
    return m_literatureMap;
  }
}
