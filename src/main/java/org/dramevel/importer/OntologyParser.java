/*
 * Reads ontology terms from an OBO text file or from the first sheet of an ATC Excel workbook into
 * a map keyed by ontology id, linking each term to its parents through addChild. For OBO input,
 * terms already stored for the resource are found through lookupTerm and loaded rather than
 * duplicated, and new ones are created through HibernateUtils.newInstance in the caller's session.
 * The parsers save nothing themselves: main prints the map and, when asked, calls saveOrUpdate on
 * each term before committing.
 */
package org.dramevel.importer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hibernate.Session;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.PoiWorksheetIterator;
import org.dramevel.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles parsing of ATC and OBO ontology files.
 */
public class OntologyParser {
  private static final Logger sf_logger = LoggerFactory.getLogger(OntologyParser.class);


  /**
   * Parses an ontology file and prints its terms as "id, tab, name": {@code obo <file> <resource
   * short name, e.g. GO>} or {@code atc <Excel file>}; with {@code store} as the last argument
   * the terms are saved in the DEFAULT database.
   */
  public static void main(String[] args) throws Exception {
    // An obo run needs a mode, a file and a resource short name; an atc run needs only a mode and
    // a file, so "obo file" alone falls through to the usage message.
    boolean isObo = args.length >= 3 && args[0].equals("obo");
    if (!isObo && !(args.length >= 2 && args[0].equals("atc"))) {
      System.err.println("Usage: OntologyParser obo <file> <resource> [store] | atc <file.xls> [store]");
      System.exit(1);
    }
    Session session = HibernateUtils.getSession();
    try {
      Map<String, OntologyTerm> terms;
      if (isObo) {
        OntologyResource resource = OntologyResource.lookupByName(args[2]);
        if (resource == null) {
          throw new IllegalArgumentException("No ontology resource " + args[2]);
        }
        BufferedReader reader = new BufferedReader(new FileReader(args[1]));
        try {
          terms = parseOboFile(session, reader, resource, Sets.<String>newHashSet());
        } finally {
          reader.close();
        }
      } else {
        InputStream in = new FileInputStream(args[1]);
        try {
          terms = parseAtcExcelFile(session, in);
        } finally {
          in.close();
        }
      }
      for (OntologyTerm term : terms.values()) {
        System.out.println(term.getOntologyId() + "\t" + term.getTerm());
        // The last argument is tested for each term; terms are saved only when it is "store", but
        // the session is committed in either case.
        if (args[args.length - 1].equals("store")) {
          session.saveOrUpdate(term);
        }
      }
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * Parses OBO-format ontology files.
   */
  public static Map<String, OntologyTerm> parseOboFile(Session session, BufferedReader reader, OntologyResource resource,
      Set<String> obsolete) throws PgkbException {

    int row = 0;
    try {
      Map<String, OntologyTerm> termMap = Maps.newHashMap();
      Set<String> parents = Sets.newHashSet();

      OntologyTerm currentTerm = null;
      String line;
      while ((line = reader.readLine()) != null) {
        row++;
        line = StringUtils.trimToEmpty(line);

        if (line.length() == 0) {
          // skip blank line
          continue;
        }

        String id;
        if (line.startsWith("[")) {
          // Any other stanza header starts a skip loop that swallows lines until the next [Term]
          // or end of file; resetting currentTerm makes property lines before the next id line be
          // ignored.
          if (line.equals("[Term]")) {
            currentTerm = null;
          } else {
            // skip everything until the next [Term]
            while ((line = reader.readLine()) != null) {
              row++;
              line = StringUtils.trimToEmpty(line);

              if (line.length() != 0) {
                if (line.equals("[Term]")) {
                  currentTerm = null;
                  break;
                }
              }
            }
          }
          continue;
        } else if (line.startsWith("")) {
          // term_id
          id = StringUtils.trim(line.substring(3));
          // A term may already be mapped because an earlier term named it as a parent; that same
          // object is reused so the child links already made stay attached.
          if (termMap.containsKey(id)) {
            currentTerm = termMap.get(id);
          } else {
            long currentTermId = lookupTerm(resource, id);
            if (currentTermId == -1) {
              currentTerm = HibernateUtils.newInstance(session, DbOntologyTerm.class);
              currentTerm.setResource(resource);
              currentTerm.setOntologyId(id);
            } else {
              currentTerm = (OntologyTerm)session.load(DbOntologyTerm.class, currentTermId);
            }
            termMap.put(currentTerm.getOntologyId(), currentTerm);
          }
          // Reaching a term's own id line shows it is defined in this file, so it no longer counts
          // as a parent that was only referenced.
          parents.remove(currentTerm.getOntologyId());
        } else if (currentTerm == null) {
          // reading a Term before finding first term_id
          continue;
        }

        // The fixed offset drops the tag, so "name: apoptotic process" becomes "apoptotic process"
        // after trimming; property lines met before any id line were already skipped by the
        // continue above.
        if (line.startsWith("name:")) {
          // name of term
          currentTerm.setTerm(StringUtils.trim(line.substring(5)));
        } else if (line.startsWith("")) {
          // definition
          currentTerm.setDescription(StringUtils.trim(line.substring(4)));

        } else if (line.startsWith("")) {
          // get relation term_id
          String t = line.substring(line.indexOf(resource.getShortName() + ":"));
          // The relation value must contain the resource prefix and a "!"; for GO, a line ending
          // in "GO:0008150 ! biological_process" gives id "GO:0008150" and parent name
          // "biological_process", and missing either makes substring throw, reported below with
          // the row number.
          int idx = t.indexOf("!");
          id = StringUtils.trim(t.substring(0, idx));
          OntologyTerm parent = termMap.get(id);
          if (parent == null) {
            long parentId = lookupTerm(resource, id);
            if (parentId == -1) {
              parent = HibernateUtils.newInstance(session, DbOntologyTerm.class);
              parent.setResource(resource);
              parent.setOntologyId(id);
            } else {
              parent = (OntologyTerm)session.load(DbOntologyTerm.class, parentId);
            }
            // parent name is indicated in this format
            parent.setTerm(StringUtils.trim(t.substring(idx + 1)));
            // A parent first met here takes its name from the text after "!" and stays in parents
            // until its own id line appears; the current term is then linked under it, so several
            // relation lines give several parents.
            termMap.put(id, parent);
            // if parent isn't actually a node, then we'll want to know about it
            // we'll clear it out as we visit all the nodes
            parents.add(id);
          }
          parent.addChild(currentTerm);

        } else if (line.startsWith("is_obsolete")) {
          // The offset 13 skips "is_obsolete:" and the following space, so "is_obsolete: true"
          // yields true; ids go into the caller's set, which is also read below.
          if (Boolean.parseBoolean(StringUtils.trim(line.substring(13)))) {
            obsolete.add(currentTerm.getOntologyId());
          }
        }
      }

      // the last one
      if (currentTerm != null) {
        termMap.put(currentTerm.getOntologyId(), currentTerm);
      }

      // remove obsolete terms
      for (String id : obsolete) {
        // Every id in the obsolete set, including any the caller passed in, is removed from the
        // result; the term is detached from its parents only when it has no children, so an
        // obsolete term with children stays linked below its parents.
        OntologyTerm term = termMap.remove(id);
        if (term != null) {
          // prune
          if (term.getChildren() == null || term.getChildren().isEmpty()) {
            if (term.getParents() != null && !term.getParents().isEmpty()) {
              for (OntologyTerm parent : term.getParents()) {
                parent.removeChild(term);
              }
            }
          }
        }
      }

      // confirm parents that should be nodes actually are nodes
      boolean gotError = false;
      int errCount = 0;
      // Any id still in parents was referenced by a relation but never defined in the file; each
      // is logged and the whole parse fails with the count, for example "2 errors found".
      for (String id : parents) {
        OntologyTerm term = termMap.get(id);
        gotError = true;
        errCount++;
        sf_logger.error("Parent " + id + " (" + term.getTerm() + ") was not found in data file");
      }
      if (gotError) {
        throw new PgkbException(errCount + " errors found");
      }

      return termMap;

    } catch (IOException ex) {
      throw new PgkbException("Error reading file", ex);
    } catch (StringIndexOutOfBoundsException ex) {
      throw new PgkbException("Error parsing file on line " + row, ex);
    }
  }

  /**
   * Returns the database id of the stored term for this resource and ontology id, or -1 when none
   * exists; it opens a session of its own, closed in the finally block, separate from the caller's
   * session, and a second match aborts with an exception.
   */
  private static long lookupTerm(OntologyResource resource, String ontologyId) throws PgkbException {

    Session hibSession = HibernateUtils.getSession();
    try {
      List results = hibSession.createQuery("from DbOntologyTerm t where t.resource=? and t.ontologyId=?")
          .setParameter(0, resource)
          .setParameter(1, ontologyId)
          .list();
      if (results.size() == 0) {
        return -1;
      } else if (results.size() != 1) {
        throw new PgkbException("Found more than one ontology term");
      }
      return ((OntologyTerm)results.get(0)).getId();

    } finally {
      HibernateUtils.close(hibSession);
    }
  }

  /**
   * Parses Excel data about ATC.
   */
  public static Map<String, OntologyTerm> parseAtcExcelFile(Session session, InputStream is) throws PgkbException {

    Workbook workbook;
    try {
      workbook = WorkbookFactory.create(is);
    } catch (Exception ex) {
      throw new PgkbException("Error reading input stream", ex);
    }

    Map<String, OntologyTerm> termMap = Maps.newHashMap();

    Sheet sheet = workbook.getSheetAt(0);
    PoiWorksheetIterator it = new PoiWorksheetIterator(sheet, 1, 5);
    while (it.hasNext()) {
      List<String> data = it.next();

      // Column 0 holds the ATC code and column 2 the name; rows with an empty code are skipped.
      String id = data.get(0);
      if (StringUtils.isEmpty(id)) {
        continue;
      }

      OntologyTerm term = termMap.get(id);
      // A code seen twice keeps the first term and its name, but is linked to its parent again.
      if (term == null) {
        term = HibernateUtils.newInstance(session, DbOntologyTerm.class);
        term.setResource(OntologyResource.ATC);
        term.setOntologyId(id);
        String name = data.get(2);
        // An all-uppercase name marks a category level, so "ANALGESICS" is turned into
        // "Analgesics" before cleanup, while mixed-case substance names are only cleaned.
        term.setTerm(cleanupAtcTerm(name, name.equals(name.toUpperCase())));
      }

      String parentId = getParentAtcId(term.getOntologyId());
      if (parentId != null) {
        // The parent is looked up only among rows already read, so the sheet must list each level
        // before its children.
        termMap.get(parentId).addChild(term);
      }

      termMap.put(term.getOntologyId(), term);
    }

    return termMap;
  }

  /**
   * Cleans up the ATC terms, fixing capitalization.
   */
  public static String cleanupAtcTerm(String name, boolean isCategory) {

    if (isCategory) {
      name = WordUtils.capitalizeFully(name);
    }
    return XmlUtils.cleanup(name);
  }

  /**
   * Returns the parent id of an ATC code.
   */
  private static String getParentAtcId(String id) throws PgkbException {
    // Parent codes follow the ATC levels by length: "N02BE01" (7) gives "N02BE", which gives
    // "N02B", then "N02", then "N", and a one-letter code has no parent; lengths 2, 6 or above 7
    // throw.
    if (StringUtils.isEmpty(id)) {
      return null;
    }

    switch (StringUtils.trim(id).length()) {
      case 1:
        return null;
      case 3:
        return id.substring(0, 1);
      case 4:
        return id.substring(0, 3);
      case 5:
        return id.substring(0, 4);
      case 7:
        return id.substring(0, 5);
      default:
        throw new PgkbException("Invalid ATC code: '" + id + "'");
    }
  }
}
