/*
 * Gives callers an OutputStream whose bytes become the content of one dataspace_table row.
 * write(int) fills a small buffer, which is emptied into the underlying stream when full, before
 * any array write and on flush(), and write0 counts every byte passed on. In this base form the
 * underlying stream is an in-memory cache that dispose() stores with one UPDATE or INSERT before
 * committing or rolling back; subclasses replace initOutputStream and dispose() to write
 * elsewhere. close() flushes, then disposes, and throws an IOException if any step failed.
 */
package fendato.util.dataspace;

import fendato.report.ReportLog;
import fendato.util.CachedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * OutputStreamWrapper is used to provide output stream to write
 * data into the database.
 */
public class OutputStreamWrapper extends OutputStream {
   /**
    * The constructor calls the overridable initOutputStream, so a subclass's version runs before
    * that subclass's own field initializers.
    */
   public OutputStreamWrapper(DBDataSpace space, String path)
      throws IOException
   {
      initOutputStream(space, path);
   }

   protected void initOutputStream(DBDataSpace space, String path)
      throws IOException
   {
      this.space = space;
      this.path = path;
      this.con = this.space.getPool().getConnection();
      // the content is cached first and written into the database
      // in the routine of dispose() method
      out = new CachedByteArrayOutputStream();
      // Buffer size for write(int); a subclass's initOutputStream may choose another.
      bsize = 4096;
      buffer = new byte[bsize];

      if(con == null) {
         throw new IOException("Can not get connection!");
      }
   }

   /**
    * An existing row gets its content and lastModified replaced; a new path gets its parent
    * folders created and a file row inserted with isFolder 'F'. Bytes still in the write(int)
    * buffer are not written here; close() flushes them before calling dispose().
    */
   public void dispose() {
      if(over) {
         return;
      }

      over = true;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      InputStream is = null;
      CachedByteArrayOutputStream cbaos = null;

      try {
         cbaos = (CachedByteArrayOutputStream) out;
         // get the size of the content (cached content)
         int size = cbaos.size();
         // get the input stream to access cached data
         is = cbaos.getInputStream();
         // check if the content exists
         stmt = con.prepareStatement(CHECK);
         stmt.setString(1, path);
         rs = stmt.executeQuery();

         // content exists, need to update
         if(rs.next()) {
            rs.close();
            stmt.close();
            stmt = null;

            stmt = con.prepareStatement(UPDATE);
            stmt.setBinaryStream(1, is, size);
            stmt.setLong(2, System.currentTimeMillis());
            stmt.setString(3, path);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
         }
         // content does not exist, need to insert
         else {
            rs.close();
            stmt.close();
            stmt = null;

            // Parent folders are made before the insert, so the new row's folder value names an
            // existing folder row.
            if(!space.makeDirectories(space.getFolder(path))) {
               throw new Exception("Failed to make directories for: " + path);
            }

            stmt = con.prepareStatement(INSERT);
            stmt.setString(1, path);
            stmt.setString(2, space.getFolder(path));
            stmt.setLong(3, System.currentTimeMillis());
            stmt.setBinaryStream(4, is, size);
            stmt.setString(5, "F");
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         failed = true;
      }

      try {
         // failed also covers write errors recorded earlier, so a stream that failed mid-write
         // never commits.
         if(failed) {
            con.rollback();
         }
         else {
            con.commit();
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         failed = true;
      }
      finally {
         if(is != null) {
            try {
               is.close();
            }
            catch(IOException e) {
            }
         }

         if(cbaos != null) {
            try {
               cbaos.dispose();
            }
            catch(IOException e) {
            }
         }

         if(rs != null) {
            try {
               rs.close();
               rs = null;
            }
            catch(SQLException e) {
            }
         }

         if(stmt != null) {
            try {
               stmt.close();
               stmt = null;
            }
            catch(SQLException e) {
            }
         }

         space.getPool().releaseConnection(con);
      }
   }

   public String getPath() {
      return path;
   }

   @Override
   public void close() throws IOException {
      // After dispose() the stream stays closed for good: close() returns quietly and writes are
      // ignored.
      if(over) {
         return;
      }

      try {
         flush();
         out.close();
      }
      catch(IOException e) {
         failed = true;
         throw e;
      }
      finally {
         dispose();
      }

      // dispose() records database failures in failed without throwing, so they surface here.
      if(failed) {
         throw new IOException("Failed to store content for: " + path);
      }
   }

   @Override
   public void flush() throws IOException {
      if(over) {
         return;
      }

      try {
         if(blength != 0) {
            write0(buffer, 0, blength);
            blength = 0;
         }

         out.flush();
      }
      catch(IOException e) {
         failed = true;
         throw e;
      }
   }

   @Override
   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      if(over) {
         return;
      }

      try {
         // Pending single bytes go out first, keeping byte order across mixed write(int) and array
         // writes.
         if(blength != 0) {
            write0(buffer, 0, blength);
            blength = 0;
         }

         write0(b, off, len);
      }
      catch(IOException e) {
         failed = true;
         throw e;
      }
   }

   @Override
   public void write(int b) throws IOException {
      if(over) {
         return;
      }

      try {
         // The buffer is emptied only when full, before storing the next byte: with bsize 4096,
         // the 4097th call writes 4096 bytes, sets length to 4096 and leaves one byte buffered.
         if(blength == bsize) {
            write0(buffer, 0, blength);
            blength = 0;
         }

         buffer[blength] = (byte) b;
         blength++;
      }
      catch(IOException e) {
         failed = true;
         throw e;
      }
   }

   @Override
   protected void finalize() throws Throwable {
      // Returns the connection of a stream that was never closed or disposed; bytes left in the
      // write(int) buffer are not flushed here.
      dispose();
      super.finalize();
   }

   private void write0(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      // can not get bytes length written by out.write(byte[])
      // or out.write(int), so can only add them into the length
      length += len;
   }

   protected DBDataSpace space;
   protected String path;
   protected Connection con;
   protected OutputStream out;
   protected int length; // bytes written into out
   protected int bsize; // buffer size
   protected int blength; // buffer length
   protected byte[] buffer; // buffer used by write(int)

   /**
    * Set by any failed write, flush or close and by database errors in dispose(); it selects
    * rollback over commit.
    */
   protected boolean failed;
   /**
    * Set once by dispose(); afterwards every write, flush and close returns without doing
    * anything.
    */
   protected boolean over;

   private static final String CHECK =
      "SELECT path from dataspace_table WHERE path = ?";
   private static final String UPDATE =
      "UPDATE dataspace_table SET content = ?, lastModified = ? WHERE path = ?";
   private static final String INSERT =
      "INSERT INTO dataspace_table(path, folder, lastModified, content, isFolder) VALUES(?, ?, ?, ?, ?)";
}
