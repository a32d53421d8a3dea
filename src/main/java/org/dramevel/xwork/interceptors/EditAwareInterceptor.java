/*
 * Guards EditAware actions before they run. The user is checked against the action's minimum edit
 * privilege. An action whose Hibernate session is on the live schema is turned away even when the
 * privileges suffice. Each refusal has two forms: an ajax response from BasicAction when the
 * context name starts with "ajax", and a plain result name otherwise.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import org.dramevel.util.DbUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.EditAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the user can edit this Action or not.
 * If they can, forward to the Action, if they can't, then send
 * an error code.
 */
public class EditAwareInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(EditAwareInterceptor.class);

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
    final Action action = invocation.getAction();
    if (action instanceof EditAware)
    {
      final EditAware eaAction = (EditAware)action;
      boolean hasPrivs;
      // Curator and dev levels go through their own UserUtils checks. Every other level goes
      // through the generic hasPrivilege comparison.
      switch (eaAction.getMinimumEditPrivilege())
      {
        case DRAMEVEL_CURATOR:
          hasPrivs = UserUtils.isCurator(eaAction.getUser());
          break;
        case DRAMEVEL_DEV:
          hasPrivs = UserUtils.isDev(eaAction.getUser());
          break;
        default:
        hasPrivs = UserUtils.hasPrivilege(eaAction.getUser(), eaAction.getMinimumEditPrivilege());
      }

      if (!hasPrivs)
      {
        if (ActionContext.getContext().getName().startsWith("ajax") && action instanceof BasicAction)
        {
          return ((BasicAction)action).ajaxAuthError();
        }
        sf_logger.warn("Insufficient privileges");
        return "insufficientPrivileges";
      }
      else if (DbUtils.isLiveSchema(eaAction.getHibernateSession()))
      {
        // Edits are allowed only off the live schema. Ajax callers get a redirect to the preview
        // error page instead of the redirectToPreview result.
        if (ActionContext.getContext().getName().startsWith("ajax") && action instanceof BasicAction)
        {
          ((BasicAction)action).setRedirect("/error/redirectToPreview.jsp");
          return ((BasicAction)action).ajaxRedirect();
        }

        sf_logger.warn("Not on live");
        return "redirectToPreview";
      }
    }
    return invocation.invoke();
  }
}
