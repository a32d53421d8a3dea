/*
 * Checks the DrugBank XML reader in two ways: parseDrug called directly on a StAX event reader,
 * and a full load started through AbstractSource.main into the dictionary database. Both tests use
 * the same two-drug document in sf_xml. The first test reads it from a string. The second writes
 * it to a temporary file first. parseDrug is called again and again on one reader. Each call
 * returns the next drug element, and the call after the last drug returns null.
 */
package org.dramevel.dictionary.drug.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.db.DrugBankDrug;
import org.dramevel.dictionary.drug.db.DrugBankGeneAssociation;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading DrugBank drug records.
 */
public class DrugBankXmlSourceTest {
  /**
   * JUnit makes a new temporary folder before each test and deletes it afterwards. Only the
   * loading test writes to it.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();
  /**
   * Indented like the DrugBank file: the reader expects white space between elements.
   */
  private static final String sf_xml = "<drugs xmlns=\"http://drugbank.ca\">\n"
      + "<drug type=\"small molecule\">\n"
      + "  <drugbank-id>DB00682</drugbank-id>\n"
      + "  <name>Warfarin</name>\n"
      + "  <description>An anticoagulant.</description>\n"
      + "  <synonyms>\n    <synonym>Coumadine</synonym>\n    <synonym>Warfarina</synonym>\n  </synonyms>\n"
      + "  <atc-codes>\n    <atc-code>B01AA03</atc-code>\n  </atc-codes>\n"
      + "  <drug-interactions>\n"
      + "    <drug-interaction>\n      <drug>DB00945</drug>\n      <name>Aspirin</name>\n"
      + "      <description>Increases bleeding.</description>\n    </drug-interaction>\n"
      + "  </drug-interactions>\n"
      + "  <external-identifiers>\n    <external-identifier>\n      <resource>ChEBI</resource>\n"
      + "      <identifier>10033</identifier>\n    </external-identifier>\n    <external-identifier>\n"
      + "      <resource>KEGG Drug</resource>\n      <identifier>D00564</identifier>\n    </external-identifier>\n"
      + "  </external-identifiers>\n"
      + "  <targets>\n    <target partner=\"BE0000001\">\n      <name>Vitamin K epoxide reductase</name>\n"
      + "      <known-action>yes</known-action>\n      <actions>\n        <action>inhibitor</action>\n"
      + "      </actions>\n    </target>\n  </targets>\n"
      + "</drug>\n"
      + "<drug type=\"small molecule\">\n  <drugbank-id>DB00945</drugbank-id>\n  <name>Aspirin</name>\n"
      + "  <external-identifiers>\n    <external-identifier>\n      <resource>PubChem Compound</resource>\n"
      + "      <identifier>2244</identifier>\n    </external-identifier>\n  </external-identifiers>\n"
      + "  <calculated-properties>\n    <property>\n      <kind>SMILES</kind>\n"
      + "      <value>CC(=O)OC1=CC=CC=C1C(O)=O</value>\n    </property>\n  </calculated-properties>\n</drug>\n"
      + "</drugs>\n";


  @Test
  public void readsTopLevelPropertiesCollectionsInteractionsAndTargets() throws Exception {
    // One source instance is used for all three parseDrug calls, because the drug interactions are
    // read back from the source, not from the drug it returns.
    DrugBankXmlSource source = new DrugBankXmlSource();
    XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(sf_xml));

    // The second argument is null here. This first call returns the first drug element of the
    // document.
    DrugBankDrug warfarin = source.parseDrug(reader, null);
    assertEquals("DB00682", warfarin.getPrimaryAccessionNo());
    // the names inside the interaction and the target are not the drug's name
    assertEquals("Warfarin", warfarin.getGenericName());
    assertEquals("An anticoagulant.", warfarin.getDescription());
    // Synonyms come back as one pipe-joined string. Splitting them into a set makes the check
    // ignore their order.
    assertEquals(ImmutableSet.of("Coumadine", "Warfarina"),
        Sets.newHashSet(warfarin.getSynonyms().split("\\|")));
    assertEquals("B01AA03", warfarin.getAtcCodes());
    // External identifiers come back as a map from resource name to identifier, with one entry for
    // each external-identifier element.
    assertEquals(ImmutableMap.of("ChEBI", "10033", "KEGG Drug", "D00564"), warfarin.getExternalIds());
    assertEquals(1, warfarin.getGeneAssociations().size());
    DrugBankGeneAssociation target = warfarin.getGeneAssociations().iterator().next();
    // The single target element becomes one gene association of type drug target. Its id is the
    // partner attribute, and the known-action text yes reads as true.
    assertSame(LinkAnnotationType.DRUG_TARGET, target.getType());
    assertEquals("BE0000001", target.getId());
    assertTrue(target.getKnownAction());
    assertEquals(1, source.getDrugInteractions().size());
    // Each interaction row is an array of four strings: the owning drug's id, the partner drug id,
    // the partner name and the description.
    assertArrayEquals(new String[]{"DB00682", "DB00945", "Aspirin", "Increases bleeding."},
        source.getDrugInteractions().get(0));

    // The next call on the same reader carries on after Warfarin and returns the second drug.
    DrugBankDrug aspirin = source.parseDrug(reader, null);
    assertEquals("DB00945", aspirin.getPrimaryAccessionNo());
    assertEquals("Aspirin", aspirin.getGenericName());
    // A drug with no synonyms element reports null, not an empty string.
    assertNull(aspirin.getSynonyms());
    // After the last drug there are none left, so the third call returns null.
    assertNull(source.parseDrug(reader, null));
  }
  /**
   * Loading a DrugBank file through the datasource start keeps its drugs in the dictionary table
   * that drug.Command ADD and UPDATE from drugBank read, with the SMILES and the external ids of the file.
   */
  @Test
  public void loadingFileKeepsDrugsInDictionary() throws Exception {
    // The test database must be running before the load writes to it.
    TestDatabase.start();
    File file = m_folder.newFile("drugbank.xml");
    Files.write(file.toPath(), sf_xml.getBytes(StandardCharsets.UTF_8));

    // The source class is named without its org.dramevel.dictionary prefix, followed by the path
    // of the file to load.
    AbstractSource.main(new String[] {"drug.datasource.DrugBankXmlSource", file.getPath()});

    // A new dictionary session reads what the load committed.
    Session session = HibernateUtils.getDictionarySession();
    try {
      DrugBankDrug warfarin = (DrugBankDrug)session.get(DrugBankDrug.class, "DB00682");
      assertEquals("Warfarin", warfarin.getGenericName());
      // drug.Command ADD makes the ChEBI and KEGG cross-references from these columns
      assertEquals("10033", warfarin.getChebiId());
      assertEquals("D00564", warfarin.getKeggDrugId());
      DrugBankDrug aspirin = (DrugBankDrug)session.get(DrugBankDrug.class, "DB00945");
      assertEquals("Aspirin", aspirin.getGenericName());
      // The SMILES comes from the calculated property whose kind is SMILES. The PubChem id comes
      // from the PubChem Compound external identifier.
      assertEquals("CC(=O)OC1=CC=CC=C1C(O)=O", aspirin.getSmilesStringCanonical());
      assertEquals("2244", aspirin.getPubchemCompoundId());
    } finally {
      // The session is closed even when an assertion fails.
      HibernateUtils.close(session);
    }
  }
}
