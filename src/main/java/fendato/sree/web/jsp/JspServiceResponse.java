package fendato.sree.web.jsp;

import fendato.sree.web.DHTMLPage;
import fendato.sree.web.ServiceResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * This class is a wrapper of HttpServletResponse. It is used for the
 * handling response of the report processing.
 */
public class JspServiceResponse implements ServiceResponse {
   /**
    * Constructor.
    * @param context the page context.
    */
   public JspServiceResponse(PageContext context) {
      // Values are recorded locally and also forwarded to the servlet response, except the page
      // and the replet id, which stay local.
      this.context = context;
   }

   /**
    * Get the content length.
    * @return the content length.
    */
   public int getContentLength() {
      // 0 until setContentLength is called.
      return contentLength;
   }

   /**
    * Get the content type.
    * @return the content type.
    */
   public String getContentType() {
      return contentType;
   }

   /**
    * Get the dhtml page.
    * @return the embedded dhtml page.
    */
   public DHTMLPage getDHTMLPage() {
      return page;
   }

   /**
    * Get the value of a specific header.
    * @param key the specified header.
    * @return the value of the specified header.
    */
   public String getHeader(String key) {
      return headers.getProperty(key);
   }

   /**
    * Get the keys of all headers.
    * @return the keys of all headers.
    */
   public Enumeration getHeaderNames() {
      return headers.keys();
   }

   /**
    * Get the output stream to send binary data back to client application.
    * @return the output stream of this response.
    * @exception IOException if this response is corrupted.
    */
   public OutputStream getOutputStream() throws IOException {
      // Binary data goes straight to the servlet response's stream, bypassing the JSP writer.
      return context.getResponse().getOutputStream();
   }

   /**
    * Get the replet id of the report.
    * @return the replet id.
    */
   public Object getRepletId() {
      return repletId;
   }

   /**
    * Set the length of the response body. This information is used directly to
    * set the Content-Length header to servlet response.
    * @param len the size of content.
    */
   public void setContentLength(int len) {
      contentLength = len;
      context.getResponse().setContentLength(len);
   }

   /**
    * Set the mime type of the response.
    * @param contentType the mime type.
    */
   public void setContentType(String contentType) {
      this.contentType = contentType;
      context.getResponse().setContentType(contentType);
   }

   /**
    * Set the dhtml page.
    * @param obj the embedded dhtml page.
    */
   public void setDHTMLPage(DHTMLPage obj) {
      page = obj;
   }

   /**
    * Set the value of a specific header.
    * @param key the specified header.
    * @param value the value of the specified header.
    */
   public void setHeader(String key, String value) {
      // Also recorded locally, so getHeader returns the last value set even for a non-HTTP
      // response. A null key or value throws NullPointerException.
      headers.setProperty(key, value);

      if (context.getResponse() instanceof HttpServletResponse) {
         ((HttpServletResponse) context.getResponse()).setHeader(key, value);
      }
   }

   /**
    * Add cookie to this response.
    * @param c the cookie to be added.
    */
   public void addCookie(Cookie c) {
      // Cookies are not recorded locally, so they are dropped when the response is not HTTP.
      if (context.getResponse() instanceof HttpServletResponse) {
         ((HttpServletResponse) context.getResponse()).addCookie(c);
      }
   }

   /**
    * Set the replet id of the report.
    * @param id the replet id.
    */
   public void setRepletId(Object id) {
      repletId = id;
   }

   /**
    * Check if resource is supported to load. For some embeded environment,
    * the resource may not be loaded
    */
   public boolean isResourceSupported() {
     return true;
   }

   private PageContext context = null;
   private DHTMLPage page = null;
   private Object repletId = null;
   private int contentLength = 0;
   private String contentType = null;
   private Properties headers = new Properties();
}
