/*
 * Checks a list-valued field for at least a minimum number of non-blank string entries, adding a
 * field error named field[index] for each blank entry or missing position below that minimum;
 * other values are only logged.
 */
package org.dramevel.xwork.validators;

import com.opensymphony.xwork.validator.ValidationException;
import com.opensymphony.xwork.validator.validators.FieldValidatorSupport;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *	Ensures that the supplied list (as a property) has a minimum number of non blank entries.
 */
@SuppressWarnings("WeakerAccess")
public class StringListMinimumSizeFieldValidator extends FieldValidatorSupport {

  private static final Logger sf_logger = LoggerFactory.getLogger(StringListMinimumSizeFieldValidator.class);

  // the minimum number of entries
  private int m_minSize = -1;

  public StringListMinimumSizeFieldValidator() {
  }

  public void setMinSize(int minSize) {
    // A negative size, such as the default -1, turns every check off.
    m_minSize = minSize;
  }

  @Override
  public void validate(Object object) throws ValidationException {
    boolean isValid = true;

    String fieldName = getFieldName();
    Object value = getFieldValue(fieldName, object);

    if (value instanceof List) {
      int count = 0;
      String entry;
      for (Iterator it = ((List) value).iterator(); it.hasNext();) {
        entry = (String) it.next();
        // Only null or blank entries at positions below the minimum are flagged; with minimum 3
        // and list a, blank, this adds [1] here and [2] below.
        if (((entry == null) || (entry.trim().length() == 0)) &&
          ((m_minSize > -1) && (count < m_minSize))) {
          addFieldError(fieldName + "[" + count + "]", object);
          isValid = false;
        }
        count++;
      }
      // flag every missing position up to the minimum size
      if ((m_minSize > -1) && (count < m_minSize)) {
        for (; count < m_minSize; count++) {
          addFieldError(fieldName + "[" + count + "]", object);
          isValid = false;
        }
      }
    } else {
      // A null field value also ends up here, since null is never an instance of List.
      sf_logger.warn(fieldName + " is a " + (value == null ? "null" : value.getClass().getName()) + " not a list, not validating");
    }
  }
}
