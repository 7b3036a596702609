/*
 * Captures a response body in memory instead of writing it to the wrapped response, so getContent
 * can return it as a string. Either the stream or the writer may be used, but not both. Text is
 * encoded and decoded with the html.character.encode property, UTF-8 by default.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class PortletResponseWrapper extends HttpServletResponseWrapper {
   
   public PortletResponseWrapper(HttpServletResponse response) {
      super(response);         
   }

   /**
    * Throws IllegalStateException once getWriter has been used; repeated calls return the same
    * stream.
    */
   public ServletOutputStream getOutputStream() throws IOException {
      synchronized (this) {
         if (writer != null) {
            throw new IllegalStateException("Cannot call getOutputStream " 
                             + "after getWriter has been called");
         }
         
         if (output == null) {
            output = new BufferedServletOutputStream();
         }
      }
      return output;
   }

   public PrintWriter getWriter() throws IOException {
      synchronized (this) {
         if (output != null) {
            throw new IllegalStateException("Cannot call getWriter " 
                      + "after getOutputStream has been called");
         }
         
         if (writer == null) {
            // The writer encodes characters into the shared byte buffer with the configured
            // encoding.
            writer = new PrintWriter(new OutputStreamWriter(buffer, encode));
         }
      }
      return writer;
   }

   /**
    * If getWriter was used to write content, flush the buffered 
    * writer to the buffer before getting the content.
    */
   public String getContent() throws IOException {
      if (writer != null) {
         writer.flush();
      }

      // Bytes are decoded with the same encoding the writer used.
      return new String(buffer.toByteArray(), encode);
   }

   /**
    * Every byte written goes straight into buffer, and nothing reaches the wrapped response.
    */
   private class BufferedServletOutputStream extends ServletOutputStream {
      public void write(int b) throws IOException {
         buffer.write(b);
      }
   }

   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private ServletOutputStream output = null;
   private PrintWriter writer = null;

   /**
    * Read once for each wrapper, when the wrapper is created.
    */
   String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
}
