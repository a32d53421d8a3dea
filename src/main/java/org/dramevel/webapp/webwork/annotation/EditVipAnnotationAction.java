/*
 * Loads or saves the annotation record for one gene, selected by the geneId request parameter, and
 * parses the edit form's text fields into database objects. prepare runs first: it finds the
 * gene's existing record or builds a new one, then puts that record, its link annotations and the
 * gene's related variant, haplotype and splice variant annotations into request attributes. load
 * only returns SUCCESS. save checks the submitted version against the record, runs each list field
 * through a static parser, and either returns INPUT with field errors or copies the results onto
 * the record and commits. The m_hasErrors flag is shared state: while it is set, the *Display
 * getters return the raw submitted text instead of the stored values. The static helpers take a
 * Hibernate session and can save new rows into it before anything is committed.
 */
package org.dramevel.webapp.webwork.annotation;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Preparable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.dramevel.api.DataSource;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Person;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.api.annotation.VipAnnotation;
import org.dramevel.api.annotation.VipHaplotypeAnnotation;
import org.dramevel.api.annotation.VipSpliceVariantAnnotation;
import org.dramevel.api.annotation.VipVariantAnnotation;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbDataset;
import org.dramevel.db.DbPerson;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.db.annotation.DbVipAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.importer.PubMedArticle;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.AnnotationUtils;
import org.dramevel.util.CrossReferenceUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.OntologyUtils;
import org.dramevel.util.XmlUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit a VIP annotation.
 */
public class EditVipAnnotationAction extends BasicAction implements EditAware, HibernateAware, Preparable
{
  /**
   * Role words that may follow a drug name after a ';' in a drug entry. They are compared ignoring
   * case and choose the SUBSTRATE, INHIBITOR or INDUCER form of the drug or chemical link type in
   * processLinkAnnotations.
   */
  public static final String ROLE_SUBSTRATE = "substrate";
  public static final String ROLE_INHIBITOR = "inhibitor";
  public static final String ROLE_INDUCER = "inducer";
  private static final Logger sf_logger = LoggerFactory.getLogger(EditVipAnnotationAction.class);

  /**
   * One month/day/four-digit-year pattern serves two purposes: prepare uses it to render the three
   * date request attributes, and save uses it to parse the submitted last-reviewed date.
   */
  private SimpleDateFormat m_dateFormat = new SimpleDateFormat("MM/dd/yyyy");
  private String m_geneId;
  /**
   * Bound from the request. On save actions for a gene that has no record yet, prepare replaces it
   * with the id of the record it just created.
   */
  private long m_vipAnnId;
  /**
   * Version the form was rendered from. save compares it with the record's current version to
   * detect an edit made in between. For a record created in prepare, it is taken from the freshly
   * committed record so that the check passes.
   */
  private long m_version;
  private VipAnnotation m_vipAnnotation;
  private String m_description;
  private String m_submittedBy;
  private String m_pggPmid;
  private String m_updatedBy;
  private String m_reviewedBy;
  private String m_structuralInfo;
  private String m_appendix;
  private String m_isReviewed;
  private String m_keyPmids;
  private String m_diseases;
  private String m_phenotypes;
  private String m_drugs;
  private String m_pathways;
  private String m_lastReviewedDate;
  private String m_phenotypeDatasets;
  /**
   * Link annotations of the record grouped by type. AnnotationUtils.buildAnnotationLinkMap fills
   * it, and the view receives it as the "linkAnnotations" request attribute.
   */
  private Multimap<LinkAnnotationType, LinkAnnotation> m_linkAnnotations = TreeMultimap.create();
  /**
   * Filled by getRelatedVipAnnotations. Because these are sorted sets, entries that compare equal
   * are kept only once when the method runs more than once in a request.
   */
  private SortedSet<VipVariantAnnotation> m_vipVariants = Sets.newTreeSet();
  private SortedSet<VipHaplotypeAnnotation> m_vipHapAnns = Sets.newTreeSet();
  private SortedSet<VipSpliceVariantAnnotation> m_vipSpliceVarAnns = Sets.newTreeSet();
  /**
   * Set by save when any field fails to parse. It makes every *Display getter echo the user's raw
   * input so the form can be corrected and resubmitted.
   */
  private boolean m_hasErrors = false;


  public EditVipAnnotationAction()
  {
  }

  /**
   * Implements Preparable interface
   */
  @Override
  public void prepare()
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Initializing....");
    }
    try
    {
      // check if we've seen this gene before
      // if so, then load parameters. if not, create a new instance
      List rez = getHibernateSession().createQuery("from DbVipAnnotation vipAnn where vipAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
      // Exactly one match means the gene already has a record, and that record's link annotations
      // are loaded. No match, or more than one, falls through to building a new record.
      if (rez.size() == 1)
      {
        m_vipAnnotation = (VipAnnotation)rez.get(0);
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
      }
      else
      {
        // The XWork action name decides how the missing record is made. A "load..." action gets a
        // transient instance that is never saved and only renders an empty form. A "save..."
        // action gets a persisted instance, so the later save has a row with an id and a version.
        String actionName = ActionContext.getContext().getName();
        if (actionName.startsWith("load"))
        {
          m_vipAnnotation = new DbVipAnnotation();
        }
        else if (actionName.startsWith("save"))
        {
          m_vipAnnotation = HibernateUtils.newInstance(getHibernateSession(), DbVipAnnotation.class);
          m_vipAnnId = m_vipAnnotation.getId();
        }
        else
        {
          throw new UnsupportedOperationException("No support for action '"+actionName+"'");
        }
        // Session.get returns null when no accession row has this id, and the gene is then set to
        // null. The owner is the logged-in user.
        m_vipAnnotation.setGene((AccessionIdentifier) getHibernateSession().get(DbAccessionIdentifier.class, m_geneId));
        m_vipAnnotation.setUserId(getUser().getUserId());
        if (actionName.startsWith("save"))
        {
          // Saving and committing here, before save() runs, gives the new row a version. Copying
          // that version into m_version makes the concurrency check in save pass for a record
          // created in this same request.
          getHibernateSession().save(m_vipAnnotation);
          HibernateUtils.commit(getHibernateSession());
          m_version = m_vipAnnotation.getVersion();
        }
      }
      // The view reads the record from "myObj", and the three dates below are preformatted with
      // m_dateFormat. A null date leaves its attribute unset.
      setRequestAttribute("myObj", m_vipAnnotation);

      getRelatedVipAnnotations();
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      // override default formatting for date
      if (m_vipAnnotation.getSubmissionDate() != null)
        setRequestAttribute("dateSubmitted", m_dateFormat.format(m_vipAnnotation.getSubmissionDate()));
      if (m_vipAnnotation.getLastUpdated() != null)
        setRequestAttribute("dateUpdated", m_dateFormat.format(m_vipAnnotation.getLastUpdated()));
      if (m_vipAnnotation.getLastReviewedDate() != null)
        setRequestAttribute("dateReviewed", m_dateFormat.format(m_vipAnnotation.getLastReviewedDate()));

    }
    catch(Exception ex)
    {
      // A failure here is recorded as an action error together with the exception and is not
      // rethrown. The action method still runs afterwards with whatever state had been reached.
      String msg = "Fatal error while preparing action: "+ex.getMessage();
      addActionError(msg, msg, ex, true);
    }
  }

  /**
   * Load the annotation for display.
   * @return String
   */
  public String load()
  {
    // All the loading happens in prepare, so displaying the record needs nothing more.
    return SUCCESS;
  }

  /**
   * Save a VipAnnotation.
   * @return String
   */
  public String save()
  {
    // Optimistic concurrency check. For example, the form is rendered at version 3, another save
    // commits and the record becomes version 4; this submission still carries 3, so nothing is
    // written and the form is shown again with an error.
    if (m_version != m_vipAnnotation.getVersion())
    {
      addActionError("Concurrent modification error: either someone else has just edited this item, "+
                     "or you are attempting to edit this in 2 windows.");
      // map annotations to link annotations
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      getRelatedVipAnnotations();
      return INPUT;
    }
    
    // Each field is parsed in its own try block so that every field error is collected in one
    // pass. Every result starts as an empty collection, so the variables stay defined when a parse
    // fails.
    try
    {
      // validations
      if (!m_pggPmid.equals(m_vipAnnotation.getCitationPmid()))
      {
        try
        {
          if (!StringUtils.isBlank(m_pggPmid))
            validatePmid(m_pggPmid);
        }
        catch (PgkbException ex)
        {
          addFieldError("pggPmid", ex.getMessage());
          m_hasErrors = true;
        }
      }
      // processPersons saves any unknown name as a new person in the session during parsing. Those
      // rows are written only if a later commit happens.
      List<Person> submittedBy = Lists.newArrayList();
      try
      {
        submittedBy = processPersons(getHibernateSession(), m_submittedBy);
      }
      catch (PgkbException ex)
      {
        addFieldError("submittedBy", ex.getMessage());
        m_hasErrors = true;
      }
      List<Person> updatedBy = Lists.newArrayList();
      try
      {
        updatedBy = processPersons(getHibernateSession(), m_updatedBy);
      }
      catch (PgkbException ex)
      {
        addFieldError("updatedBy", ex.getMessage());
        m_hasErrors = true;
      }
      List<Person> reviewedBy = Lists.newArrayList();
      try
      {
        reviewedBy = processPersons(getHibernateSession(), m_reviewedBy);
      }
      catch (PgkbException ex)
      {
        addFieldError("lastReviewedBy", ex.getMessage());
        m_hasErrors = true;
      }
      // reviewTime stays null for blank text. A parse failure is logged and reported on the
      // "lastReviewedDate" field.
      Date reviewTime = null;
      try
      {
        if (StringUtils.isNotBlank(m_lastReviewedDate))
          reviewTime = m_dateFormat.parse(m_lastReviewedDate);
      }
      catch (ParseException ex)
      {
        sf_logger.warn("Error parsing lastReviewedDate in string \""+m_lastReviewedDate+"\"", ex);
        addFieldError("lastReviewedDate", "Format error: "+ex.getMessage());
        m_hasErrors = true;
      }
      
      SortedSet<CrossReference> keyPmids = Sets.newTreeSet();
      try
      {
        keyPmids = processXrefs(getHibernateSession(), m_keyPmids);
      }
      catch (PgkbException ex)
      {
        addFieldError("keyPmids", ex.getMessage());
        m_hasErrors = true;
      }
      // Each processLinkAnnotations call saves a new link annotation in the session for every
      // accepted entry. They are attached to this record only on the success branch below.
      SortedSet<LinkAnnotation> drugLinkAnns = Sets.newTreeSet();
      try
      {
        drugLinkAnns = processLinkAnnotations(getHibernateSession(), m_drugs, LinkAnnotationType.VIP_DRUG, getUser().getUserId());
      }
      catch (PgkbException ex)
      {
        addFieldError("drugs", ex.getMessage());
        m_hasErrors = true;
      }
      SortedSet<LinkAnnotation> pathwayLinkAnns = Sets.newTreeSet();
      try
      {
        pathwayLinkAnns = processLinkAnnotations(getHibernateSession(), m_pathways, LinkAnnotationType.VIP_PATHWAY, getUser().getUserId());
      }
      catch (PgkbException ex)
      {
        addFieldError("pathways", ex.getMessage());
        m_hasErrors = true;
      }
      SortedSet<LinkAnnotation> disLinkAnns = Sets.newTreeSet();
      try
      {
        disLinkAnns = processLinkAnnotations(getHibernateSession(), m_diseases, LinkAnnotationType.VIP_DISEASE, getUser().getUserId());
      }
      catch (PgkbException ex)
      {
        addFieldError("diseases", ex.getMessage());
        m_hasErrors = true;
      }
      SortedSet<LinkAnnotation> phenoLinkAnns = Sets.newTreeSet();
      try
      {
        phenoLinkAnns = processLinkAnnotations(getHibernateSession(), m_phenotypes, LinkAnnotationType.VIP_PHENOTYPE, getUser().getUserId());
      }
      catch (PgkbException ex)
      {
        addFieldError("phenotypes", ex.getMessage());
        m_hasErrors = true;
      }
      SortedSet<AccessionIdentifier> phenotypeDatasets = Sets.newTreeSet();
      try
      {
        phenotypeDatasets = processPhenotypeDatasets(getHibernateSession(), m_phenotypeDatasets);
      }
      catch (PgkbException ex)
      {
        addFieldError("phenotypeDatasets", ex.getMessage());
        m_hasErrors = true;
      }
      
      // Before returning INPUT, the display data is rebuilt from the database. m_hasErrors is now
      // true, so the *Display getters echo what the user typed.
      if (m_hasErrors)
      {
        // map annotations to link annotations
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
        setRequestAttribute("linkAnnotations", m_linkAnnotations);
        getRelatedVipAnnotations();
        return INPUT;
      }
      else
      {
        // Passed all checks. Save data
        m_vipAnnotation.setCitationPmid(StringUtils.stripToNull(m_pggPmid));
        // The person lists are set as a whole, unlike key PMIDs and phenotype datasets, which are
        // added one at a time below.
        m_vipAnnotation.setSubmittedBy(submittedBy);
        m_vipAnnotation.setUpdatedBy(updatedBy);
        m_vipAnnotation.setReviewedBy(reviewedBy);
        // Blank text clears the stored review date. The reviewed flag below uses
        // Boolean.parseBoolean, so a missing value, or any value other than "true" in any case,
        // stores false.
        if (StringUtils.isNotBlank(m_lastReviewedDate))
          m_vipAnnotation.setLastReviewedDate(reviewTime);
        else
          m_vipAnnotation.setLastReviewedDate(null);
        //convert isReviewed String value to boolean
        m_vipAnnotation.setReviewed(Boolean.parseBoolean(m_isReviewed));
        // The stored HTML is regenerated only when the text has changed: the text is passed
        // through XmlUtils.cleanup and then converted from Confluence markup. m_description must
        // be non-null because equals is called on it.
        if (!m_description.equals(m_vipAnnotation.getDescription()))
        {
          m_vipAnnotation.setDescription(m_description);
          String descriptionClean = XmlUtils.cleanup(m_description);
          m_vipAnnotation.setDescriptionHtml(HtmlUtil.convertConfluenceToHtml(descriptionClean));
        }
        
        // getKeyPmidsDisplay renders this field empty after a successful save. Each submission
        // therefore lists only entries to add, and they are passed one by one to addKeyPmid.
        for (CrossReference keyPmid : keyPmids)
        {
          m_vipAnnotation.addKeyPmid(keyPmid);
        }
        // These link annotations were already saved by processLinkAnnotations. Setting their
        // back-reference to this record is what connects them when the commit below runs.
        for (LinkAnnotation drugLinkAnn : drugLinkAnns)
        {
          drugLinkAnn.setAnnotation(m_vipAnnotation);
        }
        for (LinkAnnotation pathwayLinkAnn : pathwayLinkAnns)
        {
          pathwayLinkAnn.setAnnotation(m_vipAnnotation);
        }
        for (LinkAnnotation disLinkAnn : disLinkAnns)
        {
          disLinkAnn.setAnnotation(m_vipAnnotation);
        }
        for (LinkAnnotation phenoLinkAnn : phenoLinkAnns)
        {
          phenoLinkAnn.setAnnotation(m_vipAnnotation);
        }
        // Phenotype datasets follow the same add-only pattern as key PMIDs, since their display
        // field is also rendered empty after a successful save.
        for (AccessionIdentifier pds : phenotypeDatasets)
        {
          m_vipAnnotation.addPhenotypeDataset(pds);
        }
        // Structural info and appendix repeat the description rule: text and HTML are rewritten
        // only when the submitted text differs from what is stored.
        if (!m_structuralInfo.equals(m_vipAnnotation.getStructuralInfo()))
        {
          m_vipAnnotation.setStructuralInfo(m_structuralInfo);
          String infoClean = XmlUtils.cleanup(m_structuralInfo);
          m_vipAnnotation.setStructuralInfoHtml(HtmlUtil.convertConfluenceToHtml(infoClean));
        }
        if (!m_appendix.equals(m_vipAnnotation.getAppendix()))
        {
          m_vipAnnotation.setAppendix(m_appendix);
          String appendixClean = XmlUtils.cleanup(m_appendix);
          m_vipAnnotation.setAppendixHtml(HtmlUtil.convertConfluenceToHtml(appendixClean));
        }
      
        // Clear out these fields to make sure that the web page gets the data from the database
        m_drugs = "";
        // Along with m_drugs, these four fields are returned directly by their getters. Blanking
        // them stops the submitted entries from reappearing in the form after a successful save.
        m_diseases = "";
        m_phenotypes = "";
        m_pathways = "";
      
        // The commit writes everything pending in the session: the record's changes plus any
        // persons and link annotations saved during parsing. The link map is rebuilt afterwards so
        // that it includes the newly attached links.
        HibernateUtils.commit(getHibernateSession());
        // map annotations to link annotations
        AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
        getRelatedVipAnnotations();
      }
    }
    catch (Exception ex)
    {
      // An unexpected exception rebuilds the display attributes and records a fatal action error,
      // but the method still returns SUCCESS rather than INPUT.
      AnnotationUtils.buildAnnotationLinkMap(getHibernateSession(), m_vipAnnotation.getId(), m_linkAnnotations);
      setRequestAttribute("linkAnnotations", m_linkAnnotations);
      getRelatedVipAnnotations();
      setRequestAttribute("myObj", m_vipAnnotation);
      String msg = "Fatal error during save "+ex;
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  /**
   * Runs three HQL queries keyed on the gene accession id and adds the results to the field sets.
   * The sets are never cleared, so calling it from both prepare and save merges the results
   * without replacing them.
   */
  private void getRelatedVipAnnotations()
  {
    // collect the variant, haplotype and splice variant VIP annotations for this gene
    List rez = getHibernateSession().createQuery("from DbVipVariantAnnotation vipVarAnn where vipVarAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
    for (Object o : rez)
    {
      VipVariantAnnotation vipVarAnn = (VipVariantAnnotation) o;
      m_vipVariants.add(vipVarAnn);
    }
    rez = getHibernateSession().createQuery("from DbVipHaplotypeAnnotation vipHapAnn where vipHapAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
    for (Object o : rez)
    {
      VipHaplotypeAnnotation vipHapAnn = (VipHaplotypeAnnotation) o;
      m_vipHapAnns.add(vipHapAnn);
    }
    rez = getHibernateSession().createQuery("from DbVipSpliceVariantAnnotation  vipSpliceVarAnn where vipSpliceVarAnn.gene.accessionId = ?").setParameter(0, m_geneId).list();
    for (Object o : rez)
    {
      VipSpliceVariantAnnotation vipSpliceVarAnn = (VipSpliceVariantAnnotation) o;
      m_vipSpliceVarAnns.add(vipSpliceVarAnn);
    }
  }

  /**
   * Parse out the semicolon separated persons and return list
   * @param hibSession   Current hibernate session
   * @param persons      Semicolon separated person names
   * @return             List of persons, perhaps empty
   * @throws org.dramevel.exception.PgkbException
   */
  public static List<Person> processPersons(Session hibSession, String persons) throws PgkbException
  {
    // Splits on ';', trims each token and skips blank ones. A name matching exactly one person
    // reuses that row; no match, or more than one, creates and saves a new person with that name.
    // For example, "A; ; B" yields two persons, and a blank input yields an empty list.
    List<Person> personList = Lists.newArrayList();
    if (StringUtils.isBlank(persons))
      return personList;

    String[] tokens = persons.split(";");
    for (String token : tokens)
    {
      String personString = StringUtils.trimToNull(token);
      if (personString != null)
      {
        // see if it exists in database
        List rez = hibSession.createQuery("from DbPerson person where person.name=?").setParameter(0, personString).list();
        Person person;
        if (rez.size() == 1)
        {
          person = (Person)rez.get(0);
        }
        else
        {
          person = HibernateUtils.newInstance(hibSession, DbPerson.class);
          person.setName(personString);
          hibSession.save(person);
        }
        
        personList.add(person);
      }
    }
    return personList;
  }
  
  /**
   * Make sure the pmid exists
   * @param pmid  PubMed ID
   * @throws PgkbException  if not found
   */
  public static void validatePmid(String pmid) throws PgkbException
  {
    try
    {
      // The fetched article is discarded, because only its existence matters.
      // ResourceNotFoundException is the only exception converted into the PgkbException message.
      PubMedArticle.getPubMedArticle(pmid);
    }
    catch (ResourceNotFoundException ex)
    {
      throw new PgkbException("Pmid "+pmid+" is not a valid PMID");
    }
  }

  /**
   * Determine the resource type and create the definitive Xref
   * @param hibSession    Hibernate session
   * @param idOrSite      String to parse to determine likely resource
   * @return              the cross reference, or null if idOrSite is blank
   * @throws PgkbException
   */
  public static CrossReference processDefinitiveXref(Session hibSession, String idOrSite) throws PgkbException
  {
    if (StringUtils.isBlank(idOrSite))
      return null;

    CrossReferenceResource resource = CrossReferenceResource.PUBMED;
    // is this a PMID or a site name (website like JAMA, nature, etc)?
    // very simple rule just to give some idea
    // site names would be things like:
    //   europepmc.org/abstract/MED/16941403
    //   //www.ncbi.nlm.nih.gov/pmc/articles/PMC1557675
    //   www.jamanetwork.com/cgi/content/abstract/296/5/537
    //   pharmrev.aspetjournals.org/cgi/content/abstract/53/1/87
    if (!idOrSite.contains(".") && !idOrSite.contains("//"))
    {
      validatePmid(idOrSite);
    }
    else
    {
      resource = CrossReferenceResource.URL;
    }
    return CrossReferenceUtils.createXref(hibSession, resource, idOrSite);
  }
  
  /**
   * Parse out the String of semicolon separated IDs and create a sorted set of xrefs
   * @param hibSession     Hibernate session
   * @param xrefs          String of xrefs: PMIDs, or IDs prefixed with "OMIM", "URL" or "PGKB"
   * @return               Set of xrefs, perhaps empty
   * @throws org.dramevel.exception.PgkbException
   */
  public static SortedSet<CrossReference> processXrefs(Session hibSession, String xrefs) throws PgkbException
  {
    // Tokens without an OMIM, URL or PGKB prefix fall back to PMIDs, which are checked against
    // PubMed. Results go into a TreeSet, so entries that compare equal collapse into one.
    SortedSet<CrossReference> pmidList = Sets.newTreeSet();
    if (StringUtils.isBlank(xrefs))
      return pmidList;

    String[] tokens = xrefs.split(";");
    for (String token : tokens)
    {
      String idString = StringUtils.trimToNull(token);
      if (idString != null)
      {
        // Prefixes are matched case-insensitively, stripped, and the rest trimmed. "omim 123"
        // gives OMIM "123" and "PGKB PA123" gives DRAMEVEL "PA123". Any failing token throws and
        // discards the whole list.
        if (StringUtils.startsWithIgnoreCase(idString, "OMIM"))
        {
          String omimId = StringUtils.removeStartIgnoreCase(idString, "OMIM");
          omimId = StringUtils.trimToNull(omimId);
          if (omimId == null)
            throw new PgkbException("Please enter an OMIM ID");
          
          CrossReference omimXref = CrossReferenceUtils.createXref(hibSession, CrossReferenceResource.OMIM, omimId);
          pmidList.add(omimXref);
        }
        else if (StringUtils.startsWithIgnoreCase(idString, "URL"))
        {
          String url = StringUtils.removeStartIgnoreCase(idString, "URL");
          url = StringUtils.trimToNull(url);
          if (url == null)
            throw new PgkbException("Please enter an URL");
          
          CrossReference urlXref = CrossReferenceUtils.createXref(hibSession, CrossReferenceResource.URL, url);
          pmidList.add(urlXref);
        }
        else if (StringUtils.startsWithIgnoreCase(idString, "PGKB"))
        {
          // After the prefix is removed, the rest must begin with "PA" in upper case, followed by
          // digits. "pgkb pa123" is rejected, because the startsWith test is case-sensitive.
          String paNum = StringUtils.removeStartIgnoreCase(idString, "PGKB");
          paNum = StringUtils.trimToNull(paNum);
          if (paNum == null)
            throw new PgkbException("Please enter a PA number");
          else if (!paNum.startsWith("PA") || !StringUtils.isNumeric(StringUtils.removeStartIgnoreCase(paNum, "PA")))
            throw new PgkbException("Please enter a valid PA number");
          
          CrossReference pgkbXref = CrossReferenceUtils.createXref(hibSession, CrossReferenceResource.DRAMEVEL, paNum);
          pmidList.add(pgkbXref);
        }
        else
        {
          validatePmid(idString);
          CrossReference pmidXref = CrossReferenceUtils.createXref(hibSession, CrossReferenceResource.PUBMED, idString);
          pmidList.add(pmidXref);
        }
      }
    }
    return pmidList;
  }

  /**
   * Parse out the String of semicolon separated PAs for phenotype dataset and create a sorted set of PAs
   * @param hibSession            Hibernate session
   * @param phenotypeDatasets     String of PAs of phenotype datasets: "PA1118545; PA343971"
   *
   * @return                      Set of PAs, perhaps empty
   * @throws PgkbException
   */
  public static SortedSet<AccessionIdentifier> processPhenotypeDatasets(Session hibSession, String phenotypeDatasets)
    throws PgkbException
  {
    // Each trimmed token is looked up with Session.get as a DbDataset primary key, for example
    // "PA1; PA2". The first token with no matching row throws, and the whole set is discarded.
    SortedSet<AccessionIdentifier> phenoDsSet = Sets.newTreeSet();
    if (StringUtils.isBlank(phenotypeDatasets))
      return phenoDsSet;
    String[] tokens = phenotypeDatasets.split(";");
    for (String token : tokens)
    {
      String phenoPA = StringUtils.trimToNull(token);
      if (phenoPA != null)
      {
        AccessionIdentifier phenoDs = (AccessionIdentifier) hibSession.get(DbDataset.class, phenoPA);
        if (phenoDs == null)
        {
          throw new PgkbException("Cannot find phenotype dataset for "+phenoPA);
        }
        phenoDsSet.add(phenoDs);
      }
    }
    return phenoDsSet;
  }

  /**
   * Process the input data for a list of LinkAnnotations to produce the list
   * @param hibSession   Hibernate session
   * @param data         String to be parsed to determine pathway/drug/etc, separated by ';;'
   * @param type         What type the link annotation is
   * @param userId       User ID
   * @return             Set of Objects
   * @throws PgkbException
   */
  public static SortedSet<LinkAnnotation> processLinkAnnotations(Session hibSession, String data, LinkAnnotationType type, String userId)
    throws PgkbException
  {
    // Entries are separated by ";;", and each entry has the form item, then optionally "::" and
    // xrefs in the processXrefs format. For example, the drug data "PA1::111;222;;x;substrate"
    // gives the entry "PA1" with PMIDs 111 and 222, and the entry "x" with role substrate. Blank
    // data returns an empty set without opening the finder.
    SortedSet<LinkAnnotation> linkAnns = Sets.newTreeSet();
    if (StringUtils.isBlank(data))
      return linkAnns;

    // Data filed uses ';;' to delimit each entry and '::' to separate pathway or drug from respective pmid list
    String[] dataLines = data.split(";;"); // split by data
    // One Lucene finder serves every entry, and the finally block closes it even when an entry
    // throws partway through.
    LuceneObjectFinder finder = new LuceneObjectFinder();
    try
    {
      finder.open();
      for (String dataLine : dataLines)
      {
        // A new instance is created for every entry, starting with the requested type, the
        // DRAMEVEL source and the user id. The type may be changed later for drug entries.
        LinkAnnotation linkAnn = HibernateUtils.newInstance(hibSession, DbLinkAnnotation.class);
        linkAnn.setType(type);
        linkAnn.addSource(DataSource.DRAMEVEL);
        linkAnn.setUserId(userId);

        // Evidence is read only when the entry contains exactly one "::". A blank item skips the
        // entry entirely, so its new instance is neither saved nor returned.
        String[] pair = dataLine.split("::"); //separate by pathway/drug and pmids

        // build the pathway/drugs
        String item = StringUtils.trimToNull(pair[0]);
        if (item == null)
        {
          // ignore
        }
        else
        {
          // build the list of pmids
          if (pair.length == 2)
          {
            String pmids = pair[1];
            SortedSet<CrossReference> pmidSet = processXrefs(hibSession, pmids);
            linkAnn.setEvidence(pmidSet);
          }
          // Disease lookup order: an item of the form "PA" plus digits is first loaded as an
          // accession id, with ObjectNotFoundException treated as not found. Otherwise the item
          // goes to the Lucene disease index, and finding nothing there throws.
          if (type == LinkAnnotationType.VIP_DISEASE)
          {
            AccessionIdentifier object2 = null;
            if (StringUtils.startsWithIgnoreCase(item, "PA") && StringUtils.isNumeric(StringUtils.removeStartIgnoreCase(item, "PA")))
            {
              try
              {
                object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, item);
              }
              catch (ObjectNotFoundException ex)
              {
                // ignore
                object2 = null;
              }
            }
            if (object2 == null)
            {
              LuceneAccessionIdentifier luceneAccId = finder.getDiseaseIdentifier(item, true);
              if (luceneAccId == null)
              {
                throw new PgkbException("Cannot find disease " + item);
              }
              object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, luceneAccId.getAccessionId());
            }
            if (object2 != null)
            {
              linkAnn.setObject2(object2);
            }
          }
          else if (type == LinkAnnotationType.VIP_PATHWAY)
          {
            // Pathway lookup follows the same order as disease lookup, except that the Lucene
            // search is restricted to ObjectType.PATHWAY.
            AccessionIdentifier object2 = null;
            if (StringUtils.startsWithIgnoreCase(item, "PA") && StringUtils.isNumeric(StringUtils.removeStartIgnoreCase(item, "PA")))
            {
              try
              {
                object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, item);
              }
              catch (ObjectNotFoundException ex)
              {
                // ignore
                object2 = null;
              }
            }
            if (object2 == null)
            {
              LuceneAccessionIdentifier luceneAccId = finder.getIdentifier(ObjectType.PATHWAY, item, true);
              if (luceneAccId == null)
              {
                throw new PgkbException("Cannot find pathway " + item);
              }
              object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, luceneAccId.getAccessionId());
            }
            if (object2 != null)
            {
              linkAnn.setObject2(object2);
            }
          }
          else if (type == LinkAnnotationType.VIP_DRUG)
          {
            // The item is split on ';' into a drug and an optional role. The role is read only
            // when there is exactly one ';', and a blank drug skips the entry without saving it.
            String[] drugRolePair = item.split(";"); //separate by drug and role
            String drug = StringUtils.trimToNull(drugRolePair[0]);
            String role = null;
            if (drug == null)
            {
              continue;
            }
            if (drugRolePair.length == 2)
            {
              role = StringUtils.trimToNull(drugRolePair[1]);
            }
            AccessionIdentifier object2 = null;
            if (StringUtils.startsWithIgnoreCase(drug, "PA") && StringUtils.isNumeric(StringUtils.removeStartIgnoreCase(drug, "PA")))
            {
              try
              {
                object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, drug);
              }
              catch (ObjectNotFoundException ex)
              {
                // ignore
                object2 = null;
              }
            }
            // Drug lookup order: accession id, then the Lucene drug index, then the CHEMICAL
            // ontology, then the BIOLOGICAL_INTERMEDIATE ontology. If none of these matches, the
            // entry fails with an error.
            if (object2 == null)
            {
              LuceneAccessionIdentifier luceneAccId = finder.getDrugIdentifier(drug, true);
              if (luceneAccId == null)
              {
                OntologyTerm ontologyTerm = OntologyUtils.getOntologyTermFromTerm(hibSession, OntologyResource.CHEMICAL, drug);
                if (ontologyTerm == null)
                {
                  ontologyTerm = OntologyUtils.getOntologyTermFromTerm(hibSession, OntologyResource.BIOLOGICAL_INTERMEDIATE, drug);
                  if (ontologyTerm == null)
                  {
                    throw new PgkbException("Cannot find term " + drug + " as a drug nor in Chemical and Biological Intermediate ontologies. ");
                  }
                  else
                  {
                    // A biological intermediate match always gets this single type: any role given
                    // with it is ignored, and an unrecognized role is not rejected.
                    linkAnn.setType(LinkAnnotationType.VIP_BIOLOGICAL_INTERMEDIATE);
                    linkAnn.setOntologyTerm(ontologyTerm);
                  }
                }
                else
                {
                  // A chemical ontology match maps its role to a VIP_CHEMICAL_* type. A missing
                  // role gives plain VIP_CHEMICAL, and an unknown role throws before the term is
                  // set.
                  if (role == null)
                  {
                    linkAnn.setType(LinkAnnotationType.VIP_CHEMICAL);
                  }
                  else if (role.equalsIgnoreCase(ROLE_SUBSTRATE))
                  {
                    linkAnn.setType(LinkAnnotationType.VIP_CHEMICAL_SUBSTRATE);
                  }
                  else if (role.equalsIgnoreCase(ROLE_INDUCER))
                  {
                    linkAnn.setType(LinkAnnotationType.VIP_CHEMICAL_INDUCER);
                  }
                  else if (role.equalsIgnoreCase(ROLE_INHIBITOR))
                  {
                    linkAnn.setType(LinkAnnotationType.VIP_CHEMICAL_INHIBITOR);
                  }
                  else
                  {
                    throw new PgkbException("Unrecognized role " + role);
                  }
                  linkAnn.setOntologyTerm(ontologyTerm);
                }
              }
              else
                object2 = (DbAccessionIdentifier)hibSession.load(DbAccessionIdentifier.class, luceneAccId.getAccessionId());
            }
            // A drug resolved to an accession gets its type from the role, ignoring case. For
            // example, "x;Inhibitor" becomes VIP_DRUG_INHIBITOR, and no role gives plain VIP_DRUG.
            if (object2 != null)
            {
              linkAnn.setObject2(object2);
              if (role == null)
              {
                linkAnn.setType(LinkAnnotationType.VIP_DRUG);
              }
              else if (role.equalsIgnoreCase(ROLE_SUBSTRATE))
              {
                linkAnn.setType(LinkAnnotationType.VIP_DRUG_SUBSTRATE);
              }
              else if (role.equalsIgnoreCase(ROLE_INDUCER))
              {
                linkAnn.setType(LinkAnnotationType.VIP_DRUG_INDUCER);
              }
              else if (role.equalsIgnoreCase(ROLE_INHIBITOR))
              {
                linkAnn.setType(LinkAnnotationType.VIP_DRUG_INHIBITOR);
              }
              else
              {
                throw new PgkbException("Unrecognized role " + role);
              }
            }
          }
          else if (type == LinkAnnotationType.VIP_PHENOTYPE)
          {
            // Phenotypes are resolved only through the PHENOTYPE ontology by term text. There is
            // no accession id path for them.
            OntologyTerm term = OntologyUtils.getOntologyTermFromTerm(hibSession, OntologyResource.PHENOTYPE, item);
            if (term == null)
            {
              throw new PgkbException("Cannot find term " + item + " for phenotype.");
            }
            linkAnn.setOntologyTerm(term);
          }
          // For other type values, the entry is saved with only its evidence. The save is not
          // committed here; save() attaches these entries to the record and commits them.
          hibSession.save(linkAnn);
          linkAnns.add(linkAnn);
        }
      }
    }
    finally
    {
      finder.close();
    }
    return linkAnns;
  }

  /**
   * Build a display string of the resource IDs of the xrefs
   * @param xrefs          Set of xrefs, may be null
   * @return               String that exists in the jsp properly delimited with "; "
   */
  public static String generateXrefDisplayString(SortedSet<CrossReference> xrefs)
  {
    // Joins the resource ids with "; " in the set's sorted order. For example, {111, 222} gives
    // "111; 222", and a null or empty set gives "".
    StringBuilder xrefsSb = new StringBuilder();
    if (xrefs != null)
    {
      boolean foundOne = false;
      for (CrossReference xref : xrefs)
      {
        if (foundOne)
          xrefsSb.append("; ");
        xrefsSb.append(xref.getResourceId());
        foundOne = true;
      }
    }
    return xrefsSb.toString();
  }

  /**
   * Build a display string of PAs from an Accession Identifier set
   * @param phenotypeDatasets     Set of Accession Identifiers (PAs), may be null
   * @return               String that exists in the jsp properly delimited with "; "
   */
  public static String generatePheotypeDatasetsDisplayString(SortedSet<AccessionIdentifier> phenotypeDatasets)
  {
    // Produces "PA1; PA2"-style text, the same shape that processPhenotypeDatasets splits. A null
    // or empty set gives "".
    StringBuilder pdsSb = new StringBuilder();
    if (phenotypeDatasets != null)
    {
      boolean foundOne = false;
      for (AccessionIdentifier pd : phenotypeDatasets)
      {
        if (foundOne)
          pdsSb.append("; ");
        pdsSb.append(pd.getAccessionId());
        foundOne = true;
      }
    }
    return pdsSb.toString();
  }

  /**
   * Build a display string of the person names
   * @return             String that exists in the jsp properly delimited with "; "
   */
  private String generatePersonDisplayString(List<Person> persons)
  {
    // Joins person names with "; ", the separator processPersons splits on. The list order is
    // kept.
    StringBuilder personSb = new StringBuilder();
    if (persons != null)
    {
      boolean foundOne = false;
      for (Person person : persons)
      {
        if (foundOne)
          personSb.append("; ");
        personSb.append(person.getName());
        foundOne = true;
      }
    }
    return personSb.toString();
  }

  public String formatDate(Date date)
  {
    // A null date renders as "", so the view never has to check for null.
    if (date == null)
      return "";
    else
      return m_dateFormat.format(date);
  }

  public String getSubmittedByDisplay()
  {
    // Each *Display getter follows this pattern: after a failed save it echoes the raw submitted
    // text, and otherwise it shows the value stored on the record.
    if (m_hasErrors)
      return m_submittedBy;
    else
      return generatePersonDisplayString(m_vipAnnotation.getSubmittedBy());
  }

  public String getSubmittedBy()
  {
    return m_submittedBy;
  }

  public void setSubmittedBy(String submittedBy)
  {
    m_submittedBy = submittedBy;
  }

  public VipAnnotation getVipAnnotation()
  {
    return m_vipAnnotation;
  }

  public String getPggPmidDisplay()
  {
    if (m_hasErrors)
      return m_pggPmid;
    else
      return m_vipAnnotation.getCitationPmid();
  }

  public String getPggPmid()
  {
    return m_pggPmid;
  }

  public void setPggPmid(String pggPmid)
  {
    m_pggPmid = pggPmid;
  }

  public long getVipAnnId()
  {
    return m_vipAnnId;
  }

  public void setVipAnnId(long id)
  {
    m_vipAnnId = id;
  }
  
  public String getGeneId()
  {
    return m_geneId;
  }

  public void setGeneId(String geneId)
  {
    m_geneId = geneId;
  }

  public String getDescriptionDisplay()
  {
    if (m_hasErrors)
      return m_description;
    else
      return m_vipAnnotation.getDescription();
  }

  public String getDescription()
  {
    return m_description;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public String getReviewedByDisplay()
  {
    if (m_hasErrors)
      return m_reviewedBy;
    else
      return generatePersonDisplayString(m_vipAnnotation.getReviewedBy());
  }

  public String getReviewedBy()
  {
    return m_reviewedBy;
  }

  public void setReviewedBy(String reviewedBy)
  {
    m_reviewedBy = reviewedBy;
  }

  public String getUpdatedByDisplay()
  {
    if (m_hasErrors)
      return m_updatedBy;
    else
      return generatePersonDisplayString(m_vipAnnotation.getUpdatedBy());
  }

  public String getUpdatedBy()
  {
    return m_updatedBy;
  }

  public void setUpdatedBy(String updatedBy)
  {
    m_updatedBy = updatedBy;
  }

  public String getStructuralInfoDisplay()
  {
    if (m_hasErrors)
      return m_structuralInfo;
    else
      return m_vipAnnotation.getStructuralInfo();
  }

  public String getStructuralInfo()
  {
    return m_structuralInfo;
  }

  public void setStructuralInfo(String structuralInfo)
  {
    m_structuralInfo = structuralInfo;
  }

  public String getAppendixDisplay()
  {
    if (m_hasErrors)
      return m_appendix;
    else
      return m_vipAnnotation.getAppendix();
  }

  public String getAppendix()
  {
    return m_appendix;
  }

  public void setAppendix(String appendix)
  {
    m_appendix = appendix;
  }

  /**
   * @return  "true" or "false"
   */
  public String getIsReviewed()
  {
    // Defaults lazily from the record when the request did not bind a value, and the result is
    // cached in the field. For example, a reviewed record with no parameter gives "true".
    if (m_isReviewed == null && m_vipAnnotation != null)
    {
      m_isReviewed = String.valueOf(m_vipAnnotation.isReviewed());
    }
    return m_isReviewed;
  }

  public void setIsReviewed(String isReviewed)
  {
    m_isReviewed = isReviewed;
  }

  public String getKeyPmidsDisplay()
  {
    // After a successful save, this field is deliberately shown empty, because save only ever adds
    // the PMIDs entered here.
    if (m_hasErrors)
      return m_keyPmids;
    else
      return "";
  }

  public void setKeyPmids(String keyPmids)
  {
    m_keyPmids = keyPmids;
  }

  public String getDrugs()
  {
    return m_drugs;
  }

  public void setDrugs(String drugs)
  {
    m_drugs = drugs;
  }

  public String getDiseases()
  {
    return m_diseases;
  }

  public void setDiseases(String diseases)
  {
    m_diseases = diseases;
  }

  public String getPhenotypes()
  {
    return m_phenotypes;
  }

  public void setPhenotypes(String phenotypes)
  {
    m_phenotypes = phenotypes;
  }

  public Multimap<LinkAnnotationType, LinkAnnotation> getLinkAnnotations()
  {
    return m_linkAnnotations;
  }

  public SortedSet<VipVariantAnnotation> getVipVariants()
  {
    return m_vipVariants;
  }
  
  public void setLastReviewedDate(String lastReviewedDate)
  {
    m_lastReviewedDate = lastReviewedDate;
  }

  public SortedSet<VipHaplotypeAnnotation> getVipHapAnns()
  {
    return m_vipHapAnns;
  }

  /**
   * Bound from the request and compared in save with the record's current version.
   */
  public void setVersion(long version)
  {
    m_version = version;
  }
  
  public String getPhenotypeDatasetsDisplay()
  {
    // Like the key PMIDs field, this is shown empty except after a failed save, because save only
    // adds the datasets listed here.
    if (m_hasErrors)
      return m_phenotypeDatasets;
    else
      return "";
  }

  public void setPhenotypeDatasets(String phenotypeDatasets)
  {
    m_phenotypeDatasets = phenotypeDatasets;
  }

  public SortedSet<VipSpliceVariantAnnotation> getVipSpliceVarAnns()
  {
    return m_vipSpliceVarAnns;
  }

  public String getPathways()
  {
    return m_pathways;
  }

  public void setPathways(String pathways)
  {
    m_pathways = pathways;
  }
}
