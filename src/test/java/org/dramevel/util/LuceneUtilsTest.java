/*
 * Checks that LuceneUtils.processQuery escapes, completes or rejects user search text so that its
 * result passes Lucene's QueryParser.
 */
package org.dramevel.util;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.dramevel.exception.PgkbException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Search text typed by users is made safe for the Lucene query parser.
 */
public class LuceneUtilsTest {

  @Test
  public void queriesBecomeParseable() throws Exception {
    assertNull(LuceneUtils.processQuery("  "));
    // '*' is escaped, while '/' and the lowercase word or pass unchanged.
    assertParsed("CYP2D6 \\*4 or CYP2C19/\\*2", "CYP2D6 *4 or CYP2C19/*2");
    // A single unclosed quote is closed, whereas a third quote after a balanced pair is refused in
    // the next test.
    assertParsed("\"warfarin dose\"", "\"warfarin dose");
    assertParsed("IL\\(2\\) \\[a\\]", "IL(2) [a]");
    // a trailing '!', ':' or '?' is dropped with its escape
    assertParsed("warfarin", "warfarin!");
    assertParsed("warfarin ", "warfarin :");
    assertParsed("gene \\: ABC", "gene : ABC");
  }

  @Test
  public void unbalancedQueriesAreRefused() {
    for (String query : new String[] {"a \"b\" \"c", "IL(2", "a]"}) {
      try {
        LuceneUtils.processQuery(query);
        fail("expected a syntax error for " + query);
      } catch (PgkbException ex) {
        // expected
      }
    }
  }

  private static void assertParsed(String expected, String query) throws Exception {
    String processed = LuceneUtils.processQuery(query);
    assertEquals(expected, processed);
    // Parsing with a whitespace analyzer on the field text shows the output is valid syntax; a
    // ParseException fails the test.
    new QueryParser(LuceneUtils.LUCENE_VERSION, "text", new WhitespaceAnalyzer(LuceneUtils.LUCENE_VERSION)).parse(processed);
  }
}
