/*
 * Each ServiceRequest method passes its call and result unchanged to the one request held since
 * construction, and the class keeps no state of its own. A subclass can therefore override a
 * single answer while the rest still come from the wrapped request, and setters write straight
 * through to it.
 */
package fendato.sree.web;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

/**
 * A service request that hands every call on to another request. Callers
 * subclass it to change a few answers (a parameter, the principal).
 */
public class ServiceRequestWrapper implements ServiceRequest {
   /**
    * Wrap a service request.
    */
   public ServiceRequestWrapper(ServiceRequest request) {
      // A null request is accepted here, but every later call would then throw
      // NullPointerException.
      this.request = request;
   }

   /**
    * Get the wrapped request.
    */
   public ServiceRequest getRequest() {
      return request;
   }

   public Cookie[] getCookies() {
      return request.getCookies();
   }

   public Object getAttribute(String name) {
      return request.getAttribute(name);
   }

   public Enumeration getAttributeNames() {
      return request.getAttributeNames();
   }

   public void setAttribute(String name, Object value) {
      request.setAttribute(name, value);
   }

   public String getLinkURI() {
      return request.getLinkURI();
   }

   public String getParameter(String name) {
      return request.getParameter(name);
   }

   /**
    * This writes through: over an HttpServiceRequest, the value hides the servlet parameter for
    * every holder of that request, not only for this wrapper.
    */
   public void setParameter(String name, String value) {
      request.setParameter(name, value);
   }

   public Enumeration getParameterNames() {
      return request.getParameterNames();
   }

   public String[] getParameterValues(String name) {
      return request.getParameterValues(name);
   }

   /**
    * Over an HttpServiceRequest this can start a session and store an anonymous principal in it.
    */
   public Principal getPrincipal() {
      return request.getPrincipal();
   }

   public void setPrincipal(Principal principal) {
      request.setPrincipal(principal);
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

   /**
    * Over an HttpServiceRequest this is the URL scheme, such as "http", not the protocol version.
    */
   public String getProtocol() {
      return request.getProtocol();
   }

   public String getReportPrefix() {
      return request.getReportPrefix();
   }

   public String getRequestedSessionId() {
      return request.getRequestedSessionId();
   }

   public InputStream getInputStream() throws IOException {
      return request.getInputStream();
   }

   public String getUserAgent() {
      return request.getUserAgent();
   }

   public void setUserAgent(String userAgent) {
      request.setUserAgent(userAgent);
   }

   public boolean isForceTable() {
      return request.isForceTable();
   }

   public boolean isFrameSupported() {
      return request.isFrameSupported();
   }

   public boolean isFloatToolbarSupported() {
      return request.isFloatToolbarSupported();
   }

   public boolean isForcePDFPopup() {
      return request.isForcePDFPopup();
   }

   /**
    * The field is set only in the constructor, so every call goes to the same request.
    */
   private ServiceRequest request;
}
