/*
 * Checks that a GPML pathway converts into a BioPAX level 3 model with the expected pathway,
 * entities, reactions and controls. Each test writes inline GPML to a temporary file and reads it
 * into a PathVisio model. It then either asks GpmlToBiopax3 for the in-memory Model through
 * convert, or has export write OWL that Paxtools reads back. The shared codeine string drives the
 * first and third tests, and the second test builds its own pathway with compartments, a complex
 * group and lines of several kinds. Entities are looked up by standard name through entity, which
 * fails the test when none matches.
 */
package org.dramevel.pathvisio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.biopax.paxtools.io.SimpleIOHandler;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level3.BiochemicalReaction;
import org.biopax.paxtools.model.level3.Catalysis;
import org.biopax.paxtools.model.level3.Complex;
import org.biopax.paxtools.model.level3.Control;
import org.biopax.paxtools.model.level3.ControlType;
import org.biopax.paxtools.model.level3.ConversionDirectionType;
import org.biopax.paxtools.model.level3.Pathway;
import org.biopax.paxtools.model.level3.PhysicalEntity;
import org.biopax.paxtools.model.level3.Protein;
import org.biopax.paxtools.model.level3.PublicationXref;
import org.biopax.paxtools.model.level3.SmallMolecule;
import org.biopax.paxtools.model.level3.UnificationXref;
import org.biopax.paxtools.model.level3.Xref;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the conversion of small GPML pathways to BioPAX level 3.
 */
public class GpmlToBiopax3Test {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed names "test.gpml"
   * and "test.owl" never meet across tests.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /** Codeine to morphine catalysed by CYP2D6 in a cell, morphine acting on a black box. */
  private static final String sf_codeine =
      "<Pathway xmlns='http://pathvisio.org/GPML/2013a' Name='Codeine Pathway, PK' Organism='Homo sapiens'>" +
      " <BiopaxRef>pub1</BiopaxRef>" +
      " <Attribute Key='pgkb.pathwayId' Value='PA146123006'/>" +
      " <Attribute Key='pgkb.coe' Value='PK::Pharmacokinetics'/>" +
      " <DataNode TextLabel='codeine' GraphId='n1' Type='Metabolite'><Attribute Key='pgkb.type' Value='Drug'/>" +
      "  <Graphics CenterX='100' CenterY='100' Width='80' Height='20'/><Xref Database='DrameVel' ID='PA449088'/></DataNode>" +
      " <DataNode TextLabel='morphine' GraphId='n2' Type='Metabolite'><Attribute Key='pgkb.type' Value='Drug'/>" +
      "  <Graphics CenterX='300' CenterY='100' Width='80' Height='20'/><Xref Database='DrameVel' ID='PA450550'/></DataNode>" +
      " <DataNode TextLabel='CYP2D6' GraphId='n3' Type='GeneProduct'><Attribute Key='pgkb.type' Value='Gene'/>" +
      "  <Attribute Key='pgkb.cell' Value='liver cell'/>" +
      "  <Graphics CenterX='200' CenterY='50' Width='80' Height='20'/><Xref Database='Entrez Gene' ID='1565'/></DataNode>" +
      " <DataNode TextLabel='Analgesia' GraphId='n4' Type='Pathway'>" +
      "  <Graphics CenterX='500' CenterY='100' Width='80' Height='20'/><Xref Database='' ID=''/></DataNode>" +
      " <Interaction GraphId='i1'><Attribute Key='pgkb.reactionName' Value='codeine demethylation'/><BiopaxRef>pub1</BiopaxRef>" +
      "  <Graphics><Point X='140' Y='100' GraphRef='n1'/><Point X='260' Y='100' GraphRef='n2' ArrowHead='Arrow'/>" +
      "  <Anchor Position='0.5' Shape='None' GraphId='a1'/></Graphics></Interaction>" +
      " <Interaction GraphId='i2'><Graphics><Point X='200' Y='60' GraphRef='n3'/>" +
      "  <Point X='200' Y='100' GraphRef='a1' ArrowHead='mim-catalysis'/></Graphics></Interaction>" +
      " <Interaction GraphId='i3'><Graphics><Point X='340' Y='100' GraphRef='n2'/>" +
      "  <Point X='460' Y='100' GraphRef='n4' ArrowHead='Arrow'/></Graphics></Interaction>" +
      " <Shape GraphId='s1'><Attribute Key='pgkb.type' Value='Cell'/>" +
      "  <Graphics CenterX='200' CenterY='100' Width='400' Height='200' ShapeType='Rectangle'/></Shape>" +
      " <Biopax><bp:PublicationXref xmlns:bp='http://www.biopax.org/release/biopax-level3.owl#'" +
      "   xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' rdf:id='pub1'>" +
      "  <bp:ID>12345678</bp:ID><bp:DB>PubMed</bp:DB><bp:TITLE>Codeine and CYP2D6</bp:TITLE></bp:PublicationXref></Biopax>" +
      "</Pathway>";

  /**
   * Writes the GPML text as UTF-8 into the test's folder. TemporaryFolder.newFile fails when the
   * name already exists, so this can run only once per test.
   */
  private File write(String gpml) throws IOException {
    File file = m_folder.newFile("test.gpml");
    Files.write(file.toPath(), gpml.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Reads the written file into a PathVisio pathway model and hands it to the converter, so the
   * conversion starts from a parsed model and not from raw text.
   */
  private GpmlToBiopax3 converter(String gpml) throws IOException {
    // The fully qualified name keeps PathVisio's Pathway apart from the imported Paxtools Pathway
    // used in the assertions.
    org.pathvisio.model.Pathway pathway = new org.pathvisio.model.Pathway();
    pathway.readFromXml(write(gpml), true);
    return new GpmlToBiopax3(pathway);
  }

  /**
   * Returns the first object of the given BioPAX class whose standard name equals name exactly, by
   * a linear scan. A miss throws an AssertionError naming the entity, so the test fails with the
   * name rather than with a NullPointerException later on.
   */
  private static <T extends PhysicalEntity> T entity(Model model, Class<T> type, String name) {
    for (T entity : model.getObjects(type)) {
      if (name.equals(entity.getStandardName())) {
        return entity;
      }
    }
    throw new AssertionError("no " + name);
  }

  @Test
  public void testPathwayEntitiesAndReactions() throws Exception {
    Model model = converter(sf_codeine).convert();

    // the pathway id the importer reads back is the third dot-separated part of the RDF id
    Pathway pathway = (Pathway)model.getByID("pgkb.pwy.PA146123006");
    assertEquals("DrameVel", pathway.getDataSource().iterator().next().getStandardName());
    // The set holds exactly one entry, so pgkb.coe becomes a comment in key==value form while
    // pgkb.pathwayId does not.
    assertEquals(Set.of("pgkb.coe==PK::Pharmacokinetics"), pathway.getComment());
    // The organism name Homo sapiens is expected to carry an xref with 9606, the NCBI taxonomy id
    // for human.
    assertEquals("9606", pathway.getOrganism().getXref().iterator().next().getId());

    // The GeneProduct node CYP2D6 comes out as a Protein, not as a gene.
    Protein gene = entity(model, Protein.class, "CYP2D6");
    UnificationXref geneXref = (UnificationXref)gene.getXref().iterator().next();
    // The GPML database "Entrez Gene" is written without its space.
    assertEquals("EntrezGene", geneXref.getDb());
    assertEquals("1565", geneXref.getId());
    assertEquals(Set.of("pgkb.type==Gene"), geneXref.getComment());
    // The xref keeps only pgkb.type, while the entity keeps both attributes; Set.of makes both
    // checks exact.
    assertEquals(Set.of("pgkb.type==Gene", "pgkb.cell==liver cell"), gene.getComment());
    // CYP2D6 at (200,50) lies inside shape s1, whose pgkb.type is Cell and which spans x 0 to 400
    // and y 0 to 200, so it is placed in the cytoplasm.
    assertEquals(Set.of("cytoplasm"), gene.getCellularLocation().getTerm());

    // Taking the first reaction relies on i1, from n1 to n2, being the only line that becomes a
    // BiochemicalReaction.
    BiochemicalReaction reaction = model.getObjects(BiochemicalReaction.class).iterator().next();
    assertEquals(Set.of(entity(model, SmallMolecule.class, "codeine")), reaction.getLeft());
    assertEquals(Set.of(entity(model, SmallMolecule.class, "morphine")), reaction.getRight());
    // The arrowhead sits on i1's end point at n2, which gives LEFT_TO_RIGHT.
    assertEquals(ConversionDirectionType.LEFT_TO_RIGHT, reaction.getConversionDirection());
    assertEquals(Set.of("pgkb.reactionName==codeine demethylation"), reaction.getComment());
    // The interaction's BiopaxRef pub1 resolves to the PublicationXref in the Biopax block, and
    // its bp:ID and bp:DB become the id and db.
    PublicationXref pub = (PublicationXref)reaction.getXref().iterator().next();
    assertEquals("PubMed", pub.getDb());
    assertEquals("12345678", pub.getId());

    // i2 runs from CYP2D6 to anchor a1 on i1 with a mim-catalysis head, so the anchor stands for
    // the reaction as the controlled side.
    Catalysis catalysis = model.getObjects(Catalysis.class).iterator().next();
    assertEquals(Set.of(gene), catalysis.getController());
    assertEquals(Set.of(reaction), catalysis.getControlled());

    // the pathway node is named so that the importer takes it as a black box event
    Control toPathway = null;
    // Keeps the last Control that is not a Catalysis. Here only i3, from morphine to the Analgesia
    // node, gives one.
    for (Control control : model.getObjects(Control.class)) {
      if (!(control instanceof Catalysis)) {
        toPathway = control;
      }
    }
    assertEquals("Black Box Analgesia", ((Pathway)toPathway.getControlled().iterator().next()).getStandardName());
    // Three components, the same as the number of interactions in the GPML.
    assertEquals(3, pathway.getPathwayComponent().size());
  }

  @Test
  public void testNewPathwayCompartmentsComplexesAndLineKinds() throws Exception {
    // Shape s1 marks the cell by ShapeType and spans x 50 to 350 and y 150 to 350. Shape s2 marks
    // the nucleus through pgkb.type and spans 175 to 225 both ways. A and B are grouped by
    // GroupRef into the Complex group whose GraphId is cplx. i1 carries its arrow on its first
    // point, and i3's second point has no GraphRef.
    String gpml =
        "<Pathway xmlns='http://pathvisio.org/GPML/2013a' Name='Test, new' Organism='Homo sapiens'>" +
        " <DataNode TextLabel='outside' GraphId='n1' Type='Metabolite'><Graphics CenterX='10' CenterY='10' Width='20' Height='20'/></DataNode>" +
        " <DataNode TextLabel='inner' GraphId='n2' Type='Metabolite'><Graphics CenterX='200' CenterY='200' Width='20' Height='20'/></DataNode>" +
        " <DataNode TextLabel='A' GraphId='g1' GroupRef='grp' Type='GeneProduct'><Graphics CenterX='150' CenterY='300' Width='20' Height='20'/></DataNode>" +
        " <DataNode TextLabel='B' GraphId='g2' GroupRef='grp' Type='GeneProduct'><Graphics CenterX='170' CenterY='300' Width='20' Height='20'/></DataNode>" +
        " <Interaction GraphId='i1'><Graphics><Point X='0' Y='0' GraphRef='n2' ArrowHead='Arrow'/><Point X='0' Y='0' GraphRef='n1'/>" +
        "  <Anchor GraphId='a1'/></Graphics></Interaction>" +
        " <Interaction GraphId='i2'><Graphics><Point X='0' Y='0' GraphRef='cplx'/><Point X='0' Y='0' GraphRef='a1' ArrowHead='TBar'/></Graphics></Interaction>" +
        " <Interaction GraphId='i3'><Graphics><Point X='0' Y='0' GraphRef='n1'/><Point X='0' Y='0' ArrowHead='Arrow'/></Graphics></Interaction>" +
        " <Shape GraphId='s1'><Graphics CenterX='200' CenterY='250' Width='300' Height='200' ShapeType='Cell'/></Shape>" +
        " <Shape GraphId='s2'><Attribute Key='pgkb.type' Value='nucleus'/><Graphics CenterX='200' CenterY='200' Width='50' Height='50'/></Shape>" +
        " <Group GroupId='grp' GraphId='cplx' Style='Complex'/>" +
        "</Pathway>";
    Model model = converter(gpml).convert();

    // without a DrameVel pathway id the RDF id does not split into the three parts of an update
    Pathway pathway = model.getObjects(Pathway.class).iterator().next();
    assertNotEquals(3, StringUtils.split(pathway.getRDFId(), ".").length);

    SmallMolecule outside = entity(model, SmallMolecule.class, "outside");
    SmallMolecule inner = entity(model, SmallMolecule.class, "inner");
    // n1 at (10,10) falls outside the cell shape, so it lands in the extracellular region.
    assertEquals(Set.of("extracellular region"), outside.getCellularLocation().getTerm());
    // n2 at (200,200) lies in both the cell and the nucleus, and the nucleus is the location
    // given.
    assertEquals(Set.of("nucleus"), inner.getCellularLocation().getTerm());
    // A at (150,300) is inside the cell but outside the nucleus.
    assertEquals(Set.of("cytoplasm"), entity(model, Protein.class, "A").getCellularLocation().getTerm());
    // A DataNode without an Xref element gives an empty xref set.
    assertTrue(outside.getXref().isEmpty());

    // The complex is named from its members' labels joined by "/", and it holds both gene
    // products.
    Complex complex = entity(model, Complex.class, "A/B");
    assertEquals(2, complex.getComponent().size());
    assertEquals(Set.of("pgkb.type==Gene Complex"), complex.getComment());

    // an arrow only at the start of the line runs right to left
    BiochemicalReaction reaction = model.getObjects(BiochemicalReaction.class).iterator().next();
    // The left side is the line's start node n2, even though the arrow points at it; the reversal
    // is carried by the direction alone.
    assertEquals(Set.of(inner), reaction.getLeft());
    assertEquals(ConversionDirectionType.RIGHT_TO_LEFT, reaction.getConversionDirection());

    // a T bar onto the reaction is an inhibiting control, not a catalysis; the dangling line is dropped
    assertTrue(model.getObjects(Catalysis.class).isEmpty());
    Control control = model.getObjects(Control.class).iterator().next();
    assertEquals(ControlType.INHIBITION, control.getControlType());
    // i2 starts at GraphRef cplx, the group's GraphId, so the controller is the Complex and not
    // its members.
    assertEquals(Set.of(complex), control.getController());
    // Only the reaction and the inhibition count; the dangling i3 adds nothing.
    assertEquals(2, pathway.getPathwayComponent().size());
  }

  /**
   * Serializes the codeine conversion to OWL and reads it back with Paxtools. This shows that the
   * RDF id, the component count, the xref database and the catalysis survive writing.
   */
  @Test
  public void testExportWritesOwlThatReadsBack() throws Exception {
    File owl = m_folder.newFile("test.owl");
    converter(sf_codeine).export(owl);
    Model model;
    try (InputStream in = new FileInputStream(owl)) {
      model = new SimpleIOHandler().convertFromOWL(in);
    }
    Pathway pathway = (Pathway)model.getByID("pgkb.pwy.PA146123006");
    assertEquals(3, pathway.getPathwayComponent().size());
    Set<Xref> xrefs = entity(model, SmallMolecule.class, "codeine").getXref();
    // The GPML Database value DrameVel is written through as the xref db unchanged.
    assertEquals("DrameVel", xrefs.iterator().next().getDb());
    assertFalse(model.getObjects(Catalysis.class).isEmpty());
  }
}
