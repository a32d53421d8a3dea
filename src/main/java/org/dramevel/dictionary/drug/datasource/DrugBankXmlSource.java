/*
 * Streams a DrugBank XML export with StAX, builds one DrugBankDrug per top-level drug element, and
 * stores each drug twice: once in a dictionary table and once as a drug in the PREVIEW database.
 * storeData drives the loop and calls parseDrug once per drug. parseDrug hands whole subtrees to
 * handleGene, processCollection, processKeyValues and parseDrugInteractions; each helper stops
 * with its subtree's closing element peeked but not consumed, and parseDrug then consumes it.
 * Plain text properties are gathered in a multimap and applied through reflectively named setters
 * when the drug element closes, while key/value sections go to reflectively named add methods.
 * Drug interactions pile up in an instance list during parsing and are written only when
 * saveDrugInteractions is called afterwards on the same instance.
 */
package org.dramevel.dictionary.drug.datasource;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.dictionary.AbstractSource;
import org.dramevel.dictionary.drug.DrugDictUtils;
import org.dramevel.dictionary.drug.db.DrugBankDrug;
import org.dramevel.dictionary.drug.db.DrugBankGeneAssociation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.XmlUtils;

/**
 * DrugBank data source.
 *
 */
public class DrugBankXmlSource extends AbstractSource {

  private static final Logger sf_logger = Logger.getLogger(DrugBankXmlSource.class);
  private static final String sf_url = "http://drugbank.ca/system/downloads/current/drugbank.xml.zip";
  /**
   * Element local name to the suffix of a String setter that parseDrug calls as "set" + suffix
   * when a drug closes; for example, half-life leads to setHalfLife.
   */
  private static final Map<String, String> sf_propertyMap = Maps.newHashMap();
  /**
   * Subset of the property elements that are lists; the value is the child item element whose
   * texts processCollection gathers, for example synonyms holds synonym items.
   */
  private static final Map<String, String> sf_collections;
  /**
   * Key/value section name to the suffix of an "add" + suffix method taking a Map; calculated and
   * experimental properties both go to addCalculated, so their pairs land in one map.
   */
  private static final Map<String, String> sf_kvMap;
  /**
   * An ArrayListMultimap keeps insertion order, so get(0), get(1) and get(2) in parseDrug yield
   * the item, key and value element names; for external-identifiers these are external-identifier,
   * resource and identifier.
   */
  private static final Multimap<String, String> sf_kvCollections;
  /**
   * Namespace-qualified names: a start element matches only when both namespace and local part are
   * equal, unlike the local-name lookups in the maps above.
   */
  private static final QName sf_nameTarget;
  private static final QName sf_nameEnzyme;
  private static final QName sf_nameTransporter;
  private static final QName sf_nameCarrier;
  private static final QName sf_nameDrugInteractions;
  private static final QName sf_nameDrugInteraction;
  /**
   * Gives handleGene the link type to stamp on each association, keyed by the same QName that
   * started it.
   */
  private static final Map<QName, LinkAnnotationType> sf_geneAssocNameType;
  /**
   * Filled only by parseDrugInteractions while drugs are parsed, so saveDrugInteractions has
   * something to write only after storeData or parseDrug has run on this instance.
   */
  private List<String[]> drugInteractions = Lists.newArrayList();

  static {
    sf_propertyMap.put("drugbank-id", "PrimaryAccessionNo");
    sf_propertyMap.put("name", "GenericName");
    sf_propertyMap.put("description", "Description");
    sf_propertyMap.put("cas-number", "CasRegistryNumber");
    sf_propertyMap.put("indication", "Indication");
    sf_propertyMap.put("pharmacology", "Pharmacology");
    sf_propertyMap.put("mechanism-of-action", "MechanismOfAction");
    sf_propertyMap.put("toxicity", "Toxicity");
    sf_propertyMap.put("biotransformation", "Biotransformation");
    sf_propertyMap.put("absorption", "Absorption");
    sf_propertyMap.put("half-life", "HalfLife");
    sf_propertyMap.put("protein-binding", "ProteinBinding");
    sf_propertyMap.put("route-of-elimination", "RouteOfElimination");
    sf_propertyMap.put("volume-of-distribution", "VolumeOfDistribution");
    sf_propertyMap.put("clearance", "Clearance");
    sf_propertyMap.put("secondary-accession-numbers", "SecondaryAccessionNo");
    sf_propertyMap.put("synonyms", "Synonyms");
    sf_propertyMap.put("brands", "BrandNames");
    sf_propertyMap.put("atc-codes", "AtcCodes");
    sf_propertyMap.put("ahfs-codes", "AhfsCodes");
    sf_propertyMap.put("groups", "State");
    sf_propertyMap.put("food-interactions", "FoodInteractions");

    sf_collections = Maps.newHashMap();
    sf_collections.put("synonyms", "synonym");
    sf_collections.put("brands", "brand");
    sf_collections.put("secondary-accession-numbers", "secondary-accession-number");
    sf_collections.put("atc-codes", "atc-code");
    sf_collections.put("ahfs-codes", "ahfs-code");
    sf_collections.put("groups", "group");
    sf_collections.put("food-interactions", "food-interaction");

    sf_kvMap = Maps.newHashMap();
    sf_kvMap.put("mixtures", "Mixtures");
    sf_kvMap.put("external-identifiers", "ExternalIds");
    sf_kvMap.put("calculated-properties", "Calculated");
    sf_kvMap.put("experimental-properties", "Calculated");

    sf_kvCollections = ArrayListMultimap.create();
    sf_kvCollections.put("mixtures", "mixture");
    sf_kvCollections.put("mixtures", "name");
    sf_kvCollections.put("mixtures", "ingredients");
    sf_kvCollections.put("external-identifiers", "external-identifier");
    sf_kvCollections.put("external-identifiers", "resource");
    sf_kvCollections.put("external-identifiers", "identifier");
    sf_kvCollections.put("calculated-properties", "property");
    sf_kvCollections.put("calculated-properties", "kind");
    sf_kvCollections.put("calculated-properties", "value");
    sf_kvCollections.put("experimental-properties", "property");
    sf_kvCollections.put("experimental-properties", "kind");
    sf_kvCollections.put("experimental-properties", "value");

    sf_nameTarget = new QName("http://drugbank.ca", "target");
    sf_nameEnzyme = new QName("http://drugbank.ca", "enzyme");
    sf_nameTransporter = new QName("http://drugbank.ca", "transporter");
    sf_nameCarrier = new QName("http://drugbank.ca", "carrier");

    sf_nameDrugInteractions = new QName("http://drugbank.ca", "drug-interactions");
    sf_nameDrugInteraction = new QName("http://drugbank.ca", "drug-interaction");

    sf_geneAssocNameType = Maps.newHashMap();
    sf_geneAssocNameType.put(sf_nameTarget, LinkAnnotationType.DRUG_TARGET);
    sf_geneAssocNameType.put(sf_nameEnzyme, LinkAnnotationType.DRUG_ENZYME);
    sf_geneAssocNameType.put(sf_nameTransporter, LinkAnnotationType.DRUG_TRANSPORTER);
    sf_geneAssocNameType.put(sf_nameCarrier, LinkAnnotationType.DRUG_CARRIER);
  }

  @Override
  public DataSource getDataSource() {
    return DataSource.DRUG_BANK;
  }

  @Override
  public String[] getUrls() {
    // Builds a new one-element array on every call, so callers may change it without affecting the
    // constant.
    String[] urls = new String[1];
    urls[0] = sf_url;
    return urls;
  }

  /**
   * Returns the field itself rather than a copy, so changes made by a caller alter what
   * saveDrugInteractions later writes.
   */
  public List<String[]> getDrugInteractions() {
    return drugInteractions;
  }

  /**
   * Moves the data in the XML file into the dictionary table pdrug.DrugBank_Drug and into PREVIEW
   * drugs.
   * @param filePath the {@link File} to read
   * @throws PgkbException if there is an issue
   */
  @Override
  protected void storeData(File filePath) throws PgkbException {
    // drug and dbOps live outside the try so the error message can report the last parsed drug and
    // the count reached.
    Session session = null;
    Session dictSession = null;
    InputStream in = null;
    XMLEventReader reader = null;
    int dbOps = 0;
    DrugBankDrug drug = null;

    try {
      // Two sessions: PREVIEW receives the processed drugs and the dictionary session receives the
      // raw DrugBankDrug rows.
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      dictSession = HibernateUtils.getDictionarySession();
      in = new FileInputStream(filePath);
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // Keeps the parser from resolving external entities, so the file's own content is the only
      // content read.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      reader = factory.createXMLEventReader(in);

      // Each drug is kept in the dictionary table as well, which drug.Command reads. The loop ends
      // when parseDrug reaches the end of the stream without starting another drug element.
      while ((drug = parseDrug(reader, dictSession)) != null) {
        // the table keeps the SMILES and the external ids that the parser puts in the drug's maps
        drug.setSmilesStringCanonical(drug.getCalculated().get("SMILES"));
        drug.setPubchemCompoundId(drug.getExternalIds().get("PubChem Compound"));
        drug.setPubchemSubstanceId(drug.getExternalIds().get("PubChem Substance"));
        drug.setChebiId(drug.getExternalIds().get("ChEBI"));
        drug.setKeggCompoundId(drug.getExternalIds().get("KEGG Compound"));
        drug.setKeggDrugId(drug.getExternalIds().get("KEGG Drug"));
        // Saving and committing per drug makes each dictionary row permanent before the PREVIEW
        // step, so a later failure leaves earlier rows in place.
        dictSession.saveOrUpdate(drug);
        HibernateUtils.commit(dictSession);
        // Only drugs that processDrug updated or created, and so returned non-null, count toward
        // dbOps.
        Drug pgkbDrug = processDrug(session, drug);
        if (pgkbDrug != null) {
          dbOps++;
        }
      }
      // Runs once, after all drugs; when the final count is a nonzero multiple of 50, such as 100,
      // the PREVIEW session is closed and a fresh one opened, and the finally block closes
      // whichever is current.
      if ((dbOps > 0) && (dbOps % 50 == 0)) {
        HibernateUtils.close(session);
        session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      }

    } catch (Exception ex) {
      // If parseDrug itself throws, drug still holds the previous drug, because the assignment in
      // the loop condition never completed.
      throw new PgkbException("Error parsing drug " + drug + "(" + dbOps + ") from file: " + filePath, ex);
    } finally {
      // The reader is closed before the stream it wraps, then both sessions are closed.
      XmlUtils.closeQuietly(reader);
      IOUtils.closeQuietly(in);
      HibernateUtils.close(session);
      HibernateUtils.close(dictSession);
    }
  }

  /**
   * Moves the drug parsed and harvested from the XML into the database.
   * @param session the Hibernate {@link Session} to use
   * @param drug the {@link DrugBankDrug} drug to move
   * @return the drug created/updated
   * @throws PgkbException if there is an issue
   */
  @Nullable
  protected Drug processDrug(Session session, DrugBankDrug drug) throws PgkbException {
    Drug pgkbDrug = null;
    try {
      // The match is by DrugBank cross-reference on the primary accession, which parseDrug filled
      // from the drugbank-id text joined with "|".
      Set<Drug> pgkbDrugs = DrugUtils.lookupDrug(session, CrossReferenceResource.DRUGBANK,
          drug.getPrimaryAccessionNo());
      // Only an exact single match is updated; zero or several matches both fall through to the
      // approval check.
      if (pgkbDrugs.size() == 1) {
        pgkbDrug = pgkbDrugs.iterator().next();
        sf_logger.info("UPDATE " + drug.getPrimaryAccessionNo() +
            " to " + pgkbDrug.getAccessionId());
        DrugDictUtils.updateDrug(session, pgkbDrug, drug);
        HibernateUtils.commit(session);
      } else if ((drug.getState() != null) && drug.getState().contains("approved")) {
        // State holds the groups joined with "|", so a value such as "approved|investigational"
        // passes the contains check and creates a new drug.
        sf_logger.info("NEW " + drug.getPrimaryAccessionNo() + " to " + drug.getGenericName());
        pgkbDrug = DrugDictUtils.makeDrug(session, drug);
        HibernateUtils.commit(session);
      } else {
        // Neither matched nor approved: nothing is written and null is returned.
        sf_logger.info("UNAPPROVED " + drug.getGenericName());
      }
    } catch (PgkbException ex) {
      sf_logger.warn("Couldn't move DrugBank data for " + drug.getPrimaryAccessionNo() + ", rolling back", ex);
      // Returns whatever was assigned before the failure, so an update that fails after the lookup
      // still returns the matched drug.
      HibernateUtils.rollback(session);
    }
    return pgkbDrug;
  }

  /**
   * Extracts a single drug from an XML source document.  The {@link XMLEventReader} should be positioned at the start of
   * the a drug element.
   *
   * @param reader the XMLEventReader which is the position of the start of a drug element
   * @param session if not null, used to create a drug via {@link HibernateUtils#newInstance(Session, Class)}
   * @return an populated DrugBank drug
   * @throws PgkbException if there is a parsing error
   */
  @Nullable
  protected DrugBankDrug parseDrug(XMLEventReader reader, @Nullable Session session) throws PgkbException {
    //the element names
    final QName DRUG = new QName("http://drugbank.ca", "drug");
    // The drugs wrapper is consumed without being pushed, so a drug element sits at stack depth 1
    // and its direct children at depth 2.
    final QName DRUGS = new QName("http://drugbank.ca", "drugs");
    final QName DRUGBANK_ID = new QName("http://drugbank.ca", "drugbank-id");
    //hold the final drug element
    DrugBankDrug drug = null;
    // Holds the last drugbank-id read in this drug and is passed to parseDrugInteractions; it is
    // still null if drug-interactions comes before any drugbank-id.
    String drugBankId = null;
    //keep track of the properties
    Multimap<String, String> propertyMap = HashMultimap.create();
    //keep track of nested nodes
    Stack<String> nodeStack = new Stack<>();

    try {
      while (reader.hasNext()) {
        // Peeking leaves the event unconsumed, so helpers called below start on the same start
        // element; the single nextEvent at the bottom of the loop advances past it.
        XMLEvent event = reader.peek();
        StartElement start;
        if (event.isStartElement()) {
          start = event.asStartElement();
          if (DRUGS.equals(start.getName())) {
            if (reader.hasNext()) {
              // continue skips the bottom nextEvent, because this branch has already consumed the
              // event.
              reader.nextEvent();  // skip any "drugs" element without tracking it
            }
            continue;
          }

          // Pushed before any branch so that the depth test below counts this element.
          nodeStack.push(start.getName().getLocalPart());

          //start adding stuff
          if (DRUG.equals(start.getName()) && !nodeStack.contains("drug-interaction")) {
            // When debug logging is on, or no session is given, a plain instance is built instead
            // of going through HibernateUtils.
            if (session != null && !sf_logger.isDebugEnabled()) {
              drug = HibernateUtils.newInstance(session, DrugBankDrug.class);
            } else {
              drug = new DrugBankDrug();
            }
          }

          //see if it contains a gene association
          if (sf_nameTarget.equals(start.getName())) {
            // handleGene reads up to the closing target tag and leaves it peeked; the bottom
            // nextEvent consumes it without going through the end-element branch.
            DrugBankGeneAssociation target = handleGene(reader, sf_nameTarget);
            drug.addGeneAssociation(target);
          }
          if (sf_nameEnzyme.equals(start.getName())) {
            DrugBankGeneAssociation enzyme = handleGene(reader, sf_nameEnzyme);
            drug.addGeneAssociation(enzyme);
          }
          if (sf_nameTransporter.equals(start.getName())) {
            DrugBankGeneAssociation trans = handleGene(reader, sf_nameTransporter);
            drug.addGeneAssociation(trans);
          }
          if (sf_nameCarrier.equals(start.getName())) {
            DrugBankGeneAssociation carrier = handleGene(reader, sf_nameCarrier);
            drug.addGeneAssociation(carrier);
          }
          if (sf_nameDrugInteractions.equals(start.getName())) {
            // The whole drug-interactions subtree is consumed here, so its nested drug and name
            // elements never reach the drug or property checks.
            parseDrugInteractions(reader, drugBankId);
          } else {
            //see if it's a property we have
            if (sf_propertyMap.containsKey(start.getName().getLocalPart())) {
              // List properties collect every item text; processCollection stops at the
              // collection's end tag, so the entry pushed above is popped here.
              if (sf_collections.keySet().contains(start.getName().getLocalPart())) {
                Set<String> collection = processCollection(reader,
                    start.getName().getLocalPart(),
                    sf_collections.get(start.getName().getLocalPart()));
                // The closing collection tag is consumed by the bottom nextEvent and never reaches
                // the end-element branch, hence the manual pop.
                nodeStack.pop();
                propertyMap.putAll(start.getName().getLocalPart(), collection);
              } else {
                // Consumes the start element so the peek sees its content, either text or an
                // immediate end tag.
                if (reader.hasNext()) {
                  reader.nextEvent();
                  XMLEvent charEvent = reader.peek();
                  if (charEvent.isCharacters()) {
                    Characters chars = charEvent.asCharacters();
                    // Depth 2 means a direct child of drug; a nested name such as drug, salts,
                    // salt, name sits at depth 4 and is skipped, and its end tag later pops it.
                    if (nodeStack.size() == 2) {  //we are only interested in top level properties, ignore nested properties
                      String text;
                      try {
                        // getElementText reads the full text up to the end tag, which it also
                        // consumes, hence the pop; if it throws, only the first character chunk is
                        // used and the end tag is left for the end-element branch.
                        text = StringUtils.strip(reader.getElementText());
                        nodeStack.pop();
                      } catch (Exception ex) {
                        text = StringUtils.strip(chars.getData());
                      }
                      // HashMultimap drops a repeated value for the same element, so identical
                      // repeated texts are stored once.
                      propertyMap.put(start.getName().getLocalPart(), XmlUtils.cleanup(text));
                      if (DRUGBANK_ID.equals(start.getName())) {
                        drugBankId = XmlUtils.cleanup(text);
                      }
                    }
                  } else {
                    // An empty element such as <toxicity/> yields no text; its end tag is popped
                    // here and then consumed by the bottom nextEvent.
                    if (charEvent.isEndElement()) {
                      nodeStack.pop();
                    }
                  }
                }
              }
            }
          }

          //see if it's MAP data
          if (sf_kvCollections.keySet().contains(start.getName().getLocalPart())) {
            String collName = start.getName().getLocalPart();
            // With mixtures the items are mixture elements keyed by name with ingredients as
            // value, so a name X and ingredients "A + B" give {X="A + B"}.
            String collItem = ((List<String>) sf_kvCollections.get(collName)).get(0);
            String collKey = ((List<String>) sf_kvCollections.get(collName)).get(1);
            String collValue = ((List<String>) sf_kvCollections.get(collName)).get(2);
            Map<String, String> valueMap = processKeyValues(reader, collName, collItem, collKey, collValue);
            // processKeyValues stops on the section's end tag, which the bottom nextEvent
            // consumes, so the pop happens here.
            nodeStack.pop();

            //add them to the drug
            if ((drug != null) && (valueMap != null) && !valueMap.isEmpty()) {

              // A missing or failing add method turns into a PgkbException that ends parsing of
              // the whole file.
              String methodName = "add" + sf_kvMap.get(collName);
              Method addMethod;
              try {
                addMethod = DrugBankDrug.class.getMethod(methodName, Map.class);
                addMethod.invoke(drug, valueMap);
              } catch (Exception ex) {
                throw new PgkbException("Couldn't execute add method for " + collName, ex);
              }
            }
          }

        } else {
          if (event.isEndElement()) {
            EndElement end = event.asEndElement();
            //calling the setter methods and populate the drug
            if ((nodeStack.size() > 0)) {
              // A drug end tag outside any interaction completes the drug: every gathered property
              // is applied, the end tag is consumed and the drug returned.
              if (DRUG.equals(end.getName()) && !nodeStack.contains("drug-interaction")) {
                for (String propName : propertyMap.keySet()) {
                  String methodName = "set" + sf_propertyMap.get(propName);
                  // Several values for one property become a single string, for example synonyms A
                  // and B give "A|B" in the multimap's iteration order, which need not match
                  // document order.
                  String propertyValueJoined = Joiner.on("|").join(propertyMap.get(propName));
                  try {
                    Method setterMethod = DrugBankDrug.class.getMethod(methodName, String.class);
                    setterMethod.invoke(drug, propertyValueJoined);
                  } catch (Exception ex) {
                    throw new PgkbException("Couldn't execute setter method for " + end.getName().getLocalPart(), ex);
                  }
                }
                if (reader.hasNext()) {
                  reader.nextEvent();
                }
                // Returning here leaves the reader just past this drug's end tag, where the next
                // parseDrug call resumes.
                return drug;
              } else {
                // The pop removes the top entry whatever its name; it does not check that the
                // entry matches this end tag.
                nodeStack.pop();
              }
            }
          }
        }
        // Consumes the event that was peeked, or, after a helper returned, the end tag it left
        // peeked.
        reader.nextEvent();
      }
    } catch (XMLStreamException ex) {
      throw new PgkbException("Error parsing DrugBank drug", ex);
    }
    // Reached only when the stream ends: null if no drug element was started, otherwise a drug
    // whose setters were never applied.
    return drug;
  }


  /**
   * Consumes a drug-interactions subtree, adding one {fromDrug, otherDrugId, name, description}
   * array to drugInteractions per closing drug-interaction tag, and returns with the closing
   * drug-interactions tag peeked.
   */
  private void parseDrugInteractions(XMLEventReader reader, String fromDrug) throws PgkbException {

    final QName DRUG = new QName("http://drugbank.ca", "drug");
    final QName NAME = new QName("http://drugbank.ca", "name");
    final QName DESCRIPTION = new QName("http://drugbank.ca", "description");
    // These are not cleared between interactions, so an interaction lacking a child element reuses
    // the value from the one before it.
    String toDrug = null;
    String name = null;
    String description = null;

    try {
      while (reader.hasNext()) {
        XMLEvent event = reader.peek();
        if (event.isEndElement()) {
          EndElement end = event.asEndElement();
          // Returns without consuming, so the caller's bottom nextEvent consumes the closing tag.
          if (sf_nameDrugInteractions.equals(end.getName())) {
            return;
          }
          if (sf_nameDrugInteraction.equals(end.getName())) {
            // saveDrugInteractions uses only entries 0, 1 and 3; the name at index 2 is kept but
            // not saved.
            drugInteractions.add(new String[] {
                fromDrug,
                toDrug,
                name,
                description
            });
          }

        } else if (event.isStartElement()) {
          StartElement start = event.asStartElement();
          if (DRUG.equals(start.getName())) {
            // The nested drug element's text is the other drug's identifier, later resolved as a
            // DrugBank cross-reference.
            toDrug = getStringContents(reader);
          } else if (NAME.equals(start.getName())) {
            name = getStringContents(reader);
          } else if (DESCRIPTION.equals(start.getName())) {
            description = getStringContents(reader);
          }
        }
        // getStringContents has already consumed the child's end tag, so this nextEvent moves on
        // to the event after it.
        reader.nextEvent();
      }
    } catch (Exception ex) {
      throw new PgkbException("Error parsing drug interactions", ex);
    }
  }

  /**
   * Reads the text of the start element the reader is peeking at; it returns null for an empty
   * element and then leaves that element's end tag unconsumed.
   */
  @Nullable
  private static String getStringContents(XMLEventReader reader) throws XMLStreamException {

    // should be on the start element
    String text = null;
    reader.nextEvent();
    XMLEvent charEvent = reader.peek();
    if (charEvent.isCharacters()) {
      Characters chars = charEvent.asCharacters();
      try {
        // On success getElementText also consumes the end tag; if it throws, only the first
        // character chunk is used.
        text = StringUtils.strip(reader.getElementText());
      } catch (Exception ex) {
        text = StringUtils.strip(chars.getData());
      }
      text = XmlUtils.cleanup(text);
    }
    return text;
  }

  /**
   * Turns each gathered interaction into an uncurated drug–drug link in PREVIEW and returns how
   * many were saved; with an empty list no session is opened and 0 is returned.
   */
  public int saveDrugInteractions() throws PgkbException {

    int savedInteractions = 0;
    if (drugInteractions != null && drugInteractions.size() > 0) {

      Session session = null;
      // Each link records the user name taken from this environment variable.
      String user = System.getenv("DRAMEVEL_USER");

      try {
        session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

        for (String[] fields : drugInteractions) {
          try {

            // Both ends are resolved by DrugBank cross-reference; fields[0] is the drug whose
            // record held the interaction.
            Drug fromDrug = DrugUtils.getDrugFromXref(session, CrossReferenceResource.DRUGBANK, fields[0]);
            Drug toDrug = DrugUtils.getDrugFromXref(session, CrossReferenceResource.DRUGBANK, fields[1]);

            LinkAnnotation link = HibernateUtils.newInstance(session, DbLinkAnnotation.class);
            link.setObject1(fromDrug);
            link.setObject2(toDrug);
            link.setType(LinkAnnotationType.DRUG_DRUG_INTERACTION);
            link.setText(fields[3]);
            link.setUserId(user);
            link.addSource(DataSource.DRUG_BANK);
            link.setCurated(false);
            session.save(link);

            savedInteractions++;

            // Commits every 50 saves and replaces the session every 200; since 200 is a multiple
            // of 50, each replacement comes right after a commit.
            if (savedInteractions % 50 == 0) {
              HibernateUtils.commit(session);
            }
            if (savedInteractions % 200 == 0) {
              HibernateUtils.close(session);
              session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
            }
          } catch (PgkbException ex) {
            // A PgkbException for one interaction is logged and the loop moves on; any other
            // exception aborts the whole run.
            sf_logger.error("Error saving interaction", ex);
          }
        }
        // Commits the tail, for example links 201 to 230 of 230.
        HibernateUtils.commit(session);

      } catch (Exception ex) {
        // Rethrown unwrapped so callers see the original PgkbException rather than a wrapper.
        if (ex instanceof PgkbException) {
          throw (PgkbException)ex;
        }
        throw new PgkbException("Error saving drug interactions", ex);
      } finally {
        HibernateUtils.close(session);
      }
    }

    return savedInteractions;
  }

  /**
   * Handles DrugBank drug target information.
   * @param reader the XMLEventReader which is the position of the start of a target element
   * @param type a target, enzyme, carrier, or transporter
   * @return a {@link DrugBankGeneAssociation} object
   * @throws PgkbException if there is a parsing error
   */
  @Nullable
  private DrugBankGeneAssociation handleGene(XMLEventReader reader, QName type) throws PgkbException {

    // Stays null if the reader or type is null, or the stream ends before the association starts.
    DrugBankGeneAssociation gene = null;
    if ((reader != null) && (type != null)) {
      StartElement start;

      try {
        while (reader.hasNext()) {
          XMLEvent event = reader.peek();

          if (event.isStartElement()) {
            start = event.asStartElement();

            // The partner attribute carries no namespace, so it is looked up with an
            // empty-namespace QName and becomes the association id.
            if (type.equals(start.getName())) {
              gene = new DrugBankGeneAssociation();

              gene.setType(sf_geneAssocNameType.get(type));

              Attribute attrPartner = start.getAttributeByName(new QName("", "partner"));
              if (attrPartner != null) {
                String partner = attrPartner.getValue();
                gene.setId(partner);
              }
            } else if (start.getName().equals(new QName("http://drugbank.ca", "known-action"))) {
              // Consumes the start tag; only the first character chunk is compared,
              // case-insensitively, with "yes".
              reader.nextEvent();
              event = reader.peek();
              if (event.isCharacters()) {
                Characters charAction = event.asCharacters();
                if ((charAction != null) && (charAction.getData().equalsIgnoreCase("yes"))) {
                  gene.setKnownAction(true);
                }
              }
            } else if (start.getName().equals(new QName("http://drugbank.ca", "action"))) {
              reader.nextEvent();
              event = reader.peek();
              if (event.isCharacters()) {
                Characters charAction = event.asCharacters();
                // Each action element adds one action, read from its first character chunk only.
                gene.addAction(charAction.getData());
              }
            }

          } else if (event.isEndElement()) {
            EndElement end = event.asEndElement();
            // Returns with the closing tag peeked; parseDrug's bottom nextEvent consumes it.
            if (type.equals(end.getName())) {
              return gene;
            }
          }
          reader.nextEvent();
        }

      } catch (Exception ex) {
        throw new PgkbException("Error parsing target data", ex);
      }
    }

    return gene;
  }

  /**
   * Used for parsing DrugBank key/value collections such as mixtures/ingredients.
   * @param reader the XMLEventReader which is the position of the start of a collection element
   * @param collectionName the overall collection element name we are processing
   * @param itemName the collection item element name we are processing
   * @param keyName the element name to use as a key in the KV map
   * @param valueName the element name to use as a value in the KV map
   * @return a map of K,V from the section
   * @throws XMLStreamException if there is a parsing error
   */
  private Map<String, String> processKeyValues(XMLEventReader reader, String collectionName, String itemName,
                                                     String keyName, String valueName) throws XMLStreamException {

    // Names are compared by local part only, so elements of the same name in any namespace match.
    Map<String, String> keyValues = Maps.newHashMap();
    if (reader != null) {
      String key = null;
      String value = null;

      while (reader.hasNext()) {
        XMLEvent event = reader.peek();
        StartElement start;

        if (event.isStartElement()) {
          start = event.asStartElement();

          if (start.getName().getLocalPart().equals(keyName)) {
            reader.nextEvent();

            XMLEvent keyCharEvent = reader.peek();
            if (keyCharEvent.isCharacters()) {
              Characters keyChars = keyCharEvent.asCharacters();
              // key and value are reset after each item, so an item without a key element is
              // stored under a null key, which HashMap allows.
              key = StringUtils.strip(keyChars.getData());
            }
          }

          if (start.getName().getLocalPart().equals(valueName)) {
            reader.nextEvent();

            XMLEvent valueCharEvent = reader.peek();
            if (valueCharEvent.isCharacters()) {
              Characters valueChars = valueCharEvent.asCharacters();
              value = StringUtils.strip(valueChars.getData());
            }
          }

        } else if (event.isEndElement()) {
          EndElement end = event.asEndElement();
          // A later item with the same key replaces the earlier value.
          if (end.getName().getLocalPart().equals(itemName)) {
            keyValues.put(key, value);
            key = null;
            value = null;
          } else if (end.getName().getLocalPart().equals(collectionName)) {
            return keyValues;
          }
        }
        // Advances past the peeked event, including the characters just read for a key or value.
        reader.nextEvent();
      }
    }
    return keyValues;
  }

  /**
   * This is the DrugBank collection handler.
   * @param reader the XMLEventReader which is the position of the start of a collection element
   * @param collectionName the collection element name
   * @param keyName the element name we are processing
   * @return the set of element values in the collection
   * @throws XMLStreamException if there is a parsing error
   */
  private Set<String> processCollection(XMLEventReader reader, String collectionName,
                                               String keyName) throws XMLStreamException {

    // A Set, so repeated item texts are kept once.
    Set<String> values = Sets.newHashSet();
    if (reader != null) {

      while (reader.hasNext()) {
        XMLEvent event = reader.peek();
        StartElement start;

        if (event.isStartElement()) {
          start = event.asStartElement();

          if (start.getName().getLocalPart().equals(keyName)) {
            reader.nextEvent();

            XMLEvent keyCharEvent = reader.peek();
            if (keyCharEvent.isCharacters()) {
              Characters keyChars = keyCharEvent.asCharacters();
              String text;
              try {
                // On success getElementText consumes the item's end tag; if it throws, the first
                // character chunk is used.
                text = reader.getElementText();
              } catch (Exception ex) {
                text = keyChars.getData();
              }
              // Cleaned before stripping, the reverse of the order in parseDrug's simple
              // properties.
              values.add(StringUtils.strip(XmlUtils.cleanup(text)));
            }
          }
        } else if (event.isEndElement()) {
          EndElement end = event.asEndElement();
          // Returns with the collection's end tag peeked for the caller to consume.
          if (end.getName().getLocalPart().equals(collectionName)) {
            return values;
          }
        }
        reader.nextEvent();
      }
    }
    return values;
  }
}
