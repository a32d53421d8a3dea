/*
 * Adds cross references from a DrugBank links CSV to drugs already in the preview database.
 * storeData reads each record after the header and looks up drugs through their DrugBank cross
 * reference. Only when exactly one drug matches does it add a reference for each mapped column
 * whose stripped value is non-blank and not already on that drug. sf_resourceMap decides which
 * columns are copied and to which resource. Changes are committed after each record that created
 * at least one reference. Records with several matching drugs or none are only logged.
 */
package org.dramevel.dictionary.drug.datasource;

import com.csvreader.CsvReader;
import com.google.common.collect.Maps;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.DrugUtils;

/**
 * A DrugBank resource has linked records for external databases.
 * This source gathers those links and works them into the cross reference tables
 */
public class DrugBankLinksSource extends AbstractSource {
  private static final Logger sf_logger = org.apache.log4j.Logger.getLogger(DrugBankLinksSource.class);

  // download files
  private static final String sf_url = "http://www.drugbank.ca/system/downloads/current/drug_links.csv.zip";
  // file fields
  private static final String DRUGBANK_ID = "DrugBank ID";
  private static final String KEGG_COMPOUND = "KEGG Compound ID";
  private static final String KEGG_DRUG = "KEGG Drug ID";
  private static final String PUBCHEM_COMPOUND = "PubChem Compound ID";
  private static final String PUBCHEM_SUBSTANCE = "PubChem Substance ID";
  private static final String CHEBI = "ChEBI ID";
  private static final String DRAMEVEL = "DrameVel ID";
  private static final String HET = "HET ID";
  private static final String UNIPROT = "UniProt ID";
  private static final String GENBANK = "GenBank ID";
  private static final String DPD = "DPD ID";
  private static final String RXLIST_LINK = "RxList Link";
  private static final String PDRHEALTH_LINK = "Pdrhealth Link";
  private static final String WIKI_LINK = "Wikipedia Link";
  private static final String DRUGSCOM_LINK = "Drugs.com link";
  private static final String NDC = "NDC ID";
  private static final String CHEMSPIDER = "ChemSpider ID";
  private static final String BINDINGDB = "BindingDB ID";
  private static final String TTD = "TTD ID";

  /**
   * Only columns listed here are copied as cross references. The DrugBank ID column is the lookup
   * key, and the DrameVel and link columns are not mapped.
   */
  private static final Map<String, CrossReferenceResource> sf_resourceMap = Maps.newHashMap();
  static {
    sf_resourceMap.put(KEGG_COMPOUND, CrossReferenceResource.KEGG_COMPOUND);
    sf_resourceMap.put(KEGG_DRUG, CrossReferenceResource.KEGG_DRUG);
    sf_resourceMap.put(PUBCHEM_COMPOUND, CrossReferenceResource.PUBCHEM_COMPOUND);
    sf_resourceMap.put(PUBCHEM_SUBSTANCE, CrossReferenceResource.PUBCHEM_SUBSTANCE);
    sf_resourceMap.put(CHEBI, CrossReferenceResource.CHEBI);
    sf_resourceMap.put(HET, CrossReferenceResource.HET);
    sf_resourceMap.put(UNIPROT, CrossReferenceResource.UNIPROT);
    sf_resourceMap.put(GENBANK, CrossReferenceResource.GENBANK);
    sf_resourceMap.put(DPD, CrossReferenceResource.DPD);
    sf_resourceMap.put(NDC, CrossReferenceResource.NDC);
    sf_resourceMap.put(CHEMSPIDER, CrossReferenceResource.CHEMSPIDER);
    sf_resourceMap.put(BINDINGDB, CrossReferenceResource.BINDINGDB);
    sf_resourceMap.put(TTD, CrossReferenceResource.TTD);
  }

  /**
   * Defines Data Source
   */
  @Override
  public DataSource getDataSource() {
    return DataSource.DRUG_BANK;
  }

  /**
   * <p>These are the urls to locate and retrieve the data files.</p>
   */
  @Override
  public String[] getUrls() {
    return new String[] {
        sf_url
    };
  }

  @Override
  protected void storeData(File file) throws PgkbException {
    Session session = null;
    CsvReader csvReader = null;
    int createCount = 0;
    sf_logger.info("Storing data for " + file);
    try {
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      // The file is read in the platform default charset, with commas as delimiters and double
      // quotes around quoted fields.
      csvReader = new CsvReader(new FileInputStream(file), Charset.defaultCharset());
      csvReader.setDelimiter(',');
      csvReader.setTextQualifier('"');
      // If no header can be read, as with an empty file, nothing is stored and no error is raised.
      if (csvReader.readHeaders()) {
        while (csvReader.readRecord()) {
          // lookup the DrugBank identifier in cross references
          String drugBankId = StringUtils.strip(csvReader.get(DRUGBANK_ID));
          // A record with a blank DrugBank id is skipped without a warning.
          if (!StringUtils.isBlank(drugBankId)) {
            Set<Drug> pgkbDrugs = DrugUtils.lookupDrug(session, CrossReferenceResource.DRUGBANK, drugBankId);
            // An exact single match is required. If two drugs share the DrugBank id, a warning is
            // logged and nothing is added for that record.
            if (pgkbDrugs.size() == 1) {
              Drug pgkbDrug = pgkbDrugs.iterator().next();
              sf_logger.debug("Checking " + drugBankId + "::" + pgkbDrug.getAccessionId());
              // for each pgkb drug, if drug bank has link to a resource that we don't, add xref
              // unfortunately: this does not cause us to remove/fix any incorrect xrefs
              for (String fieldName: sf_resourceMap.keySet()) {
                CrossReferenceResource resource = sf_resourceMap.get(fieldName);
                String id = StringUtils.strip(csvReader.get(fieldName));
                // A value is skipped when CrossReferenceUtils.hasXref reports that the drug
                // already has it, so running the load twice does not add the same reference again.
                if (!StringUtils.isBlank(id) && !CrossReferenceUtils.hasXref(pgkbDrug, resource, id)) {
                  sf_logger.info("\tadding " + resource.getShortName() + ":" + id + " to " + pgkbDrug.getAccessionId());
                  CrossReference xref = CrossReferenceUtils.createXref(session, resource, id);
                  pgkbDrug.addCrossReference(xref);
                  createCount++;
                }
              }
              // createCount is reset after each commit, so it counts only the references created
              // for the current record, and records that add nothing cause no commit.
              if (createCount > 0) {
                HibernateUtils.commit(session);
                createCount = 0;
              }
            } else if (pgkbDrugs.size() > 1) {
              sf_logger.warn("More than one drug matches " + drugBankId + ": " + pgkbDrugs.toString());
            } else {
              sf_logger.warn("No drug matches " + drugBankId);
            }
          }
        }
      }
    } catch (Exception e) {
      throw new PgkbException("Error parsing drug link file "+file, e);
    } finally {
      HibernateUtils.close(session);
      if (csvReader != null) {
        csvReader.close();
      }
    }
  }
}
