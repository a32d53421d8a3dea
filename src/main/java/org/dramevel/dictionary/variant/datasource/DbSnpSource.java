/*
 * Streams dbSNP XML files, gzip or plain, and turns each Rs record into a DbSnp object. The
 * records are written as VRL and HGVS lines to two sidecar files beside the input instead of being
 * saved through Hibernate. parseRsElement and storeData share one XMLStreamReader: each call
 * advances it to the next Rs start tag and consumes events up to the matching end tag, so repeated
 * calls walk the file record by record until null comes back. Component, MapLoc and FxnSet data
 * are taken only inside an Assembly whose attributes match the configured dbSNP build and
 * reference assembly label.
 */
package org.dramevel.dictionary.variant.datasource;

import de.schlichtherle.io.File;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dramevel.api.AminoAcidCodeEnum;
import org.dramevel.api.DataSource;
import org.dramevel.api.Strand;
import org.dramevel.api.TypesafeEnum;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.variant.db.DbSnp;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.PropertiesEvaluator;
import org.dramevel.util.SequenceUtils;
import org.dramevel.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbSnpSource extends AbstractSource {

  private static final Logger sf_logger = LoggerFactory.getLogger(DbSnpSource.class);
  /**
   * Caches the URL list after the first successful getUrls call.
   */
  private String[] m_urls;
  private static final PropertiesEvaluator sf_properties = new PropertiesEvaluator(ResourceBundle.getBundle("org.dramevel.dictionary.Sources"));
  /**
   * Read once at class load; compared against each Assembly's dbSnpBuild and groupLabel attributes
   * in parseRsElement.
   */
  private static final String sf_dbSnpBuild = sf_properties.getProperty("varaint.dbSnp.version");
  private static final String sf_referenceAssembly = sf_properties.getProperty("variant.reference.version");

  @Override
  public DataSource getDataSource() {
    return DataSource.DBSNP;
  }

  public Class getDbClass() {
    return DbSnp.class;
  }

  @Override
  public String[] getUrls() {
    if (m_urls == null) {
      try {
        // The pattern selects per-chromosome files such as ds_ch1.xml.gz or ds_chX.xml.gz; the
        // checked failure is rethrown unchecked because getUrls declares none.
        m_urls = buildUrlList("ftp://ftp.ncbi.nih.gov/snp/organisms/human_9606/XML", "ds_ch[\\dXY]*.xml.gz");
      } catch (PgkbException ex) {
        throw new RuntimeException("Error getting list of files", ex);
      }
    }
    return m_urls;
  }

  @Override
  public void storeData(File file) throws PgkbException {
    InputStream in = null;
    XMLStreamReader reader = null;

    FileWriter writer = null;
    FileWriter writerHgvs = null;

    // For /dl/ds_ch1.xml.gz the outputs are /dl/ds_ch1.xml.gz.tsv and /dl/ds_ch1.xml.gz.hgvs.tsv,
    // and FileWriter truncates any existing file with that name.
    String tsvFileName = file.getAbsolutePath() + ".tsv";
    String tsvHgvsFileName = file.getAbsolutePath() + ".hgvs.tsv";

    sf_logger.info("Persisting data for: " + file);
    int variantsProcessed = 0;

    try {
      writer = new FileWriter(new File(tsvFileName));
      writerHgvs = new FileWriter(new File(tsvHgvsFileName));

      // Decompression is chosen only by the .gz extension.
      if (file.getName().endsWith(".gz")) {
        in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
      } else {
        in = new BufferedInputStream(new FileInputStream(file));
      }

      // external entities are not resolved
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      reader = factory.createXMLStreamReader(in);

      DbSnp dbSnp;
      // Ends when parseRsElement finds no further record with an rsId.
      while ((dbSnp = DbSnpSource.parseRsElement(reader)) != null) {
        // Each record's text is written as returned, with no separator added between records here.
        writer.write(dbSnp.getVrlLine());
        writerHgvs.write(dbSnp.getHgvsLines());
        variantsProcessed++;
        if ((variantsProcessed % 1000) == 0) {
          sf_logger.info("processed variants: " + variantsProcessed);
        }
      }

      // Both output files are created even when no variant is found; only the summary log is
      // skipped.
      if (variantsProcessed > 0) {
        sf_logger.info("Finished [" + file.getName() + "]: " + variantsProcessed + " written to " + tsvFileName);
      }
    } catch (Exception ex) {
      // Existing PgkbExceptions are rethrown as they are so they are not wrapped twice; everything
      // else, runtime errors included, is wrapped.
      if (!(ex instanceof PgkbException)) {
        throw new PgkbException("Error parsing " + file.getName(), ex);
      } else {
        throw (PgkbException) ex;
      }
    } finally {
      IOUtils.closeQuietly(in);
      XmlUtils.closeQuietly(reader);
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(writerHgvs);
    }
  }

  /**
   * Parses an RS element.

   * @param reader XMLStreamReader stuff
   * @return the persistence object that represents the RS element
   * @throws PgkbException if there is a problem parsing.
   */
  public static DbSnp parseRsElement(XMLStreamReader reader) throws PgkbException {
    DbSnp dbSnp = new DbSnp();
    boolean inValidAssembly = false;

    try {
      // Skips to the next Rs start tag, using a case-sensitive match. If the stream ends first,
      // the main loop never runs, rsId stays null and null is returned.
      while (reader.hasNext() && !(reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("Rs"))) {
        reader.next();
      }

      // Holds the names of open elements so that Seq5, Seq3 and Observed nested under an Ss
      // element are ignored.
      Stack<String> elementStack = new Stack<>();
      while (reader.hasNext()) {
        if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
          elementStack.push(reader.getLocalName());
        } else if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
          elementStack.pop();

          // Returns with the reader on the Rs end tag; the next call's skip loop steps past it.
          if (reader.getLocalName().equalsIgnoreCase("Rs")) {
            return dbSnp;
          }
        }

        if (isStart(reader, "Rs")) {
          // An rsId of "123" becomes "rs123"; a missing attribute would give "rsnull".
          dbSnp.setRsId("rs" + reader.getAttributeValue(null, "rsId"));
          dbSnp.setSnpClass(reader.getAttributeValue(null, "snpClass"));

        } else if (isStart(reader, "Create")) {
          dbSnp.setCreatedBuild(reader.getAttributeValue(null, "build"));

        } else if (isStart(reader, "Update")) {
          dbSnp.setUpdateBuild(reader.getAttributeValue(null, "build"));

        } else if (isStart(reader, "Seq5") && !elementStack.contains("Ss")) {
          dbSnp.setSeq5(reader.getElementText());

        } else if (isStart(reader, "Seq3") && !elementStack.contains("Ss")) {
          dbSnp.setSeq3(reader.getElementText());

        } else if (isStart(reader, "Observed") && !elementStack.contains("Ss")) {
          dbSnp.setObserved(reader.getElementText());

        } else if (isStart(reader, "Ss")) {
          // Each Ss with a handle overwrites the flag, so the last such Ss decides it.
          if (reader.getAttributeValue(null, "handle") != null) {
            dbSnp.setHasPgkb(reader.getAttributeValue(null, "handle").contains("dramevel"));
          }

        } else if (isStart(reader, "Assembly")) {
          String dbSnpBuild = reader.getAttributeValue(null, "dbSnpBuild");
          String groupLabel = reader.getAttributeValue(null, "groupLabel");
          String current = reader.getAttributeValue(null, "current");
          String reference = reader.getAttributeValue(null, "reference");
          // All four attributes must match; for example, current="false" makes every Component,
          // MapLoc and FxnSet in that Assembly ignored until its end tag clears the flag.
          inValidAssembly = dbSnpBuild != null && dbSnpBuild.equals(sf_dbSnpBuild)
              && groupLabel != null && groupLabel.equals(sf_referenceAssembly)
              && current != null && current.equals("true")
              && reference != null && reference.equals("true");
          if (inValidAssembly) {
            dbSnp.setGroupId(groupLabel);
          }

        } else if (isEnd(reader, "Assembly")) {
          inValidAssembly = false;

        } else if (inValidAssembly && isStart(reader, "Component")) {

          // A missing chromosome becomes "-" and a missing accession becomes ""; a later valid
          // Component overwrites both.
          String chr = reader.getAttributeValue(null, "chromosome");
          if (chr == null) {
            chr = "-";
          }

          dbSnp.setChromosome(chr);

          String contig = reader.getAttributeValue(null, "accession");
          if (contig == null) {
            contig = "";
          }

          dbSnp.setContigAccId(contig);


        } else if (inValidAssembly && isStart(reader, "MapLoc")) {

          String orientation = reader.getAttributeValue(null, "orient");
          Strand strand;
          // A null orient is mapped to "" because a switch on a null String throws
          // NullPointerException.
          switch (orientation == null ? "" : orientation) {
            case "forward":
              strand = Strand.PLUS;
              break;
            case "reverse":
              strand = Strand.MINUS;
              break;
            default:
              strand = Strand.UNKNOWN;
              break;
          }

          dbSnp.setStrand(String.valueOf(strand.getId()));

          String seq5 = null;
          String seq3 = null;

          // On the plus strand, seq5 keeps its last 50 bases and seq3 its first 50. On the minus
          // strand the sides swap and are reversed and complemented, so a seq5 ending "ACG" starts
          // the new seq3 as the complement of "GCA". StringUtils.substring returns shorter strings
          // whole.
          if (dbSnp.getSeq5() != null) {
            if (strand == Strand.PLUS) {
              seq5 = StringUtils.substring(dbSnp.getSeq5(), -50);
            } else if (strand == Strand.MINUS) {
              seq3 = StringUtils.substring(dbSnp.getSeq5(), -50);
              seq3 = StringUtils.reverse(seq3);
              seq3 = SequenceUtils.getComplement(seq3, false);
            }
          }

          if (dbSnp.getSeq3() != null) {
            if (strand == Strand.PLUS) {
              seq3 = StringUtils.substring(dbSnp.getSeq3(), 0, 50);
            } else if (strand == Strand.MINUS) {
              seq5 = StringUtils.substring(dbSnp.getSeq3(), 0, 50);
              seq5 = StringUtils.reverse(seq5);
              seq5 = SequenceUtils.getComplement(seq5, false);
            }
          }

          // With an unknown strand neither local is set, so both flanks are cleared.
          dbSnp.setSeq5(seq5);
          dbSnp.setSeq3(seq3);

          String gp_position = reader.getAttributeValue(null, "physMapInt");
          // A blank quality counts as absent; a non-numeric one throws NumberFormatException out
          // of this method.
          String gp_alnQualityStr = StringUtils.stripToNull(reader.getAttributeValue(null, "alnQuality"));
          Double gp_alnQuality = null;
          if (gp_alnQualityStr != null) {
            gp_alnQuality = Double.valueOf(gp_alnQualityStr);
          }

          if (gp_position != null) {

            // With several MapLocs, a new position replaces the stored one only if its quality is
            // strictly higher, or if only it has a quality. For example, 0.9 then 1.0 switches to
            // the second; 1.0 then 1.0 keeps the first and logs a warning.
            if (dbSnp.getGpPosition() != null) {
              if (dbSnp.getAlnQuality() != null && gp_alnQuality != null && gp_alnQuality > dbSnp.getAlnQuality()) {
                dbSnp.setGpPosition(gp_position);
                dbSnp.setAlnQuality(gp_alnQuality);
              } else if (dbSnp.getAlnQuality() == null && gp_alnQuality != null) {
                dbSnp.setGpPosition(gp_position);
                dbSnp.setAlnQuality(gp_alnQuality);
              } else {
                sf_logger.warn("Ambiguous position for " + dbSnp.getRsId() + ": found " + gp_position + " but chose " + dbSnp.getGpPosition());
              }
            } else {
              dbSnp.setGpPosition(gp_position);
              dbSnp.setAlnQuality(gp_alnQuality);
            }
          }

        } else if (inValidAssembly && isStart(reader, "FxnSet")) {
          String changeClass = reader.getAttributeValue(null, "fxnClass");
          String geneSymbol = reader.getAttributeValue(null, "symbol");
          String residue = reader.getAttributeValue(null, "residue");
          String aaPosString = reader.getAttributeValue(null, "aaPosition");
          String allele = reader.getAttributeValue(null, "allele");

          dbSnp.setGeneSymbol(geneSymbol);
          // Each FxnSet overwrites the gene symbol, but the change class is set only from
          // non-blank values other than "reference".
          if (!StringUtils.isBlank(changeClass) && !changeClass.equals("reference")) {
            dbSnp.setChangeClass(changeClass);
          }

          if (residue != null) {
            try {
              StringBuilder residueSB = new StringBuilder();

              // Expands each one-letter code; for example, "XB" becomes "XaaAsx". Any lookup
              // failure is caught below, and that residue is skipped.
              for (int i = 0; i < residue.length(); i++) {
                residueSB.append(translateAA(residue.charAt(i)));
              }

              String residueExpanded = residueSB.toString();

              // A reference residue of up to 200 characters becomes the ref residue. Otherwise, a
              // residue of up to 1000 characters is appended to the variants with "/", unless it
              // already occurs there as a substring.
              if ("reference".equalsIgnoreCase(changeClass) && (residueExpanded.length() <= 200)) {
                dbSnp.setRefResidue(residueExpanded);
              } else if (residueExpanded.length() <= 1000) {
                if (dbSnp.getVarResidues() == null) {
                  dbSnp.setVarResidues(residueExpanded);
                } else if (!dbSnp.getVarResidues().contains(residueExpanded)) {
                  dbSnp.setVarResidues(dbSnp.getVarResidues() + "/" + residueExpanded);
                }
              }
            } catch (Exception ex) {
              sf_logger.warn("Couldn't translate " + dbSnp.getRsId() + " amino acid: " + residue);
            }
          }

          if (allele != null) {
            // Alleles follow the same rule with no length cap on variants; for example, "A", "G",
            // "A" gives "A/G".
            if ("reference".equalsIgnoreCase(changeClass) && (allele.length() <= 200)) {
              dbSnp.setRefAllele(allele);
            } else if (dbSnp.getVarAlleles() == null) {
              dbSnp.setVarAlleles(allele);
            } else if (!dbSnp.getVarAlleles().contains(allele)) {
              dbSnp.setVarAlleles(dbSnp.getVarAlleles() + "/" + allele);
            }
          }

          // "NA" is treated as no amino acid position.
          if (aaPosString != null && !aaPosString.equals("NA")) {
            dbSnp.setAaPosition(aaPosString);
          }
          if (reader.getAttributeValue(null, "protAcc") != null && reader.getAttributeValue(null, "protVer") != null) {
            // For example, protAcc "ABC" with protVer "2" gives "ABC.2".
            String proteinAcc = reader.getAttributeValue(null, "protAcc") + "." + reader.getAttributeValue(null, "protVer");
            dbSnp.setProteinAcc(proteinAcc);
          }

        } else if (isStart(reader, "MergeHistory")) {
          // Merged ids are collected outside the assembly check, with the same "rs" prefix.
          dbSnp.addMergedRsid("rs" + reader.getAttributeValue(null, "rsId"));

        } else if (isStart(reader, "hgvs")) {
          dbSnp.addHgvsName(reader.getElementText());

        } else if (isStart(reader, "ClinicalSignificance")) {
          dbSnp.addClinicalSignificance(reader.getElementText());
        }

        // After getElementText the reader sits on that element's end tag, and this step moves past
        // it.
        reader.next();
      }

    } catch (XMLStreamException ex) {
      throw new PgkbException("Error parsing the stream for " + dbSnp.getRsId(), ex);
    }

    // Reached only when the stream ends before an Rs end tag; a partial record is returned if it
    // has an rsId.
    if (dbSnp.getRsId() != null) {
      return dbSnp;
    }
    return null;
  }

  /**
   * Matches names case-insensitively and only on start-tag events.
   */
  private static boolean isStart(XMLStreamReader reader, String name) {
    return reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equalsIgnoreCase(name);
  }

  private static boolean isEnd(XMLStreamReader reader, String name) {
    return reader.getEventType() == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equalsIgnoreCase(name);
  }

  /**
   * Translates a single letter code residue into its full name.
   *
   * @param residue 1 char
   * @return the full residue name
   */
  private static String translateAA(char residue) {
    String foundResidue;

    // X, B and Z are mapped here; every other letter goes through AminoAcidCodeEnum, and a failed
    // lookup surfaces to the caller's catch.
    if (residue == 'X') {
      foundResidue = "Xaa";
    } else if (residue == 'B') {
      foundResidue = "Asx";
    } else if (residue == 'Z') {
      foundResidue = "Glx";
    } else {
      String residueString = Character.toString(residue);
      foundResidue = TypesafeEnum.fromString(AminoAcidCodeEnum.class, residueString).getFullName();
    }
    return foundResidue;
  }
}
