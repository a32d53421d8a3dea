package org.dramevel.webapp.util;

import org.displaytag.export.ExcelView;

/**
 * For Display Tags - creates a Excel view of the table data.
 */
public class DisplayTagExcelExportView extends ExcelView {

  /**
   * Escape characters for special HTML characters.
   * => Textual representation
   *
   * @param object
   *          Value to escape.
   * @return Escaped string.
   */
  @Override
  protected String escapeColumnValue(
      Object object) {
    if (object != null) {
      String rval;

      // HTML is stripped before the parent escapes the value. In the other order the tags would
      // already be escaped and the patterns could no longer match them.
      rval = DisplayTagUtils.stripHtml(object.toString());
      rval = super.escapeColumnValue(rval);
      return rval;
    }

    return null;
  }
}
