/*
 * Tests, run through WebTestSupport calls, that an administrator's assumeIdentity action swaps the
 * session user for a stored one, that the userAccounts and journalCoverage statistics count rows
 * the test itself stores, and that DenialOfServiceFilter refuses a client's second request while
 * its first is still in flight. Each statistics test commits its user or article in its own
 * Hibernate session before the action runs. The filter test builds the servlet context, filter
 * config and response as dynamic proxies backed by plain maps, so the filter's application-scoped
 * counters can be inspected once the request is done.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.api.user.FundingSource;
import org.dramevel.db.annotation.DbLiteratureAnnotation;
import org.dramevel.db.user.DbProfile;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.UserAgent;
import org.dramevel.webapp.filters.DenialOfServiceFilter;
import org.dramevel.webapp.webwork.stats.JournalCoverageAction;
import org.dramevel.webapp.webwork.stats.UserAccountsAction;

/**
 * An administrator takes on a stored user's identity, the statistics count stored
 * accounts, and the denial-of-service filter limits the requests in flight.
 */
public class AdminStatsTest {

  @BeforeClass
  public static void start() throws Exception {
    // Runs once before any test, since every test here opens WebTestSupport sessions and runs its
    // calls.
    WebTestSupport.start();
  }

  /**
   * Saves an approved user with view privilege and a filled-in profile, then commits; the finally
   * block closes the session even when a save or the commit throws.
   */
  private static void storeUser(String userId, String email) throws Exception {
    Session session = WebTestSupport.session();
    try {
      DbUser user = WebTestSupport.user(userId, UserPrivilege.DRAMEVEL_VIEW);
      user.setName("Stored " + userId);
      user.setEmail(email);
      user.setPassword("xx");
      // APPROVED is what makes the accounts test expect the approved total to rise by one.
      user.setStatus(UserStatus.APPROVED);
      user.setLastLoginTimestamp(new Date());
      session.save(user);
      DbProfile profile = new DbProfile();
      profile.setUserId(userId);
      profile.setFundingSource(FundingSource.NONE);
      profile.setRequestTimestamp(new Date());
      profile.setNamePrefix("Dr.");
      profile.setFirstName("Stored");
      profile.setLastName(userId);
      profile.setPosition("curator");
      profile.setInstitution("A university");
      profile.setDept("Genetics");
      profile.setAddr1("1 Main Street");
      profile.setCity("Springfield");
      profile.setState("CA");
      profile.setCountry("USA");
      profile.setRequestReason("research");
      session.save(profile);
      // Committed before returning, so an action running later in its own session can read the
      // rows.
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * The call runs as a fresh user named "statsUser" with the given privilege, stored under the
   * session key "pgkbUser".
   */
  private static WebTestSupport.Call call(UserPrivilege privilege) {
    WebTestSupport.Call call = new WebTestSupport.Call();
    call.m_session.put("pgkbUser", WebTestSupport.user("statsUser", privilege));
    return call;
  }

  @Test
  public void adminAssumesAStoredUsersIdentity() throws Exception {
    storeUser("assumedUser", "assumed@example.org");
    WebTestSupport.Call call = call(UserPrivilege.DRAMEVEL_ADMIN).param("userId", "assumedUser");
    assertEquals("success", call.run("/admin", "assumeIdentity"));
    // On success the session's user is replaced by the stored account.
    assertEquals("assumedUser", ((User)call.m_session.get("pgkbUser")).getUserId());

    WebTestSupport.Call unknown = call(UserPrivilege.DRAMEVEL_ADMIN).param("userId", "nobodyAtAll");
    // An id with no stored user yields "input", and the caller's own identity stays in the
    // session.
    assertEquals("input", unknown.run("/admin", "assumeIdentity"));
    assertEquals("statsUser", ((User)unknown.m_session.get("pgkbUser")).getUserId());
  }

  @Test
  public void userAccountsCountStoredAccounts() throws Exception {
    // Totals are taken before the user is stored, so the assertions compare differences and do not
    // depend on what other tests left in the shared database.
    WebTestSupport.Call before = call(UserPrivilege.DRAMEVEL_CURATOR);
    assertEquals("success", before.run("/stats", "userAccounts"));
    UserAccountsAction first = (UserAccountsAction)before.action();

    storeUser("countedUser", "counted@university.edu");
    WebTestSupport.Call after = call(UserPrivilege.DRAMEVEL_CURATOR);
    assertEquals("success", after.run("/stats", "userAccounts"));
    UserAccountsAction second = (UserAccountsAction)after.action();
    assertEquals(first.getApprovedAccountsTotal() + 1, second.getApprovedAccountsTotal());
    // The cast makes both sides objects, so assertEquals compares boxed values.
    assertEquals((Integer)first.getAccountsEmail().get(".edu") + 1, second.getAccountsEmail().get(".edu"));
  }

  @Test
  public void journalCoverageCountsAnnotatedArticles() throws Exception {
    Session session = WebTestSupport.session();
    try {
      Literature article = new Literature();
      article.setType(LiteratureType.ARTICLE);
      article.setResourceId("920001");
      article.setTitle("A covered paper");
      article.setJournal("Stats Journal");
      article.setLastUpdated(new Date());
      article.setLastUpdatedPubMed(new Date());
      session.save(article);
      DbLiteratureAnnotation annotation = HibernateUtils.newInstance(session, DbLiteratureAnnotation.class);
      // save has already assigned the article's generated id, which links the annotation to it.
      annotation.setLiteratureId(article.getId());
      annotation.setUserId("statsUser");
      session.save(annotation);
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    WebTestSupport.Call call = call(UserPrivilege.DRAMEVEL_CURATOR);
    assertEquals("success", call.run("/stats", "journalCoverage"));
    JournalCoverageAction coverage = (JournalCoverageAction)call.action();
    assertTrue(coverage.getActionErrors().isEmpty());
    // The journal name is used only by this test, so exactly one annotated article is counted for
    // it.
    assertEquals(1, coverage.getTotal("Stats Journal"));
  }

  @Test
  public void requestsInFlightAreLimited() throws Exception {
    // Stands in for the application scope; the filter keeps its request counters here, and the
    // last two assertions read them back.
    Map<String, Object> application = new HashMap<>();
    // Only setAttribute and getAttribute are backed by the map; every other method returns null.
    ServletContext context = (ServletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
        (p, m, a) -> {
          switch (m.getName()) {
            case "setAttribute": application.put((String)a[0], a[1]); return null;
            case "getAttribute": return application.get((String)a[0]);
            default: return null;
          }
        });
    Map<String, String> init = new HashMap<>();
    init.put("maxPageRequests", "5");
    // Allows a single request per client at a time, so any nested request from the same client is
    // over the limit.
    init.put("maxClientRequests", "1");
    DenialOfServiceFilter filter = new DenialOfServiceFilter();
    filter.init(filterConfig(context, init));

    // a client's one request in flight passes, its second is answered 503; all are released after
    int[] deepest = new int[1];
    WebTestSupport.Call call = new WebTestSupport.Call();
    call.m_session.put("pgUserAgent", new UserAgent("Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0"));
    HttpServletRequest request = call.request("/dbStats.action");
    // The chain re-enters the filter with the same request while the outer one is still in flight.
    // Trace: the outer pass lets the request through, deepest becomes 1, and since 1 < 2 the
    // nested doFilter runs; it is refused with 503, so deepest stays 1. Had it passed, deepest
    // would reach 2 and the guard would stop any further recursion.
    FilterChain[] chain = new FilterChain[1];
    chain[0] = (req, resp) -> {
      deepest[0]++;
      if (deepest[0] < 2) {
        filter.doFilter(req, resp, chain[0]);
      }
    };
    // The response only records the status given to sendError in the call.
    HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
          if ("sendError".equals(m.getName())) {
            call.m_status = (Integer)a[0];
          }
          return null;
        });
    filter.doFilter(request, response, chain[0]);
    assertEquals(1, deepest[0]);
    assertEquals(503, call.m_status);
    // Once the outer request returns, both counter maps are empty, so the refused nested request
    // left no entry behind either.
    assertEquals(0, ((Map<?, ?>)application.get(DenialOfServiceFilter.SERVLET_ATTRIBUTE_CLIENT_REQUESTS)).size());
    assertEquals(0, ((Map<?, ?>)application.get(DenialOfServiceFilter.SERVLET_ATTRIBUTE_PAGE_REQUESTS)).size());
  }

  /**
   * Answers getServletContext and getInitParameter from the given context and map; a missing
   * parameter yields null.
   */
  private static FilterConfig filterConfig(ServletContext context, Map<String, String> init) {
    return (FilterConfig)Proxy.newProxyInstance(AdminStatsTest.class.getClassLoader(), new Class<?>[] {FilterConfig.class},
        (p, m, a) -> {
          switch (m.getName()) {
            case "getServletContext": return context;
            case "getInitParameter": return init.get((String)a[0]);
            default: return null;
          }
        });
  }
}
