package fendato.sree.web.portlet;

import fendato.sree.web.ServiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.servlet.http.Cookie;

/**
 * JSR168PortletServiceRequest provides a way to encapsulate
 * the web client request.
 */
public class JSR168PortletServiceRequest implements ServiceRequest {
   /**
    * Create a portlet service request.
    */
   public JSR168PortletServiceRequest(PortletRequest request,
              String reportName, String linkURI)
   {
      this.reportName = reportName;
      this.linkURI = linkURI;

      // Parameters are copied once at construction. Later changes to the portlet request are not
      // seen.
      Enumeration parameterNames = request.getParameterNames();

      while(parameterNames.hasMoreElements()) {
	 String param = (String) parameterNames.nextElement();
         String paramValue = request.getParameter(param);
	 String[] paramValues = request.getParameterValues(param);

	 if(paramValue != null) {
	    // Only the single-value map gets the rewritten op. FrameReplet and drill become "Replet",
	    // and frameReport becomes "Report", in any case. getParameterValues("op") still returns
	    // the values as sent.
	    if("op".equals(param)) {
	       if("FrameReplet".equalsIgnoreCase(paramValue) ||
                  "drill".equalsIgnoreCase(paramValue))
	       {
		  paramValue = "Replet";
	       }
	       else if("frameReport".equalsIgnoreCase(paramValue)) {
		  paramValue = "Report";
	       }
	    }

	    paramMap.put(param, paramValue);
	 }

	 if(paramValues != null) {
	    paramsMap.put(param, paramValues);
	 }
      }

      // Creates the portlet session if none exists, so a session id is always available.
      session = request.getPortletSession(true);
      requestedSessionId = session.getId();
      serverName = request.getServerName();
      serverPort = request.getServerPort();
      protocol = request.getScheme();
   }

   public Cookie[] getCookies() {
       // Portlets have no cookie access. This returns null, not an empty array.
       return null;
   }

   public Object getAttribute(String name) {
      // Reads from the portlet scope, the default scope of PortletSession.getAttribute.
      return session.getAttribute(name);
   }

   public Enumeration getAttributeNames() {
      // Names come from the portlet scope, the same scope that getAttribute reads.
      return session.getAttributeNames(PortletSession.PORTLET_SCOPE);
   }

   public String getLinkURI() {
      return linkURI;
   }

   /**
    * Get the parameter of the specified attribute.
    * @param name the specified attribute name.
    * @return the parameter of the specified attribute.
    */
   public String getParameter(String name) {
      return (String) paramMap.get(name);
   }

   /**
    * Set the value of a parameter.
    * @param name name of parameter
    * @param value new value of parameter
    */
   public void setParameter(String name, String value) {
      // Keeps both maps in step. The new value replaces all earlier values of the name.
      paramMap.put(name, value);
      paramsMap.put(name, new String[] {value});
   }

   /**
    * @return enumeration of parameter names
    */
   public Enumeration getParameterNames() {
      // Names come only from the single-value map, so setParameter adds to them.
      return Collections.enumeration(paramMap.keySet());
   }

   /**
    * Get the value of the specified attribute.
    * @param name the specified attribute name.
    * @return the value of the specified attribute.
    */
   public String[] getParameterValues(String name) {
      return (String[]) paramsMap.get(name);
   }

   /**
    * Get the request principal.
    * @return the request principal.
    */
   public Principal getPrincipal() {
      return (Principal) session.getAttribute("sree.security.principal");
   }

   /**
    * Get remote address.
    * @return null because portlet does not have direct access to the
    * remote ip address.
    */
   public String getRemoteAddr() {
      return null;
   }

   /**
    * Get remote host.
    * @return null because portlet does not have direct access to
    * the remote host.
    */
   public String getRemoteHost() {
      return null;
   }

   /**
    * Get server name.
    * @return server name.
    */
   public String getServerName() {
      return serverName;
   }

   /**
    * Get server port.
    * @return server port.
    */
   public int getServerPort() {
      return serverPort;
   }

   /**
    * Get report prefix.
    * @return prefix for refreshing ipg variables.
    */
   public String getReportPrefix() {
      // Every character outside a-z, A-Z and 0-9 becomes "_", and a leading "a" makes the prefix
      // start with a letter. For example, "Sales/Q1 Total" gives "aSales_Q1_Total". reportName
      // must not be null.
      return "a" + reportName.replaceAll("[^a-zA-Z0-9]", "_");
   }

   /**
    * Get the id of the requested session.
    * @return the session id.
    */
   public String getRequestedSessionId() {
      return requestedSessionId;
   }

   /**
    * Portlet do not have a way to read physical input stream,
    * it can only access the parameter.
    */
   public InputStream getInputStream() throws IOException {
      throw new IOException("getInputStream not supported for portlets");
   }

   /**
    * Get the user agent of the client browser.
    */
   public String getUserAgent() {
      return UserAgent;
   }

   /**
    * Set the user agent of the client browser.
    * @param userAgent the user agent of the client browser.
    */
   public void setUserAgent(String userAgent) {
      this.UserAgent = userAgent;
   }

   /**
    * Check if tables are always used.
    */
   public boolean isForceTable() {
      return true;
   }

   public boolean isFrameSupported() {
      return false;
   }

   public boolean isFloatToolbarSupported() {
      return false;
   }

   public boolean isForcePDFPopup() {
      return true;
   }

   /**
    * Set an attribute.
    */
   public void setAttribute(String name, Object value) {
      // A null value removes the attribute instead of storing null.
      if(value == null) {
	 session.removeAttribute(name);
      }
      else {
	 session.setAttribute(name, value);
      }
   }

   /**
    * Set the principal for the request.
    */
   public void setPrincipal(Principal principal) {
      // Stored under the same key that getPrincipal reads.
      setAttribute("sree.security.principal", principal);
   }

   public String getProtocol() {
      return protocol;
   }

   private String reportName = null;
   private String linkURI = null;
   private String UserAgent = null;
   private HashMap paramMap = new HashMap();
   private HashMap paramsMap = new HashMap();
   private PortletSession session = null;
   private String serverName = null;
   private int serverPort = 0;
   private String requestedSessionId = null;
   private String protocol;
}
