package org.dramevel.xwork.results;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Result;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers with an HTTP error status (param <code>status</code>, e.g. 404 or 410), so that the
 * container shows the <code>error-page</code> web.xml maps to that status.
 */
public class StatusResult implements Result
{
  private int m_status = HttpServletResponse.SC_NOT_FOUND;

  /**
   * Sets the HTTP status to send.
   */
  public void setStatus(int status)
  {
    m_status = status;
  }

  /**
   * Sends the status as an error.
   */
  public void execute(ActionInvocation invocation) throws Exception
  {
    HttpServletResponse response = ServletActionContext.getResponse();
    if (!response.isCommitted())
    {
      response.sendError(m_status);
    }
  }
}
