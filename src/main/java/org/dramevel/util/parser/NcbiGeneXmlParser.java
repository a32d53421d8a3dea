/*
 * Turns NCBI Entrezgene XML into a DbNcbiGeneInfo. The constructor builds one DocumentBuilder and
 * one XPath, and every later parse reuses them. parseNcbiGene parses the string and reads the gene
 * id. If the entry names a replacement GeneID, it downloads that gene's XML through GeneUtils and
 * parses it recursively. Otherwise it fills the fields from fixed absolute XPaths, plus
 * coordinates from the Primary Assembly locus commentary.
 */
package org.dramevel.util.parser;

import edu.umd.cs.findbugs.annotations.Nullable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.IOUtils;
import org.dramevel.api.Strand;
import org.dramevel.dictionary.gene.db.DbNcbiGeneInfo;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.CytogeneticBandUtils;
import org.dramevel.util.GeneUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NcbiGeneXmlParser {
  private DocumentBuilder xmlDocBuilder = null;
  private XPath xPath = null;

  /**
   * These absolute paths are evaluated as STRING, so only the first matching node's text is
   * returned. A missing node yields an empty string, not null.
   */
  private static final String sf_pathNcbiId = "/Entrezgene-Set/Entrezgene/Entrezgene_track-info/Gene-track/Gene-track_geneid/text()";
  private static final String sf_pathTrackStatus = "/Entrezgene-Set/Entrezgene/Entrezgene_track-info/Gene-track/Gene-track_status/@value";
  private static final String sf_pathCytoLocation = "/Entrezgene-Set/Entrezgene/Entrezgene_gene/Gene-ref/Gene-ref_maploc/text()";
  private static final String sf_pathStatus = "/Entrezgene-Set/Entrezgene/Entrezgene_type/@value";
  private static final String sf_pathSymbol = "/Entrezgene-Set/Entrezgene/Entrezgene_gene/Gene-ref/Gene-ref_locus/text()";
  /**
   * Selects a node set rather than text, and getXmlBorders walks it one commentary at a time.
   */
  private static final String sf_pathLocusCommentary = "/Entrezgene-Set/Entrezgene/Entrezgene_locus/Gene-commentary";


  /**
   * Master constructor
   * Sets up the XML document builder and XPath used for parsing, so they are not re-created for every lookup
   * @throws PgkbException
   */
  public NcbiGeneXmlParser() throws PgkbException {
    try {
      DocumentBuilderFactory xmlDocFactory = DocumentBuilderFactory.newInstance();
      xmlDocFactory.setValidating(true);
      xmlDocFactory.setIgnoringElementContentWhitespace(true);
      xmlDocFactory.setIgnoringComments(true);
      // do not resolve external entities from the parsed XML
      xmlDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xmlDocBuilder = xmlDocFactory.newDocumentBuilder();

      XPathFactory xPathFactory = XPathFactory.newInstance();
      xPath = xPathFactory.newXPath();
    } catch (Exception ex) {
      // Any setup failure is wrapped, including a parser that rejects one of the feature names.
      throw new PgkbException("Couldn't initialize NcbiGeneXmlParser", ex);
    }
  }

  /**
   * Parses NCBI gene XML into gene info, following a replacement GeneID if the entry has one.
   * @param xml the NCBI gene XML to parse
   */
  public DbNcbiGeneInfo parseNcbiGene(String xml) throws PgkbException {
    // Blank input returns null instead of throwing. The recursive call for a replacement entry can
    // therefore return null too.
    if (StringUtils.isBlank(xml)) {
      return null;
    }

    DbNcbiGeneInfo geneInfo = new DbNcbiGeneInfo();
    try {
      Document document = xmlDocBuilder.parse(IOUtils.toInputStream(xml));

      //check current status of the id
      String currentId = getXmlCurrentId(document);
      // A blank id or the literal text "false" both count as no identifier.
      if (StringUtils.isBlank(currentId) || currentId.equals("false")) {
        throw new PgkbException("Couldn't find an identifier in the XML data");
      }

      //if this entry has a current comment,
      String replacedId = getXmlReplacedId(document);
      // The result comes wholly from the replacement entry, and the partly built geneInfo here is
      // dropped. Chains are followed until an entry has no replacement.
      if (StringUtils.isNotBlank(replacedId)) {
        //then get the new gene and return, avoiding the rest of this shit.
        String newXml = GeneUtils.downloadNcbiXml(replacedId);
        return parseNcbiGene(newXml);
      }

      // A non-numeric id makes Long.valueOf throw, and the catch below wraps that.
      geneInfo.setGeneId(Long.valueOf(currentId));
      geneInfo.setChromosome(getXmlChromosome(document));
      geneInfo.setNomenclatureStatus(getXmlStatus(document));
      geneInfo.setSymbol(getXmlSymbol(document));
      geneInfo.setTrackStatus(getXmlTrackStatus(document));

      // Null when no Primary Assembly commentary had any coordinate, and then genomic range and
      // strand stay unset.
      String[] borders = getXmlBorders(document);
      if (borders != null) {
        if (StringUtils.isNotBlank(borders[0])) {
          geneInfo.setGenomicFrom(Long.valueOf(borders[0]));
        }
        if (StringUtils.isNotBlank(borders[1])) {
          geneInfo.setGenomicTo(Long.valueOf(borders[1]));
        }
        // Strand is only null-checked, so an empty string from STRING evaluation still reaches
        // Strand.lookupByName.
        if (borders[2] != null) {
          geneInfo.setStrand(Strand.lookupByName(borders[2]));
        }
      }
    }
    catch (Exception ex) {
      // Everything is wrapped, including the PgkbException thrown above and any thrown by the
      // recursive call, so callers may see nested causes.
      throw new PgkbException("Error parsing XML", ex);
    }
    return geneInfo;
  }


  private String getXmlCurrentId(Document document) throws XPathExpressionException {
    return getTextFromPath(document, sf_pathNcbiId);
  }

  private String getXmlStatus(Document document) throws XPathExpressionException {
    return getTextFromPath(document, sf_pathStatus);
  }

  private String getXmlSymbol(Document document) throws XPathExpressionException {
    return getTextFromPath(document, sf_pathSymbol);
  }

  private String getXmlTrackStatus(Document document) throws XPathExpressionException {
    return getTextFromPath(document, sf_pathTrackStatus);
  }

  private String getXmlChromosome(Document document) throws XPathExpressionException {
    String cytoLocation = getTextFromPath(document, sf_pathCytoLocation);

    // The chromosome is derived from the cytogenetic map location text, not read from its own
    // element.
    return CytogeneticBandUtils.parseChromosome(cytoLocation);
  }

  private String getTextFromPath(Document document, String path) throws XPathExpressionException {
    // The expression is compiled again on every call.
    XPathExpression xPathExpression = xPath.compile(path);
    return (String) xPathExpression.evaluate(document, XPathConstants.STRING);
  }

  /**
   * Looks up the document to see if there's a replacement GeneID.
   *
   * @param document
   * @return
   * @throws XPathExpressionException
   */
  private String getXmlReplacedId(Document document) throws XPathExpressionException {
    String currentId = null;
    // Searches the whole document, and only the first matching element is examined.
    NodeList nl = document.getElementsByTagName("Gene-track_current-id");
    if (nl.getLength() > 0) {

      Node node = nl.item(0);

      //ok, now it is painful. Node name will be "Gene-track_current-id"
      for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
        XPathExpression expr = xPath.compile("Dbtag_db[text()=\"GeneID\"]");
        Node geneDbNode = (Node) expr.evaluate(childNode, XPathConstants.NODE);
        if (geneDbNode != null) {
          //then look for the sibling, which will have the id...
          XPathExpression valueExpr = xPath.compile("Dbtag_tag/Object-id/Object-id_id/text()");
          currentId = (String) valueExpr.evaluate(childNode, XPathConstants.STRING);
        }
      }
    }
    // Null when no Gene-track_current-id exists or none of its children is a GeneID tag. An empty
    // string, from a tag without an id, is treated as blank by the caller.
    return currentId;
  }


  /**
   * Hacky way for now to find the borders of the gene
   * @return an array of strings with 3 slots. 0 from, 1 to, 2, strand
   * @throws XPathExpressionException
   */
  @Nullable
  private String[] getXmlBorders(Document document) throws XPathExpressionException {
    String[] borders = null;

    XPathExpression expr = xPath.compile(sf_pathLocusCommentary);
    NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

    // Every commentary is checked, and each qualifying one replaces borders, so the last Primary
    // Assembly match wins.
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      String xpathHeading = "Gene-commentary_heading/text()";
      String xpathLabel = "Gene-commentary_label/text()";
      String xpathPositionFrom = "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval/Seq-interval_from/text()";
      String xpathPositionTo = "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval/Seq-interval_to/text()";
      String xpathPositionStrand = "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval/Seq-interval_strand/Na-strand/@value";
      String heading = (String) xPath.compile(xpathHeading)
          .evaluate(node, XPathConstants.STRING);
      String label = (String) xPath.compile(xpathLabel)
          .evaluate(node, XPathConstants.STRING);
      //always, always, always take the primary assembly reference sequence coordinates.
      if (heading != null && label != null && heading.contains("Primary Assembly") && label.contains("Primary Assembly") ) {
        String from = (String) xPath.compile(xpathPositionFrom)
            .evaluate(node, XPathConstants.STRING);
        String to = (String) xPath.compile(xpathPositionTo)
            .evaluate(node, XPathConstants.STRING);
        String strand = (String) xPath.compile(xpathPositionStrand)
            .evaluate(node, XPathConstants.STRING);
        // The array is created if any one value is non-blank. For example, from "100" with an
        // empty to and strand gives borders {"100", "", ""}. The caller then sets only
        // genomicFrom, and passes the empty strand on.
        if (!StringUtils.isBlank(from) || !StringUtils.isBlank(to) || !StringUtils.isBlank(strand)) {
          borders = new String[3];
          borders[0] = from;
          borders[1] = to;
          borders[2] = strand;
        }
      }

    }


    return borders;
  }
}
