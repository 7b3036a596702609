package fendato.sree.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

/**
 * The answer of a report service to a client, whether it goes out through a
 * servlet, a JSP page or a portlet.
 */
public interface ServiceResponse {
   /**
    * Get the content length set on the response.
    */
   public int getContentLength();

   /**
    * Set the content length of the response.
    */
   public void setContentLength(int contentLen);

   /**
    * Get the content type set on the response.
    */
   public String getContentType();

   /**
    * Set the content type of the response.
    */
   public void setContentType(String contentType);

   /**
    * Get the page the response shows.
    */
   public DHTMLPage getDHTMLPage();

   /**
    * Set the page the response shows.
    */
   public void setDHTMLPage(DHTMLPage page);

   /**
    * Get a header set on the response.
    */
   public String getHeader(String name);

   /**
    * Get the names of the headers set on the response.
    */
   public Enumeration getHeaderNames();

   /**
    * Set a header of the response.
    */
   public void setHeader(String name, String value);

   /**
    * Add a cookie to the response.
    */
   public void addCookie(Cookie cookie);

   /**
    * Get the stream the response body is written to.
    */
   public OutputStream getOutputStream() throws IOException;

   /**
    * Get the id of the replet the response belongs to.
    */
   public Object getRepletId();

   /**
    * Set the id of the replet the response belongs to.
    */
   public void setRepletId(Object id);

   /**
    * Check if resources (images, scripts) can be served through this response.
    */
   public boolean isResourceSupported();
}
