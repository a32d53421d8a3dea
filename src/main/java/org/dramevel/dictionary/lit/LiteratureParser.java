package org.dramevel.dictionary.lit;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Sentence;
import org.dramevel.model.lit.SentenceLocation;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the text of an article into sentences and marks up, in each sentence, the genes, drugs
 * and diseases that the search index names exactly once.
 * <p>
 * A marked-up name is wrapped in the private tags that
 * {@link org.dramevel.util.PrintUtils#decodeDbStringToHtml(String)} turns into HTML, naming the
 * accession id: {@code [[acc id="PA451906"]]warfarin[[/acc]]}.
 * <p>
 * Call {@link #initialize()} before use and {@link #shutdown()} after.
 */
public class LiteratureParser {
  private static final Logger sf_logger = LoggerFactory.getLogger(LiteratureParser.class);
  /**
   * Words that mark an article as of pharmacogenomic interest.
   */
  private static final Pattern sf_keywordPattern = Pattern.compile(
      "\\b(pharmacogen\\w*|polymorphi\\w*|genotyp\\w*|haplotyp\\w*|allel\\w*|mutation\\w*|mutant\\w*|variant\\w*|snps?)\\b",
      Pattern.CASE_INSENSITIVE);
  /**
   * A word: letters and digits, with inner hyphens, stars, slashes, plus signs and apostrophes
   * (CYP2D6*4, HLA-B, 5-HT2A).
   */
  private static final Pattern sf_wordPattern = Pattern.compile("[\\p{L}\\p{N}](?:[\\p{L}\\p{N}*/+\\-']*[\\p{L}\\p{N}])?");
  private static final Pattern sf_numberPattern = Pattern.compile("[\\p{N}.,/+\\-]+");
  /**
   * Words before a period that does not end a sentence (lower case, without the period).
   */
  private static final Set<String> sf_abbreviations = ImmutableSet.of("e.g", "i.e", "al", "vs", "fig", "figs",
      "no", "ref", "refs", "approx", "ca", "cf", "dr", "mr", "mrs", "ms", "st", "inc", "ltd", "co", "eq", "vol",
      "resp");
  /**
   * Words that neither start nor end a name.
   */
  private static final Set<String> sf_stopWords = ImmutableSet.of("a", "an", "and", "are", "as", "at", "be",
      "been", "but", "by", "for", "from", "had", "has", "have", "in", "into", "is", "it", "its", "not", "of", "on",
      "or", "than", "that", "the", "their", "these", "this", "those", "to", "was", "we", "were", "which", "with");
  private static final ObjectType[] sf_markupTypes = {ObjectType.GENE, ObjectType.DRUG, ObjectType.DISEASE};
  private static final int sf_maxNameWords = 6;
  private LuceneObjectFinder m_finder;


  /**
   * Opens the search index.
   *
   * @throws PgkbException if the index can't be opened
   */
  public void initialize() throws PgkbException {
    m_finder = new LuceneObjectFinder();
    m_finder.open();
  }


  /**
   * Closes the search index; safe to call when not initialized.
   */
  public void shutdown() {
    if (m_finder != null) {
      m_finder.close();
      m_finder = null;
    }
  }


  /**
   * Tells whether the text has a word of pharmacogenomic interest (polymorphism, genotype,
   * allele, haplotype, mutation, variant, SNP, pharmacogenetics and their forms).
   *
   * @param text the text, may be null
   * @return true if a keyword is found
   */
  public static boolean hasKeywordsOfInterest(String text) {
    return text != null && sf_keywordPattern.matcher(text).find();
  }


  /**
   * Looks up the objects of the given type that have the MeSH term as ontology id or term.
   *
   * @return the objects, or null if none
   * @throws PgkbException on a search error
   */
  public Collection<LuceneAccessionIdentifier> lookupAccessionIdsByMeshTerm(ObjectType type, String meshTerm)
      throws PgkbException {
    return m_finder.getAccessionIdentifiersByMeshTerm(type, meshTerm);
  }


  /**
   * Splits text into sentences. A sentence ends at ".", "?" or "!" (and any closing quotes or
   * brackets) followed by white space and a capital letter, a digit or an opening quote or bracket,
   * unless the period ends an abbreviation ("e.g.", "et al.", "Fig.") or an initial ("J."). White
   * space is collapsed.
   *
   * @param text the text, may be null
   * @param location the location given to each sentence
   * @return the sentences in order, empty for blank text
   */
  public List<Sentence> parseSentences(String text, SentenceLocation location) {
    List<Sentence> sentences = Lists.newArrayList();
    if (StringUtils.isBlank(text)) {
      return sentences;
    }
    String clean = text.trim().replaceAll("\\s+", " ");
    int start = 0;
    for (int i = 0; i < clean.length(); i++) {
      char c = clean.charAt(i);
      if (c != '.' && c != '?' && c != '!') {
        continue;
      }
      int end = i + 1;
      while (end < clean.length() && "\"')]".indexOf(clean.charAt(end)) >= 0) {
        end++;
      }
      if (end + 1 >= clean.length() || clean.charAt(end) != ' ') {
        continue;
      }
      char next = clean.charAt(end + 1);
      if (!Character.isUpperCase(next) && !Character.isDigit(next) && "\"'([".indexOf(next) < 0) {
        continue;
      }
      if (c == '.' && isAbbreviation(clean, start, i)) {
        continue;
      }
      addSentence(sentences, clean.substring(start, end), location);
      start = end + 1;
      i = end;
    }
    addSentence(sentences, clean.substring(start), location);
    return sentences;
  }


  /**
   * Tells whether the word before the period at periodIdx is an abbreviation or an initial.
   */
  private static boolean isAbbreviation(String text, int start, int periodIdx) {
    int wordStart = periodIdx;
    while (wordStart > start && text.charAt(wordStart - 1) != ' ' && text.charAt(wordStart - 1) != '(') {
      wordStart--;
    }
    String word = text.substring(wordStart, periodIdx).toLowerCase();
    return (word.length() == 1 && Character.isLetter(word.charAt(0))) || sf_abbreviations.contains(word);
  }


  private static void addSentence(List<Sentence> sentences, String text, SentenceLocation location) {
    String trimmed = text.trim();
    if (trimmed.length() > 0) {
      Sentence sentence = new Sentence();
      sentence.setText(trimmed);
      sentence.setLocation(location);
      sentences.add(sentence);
    }
  }


  /**
   * Marks up each sentence (see {@link #markupSentence(String, Sentence, Set)}).
   *
   * @throws PgkbException on a search error
   */
  public void markupSentences(String pmid, List<Sentence> sentences, Set<String> rejectedLinks)
      throws PgkbException {
    for (Sentence sentence : sentences) {
      markupSentence(pmid, sentence, rejectedLinks);
    }
  }


  /**
   * Marks up the names in the sentence text. From each word on, the longest run of up to six words
   * (not starting or ending with a common word, not just a number) that names exactly one gene,
   * drug or disease is marked up, and the scan goes on after it. A name that matches more than one
   * object is added to rejectedLinks (lower case) and not looked up again.
   *
   * @param pmid the article id, for logging
   * @param sentence the sentence, whose text is replaced by the marked-up text
   * @param rejectedLinks names found ambiguous so far in this article
   * @throws PgkbException on a search error
   */
  public void markupSentence(String pmid, Sentence sentence, Set<String> rejectedLinks) throws PgkbException {
    String text = sentence.getText();
    if (StringUtils.isBlank(text)) {
      return;
    }
    List<int[]> words = Lists.newArrayList();
    Matcher m = sf_wordPattern.matcher(text);
    while (m.find()) {
      words.add(new int[]{m.start(), m.end()});
    }

    StringBuilder marked = new StringBuilder();
    int copied = 0;
    int links = 0;
    int i = 0;
    while (i < words.size()) {
      int matchedWords = 0;
      for (int n = Math.min(sf_maxNameWords, words.size() - i); n > 0 && matchedWords == 0; n--) {
        if (!isJoined(text, words, i, n)) {
          continue;
        }
        String name = text.substring(words.get(i)[0], words.get(i + n - 1)[1]);
        if (!isCandidate(text, words, i, n) || rejectedLinks.contains(name.toLowerCase())) {
          continue;
        }
        String accId;
        try {
          accId = lookupAccessionId(name);
        } catch (MultipleResultsException ex) {
          sf_logger.debug("[PMID:{}] Ambiguous name '{}'", pmid, name);
          rejectedLinks.add(name.toLowerCase());
          continue;
        }
        if (accId != null) {
          marked.append(text, copied, words.get(i)[0])
              .append("[[acc id=\"").append(accId).append("\"]]")
              .append(name)
              .append("[[/acc]]");
          copied = words.get(i + n - 1)[1];
          matchedWords = n;
          links++;
        }
      }
      i += Math.max(matchedWords, 1);
    }
    if (links > 0) {
      marked.append(text.substring(copied));
      sentence.setText(marked.toString());
      sf_logger.debug("[PMID:{}] Marked up {} names", pmid, links);
    }
  }


  /**
   * Tells whether words i to i+n-1 are separated by single spaces or hyphens only.
   */
  private static boolean isJoined(String text, List<int[]> words, int i, int n) {
    for (int k = i + 1; k < i + n; k++) {
      String gap = text.substring(words.get(k - 1)[1], words.get(k)[0]);
      if (!gap.equals(" ") && !gap.equals("-")) {
        return false;
      }
    }
    return true;
  }


  private static boolean isCandidate(String text, List<int[]> words, int i, int n) {
    String first = text.substring(words.get(i)[0], words.get(i)[1]).toLowerCase();
    String last = text.substring(words.get(i + n - 1)[0], words.get(i + n - 1)[1]).toLowerCase();
    if (sf_stopWords.contains(first) || sf_stopWords.contains(last)) {
      return false;
    }
    String name = text.substring(words.get(i)[0], words.get(i + n - 1)[1]);
    return name.length() > 1 && !sf_numberPattern.matcher(name).matches();
  }


  /**
   * Looks the name up as a gene, a drug and a disease (strict matches).
   *
   * @param name the name
   * @return the accession id of the one object named, or null if none
   * @throws MultipleResultsException if the name names more than one object
   * @throws PgkbException on a search error
   */
  protected String lookupAccessionId(String name) throws PgkbException {
    String found = null;
    for (ObjectType type : sf_markupTypes) {
      LuceneAccessionIdentifier accId = m_finder.getIdentifier(type, name, true);
      if (accId != null) {
        if (found != null && !found.equals(accId.getAccessionId())) {
          throw new MultipleResultsException("'" + name + "' names " + found + " and " + accId.getAccessionId());
        }
        found = accId.getAccessionId();
      }
    }
    return found;
  }
}
