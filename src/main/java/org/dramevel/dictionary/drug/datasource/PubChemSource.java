package org.dramevel.dictionary.drug.datasource;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.DrugSmilesSource;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.PubChemCompound;
import org.dramevel.dictionary.drug.db.PubChemSubstance;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Retrieves PubChem compound and substance information by cid or sid.
 */
public class PubChemSource extends AbstractSource {
  private static final Logger sf_logger = LoggerFactory.getLogger(PubChemSource.class);
  private static final String sf_pugCgiUrl = "http://pubchem.ncbi.nlm.nih.gov/pug/pug.cgi";
  private static final String sf_pubchemComUrl = "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?disopt=DisplayXML&cid=";
  private static final String sf_pubchemSubUrl = "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?disopt=DisplayXML&sid=";
  /**
   * Entries are listed outermost first, and each one nests inside the previous entry.
   */
  private static final List<String> sf_pugReqElementList = new ArrayList<String>() {{
    add("PCT-Data");
    add("PCT-Data_input");
    add("PCT-InputData");
    add("PCT-InputData_download");
    add("PCT-Download");
  }};
  /**
   * Same leading path as the download request, but ending in PCT-Request for status queries.
   */
  private static final List<String> sf_statusReqElementList = new ArrayList<String>() {{
    add("PCT-Data");
    add("PCT-Data_input");
    add("PCT-InputData");
    add("PCT-InputData_request");
    add("PCT-Request");
  }};
  
  // elements used to create a request
  protected static final String sf_elDownloadUids = "PCT-Download_uids";
  protected static final String sf_elDownloadFormat = "PCT-Download_format";
  protected static final String sf_elQuery = "PCT-QueryUids";
  protected static final String sf_elQueryIds = "PCT-QueryUids_ids";
  protected static final String sf_elIdList = "PCT-ID-List";
  protected static final String sf_elIdListDb = "PCT-ID-List_db";
  protected static final String sf_elIdListUids = "PCT-ID-List_uids";
  protected static final String sf_elIdListUidsE = "PCT-ID-List_uids_E";
  protected static final String sf_idListDbCompound = "pccompound";
  protected static final String sf_idListDbSubstance = "pcsubstance";
  // elements to parse a response with the download URLs
  protected static final String sf_elDownloadUrlUrl = "PCT-Download-URL_url";
  protected static final String sf_elWaitingReqid = "PCT-Waiting_reqid";
  // elements used to create a status request
  protected static final String sf_elRequestId = "PCT-Request_reqid";
  protected static final String sf_elRequestType = "PCT-Request_type";
  protected static final String sf_pugRequestStatus = "status";
  // elements to parse info data
  protected static final String sf_elPcInfoData = "PC-InfoData";
  protected static final String sf_elPcUrnLabel = "PC-Urn_label";
  protected static final String sf_elPcUrnName = "PC-Urn_name";
  protected static final String sf_elPcValue = "PC-InfoData_value";
  // elements used to parse compound
  protected static final String sf_cCompoundId = "PC-CompoundType_id_cid";
  // elements used to parse substance
  protected static final String sf_cSubstanceId = "PC-ID_id";
  protected static final String sf_cSubstanceName = "PC-Substance_synonyms_E";
  protected static final String sf_cSubstanceComment = "PC-Substance_comment_E";
  // labels/names used in info data
  protected static final String sf_urnIupac = "IUPAC Name";
  protected static final String sf_urnIupacPreferred = "Preferred";
  protected static final String sf_pcChemFormula = "Molecular Formula";
  protected static final String sf_pcSmiles = "SMILES";
  protected static final String sf_pcSmilesIso = "Isomeric";
  protected static final String sf_pcSmilesCanon = "Canonical";
  protected static final String sf_pcWeightMolecular = "Molecular Weight";
  protected static final String sf_pcWeight = "Weight";
  protected static final String sf_pcMonoIsotopic = "MonoIsotopic";

  public static final String ATC_PREFIX = "ATC code:";
  public static final String TRADE_SUFFIX = "(TN)";
  public static final String DEFAULT_NAME_FLAG = "USAN";

  protected static final Set<String> sf_nameSuffixes = Sets.newHashSet("(TN)", "(USAN)", "(INN)", "(USAN/INN)");
  /**
   * URLs build up across calls and are never removed.
   */
  private List<String> m_urls = Lists.newArrayList();
  private Session m_session;

  
  @Override
  public DataSource getDataSource() {
    return DataSource.PUBCHEM_COMPUND;
  }




  @Override
  public String[] getUrls() {
    // Returns a new array, so callers cannot change the list through it.
    return m_urls.toArray(new String[m_urls.size()]);
  }

  /**
   * Add a URL to the list.
   */
  protected void addUrl(String urlPath) {
    m_urls.add(urlPath);
  }

  /**
   * Retrieve a chemical information by cid.
   *
   * @param compoundId a PubChem cid
   * @return the PubChem compound, or null if no XML could be read
   * @throws org.dramevel.exception.PgkbException if there is a problem creating a connection
   */
  public PubChemCompound retrieveCompound(Integer compoundId) throws PgkbException {
    PubChemCompound compound = null;
    // compoundId must be non-null, since toString is called on it directly.
    String compoundXml = downloadXml(PubChemType.COMPOUND, compoundId.toString());
    if (compoundXml != null) {
      Document doc = parsePubChemData(compoundXml);
      compound = parseCompoundDocument(doc);
    }
    // Closes any session still held, so none stays open between retrievals.
    cleanup();
    return compound;
  }

  public PubChemSubstance retrieveSubstance(Integer substanceId) throws PgkbException {
    PubChemSubstance substance = null;
    String substanceXml = downloadXml(PubChemType.SUBSTANCE, substanceId.toString());
    if (substanceXml != null) {
      Document doc = parsePubChemData(substanceXml);
      substance = parseSubstanceDocument(doc);
    }
    cleanup();
    return substance;
  }

  /**
   * Make the chunk of an XML query for a given PubChem id
   *
   * @param pubchemId the PubChem id to request
   * @param idType    the PubChem database to query, e.g. pccompound or pcsubstance
   * @return the XML request
   * @throws org.dramevel.exception.PgkbException if there is an error with the XML lib
   */
  protected static Document makeXmlPugRequest(Integer pubchemId, String idType) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Making request for: " + pubchemId + ":" + idType);
    }
    try {
      DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      // PCT-Data_input+PCT-InputData_download+PCT-Download
      Element downloadEl = makeRequestTemplate(doc);

      // PCT-QueryUids
      Element duids = doc.createElement(sf_elDownloadUids);
      downloadEl.appendChild(duids);
      Element query = doc.createElement(sf_elQuery);
      duids.appendChild(query);
      Element queryIds = doc.createElement(sf_elQueryIds);
      query.appendChild(queryIds);
      Element idList = doc.createElement(sf_elIdList);
      queryIds.appendChild(idList);
      Element idListDb = doc.createElement(sf_elIdListDb);
      idListDb.setTextContent(idType);
      idList.appendChild(idListDb);
      Element idListUids = doc.createElement(sf_elIdListUids);
      idList.appendChild(idListUids);
      Element idListUidE = doc.createElement(sf_elIdListUidsE);
      idListUidE.setTextContent(pubchemId.toString());
      idListUids.appendChild(idListUidE);
      Element downloadFormat = doc.createElement(sf_elDownloadFormat);
      downloadFormat.setAttribute("value", "xml");
      downloadEl.appendChild(downloadFormat);
      return doc;
    } catch (Exception ex) {
      throw new PgkbException("Error creating XML request", ex);
    }
  }

  /**
   * Returns the status request serialized as indented XML text.
   */
  protected static String makeStatusRequest(String reqid) throws PgkbException {
    return transformToString(makeXmlStatusRequest(reqid));
  }

  /**
   * Generate a status request XML document
   *
   * @param reqid the PUG request id to check
   * @return the status request document
   * @throws PgkbException if there is an error with the XML lib
   */
  protected static Document makeXmlStatusRequest(String reqid) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Making status request for: " + reqid);
    }
    try {
      DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      // PCT-Data_input+PCT-InputData_request+PCT-Request
      Element requestEl = makeStatusTemplate(doc);
      Element reqId = doc.createElement(sf_elRequestId);
      reqId.setTextContent(reqid);
      requestEl.appendChild(reqId);
      Element reqType = doc.createElement(sf_elRequestType);
      reqType.setAttribute("value", "status");
      requestEl.appendChild(reqType);
      return doc;
    } catch (Exception ex) {
      throw new PgkbException("Error creating XML request", ex);
    }
  }

  /**
   * Helper method to create an XML document template out a list of tags, for example to create a
   * PubChem XML query document.  Each string in the list becomes an element nested inside the one
   * before it.  The last element is returned so that more children can be added.  For example, a call
   * with the entries [foo, bar, baz] will return a document:
   * {@code <foo><bar><baz></baz></bar></foo> }
   *
   * @param doc         XML document to make template in
   * @param elementList list of entries; an empty list yields null
   * @return the last node of the document.
   */
  private static Element makeXmlTemplate(Document doc, List<String> elementList) {
    // The first tag becomes the document root. A DOM document accepts only one root, so a template
    // can be built only once per document.
    Element root = null;
    Element last = null;
    for (String elementTag : elementList) {
      Element element = doc.createElement(elementTag);
      if (root == null) {
        root = element;
        doc.appendChild(root);
      }
      if (last != null) {
        last.appendChild(element);
      }
      last = element;
    }
    // This is the innermost element, where callers attach further children. An empty list returns
    // null.
    return last;
  }

  /**
   * Helper to setup the down load template for a XML document
   *
   * @param doc the document to fill
   * @return the PCT-Download element
   */
  protected static Element makeRequestTemplate(Document doc) {
    return makeXmlTemplate(doc, sf_pugReqElementList);
  }

  /**
   * Helper to setup the status template for a XML document
   *
   * @param doc the document to fill
   * @return the PCT-Request
   */
  protected static Element makeStatusTemplate(Document doc) {
    return makeXmlTemplate(doc, sf_statusReqElementList);
  }

  /**
   * Convert an XML document to a string
   *
   * @param doc the document to convert
   * @return the indented XML text
   * @throws PgkbException if the transformation fails
   */
  protected static String transformToString(Document doc) throws PgkbException {
    try {
      TransformerFactory transfac = TransformerFactory.newInstance();
      Transformer trans = transfac.newTransformer();
      trans.setOutputProperty(OutputKeys.INDENT, "yes");

      // create string from xml tree
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      DOMSource source = new DOMSource(doc);
      trans.transform(source, result);
      return sw.toString();
    } catch (Exception ex) {
      throw new PgkbException("Error transforming XML", ex);
    }
  }

  /**
   * Post a CGI request to the PUG interface.  Returns the response
   *
   * @param request the request XML
   * @return the response text, with line breaks removed
   * @throws PgkbException if the request fails
   */
  protected static String postCgiRequest(String request) throws PgkbException {
    OutputStreamWriter wr = null;
    BufferedReader br = null;
    try {
      URL url = new URL(sf_pugCgiUrl);
      // Send data
      URLConnection conn = url.openConnection();
      conn.setDoOutput(true);
      // The request is written and flushed before the response is read. With doOutput set, the
      // connection sends it as a POST body.
      wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(request);
      wr.flush();

      // read response
      br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      StringBuilder sbResponse = new StringBuilder();
      String line;
      // readLine drops line terminators, so the lines are joined with no separator between them.
      while ((line = br.readLine()) != null) {
        sbResponse.append(line);
      }
      String response = sbResponse.toString();
      wr.close();
      br.close();
      return response;
    } catch (Exception ex) {
      throw new PgkbException("Error retrieving URL", ex);
    } finally {
      IOUtils.closeQuietly(wr);
      IOUtils.closeQuietly(br);
    }
  }

  /**
   * Parse a response from PubChem
   *
   * @param response xml file as a String
   * @return a XML document
   * @throws PgkbException if there is an exception
   */
  protected static Document parsePubChemResponse(String response) throws PgkbException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // no external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db;
      db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(response));
      return db.parse(is);
    } catch (Exception ex) {
      throw new PgkbException("Error parsing response", ex);
    }
  }

  /**
   * Handle the download response from PubChem.  This is the roundabout way to tell the system to get
   * the files in the response.
   *
   * @param response the PUG response XML
   * @throws org.dramevel.exception.PgkbException if there is a problem handling the XML parsing
   */
  protected void addFileForDownload(String response) throws PgkbException {
    try {
      Document doc = parsePubChemResponse(response);
      // We got a PCT-Waiting, so keep waiting until everything arrives
      int attempts = 0;
      NodeList list;
      // Polls while the reply still carries a PCT-Waiting request id. Attempts 0 through 3 pass
      // the check, so there are at most four status requests, each after a 5 second sleep, for
      // about 20 seconds of waiting in total. If the reply is still waiting after that, or the
      // thread was interrupted, the loop exits and the URL lookup below finds nothing.
      while ((list = doc.getElementsByTagName(sf_elWaitingReqid)).getLength() > 0 && attempts <= 3 &&
          !Thread.currentThread().isInterrupted()) {
        attempts++;
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Waiting on PUG response, attempt " + attempts);
        }
        sleepSeconds(5);
        String requestId = list.item(0).getTextContent();
        String statusResponse = postCgiRequest(makeStatusRequest(requestId));
        doc = parsePubChemResponse(statusResponse);
      }
      list = doc.getElementsByTagName(sf_elDownloadUrlUrl);
      // Exactly one download URL is accepted. Zero or several both fall through to the warning,
      // and no URL is added.
      if (list.getLength() == 1) {
        Node nodeUrl = list.item(0);
        String url = nodeUrl.getTextContent().trim();
        addUrl(url);
        sf_logger.debug("File to download: " + url);
      } else {
        sf_logger.warn("Could not find PUG file to download");
        // This logs the response passed into the method, not the last status reply parsed in the
        // loop.
        sf_logger.warn("Response from PUG:\n" + response);
      }
    } catch (Exception ex) {
      throw new PgkbException("Error retreiving response URL", ex);
    }
  }

  /**
   * Parse a query.
   *
   * @param file path to the file
   * @return parsed file
   * @throws org.dramevel.exception.PgkbException if there is an exception parsing
   */
  protected Document parsePubChemData(File file) throws PgkbException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // no external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db;
      db = dbf.newDocumentBuilder();

      Document doc;
      // Gzip is chosen only from the ".gz" file name suffix, not from the content.
      if (file.toString().endsWith(".gz")) {
        doc = db.parse(new GZIPInputStream(new FileInputStream(file)));
      } else {
        doc = db.parse(new FileInputStream(file));
      }
      return doc;
    } catch (Exception ex) {
      throw new PgkbException("Error parsing response", ex);
    }
  }

  /**
   * Parse a query.
   *
   * @param xmlString input string
   * @return parsed file
   * @throws org.dramevel.exception.PgkbException if there is an exception parsing
   */
  protected Document parsePubChemData(String xmlString) throws PgkbException {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // no external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db;
      db = dbf.newDocumentBuilder();

      // The parser reads UTF-8 bytes rather than characters, so it decodes using the encoding it
      // detects from the bytes.
      return db.parse(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
    } catch (Exception ex) {
      throw new PgkbException("Error parsing response", ex);
    }
  }

  /**
   * Parse the document for drug information
   *
   * @param doc XML document
   * @return the drug information found
   */
  protected PubChemCompound parseCompoundDocument(Document doc) {
    PubChemCompound compound = new PubChemCompound();
    Integer compoundId = null;
    NodeList list = doc.getElementsByTagName(sf_cCompoundId);
    if (list.getLength() > 0) {
      Node node = list.item(0);
      // Non-numeric text throws NumberFormatException, which is not caught here.
      compoundId = Integer.parseInt(node.getTextContent());
      compound.setId(compoundId);
    }

    // The name comes from the database, not from the XML document.
    if (compoundId != null) {
      String name = lookupCompoundName(compoundId);
      compound.setName(name);
    }

    list = doc.getElementsByTagName(sf_elPcInfoData);
    if (list.getLength() > 0) {
      for (int i = 0; i < list.getLength(); i++) {
        Node pcInfoDataNode = list.item(i);

        // Each PC-InfoData block is expected to contain a label and a value element. Only the name
        // element is treated as optional.
        Element pcUrnLabel = getFirstChildOfType((Element) pcInfoDataNode, sf_elPcUrnLabel);
        String urnLabel = pcUrnLabel.getTextContent();

        Node pcUrnName = getFirstChildOfType((Element) pcInfoDataNode, sf_elPcUrnName);
        String urnName = null;
        if (pcUrnName != null) {
          urnName = pcUrnName.getTextContent();
        }

        Node pcInfoDataValue = getFirstChildOfType((Element) pcInfoDataNode, sf_elPcValue);
        String infoData = pcInfoDataValue.getTextContent().trim();

        if (sf_urnIupac.equals(urnLabel) && sf_urnIupacPreferred.equals(urnName)) {
          compound.setIupacName(infoData);
        } else if (sf_pcChemFormula.equals(urnLabel)) {
          compound.setChemicalFormula(infoData);
        } else if (sf_pcSmiles.equals(urnLabel) && sf_pcSmilesCanon.equals(urnName) && compound.getSmiles() ==
            null) {
          compound.setSmiles(infoData);
          compound.setSmilesSource(DrugSmilesSource.PCCANON);
        } else if (sf_pcSmiles.equals(urnLabel) && sf_pcSmilesIso.equals(urnName)) {
          compound.setSmiles(infoData);
          compound.setSmilesSource(DrugSmilesSource.PCISO);
        } else if (sf_pcWeightMolecular.equals(urnLabel)) {
          compound.setWeightMolecular(infoData);
        } else if (sf_pcWeight.equals(urnLabel) && sf_pcMonoIsotopic.equals(urnName)) {
          compound.setWeightMonoIsotopic(infoData);
        }
      }
    } else {
      sf_logger.warn("No drug info found for: " + compound);
    }
    return compound;
  }

  /**
   * Parse the document for substance information.
   *
   * @param doc XML document
   * @return the drug information found
   */
  protected PubChemSubstance parseSubstanceDocument(Document doc) {
    PubChemSubstance substance = new PubChemSubstance();

    List<String> meshNames = null;
    NodeList list = doc.getElementsByTagName(sf_cSubstanceId);
    if (list.getLength() > 0) {
      Node node = list.item(0);
      // The substance id also drives the MeSH lookup, so without an id element no MeSH names are
      // merged.
      Integer substanceId = Integer.parseInt(node.getTextContent());
      substance.setId(substanceId);
      meshNames = lookupSubstanceNames(substanceId);
    }

    // synonym nodes; the one flagged USAN becomes the name
    list = doc.getElementsByTagName(sf_cSubstanceName);
    if (list.getLength() > 0) {
      for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);
        String name = StringUtils.trim(node.getTextContent());
        // Any synonym containing the USAN flag becomes the name, so a later flagged synonym
        // replaces an earlier one. Flagged entries are not added as synonyms. For example, "FOO
        // (USAN)" becomes the name "foo".
        if (name.contains(DEFAULT_NAME_FLAG)) {
          substance.setName(stripDrugName(name));
        } else {
          substance.addSynonym(name);
        }
      }
    }

    // comment nodes holding ATC codes
    list = doc.getElementsByTagName(sf_cSubstanceComment);
    if (list.getLength() > 0) {
      for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);
        String nodeText = StringUtils.strip(node.getTextContent());
        if (nodeText.startsWith(ATC_PREFIX)) {
          // Every occurrence of the prefix is removed, and nothing is trimmed afterwards. Any
          // space after the prefix stays in the stored code.
          String atcCode = StringUtils.replace(nodeText, ATC_PREFIX, "");
          substance.getAtcCodes().add(atcCode);
        }
      }
    }

    // merge in mesh names
    if (meshNames != null && meshNames.size() > 0) {
      // Without a USAN name, the first MeSH term becomes the name and is skipped as a synonym. The
      // remaining terms are added unless they equal the name when case is ignored.
      int startIdx = 0;
      if (substance.getName() == null) {
        // name may not exist, so make it
        substance.setName(meshNames.get(0));
        startIdx = 1;
      }
      for (int j = startIdx; j < meshNames.size(); j++) {
        String meshName = StringUtils.trim(meshNames.get(j));
        if (!StringUtils.equalsIgnoreCase(meshName, substance.getName())) {
          substance.addSynonym(meshName);
        }
      }
    }
    return substance;
  }

  /**
   * Query database tables for the name of the CID.
   *
   * @param compoundId cid
   * @return a name
   */
  @SuppressWarnings("unchecked")
  protected String lookupCompoundName(Integer compoundId) {
    prepareSession();
    // The id is bound as a string here but as an Integer in the compound query below. Ordering by
    // meshId makes the first row the term with the lowest meshId.
    List<String> results = getSession().createQuery("select m.meshTerm from PubChemCompoundMesh m where m.compoundId=? order by m.meshId")
        .setParameter(0, compoundId.toString())
        .list();
    String mainName;

    if (results.size() > 0) {
      // try a MeSH term
      mainName = results.get(0).trim().toLowerCase();
    } else {
      // then try the stored compound name
      List<String> resultsAN = getSession().createQuery("select c.name from PubChemCompound c where c.id=?")
          .setParameter(0, compoundId)
          .list();
      if (resultsAN.size() > 0) {
        mainName = resultsAN.get(0).trim().toLowerCase();
      } else {
        // fall back to the CID
        sf_logger.warn("Couldn't find name for CID:" + compoundId + ", using CID as name");
        // For cid 123 this gives "PubChem Compound 123".
        mainName = "PubChem Compound " + compoundId;
      }
    }

    // Closes the session opened by prepareSession, so every lookup opens a fresh one.
    cleanup();
    return mainName;
  }

  /**
   * Query database table for MeSH terms of the SID.
   *
   * @param substanceId sid
   * @return a list of names
   */
  @SuppressWarnings("unchecked")
  protected List<String> lookupSubstanceNames(Integer substanceId) {
    List<String> meshName = Lists.newArrayList();
    prepareSession();
    List<String> results = getSession().createQuery("select m.meshTerm from PubChemSubstanceMesh m where m.substanceId=? order by m.meshId")
        .setParameter(0, substanceId.toString())
        .list();

    if (results.size() > 0) {
      for (String rez : results) {
        meshName.add(rez);
      }
    }
    cleanup();
    return meshName;
  }

  /**
   * Start session if none is active already.
   */
  private void prepareSession() {
    // Reuses a session that is already open instead of opening a second one.
    if (getSession() == null) {
      setSession(HibernateUtils.getDictionarySession());
    }
  }

  /**
   * Cleanup session so it doesn't stay open.
   */
  private void cleanup() {
    if (getSession() != null) {
      HibernateUtils.close(getSession());
      setSession(null);
    }
  }

  /**
   * Get the Hibernate core session.
   */
  private Session getSession() {
    return m_session;
  }

  /**
   * Set a Hibernate core session
   */
  private void setSession(Session session) {
    m_session = session;
  }

  /**
   * Given a parent element, return the first descendant with that tag name
   *
   * @param element   the parent element
   * @param childName the named child
   * @return the first matching element, or null if none is found
   */
  private Element getFirstChildOfType(Element element, String childName) {
    Element firstChild = null;
    // This searches all descendants, not only direct children, so a deeper match can be returned.
    NodeList list = element.getElementsByTagName(childName);
    if (list.getLength() > 0) {
      firstChild = (Element) list.item(0);
    }
    return firstChild;
  }

  /**
   * Helper sleep
   *
   * @param seconds how many seconds, as a minimum, to sleep
   */
  private void sleepSeconds(int seconds) {
    try {
      // sleep is static and always pauses the calling thread. For example, 5 seconds becomes 5000
      // ms.
      Thread.currentThread().sleep(seconds * 1000);
    } catch (InterruptedException ex) {
      // The interruption is logged and the interrupt status is restored for the caller.
      sf_logger.error("Interrupted sleep", ex);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Read the XML file for the cid.
   *
   * @param cid cid
   * @return a XML file
   * @throws org.dramevel.exception.PgkbException if there is an issue with the network I/O
   */
  public static String downloadXml(PubChemType type, String cid) throws PgkbException {
    // This stays null only if no text was read. An IOException is rethrown instead of returning
    // null.
    String xml = null;
    InputStream ncbiIn = null;
    try {
      URL ncbiUrl;
      if (type == PubChemType.COMPOUND) {
        ncbiUrl = new URL(sf_pubchemComUrl + cid);
      } else {
        ncbiUrl = new URL(sf_pubchemSubUrl + cid);
      }
      URLConnection ncbiConn = ncbiUrl.openConnection();
      ncbiIn = ncbiConn.getInputStream();
      StringWriter copyWriter = new StringWriter();
      IOUtils.copy(ncbiIn, copyWriter, "UTF-8");

      xml = copyWriter.toString();
      // additional cleanup, some text contains \" internally, this must be fixed
      xml = xml.replaceAll("\\\\\"", "\"");
    } catch (IOException ex) {
      throw new PgkbException("Error doing network I/O for PubChem reqeust", ex);
    } finally {
      // The stream may still be null if the connection failed before it opened.
      IOUtils.closeQuietly(ncbiIn);
    }
    return xml;
  }

  /**
   * Strip name suffixes and normalized the case.
   *
   * @param name the drug name
   * @return the stripped name
   */
  public static String stripDrugName(String name) {

    // Checked before the suffixes are stripped, because the loop below removes the trade marker
    // itself.
    boolean isTrade = name.contains(PubChemSource.TRADE_SUFFIX);

    // Set iteration order is unspecified, but the result does not depend on it. "(USAN)" and
    // "(INN)" do not occur inside "(USAN/INN)", so each suffix removes only its own text.
    for (String suffix : sf_nameSuffixes) {
      name = StringUtils.replace(name, suffix, "");
    }

    // make all names lower case, except trade names which are mixed case
    if (!isTrade) {
      name = StringUtils.lowerCase(name);
    } else {
      // Every word gets an upper-case first letter and lower-case remaining letters, so "FOO BAR
      // (TN)" gives "Foo Bar".
      name = WordUtils.capitalizeFully(name);
    }

    return StringUtils.strip(name);
  }

  //*****************************************************************************
  // Nested Types
  //*****************************************************************************

  private enum PubChemType {
    COMPOUND,
    SUBSTANCE
  }
}
