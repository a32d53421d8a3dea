package org.dramevel.xwork.results;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.Result;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.dramevel.xwork.actions.BasicAction;

/**
 * Writes the AJAX answer of a {@link BasicAction} (<code>getAjaxResult()</code>) with the HTTP status
 * the action set (<code>getAjaxResultStatus()</code>). A JSON answer (one that starts with
 * <code>{</code>) goes out as <code>application/json</code>, anything else as plain text.
 */
public class AjaxResult implements Result
{
  /**
   * Writes the action's AJAX answer to the response.
   */
  public void execute(ActionInvocation invocation) throws Exception
  {
    BasicAction action = (BasicAction)invocation.getAction();
    HttpServletResponse response = ServletActionContext.getResponse();
    String result = action.getAjaxResult();
    if (result == null)
    {
      result = "";
    }
    response.setStatus(action.getAjaxResultStatus());
    response.setCharacterEncoding("UTF-8");
    response.setContentType(result.startsWith("{") ? "application/json" : "text/plain");
    response.setHeader("Cache-Control", "no-cache");
    PrintWriter writer = response.getWriter();
    writer.write(result);
    writer.flush();
  }
}
