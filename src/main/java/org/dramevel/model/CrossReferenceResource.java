/*
 * Enumerates the external resources a cross reference can point to. Each constant carries a
 * numeric id, a short name, a display name, a description, a base URL with a flag saying whether
 * the item id is appended to it, and an optional pattern for validating item ids. As each constant
 * is constructed it registers itself with one shared helper under its id and both names. The
 * static lookup and listing methods all delegate to that helper, so they rely on the registrations
 * made while the enum class initializes.
 */
package org.dramevel.model;

import java.util.Collection;
import java.util.regex.Pattern;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Indicates what the resource item cross reference is specific to.
 *
 */
public enum CrossReferenceResource implements ExtendedEnum {

  /**
   * Ids are given explicitly rather than taken from the ordinal, and they skip values (there is no
   * 19 or 34), so reordering constants does not change any id. The validator here accepts only a
   * whole string of rs followed by digits, e.g. rs1045642 but not 1045642.
   */
  DBSNP(1, "dbSnp", "dbSNP", "dbSNP ID", "http://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=", true, Pattern.compile("rs\\d+")),
  DBSTS(2, "dbSts", "dbSTS", "dbSTS ID", "http://www.ncbi.nlm.nih.gov/genome/sts/sts.cgi?uid=", true, null),
  GENBANK(3, "genBank", "GenBank", "GenBank ID", "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=nucleotide&term=", true, null),
  GO(4, "go", "GO", "GO Term", "http://www.ebi.ac.uk/ego/QuickGO?mode=display&entry=", true, null),
  /**
   * This constant has no display name, description or base URL, so getDisplayName falls back to
   * its short name and toString yields local.
   */
  LOCAL(5, "local", null, null, null, false, null),
  ENTREZ_GENE(6, "entrezGene", "Entrez Gene", "Entrez Gene ID", "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&dopt=Graphics&list_uids=", true, null),
  MEDLINE(7, "medLine", "MedLine", "MedLine Article", null, false, null),
  OMIM(8, "omim", "OMIM", "OMIM Accession", "http://www.ncbi.nlm.nih.gov/entrez/dispomim.cgi?id=", true, null),
  /**
   * CrossReference.setResourceId prefixes a bare number with PA for this resource, so 123 is
   * stored as PA123.
   */
  DRAMEVEL(9, "dramevel", "DrameVel", "DrameVel Accession", "/do/serve?objId=", true, null),
  PUBMED(10, "pubMed", "PubMed", "PubMed Article", "http://www.ncbi.nlm.nih.gov/pubmed/", true, Pattern.compile("\\d+")),
  REFSEQ_RNA(11, "refSeqRna", "RefSeq RNA", "RefSeq RNA Accession", "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val=", true, Pattern.compile("NM_\\d+")),
  REFSEQ_PROTEIN(12, "refSeqProtein", "RefSeq Protein", "RefSeq Protein Accession", "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val=", true, Pattern.compile("NP_\\d+")),
  /**
   * The pattern accepts either of two prefixes, so NT_1234 and NG_1234 validate while NC_1234 does
   * not.
   */
  REFSEQ_DNA(13, "refSeqDna", "RefSeq DNA", "RefSeq DNA Accession", "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val=", true, Pattern.compile("(NT|NG)_\\d+")),
  UCSC_GB(14, "ucscGenomeBrowser", "UCSC Genome Browser", "UCSC Genome Browser ID", "http://genome.ucsc.edu/cgi-bin/hgTracks?Submit=Submit&position=", true, null),
  CORIELL_SUBJECT(15, "coriellSubject", "Coriell", "Coriell Subject", "http://ccr.coriell.org/Sections/Search/Search.aspx?q=", true, null),
  GCF_SUBJECT(16, "gcfSubject", "GCF Subject", "GCF Subject", null, false, null),
  PDR_SUBJECT(17, "pdrSubject", "PDR Subject", "PDR Subject", null, false, null),
  /**
   * The base URL is empty with appending on, so concatenating base and item id gives just the item
   * id. CrossReference lets ids of this resource contain commas and rewrites each one as %2C.
   */
  URL(18, "url", "Web Resource", "Web Resource", "", true, null),
  UNIPROT(20, "uniProtKb", "UniProtKB", "UniProtKB Accesssion", "http://www.uniprot.org/uniprot/", true, null),
  ENSEMBL(21, "ensembl", "Ensembl", "Ensembl ID", "http://www.ensembl.org/Homo_sapiens/Gene/Summary?g=", true, null),
  GENATLAS(22, "genAtlas", "GenAtlas", "GenAtlas ID", "http://www.dsi.univ-paris5.fr/genatlas/gensearch.php?type=0&SYMBOL=", true, null),
  GENECARD(23, "geneCard", "GeneCard", "GeneCard ID", "http://www.genecards.org/cgi-bin/carddisp.pl?gene=", true, null),
  SOPHIE_SUBJECT(24, "sophieSubject", "SOPHIE Subject", "SOPHIE Subject", null, false, null),
  SOURCE(25, "source", "SOURCE", "SOURCE ID", "http://source.stanford.edu/cgi-bin/search/nameSearch.pl?taxonomy_enum_id=2&name=", true, null),
  UNIGENE(26, "uniGene", "UniGene", "UniGene ID", "http://www.ncbi.nlm.nih.gov/UniGene/clust.cgi?ORG=Hs&CID=", true, null),
  MUTDB(27, "mutDb", "MutDB", "MutDB ID", "http://mutdb.org/cgi-bin/mutdb.pl?id=", true, null),
  ATTC(28, "atcc", "ATCC", "ATCC Cell Line", "http://www.atcc.org/common/catalog/numSearch/numResults.cfm?atccNum=", true, null),
  PROMOLIGN(29, "promolign", "PromoLign", "PromoLign ID", "http://polly.wustl.edu/promolign/showSVG.asp?ortholog_id=", true, null),
  ABI_ASSAY(30, "abiAssay", "ABI Assay", "ABI Assay", "http://products.appliedbiosystems.com/ab/en/US/adirect/ab?cmd=ABGTResults&searchBy=ASSAY_ID&searchValue=", true, null),
  BD_CYTOSOL_SAMPLE(31, "bdCytosolSample", "BD Cytosol Sample", "BD Cytosol Sample", "http://www.bdbiosciences.com/discovery_labware/gentest/products/tissue_frac/prod_inserts/liver_cytosol.shtml", false, null),
  BD_MICROSOME_SAMPLE(32, "bdMicrosomeSample", "BD Microsome Sample", "BD Microsome Sample", "http://www.bdbiosciences.com/discovery_labware/gentest/products/tissue_frac/prod_inserts/H161_1.shtml", false, null),
  ALFRED(33, "alfred", "ALFRED", "ALFRED ID", "http://alfred.med.yale.edu/alfred/recordinfop.asp?UNID=", true, null),

  NDC(35, "ndc", "National Drug Code Directory", "National Drug Code", null, false, null),

  DRUGBANK(36, "drugBank", "DrugBank", "DrugBank Accession", "http://drugbank.ca/drugs/", true, null),
  PDB(37, "pdb", "PDB", "Protein Data Bank", "http://www.rcsb.org/pdb/explore.do?structureId=", true, null),
  HUGE(38, "huge", "HuGE", "HuGE ID", "http://www.hugenavigator.net/HuGENavigator/huGEPedia.do?typeSubmit=GO&check=y&typeOption=gene&which=2&pubOrderType=pubD&firstQuery=x&geneID=", true, null),
  CTD_GENE(39, "ctd", "Comparative Toxicogenomics Database", "Comparative Toxicogenomics Acc ID", "http://ctd.mdibl.org/detail.go?view=chem&type=gene&db=GENE&acc=", true, null),
  CAS(40, "cas", "ChemicalAbstracts", "Chemical Abstracts ID", "http://www.ncbi.nlm.nih.gov/sites/entrez?db=pccompound&term=", true, null),
  MODBASE(41, "modBase", "ModBase", "ModBase", "http://salilab.org/modbase/search?modelflag=longest&databaseID=", true, null),
  PID_NIC_NATURE_CURATED_PATHWAY(42, "pidCurated", "PID Pathway", "PID NCI-Nature Curated Pathway ID", "http://pid.nci.nih.gov/search/pathway_landing.shtml?source=NCI-Nature%20curated&what=graphic&jpg=on&ppage=1&pathway_id=", true, null),
  PID_BIOCARTA_IMPORTED_PATHWAY(43, "pidBioCarta", "PID BioCarta Pathway", "PID Biocarta Imported Pathway ID", "http://pid.nci.nih.gov/search/pathway_landing.shtml?source=BioCarta%20Imported&what=graphic&jpg=on&ppage=1&pathway_id=", true, null),
  PID_REACTOME_IMPORTED_PATHWAY(44, "pidReactome", "PID Reactome Pathway", "PID Reactome Imported Pathway ID", "http://pid.nci.nih.gov/search/pathway_landing.shtml?source=Reactome%20Imported&what=graphic&jpg=on&ppage=1&pathway_id=", true, null),
  BIOCARTA_PATHWAY(45, "bioCarta", "BioCarta Pathway", "Biocarta Pathway ID", "http://www.biocarta.com/pathfiles/", true, null),
  CHEBI(46, "chebi", "ChEBI", "ChEBI ID", "http://www.ebi.ac.uk/chebi/searchId.do?chebiId=CHEBI:", true, null),
  KEGG_COMPOUND(47, "keggCompound", "KEGG Compound", "KEGG Compound ID", "http://www.genome.jp/dbget-bin/www_bget?cpd+", true, null),
  KEGG_DRUG(48, "keggDrug", "KEGG Drug", "KEGG Drug ID", "http://www.genome.jp/dbget-bin/www_bget?drug+", true, null),
  PUBCHEM_COMPOUND(49, "pubChemCompound", "PubChem Compound", "PubChem Compound ID", "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?cid=", true, null),
  PUBCHEM_SUBSTANCE(50, "pubChemSubstance", "PubChem Substance", "PubChem Substance ID", "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?sid=", true, null),
  HUMANCYC_PATHWAY(51, "humanCyc", "HumanCyc Pathway", "HumanCyc Imported Pathway ID", "http://biocyc.org/HUMAN/NEW-IMAGE?type=PATHWAY&object=", true, null),
  HUMANCYC_GENE(52, "HumanCycGene", "HumanCyc Gene", "HumanCyc Imported Gene ID", "http://biocyc.org/HUMAN/NEW-IMAGE?type=GENE&object=", true, null),
  IUPHAR_LIGAND(53, "iupharLigand", "IUPHAR Ligand", "IUPHAR Ligand ID", "http://www.iuphar-db.org/DATABASE/LigandDisplayForward?ligandId=", true, null),
  IUPHAR_RECEPTOR(54, "iupharReceptor", "IUPHAR Receptor", "IUPHAR Receptor ID", "http://www.iuphar-db.org/DATABASE/ObjectDisplayForward?objectId=", true, null),
  HGNC(55, "hgnc", "HGNC", "HGNC ID", "http://www.genenames.org/data/hgnc_data.php?hgnc_id=", true, null),
  REACTIOME_REACTION(56, "reactomeReaction", "Reactome Reaction", "Reactome Reaction Reference URL", null, true, null),
  /**
   * Only all-digit ids validate here.
   */
  DRUGBANK_TARGET(57, "drugBankTarget", "DrugBank Target", "DrugBank Target ID", "http://www.drugbank.ca/molecules/", true, Pattern.compile("\\d+")),
  DPD(58, "dpd", "Drugs Product Database (DPD)", "Drugs Product Database ID", "http://205.193.93.51/dpdonline/searchRequest.do?din=", true, null),
  BINDINGDB(59, "bindingDb", "BindingDB", "BindingDB ID", "http://www.bindingdb.org/bind/chemsearch/marvin/MolStructure.jsp?monomerid=", true, null),
  CHEMSPIDER(60, "chemSpider", "ChemSpider", "ChemSpider ID", "http://www.chemspider.com/Chemical-Structure.%ID%.html", false, null),
  HET(61, "HET", "HET", "HET ID", "http://www.ebi.ac.uk/msd-srv/chempdb/cgi-bin/cgi.pl?FUNCTION=getByCode&CODE=", true, null),
  TTD(62, "TTD", "Therapeutic Targets Database", "TTD ID", "http://bidd.nus.edu.sg/group/cjttd/ZFTTDDRUG.asp?ID=", true, null),
  DAILYMED(63, "DailyMed", "FDA Drug Label at DailyMed", "DailyMed SetID", "http://dailymed.nlm.nih.gov/dailymed/lookup.cfm?setid=", true, null),

  /**
   * The lone semicolon ends the constant list. A new constant goes above it and needs an id no
   * other constant uses, because lookup is by id.
   */
  ;

  /**
   * Must stay without an initializer: static fields are initialized only after all enum constants
   * are constructed, so an initializer here would replace the helper the constructors have already
   * filled.
   */
  private static ExtendedEnumHelper<CrossReferenceResource> s_extendedEnumHelper;

  /**
   * The field assignments must come before init(), because init registers the constant under m_id
   * and its names and would otherwise register 0 and nulls.
   */
  private CrossReferenceResource(int id, String shortName, String displayName, String description, String baseUrl, boolean appendIdToUrl, Pattern validator) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_description = description;
    m_baseUrl = baseUrl;
    m_appendIdToUrl = appendIdToUrl;
    m_validator = validator;

    init();
  }

  /**
   * The first constant constructed, DBSNP, creates the shared helper. Every constant, including
   * that first one, then adds itself under its id, short name and display name.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    //register for lookup by id and by name
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private String m_description;
  private String m_baseUrl;
  private boolean m_appendIdToUrl;
  private Pattern m_validator;

  /**
   * This explicit id, not the ordinal, is the key that lookupById matches.
   */
  public int getId() {
    return m_id;
  }

  public String getShortName() {
    return m_shortName;
  }

  /**
   * Falls back to the short name when no display name was given. Every constant has a short name,
   * so this result is never null.
   */
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }

    return m_shortName;
  }

  public String getDescription() {
    return m_description;
  }

  /**
   * Null is always invalid. A constant without a validator accepts any non-null string, even an
   * empty one. Otherwise matches() requires the whole string to fit, so for PUBMED 12345 passes
   * and 12345a fails.
   */
  public boolean validateResourceId(String rid) {
    return rid != null && (m_validator == null || m_validator.matcher(rid).matches());
  }

  public String getBaseUrl() {
    return m_baseUrl;
  }

  /**
   * Tells callers whether the item id belongs after the base URL. Several constants have a base
   * URL but this flag set to false.
   */
  public boolean isAppendIdToUrl() {
    return m_appendIdToUrl;
  }

  /**
   * Converts the database id to the strongly typed enumeration.
   *
   * @see ExtendedEnumHelper#lookupById(int)
   */
  public static CrossReferenceResource lookupById(int id) {
    // Delegates to the helper filled by the constructors. What it returns for an unknown id is
    // decided by ExtendedEnumHelper.
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Converts the text to the strongly typed enumeration.
   *
   * @see ExtendedEnumHelper#lookupByName(String)
   */
  public static CrossReferenceResource lookupByName(String name) {
    // Each constant was registered under both its short name and its display name, so DBSNP can be
    // reached as dbSnp or dbSNP.
    return s_extendedEnumHelper.lookupByName(name);
  }

  /**
   * Gets a collection of all CrossReferenceResource objects in the enumeration sorted by ID.
   */
  public static Collection<CrossReferenceResource> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets a collection of all CrossReferenceResource objects in the enumeration sorted by name.
   */
  public static Collection<CrossReferenceResource> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Final, so no constant body can override it. CrossReference.toString builds on it, giving e.g.
   * dbSNP:rs123 for a DBSNP reference.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
