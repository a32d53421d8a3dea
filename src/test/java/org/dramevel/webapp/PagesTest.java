/*
 * Drives the wiki-page and news actions through WebTestSupport.Call objects, each standing for one
 * request with its own parameters and a session user under "pgkbUser", and checks result codes,
 * forwards, redirects and what the action exposes afterwards. The page test chains its calls: it
 * creates a page, edits it with the version the create left, shows it, then changes only its
 * parent. The news test stores two items through /dev and reads them back through loadNewsItems
 * filtered by kind. The privilege tests pair a refused viewer and curator with an admin whose
 * approve-all puts a live row in the database.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.web.page.Page;
import org.dramevel.webapp.site.LoadNewsItemsAction;
import org.dramevel.webapp.site.NewsItem;
import org.dramevel.webapp.webwork.PageAction;

/**
 * A wiki page made, edited and shown at /page/{key}, and news items shown while current and
 * archived once ended, through the real XWork configuration; only developers edit and approve pages.
 */
public class PagesTest {

  /**
   * Runs WebTestSupport.start once for the class, before the first Call is made.
   */
  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
  }

  @Test
  public void pageIsCreatedEditedAndShown() throws Exception {
    // Each call gets its own session map; the signed-in user goes under "pgkbUser", here a
    // developer so newPage accepts the page.
    WebTestSupport.Call create = new WebTestSupport.Call().param("key", "aboutUs").param("title", "About us");
    create.m_session.put("pgkbUser", WebTestSupport.user("pageDev", UserPrivilege.DRAMEVEL_DEV));
    assertEquals("success", create.run("", "newPage"));
    // A created page redirects to its public path, built from the key: key aboutUs gives
    // /page/aboutUs.
    assertEquals("/page/aboutUs", create.m_redirectedTo);

    // The version is read from the page the create action still holds, so the edit names the row
    // as creation left it.
    WebTestSupport.Call edit = new WebTestSupport.Call().param("key", "aboutUs").param("title", "About us")
        .param("wikiText", "h1. Who we are").param("version", String.valueOf(((PageAction)create.action()).getPage().getVersion()));
    edit.m_session.put("pgkbUser", WebTestSupport.user("pageDev", UserPrivilege.DRAMEVEL_DEV));
    // ajaxEditPage answers success even when it refuses the edit, as the viewer case below shows,
    // so the empty action errors are the real check.
    assertEquals("success", edit.run("", "ajaxEditPage"));
    assertTrue(((PageAction)edit.action()).getActionErrors().isEmpty());

    // No session user here: the page is shown to an anonymous visitor.
    WebTestSupport.Call show = new WebTestSupport.Call().param("key", "aboutUs");
    assertEquals("success", show.run("", "page"));
    assertEquals("/views/page.jsp", show.m_forwardedTo);
    PageAction page = (PageAction)show.action();
    // The rendered HTML doubles as the failure message, so a failing run prints what the wiki text
    // became.
    assertTrue(page.getPage().getHtml(), page.getPage().getHtml().contains("Who we are"));
    // A developer's edit is saved but still waits for approval.
    assertTrue(page.isNeedsApproval());

    // a change of the parent page alone is saved too
    WebTestSupport.Call reparent = new WebTestSupport.Call().param("key", "aboutUs").param("title", "About us")
        .param("wikiText", "h1. Who we are").param("parentPage", "home").param("version", String.valueOf(page.getPage().getVersion()));
    // The wiki text is unchanged from the previous edit and only parentPage differs; the version
    // comes from the page as shown after that edit.
    reparent.m_session.put("pgkbUser", WebTestSupport.user("pageDev", UserPrivilege.DRAMEVEL_DEV));
    assertEquals("success", reparent.run("", "ajaxEditPage"));
    WebTestSupport.Call reshow = new WebTestSupport.Call().param("key", "aboutUs");
    assertEquals("success", reshow.run("", "page"));
    // Read back in a fresh request, so the parent must have been stored, not just held by the edit
    // action.
    assertEquals("home", ((PageAction)reshow.action()).getPage().getParentPage());
  }

  @Test
  public void currentNewsIsShownAndEndedNewsIsArchived() throws Exception {
    // The first item has no times and counts as current; the second has a start and end time, as
    // month/day/year, that both lie in the past, so it counts as ended.
    WebTestSupport.Call current = new WebTestSupport.Call().param("newsType", "0").param("text", "Current news");
    current.m_session.put("pgkbUser", WebTestSupport.user("newsDev", UserPrivilege.DRAMEVEL_DEV));
    assertEquals("success", current.run("/dev", "addUpdateNewsItems"));
    WebTestSupport.Call ended = new WebTestSupport.Call().param("newsType", "0").param("text", "Ended news")
        .param("startTime", "01/01/2020").param("endTime", "01/31/2020");
    ended.m_session.put("pgkbUser", WebTestSupport.user("newsDev", UserPrivilege.DRAMEVEL_DEV));
    assertEquals("success", ended.run("/dev", "addUpdateNewsItems"));

    // Exact list comparisons, so they also require that no other news of either kind is stored and
    // that neither item shows in the other list.
    assertEquals("[Current news]", newsTexts("NEW"));
    assertEquals("[Ended news]", newsTexts("ARCHIVE"));
  }

  /**
   * Runs loadNewsItems with the given filter and returns the item texts in the order getNews
   * yields them, as List.toString, for example "[Current news]".
   */
  private static String newsTexts(String filterType) throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("filterType", filterType);
    assertEquals("success", call.run("", "loadNewsItems"));
    List<String> texts = new ArrayList<>();
    for (NewsItem item : ((LoadNewsItemsAction)call.action()).getNews()) {
      texts.add(item.getText());
    }
    return texts.toString();
  }

  @Test
  public void onlyDevelopersEditAndApprovePages() throws Exception {
    WebTestSupport.Call viewer = new WebTestSupport.Call().param("key", "viewerPage").param("wikiText", "text");
    viewer.m_session.put("pgkbUser", WebTestSupport.user("pageViewer", UserPrivilege.DRAMEVEL_VIEW));
    assertEquals("success", viewer.run("", "ajaxEditPage"));
    // The viewer's refusal shows only as action errors; the query at the end proves nothing was
    // stored under viewerPage.
    assertFalse(((PageAction)viewer.action()).getActionErrors().isEmpty());

    WebTestSupport.Call approveAll = new WebTestSupport.Call();
    approveAll.m_session.put("pgkbUser", WebTestSupport.user("pageCurator", UserPrivilege.DRAMEVEL_CURATOR));
    // A curator is not enough for approveAllPage; the refusal comes back as its own result code
    // rather than as action errors.
    assertEquals("insufficientPrivileges", approveAll.run("", "approveAllPage"));

    Session session = WebTestSupport.session();
    try {
      // uniqueResult gives null when no row matches; the session is closed in finally even if the
      // assertion fails.
      assertNull(session.createQuery("from Page p where p.key = ?").setString(0, "viewerPage").uniqueResult());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void approveAllCopiesChangedPagesToLive() throws Exception {
    WebTestSupport.Call create = new WebTestSupport.Call().param("key", "contactUs");
    create.m_session.put("pgkbUser", WebTestSupport.user("pageDev", UserPrivilege.DRAMEVEL_DEV));
    assertEquals("success", create.run("", "newPage"));

    WebTestSupport.Call approveAll = new WebTestSupport.Call();
    approveAll.m_session.put("pgkbUser", WebTestSupport.user("pageAdmin", UserPrivilege.DRAMEVEL_ADMIN));
    // Here the approving user is an admin, a different user from the page's author.
    assertEquals("success", approveAll.run("", "approveAllPage"));

    Session session = WebTestSupport.session();
    try {
      // The live copy is found by key plus the live flag; uniqueResult throws if more than one row
      // matches.
      Page live = (Page)session.createQuery("from Page p where p.key = ? and p.live = ?")
          .setString(0, "contactUs").setBoolean(1, true).uniqueResult();
      // The live row keeps the author's id, pageDev, not the approving admin's.
      assertEquals("pageDev", live.getUserId());
    } finally {
      HibernateUtils.close(session);
    }
  }
}
