package org.dramevel.util;

import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.dictionary.lit.LiteratureCommand;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;

/**
 * Various utilities related to literature
 */
public class LiteratureUtils {
  /**
   * Matches a string made only of ASCII digits, at least one, with nothing before or after.
   */
  public static final Pattern PMID_PATTERN = Pattern.compile("^\\d+$");


  private LiteratureUtils() {}


  /**
   * Returns the directory that full-text files should be saved in
   */
  public static File getFullTextDir() {
    // Read from configuration on every call, so a property change is picked up without caching.
    return Global.getPropertiesEvaluator().getFileProperty("lit.fullText.dir");
  }


  /**
   * Lookup a literature object by identifying properties.
   *
   * @param session               Session
   * @param type                  Literature type
   * @param resourceId            Resource id
   * @return                      Literature object or null
   */
  @Nullable
  public static Literature lookupLiterature(Session session, LiteratureType type, String resourceId) {
    // uniqueResult() throws if more than one row matches, so type plus resourceId is expected to
    // identify one literature object.
    return (Literature)session.createQuery("from Literature l where l.type = :type and l.resourceId = :resourceId")
        .setParameter("type", type)
        .setParameter("resourceId", resourceId)
        .uniqueResult();
  }


  /**
   * Lookup a literature object by identifying properties and create it if necessary.
   *
   * @param session               Session
   * @param type                  Literature type
   * @param resourceId            Resource id
   * @return                      Literature object
   * @throws PgkbException        if anything went wrong
   */
  @NotNull
  public static Literature lookupOrCreateLiterature(Session session, LiteratureType type, String resourceId)
      throws PgkbException {

    Literature lit = lookupLiterature(session, type, resourceId);
    if (lit == null) {
      // create the article
      if (type == LiteratureType.ARTICLE) {
        // Only articles can be created here; createArticle returns nothing, so the new object has
        // to be fetched again.
        createArticle(resourceId);
        // Uses the same session, so the article written by createArticle must be visible to this
        // query.
        lit = lookupLiterature(session, type, resourceId);
      }
    }
    return lit;
  }


  /**
   * Creates an article.
   *
   * @param pmid                  PMID
   * @throws PgkbException        if anything goes wrong
   */
  public static void createArticle(String pmid)
      throws PgkbException {

    // Differs from updateArticle only in the fourth argument.
    LiteratureCommand.findArticle(pmid, false, getFullTextDir(), false, false, false);
  }


  /**
   * Update an article.
   *
   * @param pmid                  PMID
   * @throws PgkbException        if anything goes wrong
   */
  public static void updateArticle(String pmid)
      throws PgkbException {

    // Same call as createArticle except the fourth argument is true.
    LiteratureCommand.findArticle(pmid, false, getFullTextDir(), true, false, false);
  }


  /**
   * Creates a list of variants of a grant id to test looking up by grant id.
   * <p/>
   * Rule #1: the original, unmodified value.
   * Rule #2: same value with an "UO1" and no space added to the beginning.
   * Rule #3: same value with an "UO1" and space added to the beginning.
   * Rule #4: same value with an "U01" and no space added to the beginning.
   * Rule #5: same value with an "U01" and space added to the beginning.
   * Rule #6: if the value is shorter than 8 characters, zeros are inserted before the first digit
   * so that the value is 8 characters long.
   * Rule #7: the padded value with an "UO1" and no space added to the beginning.
   * Rule #8: the padded value with an "UO1" and space added to the beginning.
   * Rule #9: the padded value with an "U01" and no space added to the beginning.
   * Rule #10: the padded value with an "U01" and space added to the beginning.
   *
   * @param grantId               grant id
   * @return                      list of grant id permutations
   */
  public static List<String> getGrantIdPermutations(String grantId) {
    List<String> rez = Lists.newArrayList();
    // rule #1
    rez.add(grantId);
    // rule #2
    rez.add("UO1" + grantId);
    // rule #3
    rez.add("UO1 " + grantId);
    // rule #4
    rez.add("U01" + grantId);
    // rule #5
    rez.add("U01 " + grantId);

    // Padding only applies below 8 characters; longer or 8-character ids get only rules 1 to 5. A
    // null id throws NullPointerException here, after rules 1 to 5 were added.
    if (grantId.length() < 8) {
      StringBuilder sb = new StringBuilder();
      char[] gid = grantId.toCharArray();
      for (int x=0; x<gid.length; x++) {
        // Leading non-digits are copied unchanged; the zeros go in front of the first digit, e.g.
        // "AB123" (5 chars) gets 3 zeros and becomes "AB000123".
        if (!Character.isDigit(gid[x])) {
          sb.append(gid[x]);
        } else {
          for (int y=0; y<8-grantId.length(); y++) {
            sb.append('0');
          }
          // Copies the rest of the id, digits and anything after them, as it stands.
          sb.append(gid, x, gid.length-x);
          break;
        }
      }
      // If the id has no digit at all, nothing is padded and sb equals the original, so rules 6 to
      // 10 repeat rules 1 to 5; an empty id gives five empty-based entries twice.
      grantId = sb.toString();

      // rule #6
      rez.add(grantId);
      // rule #7
      rez.add("UO1" + grantId);
      // rule #8
      rez.add("UO1 " + grantId);
      // rule #9
      rez.add("U01" + grantId);
      // rule #10
      rez.add("U01 " + grantId);
    }

    return rez;
  }


  /**
   * Return the pubmed id of literature based on the id used internally by DrameVel
   *
   * @param session       Hibernate session
   * @param literatureId  Literature object id
   * @return              pubmed id (aka, resourceId), or null if no literature object found.
   */
  public static String getPmid(@NonNull Session session, @NonNull Long literatureId) {
    Literature lit = (Literature)session.get(Literature.class, literatureId);
    return lit == null ? null : lit.getResourceId();
  }
}
