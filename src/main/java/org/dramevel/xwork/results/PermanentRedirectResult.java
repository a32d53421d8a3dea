/*
 * Sends a 301 permanent redirect to the location already resolved by WebWorkResultSupport. A
 * relative location is first made absolute from the request's scheme, server name and port. Only
 * the status and headers are set, and no body is written.
 */
package org.dramevel.xwork.results;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.WebWorkResultSupport;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PermanentRedirectResult extends WebWorkResultSupport {

  @Override
  protected void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();
    // Any location beginning with "http" is kept as is, which covers both http and https URLs.
    if (!finalLocation.startsWith("http")) {
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append("http");
      if (request.isSecure()) {
        urlBuilder.append("s");
      }
      urlBuilder.append("://").append(request.getServerName());
      int port = request.getServerPort();
      if (port != (request.isSecure() ? 443 : 80)) {
        urlBuilder.append(":").append(port);
      }
      if (!finalLocation.startsWith("/")) {
        urlBuilder.append("/");
      }
      urlBuilder.append(finalLocation);
      finalLocation = urlBuilder.toString();
    }
    // set up the permanent redirect
    response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
    response.setHeader("Location", finalLocation);
    // Asks the client to close the connection once it has this response.
    response.setHeader("Connection", "close");
  }
}
