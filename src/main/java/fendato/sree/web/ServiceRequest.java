package fendato.sree.web;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

/**
 * A client request as the report services see it, whether it came through a
 * servlet, a JSP page or a portlet.
 */
public interface ServiceRequest {
   /**
    * Get the cookies sent with the request, or null if there are none.
    */
   public Cookie[] getCookies();

   /**
    * Get an attribute kept for the client (its session).
    */
   public Object getAttribute(String name);

   /**
    * Get the names of the attributes kept for the client.
    */
   public Enumeration getAttributeNames();

   /**
    * Set an attribute kept for the client; a null value removes it.
    */
   public void setAttribute(String name, Object value);

   /**
    * Get the URI the generated pages link back to.
    */
   public String getLinkURI();

   /**
    * Get the value of a parameter.
    */
   public String getParameter(String name);

   /**
    * Set the value of a parameter.
    */
   public void setParameter(String name, String value);

   /**
    * Get the names of the parameters.
    */
   public Enumeration getParameterNames();

   /**
    * Get all values of a parameter.
    */
   public String[] getParameterValues(String name);

   /**
    * Get the principal of the user making the request.
    */
   public Principal getPrincipal();

   /**
    * Set the principal of the user making the request.
    */
   public void setPrincipal(Principal principal);

   /**
    * Get the address of the client.
    */
   public String getRemoteAddr();

   /**
    * Get the host name of the client.
    */
   public String getRemoteHost();

   /**
    * Get the name of the server that received the request.
    */
   public String getServerName();

   /**
    * Get the port of the server that received the request.
    */
   public int getServerPort();

   /**
    * Get the protocol scheme of the request.
    */
   public String getProtocol();

   /**
    * Get the prefix that keeps the names of one report's page variables apart
    * from another's.
    */
   public String getReportPrefix();

   /**
    * Get the id of the session the client asked for.
    */
   public String getRequestedSessionId();

   /**
    * Get the body of the request.
    */
   public InputStream getInputStream() throws IOException;

   /**
    * Get the user agent of the client browser.
    */
   public String getUserAgent();

   /**
    * Set the user agent of the client browser.
    */
   public void setUserAgent(String userAgent);

   /**
    * Check if tables must be used for the page layout.
    */
   public boolean isForceTable();

   /**
    * Check if the client shows frames.
    */
   public boolean isFrameSupported();

   /**
    * Check if the client shows a floating toolbar.
    */
   public boolean isFloatToolbarSupported();

   /**
    * Check if a PDF is always opened in a new window.
    */
   public boolean isForcePDFPopup();
}
