/*
 * Fetches one PubMed record through NcbiRetriever and reads its fields from the DOM of a single
 * article element. getPubMedArticle is the only way to build an instance. Each getter searches the
 * held root element and stores what it finds in a field, so a later call returns the stored value
 * without reading the XML again. A getter that finds nothing leaves a null string or zero number,
 * and the next call searches again. Month text from both the publication date and the revision
 * dates goes through convertMonthToInt, which reuses one calendar and one formatter per instance.
 * printNode and main print a record to standard output for manual inspection.
 */
package org.dramevel.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.Person;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.util.comparators.PersonComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubMedArticle {

  private static final Logger sf_logger = LoggerFactory.getLogger(PubMedArticle.class);
  /**
   * Database name and retrieval type passed to NcbiRetriever.fetch for every lookup.
   */
  private static final String DB = "pubmed";
  private static final String RETRIEVAL_TYPE = "medline";
  /**
   * The article element that every getter searches; getElementsByTagName matches descendants at
   * any depth, in document order, so each getter takes the first match anywhere under it.
   */
  private Element m_root;
  private String m_pmId;
  private String m_mlId;
  private String m_journalInfo;
  private String m_title;
  private List<Person> m_authors;
  private String m_abstract;
  private String m_doi;
  /**
   * Zero means not yet found; getYear searches again while this is zero or below, and getMonth
   * does the same with m_month.
   */
  private int m_year;
  private SortedSet<String> m_meshTerms;
  private String m_volume;
  private String m_pagination;
  private int m_month;
  private SortedSet<String> m_grantIds;
  private Date m_lastModified;
  /**
   * Reused by convertMonthToInt to read the month field out of the Date parsed from a month name.
   */
  private Calendar m_monthCalendar = new GregorianCalendar();
  /**
   * Parses short month names such as "Jan" in English. Used only by convertMonthToInt.
   */
  private SimpleDateFormat m_monthFormatter = new SimpleDateFormat("MMM", Locale.ENGLISH);

  /**
   * Private constructor.
   */
  private PubMedArticle(Element root) {
    m_root = root;
  }

  /**
   * Returns a PubMedArticle object.
   * 
   * @param id the PubMed id.
   */
  public static PubMedArticle getPubMedArticle(String id) throws PgkbException {
    // Trimmed so surrounding whitespace reaches neither the request nor the error messages.
    id = id.trim();
    Document doc = NcbiRetriever.fetch(DB, id, RETRIEVAL_TYPE);
    if (doc == null) {
      throw new ResourceNotFoundException("No PubMed article with an ID of " + id + " can be found");
    }
    // Element names are case-sensitive, so both spellings are tried before giving up.
    NodeList nl = doc.getElementsByTagName("PubmedArticle");
    if (nl.getLength() == 0) {
      nl = doc.getElementsByTagName("PubMedArticle");
      if (nl.getLength() == 0) {
        throw new ResourceNotFoundException(
            "No PubMed article with an ID of " + id + " can be found using " + doc.getBaseURI());
      }
    }

    // Only the first article is kept; any others are just logged.
    if (nl.getLength() > 1) {
      sf_logger.warn("Got more than one (" + nl.getLength() + ") article for PMID:" + id);
    }

    return new PubMedArticle((Element) nl.item(0));
  }

  /**
   * Gets the PubMed id.
   * 
   * @return the pubmed id.
   */
  public String getPubMedId() {
    if (m_pmId == null) {
      // Takes the first PMID under the root, and its first child node, the element's leading text,
      // as the value.
      NodeList nl = m_root.getElementsByTagName("PMID");
      if (nl.getLength() > 0) {
        nl = nl.item(0).getChildNodes();
        m_pmId = nl.item(0).getNodeValue().trim();
      }
    }
    return m_pmId;
  }

  /**
   * Gets the Medline id.
   * 
   * @return the medline id.
   */
  public String getMedlineId() {
    if (m_mlId == null) {
      NodeList nl = m_root.getElementsByTagName("MedlineID");
      if (nl.getLength() > 0) {
        nl = nl.item(0).getChildNodes();
        m_mlId = nl.item(0).getNodeValue().trim();
      }
    }
    return m_mlId;
  }

  /**
   * Gets the journal title.
   */
  public String getJournalTitle() {
    if (m_journalInfo == null) {
      // first check if Journal has the information
      NodeList nl = m_root.getElementsByTagName("Journal");
      if (nl.getLength() > 0) {
        Element journalInfo = (Element)nl.item(0).getChildNodes();
        nl = journalInfo.getElementsByTagName("Title");
        if (nl.getLength() > 0) {
          m_journalInfo = nl.item(0).getChildNodes().item(0).getNodeValue().trim();
        }
      }
      // Falls back to the MedlineTA text of MedlineJournalInfo only when Journal has no Title.
      if (m_journalInfo == null) {
        nl = m_root.getElementsByTagName("MedlineJournalInfo");
        if (nl.getLength() > 0) {
          Element journalInfo = (Element)nl.item(0).getChildNodes();
          nl = journalInfo.getElementsByTagName("MedlineTA");
          if (nl.getLength() > 0) {
            nl = nl.item(0).getChildNodes();
            m_journalInfo = nl.item(0).getNodeValue().trim();
          }
        }
      }
    }
    return m_journalInfo;
  }

  /**
   * Gets the article title.
   * 
   * @return the title.
   */
  public String getTitle() {
    if (m_title == null) {
      // getTextContent joins the text of all descendants, so inline markup inside the title is
      // kept, unlike the other getters that read only the first child node.
      NodeList nl = m_root.getElementsByTagName("ArticleTitle");
      if (nl.getLength() > 0) {
        m_title = nl.item(0).getTextContent().trim();
        // Brackets are stripped before the trailing period, so "[Study of X.]" becomes "Study of
        // X." and then "Study of X", while "[Study of X]." keeps its brackets and becomes "[Study
        // of X]".
        if (m_title.startsWith("[") && m_title.endsWith("]")) {
          m_title = m_title.substring(1, m_title.length() - 1);
        }
        if (m_title.endsWith(".")) {
          m_title = m_title.substring(0, m_title.length() - 1);
        }
      }
    }
    return m_title;
  }

  /**
   * Returns the authors.
   */
  public List<Person> getAuthors() {
    if (m_authors == null) {
      // Names already added, so an author whose built name matches an earlier one exactly is
      // dropped and the list keeps first-appearance order.
      Set<String> authorSet = Sets.newHashSet();
      // Created before the loop, so an article without authors stores an empty list and is not
      // searched again.
      m_authors = Lists.newArrayList();
      NodeList authorList = m_root.getElementsByTagName("Author");
      for (int x = 0; x < authorList.getLength(); x++) {
        // A fresh in-memory Person per Author element: id is fixed at -1, setId is ignored, email
        // is null, version is 1, and setting email or version throws.
        Person person = new Person() {
          
          private String am_name;

          @Override
          public long getId() {
            return -1;
          }

          @Override
          public void setId(long id) {
          }

          @Override
          public String getName() {
            return am_name;
          }

          @Override
          public void setName(String name) {
            am_name = name;
          }

          @Override
          public String getEmail() {
            return null;
          }

          @Override
          public void setEmail(String email) {
            throw new UnsupportedOperationException("Can't set e-mail");
          }

          @Override
          public int getVersion() {
            return 1;
          }

          @Override
          public void setVersion(int version) {
            throw new UnsupportedOperationException("Can't set version");
          }

          @Override
          public int compareTo(Person person) {
            // Ordering is delegated to PersonComparator.
            return PersonComparator.getComparator().compare(this, person);
          }
        };
        Element author = (Element)authorList.item(x);
        NodeList nl = author.getElementsByTagName("CollectiveName");
        // A CollectiveName is used whole as the name, with no last or first name added.
        if (nl.getLength() > 0) {
          nl = nl.item(0).getChildNodes();
          person.setName(nl.item(0).getNodeValue().trim());
          if (authorSet.add(person.getName())) {
            m_authors.add(person);
          }
        } else {
          // Builds "LastName ForeName", or "LastName FirstName MiddleName" when ForeName is
          // absent; e.g. Smith and "John A" give "Smith John A". With no LastName the name starts
          // with a space, and with no parts it is empty but still added once.
          StringBuilder name = new StringBuilder();
          nl = author.getElementsByTagName("LastName");
          if (nl.getLength() > 0) {
            nl = nl.item(0).getChildNodes();
            name.append(nl.item(0).getNodeValue().trim());
          }
          nl = author.getElementsByTagName("ForeName");
          if (nl.getLength() > 0) {
            nl = nl.item(0).getChildNodes();
            name.append(" ").append(nl.item(0).getNodeValue().trim());
          } else {
            nl = author.getElementsByTagName("FirstName");
            if (nl.getLength() > 0) {
              nl = nl.item(0).getChildNodes();
              name.append(" ").append(nl.item(0).getNodeValue().trim());

              // MiddleName is read only inside the FirstName branch, never alongside ForeName.
              nl = author.getElementsByTagName("MiddleName");
              if (nl.getLength() > 0) {
                nl = nl.item(0).getChildNodes();
                name.append(" ").append(nl.item(0).getNodeValue().trim());
              }
            }
          }
          person.setName(name.toString());
          if (authorSet.add(person.getName())) {
            m_authors.add(person);
          }
        }
      }
    }
    return m_authors;
  }

  /**
   * Returns true if the article is in english.
   */
  public boolean isEnglish() {
    // Only the first Language element is checked, case-insensitively against "eng"; the result is
    // not stored.
    NodeList nl = m_root.getElementsByTagName("Language");
    return nl.getLength() > 0 && nl.item(0).getChildNodes().item(0).getNodeValue().trim().equalsIgnoreCase("eng");
  }

  /**
   * Returns true if the article has an English abstract.
   */
  public boolean hasEnglishAbstract() {
    // True when any PublicationType equals "English Abstract", ignoring case.
    NodeList nl = m_root.getElementsByTagName("PublicationType");
    for (int x = 0; x < nl.getLength(); x++) {
      String val = nl.item(x).getChildNodes().item(0).getNodeValue().trim();
      if (val.equalsIgnoreCase("English Abstract")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the grant ids.
   */
  public SortedSet<String> getGrantIds() {
    if (m_grantIds == null) {
      // A TreeSet keeps the ids sorted and collapses duplicates; a Grant without a GrantID is
      // skipped.
      m_grantIds = Sets.newTreeSet();
      NodeList grantList = m_root.getElementsByTagName("Grant");
      for (int x = 0; x < grantList.getLength(); x++) {
        Element grant = (Element)grantList.item(x);
        NodeList nl = grant.getElementsByTagName("GrantID");
        if (nl.getLength() > 0) {
          nl = nl.item(0).getChildNodes();
          String grantId = nl.item(0).getNodeValue().trim();
          m_grantIds.add(grantId);
        }
      }
    }
    return m_grantIds;
  }

  /**
   * Gets the year of publication.
   */
  public int getYear() {
    if (m_year <= 0) {
      // Follows Journal, JournalIssue, PubDate and then Year; when Year is absent, the first four
      // characters of MedlineDate are used, so "1998 Dec-1999 Jan" gives 1998.
      NodeList nl = m_root.getElementsByTagName("Journal");
      if (nl.getLength() > 0) {
        Element journalInfo = (Element)nl.item(0).getChildNodes();
        nl = journalInfo.getElementsByTagName("JournalIssue");
        if (nl.getLength() > 0) {
          journalInfo = (Element)nl.item(0).getChildNodes();
          nl = journalInfo.getElementsByTagName("PubDate");
          if (nl.getLength() > 0) {
            journalInfo = (Element)nl.item(0).getChildNodes();
            nl = journalInfo.getElementsByTagName("Year");
            if (nl.getLength() > 0) {
              nl = nl.item(0).getChildNodes();
              m_year = Integer.parseInt(nl.item(0).getNodeValue().trim());
            } else {
              nl = journalInfo.getElementsByTagName("MedlineDate");
              if (nl.getLength() > 0) {
                nl = nl.item(0).getChildNodes();
                if (nl.getLength() > 0) {
                  String date = nl.item(0).getNodeValue().trim();
                  try {
                    // Only this MedlineDate branch catches a non-numeric year; it logs the error
                    // and leaves the year at 0, while a non-numeric Year element throws to the
                    // caller.
                    m_year = Integer.parseInt(date.substring(0, 4));
                  } catch (NumberFormatException ex) {
                    sf_logger.warn("Error parsing year from " + date, ex);
                  }
                }
              }
            }
          }
        }
      }
    }
    return m_year;
  }

  /**
   * Gets the month of publication.
   */
  public int getMonth() {
    if (m_month <= 0) {
      NodeList nl = m_root.getElementsByTagName("Journal");
      if (nl.getLength() > 0) {
        Element journalInfo = (Element)nl.item(0).getChildNodes();
        nl = journalInfo.getElementsByTagName("JournalIssue");
        if (nl.getLength() > 0) {
          journalInfo = (Element)nl.item(0).getChildNodes();
          nl = journalInfo.getElementsByTagName("PubDate");
          if (nl.getLength() > 0) {
            journalInfo = (Element)nl.item(0).getChildNodes();
            // Reads only the PubDate Month element, with no MedlineDate fallback: "Dec" gives 12,
            // "03" gives 3, and text that fails to parse is logged and leaves 0.
            nl = journalInfo.getElementsByTagName("Month");
            if (nl.getLength() > 0) {
              nl = nl.item(0).getChildNodes();
              if (nl.getLength() > 0) {
                String monthStr = nl.item(0).getNodeValue().trim();
                try {
                  m_month = convertMonthToInt(monthStr);
                } catch (ParseException ex) {
                  sf_logger.warn("Error parsing month: '" + monthStr + "'", ex);
                }
              }
            }
          }
        }
      }
    }
    return m_month;
  }

  /**
   * Gets the journal volume.
   */
  public String getVolume() {
    if (m_volume == null) {
      NodeList nl = m_root.getElementsByTagName("Journal");
      if (nl.getLength() > 0) {
        Element journalInfo = (Element)nl.item(0).getChildNodes();
        nl = journalInfo.getElementsByTagName("JournalIssue");
        if (nl.getLength() > 0) {
          journalInfo = (Element)nl.item(0).getChildNodes();
          // Volume is read from JournalIssue under the first Journal element.
          nl = journalInfo.getElementsByTagName("Volume");
          if (nl.getLength() > 0) {
            nl = nl.item(0).getChildNodes();
            if (nl.getLength() > 0) {
              m_volume = nl.item(0).getNodeValue().trim();
            }
          }
        }
      }
    }
    return m_volume;
  }

  /**
   * Gets the journal pagination.
   */
  public String getPagination() {
    if (m_pagination == null) {
      NodeList nl = m_root.getElementsByTagName("Pagination");
      if (nl.getLength() > 0) {
        Element pagination = (Element)nl.item(0).getChildNodes();
        nl = pagination.getElementsByTagName("MedlinePgn");
        if (nl.getLength() > 0) {
          nl = nl.item(0).getChildNodes();
          if (nl.getLength() > 0) {
            m_pagination = nl.item(0).getNodeValue().trim();
            if (m_pagination != null) {
              // Keeps only the text before the first semicolon, so "123-9; discussion 130" becomes
              // "123-9".
              if (m_pagination.indexOf(';') >= 0) {
                m_pagination = m_pagination.substring(0, m_pagination.indexOf(';'));
              }
            }
          }
        }
      }
    }
    return m_pagination;
  }

  /**
   * Returns the MeSH terms.
   */
  public SortedSet<String> getMeshTerms() {
    if (m_meshTerms == null) {
      // Sorted and without duplicates; only each heading's first DescriptorName is taken, and
      // qualifiers are ignored.
      m_meshTerms = Sets.newTreeSet();
      NodeList meshHeadingList = m_root.getElementsByTagName("MeshHeading");
      for (int x = 0; x < meshHeadingList.getLength(); x++) {
        Element meshHeading = (Element)meshHeadingList.item(x);
        NodeList nl = meshHeading.getElementsByTagName("DescriptorName");
        if (nl.getLength() > 0) {
          nl = nl.item(0).getChildNodes();
          m_meshTerms.add(nl.item(0).getNodeValue().trim());
        }
      }
    }
    return m_meshTerms;
  }

  /**
   * Returns the abstract.
   */
  public String getAbstract() {
    if (m_abstract == null) {
      /**
       * <Abstract>
       * <AbstractText>. . .  </AbstractText>
       * </Abstract>
       */
      NodeList nl = m_root.getElementsByTagName("AbstractText");
      // Only the first AbstractText is read, and only its first child node, so of an abstract
      // split into several AbstractText sections only the first is returned.
      if (nl.getLength() > 0) {
        nl = nl.item(0).getChildNodes();
        if (nl.getLength() > 0) {
          m_abstract = nl.item(0).getNodeValue().trim();
        }
      }
    }
    return m_abstract;
  }

  /**
   * Returns the doi.
   */
  public String getDoi() {
    if (m_doi == null) {
      /**
       * <ArticleIdList>
       * <ArticleId IdType="pubmed">. . .  </ArticleId>
       * <ArticleId IdType="doi">. . .  </ArticleId>
       * </ArticleIdList>
       */
      NodeList nl = m_root.getElementsByTagName("ArticleId");
      for (int x = 0; x < nl.getLength(); x++) {
        Node node = nl.item(x);
        Node attr = node.getAttributes().getNamedItem("IdType");
        // Returns the first ArticleId whose IdType is "doi"; other id types are passed over.
        if (attr.getNodeValue().trim().equals("doi")) {
          // Reusing nl for the child nodes is only possible because the loop breaks right after.
          nl = node.getChildNodes();
          /**
           * <ArticleId IdType="doi">. . .  </ArticleId>
           */
          m_doi = nl.item(0).getNodeValue().trim();
          break;
        }
      }
    }
    return m_doi;
  }

  /**
   * Gets the date the article was last modified.
   */
  public Date getLastModified() {
    if (m_lastModified == null) {
      NodeList nl;

      /**
       * <DateCompleted>
       * <Year>. . .</Year>
       * <Month>. . .</Month>
       * <Day>. . .</Day>
       * </DateCompleted>
       */
      if (m_root.getElementsByTagName("DateRevised").getLength() > 0) {
        // DateRevised takes precedence over DateCompleted, and DateCreated is the last resort.
        nl = m_root.getElementsByTagName("DateRevised");
      } else if (m_root.getElementsByTagName("DateCompleted").getLength() > 0) {
        nl = m_root.getElementsByTagName("DateCompleted");
      } else {
        nl = m_root.getElementsByTagName("DateCreated");
      }
      Calendar calendar = new GregorianCalendar();
      // Clearing first means fields not set below default to January, day 1, midnight; a date with
      // only Year 2005 becomes 1 January 2005 00:00 in the default time zone.
      calendar.clear();

      // Year is read unconditionally; Month and Day are applied only when present.
      String year = ((Element)nl.item(0)).getElementsByTagName("Year").item(0).getChildNodes().item(0).getNodeValue().trim();
      calendar.set(Calendar.YEAR, Integer.parseInt(year));
      NodeList dataNode = ((Element)nl.item(0)).getElementsByTagName("Month");
      // month and day are optional
      if (dataNode.getLength() > 0) {
        String month = dataNode.item(0).getChildNodes().item(0).getNodeValue().trim();
        try {
          // Calendar months start at 0, so the 1-based month from convertMonthToInt is reduced by
          // one; an unparseable month is logged and stays January.
          calendar.set(Calendar.MONTH, convertMonthToInt(month) - 1);
        } catch (ParseException ex) {
          sf_logger.warn("Error parsing month: '" + month + "'", ex);
        }
      }
      dataNode = ((Element)nl.item(0)).getElementsByTagName("Day");
      if (dataNode.getLength() > 0) {
        String day = dataNode.item(0).getChildNodes().item(0).getNodeValue().trim();
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
      }

      m_lastModified = calendar.getTime();
    }
    return m_lastModified;
  }

  /**
   * Convert a months to a number.
   */
  private int convertMonthToInt(String month) 
      throws ParseException {
    // Digit-only text is returned as given, so "7" gives 7; any other text is parsed as an English
    // short month name, so "Jan" parses to Calendar.JANUARY (0) and is returned as 1.
    if (StringUtils.isNumeric(month)) {
      return Integer.parseInt(month);
    } else {
      m_monthCalendar.setTime(m_monthFormatter.parse(month));
      return m_monthCalendar.get(Calendar.MONTH) + 1;
    }
  }

  /**
   * Dumps the node and all it's children.
   */
  public static void printNode(Node n, String indent) {
    // Recursive dump: element children are indented two more spaces and document children one;
    // text is trimmed and whitespace-only text is skipped, and node types without a case print
    // nothing.
    int type = n.getNodeType();
    switch (type) {
      case Node.ELEMENT_NODE:
        System.out.println(indent + "<" + n.getNodeName() + "> [Element]");
        printElementChildren(n, indent);
        System.out.println(indent + "</" + n.getNodeName() + ">");
        break;
  
      case Node.TEXT_NODE:
        String text = n.getNodeValue().trim();
        if (text.length() > 0) {
          System.out.println(indent + text);
        }
        break;
  
      case Node.PROCESSING_INSTRUCTION_NODE:
        System.out.println(indent + "processing instruction");
        break;
  
      case Node.COMMENT_NODE:
        System.out.println(indent + "comment");
        break;
  
      case Node.DOCUMENT_NODE:
        NodeList children = n.getChildNodes();
        if (children != null)
          for (int i = 0; i < children.getLength(); i++) {
            printNode(children.item(i), indent + " ");
          }
        break;
      default:
        break;
    }
  }

  /**
   * Prints the children of this element node.
   */
  private static void printElementChildren(Node e, String indent) {

    NodeList children = e.getChildNodes();

    if (children != null) {
      for (int i = 0; i < children.getLength(); i++) {
        printNode(children.item(i), indent + "  ");
      }
    }
  }

  /**
   * Used by main to dump the whole article tree.
   */
  private Element getRoot() {
    return m_root;
  }

  /**
   * Test program.
   */
  public static void main(String[] args) {
    try {
      // Expects the PubMed id as the first argument; any exception is printed instead of
      // propagated.
      PubMedArticle pma = PubMedArticle.getPubMedArticle(args[0]);
      System.out.println("PubMed Id: " + pma.getPubMedId());
      System.out.println("Medline Id: " + pma.getMedlineId());
      System.out.println("");
      System.out.println(pma.getTitle());
      System.out.println("Journal: " + pma.getJournalTitle() + " (" + pma.getYear() + ")");
      System.out.println("Volume: " + pma.getVolume());
      System.out.println("Pagination: " + pma.getPagination());
      System.out.println("Month: " + pma.getMonth());
      System.out.println("GrantId: ");
      SortedSet<String> grantIds = pma.getGrantIds();
      for (String grantId : grantIds) {
        System.out.println(grantId);
      }
      System.out.println("Authors:");
      List<Person> authors = pma.getAuthors();
      for (Person author : authors) {
        System.out.println(author.getName());
      }
      System.out.println("Abstract: ");
      System.out.println(pma.getAbstract());
      System.out.println("============== Doc Tree =================");
      System.out.println("");
      PubMedArticle.printNode(pma.getRoot(), "");
    } catch (Exception ex) {
      System.out.println("--> " + ex.getMessage());
      ex.printStackTrace();
    }
  }
}
