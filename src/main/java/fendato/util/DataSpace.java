package fendato.util;

import fendato.report.ReportLog;
import fendato.util.dataspace.DBDataSpace;
import fendato.util.dataspace.FileSystemDataSpace;
import fendato.util.db.DBConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A data space holds the files of the product (repository, settings,
 * assets) in directories: in the file system under the home directory
 * (FileSystemDataSpace) or in a database table (a DBDataSpace). The data
 * space of the current key is chosen by the dataspace.class setting of
 * DBConfig: a DBDataSpace (dataspace.class names
 * fendato.util.dataspace.DBDataSpace) of the configured database, or by
 * default the file system.
 */
public abstract class DataSpace {
   /**
    * Get the data space of the current key.
    */
   public static synchronized DataSpace getDataSpace() {
      ReportKey key = KeyRing.getKey();
      DataSpace space = (DataSpace) spaces.get(key);

      if(space == null) {
         String cls = DBConfig.getDBConfig().get("dataspace.class", null);

         if(cls == null || cls.equals(FileSystemDataSpace.class.getName())) {
            space = getFSDataSpace();
         }
         else if(cls.equals(DBDataSpace.class.getName())) {
            space = getDBDataSpace();
         }
         else {
            try {
               space = (DataSpace) Class.forName(cls).getDeclaredConstructor()
                  .newInstance();
            }
            catch(Exception ex) {
               ReportLog.print("Data space class not created: " + cls, ReportLog.ERROR);
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }

         if(space == null) {
            space = getFSDataSpace();
         }

         spaces.put(key, space);
      }

      return space;
   }

   /**
    * Get the database data space of the current key, for the database set
    * in DBConfig (report.dataspace.database): the class
    * fendato.util.dataspace.&lt;database&gt;DataSpace.
    * @return the data space, or null if no database is configured or it
    * has no data space class.
    */
   public static synchronized DBDataSpace getDBDataSpace() {
      ReportKey key = KeyRing.getKey();
      DBDataSpace space = (DBDataSpace) dbspaces.get(key);

      if(space == null) {
         String type = DBConfig.getDBConfig().getDatabase();

         if(type == null || type.length() == 0) {
            return null;
         }

         try {
            space = (DBDataSpace) Class.forName(DBDataSpace.class.getPackage().getName() +
               "." + type + "DataSpace").getDeclaredConstructor().newInstance();
         }
         catch(Exception ex) {
            ReportLog.print("Data space not created for " + type, ReportLog.ERROR);
            ReportLog.print(ex, ReportLog.ERROR);
            return null;
         }

         dbspaces.put(key, space);
      }

      return space;
   }

   /**
    * Get the file system data space of the current key.
    */
   public static synchronized FileSystemDataSpace getFSDataSpace() {
      ReportKey key = KeyRing.getKey();
      FileSystemDataSpace space = (FileSystemDataSpace) fsspaces.get(key);

      if(space == null) {
         space = new FileSystemDataSpace();
         fsspaces.put(key, space);
      }

      return space;
   }

   /**
    * Dispose the data spaces, so that the next getDataSpace reads the
    * settings again.
    */
   public static synchronized void clear() {
      Hashtable[] maps = {spaces, dbspaces, fsspaces};
      Hashtable done = new Hashtable();

      for(int i = 0; i < maps.length; i++) {
         for(Enumeration e = maps[i].elements(); e.hasMoreElements();) {
            DataSpace space = (DataSpace) e.nextElement();

            if(done.put(space, space) == null) {
               space.dispose();
            }
         }

         maps[i].clear();
      }
   }

   /**
    * Get the length of a file.
    * @return the length in bytes, 0 if the file does not exist or can't be
    * read.
    */
   public long getFileLength(String dir, String file) {
      try {
         InputStream input = getInputStream(dir, file);

         if(input == null) {
            return 0;
         }

         try {
            return Tool.getInputstreamLength(input);
         }
         finally {
            releaseInputStream(input);
         }
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return 0;
      }
   }

   /**
    * Free the resources held by the data space.
    */
   public abstract void dispose();

   /**
    * Add a listener told when a file or directory changes.
    * @param priority the check interval in cycles of 3 seconds (1..6).
    */
   public abstract void addChangeListener(String dir, String file,
                                          DataChangeListener listener,
                                          int priority);

   /**
    * Add a listener told when a file or directory changes after the given
    * modification time.
    */
   public abstract void addChangeListener(String dir, String file,
                                          DataChangeListener listener,
                                          int priority, long timestamp);

   /**
    * Remove a change listener.
    */
   public abstract void removeChangeListener(String dir, String file,
                                             DataChangeListener listener);

   /**
    * Get a stream to read a file; null if the file does not exist. The
    * stream is given back with releaseInputStream.
    */
   public abstract InputStream getInputStream(String dir, String file)
      throws IOException;

   /**
    * Get a stream to write a file. The stream is given back with
    * releaseOutputStream.
    */
   public abstract OutputStream getOutputStream(String dir, String file)
      throws IOException;

   /**
    * Close a stream got from getInputStream.
    */
   public abstract void releaseInputStream(InputStream input);

   /**
    * Close a stream got from getOutputStream, which stores the file.
    */
   public abstract void releaseOutputStream(OutputStream output);

   /**
    * List the names in a directory.
    */
   public abstract String[] list(String dir);

   /**
    * Check if a path is a directory.
    */
   public abstract boolean isDirectory(String path);

   /**
    * Create a directory whose parent exists.
    */
   public abstract boolean makeDirectory(String path);

   /**
    * Create a directory and its missing parents.
    */
   public abstract boolean makeDirectories(String path);

   /**
    * Check if a file exists.
    */
   public abstract boolean exists(String dir, String file);

   /**
    * Delete a file or a directory with its contents.
    */
   public abstract boolean delete(String dir, String file);

   /**
    * Rename a file or directory.
    */
   public abstract boolean rename(String oldpath, String newpath);

   /**
    * Get the last modification time of a file or directory.
    */
   public abstract long getLastModified(String dir, String file);

   /**
    * Get the path of a file in a directory.
    */
   public abstract String getPath(String dir, String file);

   private static final Hashtable spaces = new Hashtable();
   private static final Hashtable dbspaces = new Hashtable();
   private static final Hashtable fsspaces = new Hashtable();
}
