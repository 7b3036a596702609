package fendato.sree.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * A request whose body can be read more than once: AJAX requests post an
 * XML document that several handlers of one request parse.
 */
public class AJAXHttpServletRequest extends HttpServletRequestWrapper {
   /**
    * Wrap a request.
    */
   public AJAXHttpServletRequest(HttpServletRequest request) {
      super(request);
   }

   /**
    * Get the body of the request, read from the start on each call.
    */
   public ServletInputStream getInputStream() throws IOException {
      if(body == null) {
         InputStream input = super.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         int n;

         while(input != null && (n = input.read(buf)) >= 0) {
            output.write(buf, 0, n);
         }

         body = output.toByteArray();
      }

      final ByteArrayInputStream input = new ByteArrayInputStream(body);

      return new ServletInputStream() {
         public int read() {
            return input.read();
         }

         public int read(byte[] buf, int off, int len) {
            return input.read(buf, off, len);
         }
      };
   }

   private byte[] body;
}
