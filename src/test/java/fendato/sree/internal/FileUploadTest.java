package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class FileUploadTest {
   /**
    * Make a request with a content type and a body.
    */
   static HttpServletRequest request(String type, byte[] body) {
      final ByteArrayInputStream input = new ByteArrayInputStream(body);
      final ServletInputStream sinput = new ServletInputStream() {
         public int read() {
            return input.read();
         }
      };

      return (HttpServletRequest) Proxy.newProxyInstance(
         FileUploadTest.class.getClassLoader(),
         new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch(method.getName()) {
            case "getContentType":
               return type;
            case "getContentLength":
               return body.length;
            case "getInputStream":
               return sinput;
            default:
               return null;
            }
         });
   }

   /**
    * An uploaded form (as the data space and portal theme pages post) gives
    * its fields and the bytes and name of its file, CR LF inside the file
    * kept.
    */
   @Test
   void readsFieldsAndFile() throws Exception {
      String body = "--XyZ\r\n" +
         "Content-Disposition: form-data; name=\"path\"\r\n\r\n" +
         "reports/a b\r\n" +
         "--XyZ\r\n" +
         "Content-Disposition: form-data; name=\"logo\"; filename=\"C:\\\\tmp\\\\banner.png\"\r\n" +
         "Content-Type: image/png\r\n\r\n" +
         "line1\r\nline2\r\n" +
         "--XyZ\r\n" +
         "Content-Disposition: form-data; name=\"empty\"; filename=\"\"\r\n\r\n" +
         "\r\n" +
         "--XyZ--\r\n";
      FileUpload up = new FileUpload(request("multipart/form-data; boundary=XyZ",
         body.getBytes(StandardCharsets.UTF_8)));

      assertEquals("reports/a b", up.getParameter("path"));
      assertEquals("line1\r\nline2", new String(up.getFileData("logo"), StandardCharsets.UTF_8));
      assertEquals("banner.png", up.getFilesystemName("logo"));
      assertNull(up.getFileData("empty"));
      assertNull(up.getParameter("missing"));
   }

   /**
    * The body of an AJAX request is read by more than one handler.
    */
   @Test
   void ajaxBodyReadsTwice() throws Exception {
      byte[] xml = "<root><a>1</a></root>".getBytes(StandardCharsets.UTF_8);
      AJAXHttpServletRequest req = new AJAXHttpServletRequest(request("text/xml", xml));
      assertArrayEquals(xml, req.getInputStream().readAllBytes());
      assertArrayEquals(xml, req.getInputStream().readAllBytes());
   }
}
