package fendato.sree.web.portlet;

import fendato.sree.web.DHTMLPage;
import fendato.sree.web.ServiceResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.portlet.RenderResponse;
import javax.servlet.http.Cookie;

/**
 * JSR168PortletServiceResponse communicate with web client.
 */
public class JSR168PortletServiceResponse implements ServiceResponse {
   /**
    * Create a service response.
    */
   public JSR168PortletServiceResponse(RenderResponse response) {
      this.response = response;
   }

   /**
    * Get the content length of the response.
    * @return the content length of the response.
    */
   public int getContentLength() {
      // The length is only recorded. It is never passed to the portlet response.
      return contentLength;
   }

   /**
    * Get the content type of the response.
    * @return the content type of the response.
    */
   public String getContentType() {
      return contentType;
   }

   /**
    * Get the dhtml page associated with the response.
    * @return the dhtml page associated with the response.
    */
   public DHTMLPage getDHTMLPage() {
      return page;
   }

   /**
    * Get a header.
    * @param name the header name.
    * @return a header.
    */
   public String getHeader(String name) {
      // Headers live only in this object and are not sent to the portlet response.
      return headers.getProperty(name);
   }

   /**
    * Get header names.
    * @return the names of all headers.
    */
   public Enumeration getHeaderNames() {
      return headers.keys();
   }

   /**
    * Get output stream.
    * @return the output stream of the service.
    */
   public OutputStream getOutputStream() throws java.io.IOException {
      // Without a portlet response, this returns null and callers must check for it.
      if(response != null) {
	 return response.getPortletOutputStream();
      }

      return null;
   }

   /**
    * Get the reportlet id associated with this request.
    * @return the associated reportlet id.
    */
   public Object getRepletId() {
      return repletID;
   }

   /**
    * Set the content length of the response.
    * @param contentLen the content length of the response.
    */
   public void setContentLength(int contentLen) {
      this.contentLength = contentLen;
   }

   /**
    * Set the content type of the response.
    * @param contentType the content type of the response.
    */
   public void setContentType(String contentType) {
      this.contentType = contentType;

      if(response != null) {
	 // The content type is both recorded and forwarded, unlike length and headers.
	 response.setContentType(contentType);
      }
   }

   /**
    * Set the dhtml page associated with the response.
    * @param page the dhtml page associated with the response.
    */
   public void setDHTMLPage(DHTMLPage page) {
      this.page = page;
   }

   /**
    * Set a header.
    * @param name the header name.
    * @param value the header value.
    */
   public void setHeader(String name, String value) {
      // Properties rejects a null name or value with NullPointerException.
      headers.setProperty(name, value);
   }

   public void addCookie(Cookie cookie) {
      // cookies are not passed on for portlets
   }

   /**
    * Set the associated replet id.
    * @param id the associated replet id.
    */
   public void setRepletId(Object id) {
      this.repletID = id;
   }

   public boolean isResourceSupported() {
      // Resources are not served through portlet responses.
      return false;
   }

   private RenderResponse response = null;
   private DHTMLPage page = null;
   private Object repletID = null;
   private int contentLength = 0;
   private String contentType = null;
   private Properties headers = new Properties();
}
