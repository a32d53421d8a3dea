/*
 * Moves requests onto the right protocol before the action runs. A SecurityRequired action reached
 * over plain HTTP gets the "secureInput" result. Any other BasicAction reached by a secure GET is
 * redirected to the site's base HTTP url. Only requests that need neither change continue down the
 * chain, and without a servlet request both checks are skipped.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import javax.servlet.http.HttpServletRequest;

import org.dramevel.webapp.webwork.view.LoadObjectAction;
import org.dramevel.xwork.SecurityRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for the following:
 * <ul>
 *  <li>SecurityRequired actions must be requested over a secure connection</li>
 *  <li>other actions requested with a secure GET are redirected to the plain HTTP url</li>
 * </ul>
 */
public class SecurityRequiredInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(SecurityRequiredInterceptor.class);

  public void init()
  {
    // stub
  }

  public void destroy()
  {
    // stub
  }

  public String intercept(ActionInvocation invocation) throws Exception
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Start");
    }

    final Action action = invocation.getAction();
    if (action instanceof SecurityRequired)
    {
      final HttpServletRequest httpRequest = ServletActionContext.getRequest();
      if ((httpRequest != null) && !httpRequest.isSecure())
      {
        return "secureInput";
      }
    }
    else if (action instanceof BasicAction)
    {
      final HttpServletRequest httpRequest = ServletActionContext.getRequest();
      if ((httpRequest != null) && httpRequest.isSecure()
          && httpRequest.getMethod().equalsIgnoreCase("get"))
      {
        final BasicAction bAction = (BasicAction)action;
        // An action with no redirect of its own is sent to the same URI and query string on the
        // HTTP base url; for example, a secure GET of /a/b?x=1 goes to the base HTTP url followed
        // by /a/b?x=1.
        if (bAction.getRedirect() == null)
        {
          StringBuilder redirBuilder = new StringBuilder().append(bAction.getSiteManager().getBaseHttpUrl());
          // A LoadObjectAction without a known type (no objCls) goes by its request URI below.
          if (bAction instanceof LoadObjectAction && ((LoadObjectAction)bAction).getObjType() != null)
          {
            final LoadObjectAction lAction = (LoadObjectAction)bAction;
            // Gene, drug, disease, pathway and haplotype objects get a permanent redirect to the
            // base url plus the type's camel-case name and the id. Other types fall through to the
            // URI-based redirect.
            switch (lAction.getObjType())
            {
              case GENE:
              case DRUG:
              case DISEASE:
              case PATHWAY:
              case HAPLOTYPE:
                redirBuilder.append("/").append(lAction.getObjType().getCamelCaseName()).append("/").append(lAction.getObjId());
                lAction.setRedirect(redirBuilder.toString());
                return "permanentRedirect";
            }
          }

          redirBuilder.append(httpRequest.getRequestURI());
          if (httpRequest.getQueryString() != null)
          {
            redirBuilder.append("?").append(httpRequest.getQueryString());
          }
          bAction.setRedirect(redirBuilder.toString());
        }
        else if (bAction.getRedirect().startsWith("/"))
        {
          // A site-relative redirect already set on the action is prefixed with the HTTP base url.
          // An absolute one is left as it is.
          bAction.setRedirect(bAction.getSiteManager().getBaseHttpUrl() + bAction.getRedirect());
        }
        return "redirect";
      }
    }
    return invocation.invoke();
  }
}
