package fendato.sree.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A service response over a servlet response: content type, length, headers
 * and cookies are passed on to the servlet response and kept for reading.
 */
public class HttpServiceResponse implements ServiceResponse {
   /**
    * Create a service response over a servlet response.
    */
   public HttpServiceResponse(HttpServletResponse response) {
      this.response = response;
   }

   /**
    * Get the servlet response.
    */
   public HttpServletResponse getResponse() {
      return response;
   }

   public int getContentLength() {
      return length;
   }

   public void setContentLength(int contentLen) {
      this.length = contentLen;
      response.setContentLength(contentLen);
   }

   public String getContentType() {
      return type;
   }

   public void setContentType(String contentType) {
      this.type = contentType;
      response.setContentType(contentType);
   }

   public DHTMLPage getDHTMLPage() {
      return page;
   }

   public void setDHTMLPage(DHTMLPage page) {
      this.page = page;
   }

   public String getHeader(String name) {
      return headers.getProperty(name);
   }

   public Enumeration getHeaderNames() {
      return headers.keys();
   }

   public void setHeader(String name, String value) {
      headers.setProperty(name, value);
      response.setHeader(name, value);
   }

   public void addCookie(Cookie cookie) {
      response.addCookie(cookie);
   }

   public OutputStream getOutputStream() throws IOException {
      return response.getOutputStream();
   }

   public Object getRepletId() {
      return repletId;
   }

   public void setRepletId(Object id) {
      this.repletId = id;
   }

   /**
    * Images and scripts are served through a servlet response.
    */
   public boolean isResourceSupported() {
      return true;
   }

   private HttpServletResponse response;
   private DHTMLPage page = null;
   private Object repletId = null;
   private int length = 0;
   private String type = null;
   private Properties headers = new Properties();
}
