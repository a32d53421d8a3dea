/*
 * Loads FDA drug label data from a DailyMed release archive into FdaLabel rows. storeData walks
 * the entries of the outer archive, opens each nested archive and passes every XML file in it to
 * processLabelXml. processLabelXml reads the drug name from the first manufacturedMedicine
 * element. It renders the sections picked by LOINC code into text through getXmlSectionContents
 * and collects codes for two code systems through getCodes. Parsing goes through one
 * DocumentBuilder that getDocBuilder creates lazily and reuses for every file. The session is
 * committed and reopened after roughly every 100 files, and the finally block makes a last commit.
 */
package org.dramevel.dictionary.drug.datasource;

import com.google.common.collect.Sets;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.DataSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.FdaLabel;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DailyMedSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(DailyMedSource.class);

  private static final String[] sf_urls = new String [] {
    "ftp://public.nlm.nih.gov/nlmdata/.dailymed/dm_spl_release.zip",
  };
  /**
   * Both are created on the first call to getDocBuilder and kept for the life of this instance, so
   * every label file is parsed by the same builder.
   */
  private DocumentBuilderFactory m_documentBuilderFactory = null;
  private DocumentBuilder m_docBuilder = null;
  /**
   * Each LOINC constant is matched against a code attribute in the label XML. The parent element
   * of each match is the section that gets rendered.
   */
  public static final String LOINC_INDICATIONS = "34067-9";
  public static final String LOINC_INTERACTIONS = "34073-7";
  public static final String LOINC_ADR = "34084-4";
  public static final String LOINC_PRECAUTIONS = "42232-9";
  public static final String LOINC_CLINPHARM = "34090-1";
  public static final String LOINC_PD = "43681-6";
  public static final String LOINC_PK = "43682-4";


  /**
   * These ids are matched against codeSystem attributes, and the code attribute of each matching
   * element is collected.
   */
  public static final String SYS_NDC = "2.16.840.1.113883.6.69";
  public static final String SYS_SRS = "2.16.840.1.113883.4.9";

  /**
   * Defines Data Source
   */
  @Override
  public DataSource getDataSource() {
    return DataSource.FDA;
  }

  /**
   * Retrieve URLs for this source
   */
  @Override
  public String[] getUrls() {
    return sf_urls;
  }

  @Override
  public void storeData(File allLabelsArchive) throws PgkbException {
    // A null archive is rejected before any session is opened.
    if (allLabelsArchive == null) {
      throw new PgkbException("Label archive not specified");
    }
    Session session = null;
    int filesProcessed = 0;
    int filesCommitted = 0;
    try {
      // store data in the data dictionary
      session = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
      // for each label archive
      for (File labelArchive : (File[])allLabelsArchive.listFiles()) {
        // Only entries that are themselves archives are searched for label files; all other
        // entries are ignored.
        if (labelArchive.isArchive()) {
          // for each fda xml file
          java.io.File[] fdaDrugLabelArchiveFiles = labelArchive.listFiles((java.io.FileFilter)new SuffixFileFilter(".xml"));
          for (java.io.File xmlFile : fdaDrugLabelArchiveFiles) {
            filesProcessed++;
            System.out.println(filesProcessed + ": XML file: " + xmlFile);
            // processLabelXml creates the label through this same session, so saving it here keeps
            // each label in the current unit of work.
            session.save(processLabelXml(xmlFile, session));
          }
          // The count is checked after each archive, not after each file. A commit happens once at
          // least 100 files have been processed since the previous commit.
          if (filesProcessed - filesCommitted >= 100) {
            filesCommitted = filesProcessed;
            sf_logger.info("Processed " + filesProcessed + " files");
            HibernateUtils.commit(session);
            HibernateUtils.close(session);
            session = HibernateUtils.getDictionarySession();
          }
        }
      }
    } catch (Exception e) {
      throw new PgkbException("Error storing FDA label data", e);
    } finally {
      sf_logger.info("Processed " + filesProcessed + " files");
      HibernateUtils.commit(session);
      HibernateUtils.close(session);
    }
  }

  /**
   * This ignores both the replace flag and getUrls. It only registers one fixed local archive as
   * the data file for storeData.
   */
  @Override
  public void downloadData(boolean replace) {
    System.out.println("Download");
    addDataFile(new File("/Users/exampleuser/dramevel/4_5/test/fda/dm_spl_release.zip"));
  }

  /**
   * Read and parse failures become PgkbException, and the input stream is closed quietly in every
   * case. If the document has no root element, the label is returned with no fields set, not even
   * the file name.
   */
  protected FdaLabel processLabelXml(java.io.File file, Session session) throws PgkbException {
    FdaLabel label = HibernateUtils.newInstance(session, FdaLabel.class);
    Document doc;
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      doc = getDocBuilder().parse(in);
    } catch (IOException e) {
      throw new PgkbException("Error building FDA XML document", e);
    } catch (SAXException e) {
      throw new PgkbException("Error streaming FDA XML document", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    if (doc == null) {
      throw new PgkbException("No document specified");
    }

    Element root = doc.getDocumentElement();
    if(root != null) {
      NodeList products = root.getElementsByTagName("manufacturedMedicine");
      if (products.getLength() > 0) {
        // Only the first manufacturedMedicine element is used, and within it only the first
        // descendant name element.
        Element medicine = (Element)products.item(0);
        NodeList names = medicine.getElementsByTagName("name");
        if (names.getLength() > 0) {
          String drugName = names.item(0).getTextContent();
          label.setName(drugName);
        }
      }

      // basically, for each section, locate the correct code and return the parent section

      String adr = getXmlSectionContents(doc, LOINC_ADR);
      label.setAdverseReactions(adr);

      String clinpharm = getXmlSectionContents(doc, LOINC_CLINPHARM);
      label.setClinicalPharmacology(clinpharm);

      String indications = getXmlSectionContents(doc, LOINC_INDICATIONS);
      label.setIndications(indications);

      String interactions = getXmlSectionContents(doc, LOINC_INTERACTIONS);
      label.setDrugInteractions(interactions);

      String pd = getXmlSectionContents(doc, LOINC_PD);
      label.setPharmacoDynamics(pd);

      String pk = getXmlSectionContents(doc, LOINC_PK);
      label.setPharmacoKinetics(pk);

      // The codes are added to the sets the label already holds rather than replacing them.
      Set<String> fdaCodes = getCodes(doc, SYS_SRS);
      label.getFdaSrsIds().addAll(fdaCodes);

      Set<String> ndcCodes = getCodes(doc, SYS_NDC);
      label.getNdcIds().addAll(ndcCodes);

      label.setFileName(file.getName());
    }
    return label;
  }

  /**
   * The XPath query finds every element whose code attribute equals the LOINC code, and the
   * transformer renders each match's parent element. Because contents is overwritten on each pass,
   * the result is the rendering of the last match, or null when nothing matches. The stylesheet
   * named by the dailyMed.stylesheet property is loaded again on every call.
   */
  private String getXmlSectionContents(Document doc, String loincCode) throws PgkbException {
    String contents = null;
    String xpathQuery = "//*[@code='" + loincCode + "']";
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    Element codeNode = null;
    try {
      TransformerFactory transFactory = TransformerFactory.newInstance();
      Transformer transformer = transFactory.newTransformer(new StreamSource(Global.getProperty("dailyMed.stylesheet")));
      XPathExpression expr = xpath.compile(xpathQuery);
      NodeList sectionNodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
      for (int i = 0; i < sectionNodes.getLength(); i++ ) {
        codeNode = (Element)sectionNodes.item(i);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(new DOMSource(codeNode.getParentNode()), result);
        contents = result.getWriter().toString();
      }
      return contents;
    } catch (Exception e) {
      throw new PgkbException("Error reading XML", e);
    }
  }

  /**
   * The result is a set, so a code that appears on several elements in the same code system is
   * stored once.
   */
  private Set<String> getCodes(Document doc, String systemId) throws PgkbException {
    Set<String> fdaCodes = Sets.newHashSet();
  	String xpathQuery = "//*[@codeSystem='" + systemId + "']";
  	XPathFactory factory = XPathFactory.newInstance();
  	XPath xpath = factory.newXPath();
    Element codeNode = null;
    try {
      XPathExpression expr = xpath.compile(xpathQuery);
      NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++ ) {
        codeNode = (Element)nodes.item(i);
        String code = codeNode.getAttribute("code");
        fdaCodes.add(code);
      }
      return fdaCodes;
    } catch (Exception e) {
      throw new PgkbException("Error reading XML", e);
    }
  }

  /**
   * The factory is namespace-aware, drops comments, and has external entities, external DTD
   * loading and entity expansion turned off. It and the builder are created once and then returned
   * on later calls.
   */
  private DocumentBuilder getDocBuilder() throws PgkbException {
    try {
      if (m_documentBuilderFactory == null) {
        m_documentBuilderFactory = DocumentBuilderFactory.newInstance();
        m_documentBuilderFactory.setNamespaceAware(true);
        m_documentBuilderFactory.setIgnoringComments(true);
        // do not resolve external entities or DTDs from label files
        m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        m_documentBuilderFactory.setExpandEntityReferences(false);
      }
      if (m_docBuilder == null) {
        m_docBuilder = m_documentBuilderFactory.newDocumentBuilder();
      }
    } catch (ParserConfigurationException e) {
      throw new PgkbException("Couldn't configure XML parser", e);
    }
    return m_docBuilder;
  }
}
