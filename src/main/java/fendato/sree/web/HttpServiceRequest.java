package fendato.sree.web;

import fendato.sree.RepletRepository;
import fendato.sree.security.SRPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A service request over a servlet request. Parameters set on it hide those
 * of the servlet request; attributes and the principal are kept in the
 * client's HTTP session.
 */
public class HttpServiceRequest implements ServiceRequest {
   /**
    * Create a service request over a servlet request.
    */
   public HttpServiceRequest(HttpServletRequest request) {
      this.request = request;
   }

   /**
    * Get the servlet request.
    */
   public HttpServletRequest getRequest() {
      return request;
   }

   /**
    * Get the cookies sent with the request.
    */
   public Cookie[] getCookies() {
      return request.getCookies();
   }

   /**
    * Get an attribute of the client's session.
    */
   public Object getAttribute(String name) {
      return request.getSession(true).getAttribute(name);
   }

   /**
    * Get the names of the attributes of the client's session.
    */
   public Enumeration getAttributeNames() {
      return request.getSession(true).getAttributeNames();
   }

   /**
    * Set an attribute of the client's session; a null value removes it.
    */
   public void setAttribute(String name, Object value) {
      HttpSession session = request.getSession(true);

      if(value == null) {
         session.removeAttribute(name);
      }
      else {
         session.setAttribute(name, value);
      }
   }

   /**
    * Get the URI of the servlet the pages link back to.
    */
   public String getLinkURI() {
      return request.getRequestURI();
   }

   /**
    * Get a parameter: one set on this request, else the servlet request's.
    */
   public String getParameter(String name) {
      String value = (String) params.get(name);
      return value != null ? value : request.getParameter(name);
   }

   /**
    * Set a parameter, hiding the servlet request's of the same name.
    */
   public void setParameter(String name, String value) {
      if(value == null) {
         params.remove(name);
      }
      else {
         params.put(name, value);
      }
   }

   /**
    * Get the names of the parameters, each once.
    */
   public Enumeration getParameterNames() {
      Vector names = new Vector();

      for(Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
         names.add(e.nextElement());
      }

      for(Enumeration e = params.keys(); e.hasMoreElements();) {
         Object name = e.nextElement();

         if(!names.contains(name)) {
            names.add(name);
         }
      }

      return names.elements();
   }

   /**
    * Get all values of a parameter; one set on this request has one value.
    */
   public String[] getParameterValues(String name) {
      String value = (String) params.get(name);
      return value != null ? new String[] {value} :
         request.getParameterValues(name);
   }

   /**
    * Get the principal kept in the client's session; a client not logged in
    * is "anonymous" (with its address), kept in the session from then on.
    */
   public Principal getPrincipal() {
      HttpSession session = request.getSession(true);
      Object obj = session.getAttribute(RepletRepository.PRINCIPAL_COOKIE);

      if(obj instanceof Principal) {
         return (Principal) obj;
      }

      SRPrincipal principal = new SRPrincipal("anonymous", new String[0], 0L);
      principal.setProperty("client.ip.address", request.getRemoteAddr());
      session.setAttribute(RepletRepository.PRINCIPAL_COOKIE, principal);
      return principal;
   }

   /**
    * Keep the principal in the client's session.
    */
   public void setPrincipal(Principal principal) {
      setAttribute(RepletRepository.PRINCIPAL_COOKIE, principal);
   }

   public String getRemoteAddr() {
      return request.getRemoteAddr();
   }

   public String getRemoteHost() {
      return request.getRemoteHost();
   }

   public String getServerName() {
      return request.getServerName();
   }

   public int getServerPort() {
      return request.getServerPort();
   }

   public String getProtocol() {
      return request.getScheme();
   }

   /**
    * A servlet page shows one report, so its names need no prefix.
    * @return null.
    */
   public String getReportPrefix() {
      return null;
   }

   /**
    * Get a header of the request.
    */
   public String getHeader(String name) {
      return request.getHeader(name);
   }

   /**
    * Get the content type of the request body.
    */
   public String getContentType() {
      return request.getContentType();
   }

   /**
    * Get the length of the request body, -1 if not known.
    */
   public int getContentLength() {
      return request.getContentLength();
   }

   /**
    * Get the id of the client's HTTP session, starting the session if the
    * client has none yet (its reports and attributes are kept under it).
    */
   public String getRequestedSessionId() {
      return request.getSession(true).getId();
   }

   public InputStream getInputStream() throws IOException {
      return request.getInputStream();
   }

   /**
    * Get the user agent: the one set, else the request's User-Agent header.
    */
   public String getUserAgent() {
      return agent != null ? agent : request.getHeader("User-Agent");
   }

   public void setUserAgent(String userAgent) {
      this.agent = userAgent;
   }

   public boolean isForceTable() {
      return false;
   }

   public boolean isFrameSupported() {
      return true;
   }

   public boolean isFloatToolbarSupported() {
      return true;
   }

   public boolean isForcePDFPopup() {
      return false;
   }

   private HttpServletRequest request;
   private Hashtable params = new Hashtable();
   private String agent = null;
}
