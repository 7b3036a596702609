/*
 * Stores dataspace files and folders as rows of dataspace_table on Oracle, each row holding a
 * path, its parent folder, a modification time, a BLOB of content and a 'T' or 'F' folder flag.
 * The folder methods run SQL on a pooled connection and commit or roll back on their own. Reading
 * and writing go through inner stream wrappers, each of which holds its own pooled connection
 * until dispose() releases it. The output wrapper locks the row with SELECT ... FOR UPDATE,
 * creating the parent folders and an empty BLOB row when the path is new, then writes straight
 * into the BLOB and trims it to the written length before committing. The input wrapper streams
 * the BLOB and keeps its result set open until disposed.
 */
package fendato.util.dataspace;

import fendato.report.ReportLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.BLOB;

/**
 * Adds Oracle-specific folder creation and BLOB streaming on top of DBDataSpace; paths from
 * callers pass through getPath before they reach SQL.
 */
public class OracleDataSpace extends DBDataSpace {
   /**
    * Reads the folder flag of one row; both folder methods treat 'T' as an existing folder and any
    * other value as a file occupying the path.
    */
   private static final String SELECT_FOLDER =
      "SELECT isFolder from dataspace_table WHERE path = ?";
   /**
    * Positional values are path, parent folder, lastModified in milliseconds, an empty BLOB and
    * the flag 'T', in the same column order as the named list in OutputStreamWrapper's INSERT.
    */
   private static final String INSERT_FOLDER =
      "INSERT INTO dataspace_table VALUES(?, ?, ?, EMPTY_BLOB(), 'T')";

   @Override
   public String getType() {
      return "Oracle";
   }

   @Override
   public InputStream getInputStream(String parent, String name)
      throws IOException
   {
      // A missing path yields null rather than an exception; if the row vanishes after this check,
      // the wrapper constructor throws an IOException instead.
      if(!exists(parent, name)) {
         return null;
      }

      String path = getPath(parent, name);
      return new OracleInputStreamWrapper(this, path);
   }

   @Override
   public OutputStream getOutputStream(String parent, String name)
      throws IOException
   {
      // No existence check here: the wrapper itself creates the row, and any missing parent
      // folders, when the path is new.
      String path = getPath(parent, name);
      return new OracleOutputStreamWrapper(this, path);
   }

   @Override
   public boolean makeDirectory(String path)
   {
      path = getPath(null, path);
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SELECT_FOLDER);
         stmt.setString(1, path);
         rs = stmt.executeQuery();

         // An existing row ends the call: true if it is already a folder, false if a file holds
         // the path, with nothing inserted or committed.
         if(rs.next()) {
            String isFd = rs.getString(1);
            return "T".equals(isFd);
         }

         // The query objects are closed and nulled before reuse, so the finally block does not
         // close them a second time.
         rs.close();
         rs = null;
         stmt.close();
         stmt = null;

         // Only this one row is inserted; the parent is recorded in the folder column but not
         // created, unlike makeDirectories.
         String folder = getFolder(path);
         stmt = con.prepareStatement(INSERT_FOLDER);
         stmt.setString(1, path);

         // A path with no parent gets SQL NULL typed as VARCHAR in the folder column.
         if(folder == null) {
            stmt.setNull(2, Types.VARCHAR);
         }
         else {
            stmt.setString(2, folder);
         }

         stmt.setLong(3, System.currentTimeMillis());
         stmt.executeUpdate();
         con.commit();
         return true;
      }
      catch(Exception exc) {
         // Any failure is logged and reported as false after a best-effort rollback.
         ReportLog.print(exc, ReportLog.ERROR);
         boolean succ = false;
         try {
            con.rollback();
         }
         catch(Exception e) {
         }

         return succ;
      }
      finally {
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

         // Runs on every exit, including the early return for an existing row.
         pool.releaseConnection(con);
      }
   }

   @Override
   public boolean makeDirectories(String path)
   {
      path = getPath(null, path);
      Connection con = null;
      PreparedStatement stmt1 = null;
      PreparedStatement stmt2 = null;
      ResultSet rs = null;
      // needCommit records whether any INSERT ran, so commit or rollback is issued only when there
      // is something to finish.
      boolean needCommit = false;
      boolean succ = true;

      try {
         con = getConnection();
         stmt1 = con.prepareStatement(SELECT_FOLDER);

         // Walks upward through getFolder, inserting a folder row for each missing level, and
         // stops at the first level that already exists or when getFolder returns null. If
         // getFolder maps x/y/z to x/y and x/y to x, and only x exists, this inserts x/y/z, then
         // x/y, then finds x and stops.
         do {
            stmt1.setString(1, path);
            rs = stmt1.executeQuery();

            if(rs.next()) {
               String isFd = rs.getString(1);
               // succ reflects only the existing ancestor found: a file there makes the whole call
               // fail.
               succ = "T".equals(isFd);
               rs.close();
               rs = null;
               break;
            }
            else {
               rs.close();
               rs = null;
            }

            String folder = getFolder(path);

            // The insert statement is prepared once, at the first missing level, and reused for
            // the levels above it.
            if(stmt2 == null) {
               stmt2 = con.prepareStatement(INSERT_FOLDER);
            }

            stmt2.setString(1, path);

            if(folder == null) {
               stmt2.setNull(2, Types.VARCHAR);
            }
            else {
               stmt2.setString(2, folder);
            }

            stmt2.setLong(3, System.currentTimeMillis());
            stmt2.executeUpdate();
            needCommit = true;
         }
         while((path = getFolder(path)) != null);

         // All inserts of one call share a transaction: they are committed together, or rolled
         // back together when the existing ancestor proved to be a file.
         if(needCommit) {
            if(succ) {
               con.commit();
            }
            else {
               con.rollback();
            }
         }

         return succ;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);

         // Rollback is tried only when inserts were made; a failure before any insert leaves
         // nothing to undo.
         if(needCommit) {
            try {
               con.rollback();
            }
            catch(Exception e) {
            }
         }

         return false;
      }
      finally {
         if(rs != null) {
            try {
               rs.close();
               rs = null;
            }
            catch(SQLException e) {
            }
         }

         if(stmt1 != null) {
            try {
               stmt1.close();
               stmt1 = null;
            }
            catch(SQLException e) {
            }
         }

         if(stmt2 != null) {
            try {
               stmt2.close();
               stmt2 = null;
            }
            catch(SQLException e) {
            }
         }

         pool.releaseConnection(con);
      }
   }

   /**
    * Reads one file's BLOB; the connection, statement and result set it comes from stay open until
    * dispose().
    */
   class OracleInputStreamWrapper extends InputStreamWrapper {
      public OracleInputStreamWrapper(DBDataSpace space, String path) throws IOException {
         super(space, path);
      }

      @Override
      protected void initInputStream(DBDataSpace space, String path) throws IOException {
         this.space = space;
         this.path = path;

         // Each wrapper takes its own connection from the pool and holds it until dispose().
         con = this.space.getPool().getConnection();

         if(con == null) {
            throw new IOException("Can not get connection!");
         }

         try {
            stmt = con.prepareStatement(
               "SELECT content FROM dataspace_table WHERE path = ?");
            stmt.setString(1, path);
            rs = stmt.executeQuery();

            // A missing row or a null BLOB leaves in null, which the check below turns into a
            // file-not-found IOException.
            if(rs.next()) {
               Blob blob = rs.getBlob(1);

               if(blob != null) {
                  in = blob.getBinaryStream();
               }
            }
         }
         catch(Exception e) {
            // On a SQL failure the partly opened resources are closed and the connection returned
            // before rethrowing, because the caller gets no stream to dispose.
            if(rs != null) {
               try {
                  rs.close();
                  rs = null;
               }
               catch(SQLException e2) {
               }
            }

            if(stmt != null) {
               try {
                  stmt.close();
                  stmt = null;
               }
               catch(SQLException e2) {
               }
            }

            this.space.getPool().releaseConnection(con);
            ReportLog.print(e, ReportLog.ERROR);
            throw new IOException(e.toString());
         }

         // Same cleanup as the failure path, since the caller receives an exception instead of a
         // stream.
         if(in == null) {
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

            this.space.getPool().releaseConnection(con);
            throw new IOException("File not found: " + path);
         }
      }

      @Override
      public int read() throws IOException {
         // Single-byte reads are serialized on the connection object, so threads using this
         // connection do not read through it at the same time.
         synchronized(con) {
            return super.read();
         }
      }

      @Override
      public void dispose() {
         // over makes dispose() idempotent, so the connection is returned to the pool at most
         // once.
         if(over) {
            return;
         }

         over = true;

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

         this.space.getPool().releaseConnection(con);
      }
   }

   // The class is used to support BLOB update function for oracle DBMS.
   class OracleOutputStreamWrapper extends OutputStreamWrapper {
      /**
       * stmt1 selects the BLOB for update, stmt2 inserts a new row, and stmt3 runs the trim and
       * then the timestamp update in dispose().
       */
      private PreparedStatement stmt1;
      private PreparedStatement stmt2;
      private PreparedStatement stmt3;

      private ResultSet rs;
      /**
       * Locator of the locked row's BLOB; output goes straight into it and dispose() trims it.
       */
      private Blob blob;

      /**
       * FOR UPDATE locks the row until the commit or rollback in dispose(), keeping other writers
       * off this BLOB meanwhile.
       */
      private static final String SELECT =
         "SELECT content FROM dataspace_table WHERE path = ? FOR UPDATE";
      private static final String INSERT =
         "INSERT INTO dataspace_table VALUES(?, ?, ?, EMPTY_BLOB(), 'F')";
      private static final String UPDATE =
         "UPDATE dataspace_table SET lastModified = ? WHERE path = ?";

      /**
       * Anonymous PL/SQL block calling dbms_lob.trim with the BLOB and the new length in bytes.
       */
      private static final String TRIM =
         "begin dbms_lob.trim(?, ?); end;";

      public OracleOutputStreamWrapper(DBDataSpace space, String path)
         throws IOException
      {
         super(space, path);
      }

      @Override
      protected void initOutputStream(DBDataSpace space, String path)
         throws IOException
      {
         this.space = space;
         this.path = path;
         con = this.space.getPool().getConnection();

         if(con == null) {
            throw new IOException("Can not get connection!");
         }

         try {
            stmt1 = con.prepareStatement(SELECT);
            stmt1.setString(1, path);
            rs = stmt1.executeQuery();

            // An existing row is overwritten in place; its old bytes past the new length are
            // removed later by the trim.
            if(rs.next()) {
               blob = rs.getBlob(1);
            }
            else {
               rs.close();
               rs = null;
               stmt1.close();
               stmt1 = null;

               // A new path first gets its parent folders, then a file row with an empty BLOB, and
               // is then selected again FOR UPDATE so the stream writes into the stored BLOB's
               // locator.
               if(!space.makeDirectories(space.getFolder(path))) {
                  throw new Exception("Failed to make directories for: " + path);
               }

               stmt2 = con.prepareStatement(INSERT);
               stmt2.setString(1, path);
               String folder = space.getFolder(path);

               if(folder == null) {
                  stmt2.setNull(2, Types.VARCHAR);
               }
               else {
                  stmt2.setString(2, folder);
               }

               stmt2.setLong(3, System.currentTimeMillis());
               stmt2.executeUpdate();
               stmt2.close();
               stmt2 = null;

               stmt1 = con.prepareStatement(SELECT);
               stmt1.setString(1, path);
               rs = stmt1.executeQuery();
               rs.next();
               blob = rs.getBlob(1);
            }

            // The cast to oracle.sql.BLOB needs the Oracle JDBC driver; the buffer that write(int)
            // fills is sized to the BLOB's chunk size.
            out = ((BLOB) blob).getBinaryOutputStream();
            bsize = ((BLOB) blob).getChunkSize();
            buffer = new byte[bsize];
         }
         catch(Exception e) {
            // On failure everything opened so far is closed and the transaction rolled back, which
            // also drops a row inserted above, before the connection goes back to the pool.
            if(rs != null) {
               try {
                  rs.close();
                  rs = null;
               }
               catch(SQLException ex) {
               }
            }

            if(stmt1 != null) {
               try {
                  stmt1.close();
                  stmt1 = null;
               }
               catch(SQLException ex) {
               }
            }

            if(stmt2 != null) {
               try {
                  stmt2.close();
                  stmt2 = null;
               }
               catch(SQLException ex) {
               }
            }

            try {
               con.rollback();
            }
            catch(SQLException ex) {
            }

            this.space.getPool().releaseConnection(con);
            ReportLog.print(e, ReportLog.ERROR);
            throw new IOException(e.toString());
         }
      }

      @Override
      public void dispose() {
         if(over) {
            return;
         }

         over = true;

         try {
            if(blength != 0) {
               close();
            }

            // Skipped after any failed write, so the BLOB is not trimmed and the whole transaction
            // is rolled back below.
            if(!failed) {
               // if the length of the content is less than original
               // length of the content in DB, it requires to trim the
               // blob data, otherwise, there will be abundant data in
               // the end of the blob data
               stmt3 = con.prepareStatement(TRIM);
               // length counts bytes passed to write0, so rewriting a 100-byte BLOB with 60 bytes
               // trims it to 60.
               stmt3.setBlob(1, blob);
               stmt3.setInt(2, length);
               stmt3.executeUpdate();
               stmt3.close();
               stmt3 = null;

               // stmt3 is reused for the timestamp update; if this throws, it stays open and is
               // closed in the finally block.
               stmt3 = con.prepareStatement(UPDATE);
               stmt3.setLong(1, System.currentTimeMillis());
               stmt3.setString(2, path);
               stmt3.executeUpdate();
            }
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
            failed = true;
         }

         try {
            // Commit or rollback also ends the FOR UPDATE lock taken in initOutputStream.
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
            if(rs != null) {
               try {
                  rs.close();
                  rs = null;
               }
               catch(SQLException e) {
               }
            }

            if(stmt1 != null) {
               try {
                  stmt1.close();
                  stmt1 = null;
               }
               catch(SQLException e) {
               }
            }

            if(stmt2 != null) {
               try {
                  stmt2.close();
                  stmt2 = null;
               }
               catch(SQLException e) {
               }
            }

            if(stmt3 != null) {
               try {
                  stmt3.close();
                  stmt3 = null;
               }
               catch(SQLException e) {
               }
            }

            // The connection goes back to the pool whatever the outcome.
            space.getPool().releaseConnection(con);
         }
      }
   }
}
