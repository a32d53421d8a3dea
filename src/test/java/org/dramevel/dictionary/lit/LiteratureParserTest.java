/*
 * Tests three jobs of LiteratureParser: splitting text into sentences with a location, marking
 * names up with accession ids, and the static keyword check. Markup is tested through MapParser,
 * which overrides the lookup hook. Its answers come from a fixed map, and it records each name
 * looked up for the assertions.
 */
package org.dramevel.dictionary.lit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.lit.Sentence;
import org.dramevel.model.lit.SentenceLocation;
import org.junit.Test;

/**
 * Sentence splitting, name markup and keyword detection of the literature parser.
 */
public class LiteratureParserTest {

  /**
   * Answers lookups from a map instead of the search index and records every name looked up.
   */
  private static class MapParser extends LiteratureParser {
    /**
     * Keys are lower-case. The value ? marks a name whose lookup throws as ambiguous.
     */
    private final Map<String, String> m_ids;
    /**
     * Names in the order they were looked up, as the parser passed them, without lower-casing.
     */
    private final List<String> m_lookups = Lists.newArrayList();

    MapParser(Map<String, String> ids) {
      m_ids = ids;
    }

    @Override
    protected String lookupAccessionId(String name) throws PgkbException {
      // The name is recorded before answering, so a lookup counts even when it throws.
      m_lookups.add(name);
      // Lower-casing makes the sentence's case irrelevant, for example ACE finds the key ace.
      String id = m_ids.get(name.toLowerCase());
      if ("?".equals(id)) {
        // The parser treats this as an ambiguous name and puts it in the rejected set.
        throw new MultipleResultsException(name);
      }
      // A name missing from the map returns null, meaning no match.
      return id;
    }
  }


  private static List<String> texts(List<Sentence> sentences) {
    List<String> texts = Lists.newArrayList();
    for (Sentence sentence : sentences) {
      texts.add(sentence.getText());
    }
    return texts;
  }


  @Test
  public void splitsSentencesButNotAtAbbreviationsInitialsOrDecimals() {
    // Leading blanks are dropped. e.g., et al., the initial J. and the decimal 5.5 do not end
    // sentences, while ?, ! and the final periods do, across the newline too.
    List<Sentence> sentences = new LiteratureParser().parseSentences(
        "  Warfarin dose (e.g. 5.5 mg) was lower, as Smith et al. and J. Doe found.\nWhy? "
            + "\"CYP2C9*3 carriers\" bled more! 12 patients (Fig. 2) were excluded.", SentenceLocation.ABSTRACT);
    assertEquals(Arrays.asList(
        "Warfarin dose (e.g. 5.5 mg) was lower, as Smith et al. and J. Doe found.",
        "Why?",
        "\"CYP2C9*3 carriers\" bled more!",
        "12 patients (Fig. 2) were excluded."), texts(sentences));
    // Every sentence carries the location it was parsed with.
    for (Sentence sentence : sentences) {
      assertSame(SentenceLocation.ABSTRACT, sentence.getLocation());
    }
    // Whitespace-only text gives no sentences.
    assertTrue(new LiteratureParser().parseSentences(" \n ", SentenceLocation.TITLE).isEmpty());
  }


  @Test
  public void marksUpLongestUniqueNameAndSkipsAmbiguousOnesAfterwards() throws PgkbException {
    // cancer maps to a different id than breast cancer, so marking up the inner word would change
    // the text.
    MapParser parser = new MapParser(ImmutableMap.of(
        "warfarin", "PA451906", "cyp2c9", "PA126", "breast cancer", "PA443560", "cancer", "PA1", "ace", "?"));
    Set<String> rejected = Sets.newHashSet();
    Sentence sentence = new Sentence();
    sentence.setText("ACE and CYP2C9 alter warfarin dosing in the breast cancer cohort.");
    // The rejected set outlives this call, and names rejected here stay in it for later sentences.
    parser.markupSentence("1", sentence, rejected);
    assertEquals("ACE and [[acc id=\"PA126\"]]CYP2C9[[/acc]] alter [[acc id=\"PA451906\"]]warfarin[[/acc]] "
        + "dosing in the [[acc id=\"PA443560\"]]breast cancer[[/acc]] cohort.", sentence.getText());
    // The ACE lookup threw, so ACE is left unmarked and its lower-case form is rejected.
    assertEquals(Sets.newHashSet("ace"), rejected);
    // common words are never looked up, nor is the inner "cancer" once "breast cancer" matched
    assertFalse(parser.m_lookups.contains("and"));
    assertFalse(parser.m_lookups.contains("cancer"));

    parser.m_lookups.clear();
    Sentence next = new Sentence();
    next.setText("ACE, again.");
    // Given the same set, ACE is skipped without a lookup and the text is unchanged.
    parser.markupSentence("1", next, rejected);
    assertEquals("ACE, again.", next.getText());
    assertFalse(parser.m_lookups.contains("ACE"));
  }


  @Test
  public void findsKeywordsOfInterest() {
    assertTrue(LiteratureParser.hasKeywordsOfInterest("Two SNPs in VKORC1"));
    assertTrue(LiteratureParser.hasKeywordsOfInterest("CYP2D6 genotyping of poor metabolizers"));
    assertTrue(LiteratureParser.hasKeywordsOfInterest("Pharmacogenetics of warfarin"));
    assertFalse(LiteratureParser.hasKeywordsOfInterest("Snapshots of hospital care"));
    assertFalse(LiteratureParser.hasKeywordsOfInterest(null));
  }
}
