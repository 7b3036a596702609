package fendato.sree.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * FileUpload reads a multipart/form-data request: its fields and its
 * uploaded files.
 */
public class FileUpload {
   /**
    * Read a multipart request.
    */
   public FileUpload(HttpServletRequest request) throws IOException {
      this.request = request;
      parseRequest();
   }

   /**
    * Get the value of a field, or null if absent.
    */
   public String getParameter(String name) {
      return (String) params.get(name);
   }

   /**
    * Get the content of an uploaded file, or null if none.
    */
   public byte[] getFileData(String name) {
      return (byte[]) files.get(name);
   }

   /**
    * Get the name of an uploaded file on the client, without its folder.
    */
   public String getFilesystemName(String name) {
      return (String) fileNames.get(name);
   }

   /**
    * Get the length of the request body.
    */
   protected int getContentLength() {
      return request.getContentLength();
   }

   /**
    * Get the content type of the request.
    */
   protected String getContentType() {
      return request.getContentType();
   }

   /**
    * Get a header of the request.
    */
   protected String getHeader(String key) {
      return request.getHeader(key);
   }

   /**
    * Get the body of the request.
    */
   protected ServletInputStream getInputStream() throws IOException {
      return request.getInputStream();
   }

   /**
    * Read the parts of the request.
    */
   protected void parseRequest() throws IOException {
      String type = getContentType();
      int idx = type == null ? -1 : type.indexOf("boundary=");

      if(idx < 0) {
         throw new IOException("Not a multipart request: " + type);
      }

      String boundary = type.substring(idx + 9).trim();

      if(boundary.startsWith("\"")) {
         boundary = boundary.substring(1, boundary.indexOf('"', 1));
      }

      byte[] body = readBody(getInputStream());
      byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
      int pos = indexOf(body, delim, 0);

      while(pos >= 0) {
         int start = pos + delim.length;

         // the last boundary ends with "--"
         if(start + 1 < body.length && body[start] == '-' &&
            body[start + 1] == '-')
         {
            break;
         }

         start = indexOf(body, CRLF, start) + 2;
         int next = indexOf(body, delim, start);

         if(start < 2 || next < 0) {
            break;
         }

         int headEnd = indexOf(body, CRLFCRLF, start);

         if(headEnd >= 0 && headEnd < next) {
            String head = new String(body, start, headEnd - start, "UTF-8");
            int dataStart = headEnd + 4;
            // the data ends before the CRLF that precedes the boundary
            int dataEnd = Math.max(dataStart, next - 2);
            addPart(head, body, dataStart, dataEnd - dataStart);
         }

         pos = next;
      }
   }

   /**
    * Add a part with its headers.
    */
   private void addPart(String head, byte[] body, int off, int len)
      throws IOException
   {
      String name = getHeaderParam(head, "name");
      String file = getHeaderParam(head, "filename");

      if(name == null) {
         return;
      }

      if(file == null) {
         params.put(name, new String(body, off, len, "UTF-8"));
         return;
      }

      int idx = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
      file = file.substring(idx + 1);

      if(file.length() > 0) {
         byte[] data = new byte[len];
         System.arraycopy(body, off, data, 0, len);
         files.put(name, data);
         fileNames.put(name, file);
      }
   }

   /**
    * Get a parameter of the Content-Disposition header, as name="value".
    */
   private static String getHeaderParam(String head, String param) {
      String key = " " + param + "=\"";
      int idx = head.indexOf(key);

      if(idx < 0) {
         key = ";" + param + "=\"";
         idx = head.indexOf(key);
      }

      if(idx < 0) {
         return null;
      }

      int end = head.indexOf('"', idx + key.length());
      return end < 0 ? null : head.substring(idx + key.length(), end);
   }

   private byte[] readBody(InputStream input) throws IOException {
      int len = getContentLength();
      ByteArrayOutputStream output =
         new ByteArrayOutputStream(len > 0 ? len : 4096);
      byte[] buf = new byte[8192];
      int n;

      while((n = input.read(buf)) >= 0) {
         output.write(buf, 0, n);
      }

      return output.toByteArray();
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      outer:
      for(int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
         for(int j = 0; j < pattern.length; j++) {
            if(data[i + j] != pattern[j]) {
               continue outer;
            }
         }

         return i;
      }

      return -1;
   }

   private static final byte[] CRLF = {'\r', '\n'};
   private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};
   private HttpServletRequest request;
   private Hashtable params = new Hashtable();
   private Hashtable files = new Hashtable();
   private Hashtable fileNames = new Hashtable();
}
