/*
 * Runs before the action in an XWork interceptor stack and validates it, unless the action
 * implements SkipValidation and asks to be skipped. It first applies the validators configured for
 * the action name, then calls the action's own validate method if the action is Validateable. When
 * a ValidationAware action ends up with errors, it returns a result code instead of calling
 * invoke. That code is the BasicAction ajax error result for action errors in a context whose name
 * starts with "ajax", and "input" otherwise. Control passes to the rest of the chain only when
 * validation is skipped or finds no errors.
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Validateable;
import com.opensymphony.xwork.ValidationAware;
import com.opensymphony.xwork.interceptor.Interceptor;
import com.opensymphony.xwork.validator.ActionValidatorManager;

import org.dramevel.xwork.SkipValidation;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is similar to the ValidationInterceptor in XWork, but provides support for the SkipValidation
 * interface on a per-action basis.
 */
public class ValidationInterceptor implements Interceptor {

  private static final Logger sf_logger = LoggerFactory.getLogger(ValidationInterceptor.class);

  public void init() {
  }

  public void destroy() {
  }

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    Action action = invocation.getAction();
    // The action name, not the class, is the context handed to the validator manager, so validator
    // configuration is looked up per action alias.
    String context = invocation.getProxy().getActionName();
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating " + context + " in namespace '" + invocation.getProxy().getNamespace() + "'");
    }

    // Actions that don't implement SkipValidation are always validated.
    boolean skipValidation = false;
    if (action instanceof SkipValidation) {
      SkipValidation skipper = (SkipValidation) action;
      skipValidation = skipper.getSkipValidation();
    }

    if (!skipValidation) {
      // run validators
      ActionValidatorManager.validate(action, context);

      // Custom validation runs after the configured validators, so it can add to their errors.
      if (action instanceof Validateable) {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Calling custom validation");
        }
        ((Validateable) action).validate();
      }

      // errors
      if (action instanceof ValidationAware) {
        ValidationAware validationAwareAction = (ValidationAware) action;
        if (validationAwareAction.hasErrors()) {
          if (sf_logger.isInfoEnabled()) {
            StringBuilder buf = new StringBuilder(50).append("Redirecting to input due to errors: ")
                .append(validationAwareAction.getActionErrors().size()).append(" action errors, ")
                .append(validationAwareAction.getFieldErrors().size()).append(" field errors");
            sf_logger.info(buf.toString());
          }
          // Field errors alone in an ajax context only get logged and then fall through to
          // "input"; only action errors get the ajax-specific result.
          if (ActionContext.getContext().getName().startsWith("ajax")) {
            if (validationAwareAction.hasActionErrors()) {
              if (action instanceof BasicAction) {
                BasicAction basicAction = (BasicAction) action;
                return basicAction.ajaxActionErrors();
              } else {
                sf_logger.error("Ajax method on " + action.getClass().getCanonicalName() + " does not extend BasicAction!");
              }
            } else {
              sf_logger.error(validationAwareAction.getClass().getSimpleName() + ": ajax validation handling only supports action errors right now");
            }
          }
          // Returning here without invoke() means neither the action method nor later interceptors
          // run.
          return "input";
        }
      }
    }
    return invocation.invoke();
  }
}
