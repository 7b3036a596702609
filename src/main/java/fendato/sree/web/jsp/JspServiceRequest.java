package fendato.sree.web.jsp;

import fendato.sree.internal.SUtil;
import fendato.sree.web.ServiceRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This class is a wrapper of HttpServletRequest. And it will obtain
 * unrestricted parameters by invoking method of HttpServletRequest.
 */
public class JspServiceRequest implements ServiceRequest {
   /**
    * Constructor.
    * @param context the page context.
    * @param reportId the report id.
    * @param linkUri the link uri.
    */
   public JspServiceRequest(PageContext context, String reportId,
                            String linkUri) {
      this.reportId = reportId;
      this.linkUri = linkUri;
      ServletRequest req = context.getRequest();

      // Parameters are copied once here, so later changes to the servlet request are not seen.
      Enumeration en = req.getParameterNames();

      while(en.hasMoreElements()) {
         String name = (String) en.nextElement();
         String val = req.getParameter(name);
         String[] vals = req.getParameterValues(name);

         // some jsp may use sax to read form data, since the post xml stream is already
         // read, we'll have to handle it to make it available
         if("xmlstream".equals(name)) {
           // The xmlstream value is not exposed as a parameter. Its trimmed bytes, in the platform
           // default charset, are what getInputStream serves.
           postBytes = val.trim().getBytes();
         }
         else {
           // Hashtable rejects null values, so only present values are stored.
           if(val != null) {
              paramMap.put(name, val);
           }

           if(vals != null) {
              paramsMap.put(name, vals);
           }
         }
      }

      session = context.getSession();
      // The id of the current session is reported, not the one the client asked for.
      requestedSessionId = session.getId();

      // For a non-HTTP request the remote, server, cookie and protocol fields stay null and the
      // port stays 0.
      if (req instanceof HttpServletRequest) {
         HttpServletRequest httpreq = (HttpServletRequest) req;
         remoteUser = httpreq.getRemoteUser();
         remoteAddr = httpreq.getRemoteAddr();
         remoteHost = httpreq.getRemoteHost();
         serverName = httpreq.getServerName();
         serverPort = httpreq.getServerPort();
         userAgent = httpreq.getHeader("User-Agent");
         requestURI = httpreq.getRequestURI();
         cookies = httpreq.getCookies();
         String url = httpreq.getRequestURL().toString();
         int idx = url.indexOf(":");

         protocol = (idx < 0) ? "http:" : url.substring(0, idx + 1);
      }
   }

   /**
    * Get an array of the cookies included with this request.
    * @return the cookies.
    */
   public Cookie[] getCookies() {
      return cookies;
   }

   /**
    * Get an attribute.
    * @param key the specified key.
    * @return the attribute value.
    */
   public Object getAttribute(String key) {
      // Attributes are read from and written to the session, not the request.
      return session.getAttribute(key);
   }

   /**
    * Get the attribute names.
    * @return the attribute names.
    */
   public Enumeration getAttributeNames() {
      return session.getAttributeNames();
   }

   /**
    * Get the base URI for the request.
    * @return the base URI.
    */
   public String getLinkURI() {
      String linkURI = null;

      // the sree_jsp_id request parameter marks the request as one for the
      // report tag with this id

      if(linkUri != null) {
         linkURI = linkUri + SUtil.getConcat(linkUri) + "sree_jsp_id="
            + reportId;
      }
      else if(requestURI != null) {
         // getRequestURI carries no query string, so "?" starts one: "/app/r.jsp" with id "r1"
         // gives "/app/r.jsp?sree_jsp_id=r1".
         linkURI = requestURI + "?sree_jsp_id=" + reportId;
      }
      else {
         linkURI = "?sree_jsp_id=" + reportId;
      }

      return linkURI;
   }

   /**
    * Get the value of a parameter.
    * @param key the specified key.
    * @return the parameter value.
    */
   public String getParameter(String key) {
      return (String) paramMap.get(key);
   }

   /**
    * Set a parameter to request.
    * @param key param name.
    * @param value param value.
    */
   public void setParameter(String key, String value) {
      // Replaces both views, so getParameterValues then returns a one-element array. A null value
      // throws NullPointerException.
      paramMap.put(key, value);
      paramsMap.put(key, new String[] { value });
   }

   /**
    * Get the names of parameters.
    * @return the parameter names.
    */
   public Enumeration getParameterNames() {
      return paramMap.keys();
   }

   /**
    * Get the values of a parameter.
    * @param key the specified key.
    * @return the parameter values.
    */
   public String[] getParameterValues(String key) {
      return (String[]) paramsMap.get(key);
   }

   /**
    * Get the currently logged-in user's principal.
    * @return the user's principal.
    */
   public Principal getPrincipal() {
      Object obj = session.getAttribute("sree.security.principal");

      // the user logged in through the login page, unless the container has one
      return remoteUser == null && obj instanceof Principal ? (Principal) obj :
         SUtil.getPrincipal(remoteUser, getRemoteAddr(), session);
   }

   /**
    * Get the IP address of remote host making this request.
    * @return the remote IP address.
    */
   public String getRemoteAddr() {
      return remoteAddr;
   }

   /**
    * Get the fully qualified name of remote host making this request.
    * @return the remote host.
    */
   public String getRemoteHost() {
      return remoteHost;
   }

   /**
    * Get the name of the server responding to this request.
    * @return the server name.
    */
   public String getServerName() {
      return serverName;
   }

   /**
    * Get the url protocol of this request.
    * @return the url protocol name.
    */
   public String getProtocol() {
      return protocol;
   }

   /**
    * Get the port number on which this request was received.
    * @return the server port.
    */
   public int getServerPort() {
      return serverPort;
   }

   /**
    * Get the report prefix, used to distinguish reports if there is more
    * than one report on a certain page.
    * @return the report prefix.
    */
   public String getReportPrefix() {
      return reportId;
   }

   /**
    * Get the session id specified by the client.
    * @return the requested session id.
    */
   public String getRequestedSessionId() {
      return requestedSessionId;
   }

   /**
    * Obtain the byte input stream.
    * @return the byte stream.
    * @exception IOException if an I/O error occurs.
    */
   public InputStream getInputStream() throws IOException {
      return new ServletInputStream2(postBytes == null ? new byte[0] : postBytes);
   }

   /**
    * Serves the captured xmlstream bytes. read returns -1 once they are used up.
    */
   static class ServletInputStream2 extends ServletInputStream {
     public ServletInputStream2(byte[] bytes) {
       this.input = new ByteArrayInputStream(bytes);
     }

     @Override
     public int read() {
       return this.input.read();
     }

     ByteArrayInputStream input;
   }

   /**
    * Obtain the user agent what send this request().
    * @return the user agent String. return empty String if the user agent
    * is null;
    */
   public String getUserAgent() {
     if (userAgent != null) {
       return userAgent;
     }

     return "";
   }

   /**
    * Set the user agent the request is answered for.
    */
   public void setUserAgent(String userAgent) {
     this.userAgent = userAgent;
   }

   /**
    * Check if we can handle very high percent row count exceed limited
    * viewer tool bar dialog.
    */
   public boolean isForceTable() {
     return true;
   }

   /**
    * Check if we can support page format in frame.
    * Page format now will change the current web page DOM structure.
    * It will break original web page function, so it can't support it now yet.
    */
   public boolean isFrameSupported() {
      return false;
   }

   /**
    * Check if we can support float toolbar.
    */
   public boolean isFloatToolbarSupported() {
      return false;
   }

   /**
    * Check if we have to force a PDF to popup.  External frames and
    * iframes make it impossible to determine if the iframe has a
    * page loaded in it, which makes it impossible to force PDFs to load
    * in the iframe until after it returns from the server, so we just
    * force them to popup instead.
    */
   public boolean isForcePDFPopup() {
      return false;
   }

   /**
    * Set an attribute to request.
    * @param key attribute name.
    * @param raw attribute value.
    */
   public void setAttribute(String key, Object raw) {
      // Setting a null value removes the session attribute.
      if(raw == null) {
         session.removeAttribute(key);
      }
      else {
         session.setAttribute(key, raw);
      }
   }

   /**
    * Set the currently logged-in user's principal.
    * @param principal the user's principal.
    */
   public void setPrincipal(Principal principal) {
      if(principal == null) {
         session.removeAttribute("sree.security.principal");
      }
      else {
         session.setAttribute("sree.security.principal", principal);
      }
   }

   private Hashtable paramMap = new Hashtable();
   private Hashtable paramsMap = new Hashtable();
   private HttpSession session;
   private String remoteUser;
   private String remoteAddr;
   private String remoteHost;
   private String serverName;
   private String protocol;
   private int serverPort;
   private String userAgent;
   private String requestedSessionId;
   private String requestURI;
   private Cookie[] cookies;
   private String reportId;
   private String linkUri;
   private byte[] postBytes;
}
