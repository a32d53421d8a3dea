package org.pathvisio.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for PathVisio's {@code org.pathvisio.model.Pathway} (PathVisio is not served by any
 * registry): a small reader of GPML, the XML format of pathway diagrams. It keeps what the
 * project's GPML to BioPAX converter needs: the pathway's name, organism, attributes, comments and
 * literature references, its data nodes, interactions, groups and shapes with their positions,
 * and the publications listed in the GPML's BioPAX section.
 */
public class Pathway {

  /** Kinds of diagram element read from GPML. */
  public enum ElementType {
    DATANODE, INTERACTION, GROUP, SHAPE
  }

  private static final String sf_rdfNamespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

  private String m_name;
  private String m_organism;
  private final PathwayElement m_info = new PathwayElement(null);
  private final List<PathwayElement> m_elements = new ArrayList<PathwayElement>();
  private final Map<String, Publication> m_publications = new HashMap<String, Publication>();

  /**
   * Creates an empty pathway.
   */
  public Pathway() {
  }

  /**
   * Reads a GPML file into this pathway.
   *
   * @param file GPML file
   * @param validate true to reject a document whose root is not a GPML Pathway element
   * @throws IOException if the file can't be read or parsed, or fails validation
   */
  public void readFromXml(File file, boolean validate) throws IOException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      root = builder.parse(file).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Can't parse GPML file " + file, ex);
    }
    if (validate && (!"Pathway".equals(root.getLocalName()) || root.getNamespaceURI() == null ||
        !root.getNamespaceURI().contains("GPML"))) {
      throw new IOException("Not a GPML pathway: " + file);
    }
    m_name = attribute(root, "Name");
    m_organism = attribute(root, "Organism");
    readCommon(root, m_info);

    for (Element child : children(root, null)) {
      String tag = child.getLocalName();
      if ("DataNode".equals(tag)) {
        PathwayElement elem = readElement(child, ElementType.DATANODE);
        elem.m_type = attribute(child, "Type");
        Element xref = firstChild(child, "Xref");
        if (xref != null) {
          elem.m_xrefDb = attribute(xref, "Database");
          elem.m_xrefId = attribute(xref, "ID");
        }
        m_elements.add(elem);
      } else if ("Interaction".equals(tag)) {
        m_elements.add(readInteraction(child));
      } else if ("Group".equals(tag)) {
        PathwayElement elem = readElement(child, ElementType.GROUP);
        elem.m_groupId = attribute(child, "GroupId");
        elem.m_type = attribute(child, "Style");
        m_elements.add(elem);
      } else if ("Shape".equals(tag)) {
        PathwayElement elem = readElement(child, ElementType.SHAPE);
        elem.m_type = attribute(child, "Type");
        Element graphics = firstChild(child, "Graphics");
        if (elem.m_type == null && graphics != null) {
          elem.m_type = attribute(graphics, "ShapeType");
        }
        m_elements.add(elem);
      } else if ("Biopax".equals(tag)) {
        readPublications(child);
      }
    }
  }

  private PathwayElement readElement(Element node, ElementType type) {
    PathwayElement elem = new PathwayElement(type);
    elem.m_graphId = attribute(node, "GraphId");
    elem.m_groupRef = attribute(node, "GroupRef");
    elem.m_textLabel = attribute(node, "TextLabel");
    readCommon(node, elem);
    Element graphics = firstChild(node, "Graphics");
    if (graphics != null) {
      elem.m_centerX = number(graphics, "CenterX");
      elem.m_centerY = number(graphics, "CenterY");
      elem.m_width = number(graphics, "Width");
      elem.m_height = number(graphics, "Height");
    }
    return elem;
  }

  private PathwayElement readInteraction(Element node) {
    PathwayElement elem = readElement(node, ElementType.INTERACTION);
    Element xref = firstChild(node, "Xref");
    if (xref != null) {
      elem.m_xrefDb = attribute(xref, "Database");
      elem.m_xrefId = attribute(xref, "ID");
    }
    Element graphics = firstChild(node, "Graphics");
    if (graphics != null) {
      List<Element> points = children(graphics, "Point");
      if (!points.isEmpty()) {
        Element start = points.get(0);
        Element end = points.get(points.size() - 1);
        elem.m_startRef = attribute(start, "GraphRef");
        elem.m_startArrow = arrowHead(start);
        elem.m_endRef = attribute(end, "GraphRef");
        elem.m_endArrow = arrowHead(end);
      }
      for (Element anchor : children(graphics, "Anchor")) {
        String anchorId = attribute(anchor, "GraphId");
        if (anchorId != null) {
          elem.m_anchorIds.add(anchorId);
        }
      }
    }
    return elem;
  }

  private static String arrowHead(Element point) {
    String head = attribute(point, "ArrowHead");
    if (head == null) {
      head = attribute(point, "Head");
    }
    return "Line".equals(head) ? null : head;
  }

  private void readCommon(Element node, PathwayElement elem) {
    for (Element child : children(node, null)) {
      String tag = child.getLocalName();
      if ("Attribute".equals(tag)) {
        elem.m_attributes.put(attribute(child, "Key"), attribute(child, "Value"));
      } else if ("Comment".equals(tag)) {
        elem.m_comments.add(child.getTextContent().trim());
      } else if ("BiopaxRef".equals(tag)) {
        elem.m_biopaxRefs.add(child.getTextContent().trim());
      }
    }
  }

  private void readPublications(Element biopax) {
    NodeList nodes = biopax.getElementsByTagNameNS("*", "PublicationXref");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element pubNode = (Element)nodes.item(i);
      String refId = pubNode.getAttributeNS(sf_rdfNamespace, "id");
      if (refId.isEmpty()) {
        refId = pubNode.getAttributeNS(sf_rdfNamespace, "ID");
      }
      Publication pub = new Publication();
      for (Element child : children(pubNode, null)) {
        String tag = child.getLocalName().toUpperCase();
        if ("ID".equals(tag)) {
          pub.m_id = child.getTextContent().trim();
        } else if ("DB".equals(tag)) {
          pub.m_db = child.getTextContent().trim();
        } else if ("TITLE".equals(tag)) {
          pub.m_title = child.getTextContent().trim();
        }
      }
      m_publications.put(refId, pub);
    }
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<Element>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
        result.add((Element)child);
      }
    }
    return result;
  }

  private static Element firstChild(Element parent, String localName) {
    List<Element> found = children(parent, localName);
    return found.isEmpty() ? null : found.get(0);
  }

  private static String attribute(Element node, String name) {
    String value = node.getAttribute(name);
    return value.isEmpty() ? null : value;
  }

  private static double number(Element node, String name) {
    String value = attribute(node, name);
    return value == null ? 0 : Double.parseDouble(value);
  }

  /**
   * Gets the pathway's name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Gets the organism the pathway is drawn for, for example "Homo sapiens".
   */
  public String getOrganism() {
    return m_organism;
  }

  /**
   * Gets the pathway's own attributes, comments and literature references.
   */
  public PathwayElement getInfo() {
    return m_info;
  }

  /**
   * Gets the data nodes, interactions, groups and shapes in document order.
   */
  public List<PathwayElement> getElements() {
    return Collections.unmodifiableList(m_elements);
  }

  /**
   * Gets a publication of the GPML's BioPAX section by the id that BiopaxRef elements use.
   *
   * @param refId reference id
   * @return the publication, or null if there is none with that id
   */
  public Publication getPublication(String refId) {
    return m_publications.get(refId);
  }

  /**
   * One element of a GPML diagram. Only the properties its kind has in GPML are set.
   */
  public static class PathwayElement {
    private final ElementType m_elementType;
    private String m_graphId;
    private String m_groupId;
    private String m_groupRef;
    private String m_textLabel;
    private String m_type;
    private String m_xrefDb;
    private String m_xrefId;
    private double m_centerX;
    private double m_centerY;
    private double m_width;
    private double m_height;
    private String m_startRef;
    private String m_endRef;
    private String m_startArrow;
    private String m_endArrow;
    private final List<String> m_anchorIds = new ArrayList<String>();
    private final Map<String, String> m_attributes = new LinkedHashMap<String, String>();
    private final List<String> m_comments = new ArrayList<String>();
    private final List<String> m_biopaxRefs = new ArrayList<String>();

    PathwayElement(ElementType elementType) {
      m_elementType = elementType;
    }

    /** Gets the kind of element; null for the pathway's own information. */
    public ElementType getElementType() {
      return m_elementType;
    }

    /** Gets the id that lines and anchors refer to. */
    public String getGraphId() {
      return m_graphId;
    }

    /** Gets a group's own id, the one its members name in their GroupRef. */
    public String getGroupId() {
      return m_groupId;
    }

    /** Gets the id of the group this element belongs to. */
    public String getGroupRef() {
      return m_groupRef;
    }

    /** Gets the label shown on the element. */
    public String getTextLabel() {
      return m_textLabel;
    }

    /** Gets a data node's type, a group's style or a shape's type. */
    public String getType() {
      return m_type;
    }

    /** Gets the database of the element's cross reference. */
    public String getXrefDb() {
      return m_xrefDb;
    }

    /** Gets the id of the element's cross reference. */
    public String getXrefId() {
      return m_xrefId;
    }

    /** Gets the x coordinate of the element's center. */
    public double getCenterX() {
      return m_centerX;
    }

    /** Gets the y coordinate of the element's center. */
    public double getCenterY() {
      return m_centerY;
    }

    /** Gets the element's width. */
    public double getWidth() {
      return m_width;
    }

    /** Gets the element's height. */
    public double getHeight() {
      return m_height;
    }

    /** Gets the graph id an interaction starts at. */
    public String getStartRef() {
      return m_startRef;
    }

    /** Gets the graph id an interaction ends at. */
    public String getEndRef() {
      return m_endRef;
    }

    /** Gets the arrow head at the start of an interaction, or null for a plain line end. */
    public String getStartArrow() {
      return m_startArrow;
    }

    /** Gets the arrow head at the end of an interaction, or null for a plain line end. */
    public String getEndArrow() {
      return m_endArrow;
    }

    /** Gets the graph ids of the anchors on an interaction, where other lines may end. */
    public List<String> getAnchorIds() {
      return m_anchorIds;
    }

    /** Gets the element's attributes by key. */
    public Map<String, String> getAttributes() {
      return m_attributes;
    }

    /** Gets the element's comments. */
    public List<String> getComments() {
      return m_comments;
    }

    /** Gets the ids of the publications the element cites. */
    public List<String> getBiopaxRefs() {
      return m_biopaxRefs;
    }
  }

  /**
   * A publication from the GPML's BioPAX section.
   */
  public static class Publication {
    private String m_db;
    private String m_id;
    private String m_title;

    /** Gets the publication database, for example "PubMed". */
    public String getDb() {
      return m_db;
    }

    /** Gets the publication's id in its database. */
    public String getId() {
      return m_id;
    }

    /** Gets the publication's title. */
    public String getTitle() {
      return m_title;
    }
  }
}
