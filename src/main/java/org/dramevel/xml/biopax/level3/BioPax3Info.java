/*
 * Builds a BioPAX Level 3 model from pathways loaded through a Hibernate session. The constructor
 * seeds the model with a provenance and a human BioSource that carries a taxonomy xref. Each
 * generateInfo call then adds a Pathway element. It fills that pathway either with meta data
 * (drugs, diseases and genes as physical entities) or with its interactions, whose participants
 * are created recursively. Element ids are built from fixed prefixes plus accession ids or names.
 * Component elements, xrefs and entity references are looked up by id before being created, so one
 * instance can collect several pathways into one model, which getBioPaxModel returns.
 */
package org.dramevel.xml.biopax.level3;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.biopax.paxtools.model.BioPAXElement;
import org.biopax.paxtools.model.BioPAXFactory;
import org.biopax.paxtools.model.BioPAXLevel;
import org.biopax.paxtools.model.Model;
import org.biopax.paxtools.model.level3.BioSource;
import org.biopax.paxtools.model.level3.Controller;
import org.biopax.paxtools.model.level3.Dna;
import org.biopax.paxtools.model.level3.DnaReference;
import org.biopax.paxtools.model.level3.DnaRegion;
import org.biopax.paxtools.model.level3.DnaRegionReference;
import org.biopax.paxtools.model.level3.EntityReference;
import org.biopax.paxtools.model.level3.Interaction;
import org.biopax.paxtools.model.level3.Pathway;
import org.biopax.paxtools.model.level3.PhysicalEntity;
import org.biopax.paxtools.model.level3.Process;
import org.biopax.paxtools.model.level3.Protein;
import org.biopax.paxtools.model.level3.ProteinReference;
import org.biopax.paxtools.model.level3.Provenance;
import org.biopax.paxtools.model.level3.Rna;
import org.biopax.paxtools.model.level3.RnaReference;
import org.biopax.paxtools.model.level3.RnaRegion;
import org.biopax.paxtools.model.level3.RnaRegionReference;
import org.biopax.paxtools.model.level3.SimplePhysicalEntity;
import org.biopax.paxtools.model.level3.SmallMolecule;
import org.biopax.paxtools.model.level3.SmallMoleculeReference;
import org.biopax.paxtools.model.level3.UnificationXref;
import org.biopax.paxtools.model.level3.Xref;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.Gene;
import org.dramevel.api.pathway.BasicInteraction;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Entity;
import org.dramevel.api.pathway.InteractionClassification;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.util.PathwayUtils;
import org.dramevel.xml.biopax.BiopaxBase;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class contains info about pathway Using BioPax 3.0
 *
 */
public class BioPax3Info extends BiopaxBase
{
  /**
   * Every element is added to this one model, so it accumulates across all generateInfo calls on
   * this instance.
   */
  private Model m_biopaxModel;
  /**
   * Replaced on each generateInfo call; components and the disease comment always go to the most
   * recently generated pathway.
   */
  private Pathway m_pathway;
  /**
   * Attached as the data source of every generated pathway.
   */
  private Provenance m_dramevelProvenance;
  /**
   * Set as the organism of each pathway and of every entity reference except small molecule
   * references.
   */
  private BioSource m_human;

  /**
   * Joins the parts of every generated id; see createPhysicalEntityId for a traced example.
   */
  private static final String  ID_SEPARATOR            = ".";
  private static final String  PATHWAY_ID_PREFIX      = "pgkb.pwy"   + ID_SEPARATOR;
  private static final String  PHYSICAL_ENTITY_PREFIX = "pgkb.pe"    + ID_SEPARATOR;
  private static final String  ENTITY_REFERENCE_PREFIX = "pgkb.ef"   + ID_SEPARATOR;
  private static final String  XREF_PREFIX            = "pgkb.xref"  + ID_SEPARATOR;

  private static Logger        sf_logger               = LoggerFactory.getLogger(BioPax3Info.class.getName());


  /**
   * default constructor
   */
  public BioPax3Info()
  {
    BioPAXFactory level3Factory = BioPAXLevel.L3.getDefaultFactory();
    m_biopaxModel = level3Factory.createModel();
    // Registers prefixes for the XML Schema and RDF Schema namespaces in the model's prefix map.
    Map<String, String> nspMap = m_biopaxModel.getNameSpacePrefixMap();
    nspMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
    nspMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
    m_dramevelProvenance = m_biopaxModel.addNew(Provenance.class, "dramevel");
    m_dramevelProvenance.addName("DrameVel");
    m_dramevelProvenance.addComment("dramevel.org");

    // add human
    final String human = "Homo Sapiens";
    // The BioSource id is derived from the display name through nameToId, while the display and
    // standard names keep the readable form.
    m_human = m_biopaxModel.addNew(BioSource.class, PathwayUtils.nameToId(human));
    m_human.setDisplayName(human);
    m_human.setStandardName(human);
    
    // The taxonomy database name and id are constants inherited from the base class; only the
    // xref's element id is fixed here.
    UnificationXref taxonXref = m_biopaxModel.addNew(UnificationXref.class, "NCBI_Taxonomy9606");
    taxonXref.setDb(NCBI_TAXON_DB_NAME);
    taxonXref.setId(HUMAN_TAXON_ID);
    m_human.addXref(taxonXref);
  }

  /**
   * method for loading data for Pathway
   * @param session session the pathway was loaded in, to load its components
   * @param pathway - pathway object that I am looking for
   * @throws PgkbException on error generating the data
   */
  public void generateInfo(Session session, org.dramevel.api.pathway.Pathway pathway, boolean metaDataOnly) throws PgkbException
  {
    // The pathway element must exist before either branch runs, because both branches write to
    // m_pathway.
    generateModelDefinitionData(pathway.getName());
    // Meta data mode adds no pathway components; it only creates drugs, diseases and genes, plus
    // the diseases comment on the pathway.
    if (metaDataOnly)
    {
      generatePathwayMetaData(pathway);
    }
    else
    {
      generatePathwayData(session, pathway);
    }
  }

  /**
   * create base pathway info
   */
  private void generateModelDefinitionData(String pathwayName)
  {
    // model definition data - no need to save in database
    String id = PathwayUtils.nameToId(PATHWAY_ID_PREFIX + pathwayName);
    // The id comes from the name rather than the accession id, passed through nameToId together
    // with the pathway prefix.
    m_pathway = m_biopaxModel.addNew(Pathway.class, id);
    m_pathway.setStandardName(pathwayName);
    m_pathway.setDisplayName(pathwayName);
    m_pathway.addDataSource(m_dramevelProvenance);
    
    m_pathway.setOrganism(m_human);
  }

  private void generatePathwayData(Session session, org.dramevel.api.pathway.Pathway pathway)
  {
    Set<AccessionIdentifier> components = pathway.getPathwayComponents();
    // Iterates over the accession identifiers of the pathway's components, each resolved against
    // the same session.
    for (AccessionIdentifier component : components)
    {
      // Entities are reached through the interactions; only interactions are pathway components.
      BioPAXElement element = getComponentElement(session, pathway.getAccessionId(), component);
      // Physical entities returned here are already in the model as participants, so they are not
      // also added as pathway components.
      if (element instanceof Interaction)
      {
        m_pathway.addPathwayComponent((Interaction)element);
      }
      else if (element == null)
      {
        // Components that are neither an entity, a conversion nor a control are only logged;
        // nothing is added to the model for them.
        sf_logger.warn("generatePathwayData: unrecognized object type " +
            component.getObjectType().getDisplayName());
      }
    }
  }

  /**
   * lookup, or create the biopax element of a pathway component: a Protein for an entity of a
   * gene, a PhysicalEntity for one of a disease, a SmallMolecule for any other entity, and a
   * conversion or control of the component's classification with its participants
   * @return found or created element, or null for other components
   */
  private BioPAXElement getComponentElement(Session session, String pathwayId, AccessionIdentifier component)
  {
    // Uses the same id scheme as the meta data entities: the object type short name, the pathway
    // accession id and the component accession id.
    String id = createPhysicalEntityId(pathwayId, component.getAccessionId(), component.getObjectType().getShortName());
    // An element found here is returned unchanged, so a participant shared by several interactions
    // maps to a single element and is built only once.
    BioPAXElement element = m_biopaxModel.getByID(id);
    // The component is loaded even when an element already exists; its type decides which branch
    // below applies.
    Object object = session.load(component.getObjectType().getImplementingClass(), component.getAccessionId());
    if (element == null && object instanceof Entity)
    {
      // An entity with a reference takes its names, class and cross references from the referenced
      // object; an entity without one uses itself.
      AccessionIdentifier ref = ((Entity)object).getReference() == null ? (Entity)object
          : (AccessionIdentifier)session.load(((Entity)object).getReference().getObjectType().getImplementingClass(),
          ((Entity)object).getReference().getAccessionId());
      // A gene reference becomes a Protein, a disease a plain PhysicalEntity, and anything else a
      // SmallMolecule.
      Class<? extends PhysicalEntity> peClass = ref instanceof Gene ? Protein.class : ref instanceof Disease
          ? PhysicalEntity.class : SmallMolecule.class;
      element = m_biopaxModel.addNew(peClass, id);
      // For a gene the display name is its name and the standard name its symbol; other references
      // use their name for both. The cast requires the reference to implement
      // CrossReferencesAware.
      addPropertiesToBiopaxElement((PhysicalEntity)element, ref.getName(), ref instanceof Gene ? ((Gene)ref).getSymbol()
          : ref.getName(), ((CrossReferencesAware)ref).getCrossReferences());
    }
    else if (element == null && (object instanceof Conversion || object instanceof Control))
    {
      BasicInteraction interaction = (BasicInteraction)object;
      // With no classification set, a Conversion falls back to CONVERSION and a Control to
      // CONTROL.
      InteractionClassification type = interaction.getInteractionClassification() != null
          ? interaction.getInteractionClassification()
          : object instanceof Conversion ? InteractionClassification.CONVERSION : InteractionClassification.CONTROL;
      // capitalize upper-cases only the first character, so the classification short name must
      // match a Level 3 interface name apart from that letter. The element is added before its
      // participants are processed, so a participant that leads back to this component finds it
      // through getByID instead of recursing again.
      element = m_biopaxModel.addNew(BioPAXLevel.L3.getInterfaceForName(StringUtils.capitalize(type.getShortName())), id);
      ((Interaction)element).setStandardName(interaction.getName());
      ((Interaction)element).setDisplayName(interaction.getName());
      // Each participant is resolved recursively through this same method, which creates its
      // entity or nested interaction as needed.
      for (AccessionIdentifier participant : interaction.getParticipants())
      {
        BioPAXElement participantElement = getComponentElement(session, pathwayId, participant);
        // Participants of unrecognised types yield null and are left out of the interaction.
        if (participantElement == null)
        {
          continue;
        }
        // For a conversion, listed inputs go to the left side and every other participant to the
        // right side. For a control, listed controllers are added as controllers and every other
        // participant as controlled.
        if (object instanceof Conversion && ((Conversion)object).getInputs().contains(participant))
        {
          ((org.biopax.paxtools.model.level3.Conversion)element).addLeft((PhysicalEntity)participantElement);
        }
        else if (object instanceof Conversion)
        {
          ((org.biopax.paxtools.model.level3.Conversion)element).addRight((PhysicalEntity)participantElement);
        }
        else if (((Control)object).getControllers().contains(participant))
        {
          ((org.biopax.paxtools.model.level3.Control)element).addController((Controller)participantElement);
        }
        else
        {
          ((org.biopax.paxtools.model.level3.Control)element).addControlled((Process)participantElement);
        }
      }
    }
    // Returns the existing element, the newly built one, or null when nothing existed and the
    // object is neither an entity, a conversion nor a control.
    return element;
  }
  /**
   * create all the meta data biopax elements
   * - drugs, diseases, etc 
   */
  private void generatePathwayMetaData(org.dramevel.api.pathway.Pathway pathway)
  {
    // drugs
    Set<Drug> drugs = pathway.getDrugs();
    for (Drug drug : drugs)
    {
      // Same id scheme as getComponentElement, built from the drug's own object type short name.
      String id = createPhysicalEntityId(pathway.getAccessionId(), drug.getAccessionId(), drug.getObjectType().getShortName());
      SmallMolecule sm = m_biopaxModel.addNew(SmallMolecule.class, id);
      // Drugs use their name as both display name and standard name.
      addPropertiesToBiopaxElement(sm, drug.getName(), drug.getName(), drug.getCrossReferences());
      sf_logger.info("creating drug {}", id);
    }

    // diseases
    StringBuilder diseasesBuilder = new StringBuilder();
    Set<Disease> diseases = pathway.getDiseases();
    for (Disease disease : diseases)
    {
      String id = createPhysicalEntityId(pathway.getAccessionId(), disease.getAccessionId(), disease.getObjectType().getShortName());
      // Each disease appends "accessionId::name" and a tab. Two diseases A (name x) and B (name y)
      // give "A::x\tB::y\t".
      diseasesBuilder.append(disease.getAccessionId() + "::" + disease.getName() +  "\t");
      PhysicalEntity dis = m_biopaxModel.addNew(PhysicalEntity.class, id);
      dis.addComment("pgkb.type==" + PgkbType.DISEASE.getName());
      addPropertiesToBiopaxElement(dis, disease.getName(), disease.getName(), disease.getCrossReferences());
      sf_logger.info("creating disease {}", id);
    }
    // Added even with no diseases, in which case the comment is just the prefix.
    m_pathway.addComment("pgkb.diseases==" + diseasesBuilder);

    // genes
    Set<Gene> genes = pathway.getGenes();
    for (Gene gene : genes)
    {
      String id = createPhysicalEntityId(pathway.getAccessionId(), gene.getAccessionId(),
          gene.getObjectType().getShortName());
      Protein protein = m_biopaxModel.addNew(Protein.class, id);
      // The symbol becomes the standard name, so genes sharing a symbol share one
      // ProteinReference.
      addPropertiesToBiopaxElement(protein, gene.getName(), gene.getSymbol(), gene.getCrossReferences());
      sf_logger.info("creating gene {}", id);
    }
  }

  /**
   * helper to set physical entity properties
   */
  private void addPropertiesToBiopaxElement(PhysicalEntity element, String displayName, String standardName, Set<CrossReference> xrefs)
  {
    // The standard name must be set before getEntityReference runs, because the reference id and
    // name are derived from it.
    element.setDisplayName(displayName);
    element.setStandardName(standardName);

    // entity reference
    EntityReference entityReference = getEntityReference(element);
    // Only simple physical entities can hold an entity reference; a plain PhysicalEntity such as a
    // disease gets null from getEntityReference anyway.
    if (entityReference != null && element instanceof SimplePhysicalEntity)
    {
      ((SimplePhysicalEntity)element).setEntityReference(entityReference);
    }

    // TODO pgkb.type==Drug for all the drugs?
    for (CrossReference xref : xrefs)
    {
      // see if we already have an xref
      String id = createXrefId(xref.getResource().getShortName(), xref.getResourceId());
      Xref biopaxXref = (UnificationXref) m_biopaxModel.getByID(id);
      if (biopaxXref == null)
      {
        // A new xref is created only on first sight; both branches then attach it to this element.
        biopaxXref = m_biopaxModel.addNew(UnificationXref.class, id);
        biopaxXref.setDb(xref.getResource().getShortName());
        biopaxXref.setId(xref.getResourceId());
        element.addXref(biopaxXref);
        sf_logger.info("creating xref " + id);
      }
      else
      {
        sf_logger.info("xref already exists " + id);
        element.addXref(biopaxXref);
      }
    }
  }

  /**
   * helper to create physical entity id
   */
  private String createPhysicalEntityId(String dramevelPathwayAccessionId, String entityAccessionId, String type)
  {
    // For type "gene", pathway PA1 and entity PA2 the id is "pgkb.pe.gene.PA1.PA2". The parts are
    // not normalised, unlike in the other id helpers.
    return PHYSICAL_ENTITY_PREFIX + type + ID_SEPARATOR + dramevelPathwayAccessionId + ID_SEPARATOR + entityAccessionId;
  }

  /**
   * helper to create xref id
   */
  private String createXrefId(String name, String resourceId)
  {
    // Only the resource name goes through nameToId; the resource id is appended as given.
    return XREF_PREFIX + PathwayUtils.nameToId(name) + ID_SEPARATOR + resourceId;
  }

  /**
   * create entity reference id
   */
  private String createEntityReferenceId(String className, String name)
  {
    // The class name is the fully qualified interface name from Class.getName, followed by the
    // normalised standard name.
    return ENTITY_REFERENCE_PREFIX + className + ID_SEPARATOR + PathwayUtils.nameToId(name);
  }

  /**
   * lookup, or create entity reference if necessary
   * @return found or created entity reference
   */
  private EntityReference getEntityReference(PhysicalEntity element)
  {
    // Every branch follows the same pattern: build the id from the interface name and standard
    // name, return an existing reference, or else create one with that standard name.
    if (element instanceof Protein)
    {
      String id = createEntityReferenceId(Protein.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      ProteinReference proteinReference = m_biopaxModel.addNew(ProteinReference.class, id);
      proteinReference.setStandardName(element.getStandardName());
      proteinReference.setOrganism(m_human);
      return proteinReference;
    }

    else if (element instanceof Dna)
    {
      String id = createEntityReferenceId(Dna.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      DnaReference dnaReference = m_biopaxModel.addNew(DnaReference.class, id);
      dnaReference.setStandardName(element.getStandardName());
      dnaReference.setOrganism(m_human);
      return dnaReference;
    }
    else if (element instanceof DnaRegion)
    {
      String id = createEntityReferenceId(DnaRegion.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      DnaRegionReference dnaRegionReference = m_biopaxModel.addNew(DnaRegionReference.class, id);
      dnaRegionReference.setStandardName(element.getStandardName());
      dnaRegionReference.setOrganism(m_human);
      return dnaRegionReference;
    }
    else if (element instanceof SmallMolecule)
    {
      String id = createEntityReferenceId(SmallMolecule.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      // Unlike the other reference types, small molecule references are given no organism.
      SmallMoleculeReference smallMoleculeReference = m_biopaxModel.addNew(SmallMoleculeReference.class, id);
      smallMoleculeReference.setStandardName(element.getStandardName());
      return smallMoleculeReference;
    }
    else if (element instanceof Rna)
    {
      String id = createEntityReferenceId(Rna.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      RnaReference rnaReference = m_biopaxModel.addNew(RnaReference.class, id);
      rnaReference.setStandardName(element.getStandardName());
      rnaReference.setOrganism(m_human);
      return rnaReference;
    }
    else if (element instanceof RnaRegion)
    {
      String id = createEntityReferenceId(RnaRegion.class.getName(), element.getStandardName());
      EntityReference entityReference = (EntityReference) m_biopaxModel.getByID(id);
      if (entityReference != null)
      {
        return entityReference;
      }

      RnaRegionReference rnaRegionReference = m_biopaxModel.addNew(RnaRegionReference.class, id);
      rnaRegionReference.setStandardName(element.getStandardName());
      rnaRegionReference.setOrganism(m_human);
      return rnaRegionReference;
    }

    // Returned for any other type, such as a plain PhysicalEntity.
    return null;
  }

  /**
   * should be called after generateInfo
   * @return the built biopax model
   */
  public Model getBioPaxModel()
  {
    // Returns the live model field itself, so any later generateInfo call on this instance keeps
    // adding to it.
    return m_biopaxModel;
  }

}
