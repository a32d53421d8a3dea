/*
 * The ajaxWikitext call passes the bound text through HtmlUtil's converter and returns the
 * "ajaxResult" outcome, or an AJAX error on any exception.
 */
package org.dramevel.webapp.webwork;

import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Converts Confluence markup to HTML.
 */
public class WikitextAction extends BasicAction {
  private String m_text;

  public void setText(String text) {
    m_text = text;
  }

  public String ajaxWikitext() {
    try {
      setAjaxResult(HtmlUtil.convertConfluenceToHtml(m_text));
      return "ajaxResult";
    } catch (Exception e) {
      return ajaxError(e);
    }
  }
}
