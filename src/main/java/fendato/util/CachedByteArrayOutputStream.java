package fendato.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An output stream that keeps what is written in memory, and in a cache
 * file once it grows beyond a limit (1 MB), to be read back with
 * getInputStream.
 */
public class CachedByteArrayOutputStream extends OutputStream {
   /**
    * Write a byte.
    */
   public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
   }

   /**
    * Write bytes.
    */
   public void write(byte[] buf, int off, int len) throws IOException {
      if(file == null && mem.size() + len > MEMORY_LIMIT) {
         file = Tool.getCacheTempFile("cache", "dat");
         fout = new FileOutputStream(file);
         mem.writeTo(fout);
         mem.reset();
      }

      if(fout != null) {
         fout.write(buf, off, len);
      }
      else {
         mem.write(buf, off, len);
      }

      size += len;
   }

   /**
    * Get the number of bytes written.
    */
   public int size() {
      return size;
   }

   /**
    * Get a stream to read the bytes written.
    */
   public InputStream getInputStream() throws IOException {
      if(fout != null) {
         fout.flush();
         return new FileInputStream(file);
      }

      return new ByteArrayInputStream(mem.toByteArray());
   }

   /**
    * Free the memory and delete the cache file.
    */
   public void dispose() throws IOException {
      if(fout != null) {
         fout.close();
         fout = null;
      }

      if(file != null) {
         file.delete();
         file = null;
      }

      mem = new ByteArrayOutputStream();
      size = 0;
   }

   private static final int MEMORY_LIMIT = 1024 * 1024;
   private ByteArrayOutputStream mem = new ByteArrayOutputStream();
   private File file;
   private OutputStream fout;
   private int size;
}
