/*
 * Checks the PubMed search term and the date parameters that LiteratureCommand builds.
 */
package org.dramevel.dictionary.lit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The PubMed search a literature command builds.
 */
public class LiteratureCommandTest {

  /**
   * buildPubMedTerm returns URL-encoded text. It is decoded as UTF-8 here so the expected values
   * read as plain text.
   */
  private static String term(String term, String journal, boolean skipNonHuman) throws Exception {
    return URLDecoder.decode(LiteratureCommand.buildPubMedTerm(term, journal, skipNonHuman), "UTF-8");
  }


  @Test
  public void buildsTermFromWordsPhraseAndJournal() throws Exception {
    // A single word passes through unchanged. Several words become a quoted phrase ANDed with a
    // journal tag, and blank input falls back to medline[sh].
    assertEquals("warfarin", term("warfarin", null, false));
    assertEquals("\"warfarin dose\" AND \"Blood\"[Journal]", term("warfarin dose", "Blood", false));
    assertEquals("medline[sh]", term(" ", null, false));
    // With skipNonHuman, the term is wrapped in NOTs of non-human MeSH headings and ORed with the
    // term restricted to Humans[MH]. Only the start and end are checked.
    String human = term("warfarin", null, true);
    assertTrue(human, human.startsWith("(warfarin NOT Fungi[MH] NOT Plants[MH]"));
    assertTrue(human, human.endsWith(" NOT Rodentia[MH]) OR (warfarin AND Humans[MH])"));
  }


  @Test
  public void dateRestrictionUsesCalendarMonthAndDay() {
    StringBuilder url = new StringBuilder();
    // Calendar months count from zero, so months 0 and 11 print as 1 and 12. Neither the month nor
    // the day is zero-padded.
    LiteratureCommand.addDateRestriction(url, new GregorianCalendar(2010, 0, 1).getTime(),
        new GregorianCalendar(2011, 11, 31).getTime());
    assertEquals("&mindate=2010/1/1&maxdate=2011/12/31", url.toString());
  }
}
