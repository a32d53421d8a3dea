/*
 * Provides a servlet-container-free harness for running WebWork actions in tests. start() brings
 * up the test database, registers the message bundles and initialises one shared SiteManager with
 * a proxied ServletConfig and ServletContext, whose attributes live in the static application map.
 * Each Call collects its own parameters, headers, request attributes and session map. run() then
 * builds a proxied request and response over them and hands both to an ActionProxy along with the
 * shared application map. Redirects, status codes and written output end up in the Call's fields
 * for assertions. start() has to run before any Call, since run() passes s_application, which
 * stays null until then.
 */
package org.dramevel.webapp;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.config.Configuration;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionProxy;
import com.opensymphony.xwork.ActionProxyFactory;
import com.opensymphony.xwork.util.LocalizedTextUtil;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.Session;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.site.SiteManager;

/**
 * Runs actions through the real XWork configuration (xwork.xml with its interceptor stacks and
 * results) on a request that stands in for the servlet container, with the real site map
 * (WEB-INF/siteconfig.xml read by SiteManager) and the test database.
 */
final class WebTestSupport {
  /**
   * Resolved against the working directory; getRealPath maps every path outside /WEB-INF/classes/
   * under this folder.
   */
  static final File sf_webRoot = new File("src/main/webapp");
  /**
   * Set last in start(), so it also serves as the flag that start has already run.
   */
  private static SiteManager s_siteManager;
  /**
   * Backs the ServletContext attributes and is passed as the APPLICATION map of every Call, so the
   * site manager and the actions see the same entries.
   */
  private static Map<String, Object> s_application;

  private WebTestSupport() {
  }

  /**
   * Starts the test database and the site manager once.
   */
  static synchronized void start() throws Exception {
    // The method is synchronized, so concurrent callers start the database and the site manager
    // only once.
    if (s_siteManager == null) {
      TestDatabase.start();
      // the message bundles webwork.properties names, registered as the WebWork dispatcher does
      for (String bundle : Configuration.getString("webwork.custom.i18n.resources").split(",")) {
        // trim() allows spaces after the commas, e.g. "a, b" registers bundles "a" and "b".
        LocalizedTextUtil.addDefaultResourceBundle(bundle.trim());
      }
      // Created before the context proxy so that the context reads and writes this same map.
      s_application = new HashMap<>();
      ServletContext context = servletContext(s_application);
      // Both hosts point at localhost with the same ports the request proxy reports: 8080 plain,
      // 8443 secure.
      Map<String, String> init = new HashMap<>();
      init.put("live.fqdn", "localhost");
      init.put("live.httpPort", "8080");
      init.put("live.sslPort", "8443");
      init.put("preview.fqdn", "localhost");
      init.put("preview.httpPort", "8080");
      init.put("preview.sslPort", "8443");
      init.put("mode", "dev");
      SiteManager siteManager = new SiteManager();
      // ServletConfig methods not listed, such as getServletName, get null from the handler.
      siteManager.init((ServletConfig)proxy(ServletConfig.class, (p, m, a) -> {
        switch (m.getName()) {
          case "getInitParameter": return init.get((String)a[0]);
          case "getServletContext": return context;
          case "getInitParameterNames": return Collections.enumeration(init.keySet());
          default: return null;
        }
      }));
      // Assigned only after init returns, so a failing init leaves the field null and the next
      // start() tries again.
      s_siteManager = siteManager;
    }
  }

  /**
   * Opens a session on the default (preview) database; the caller closes it.
   */
  static Session session() {
    return HibernateUtils.getSession();
  }

  /**
   * A signed-in user with these privileges, as the session holds it.
   */
  static DbUser user(String userId, UserPrivilege... privileges) {
    DbUser user = new DbUser();
    user.setUserId(userId);
    // Duplicates collapse in the hash set, and the tree set keeps the privileges in their natural
    // order; with no arguments the set is empty.
    user.setPrivileges(Sets.newTreeSet(Sets.newHashSet(privileges)));
    return user;
  }

  /**
   * One request to an action.
   */
  static final class Call {
    /**
     * Copied into a forwarded Call, so the target action sees what this one stored.
     */
    final Map<String, Object> m_requestAttributes = new HashMap<>();
    /**
     * Backs both the HttpSession proxy and the ActionContext session map, so a write through
     * either is seen by the other.
     */
    final Map<String, Object> m_session = new HashMap<>();
    /**
     * One array per name, as the servlet API holds parameters; param() stores single-value arrays.
     */
    final Map<String, String[]> m_params = new HashMap<>();
    final Map<String, String> m_headers = new HashMap<>();
    /**
     * Receives the characters written through getWriter.
     */
    final StringWriter m_out = new StringWriter();
    /**
     * Receives the bytes written through getOutputStream.
     */
    final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
    /**
     * When true, the request reports https, port 8443 and an https request URL.
     */
    boolean m_secure;
    String m_method = "GET";
    /**
     * The path last given to getRequestDispatcher, whether or not it named an action.
     */
    String m_forwardedTo;
    /** The action a forward to <code>*.action</code> ran in the same request, as the container would. */
    Call m_forwardedCall;
    /**
     * Set by sendRedirect or by a Location header.
     */
    String m_redirectedTo;
    /**
     * Stays 200 unless sendError, setStatus or sendRedirect (302) changes it.
     */
    int m_status = 200;
    ActionProxy m_proxy;

    /**
     * Replaces any earlier values of the name and returns this for chaining.
     */
    Call param(String name, String value) {
      m_params.put(name, new String[] {value});
      return this;
    }

    /**
     * Runs the action named <code>name</code> of <code>namespace</code>, results included, and
     * returns its result code.
     */
    String run(String namespace, String name) throws Exception {
      // E.g. namespace "/admin" and name "edit" give "/admin/edit.action"; an empty namespace
      // gives "/edit.action".
      String uri = namespace + "/" + name + ".action";
      HttpServletRequest request = request(uri);
      // Created once per run, so every getWriter call returns the same writer, which is flushed
      // after execute.
      PrintWriter writer = new PrintWriter(m_out);
      // Only the single-byte write is overridden; OutputStream's inherited array writes reach it
      // byte by byte.
      ServletOutputStream stream = new ServletOutputStream() {
        @Override
        public void write(int b) {
          m_bytes.write(b);
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setWriteListener(javax.servlet.WriteListener listener) {
        }
      };
      // Header setters, content type and the like are ignored; only redirects, status and the two
      // output channels are recorded.
      HttpServletResponse response = (HttpServletResponse)proxy(HttpServletResponse.class, (p, m, a) -> {
        switch (m.getName()) {
          // A redirect records its target and also sets the status to 302.
          case "sendRedirect": m_redirectedTo = (String)a[0]; m_status = 302; return null;
          case "sendError": case "setStatus": m_status = (Integer)a[0]; return null;
          case "getWriter": return writer;
          case "getOutputStream": return stream;
          // Always false, so results never find the response committed.
          case "isCommitted": return false;
          // Returns the URL unchanged, so no session id is ever appended.
          case "encodeURL": case "encodeRedirectURL": case "encodeUrl": case "encodeRedirectUrl": return a[0];
          case "setHeader":
            if ("Location".equals(a[0])) {
              m_redirectedTo = (String)a[1];
            }
            return null;
          default: return null;
        }
      });
      Map<String, Object> extra = new HashMap<>();
      // A copy, so any changes made to the context's parameter map do not reach m_params or a
      // forwarded Call.
      extra.put(ActionContext.PARAMETERS, new HashMap<>(m_params));
      extra.put(ActionContext.SESSION, m_session);
      extra.put(ActionContext.APPLICATION, s_application);
      extra.put(ActionContext.LOCALE, Locale.US);
      extra.put(ServletActionContext.HTTP_REQUEST, request);
      extra.put(ServletActionContext.HTTP_RESPONSE, response);
      // The extras become the ActionContext; execute then runs the interceptor stack, the action
      // and its result.
      m_proxy = ActionProxyFactory.getFactory().createActionProxy(namespace, name, extra);
      String result = m_proxy.execute();
      // Pushes buffered text into m_out, so callers read complete output.
      writer.flush();
      return result;
    }

    /**
     * The request of this call for <code>uri</code>, backed by the call's parameters, attributes
     * and session; a forward to an action runs that action in the same request.
     */
    HttpServletRequest request(String uri) {
      // Answers only the attribute calls, getId and getAttributeNames; getId is always "test".
      HttpSession httpSession = (HttpSession)proxy(HttpSession.class, (p, m, a) -> {
        switch (m.getName()) {
          case "getAttribute": return m_session.get((String)a[0]);
          case "setAttribute": m_session.put((String)a[0], a[1]); return null;
          case "removeAttribute": m_session.remove((String)a[0]); return null;
          case "getId": return "test";
          case "getAttributeNames": return Collections.enumeration(m_session.keySet());
          default: return null;
        }
      });
      return (HttpServletRequest)proxy(HttpServletRequest.class, (p, m, a) -> {
        switch (m.getName()) {
          case "getAttribute": return m_requestAttributes.get((String)a[0]);
          case "setAttribute": m_requestAttributes.put((String)a[0], a[1]); return null;
          case "removeAttribute": m_requestAttributes.remove((String)a[0]); return null;
          // The first value of the name, or null when the name is absent.
          case "getParameter": return m_params.containsKey((String)a[0]) ? m_params.get((String)a[0])[0] : null;
          case "getParameterMap": return m_params;
          case "getParameterValues": return m_params.get((String)a[0]);
          // With the context path empty, both return the full action path.
          case "getRequestURI": case "getServletPath": return uri;
          case "getRequestURL": return new StringBuffer((m_secure ? "https://localhost:8443" : "http://localhost:8080") + uri);
          case "getContextPath": return "";
          // Parameters are reachable only through the parameter methods, never through a query
          // string.
          case "getQueryString": return null;
          case "getMethod": return m_method;
          case "isSecure": return m_secure;
          case "getScheme": return m_secure ? "https" : "http";
          case "getServerName": return "localhost";
          case "getServerPort": return m_secure ? 8443 : 8080;
          case "getRemoteAddr": return "127.0.0.1";
          case "getHeader": return m_headers.get((String)a[0]);
          case "getLocale": return Locale.US;
          case "getSession": return httpSession;
          case "getCookies": return null;
          // Whichever dispatcher method is called, forward or include, records the path and runs
          // forward with it; a[0] here is the outer getRequestDispatcher argument, the path.
          case "getRequestDispatcher":
            return proxy(RequestDispatcher.class, (p2, m2, a2) -> {
              m_forwardedTo = (String)a[0];
              forward(m_forwardedTo);
              return null;
            });
          default: return null;
        }
      });
    }

    /**
     * Only paths ending in .action (the query ignored) run; others, such as JSPs, are only
     * recorded. The new Call copies attributes, session and parameters, lays the query parameters
     * over them and runs in the namespace before the last slash, e.g. "/admin/edit.action?id=5"
     * runs namespace "/admin", name "edit" with id=5. Because the session is copied, session
     * writes made by the forwarded action stay in m_forwardedCall's map.
     */
    private void forward(String path) throws Exception {
      int query = path.indexOf('?');
      String target = query < 0 ? path : path.substring(0, query);
      if (!target.endsWith(".action")) {
        return;
      }
      Call next = new Call();
      next.m_requestAttributes.putAll(m_requestAttributes);
      next.m_session.putAll(m_session);
      next.m_params.putAll(m_params);
      if (query >= 0) {
        for (String pair : path.substring(query + 1).split("&")) {
          int eq = pair.indexOf('=');
          // Each pair must contain '='; without one, indexOf gives -1 and substring(0, -1) throws
          // StringIndexOutOfBoundsException.
          next.param(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
      next.m_secure = m_secure;
      int slash = target.lastIndexOf('/');
      next.run(target.substring(0, slash), target.substring(slash + 1, target.length() - ".action".length()));
      // Set only after the nested run returns, so a failing forward leaves it unset.
      m_forwardedCall = next;
    }

    /**
     * The action the last run made.
     */
    Object action() {
      // Throws NullPointerException before the first run, since m_proxy is set only there.
      return m_proxy.getAction();
    }
  }

  /**
   * The servlet context of the tests, holding the site manager.
   */
  static ServletContext servletContext() {
    // Before start() the map is null, so attribute calls on the returned context throw
    // NullPointerException.
    return servletContext(s_application);
  }

  /**
   * Each call builds a new proxy over the given map, so contexts built over the same map share
   * their attributes.
   */
  private static ServletContext servletContext(Map<String, Object> application) {
    return (ServletContext)proxy(ServletContext.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getRealPath":
          // WEB-INF/classes of the exploded webapp holds the resources
          String path = (String)a[0];
          // 17 is the length of "/WEB-INF/classes/", so "/WEB-INF/classes/xwork.xml" maps to
          // src/main/resources/xwork.xml; any other path resolves under sf_webRoot.
          return path.startsWith("/WEB-INF/classes/") ? new File("src/main/resources", path.substring(17)).getAbsolutePath()
              : new File(sf_webRoot, path).getAbsolutePath();
        case "getAttribute": return application.get((String)a[0]);
        case "setAttribute": application.put((String)a[0], a[1]); return null;
        case "getContextPath": return "";
        default: return null;
      }
    });
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    // An interface-only JDK proxy on this class's loader; every call, Object methods included,
    // goes to the handler.
    return Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(), new Class<?>[] {type}, handler);
  }
}
