package fendato.util.dataspace;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.db.DBConnectionPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DBDataSpace, a data space that stores its files and folders in the
 * database table dataspace_table.
 * <p>
 * Sub classes provide the data source type, which selects the sql
 * statements used to set up, tear down and check the DBDataSpace object.
 * The statements are loaded from the dataspace schema file.
 */
public abstract class DBDataSpace extends DataSpace {
   /**
    * Get the data source type of the data space.
    */
   public abstract String getType();

   /**
    * Create an DBDataSpace instance.
    */
   public DBDataSpace() {
      super();

      pool = DBConnectionPool.getDBConnectionPool();

      try {
         // Read the sql statements from the schema file.
         InputStream input = getClass().getResourceAsStream(DB_SPACE_SCHEMA);
         Document doc = Tool.parseXML(input);
         getScriptFromNode(doc.getDocumentElement());
         input.close();

         String scheduler = System.getProperty("ScheduleServer");
         isScheduler = "true".equals(scheduler);
      }
      catch(Exception exc) {
         // A failure to read the schema is only logged, and the instance is still created.
         ReportLog.print(exc, ReportLog.ERROR);
      }
   }

   /**
    * Get input stream for a file.
    *
    * @param dir the directory for the file, "/" will be the root
    * directory as configured.
    * @param file the file name to get.
    *
    * @return the InputStream to read the object, null if the object does
    * not exist.
    * @exception IOException if the file can't be obtained due to an I/O
    * error.
    */
   public InputStream getInputStream(String dir, String file)
                                                  throws IOException {
      if(!exists(dir, file)) {
         return null;
      }

      String path = getPath(dir, file);

      return new InputStreamWrapper(this, path);
   }

   /**
    * Get the output stream to write an object to the file.
    *
    * @param dir the directory for the file, "/" will be the root
    * directory as configured.
    * @param file the file name to write.
    *
    * @return the OutputStream to write the object to.
    * @exception IOException if the file can't be created due to an I/O
    * error.
    */
   public OutputStream getOutputStream(String dir, String file)
                                                  throws IOException {
      String path = getPath(dir, file);

      return new OutputStreamWrapper(this, path);
   }

   /**
    * Free the resources obtained by the instance.
    */
   public void dispose() {
      DataChangeListenerHolder holder = null;

      for(Iterator iter = listeners.values().iterator(); iter.hasNext(); ) {
         holder = (DataChangeListenerHolder) iter.next();
         holder.removeAllListeners();
      }

      // Setting stopped and interrupting the thread wakes it from its 3-second sleep so it can
      // exit.
      stopped = true;

      if(listenerThread != null && listenerThread.isAlive()) {
         listenerThread.interrupt();
      }
   }

   /**
    * Add a change listener to a file or directory in DataSpace.
    *
    * @param dir the directory for the file.
    * @param file the file name to add listener to.
    * @param listener DataChangeListener.
    * @param priority the check interval of the source in cycles of
    * 3 seconds (1..6, 1 means checked in every cycle).
    */
   public void addChangeListener(String dir, String file,
                                 DataChangeListener listener, int priority) {
      addChangeListener(dir, file, listener, priority, getLastModified(dir, file));
   }

   /**
    * Add a change listener to a file or directory in DataSpace.
    *
    * @param dir the directory for the file.
    * @param file the file name to add listener to.
    * @param listener DataChangeListener.
    * @param priority the check interval of the source in cycles of
    * 3 seconds (1..6, 1 means checked in every cycle).
    * @param timestamp the modification time already known to the listener,
    * no event is fired for it.
    */
   public void addChangeListener(String dir, String file,
                                 DataChangeListener listener,
                                 int priority, long timestamp) {
      DataChangeListenerHolder holder;
      String path = getPath(dir, file);
      Object obj = listeners.get(path);

      // There is one holder per path. The priority and baseline time come from the first
      // registration only, and later calls with another priority do not change it.
      if(obj == null) {
         holder = new DataChangeListenerHolder(dir, file);
         // The baseline is the current time, so the state already present when the listener is
         // added fires no event.
         holder.setModificationTime(getLastModified(path));
         holder.setPriority(priority);
      }
      else {
         holder = (DataChangeListenerHolder) obj;
      }

      // The timestamp suppresses an event whose time equals the one the caller already knows.
      holder.addListener(listener, timestamp);

      synchronized(listeners) {
         listeners.put(path, holder);
      }

      if(listenerThread == null) {
         listenerThread = new GroupedThread() {
            public void run() {
               Vector temp = new Vector();

               while(!stopped) {
                  // The thread ends once no listeners are left, and listenerThread is reset to
                  // null so the next addChangeListener starts a new one.
                  if(listeners.size() <= 0) {
                     break;
                  }

                  // The holders are copied while the lock is held, so the database queries below
                  // run without holding the listeners lock.
                  synchronized(listeners) {
                     temp.removeAllElements();

                     for(Object temp2 : listeners.values()) {
                        temp.add(temp2);
                     }
                  }

                  Set paths = new HashSet();
                  DataChangeListenerHolder holder;
                  Map times;

                  for(Object temp2 : temp) {
                     holder = (DataChangeListenerHolder)temp2;

                     // count cycles 1..6 in 3-second steps, and a holder is checked only when
                     // count is a multiple of its priority. Priority 1 is checked every 3 s, 2
                     // every 6 s, 3 every 9 s, and 4, 5 or 6 once every 18 s. A priority above 6
                     // is never checked, and priority must be at least 1.
                     if((count % holder.getPriority()) == 0) {
                        paths.add(holder.getPath());
                     }
                  }

                  String[] tpaths = new String[paths.size()];
                  paths.toArray(tpaths);
                  // A single batched lookup covers all paths due this cycle. The result has an
                  // entry for every requested path, so the unboxing at the checkModification call
                  // never sees null.
                  times = getLastModified(tpaths);

                  for(Object temp2 : temp) {
                     holder = (DataChangeListenerHolder)temp2;

                     if((count % holder.getPriority()) == 0) {
                        holder.checkModification((Long)times.get(holder.getPath()));
                     }
                  }

                  try {
                     sleep(3000);
                  }
                  catch(Exception ex) {
                  }

                  // 6 wraps to 1, so count never becomes 0.
                  count = (count % 6) + 1;
               }

               listenerThread = null;
            }

            private int count;

            {
               setName("DBDataSpace");
               count = 1;
            }
         };

         listenerThread.start();
      }
   }

   /**
    * Remove a change listener from a file or directory in DataSpace.
    *
    * @param dir the directory for the file.
    * @param file the file name to remove listener from.
    * @param listener DataChangeListener, if null, all listeners of
    * the file are removed.
    */
   public void removeChangeListener(String dir, String file,
                                    DataChangeListener listener) {
      String path = getPath(dir, file);

      try {
         synchronized(listeners) {
            // A null listener drops every listener on the path. The holder is removed once it has
            // no listeners left, and a path with no holder is silently ignored.
            if(listener != null) {
               DataChangeListenerHolder holder =
                  (DataChangeListenerHolder) listeners.get(path);
               holder.removeListener(listener);

               if(!holder.getListeners().hasMoreElements()) {
                  listeners.remove(path);
               }
            }
            else {
               listeners.remove(path);
            }
         }
      }
      catch(Exception ex) {
      }
   }

   /**
    * Get the connection pool for the dataspace instance.
    */
   protected DBConnectionPool getPool() {
      return pool;
   }

   // Get the parent folder name.
   protected String getFolder(String path) {
      // getFolder returns null for the root, "/" for a top-level name, and everything before the
      // last '/' otherwise. For example, "a/b/c" gives "a/b".
      if(path.equals("/")) {
         return null;
      }

      int index = path.lastIndexOf("/");

      return index == -1 ? "/" : path.substring(0, index);
   }

   // Escape the LIKE wildcards of a path, for a pattern with ESCAPE '\'.
   private static String escapeLike(String path) {
      return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
   }

   /**
    * List the contents in a directory.
    *
    * @param dir the directory to list. "/" specifies the root
    *        directory as configured.
    * @return the file names in the directory.
    */
   public String[] list(String dir) {
      String path = getPath(dir, null);
      List result = new ArrayList();
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_LIST_DIR);
         stmt.setString(1, path);
         rs = stmt.executeQuery();

         while(rs.next()) {
            String temp = rs.getString(1);

            // Only the last path segment is returned. For example, "reports/a.xml" gives "a.xml".
            if(temp.indexOf("/") != -1) {
               temp = temp.substring(temp.lastIndexOf("/") + 1);
            }

            result.add(temp);
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      String[] names = new String[result.size()];
      result.toArray(names);

      return names;
   }

   /**
    * Whether the file object is a directory.
    */
   public boolean isDirectory(String file) {
      String path = getPath(null, file);

      if(path.equals("/")) {
         return true;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_IS_DIR);
         stmt.setString(1, path);
         rs = stmt.executeQuery();

         if(rs.next()) {
            return true;
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return false;
   }

   /**
    * Check if the file exists.
    *
    * @param dir the directory for the file.
    * @param file the file name to check, '/' will be the root
    * directory.
    */
   public boolean exists(String dir, String file) {
      String path = getPath(dir, file);

      if(path.equals("/")) {
         return true;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_EXISTS);
         stmt.setString(1, path);
         rs = stmt.executeQuery();

         if(rs.next()) {
            return true;
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return false;
   }

   /**
    * Delete the file or directory in data space.
    *
    * @param dir the directory for the file.
    * @param file the file name to delete, '/' is not allowed.
    * @return true if the file is deleted.
    */
   public boolean delete(String dir, String file) {
      String path = getPath(dir, file);

      if(path.equals("/")) {
         return false;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_DELETE);
         // This deletes the entry itself, its direct children (folder = path) and all deeper
         // descendants (folder LIKE path/%).
         stmt.setString(1, path);
         stmt.setString(2, path);
         stmt.setString(3, escapeLike(path) + "/%");
         stmt.executeUpdate();
         // Writes are committed or rolled back explicitly on the pooled connection.
         con.commit();

         return true;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);

         try {
            con.rollback();
         }
         catch(Exception e) {
         }
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return false;
   }

   /**
    * Rename a file or direcotory in data space.
    *
    * @param oldName the file's old name.
    * @param newName the file's new name.
    * @return true the file is renamed.
    */
   public boolean rename(String oldName, String newName) {
      String opath = getPath(null, oldName);
      String npath = getPath(null, newName);

      if(opath.equals("/") || npath.equals("/")) {
         return false;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_RENAME_CHK1);
         stmt.setString(1, opath);
         rs = stmt.executeQuery();

         // The source must exist and the target must not. These early returns happen before any
         // write, so no rollback is needed and finally still releases the connection.
         if(!rs.next()) {
            return false;
         }

         // 'T' in isFolder marks a folder row. Folders carry no data of their own, and their
         // modification time is derived from their children.
         boolean folder = "T".equals(rs.getString(1));

         rs.close();
         stmt.close();

         stmt = con.prepareStatement(SQL_RENAME_CHK2);
         stmt.setString(1, npath);
         rs = stmt.executeQuery();

         if(rs.next()) {
            return false;
         }

         stmt.close();

         String folderStr = getFolder(npath);
         stmt = con.prepareStatement(SQL_RENAME_UPD);
         stmt.setString(1, npath);
         stmt.setString(2, folderStr);
         stmt.setString(3, opath);
         stmt.executeUpdate();

         // Descendants are rewritten only for folders, and in the same transaction as the row
         // itself. Both the direct children (folder = opath) and deeper ones (folder LIKE opath/%)
         // are matched.
         if(folder) {
            stmt.close();

            // SQL SUBSTR is 1-based, so starting at length+1 keeps the text from the '/' after the
            // old prefix. With opath "a/b" and npath "x/y", index is 4 and child "a/b/c.xml"
            // becomes "x/y" + "/c.xml".
            int index = opath.length() + 1;
            stmt = con.prepareStatement(SQL_RENAME_UPD_FOLDER);

            stmt.setString(1, npath);
            stmt.setInt(2, index);
            stmt.setString(3, npath);
            stmt.setInt(4, index);
            stmt.setString(5, opath);
            stmt.setString(6, escapeLike(opath) + "/%");
            stmt.executeUpdate();
         }

         con.commit();

         return true;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);

         try {
            con.rollback();
         }
         catch(Exception e) {
         }
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return false;
   }

   /**
    * Make the directory in data space.
    *
    * @param dir the directory to make.
    */
   public boolean makeDirectory(String dir) {
      String path = getPath(null, dir);
      Connection con = null;
      PreparedStatement stmt = null;
      PreparedStatement stmt2 = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt2 = con.prepareStatement(SQL_MAKE_DIR_CHK);
         stmt2.setString(1, path);
         rs = stmt2.executeQuery();

         // An existing path counts as success only if it is a folder. Parent folders are not
         // created here.
         if(rs.next()) {
            return "T".equals(rs.getString(1));
         }

         stmt = con.prepareStatement(SQL_INSERT);
         String folder = getFolder(path);
         stmt.setString(1, path);

         // The root row "/" has no parent, so its folder column is set to NULL.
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
         ReportLog.print(exc, ReportLog.ERROR);

         try {
            con.rollback();
         }
         catch(Exception e) {
         }
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }

            if(stmt2 != null) {
               stmt2.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return false;
   }

   /**
    * Make the directory and any missing parent directories in data space.
    *
    * @param dir the directory path to make.
    */
   public boolean makeDirectories(String dir) {
      String path = getPath(null, dir);
      Connection con = null;
      PreparedStatement stmt = null;
      PreparedStatement stmt2 = null;
      boolean result = true;
      boolean commit = false;

      try {
         con = getConnection();

         // This walks upward from the deepest path, inserting missing folders until an existing
         // entry or the root is reached. For example, "a/b/c" with only "a" present inserts
         // "a/b/c" and "a/b" and then stops at "a".
         while(true) {
            if(stmt2 == null) {
               stmt2 = con.prepareStatement(SQL_MAKE_DIR_CHK);
            }

            stmt2.setString(1, path);

            ResultSet rs = stmt2.executeQuery();

            if(rs.next()) {
               result = "T".equals(rs.getString(1));
               rs.close();
               break;
            }

            rs.close();
            rs = null;

            if(stmt == null) {
               stmt = con.prepareStatement(SQL_INSERT);
            }

            String folder = getFolder(path);
            stmt.setString(1, path);

            if(folder == null) {
               stmt.setNull(2, Types.VARCHAR);
            }
            else {
               stmt.setString(2, folder);
            }

            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
            commit = true;

            path = getFolder(path);

            if(path == null) {
               break;
            }
         }

         if(commit) {
            // If the existing entry found is a file rather than a folder, the inserts made so far
            // are rolled back and false is returned.
            if(result) {
               con.commit();
            }
            else {
               con.rollback();
            }
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);

         try {
            if(commit) {
               con.rollback();
            }
         }
         catch(Exception e) {
         }

         result = false;
      }
      finally {
         try {
            if(stmt2 != null) {
               stmt2.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return result;
   }

   /**
    * Get the last time the file or directory is modified.
    *
    * @param file the file to check.
    */
   public long getLastModified(String dir, String file) {
      return getLastModified(getPath(dir, file));
   }

   private Map getLastModified(String[] paths) {
      if(paths == null) {
         return null;
      }

      Map ret = new HashMap();
      List list = new ArrayList();

      for(int i = 0; i < paths.length; i++) {
         if(paths[i].equals("/")) {
            ret.put(paths[i], new Long(0));
         }
         else {
            list.add(paths[i]);

            // Paths are queried in batches of 20 to keep the IN list bounded. For example, 45
            // paths give queries of 20, 20 and 5. The root is never queried and always maps to 0.
            if(list.size() == 20) {
               getLastModified0(list, ret);
               list.clear();
            }
         }
      }

      if(list.size() > 0) {
         getLastModified0(list, ret);
         list.clear();
      }

      // Paths not found in the table map to 0, so every requested path has an entry.
      for(int i = 0; i < paths.length; i++) {
         if(!ret.containsKey(paths[i])) {
            ret.put(paths[i], new Long(0));
         }
      }

      return ret;
   }

   private void getLastModified0(List list, Map ret) {
      if(list.size() == 0) {
         return;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String path = SQL_GETLASTMODIFIED3;

         for(int i = 0; i < list.size(); i++) {
            if(i == 0) {
               path += "?";
            }
            else {
               path += ",?";
            }
         }

         path += ")";
         con = getConnection();
         stmt = con.prepareStatement(path);

         for(int i = 0; i < list.size(); i++) {
            stmt.setString(i + 1, (String) list.get(i));
         }

         // The list is reused to collect the folder paths found by the IN query, which then need a
         // second, per-folder lookup.
         list.clear();
         rs = stmt.executeQuery();

         while(rs.next()) {
            long time = rs.getLong(1);
            boolean folder=  "T".equals(rs.getString(2));
            String rpath = rs.getString(3);

            // A file reports its own lastModified. A folder reports the SUM of its descendants'
            // times, so adding, removing or touching any file below it changes the value.
            if(!folder) {
               ret.put(rpath, new Long(time));
            }
            else {
               list.add(rpath);
            }
         }

         rs.close();
         rs = null;
         stmt.close();
         stmt = null;
         stmt = con.prepareStatement(SQL_GETLASTMODIFIED2);

         for(int i = 0; i < list.size(); i++) {
            String rpath = (String) list.get(i);
            stmt.setString(1, rpath);
            stmt.setString(2, escapeLike(rpath) + "/%");
            rs = stmt.executeQuery();

            if(rs.next()) {
               long time = rs.getLong(1);
               ret.put(rpath, new Long(time));
            }
            else {
               ret.put(rpath, new Long(0));
            }

            rs.close();
            rs = null;
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }
   }

   // Get the last time the file or directory is modified.
   private long getLastModified(String file) {
      if(file.equals("/")) {
         return 0;
      }

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         con = getConnection();
         stmt = con.prepareStatement(SQL_GETLASTMODIFIED1);
         stmt.setString(1, file);
         rs = stmt.executeQuery();

         // A missing row, an error, or a folder with no descendants all yield 0. A NULL SUM is
         // read as 0 by getLong.
         if(rs.next()) {
            boolean dir = "T".equals(rs.getString(2));

            if(!dir) {
               return rs.getLong(1);
            }

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            stmt = con.prepareStatement(SQL_GETLASTMODIFIED2);
            stmt.setString(1, file);
            stmt.setString(2, escapeLike(file) + "/%");
            rs = stmt.executeQuery();

            if(rs.next()) {
               return rs.getLong(1);
            }
         }
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         try {
            if(rs != null) {
               rs.close();
            }

            if(stmt != null) {
               stmt.close();
            }
         }
         catch(Exception e) {
         }

         pool.releaseConnection(con);
      }

      return 0;
   }

   /**
    * Call this method after an input stream has been consumed. It
    * should be called if getInputStream is called obtain the input
    * stream.
    *
    * @param input InputStream obtained from the data space. The
    * InputStream will be closed.
    */
   public void releaseInputStream(InputStream input) {
      if(input == null) {
         return;
      }

      InputStreamWrapper inputs = null;

      try {
         if(!(input instanceof InputStreamWrapper)) {
            input.close();

            return;
         }

         inputs = (InputStreamWrapper) input;
         inputs.close();
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         // The wrapper is disposed even when close throws.
         if(inputs != null) {
            inputs.dispose();
         }
      }
   }

   /**
    * Call this method after an output stream has been consumed. It
    * should be called after using the output stream.
    *
    * @param output OutputStream obtained from the data space. The
    * OutputStream will be closed.
    */
   public void releaseOutputStream(OutputStream output) {
      if(output == null) {
         return;
      }

      OutputStreamWrapper outputs = null;

      try {
         if(!(output instanceof OutputStreamWrapper)) {
            output.flush();
            output.close();

            return;
         }

         outputs = (OutputStreamWrapper) output;
         outputs.close();
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         if(outputs != null) {
            try {
               outputs.dispose();
            }
            catch(Exception ex) {
            }
         }
      }
   }

   /**
    * Get the path in the data space for a file.
    * @param dir the directory for the file. If null,
    * then only file is passed as the argument.
    * @param file the file name. If null, then only dir is passed
    * as the argument.
    *
    */
   public String getPath(String dir, String file) {
      // Both arguments are optional. A null dir yields just the file, and a null file yields just
      // the dir plus a separator. The result is "/" for the root and otherwise a root-relative
      // path with '/' separators. All table keys are built here.
      dir = dir != null ? dir + File.separator : "";
      file = file != null ? file : "";

      String path = dir + file;

      // sree.properties always maps to the same path
      if(path.endsWith("sree.properties")){
         // Any path ending in sree.properties maps to the same single key.
         return "sree.properties";
      }

      // the path format uses directory as unit. / itself is
      // the root directory. it does not map to a disk directory
      String rootDir = ReportEnv.getProperty("sree.home");
      // The root is the first of sree.home, uql.home, adm.home and user.home that is set.
      rootDir = rootDir == null ? ReportEnv.getProperty("uql.home") : rootDir;
      rootDir = rootDir == null ? ReportEnv.getProperty("adm.home") : rootDir;
      rootDir = rootDir == null ? System.getProperty("user.home") : rootDir;

      if(rootDir == null) {
         throw new RuntimeException("Can not locate root");
      }

      // this is a preliminary mapping of the random file space specifier to
      // an absolute path
      boolean userInput = path.startsWith(rootDir);

      try {
         File root = new File(rootDir);
         rootDir = root.getCanonicalPath();
      }
      catch(Exception ex) {
      }

      if(path.equals("/")) {
         path = rootDir;
      }
      else {
         // absolute paths and paths under the root are canonicalized,
         // other relative paths only get the platform separator
         File f = new File(path);

         if(f.isAbsolute() || userInput) {
            try {
               path = f.getCanonicalPath();
            }
            catch(Exception ex) {
            }
         }
         else {
            path = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
         }

         // The prefix test includes the separator, so a sibling such as "/opt/sree2" is not taken
         // to be inside "/opt/sree". Any path that is not already under the root is resolved
         // relative to it.
         if(!path.equals(rootDir) && !path.startsWith(rootDir + File.separator) &&
            // if rootDir ends with the separator (like / on Linux or c:\ on
            // Windows), a plain prefix check is enough
            !(rootDir.endsWith(File.separator) && path.startsWith(rootDir)))
         {
            path = rootDir + File.separator + path;

            // Perform a canonicalization of the path if possible.
            try {
               path = new File(path).getCanonicalPath();
            }
            catch(Exception e) {}
         }
      }

      // check the path
      if(path.equals(rootDir)) {
         return "/";
      }

      // Strip the root prefix plus one separator, or no extra character when the root already ends
      // with a separator, and switch to '/'. For example, root "/opt/sree" with dir "reports" and
      // file "a.xml" gives "/opt/sree/reports/a.xml", which becomes "reports/a.xml".
      path = path.substring(rootDir.length() +
                            (rootDir.endsWith(File.separator) ? 0 : 1)).
                               replace(File.separatorChar, '/');
      return path;
   }

   /**
    * Get the string representation of this dataspace object.
    */
   public String toString() {
      return "[DBDataSpace]";
   }

   /**
    * Holder of change listeners for a file. Each listener can also
    * have a timestamp so that it doesn't fire an event when the
    * modification time equals this time.
    */
   private class DataChangeListenerHolder {
      public DataChangeListenerHolder(String dir, String file) {
         this.dir = dir;
         this.file = file;
         this.listeners = new Vector();
         this.timestamps = new Vector();
         path = DBDataSpace.this.getPath(dir, file);
      }

      public void addListener(DataChangeListener listener) {
         // Long.MIN_VALUE never equals a real time, so every change is reported.
         addListener(listener, Long.MIN_VALUE);
      }

      public void addListener(DataChangeListener listener, long timestamp) {
         // Duplicate listeners, compared by equals, are ignored. listeners and timestamps are
         // parallel vectors and must stay index-aligned.
         if(!listeners.contains(listener)) {
            listeners.add(listener);
            timestamps.add(new Long(timestamp));
         }
      }

      public void removeListener(DataChangeListener listener) {
         int index = listeners.indexOf(listener);

         if(index >= 0) {
            listeners.remove(listener);
            // The timestamp is removed by the index found before the listener was removed, which
            // keeps the two vectors aligned.
            timestamps.remove(index);
         }
      }

      public Enumeration getListeners() {
         return listeners.elements();
      }

      public void removeAllListeners() {
         while(listeners.size() > 0) {
            removeListener((DataChangeListener) listeners.get(0));
         }
      }

      public String getDirectory() {
         return dir;
      }

      public String getFile() {
         return file;
      }

      public String getPath() {
         return path;
      }

      public void setModificationTime(long t) {
         modtime = t;
      }

      public long getModificationTime() {
         return modtime;
      }

      public void setPriority(int priority) {
         this.priority = priority;
      }

      public int getPriority() {
         return priority;
      }

      public void checkModification(long curmodtime) {
         // Events fire only when the time differs from the last one seen. Each listener is skipped
         // if the new time equals its own registered timestamp.
         if(modtime != curmodtime) {
            modtime = curmodtime;

            for(int i = 0; i < listeners.size(); i++) {
               ReportLog.print("File changed on disk: " + path +
                               ", firing update event.", ReportLog.TRACE);
               long timestamp = ((Long) timestamps.get(i)).longValue();

               if(modtime != timestamp) {
                  ((DataChangeListener) listeners.get(i)).dataChanged(
                     new DataChangeEvent(dir, file, modtime));
               }
            }
         }
      }

      private String dir;
      private String file;
      private String path;
      private Vector listeners;
      private Vector timestamps;
      private long modtime;
      private int priority = 6;
   }

   /**
    * Load sql statements from XML file.
    */
   private void getScriptFromNode(Element parent) {
      Element node = Tool.getChildNodeByTagName(parent, getType());
      Element sub = Tool.getChildNodeByTagName(node, NODE_SETUP);
      NodeList list = Tool.getChildNodesByTagName(sub, NODE_STATEMENT);

      int len = list.getLength();
      ArrayList stmt = new ArrayList();

      for(int i = 0; i < len; i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         stmt.add(i, Tool.getValue((Element) list.item(i), true, true));
      }

      sqlMap.put(NODE_SETUP, stmt);

      sub = Tool.getChildNodeByTagName(node, NODE_TEARDOWN);
      list = Tool.getChildNodesByTagName(sub, NODE_STATEMENT);

      len = list.getLength();
      stmt = new ArrayList();

      for(int i = 0; i < len; i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         stmt.add(i, Tool.getValue((Element) list.item(i), true, true));
      }

      sqlMap.put(NODE_TEARDOWN, stmt);

      // setUp and tearDown statements are read from the node for this data source type. The check
      // statements sit directly under the document root and are shared by all types.
      sub = Tool.getChildNodeByTagName(parent, NODE_CHECK);
      list = Tool.getChildNodesByTagName(sub, NODE_STATEMENT);

      len = list.getLength();
      stmt = new ArrayList();

      for(int i = 0; i < len; i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         stmt.add(i, Tool.getValue((Element) list.item(i), true, true));
      }

      sqlMap.put(NODE_CHECK, stmt);
   }

   /**
    * Set up the data space by executing the set up statements.
    */
   public void setUp() throws Exception {
      Connection con = pool.getConnection();

      if(con == null) {
         return;
      }

      ArrayList stmt = (ArrayList) sqlMap.get(NODE_SETUP);

      try {
         for(int i = 0; i < stmt.size(); i++) {
            executeUpdate(con, (String) stmt.get(i));
         }

         con.commit();
      }
      catch(Exception exc) {
         try {
            con.rollback();
         }
         catch(Exception e) {
         }

         throw exc;
      }
      finally {
         pool.releaseConnection(con);
      }
   }

   /**
    * Tear down the data space by executing the tear down statements.
    */
   public void tearDown() throws Exception {
      Connection con = pool.getConnection();

      if(con == null) {
         return;
      }

      ArrayList stmt = (ArrayList) sqlMap.get(NODE_TEARDOWN);

      try {
         for(int i = 0; i < stmt.size(); i++) {
            executeUpdate(con, (String) stmt.get(i));
         }

         con.commit();
      }
      catch(Exception exc) {
         try {
            con.rollback();
         }
         catch(Exception e) {
         }

         throw exc;
      }
      finally {
         pool.releaseConnection(con);
      }
   }

   /**
    * Verify if the DBDataSpace is available.
    *
    * @return true if the method succeeds. False if the method fails.
    */ 
   public boolean isAvailable() {
      Connection con = pool.getConnection();
      boolean ret = true;

      try {
         if(con == null) {
            return false;
         }

         ArrayList stmt = (ArrayList) sqlMap.get(NODE_CHECK);
         // Any pending transaction on the pooled connection is discarded before the check. Only
         // the first check statement is run.
         con.rollback();

         // run the check statement to verify the connection
         executeQuery(con, (String) stmt.get(0));
      }
      catch(Exception exc) {
         ret = false;
      }
      finally {
         pool.releaseConnection(con);
      }

      return ret;
   }

   /**
    * Execute the update sql statement in the connection provided.
    *
    * @param con the connection object to execute the sql statement.
    * @param statement the sql statement to execute.
    */
   protected void executeUpdate(Connection con, String statement)
             throws Exception {
      PreparedStatement stmt = con.prepareStatement(statement);
      stmt.executeUpdate();
      stmt.close();
   }

   /**
    * Get a connection from the connection pool.
    */
   protected Connection getConnection() throws Exception {
      Connection con = pool.getConnection();

      // In the schedule server process, a missing connection ends the JVM with status -1.
      // Elsewhere null is returned, and callers fail at prepareStatement, which their catch blocks
      // log.
      if(con == null && isScheduler) {
         System.exit(-1);
      }

      return con;
   }

   /**
    * Execute the query sql statement in the connection provided.
    *
    * @param con the connection object to execute the sql statement.
    * @param statement the sql statement to execute.
    */
   protected void executeQuery(Connection con, String statement)
             throws Exception {
      Statement stmt = con.createStatement();
      stmt.executeQuery(statement);
      stmt.close();
   }

   protected static String SQL_RENAME_UPD_FOLDER =
      "UPDATE dataspace_table SET path = ? || SUBSTR(path, ?), " +
      "folder = ? || SUBSTR(folder, ?) " +
      "WHERE folder = ? OR folder LIKE ? ESCAPE '\\' ";
   protected static final String SQL_RENAME_UPD = "UPDATE dataspace_table " +
                   "SET path= ?, folder= ? WHERE path= ? ";
   protected static final String SQL_RENAME_CHK1 = "SELECT isFolder FROM " +
                   "dataspace_table WHERE path = ? ";
   protected static final String SQL_RENAME_CHK2 = "SELECT path FROM " +
                   "dataspace_table WHERE path = ? ";
   protected DBConnectionPool pool = null; // connection pool

   // dataspace schema file
   private static String DB_SPACE_SCHEMA = "DataspaceSchema.xml";
   // dataspace setup node
   private static String NODE_SETUP = "setUp";
   // dataspace teardown node
   private static String NODE_TEARDOWN = "tearDown";
   // dataspace check node
   private static String NODE_CHECK = "check";
   // dataspace statement node
   private static String NODE_STATEMENT = "statement";
   // sql statement to list content under a directory
   private static final String SQL_LIST_DIR = "SELECT path FROM " +
                   "dataspace_table WHERE folder= ? ";
   // sql statement to check if directory
   private static final String SQL_IS_DIR = "SELECT path FROM " +
                   "dataspace_table WHERE path = ? AND isFolder = 'T'";
   // sql statement to check file exists
   private static final String SQL_EXISTS = "SELECT path FROM " +
                   "dataspace_table WHERE path= ? ";
   // sql statement to get last modified time
   private static final String SQL_GETLASTMODIFIED1 = "SELECT lastModified, " +
                   "isFolder FROM dataspace_table WHERE path= ? ";
   // sql statement to get direcotry last modified time
   private static final String SQL_GETLASTMODIFIED2 = "SELECT SUM(lastModified) " +
                   "FROM dataspace_table WHERE folder = ? " +
                   " OR folder LIKE ? ESCAPE '\\' ";
   // sql statement to delete file
   private static final String SQL_DELETE = "DELETE FROM dataspace_table " +
                   "WHERE path = ? OR folder = ? OR folder LIKE ? ESCAPE '\\' ";
   // insert folder node
   private static final String SQL_INSERT =
                   "INSERT INTO dataspace_table(path, folder, lastModified, " +
                   "isFolder) VALUES(?, ?, ?, 'T')";
   // sql statement to get last modified time
   private static final String SQL_GETLASTMODIFIED3 = "SELECT lastModified, " +
                   "isFolder, path FROM dataspace_table WHERE path in (";
   // sql statement before a folder is created
   private static final String SQL_MAKE_DIR_CHK = "SELECT isFolder from " +
                   "dataspace_table WHERE path= ? ";

   private HashMap sqlMap = new HashMap();
   private Hashtable listeners = new Hashtable();
   private Thread listenerThread = null;
   private boolean stopped = false;
   private String driver = null;
   private boolean isScheduler = false;
}
