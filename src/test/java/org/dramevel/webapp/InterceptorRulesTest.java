/*
 * Checks the interceptor rules of xwork.xml and the servlet filter that guards admin paths, before
 * any action does its work. Each Call sets a session user, a request attribute, the secure flag or
 * a parameter. The test then checks the result code, the HTTP status and the forward or redirect
 * target. The admin check drives PageFilter directly, with a proxy FilterConfig and a chain that
 * marks the request when it is reached.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.filters.PageFilter;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * The rules the interceptor stack of xwork.xml and the site map apply before an action runs:
 * sign-in and privileges of editing actions (plain and AJAX), the live-schema redirect, HTTPS only
 * where it is required, the filter on parameter names, and the privileges siteconfig.xml puts on
 * the admin paths.
 */
public class InterceptorRulesTest {

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
  }

  @Test
  public void editingNeedsASignedInUserWithPrivileges() throws Exception {
    WebTestSupport.Call anonymous = new WebTestSupport.Call();
    // With no user in the session, an editing action answers signIn with a 302 redirect.
    assertEquals("signIn", anonymous.run("/annotation", "editVariantAnnotation"));
    assertEquals(302, anonymous.m_status);

    WebTestSupport.Call viewer = new WebTestSupport.Call();
    viewer.m_session.put("pgkbUser", WebTestSupport.user("tester", UserPrivilege.DRAMEVEL_VIEW));
    assertEquals("insufficientPrivileges", viewer.run("/annotation", "editVariantAnnotation"));
    // A signed-in viewer without a curating privilege is forwarded to the authorisation error
    // page.
    assertEquals("/error/authError.jsp", viewer.m_forwardedTo);

    WebTestSupport.Call ajax = new WebTestSupport.Call();
    ajax.m_session.put("pgkbUser", WebTestSupport.user("tester", UserPrivilege.DRAMEVEL_VIEW));
    assertEquals("ajaxResult", ajax.run("/annotation", "ajaxLoadEditDataAnnotation"));
    // An AJAX action reports the same refusal as ajaxResult with HTTP 401 instead of a forward.
    assertEquals(401, ajax.m_status);
  }

  @Test
  public void editingOnTheLiveSchemaGoesToPreview() throws Exception {
    Session live = HibernateUtils.getLiveSession();
    try {
      WebTestSupport.Call curator = new WebTestSupport.Call();
      curator.m_session.put("pgkbUser", WebTestSupport.user("tester", UserPrivilege.DRAMEVEL_CURATOR));
      // Putting a LIVE Hibernate session under the request attribute makes the action run on the
      // live schema, where editing is turned away to the preview page.
      curator.m_requestAttributes.put(HibernateAware.KEY_ATTRIB_SESSION, live);
      assertEquals("redirectToPreview", curator.run("/annotation", "editVariantAnnotation"));
      assertEquals("/error/redirectToPreview.jsp", curator.m_forwardedTo);
    } finally {
      // The live session is opened by the test, so the test closes it.
      HibernateUtils.close(live);
    }
  }

  @Test
  public void secureGetsGoBackToPlainHttp() throws Exception {
    WebTestSupport.Call page = new WebTestSupport.Call().param("objId", "PA900001").param("objCls", "Gene");
    page.m_secure = true;
    assertEquals("permanentRedirect", page.run("", "loadObject"));
    assertEquals(301, page.m_status);
    assertEquals("http://localhost:8080/gene/PA900001", page.m_redirectedTo);

    WebTestSupport.Call signIn = new WebTestSupport.Call();
    // Sign-in over plain HTTP answers secureInput, the result used when HTTPS is required.
    assertEquals("secureInput", signIn.run("", "startSignIn"));
  }

  @Test
  public void parameterNamesWithCallsAreDropped() throws Exception {
    // A parameter name with parentheses is dropped before it reaches any setter, so redirect stays
    // null; the plain name "redirect" does reach the setter.
    WebTestSupport.Call call = new WebTestSupport.Call().param("(redirect)", "/hacked");
    call.run("", "ontologyBrowser");
    assertNull(((BasicAction)call.action()).getRedirect());

    WebTestSupport.Call plain = new WebTestSupport.Call().param("redirect", "/plain");
    plain.run("", "ontologyBrowser");
    assertEquals("/plain", ((BasicAction)plain.action()).getRedirect());
  }

  @Test
  public void adminPathsNeedAnAdmin() throws Exception {
    PageFilter filter = new PageFilter();
    // The proxy answers getServletContext with the test servlet context and returns null for every
    // other FilterConfig method, which is enough for init.
    filter.init((FilterConfig)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilterConfig.class},
        (p, m, a) -> "getServletContext".equals(m.getName()) ? WebTestSupport.servletContext() : null));
    // The chain only sets the "passed" attribute, so the attribute's presence shows that the
    // filter let the request through.
    FilterChain chain = (req, resp) -> ((javax.servlet.http.HttpServletRequest)req).setAttribute("passed", Boolean.TRUE);

    WebTestSupport.Call anonymous = new WebTestSupport.Call();
    filter.doFilter(anonymous.request("/admin/listUsers.action"), null, chain);
    // With no user, the admin path forwards to sign-in.
    assertEquals("/startSignIn.action", anonymous.m_forwardedTo);

    WebTestSupport.Call dev = new WebTestSupport.Call();
    dev.m_session.put("pgkbUser", WebTestSupport.user("tester", UserPrivilege.DRAMEVEL_DEV));
    filter.doFilter(dev.request("/admin/listUsers.action"), null, chain);
    // Developer privilege is not enough for an admin path, and the request goes to the
    // authorisation error page.
    assertEquals("/error/authError.jsp", dev.m_forwardedTo);

    WebTestSupport.Call admin = new WebTestSupport.Call();
    admin.m_session.put("pgkbUser", WebTestSupport.user("tester", UserPrivilege.DRAMEVEL_ADMIN));
    filter.doFilter(admin.request("/admin/listUsers.action"), null, chain);
    // Only the admin reaches the chain.
    assertEquals(Boolean.TRUE, admin.m_requestAttributes.get("passed"));
  }
}
