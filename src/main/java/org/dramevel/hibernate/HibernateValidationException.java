package org.dramevel.hibernate;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;

/**
 * This exception is thrown when BeanValidation sees a problem with one or more persisted objects.
 * We want this to be a runtime exception so that it's independent of the validation framework.
 * We also want it to contain a message that's readable by a human.
 *
 */
public class HibernateValidationException extends RuntimeException {

  public HibernateValidationException(ConstraintViolationException ex) {
    // Lists every violation in the message and keeps the original exception as the cause.
    super(buildMessage(ex), ex);
  }


  /**
   * For one violation this gives "name on Foo (id = 5, v.2) may not be null (found null)". Several
   * violations are joined with "; " in the set's iteration order.
   */
  public static String buildMessage(ConstraintViolationException ex) {
    StringBuilder builder = new StringBuilder();
    Set<ConstraintViolation<?>> cvSet = ex.getConstraintViolations();
    for (ConstraintViolation cv : cvSet) {
      if (builder.length() > 0) {
        builder.append("; ");
      }
      builder.append(cv.getPropertyPath()).append(" on ").append(cv.getLeafBean().getClass().getSimpleName());
      // BasicObject is checked first if a bean is both types. Other bean types get no id part.
      if (cv.getLeafBean() instanceof BasicObject) {
        BasicObject obj = (BasicObject)cv.getLeafBean();
        builder.append(" (id = ").append(obj.getId()).append(", v.").append(obj.getVersion()).append(")");
      } else if (cv.getLeafBean() instanceof AccessionIdentifier) {
        AccessionIdentifier obj = (AccessionIdentifier)cv.getLeafBean();
        builder.append(" (accessionId = ").append(obj.getAccessionId()).append(", v.").append(obj.getVersion()).append(")");
      }
      builder.append(" ").append(cv.getMessage()).append(" (found ").append(cv.getInvalidValue()).append(")");
    }
    return builder.toString();
  }
}
