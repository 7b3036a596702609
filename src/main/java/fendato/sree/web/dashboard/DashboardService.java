/*
 * Declares the operations of a dashboard request handler: recognizing its own requests, processing
 * them with servlet request and response objects, and setup and teardown taking a ServletConfig.
 */
package fendato.sree.web.dashboard;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DashboardService {
   public boolean isDashboardRequest(HttpServletRequest httpRequest);
   public void processRequest(HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse) throws IOException, ServletException;
   public void init(ServletConfig config) throws ServletException;
   public void destroy();
}
