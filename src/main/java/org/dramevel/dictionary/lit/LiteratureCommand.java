/*
 * Fetches PubMed articles, either from a list of PMIDs or from an Entrez search, and stores each
 * one as a Literature record through Hibernate. Articles that are not in English are dropped, and
 * non-human studies can be dropped too. Title, abstract and, when keywords of interest appear, the
 * downloaded full text are marked up with a LiteratureParser. main turns options into calls on the
 * public entry points. Those create the parser and sessions; processPmids and processPmid fetch
 * with retries, parseArticle fills the record, and getFullText and parseFullText handle the PDF.
 * The static set of non-human MeSH names is shared state, loaded on first use.
 */
package org.dramevel.dictionary.lit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.dramevel.Global;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Person;
import org.dramevel.dictionary.DictionaryUtils;
import org.dramevel.exception.InsufficientPrivilegesException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.importer.NcbiRetriever;
import org.dramevel.importer.PubMedArticle;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.lit.Sentence;
import org.dramevel.model.lit.SentenceLocation;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.HttpCookieManager;
import org.dramevel.util.Timer;
import org.dramevel.util.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Command-line tools for the literature parser.
 *
 */
public class LiteratureCommand {
  private static final Logger sf_logger = LoggerFactory.getLogger(LiteratureCommand.class);
  /**
   * Names of MeSH terms treated as non-human organisms. parseArticle fills it lazily through
   * initializeMeshOrganisms the first time it finds it empty.
   */
  private static final Set<String> sf_meshNonHumanOrganisms = Sets.newHashSet();
  /**
   * A MeSH term that overrides any non-human term on the same article; it is also removed from the
   * non-human set after loading.
   */
  private static final String sf_humanMeshTerm = "Humans";


  /**
   * Only static methods are offered, so instances are never created.
   */
  private LiteratureCommand() {
  }


  /**
   * Runs the literature tools from the command line, keeping full text in {@code lit.fullText.dir}:
   * <ul>
   *   <li>{@code find <pmid>...}: fetches the articles from PubMed and annotates them</li>
   *   <li>{@code search <term> [journal]}: fetches and annotates every article PubMed finds</li>
   *   <li>{@code reannotate <pmid>...}: annotates stored articles again</li>
   *   <li>{@code reannotateAll}: annotates every stored article again</li>
   * </ul>
   * Options, before the action: {@code -allOrganisms} (keep non-human studies), {@code -update}
   * (update stored articles), {@code -abstractOnly}, {@code -redownload} (fetch the PDF again),
   * {@code -reparsePdf} (reannotate: fetch a missing PDF from its stored URL).
   */
  public static void main(String[] args) throws Exception {
    // Leading arguments starting with "-" are options, the next one is the action and the rest are
    // parameters; for example "-update find 12 34" gives options [-update], action "find" and
    // params [12, 34].
    List<String> options = Lists.newArrayList();
    int x = 0;
    while (x < args.length && args[x].startsWith("-")) {
      options.add(args[x++]);
    }
    // Math.min keeps subList in range when only options were given (x equals args.length), which
    // yields empty params.
    List<String> params = Lists.newArrayList(Arrays.asList(args).subList(Math.min(x + 1, args.length), args.length));
    // With no action left, the empty string matches no branch and the usage line is printed.
    String action = x < args.length ? args[x] : "";
    boolean skipNonHuman = !options.contains("-allOrganisms");
    boolean update = options.contains("-update");
    boolean abstractOnly = options.contains("-abstractOnly");
    boolean redownload = options.contains("-redownload");
    File dir = Global.getPropertiesEvaluator().getFileProperty("lit.fullText.dir");
    if (action.equals("find") && !params.isEmpty()) {
      // A null value means no PDF URL is supplied, so one is looked up later; the TreeMap also
      // sorts the PMIDs and merges duplicates.
      SortedMap<String, String> pmids = Maps.newTreeMap();
      for (String pmid : params) {
        pmids.put(pmid, null);
      }
      findArticles(pmids, skipNonHuman, dir, update, abstractOnly, redownload);
    } else if (action.equals("search") && !params.isEmpty()) {
      findArticles(params.get(0), params.size() > 1 ? params.get(1) : null, null, null, skipNonHuman, dir, update,
          abstractOnly, redownload);
    } else if (action.equals("reannotate") && !params.isEmpty()) {
      // The TreeSet drops duplicate PMIDs and processes them in string order.
      reannotate(Sets.newTreeSet(params), dir, options.contains("-reparsePdf"));
    } else if (action.equals("reannotateAll")) {
      reannotateAll(dir, options.contains("-reparsePdf"));
    } else {
      System.out.println("Usage: LiteratureCommand [-allOrganisms] [-update] [-abstractOnly] [-redownload] " +
          "[-reparsePdf] (find <pmid>... | search <term> [journal] | reannotate <pmid>... | reannotateAll)");
    }
  }

  public static void findArticle(String pmid, boolean skipNonHuman, File downloadDir, boolean updateExisting,
      boolean abstractOnly, boolean redownloadPdf) throws PgkbException {

    // The download directory is created with any missing parents before any work starts; if that
    // fails, the method throws instead of running on.
    if (!downloadDir.exists()) {
      if (!downloadDir.mkdirs()) {
        throw new PgkbException("Failed to create " + downloadDir.getPath());
      }
    }

    LiteratureParser litParser = new LiteratureParser();
    Session session = HibernateUtils.getSession();
    // Only one commit is made, after the article is processed, so an exception from processPmid
    // leaves nothing committed before the session is closed.
    try {
      litParser.initialize();

      Timer timer = new Timer();
      processPmid(session, litParser, pmid, null, skipNonHuman, downloadDir, updateExisting, abstractOnly,
          redownloadPdf);
      if (sf_logger.isDebugEnabled()) {
        String msg = "[PMID:" + pmid + "] " + timer.getElapsedTimeString();
        sf_logger.debug(msg);
        System.out.println(msg);
      }

      HibernateUtils.commit(session);
    }
    finally {
      HibernateUtils.close(session);
      litParser.shutdown();
    }
  }

  /**
   * Map values are optional PDF URLs keyed by PMID. The return value is the number of PMIDs
   * visited, including ones skipped as already stored, non-English or non-human.
   */
  public static int findArticles(SortedMap<String,String> pmids, boolean skipNonHuman, File downloadDir,
      boolean updateExisting, boolean abstractOnly, boolean redownloadPdf) throws PgkbException {

    if (!downloadDir.exists()) {
      if (!downloadDir.mkdirs()) {
        throw new PgkbException("Failed to create " + downloadDir.getPath());
      }
    }

    LiteratureParser litParser = new LiteratureParser();
    try {
      litParser.initialize();
      return processPmids(litParser, pmids, skipNonHuman, downloadDir, updateExisting, abstractOnly, redownloadPdf);
    }
    finally {
      litParser.shutdown();
    }
  }

  public static int findArticles(String term, String journal, Date startDate, Date endDate, boolean skipNonHuman,
      File downloadDir, boolean updateExisting, boolean abstractOnly, boolean redownloadPdf) throws PgkbException {

    if (!downloadDir.exists()) {
      if (!downloadDir.mkdirs()) {
        throw new PgkbException("Failed to create " + downloadDir.getPath());
      }
    }

    // retmax caps how many PMIDs a single esearch request returns; matches beyond it are not
    // processed.
    StringBuilder urlBuilder = new StringBuilder("http://www.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed" +
        "&retmax=100000");
    addDateRestriction(urlBuilder, startDate, endDate);
    urlBuilder.append("&term=").append(buildPubMedTerm(term, journal, skipNonHuman));
    String url = urlBuilder.toString();
    if (sf_logger.isInfoEnabled()) {
      sf_logger.info("Pulling articles via Entrez URL: " + url);
    }
    // The search result is an XML document from which getPubMedIds pulls the matching PMIDs; null
    // dates above leave the search unbounded in time.
    Document doc = NcbiRetriever.search(url);

    LiteratureParser litParser = new LiteratureParser();
    try {
      litParser.initialize();

      SortedMap<String,String> pmids = Maps.newTreeMap();
      for (String pmid : NcbiRetriever.getPubMedIds(doc)) {
        pmids.put(pmid, null);
      }
      return processPmids(litParser, pmids, skipNonHuman, downloadDir, updateExisting, abstractOnly, redownloadPdf);
    }
    finally {
      litParser.shutdown();
    }
  }

  public static void addDateRestriction(StringBuilder pubmedQueryBuilder, Date startDate, Date endDate) {
    // Each bound is optional and is written as year/month/day without zero padding; a null date
    // adds no parameter.
    if (startDate != null) {
      Calendar startCal = Calendar.getInstance();
      startCal.setTime(startDate);
      // PubMed month is 1-based but Calender is 0-based.
      pubmedQueryBuilder.append("&mindate=").append(startCal.get(Calendar.YEAR)).append("/")
          .append(startCal.get(Calendar.MONTH) + 1).append("/").append(startCal.get(Calendar.DAY_OF_MONTH));
    }
    if (endDate != null) {
      Calendar endCal = Calendar.getInstance();
      endCal.setTime(endDate);
      // PubMed month is 1-based but Calender is 0-based.
      pubmedQueryBuilder.append("&maxdate=").append(endCal.get(Calendar.YEAR)).append("/")
          .append(endCal.get(Calendar.MONTH) + 1).append("/").append(endCal.get(Calendar.DAY_OF_MONTH));
    }
  }

  public static String buildPubMedTerm(String term, String journal, boolean skipNonHuman) {
    StringBuilder termBuilder = new StringBuilder();
    // A term containing a space is quoted so PubMed treats it as a phrase; for example, drug
    // response becomes "drug response", while warfarin stays bare.
    if (StringUtils.isNotBlank(term)) {
      if (term.contains(" ")) {
        termBuilder.append("\"").append(term).append("\"");
      } else {
        termBuilder.append(term);
      }
    }
    if (StringUtils.isNotBlank(journal)) {
      // With both parts present the result reads warfarin AND "Nature"[Journal]; with only a
      // journal, the AND is left out.
      if (termBuilder.length() != 0) {
        termBuilder.append(" AND ");
      }
      termBuilder.append("\"").append(journal).append("\"[Journal]");
    }
    if (termBuilder.length() == 0) {
      // With neither a term nor a journal, the query falls back to the medline[sh] subset instead
      // of sending an empty term.
      termBuilder.append("medline[sh]");
    }
    term = termBuilder.toString();

    // The query becomes (X NOT Fungi[MH] ... NOT Rodentia[MH]) OR (X AND Humans[MH]), so an
    // article indexed with Humans is kept even when it also carries an excluded organism.
    if (skipNonHuman) {
      term = termBuilder.toString();
      termBuilder = new StringBuilder();
      termBuilder.append("(").append(term);
      termBuilder.append(" NOT Fungi[MH]");
      termBuilder.append(" NOT Plants[MH]");
      termBuilder.append(" NOT Amphibians[MH]");
      termBuilder.append(" NOT Birds[MH]");
      termBuilder.append(" NOT Fishes[MH]");
      termBuilder.append(" NOT Reptiles[MH]");
      termBuilder.append(" NOT Invertebrates[MH]");
      termBuilder.append(" NOT Rodentia[MH]");
      termBuilder.append(") OR (").append(term);
      termBuilder.append(" AND Humans[MH])");
      term = termBuilder.toString();
    }
    try {
      // The finished term is URL-encoded because it is appended directly to the query string.
      // Every Java platform must support UTF-8, so the fallback to the raw term is not expected to
      // run.
      return URLEncoder.encode(term, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      return term;
    }
  }

  /**
   * Reannotates the given Literature.
   */
  public static void reannotate(String pmid, File downloadDir, boolean reparsePdf) throws PgkbException {
    // Nothing is parsed or committed when the PMID is not stored, and the parser is initialized
    // only in that stored case.
    Session session = HibernateUtils.getSession();
    LiteratureParser litParser = new LiteratureParser();
    try {
      Literature lit = lookupPmid(session, pmid);
      if (lit != null) {
        litParser.initialize();
        reannotate(lit, litParser, downloadDir, reparsePdf);
        HibernateUtils.commit(session);
      }
    }
    finally {
      HibernateUtils.close(session);
      litParser.shutdown();
    }
  }

  /**
   * Reannotates the given set of PMIDs.
   */
  public static void reannotate(SortedSet<String> pmids, File downloadDir, boolean reparsePdf) throws PgkbException {
    Session session = HibernateUtils.getSession();
    LiteratureParser litParser = new LiteratureParser();
    try {
      litParser.initialize();

      int idx = 0;
      for (String pmid : pmids) {
        idx++;
        // Every 100th PMID, the work so far is committed and a fresh session is opened, so loaded
        // Literature objects do not pile up in a single session; the final partial batch is
        // committed after the loop.
        if (idx % 100 == 0) {
          if (sf_logger.isInfoEnabled()) {
            sf_logger.info("Reannotated " + idx + " / " + pmids.size());
          }
          HibernateUtils.commit(session);
          HibernateUtils.close(session);
          session = HibernateUtils.getSession();
        }
        Literature lit = lookupPmid(session, pmid);
        if (lit != null) {
          reannotate(lit, litParser, downloadDir, reparsePdf);
        }
      }

      HibernateUtils.commit(session);
    }
    finally {
      HibernateUtils.close(session);
      litParser.shutdown();
    }
  }

  /**
   * Reannotates all Literature in the database.
   */
  public static void reannotateAll(File downloadDir, boolean reparsePdf) throws PgkbException {
    // Two sessions are used. idSession holds the full id list for the whole run, while workSession
    // is committed and replaced every 100 records.
    Session idSession = HibernateUtils.getSession();
    Session workSession = HibernateUtils.getSession();
    LiteratureParser litParser = new LiteratureParser();
    try {
      litParser.initialize();

      Query q = idSession.createQuery("select l.id from Literature l");
      List rez = q.list();
      if (sf_logger.isInfoEnabled()) {
        sf_logger.info("Found " + rez.size() + " to reannotate");
      }
      int idx = 0;
      for (Object obj : rez) {
        idx++;
        if (idx % 100 == 0) {
          if (sf_logger.isInfoEnabled()) {
            sf_logger.info("Reannotated " + idx + " / " + rez.size());
          }
          HibernateUtils.commit(workSession);
          HibernateUtils.close(workSession);
          workSession = HibernateUtils.getSession();
        }
        // load looks the record up by an id taken from the same table, and the record is then
        // reannotated inside the current work session.
        reannotate((Literature)workSession.load(Literature.class, (Serializable)obj), litParser, downloadDir,
            reparsePdf);
      }

      HibernateUtils.commit(workSession);
    }
    finally {
      HibernateUtils.close(workSession);
      HibernateUtils.close(idSession);
      litParser.shutdown();
    }
  }

  private static void reannotate(Literature lit, LiteratureParser litParser, File downloadDir, boolean reparsePdf)
      throws PgkbException {
    // Reparsing can fetch a PDF only when it is missing: the stored URL is kept (updateFtUrl
    // false) and an existing file is not downloaded again.
    if (reparsePdf && lit.getFullTextUrl() != null) {
      getFullText(lit, downloadDir, false, false);
    }
    // One set of rejected links is shared by the title/abstract markup and the full-text markup of
    // a single article, and a new set is made for each article.
    Set<String> rejectedLinks = Sets.newHashSet();
    parseTitleAndAbstract(lit, litParser, rejectedLinks);
    parseFullText(lit, litParser, rejectedLinks);
  }

  private static int processPmids(LiteratureParser litParser, SortedMap<String, String> pmids, boolean skipNonHuman,
      File downloadDir, boolean updateExisting, boolean abstractOnly, boolean redownloadPdf) throws PgkbException {
    // One session serves every PMID. It is committed every 100 articles but, unlike in reannotate,
    // not reopened; this method also shuts the parser down in its finally block.
    Session session = HibernateUtils.getSession();

    try {
      int count = 0;
      Timer timer = new Timer();
      if (sf_logger.isInfoEnabled()) {
        String msg = "Processing " + pmids.size() + " articles";
        System.out.println(msg);
        sf_logger.info(msg);
      }
      for (String pmid : pmids.keySet()) {
        count++;

        timer.reset();
        if (sf_logger.isInfoEnabled()) {
          String msg = "Processing #" + count + ": " + pmid;
          sf_logger.info(msg);
          System.out.println(msg);
        }
        processPmid(session, litParser, pmid, pmids.get(pmid), skipNonHuman, downloadDir, updateExisting, abstractOnly,
            redownloadPdf);
        if (sf_logger.isDebugEnabled()) {
          String msg = "[PMID:" + pmid + "] " + timer.getElapsedTimeString();
          sf_logger.debug(msg);
          System.out.println(msg);
        }

        if (count % 100 == 0) {
          HibernateUtils.commit(session);
        }
      }

      HibernateUtils.commit(session);

      return count;
    }
    finally {
      HibernateUtils.close(session);
      litParser.shutdown();
    }
  }

  /**
   * Looks up a PMID in the database.
   */
  private static Literature lookupPmid(Session session, String pmid) {
    // The first stored ARTICLE with this PMID as resourceId is returned, or null when there is
    // none.
    Query query = session.createQuery("from Literature l where l.type = ? and l.resourceId = ?");
    query.setParameter(0, LiteratureType.ARTICLE);
    query.setParameter(1, pmid);
    List rez = query.list();
    if (rez.isEmpty()) {
      return null;
    }
    return (Literature)rez.get(0);
  }

  /**
   * Checks to see if the given PMID exists in the database.
   */
  private static boolean literatureExists(Session session, String pmid) {
    // iterate fetches ids one at a time, so only the first row is read. The iterator is closed
    // explicitly to release its open result set.
    Query query = session.createQuery("select l.id from Literature l where l.type = ? and l.resourceId = ?");
    query.setParameter(0, LiteratureType.ARTICLE);
    query.setParameter(1, pmid);
    Iterator it = query.iterate();
    boolean exists = it.hasNext();
    Hibernate.close(it);
    return exists;
  }

  private static void processPmid(Session session, LiteratureParser litParser, String pmid, String pdfUrl,
      boolean skipNonHuman, File downloadDir, boolean updateExisting, boolean abstractOnly, boolean redownloadPdf)
      throws PgkbException {
    // do we already have it?
    if (literatureExists(session, pmid) && !updateExisting) {
      return;
    }

    // If the article is not in English but has an English abstract, it is stored with its full
    // text skipped. Any other non-English article returns here without being stored.
    PubMedArticle pma = null;
    boolean skipFullText = false;
    int retryCount = 0;
    while (pma == null) {
      try {
        pma = PubMedArticle.getPubMedArticle(pmid);
        if (pma.isEnglish()) {
          // continue goes back to the loop test; pma is now set, so the loop ends with the article
          // in hand.
          continue;
        } else if (pma.hasEnglishAbstract()) {
          skipFullText = true;
          continue;
        } else {
          if (sf_logger.isInfoEnabled()) {
            sf_logger.info("[PMID:" + pmid + "] Skipping (not in English)");
          }
          return;
        }
      } catch (PgkbException ex) {
        // A failed fetch is retried after waits of 5, 10 and 15 seconds, so there are four
        // attempts in all; the fourth failure is rethrown.
        if (++retryCount > 3) {
          throw ex;
        }
        try {
          Thread.sleep(5000 * retryCount);
        } catch (InterruptedException ex2) {
          // An interrupt cuts the wait short, restores the thread's interrupt flag and moves
          // straight to the next attempt.
          Thread.currentThread().interrupt();
        }
      }
    }
    parseArticle(session, litParser, pma, pmid, pdfUrl, skipNonHuman, downloadDir, abstractOnly || skipFullText,
        redownloadPdf);
  }

  private static Literature parseArticle(Session session, LiteratureParser litParser, PubMedArticle pma, String pmid,
      String pdfUrl, boolean skipNonHuman, File downloadDir, boolean abstractOnly, boolean redownloadPdf)
      throws PgkbException {
    // check if it is a non-human article
    boolean isNonHuman = false;
    if (pma != null) {
      if (sf_meshNonHumanOrganisms.isEmpty()) {
        initializeMeshOrganisms();
      }
      // An article counts as non-human only if it has a non-human organism term and no Humans
      // term. Humans resets the flag and stops the scan, so [Mice, Humans] and [Humans, Mice] both
      // end as human.
      for (String mt : pma.getMeshTerms()) {
        if (sf_meshNonHumanOrganisms.contains(mt)) {
          isNonHuman = true;
        } else if (sf_humanMeshTerm.equals(mt)) {
          isNonHuman = false;
          break;
        }
      }
      // A skipped non-human article is not saved and null is returned. When non-human articles are
      // kept, they are stored with the flag set but never get full text.
      if (isNonHuman && skipNonHuman) {
        sf_logger.info("[PMID:" + pmid + "] Skipping (non-human)");
        return null;
      }
    }

    Literature lit = lookupPmid(session, pmid);
    // An existing record for the PMID is reused, with clear called on it, so saveOrUpdate updates
    // that row instead of adding a second one.
    if (lit == null) {
      lit = new Literature();
    } else {
      lit.clear();
    }
    lit.setLastUpdated(new Date());
    lit.setType(LiteratureType.ARTICLE);
    lit.setResourceId(pmid);

    if (pma == null) {
      lit.setTitle("Unknown");
      session.saveOrUpdate(lit);
      return lit;
    }

    String title = XmlUtils.cleanup(pma.getTitle());
    // An overlong title is cut at its first ". ". For example, a 600-character title whose first
    // ". " is at index 120 becomes 120 characters plus ". [...]", or 127 in all. If there is no ".
    // ", or the cut title still exceeds 500 characters, it is only logged.
    if (title.length() > 500) {
      int idx = title.indexOf(". ");
      if (idx != -1) {
        title = title.substring(0, idx) + ". [...]"; // truncate long titles
      }
    }
    if (title.length() > 500) {
      sf_logger.error("Title is > 500 characters: " + title);
    }
    lit.setTitle(title);
    for (Person person : pma.getAuthors()) {
      lit.addAuthor(XmlUtils.cleanup(person.getName()));
    }
    lit.setAbstract(XmlUtils.cleanup(pma.getAbstract()));
    lit.setJournal(pma.getJournalTitle());
    lit.setYear(pma.getYear());
    lit.setMonth(pma.getMonth());
    lit.setVolume(pma.getVolume());
    lit.setPage(pma.getPagination());
    lit.setGrantIds(pma.getGrantIds());
    lit.setLastUpdatedPubMed(pma.getLastModified());
    lit.setMeshTerms(pma.getMeshTerms());
    for (String mt : pma.getMeshTerms()) {
      // Each MeSH term is mapped to disease accession ids through the parser's index; a null
      // result means the term matched no disease.
      Collection<LuceneAccessionIdentifier> diseases = litParser.lookupAccessionIdsByMeshTerm(ObjectType.DISEASE, mt);
      if (diseases != null) {
        for (LuceneAccessionIdentifier disease : diseases) {
          lit.addMeshDisease(disease.getAccessionId());
        }
      }
    }
    lit.setNonHuman(isNonHuman);

    Set<String> rejectedLinks = Sets.newHashSet();
    parseTitleAndAbstract(lit, litParser, rejectedLinks);

    if (abstractOnly) {
      if (sf_logger.isInfoEnabled()) {
        sf_logger.info("[PMID:" + pmid + "] Ignoring full text (by request)");
      }
    } else if (!lit.isNonHuman()) {
      // Full text is fetched only when the title or abstract contains keywords of interest. Such
      // articles are also flagged and get the RELEVANT_KEYWORD curation state.
      boolean getFullText = LiteratureParser.hasKeywordsOfInterest(lit.getTitle()) ||
          LiteratureParser.hasKeywordsOfInterest(lit.getAbstract());
      if (!getFullText) {
        lit.setHasKeyword(false);
      } else {
        lit.setHasKeyword(true);
        lit.setCurationState(CurationState.RELEVANT_KEYWORD);
      }
      if (getFullText) {
        // A supplied pdfUrl turns off URL lookup. A blank one leaves the stored URL as it is, and
        // a non-blank one replaces it.
        boolean updateFtUrl = true;
        if (pdfUrl != null) {
          updateFtUrl = false;
          if (StringUtils.isNotBlank(pdfUrl)) {
            lit.setFullTextUrl(pdfUrl);
          }
        }
        getFullText(lit, downloadDir, updateFtUrl, redownloadPdf);
        parseFullText(lit, litParser, rejectedLinks);
      }
    }

    session.saveOrUpdate(lit);
    return lit;
  }

  private static void initializeMeshOrganisms() {
    Session session = HibernateUtils.getSession();
    try {
      // Eight top-level MeSH organism groups are loaded, and the names of all their descendants
      // are added to the non-human set.
      Query query = session.createQuery("from DbOntologyTerm t where t.resource = ? and t.term in (?, ?, ?, ?, ?, ?, ?, ?)");
      query.setParameter(0, OntologyResource.MESH);
      query.setParameter(1, "Eukaryota");
      query.setParameter(2, "Archaea");
      query.setParameter(3, "Bacteria");
      query.setParameter(4, "Animal Population Groups");
      query.setParameter(5, "Chordata");
      query.setParameter(6, "Invertebrates");
      query.setParameter(7, "Fungi");
      query.setParameter(8, "Plants");
      List<OntologyTerm> terms = query.list();
      for (OntologyTerm term : terms) {
        addAllChildren(term);
      }
      // Humans is removed in case it shows up among the descendants, so it can never count as a
      // non-human term.
      sf_meshNonHumanOrganisms.remove(sf_humanMeshTerm);
    }
    finally {
      HibernateUtils.close(session);
    }
  }

  private static void addAllChildren(OntologyTerm term) {
    // This is a depth-first walk. When add returns false the name is already present, so the
    // recursion stops there and shared subtrees are visited only once.
    for (OntologyTerm child : term.getChildren()) {
      if (sf_meshNonHumanOrganisms.add(child.getTerm())) {
        addAllChildren(child);
      }
    }
  }

  /**
   * Parses and markups the title and abstract.
   */
  private static void parseTitleAndAbstract(Literature lit, LiteratureParser litParser, Set<String> rejectedLinks)
      throws PgkbException {
    // reset the sentences
    if (lit.getSentences() == null || lit.getSentences().isEmpty()) {
      // nothing to remove
    } else {
      // Old sentences are dropped so the title is always first in the list; parseFullText relies
      // on that order when it skips the first sentence.
      lit.removeAllSentences();
    }

    // parse the title 'sentence'
    Sentence titleSentence = new Sentence();
    titleSentence.setText(lit.getTitle());
    titleSentence.setLocation(SentenceLocation.TITLE);
    litParser.markupSentence(lit.getResourceId(), titleSentence, rejectedLinks);
    lit.addSentence(titleSentence);

    // parse the abstract
    if (StringUtils.isNotBlank(lit.getAbstract())) {
      // Abstract sentences come after the title and are marked up as one batch, with the same set
      // of rejected links.
      List<Sentence> sentences = litParser.parseSentences(lit.getAbstract(), SentenceLocation.ABSTRACT);
      if (sentences == null || sentences.isEmpty()) {
        // nothing to mark up
      } else {
        litParser.markupSentences(lit.getResourceId(), sentences, rejectedLinks);
        for (Sentence s : sentences) {
          lit.addSentence(s);
        }
      }
    }
  }

  /**
   * Attempts to retrieve the full text of the given Literature.
   */
  private static void getFullText(Literature lit, File downloadDir, boolean updateFtUrl, boolean redownloadPdf) {
    // One cookie manager serves both the URL lookup and the download, so cookies set during the
    // lookup go with the PDF request.
    HttpCookieManager cookieMgr = new HttpCookieManager();

    // The URL is looked up only when it is allowed and missing or equal to the "???" marker. A
    // failed lookup stores the marker, so a later call with lookup allowed tries again.
    if (updateFtUrl && (lit.getFullTextUrl() == null || lit.getFullTextUrl().equals("???"))) {
      try {
        lit.setFullTextUrl(FullTextUrlHelper.getFullTextUrl(lit, cookieMgr));
      } catch (PgkbException ex) {
        lit.setFullTextUrl("???");
        sf_logger.error("[PMID:" + lit.getResourceId() + "] Error determining full text URL", ex);
        // no usable URL, so stop here
        return;
      }
    }

    // The PDF is saved as "<pmid>.pdf" in the download directory. An existing file is reused
    // unless a new download was requested.
    File ftFile = new File(downloadDir, lit.getResourceId() + ".pdf");
    if (lit.getFullTextUrl() != null) {
      if (!ftFile.exists() || redownloadPdf) {
        try {
          // A ".txt" marker left by an earlier failed download is removed before a new attempt.
          deleteFailedPdfDownloadLog(ftFile);
          DictionaryUtils.downloadFile(lit.getFullTextUrl(), ftFile, redownloadPdf, cookieMgr);
        }
        catch (InsufficientPrivilegesException ex) {
          sf_logger.warn("[PMID:" + lit.getResourceId() + "] Forbidden access to PDF (" + lit.getFullTextUrl() + ")", ex);
          // Whatever a failed download wrote is renamed to ".pdf.txt", so the next run does not
          // take it for a valid PDF and tries again. Errors are logged, not thrown.
          renameFailedPdfDownload(ftFile);
          lit.setFullTextNoAccess(true);
        }
        catch (PgkbException ex) {
          sf_logger.error("[PMID:" + lit.getResourceId() + "] Couldn't figure out how to get full text (" +
              lit.getFullTextUrl() + ")", ex);
          renameFailedPdfDownload(ftFile);
        }
      }
    }
  }

  /**
   * Parses the full text of the given Literature.
   */
  private static void parseFullText(Literature lit, LiteratureParser litParser, Set<String> rejectedLinks) {
    // parse the full text
    if (StringUtils.isBlank(lit.getFullText()) || lit.getFullText().equals("???")) {
      // skip if no full text
    } else {
      // Parse failures are logged and the article keeps its title and abstract sentences.
      try {
        List<Sentence> ftSentences = litParser.parseSentences(lit.getFullText(), SentenceLocation.FULL_TEXT);
        if (ftSentences == null || ftSentences.isEmpty()) {
          return;
        }
        // The first stored sentence is the title, because parseTitleAndAbstract always adds it
        // first. The remaining ones are the abstract sentences to look for at the start of the
        // full text.
        Iterator<Sentence> absIt = lit.getSentences().iterator();
        absIt.next(); // advance past the title
        if (absIt.hasNext()) {
          List<Sentence> ftAbstract = Lists.newArrayList();
          Sentence absSentence = absIt.next();
          Iterator<Sentence> ftIt = ftSentences.iterator();
          while (ftIt.hasNext()) {
            Sentence ftSentence = ftIt.next();
            // A full-text sentence equal to the title is removed from the full-text list until the
            // matching scan ends; after a break, later copies stay.
            if (ftSentence.getText().equals(lit.getTitle())) {
              if (sf_logger.isDebugEnabled()) {
                sf_logger.debug("[PMID" + lit.getResourceId() + "] Removing title from full text sentences");
              }
              ftIt.remove();
              continue;
            }
            // A sentence counts as matching when its edit distance is under 5% of the abstract
            // sentence's length. For a 200-character sentence, a distance of 9 (0.045) matches and
            // 10 (0.05) does not.
            int diff = StringUtils.getLevenshteinDistance(absSentence.getText(), ftSentence.getText());
            if ((float)diff / (float)absSentence.getText().length() < 0.05) {
              // A matched sentence is relabeled, not dropped, and the scan moves on to the next
              // abstract sentence. It stops when the abstract runs out or when a mismatch follows
              // a run of matches; mismatches before the first match are passed over.
              ftSentence.setLocation(SentenceLocation.ABSTRACT_IN_FULL_TEXT);
              ftAbstract.add(ftSentence);
              if (absIt.hasNext()) {
                absSentence = absIt.next();
              } else {
                break;
              }
            } else if (ftAbstract.size() > 0) {
              break;
            }
          }
          if (sf_logger.isDebugEnabled() && !ftAbstract.isEmpty()) {
            sf_logger.debug("[PMID:" + lit.getResourceId() + "] ABSTRACT SENTENCES:");
            for (Sentence sentence : lit.getSentences()) {
              if (sentence.getLocation() == SentenceLocation.ABSTRACT) {
                sf_logger.debug(sentence.getText());
              }
            }
            sf_logger.debug("[PMID:" + lit.getResourceId() + "] FULL TEXT SENTENCES IDENTIFIED AS ABSTRACT:");
            for (Sentence sentence : ftAbstract) {
              sf_logger.debug(sentence.getText());
            }
          }
        }
        // All remaining full-text sentences, including the relabeled abstract copies, are marked
        // up and added after the title and abstract.
        litParser.markupSentences(lit.getResourceId(), ftSentences, rejectedLinks);
        for (Sentence s : ftSentences) {
          lit.addSentence(s);
        }
      }
      catch (PgkbException ex) {
        sf_logger.error("[PMID:" + lit.getResourceId() + "] Error parsing full text URL", ex);
      }
    }
  }

  private static void renameFailedPdfDownload(File file) {
    if (file.exists()) {
      // The ".txt" suffix is appended to the full file name, so "123.pdf" becomes "123.pdf.txt". A
      // failed rename is only logged.
      if (!file.renameTo(new File(file.getParentFile(), file.getName() + ".txt"))) {
        sf_logger.error("Could not rename " + file.getPath());
      }
    }
  }

  private static void deleteFailedPdfDownloadLog(File file) {
    // This removes the ".pdf.txt" marker, if any, without raising an error when it is missing.
    FileUtils.deleteQuietly(new File(file.getParentFile(), file.getName() + ".txt"));
  }
}
