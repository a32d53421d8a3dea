package org.dramevel.webapp.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dramevel.util.UserAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For setting any headers that need to be set on a per-request basis.
 *
 */
public class HeaderFilter implements Filter {

    private Logger m_logger = LoggerFactory.getLogger(HeaderFilter.class);


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * If this is a secure page and the user is using IE that isn't IE7+, via the user agent,
     * then we unset the pragma and cache-control headers.  This is because IE (6.x) is known to not cooperate
     * unless these are unset.  While it is expensive to create a UserAgent, we are mitigating the pain.
     */
    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

        // These casts are unconditional, so this filter only handles HTTP requests. getSession()
        // creates a session for every request.
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpSession session = httpRequest.getSession();
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        if (m_logger.isDebugEnabled()) {
            m_logger.debug(httpRequest.getRequestURI());
        }

        // get the useragent and determine by this method call if it is IE and what version.
        // note... this only get call on secure connections...
        if (httpRequest.isSecure()) {
            // Cached under the same "pgUserAgent" key that RootFilter and DenialOfServiceFilter
            // use, so the user-agent header is parsed once per session.
            UserAgent agent = (UserAgent) session.getAttribute("pgUserAgent");
            if (agent == null) {
                agent = new UserAgent(httpRequest.getHeader("user-agent"));
                session.setAttribute("pgUserAgent", agent);
            }
            if (agent.isIE() && !agent.isIE7up()) {
                String uri = httpRequest.getRequestURI();
                // Plain substring checks: "/x.pdf" matches, and so does "/a.docs/b".
                if (uri.indexOf(".pdf") > -1 || uri.indexOf(".xls") > -1 || uri.indexOf(".doc") > -1 || uri.indexOf(".ppt") > -1) {
                    // Sets both headers to empty values, replacing whatever earlier code set on
                    // this response.
                    httpResponse.setHeader("pragma", "");
                    httpResponse.setHeader("cache-control", "");
                }
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }

}
