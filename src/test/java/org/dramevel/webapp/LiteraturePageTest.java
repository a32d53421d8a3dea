/*
 * Opens literature pages through the viewLiterature action. One test stores a paper with full text
 * and a single full-text sentence in the preview schema, then checks that the page offers that
 * text sentence by sentence. The other test checks that an unknown id ends on the error page.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.lit.Sentence;
import org.dramevel.model.lit.SentenceLocation;
import org.dramevel.webapp.webwork.annotation.ViewLiteratureAction;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Literature pages (/litid/ forwards to viewLiterature) through the real XWork configuration.
 */
public class LiteraturePageTest {

  @BeforeClass
  public static void start() throws Exception {
    TestData.storeGene();
  }

  /**
   * The full text of a paper without an outside link is offered sentence by sentence.
   */
  @Test
  public void fullTextIsOfferedWithoutALink() throws Exception {
    long litId;
    // The paper is saved and committed through its own PREVIEW session before the request, so the
    // action's session can read it.
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      Literature lit = new Literature();
      // No outside link is set on the paper, so the page has to offer the stored full text
      // instead.
      lit.setType(LiteratureType.ARTICLE);
      lit.setResourceId("990101");
      lit.setTitle("Full text paper");
      lit.setFullText("Doses differed.");
      lit.setCurationState(CurationState.NOT_CURATED);
      lit.setLastUpdated(new Date());
      lit.setLastUpdatedPubMed(new Date());
      Sentence sentence = new Sentence();
      // The sentence is tagged FULL_TEXT, which is what getFullTextSentences returns, in order.
      sentence.setLocation(SentenceLocation.FULL_TEXT);
      sentence.setText("Doses differed.");
      lit.addSentence(sentence);
      session.save(lit);
      HibernateUtils.commit(session);
      // The id is assigned on save and read after the commit.
      litId = lit.getId();
    } finally {
      HibernateUtils.close(session);
    }

    WebTestSupport.Call call = new WebTestSupport.Call().param("litId", String.valueOf(litId));
    assertEquals("success", call.run("", "viewLiterature"));
    ViewLiteratureAction action = (ViewLiteratureAction)call.action();
    assertTrue(action.isFullTextAvailable());
    assertEquals(Collections.singletonList("Doses differed."), action.getFullTextSentences());
  }

  @Test
  public void unknownLiteratureIdIsAnError() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("litId", "999999");
    // There is no paper with id 999999, so the action answers error and forwards to
    // /error/error.jsp.
    assertEquals("error", call.run("", "viewLiterature"));
    assertEquals("/error/error.jsp", call.m_forwardedTo);
  }
}
