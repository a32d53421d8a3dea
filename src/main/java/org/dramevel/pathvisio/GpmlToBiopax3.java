package org.dramevel.pathvisio;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.BioPAXElement;
import org.biopax.paxtools.model.BioPAXLevel;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level3.BioSource;
import org.biopax.paxtools.model.level3.BiochemicalReaction;
import org.biopax.paxtools.model.level3.Catalysis;
import org.biopax.paxtools.model.level3.CellularLocationVocabulary;
import org.biopax.paxtools.model.level3.Complex;
import org.biopax.paxtools.model.level3.ComplexAssembly;
import org.biopax.paxtools.model.level3.Control;
import org.biopax.paxtools.model.level3.ControlType;
import org.biopax.paxtools.model.level3.Controller;
import org.biopax.paxtools.model.level3.Conversion;
import org.biopax.paxtools.model.level3.ConversionDirectionType;
import org.biopax.paxtools.model.level3.Dna;
import org.biopax.paxtools.model.level3.Entity;
import org.biopax.paxtools.model.level3.Interaction;
import org.biopax.paxtools.model.level3.Modulation;
import org.biopax.paxtools.model.level3.Pathway;
import org.biopax.paxtools.model.level3.PhysicalEntity;
import org.biopax.paxtools.model.level3.Process;
import org.biopax.paxtools.model.level3.Protein;
import org.biopax.paxtools.model.level3.Provenance;
import org.biopax.paxtools.model.level3.PublicationXref;
import org.biopax.paxtools.model.level3.Rna;
import org.biopax.paxtools.model.level3.SmallMolecule;
import org.biopax.paxtools.model.level3.TemplateReaction;
import org.biopax.paxtools.model.level3.TemplateReactionRegulation;
import org.biopax.paxtools.model.level3.Transport;
import org.biopax.paxtools.model.level3.UnificationXref;
import org.dramevel.util.PathwayUtils;
import org.dramevel.xml.biopax.BiopaxBase;
import org.dramevel.xml.biopax.BiopaxImporter;
import org.dramevel.xml.biopax.level3.PgkbType;
import org.pathvisio.model.Pathway.ElementType;
import org.pathvisio.model.Pathway.PathwayElement;
import org.pathvisio.model.Pathway.Publication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a GPML pathway diagram into a BioPAX level 3 model that the DrameVel level 3 importer
 * reads back:
 * <ul>
 * <li>The pathway gets DrameVel as data source. Its RDF id is {@code pgkb.pwy.<accession id>} when
 * the GPML names its DrameVel pathway in the pathway attribute {@code pgkb.pathwayId} (a
 * resubmission), else one the importer takes as a new pathway.</li>
 * <li>Data nodes become proteins, RNA, DNA, small molecules or plain physical entities, by their
 * {@code pgkb.type} attribute and their GPML type. Their cross reference keeps its id, its
 * database is given the importer's name (for example "Entrez Gene" becomes "EntrezGene") and it
 * carries the {@code pgkb.type} comment. Complex groups become complexes.</li>
 * <li>Each element's {@code pgkb.*} attributes become {@code key==value} comments, and its
 * literature references become PubMed publication xrefs.</li>
 * <li>Each physical entity is located in the innermost compartment shape (cell, nucleus,
 * mitochondria, endoplasmic reticulum, vesicle) around its center. Outside every compartment of a
 * diagram that draws cells it is extracellular.</li>
 * <li>A line between two entities becomes a biochemical reaction (or the BioPAX class named by its
 * {@code pgkb.biopaxInteractionType} attribute) from the start to the end of the line, directed
 * by its arrow heads. A line that ends on another line's anchor controls that line's process: a
 * catalysis, or an inhibiting or activating control for inhibition or stimulation arrows.</li>
 * <li>Pathway data nodes become nested pathways, named "Component Pathway" when they carry a
 * DrameVel xref and "Black Box" otherwise, the names the importer recognises.</li>
 * </ul>
 */
public class GpmlToBiopax3 extends BiopaxBase {
  private static final Logger sf_logger = LoggerFactory.getLogger(GpmlToBiopax3.class);

  /** The pathway attribute holding the accession id of the DrameVel pathway the GPML updates. */
  public static final String PGKB_PATHWAY_ID = "pgkb.pathwayId";

  private static final String sf_pathwayPrefix = "pgkb.pwy.";
  private static final String sf_extracellular = "extracellular region";
  /** GPML database names mapped to the names the importer matches. */
  private static final Map<String, String> sf_dbNames = Maps.newHashMap();
  /** Compartment names (upper case) mapped to their GO cellular component term. */
  private static final Map<String, String> sf_compartments = Maps.newHashMap();

  static {
    sf_dbNames.put("entrez gene", BiopaxImporter.ENTREZ_GENE_DB_NAME);
    sf_dbNames.put("entrezgene", BiopaxImporter.ENTREZ_GENE_DB_NAME);
    sf_dbNames.put("uniprot", BiopaxImporter.SWISS_PROT_DB_NAME);
    sf_dbNames.put("uniprot-trembl", BiopaxImporter.SWISS_PROT_DB_NAME);
    sf_dbNames.put("uniprot-swissprot", BiopaxImporter.SWISS_PROT_DB_NAME);
    sf_dbNames.put("swissprot", BiopaxImporter.SWISS_PROT_DB_NAME);
    sf_dbNames.put("chebi", BiopaxImporter.CHEBI_DB_NAME);
    sf_dbNames.put("kegg compound", BiopaxImporter.KEGG_DB_NAME);
    sf_dbNames.put("kegg drug", BiopaxImporter.KEGG_DB_NAME);
    sf_dbNames.put("kegg", BiopaxImporter.KEGG_DB_NAME);
    sf_dbNames.put("pubchem", BiopaxImporter.PUBCHEM_DB_NAME);
    sf_dbNames.put("pubchem-compound", BiopaxImporter.PUBCHEM_DB_NAME);
    sf_dbNames.put("cas", BiopaxImporter.CAS_DB_NAME);
    sf_dbNames.put("pdb", BiopaxImporter.PDB_DB_NAME);
    sf_dbNames.put("dramevel", BiopaxImporter.DRAMEVEL_DB_NAME);

    sf_compartments.put(PgkbType.CELL.getName().toUpperCase(), "cytoplasm");
    sf_compartments.put(PgkbType.NUCLEUS.getName().toUpperCase(), "nucleus");
    sf_compartments.put(PgkbType.MITOCHONDRIA.getName().toUpperCase(), "mitochondrion");
    sf_compartments.put(PgkbType.ENDO_RETICULUM.getName().toUpperCase(), "endoplasmic reticulum");
    sf_compartments.put(PgkbType.VESICLE.getName().toUpperCase(), "cytoplasmic vesicle");
  }

  private final org.pathvisio.model.Pathway m_gpml;
  private Model m_model;
  private Pathway m_pathway;
  /** BioPAX element made for each GPML graph id (data nodes, complex groups and lines). */
  private final Map<String, BioPAXElement> m_byGraphId = Maps.newHashMap();
  /** Members of each non-complex group, by the group's graph id. */
  private final Map<String, List<BioPAXElement>> m_groupMembers = Maps.newHashMap();
  /** The line each anchor sits on, by the anchor's graph id. */
  private final Map<String, PathwayElement> m_anchorLines = Maps.newHashMap();
  private int m_idCounter;

  /**
   * Creates a converter for a GPML pathway read by PathVisio.
   *
   * @param gpmlPathway the GPML pathway
   */
  public GpmlToBiopax3(org.pathvisio.model.Pathway gpmlPathway) {
    m_gpml = gpmlPathway;
  }

  /**
   * Converts the pathway and writes it as BioPAX level 3 OWL.
   *
   * @param file the file to write
   * @throws IOException if the file can't be written
   */
  public void export(File file) throws IOException {
    Model model = convert();
    OutputStream out = new FileOutputStream(file);
    try {
      new SimpleIOHandler(BioPAXLevel.L3).convertToOWL(model, out);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Builds the BioPAX model of the pathway.
   */
  Model convert() {
    m_model = BioPAXLevel.L3.getDefaultFactory().createModel();
    m_byGraphId.clear();
    m_groupMembers.clear();
    m_anchorLines.clear();
    m_idCounter = 0;

    PathwayElement info = m_gpml.getInfo();
    String name = StringUtils.defaultIfBlank(m_gpml.getName(), "pathway");
    String accessionId = StringUtils.trimToNull(info.getAttributes().get(PGKB_PATHWAY_ID));
    String id = accessionId != null ? sf_pathwayPrefix + accessionId : sf_pathwayPrefix + "gpml." + PathwayUtils.nameToId(name);
    m_pathway = m_model.addNew(Pathway.class, id);
    m_pathway.setStandardName(name);
    m_pathway.setDisplayName(name);
    Provenance provenance = m_model.addNew(Provenance.class, "dramevel");
    provenance.setStandardName(BiopaxImporter.DATA_SOURCE_DRAMEVEL);
    m_pathway.addDataSource(provenance);
    if (m_gpml.getOrganism() != null) {
      m_pathway.setOrganism(createOrganism(m_gpml.getOrganism()));
    }
    for (Map.Entry<String, String> attr : info.getAttributes().entrySet()) {
      if (!PGKB_PATHWAY_ID.equals(attr.getKey())) {
        addComment(m_pathway, attr.getKey(), attr.getValue());
      }
    }
    addPublications(m_pathway, info);

    List<PathwayElement> compartments = Lists.newArrayList();
    List<PathwayElement> lines = Lists.newArrayList();
    Map<String, List<PathwayElement>> groupNodes = Maps.newHashMap();
    for (PathwayElement elem : m_gpml.getElements()) {
      if (elem.getElementType() == ElementType.SHAPE && compartmentTerm(elem) != null) {
        compartments.add(elem);
      } else if (elem.getElementType() == ElementType.INTERACTION) {
        lines.add(elem);
        for (String anchorId : elem.getAnchorIds()) {
          m_anchorLines.put(anchorId, elem);
        }
      }
      if (elem.getGroupRef() != null) {
        if (!groupNodes.containsKey(elem.getGroupRef())) {
          groupNodes.put(elem.getGroupRef(), Lists.<PathwayElement>newArrayList());
        }
        groupNodes.get(elem.getGroupRef()).add(elem);
      }
    }

    for (PathwayElement elem : m_gpml.getElements()) {
      if (elem.getElementType() == ElementType.DATANODE) {
        BioPAXElement entity = createEntity(elem, compartments);
        if (elem.getGraphId() != null) {
          m_byGraphId.put(elem.getGraphId(), entity);
        }
      }
    }
    for (PathwayElement elem : m_gpml.getElements()) {
      if (elem.getElementType() == ElementType.GROUP && elem.getGraphId() != null) {
        createGroup(elem, groupNodes.get(elem.getGroupId()));
      }
    }

    // lines between entities first, then the lines that end on them, until nothing more resolves
    List<PathwayElement> pending = Lists.newArrayList();
    for (PathwayElement line : lines) {
      if (!createInteraction(line)) {
        pending.add(line);
      }
    }
    boolean progress = true;
    while (progress && !pending.isEmpty()) {
      progress = false;
      for (PathwayElement line : Lists.newArrayList(pending)) {
        if (createControl(line)) {
          pending.remove(line);
          progress = true;
        }
      }
    }
    for (PathwayElement line : pending) {
      sf_logger.warn("Skipping line {} of {}: its ends are not both connected", line.getGraphId(), name);
    }
    return m_model;
  }

  private BioSource createOrganism(String organism) {
    BioSource source = m_model.addNew(BioSource.class, "pgkb.org." + PathwayUtils.nameToId(organism));
    source.setStandardName(organism);
    source.setDisplayName(organism);
    if ("Homo sapiens".equalsIgnoreCase(organism)) {
      UnificationXref taxon = m_model.addNew(UnificationXref.class, "pgkb.xref.taxon." + HUMAN_TAXON_ID);
      taxon.setDb(NCBI_TAXON_DB_NAME);
      taxon.setId(HUMAN_TAXON_ID);
      source.addXref(taxon);
    }
    return source;
  }

  /**
   * Makes the BioPAX entity of a data node: a nested pathway for a pathway node, else a physical
   * entity located in its compartment.
   */
  private BioPAXElement createEntity(PathwayElement node, List<PathwayElement> compartments) {
    String label = label(node);
    String pgkbType = StringUtils.trimToEmpty(node.getAttributes().get(PGKB_TYPE));
    String gpmlType = StringUtils.trimToEmpty(node.getType());
    String db = dbName(node.getXrefDb());
    String xrefId = StringUtils.trimToNull(node.getXrefId());

    if ("Pathway".equalsIgnoreCase(gpmlType) || PgkbType.PATHWAY.getName().equalsIgnoreCase(pgkbType)) {
      boolean isComponent = BiopaxImporter.DRAMEVEL_DB_NAME.equals(db) && xrefId != null;
      String prefix = isComponent ? "Component Pathway" : "Black Box";
      String pwName = StringUtils.startsWithIgnoreCase(label, prefix) ? label : prefix + " " + label;
      Pathway nested = m_model.addNew(Pathway.class, nextId("pgkb.pwy.node"));
      nested.setStandardName(pwName);
      nested.setDisplayName(pwName);
      if (isComponent) {
        nested.addXref(createXref(db, xrefId, null));
      }
      addElementProperties(nested, node);
      return nested;
    }

    Class<? extends PhysicalEntity> type;
    if (PgkbType.DNA.getName().equalsIgnoreCase(pgkbType)) {
      type = Dna.class;
    } else if (PgkbType.RNA.getName().equalsIgnoreCase(pgkbType) || "Rna".equalsIgnoreCase(gpmlType)) {
      type = Rna.class;
    } else if (PgkbType.DISEASE.getName().equalsIgnoreCase(pgkbType) ||
        PgkbType.PHENOTYPE.getName().equalsIgnoreCase(pgkbType)) {
      type = PhysicalEntity.class;
    } else if ("GeneProduct".equalsIgnoreCase(gpmlType) || "Protein".equalsIgnoreCase(gpmlType) ||
        pgkbType.startsWith(PgkbType.GENE.getName())) {
      type = Protein.class;
    } else if ("Metabolite".equalsIgnoreCase(gpmlType) || pgkbType.startsWith(PgkbType.DRUG.getName()) ||
        PgkbType.METABOLITE.getName().equalsIgnoreCase(pgkbType) || PgkbType.ION.getName().equalsIgnoreCase(pgkbType)) {
      type = SmallMolecule.class;
    } else if ("Complex".equalsIgnoreCase(gpmlType)) {
      type = Complex.class;
    } else {
      type = PhysicalEntity.class;
    }
    PhysicalEntity entity = m_model.addNew(type, nextId("pgkb.pe"));
    entity.setStandardName(label);
    entity.setDisplayName(label);
    if (db != null && xrefId != null) {
      entity.addXref(createXref(db, xrefId, pgkbType));
    }
    addElementProperties(entity, node);
    String term = locate(node.getCenterX(), node.getCenterY(), compartments);
    if (term != null) {
      entity.setCellularLocation(cellularLocation(term));
    }
    return entity;
  }

  /**
   * A complex group becomes a complex of its member entities; the members of any other group are
   * only remembered, so that a line drawn to the group reaches all of them.
   */
  private void createGroup(PathwayElement group, List<PathwayElement> nodes) {
    List<BioPAXElement> members = Lists.newArrayList();
    if (nodes != null) {
      for (PathwayElement node : nodes) {
        BioPAXElement member = node.getGraphId() == null ? null : m_byGraphId.get(node.getGraphId());
        if (member != null) {
          members.add(member);
        }
      }
    }
    if (!"Complex".equalsIgnoreCase(group.getType())) {
      m_groupMembers.put(group.getGraphId(), members);
      return;
    }
    Complex complex = m_model.addNew(Complex.class, nextId("pgkb.pe"));
    List<String> names = Lists.newArrayList();
    boolean allGenes = true;
    for (BioPAXElement member : members) {
      if (member instanceof PhysicalEntity) {
        complex.addComponent((PhysicalEntity)member);
        names.add(((PhysicalEntity)member).getStandardName());
        allGenes &= member instanceof Protein;
        if (complex.getCellularLocation() == null) {
          complex.setCellularLocation(((PhysicalEntity)member).getCellularLocation());
        }
      }
    }
    String label = StringUtils.defaultIfBlank(label(group), StringUtils.join(names, "/"));
    complex.setStandardName(label);
    complex.setDisplayName(label);
    if (!group.getAttributes().containsKey(PGKB_TYPE)) {
      PgkbType type = allGenes ? PgkbType.GENE_COMPLEX : PgkbType.DRUG_COMPLEX;
      complex.addComment(PGKB_TYPE + PGKB_COMMENT_SEPARATOR + type.getName());
    }
    addElementProperties(complex, group);
    m_byGraphId.put(group.getGraphId(), complex);
  }

  /**
   * Makes the interaction of a line whose both ends are entities.
   *
   * @return false if an end is not an entity, so the line is left for {@link #createControl}
   */
  private boolean createInteraction(PathwayElement line) {
    List<BioPAXElement> starts = resolve(line.getStartRef());
    List<BioPAXElement> ends = resolve(line.getEndRef());
    if (starts.isEmpty() || ends.isEmpty()) {
      return false;
    }
    String interactionType = StringUtils.trimToEmpty(line.getAttributes().get(PGKB_BIOPAX_INTERACTION_TYPE));
    Interaction interaction;
    if (allOf(starts, PhysicalEntity.class) && allOf(ends, PhysicalEntity.class) &&
        !"TemplateReaction".equalsIgnoreCase(interactionType) && !"Interaction".equalsIgnoreCase(interactionType)) {
      Class<? extends Conversion> type = BiochemicalReaction.class;
      if ("Transport".equalsIgnoreCase(interactionType)) {
        type = Transport.class;
      } else if ("ComplexAssembly".equalsIgnoreCase(interactionType)) {
        type = ComplexAssembly.class;
      } else if ("Conversion".equalsIgnoreCase(interactionType)) {
        type = Conversion.class;
      }
      Conversion conversion = m_model.addNew(type, nextId("pgkb.int"));
      for (BioPAXElement start : starts) {
        conversion.addLeft((PhysicalEntity)start);
      }
      for (BioPAXElement end : ends) {
        conversion.addRight((PhysicalEntity)end);
      }
      if (line.getStartArrow() != null && line.getEndArrow() != null) {
        conversion.setConversionDirection(ConversionDirectionType.REVERSIBLE);
      } else if (line.getEndArrow() != null) {
        conversion.setConversionDirection(ConversionDirectionType.LEFT_TO_RIGHT);
      } else if (line.getStartArrow() != null) {
        conversion.setConversionDirection(ConversionDirectionType.RIGHT_TO_LEFT);
      }
      interaction = conversion;
    } else if (allOf(ends, Pathway.class) && allOf(starts, Controller.class)) {
      Control control = m_model.addNew(Control.class, nextId("pgkb.int"));
      for (BioPAXElement start : starts) {
        control.addController((Controller)start);
      }
      for (BioPAXElement end : ends) {
        control.addControlled((Process)end);
      }
      interaction = control;
    } else {
      Class<? extends Interaction> type = "TemplateReaction".equalsIgnoreCase(interactionType) ?
          TemplateReaction.class : Interaction.class;
      interaction = m_model.addNew(type, nextId("pgkb.int"));
      for (BioPAXElement participant : concat(starts, ends)) {
        interaction.addParticipant((Entity)participant);
      }
    }
    finishInteraction(interaction, line, starts, ends);
    return true;
  }

  /**
   * Makes the control of a line that ends on an anchor of a line already converted.
   *
   * @return false if the line can't be resolved yet
   */
  private boolean createControl(PathwayElement line) {
    PathwayElement target = m_anchorLines.get(line.getEndRef());
    String controllerRef = line.getStartRef();
    String arrow = line.getEndArrow();
    if (target == null) {
      target = m_anchorLines.get(line.getStartRef());
      controllerRef = line.getEndRef();
      arrow = line.getStartArrow();
    }
    if (target == null || target == line || !(m_byGraphId.get(target.getGraphId()) instanceof Process)) {
      return false;
    }
    List<BioPAXElement> controllers = resolve(controllerRef);
    if (controllers.isEmpty() || !allOf(controllers, Controller.class)) {
      return false;
    }
    Process controlled = (Process)m_byGraphId.get(target.getGraphId());
    String interactionType = StringUtils.trimToEmpty(line.getAttributes().get(PGKB_BIOPAX_INTERACTION_TYPE));
    String head = StringUtils.trimToEmpty(arrow);
    boolean entityControllers = allOf(controllers, PhysicalEntity.class);

    Class<? extends Control> type = Control.class;
    ControlType controlType = null;
    if ("TemplateReactionRegulation".equalsIgnoreCase(interactionType) && controlled instanceof TemplateReaction) {
      type = TemplateReactionRegulation.class;
    } else if ("Modulation".equalsIgnoreCase(interactionType) && controlled instanceof Catalysis) {
      type = Modulation.class;
    } else if ("Control".equalsIgnoreCase(interactionType)) {
      type = Control.class;
    } else if ("TBar".equalsIgnoreCase(head) || "mim-inhibition".equalsIgnoreCase(head)) {
      controlType = ControlType.INHIBITION;
    } else if (StringUtils.containsIgnoreCase(head, "stimulation")) {
      controlType = ControlType.ACTIVATION;
    } else if (entityControllers && controlled instanceof Conversion) {
      type = Catalysis.class;
    }
    Control control = m_model.addNew(type, nextId("pgkb.int"));
    if (controlType != null) {
      control.setControlType(controlType);
    }
    for (BioPAXElement controller : controllers) {
      control.addController((Controller)controller);
    }
    control.addControlled(controlled);
    finishInteraction(control, line, controllers, Lists.<BioPAXElement>newArrayList(controlled));
    return true;
  }

  private void finishInteraction(Interaction interaction, PathwayElement line, List<BioPAXElement> starts,
      List<BioPAXElement> ends) {
    String name = names(starts) + " -> " + names(ends);
    interaction.setStandardName(name);
    interaction.setDisplayName(name);
    String db = dbName(line.getXrefDb());
    String xrefId = StringUtils.trimToNull(line.getXrefId());
    if (db != null && xrefId != null) {
      interaction.addXref(createXref(db, xrefId, null));
    }
    addElementProperties(interaction, line);
    m_pathway.addPathwayComponent(interaction);
    if (line.getGraphId() != null) {
      m_byGraphId.put(line.getGraphId(), interaction);
    }
  }

  /**
   * The entities a line end refers to: one data node or complex, or all members of another group.
   * An end on an anchor or on nothing gives an empty list.
   */
  private List<BioPAXElement> resolve(String graphRef) {
    List<BioPAXElement> result = Lists.newArrayList();
    if (graphRef != null) {
      if (m_groupMembers.containsKey(graphRef)) {
        result.addAll(m_groupMembers.get(graphRef));
      } else if (m_byGraphId.get(graphRef) instanceof Entity && !(m_byGraphId.get(graphRef) instanceof Interaction)) {
        result.add(m_byGraphId.get(graphRef));
      }
    }
    return result;
  }

  private void addElementProperties(Entity entity, PathwayElement elem) {
    for (Map.Entry<String, String> attr : elem.getAttributes().entrySet()) {
      addComment(entity, attr.getKey(), attr.getValue());
    }
    for (String comment : elem.getComments()) {
      if (!StringUtils.isBlank(comment)) {
        entity.addComment(comment);
      }
    }
    addPublications(entity, elem);
  }

  /**
   * Adds an attribute as a {@code key==value} comment. Only the project's own {@code pgkb.*}
   * attributes with a value are kept, as the importer reads them.
   */
  private void addComment(Entity entity, String key, String value) {
    if (key != null && key.startsWith("pgkb.") && !StringUtils.isBlank(value)) {
      entity.addComment(key + PGKB_COMMENT_SEPARATOR + value.trim());
    }
  }

  private void addPublications(Entity entity, PathwayElement elem) {
    for (String refId : elem.getBiopaxRefs()) {
      Publication pub = m_gpml.getPublication(refId);
      if (pub == null || StringUtils.isBlank(pub.getId())) {
        sf_logger.warn("No publication {} in the GPML's BioPAX section", refId);
        continue;
      }
      String id = "pgkb.pub." + PathwayUtils.nameToId(pub.getId());
      PublicationXref xref = (PublicationXref)m_model.getByID(id);
      if (xref == null) {
        xref = m_model.addNew(PublicationXref.class, id);
        xref.setDb(StringUtils.defaultIfBlank(pub.getDb(), "PubMed"));
        xref.setId(pub.getId());
        if (pub.getTitle() != null) {
          xref.setTitle(pub.getTitle());
        }
      }
      entity.addXref(xref);
    }
  }

  private UnificationXref createXref(String db, String id, String pgkbType) {
    UnificationXref xref = m_model.addNew(UnificationXref.class, nextId("pgkb.xref"));
    xref.setDb(db);
    xref.setId(id);
    if (!StringUtils.isBlank(pgkbType)) {
      xref.addComment(PGKB_TYPE + PGKB_COMMENT_SEPARATOR + pgkbType);
    }
    return xref;
  }

  private CellularLocationVocabulary cellularLocation(String term) {
    String id = "pgkb.loc." + PathwayUtils.nameToId(term);
    CellularLocationVocabulary location = (CellularLocationVocabulary)m_model.getByID(id);
    if (location == null) {
      location = m_model.addNew(CellularLocationVocabulary.class, id);
      location.addTerm(term);
    }
    return location;
  }

  /**
   * The GO term of the smallest compartment around a point. Outside every compartment it is the
   * extracellular region when the diagram draws a cell, else unknown (null).
   */
  private static String locate(double x, double y, List<PathwayElement> compartments) {
    PathwayElement inner = null;
    boolean hasCell = false;
    for (PathwayElement shape : compartments) {
      hasCell |= "cytoplasm".equals(compartmentTerm(shape));
      if (Math.abs(x - shape.getCenterX()) <= shape.getWidth() / 2 &&
          Math.abs(y - shape.getCenterY()) <= shape.getHeight() / 2 &&
          (inner == null || shape.getWidth() * shape.getHeight() < inner.getWidth() * inner.getHeight())) {
        inner = shape;
      }
    }
    if (inner != null) {
      return compartmentTerm(inner);
    }
    return hasCell ? sf_extracellular : null;
  }

  /**
   * The GO term of a compartment shape, named by its {@code pgkb.type} attribute or its shape type,
   * or null if the shape is no compartment.
   */
  private static String compartmentTerm(PathwayElement shape) {
    for (String name : new String[] {shape.getAttributes().get(PGKB_TYPE), shape.getType()}) {
      if (name != null) {
        for (PgkbType type : PgkbType.values()) {
          if (name.equalsIgnoreCase(type.getShortName()) || name.equalsIgnoreCase(type.getName())) {
            name = type.getName();
          }
        }
        String term = sf_compartments.get(name.toUpperCase());
        if (term != null) {
          return term;
        }
      }
    }
    return null;
  }

  private static String dbName(String gpmlDb) {
    String db = StringUtils.trimToNull(gpmlDb);
    if (db == null) {
      return null;
    }
    String mapped = sf_dbNames.get(db.toLowerCase());
    return mapped != null ? mapped : db;
  }

  private static String label(PathwayElement elem) {
    return StringUtils.normalizeSpace(StringUtils.defaultString(elem.getTextLabel()));
  }

  private static String names(List<BioPAXElement> elements) {
    List<String> names = Lists.newArrayList();
    for (BioPAXElement element : elements) {
      names.add(((Entity)element).getStandardName());
    }
    return StringUtils.join(names, "/");
  }

  private static boolean allOf(List<BioPAXElement> elements, Class<?> type) {
    for (BioPAXElement element : elements) {
      if (!type.isInstance(element)) {
        return false;
      }
    }
    return true;
  }

  private static List<BioPAXElement> concat(List<BioPAXElement> first, List<BioPAXElement> second) {
    List<BioPAXElement> all = Lists.newArrayList(first);
    all.addAll(second);
    return all;
  }

  private String nextId(String prefix) {
    return prefix + "." + (++m_idCounter);
  }
}
