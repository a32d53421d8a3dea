package org.dramevel.webapp.webwork.dev;

import com.opensymphony.webwork.ServletActionContext;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Administers the recorded page requests used for denial of service tracking.
 *
 */
public class DenialOfServiceAdminAction extends BasicAction implements UserRequired
{
  private String m_pageRequest;


  public void setPageRequest(String pageRequest)
  {
    m_pageRequest = pageRequest;
  }


  /**
   * removes the given pageRequest
   * @return success
   * @throws Exception if an error occurs
   */
  public String clear() throws Exception
  {
    if (StringUtils.isNotEmpty(m_pageRequest))
    {
      Map pageRequestsMap = (Map)ServletActionContext.getServletContext().getAttribute("dosPageRequests");
      pageRequestsMap.remove(m_pageRequest);
    }
    return SUCCESS;
  }


  public String execute() throws Exception
  {
    return SUCCESS;
  }
  
  
}
