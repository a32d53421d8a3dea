/*
 * Backs a web form for adding a new drug or disease to the dictionary. validate checks the user's
 * developer rights and the type, and looks in the Lucene dictionary index for a same-named entry.
 * search lists matching dictionary entries, split into those not yet in the system and those
 * already stored under the DRAMEVEL source. execute builds a dictionary command and creates the
 * object in the preview session, either from a chosen external entry, a PubChem identifier or a
 * blank object named by the user, and can turn a drug into a two-part combo. It then approves the
 * object to live and updates both indexes. The command's list of modified accession ids carries
 * the new id from each step to the next.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.dictionary.AbstractDictionaryCommand;
import org.dramevel.dictionary.AbstractDictionaryOperation;
import org.dramevel.dictionary.OperationType;
import org.dramevel.dictionary.disease.DiseaseCommand;
import org.dramevel.dictionary.drug.Command;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.ObjectType;
import org.dramevel.search.DictionaryIndexer;
import org.dramevel.search.PgkbIndexer;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewObjectAction extends BasicAction implements HibernateAware, Cancellable, EditAware
{
  private static final Logger sf_logger = LoggerFactory.getLogger(NewObjectAction.class);
  /**
   * A hit must score at least 1 to be listed by search; lower-scoring hits are dropped even when
   * they are among the top 15.
   */
  private static final float sf_scoreMin = 1;
  
  /**
   * Double-brace initialisation; the TreeSet keeps the enum constants in declaration order.
   * validate compares against DRUG and DISEASE directly rather than reading this set, so editing
   * the set alone does not change what validate accepts.
   */
  private static Set<ObjectType> m_supportedTypes = new TreeSet<ObjectType>() {{
        add(ObjectType.DISEASE);
        add(ObjectType.DRUG);
  }};
  
  /**
   * Name types offered to the form, in this order; the chosen one decides the letter case of names
   * in addUserSpecifiedObject and in the combo branch of execute.
   */
  private static List<AlternateNameType> m_nameTypes = new ArrayList<AlternateNameType>() {{
      add(AlternateNameType.UNKNOWN);
      add(AlternateNameType.GENERIC);
      add(AlternateNameType.TRADE);
  }};

  private ObjectType m_type;
  private AlternateNameType m_nameType;
  private String m_name;
  private String m_objId;
  /**
   * Free text from the form: the new object's name, the PubChem identifier when a PubChem source
   * is picked, or a combo's former primary name.
   */
  private String m_fillIn;
  /**
   * Accession ids of the two component drugs; combo handling runs only when both are non-blank.
   */
  private String m_combo1;
  private String m_combo2;
  
  private List<NameValuePair<String>> m_dictResults;
  private List<NameValuePair<String>> m_pgkbResults;
  private DataSource m_source;
  private String m_sourceId;


  public Set<ObjectType> getSupportedTypes() {
    return m_supportedTypes;
  }


  public static List<AlternateNameType> getNameTypes() {
    return m_nameTypes;
  }


  public ObjectType getType() {
    return m_type;
  }

  public void setType(ObjectType type) {
    m_type = type;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    // Blank or whitespace-only input becomes null, which makes search skip both queries.
    m_name = StringUtils.stripToNull(name);
  }

  /**
   * True only when the whole name parses as an int: "123" gives true, while "12a", "99999999999"
   * (overflow) and a null name all throw NumberFormatException and give false.
   */
  public boolean getNameIsNumber() {
    boolean response = false;
    try {
      Integer.parseInt(m_name);
      response = true;
    }
    catch (NumberFormatException ex) {
    }
    return response;
  }

  public String getFillIn() {
    return m_fillIn;
  }


  public void setFillIn(String fillIn) {
    m_fillIn = fillIn;
  }


  public String getObjId() {
    return m_objId;
  }

  public void setObjId(String objId) {
    m_objId = objId;
  }

  public List<NameValuePair<String>> getDictResults() {
    return m_dictResults;
  }

  public List<NameValuePair<String>> getPgkbResults() {
    return m_pgkbResults;
  }

  /**
   * If the action encounters any errors then it should call addActionError() or one of its variants.
   */
  public void validate() {
    // Errors accumulate rather than returning early, so a non-developer also gets type and
    // duplicate errors.
    if (!isUserIsDeveloper()) {
      addActionError(getText("err.privs"));
    }
    // if the object type is not set give an error
    if (m_type == null) {
      addActionError(getText("err.default"));
    }
    // if the type is not supported, give an error
    else if (m_type != ObjectType.DRUG && m_type != ObjectType.DISEASE) {
      List<String> args = Lists.newArrayList();
      args.add(m_type.getDisplayName());
      addFieldError("type", getText("object.type.notSupported", args));
    }
    else {
      // check for existing name
      try {
        // A non-null result names the existing entry and is inserted into the duplicate message
        // after the type's display name.
        String response = checkForExistingObject();
        if (response != null) {
          List<String> args = Lists.newArrayList();
          args.add(m_type.getDisplayName());
          args.add(response);
          addFieldError("name", getText("object.name.duplicate", args));
        }
      }
      catch (PgkbException e) {
        addActionError(getText("object.name.validation"));
      }
    }
  }

  /**
   * Returns SUCCESS even when the name is null, leaving both result lists null.
   */
  public String search() throws PgkbException {
    Directory index = DictionaryIndexer.getDictionaryIndex();
    String type = getType().getShortName();
    
    if (m_name != null) {
      IndexSearcher searcher = null;
      try {
        // KeywordAnalyzer neither splits nor lowercases terms, which is why the name is lowercased
        // for nameTokened and uppercased for accessionId by hand before parsing.
        QueryParser queryParser = new QueryParser(LuceneUtils.LUCENE_VERSION, "nameTokened", new KeywordAnalyzer());
        searcher = new IndexSearcher(index, true);

        // first search the dictionary for objects not in dramevel
        String query = "+(nameTokened:" + QueryParser.escape(m_name.toLowerCase()) + " "
            + "accessionId" + ":" + QueryParser.escape(m_name.toUpperCase()) + ")"
            + " +dictionary:" + type.toLowerCase()
            + " +" + "inPgkb" + ":" + "n".toLowerCase();
        Query parsedQuery = queryParser.parse(query);
        if (sf_logger.isDebugEnabled()) sf_logger.debug("Querying dictionary index {" + parsedQuery + "}");
        // At most 15 hits are fetched, with no filter.
        TopDocs rs = searcher.search(parsedQuery, null, 15);
        m_dictResults = Lists.newArrayList();
        for (ScoreDoc scoreDoc : rs.scoreDocs) {
          Document doc = searcher.doc(scoreDoc.doc);
          if (scoreDoc.score >= sf_scoreMin) {
            // The value has the form "system:accessionId", which execute later splits on the colon
            // to pick the source and the identifier.
            m_dictResults.add(new NameValuePair<String>(
                doc.getFieldable("system").stringValue()
                    + ":" + doc.getFieldable("accessionId").stringValue()
                , doc.getFieldable("name").stringValue()));
          }
        }

        // then search the dictionary for objects in dramevel
        query = "+(nameTokened:" + QueryParser.escape(m_name.toLowerCase()) + " "
            + "accessionId" + ":" + QueryParser.escape(m_name.toUpperCase()) + ")"
            + " +dictionary:" + type.toLowerCase()
            + " +" + "inPgkb" + ":" + "y".toLowerCase()
            + " +" + "system" + ":" + DataSource.DRAMEVEL.getShortName().toLowerCase();
        parsedQuery = queryParser.parse(query);
        if (sf_logger.isDebugEnabled()) sf_logger.debug("Querying dictionary index {" + parsedQuery + "}");
        rs = searcher.search(parsedQuery, null, 15);
        m_pgkbResults = Lists.newArrayList();
        for (ScoreDoc scoreDoc : rs.scoreDocs) {
          Document doc = searcher.doc(scoreDoc.doc);
          if (scoreDoc.score >= sf_scoreMin) {
            m_pgkbResults.add(new NameValuePair<String>(
                doc.getFieldable("accessionId").stringValue()
                , doc.getFieldable("name").stringValue()));
          }
        }
        setRequestAttribute("type", type);
        setRequestAttribute("dictResults", m_dictResults);
        setRequestAttribute("pgkbResults", m_pgkbResults);
        setRequestAttribute("name", m_name);
      }
      catch (Exception ex) {
        // Any failure, including a query parse error, is wrapped.
        throw new PgkbException("Error running query", ex);
      }
      finally {
        // Runs on success and failure, so the searcher is not left open.
        LuceneUtils.closeQuietly(null, searcher);
      }
    }
    
    return SUCCESS;
  }
  
  /**
   * Entry point for action.
   *
   * @return webwork action code
   */
  public String execute() {
    // Declared outside the try so the finally block can close it.
    AbstractDictionaryCommand command = null;
    try {
      // set the values
      if (getType() == ObjectType.DISEASE) {
        sf_logger.debug("Adding a new disease");
        command = new DiseaseCommand();
      }
      else if (getType() == ObjectType.DRUG) {
        sf_logger.debug("Adding a new drug");
        command = new Command();
      }
      else {
        // Any other type returns INPUT before a command exists, so the finally block has nothing
        // to close.
        addActionError("Incorrect type: " + getType());
        return INPUT;
      }
      command.setUserId(getUser().getUserId());

      AccessionObject newObject;
      // A null id or "other" means the user picked none of the dictionary hits from search.
      if (m_objId == null || m_objId.equals("other")) {
        // check to see if the user wanted to add an object from another source
        if (getSource() == DataSource.PUBCHEM_COMPUND) {
          AbstractDictionaryOperation operation = command.getNewOperation();
          operation.setSourceIdentifier(getFillIn());
          operation.setType(OperationType.ADD);
          operation.setSystem(DataSource.PUBCHEM_COMPUND);
          command.execute();
        } else if (getSource() == DataSource.PUBCHEM_SUBSTANCE) {
            AbstractDictionaryOperation operation = command.getNewOperation();
            operation.setSourceIdentifier(getFillIn());
            operation.setType(OperationType.ADD);
            operation.setSystem(DataSource.PUBCHEM_SUBSTANCE);
            command.execute();
        }
        else {
          // No operation runs for a blank object, so its accession id is recorded on the command
          // by hand for the approval and index steps.
          newObject = addUserSpecifiedObject(command);
          command.addModifiedAccId(newObject.getAccessionId());
        }
      }
      else {
        // the user picked one of the system object defaults (such as snomed-ct)
        String[] tokens = m_objId.split(":");
        String system = tokens[0];
        String identifier = tokens[1];
        AbstractDictionaryOperation operation = command.getNewOperation();
        operation.setSourceIdentifier(identifier);
        operation.setType(OperationType.ADD);
        if (system.equalsIgnoreCase(DataSource.SNOMED_CT.getShortName())) {
          operation.setSystem(DataSource.SNOMED_CT);
        }
        else if (system.equalsIgnoreCase(DataSource.MESH.getShortName())) {
          operation.setSystem(DataSource.MESH);
        }
        else if (system.equalsIgnoreCase(DataSource.DRUG_BANK.getShortName())) {
          operation.setSystem(DataSource.DRUG_BANK);
        }
        else if (system.equalsIgnoreCase(DataSource.ATC.getShortName())) {
          operation.setSystem(DataSource.ATC);
        }
        sf_logger.debug("\t" + operation);
        command.execute();
      }

      // The first modified id becomes the object id; approveNewObject replaces it later.
      if(command.getModifiedAccIds() != null && !command.getModifiedAccIds().isEmpty()) {
          m_objId = command.getModifiedAccIds().get(0);
      }
      //Treat Combos specially ...
      if(m_type == ObjectType.DRUG && !StringUtils.isBlank(m_combo1) && !StringUtils.isBlank(m_combo2)) {
          String newAccId = command.getModifiedAccIds().get(0);
          // Loads the new drug by the first modified id in the preview session so its components
          // and names can be changed before commit.
          Drug drug = (Drug)command.getPreviewH3Session().load(DbDrug.class, newAccId);
          // The hash set merges identical ids, so picking the same drug twice adds it once. An id
          // that fails to load is logged and skipped.
          Set<String> comboIds = Sets.newHashSet();
          comboIds.add(m_combo1);
          comboIds.add(m_combo2);
          // Sorted, so the joined combo name is alphabetical: components "Metformin" and "Aspirin"
          // give "Aspirin / Metformin".
          SortedSet<String> comboName = Sets.newTreeSet();
          for(String comboId : comboIds) {
              try {
                  Drug drugPart = (Drug)command.getPreviewH3Session().load(DbDrug.class, comboId);
                  drug.addComponent(drugPart);
                  comboName.add(drugPart.getName());
                  sf_logger.info("Adding " + drugPart + " to " + drug);
              }
              catch(Exception ex) {
                  sf_logger.warn("Could not load Drug with ID: " + comboId);
              }
          }
          
          // The typed name is kept as a DRAMEVEL alternate name (capitalised for TRADE, lowercased
          // otherwise), and only in this branch is the primary name replaced by the joined
          // component names.
          if(!StringUtils.isBlank(getFillIn()) && getNameType() != null) {
              AlternateName formerPrimaryName = HibernateUtils.newInstance(command.getPreviewH3Session(),DbAlternateName.class);
              formerPrimaryName.setSource(DataSource.DRAMEVEL);
              formerPrimaryName.setType(getNameType());
              if(getNameType() == AlternateNameType.TRADE) {
                  formerPrimaryName.setName(StringUtils.capitalize(getFillIn()));
              }
              else {
                  formerPrimaryName.setName(getFillIn().toLowerCase());
              }
              
              command.getPreviewH3Session().save(formerPrimaryName);
              drug.addAlternateName(formerPrimaryName);
              drug.setName(StringUtils.join(comboName," / "));
          }

          drug.setType(DrugType.COMBO);
          //If Combo was just created ,move stupid Junk Names ..
          DrugUtils.moveComboNames(drug);
          //Generate Combo Names but don't make display names
          Set<AlternateName> hiddenNames = DrugUtils.generateComboNames(command.getPreviewH3Session(), drug);
          for(AlternateName hiddenName : hiddenNames) {
              drug.addAlternateName(hiddenName);
          }
          
          // Commits the combo changes to the preview database before approveNewObject moves the
          // object to live.
          HibernateUtils.commit(command.getPreviewH3Session());
      }
      // Approval and indexing both read the command's modified ids, so they must follow the add
      // steps above.
      m_objId = approveNewObject(command);
      addObjectToIndex(command);
    }
    catch (Exception ex) {
      String msg = "Error importing new object";
      // Any failure in the steps above becomes an action error and sends the user back to the
      // form.
      addActionError(msg, msg + ": " + ex.getMessage(), ex, true);
      return INPUT;
    }
    finally {
       // Closes the command on success, on error and on the early INPUT return.
       if (command != null) {
           command.close();
       }
    }
    // go to confirmation page
    setRequestAttribute("objId", m_objId);
    setRequestAttribute("objCls", getType().getShortName());
    // The "name" attribute holds the accession id, not the object's name.
    setRequestAttribute("name", m_objId);
    return SUCCESS;
  }


  /**
   * Checks to see if a given object is already in the database.
   *
   * @return the name and accession ID of the existing object, or null if none was found
   */
  protected String checkForExistingObject() throws PgkbException {
    String response = null;
    Query parsedQuery;
    IndexSearcher searcher = null;
    try {
      searcher = new IndexSearcher(DictionaryIndexer.getDictionaryIndex(), true);
      parsedQuery = new QueryParser(LuceneUtils.LUCENE_VERSION, "name", new StandardAnalyzer(LuceneUtils.LUCENE_VERSION))
              .parse(QueryParser.escape(String.valueOf(m_name)) + " AND system:pgkb"
                      + getType().getShortName().toLowerCase());
      TopDocs rs = searcher.search(parsedQuery, null, 30);
      if (rs.totalHits > 0) {
        Document doc = searcher.doc(rs.scoreDocs[0].doc);
        response = doc.getField("name").stringValue()
                + " (" + doc.getField("accessionId").stringValue() + ")";
      }
    }
    catch (Exception ex) {
      // Rethrows a PgkbException unchanged instead of wrapping it a second time.
      if (ex instanceof PgkbException) {
        throw (PgkbException) ex;
      }
      throw new PgkbException("Error running search", ex);
    }
    finally {
      LuceneUtils.closeQuietly(null, searcher);
    }
    return response;
  }


  /**
   * Moves the new object from the preview database to the live database.  Returns the accession ID of
   * the object that was approved
   *
   * @param command the command holding the newly created object
   * @return the accession ID of the approved object, or null if no object was created
   */
  protected String approveNewObject(AbstractDictionaryCommand command) throws PgkbException {
    String newId = null;
    if (sf_logger.isDebugEnabled()) sf_logger.debug("Start approve object");
    if (command.getModifiedAccIds() != null && !command.getModifiedAccIds().isEmpty()) {
      command.removeAllOperations();
      newId = command.getModifiedAccIds().get(0);
      AbstractDictionaryOperation operation = command.getNewOperation();
      operation.setType(OperationType.APPROVE);
      operation.setSourceIdentifier(newId);
      command.execute();
    }
    else {
      sf_logger.warn("No new objects created");
    }
    return newId;
  }


  /**
   * Adds the object in the preview database just created by the user into the index.
   *
   * @param command the command holding the newly created object
   * @throws PgkbException
   */
  protected void addObjectToIndex(AbstractDictionaryCommand command) throws PgkbException {
    if (sf_logger.isDebugEnabled()) sf_logger.debug("Start index update");
    if (command.getModifiedAccIds() != null && command.getModifiedAccIds().size() == 1) {
      String newId = command.getModifiedAccIds().get(0);

      // index this data
      AccessionIdentifier accId = (AccessionIdentifier) command.getPreviewH3Session().load(getType().getImplementingClass(), newId);
      List<AccessionIdentifier> dummyList = Lists.newArrayList();
      dummyList.add(accId);
      //Update pgkb Side 
      PgkbIndexer indexer = new PgkbIndexer();
      indexer.update(dummyList);
      //Update Dictionary Side
      if(command instanceof DiseaseCommand) {
          DictionaryIndexer.update(ObjectType.DISEASE.getShortName(),DataSource.DRAMEVEL.getShortName(),
                  accId.getAccessionId(), accId.getName());          
      }
      else if(command instanceof Command) {
          DictionaryIndexer.update(ObjectType.DRUG.getShortName(),DataSource.DRAMEVEL.getShortName(),
                  accId.getAccessionId(), accId.getName());
      }
    }
    if (sf_logger.isDebugEnabled()) sf_logger.debug("Finished index update");
  }
  
  /**
   * The object chosen by the user is not supported by an external data source.
   * A new blank object will have to be created and populated by the user.
   *
   * @param command the command whose preview session receives the new object
   * @return the new object, or null if the type is not valid
   */
  protected AccessionObject addUserSpecifiedObject(AbstractDictionaryCommand command) throws PgkbException {
    Session sessionPrev = command.getPreviewH3Session();
    AccessionObject newObject;
    switch (getType()) {
      case DRUG:
        newObject = HibernateUtils.newInstance(sessionPrev, DbDrug.class);
        break;
      case DISEASE:
        newObject = HibernateUtils.newInstance(sessionPrev, DbDisease.class);
        break;
      default:
        // Records the error and returns null for any type other than drug or disease.
        addActionError("Object type not valid: " + getType());
        return null;
    }
    if(getType() == ObjectType.DRUG && getNameType() == AlternateNameType.GENERIC) {
        newObject.setName(getFillIn().toLowerCase());
    }
    else {
        newObject.setName(StringUtils.capitalize(getFillIn()));
    }
    

    // save the object to the database
    sessionPrev.save(newObject);
    newObject.addSubmissionRecord(command.getSubmission());
    HibernateUtils.commit(sessionPrev);
    return newObject;
  }

  @Override
  public void cleanupOnCancel() {
  }

public String getCombo1() {
    return m_combo1;
}

public void setCombo1(String combo1) {
    m_combo1 = combo1;
}

public String getCombo2() {
    return m_combo2;
}

public void setCombo2(String combo2) {
    m_combo2 = combo2;
}

/**
 * Set from the form; read by addUserSpecifiedObject and the combo branch of execute.
 */
public void setNameType(AlternateNameType nameType) {
    m_nameType = nameType;
}

public AlternateNameType getNameType() {
    return m_nameType;
}

public void setSource(DataSource source) {
    m_source = source;
}

public DataSource getSource() {
    return m_source;
}

public String getSourceId() {
    return m_sourceId;
}

public void setSourceId(String sourceId) {
    m_sourceId = sourceId;
}



  
}
