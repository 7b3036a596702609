/*
 * Stores byte arrays under string keys in a BTreeFile on disk, with its settings read from
 * ReportEnv and falling back to the defaults shown. Every operation puts its btree call between
 * lock() and unlock(). When lockfile is set, these take a file lock through Tool on the canonical
 * path, and unlock also closes the btree. The public operations log errors and return false, or -1
 * for size, while get and put pass exceptions to the caller.
 */
package fendato.util;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.BTreeFile.Key;
import fendato.util.BTreeFile.Value;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This class stores name and data pairs using a btree.
 *
 */
public class FileIndexedStorage extends AbstractIndexedStorage {
   /**
    * Constructor.
    */
   public FileIndexedStorage(Properties info) throws Exception {
      // Sharing is on only when file.shared is exactly "true". A missing storage.path gives new
      // File(null), which throws NullPointerException.
      this(new File(info.getProperty("storage.path")), 
         info.getProperty("file.shared") != null && 
         "true".equals(info.getProperty("file.shared")));
   }

   /**
    * Constructor.
    * @param file file used by this storage.
    * @param lockfile true to allow multiple jvms access this storage.
    */
   public FileIndexedStorage(File file, boolean lockfile) throws Exception {
      this.lockfile = lockfile;
      // Each btree setting uses ReportEnv's value if present, else the default shown, e.g. a page
      // size of 4096.
      String max = ReportEnv.getProperty("btree.descriptor.max", "4");
      prop.put("btree.descriptor.max", max);
      String ksize = ReportEnv.getProperty("btree.key.size.max", "256");
      prop.put("btree.key.size.max", ksize);
      String size = ReportEnv.getProperty("btree.page.size", "4096");
      prop.put("btree.page.size", size);
      String csize = ReportEnv.getProperty("btree.dirty.size.max", "4096");
      prop.put("btree.dirty.size.max", csize);
      this.file = file;
      initBTree();
   }

   /**
    * Opens and closes the file once as a check. Any failure is only logged, so construction still
    * succeeds; btree stays null only if the BTreeFile constructor itself throws.
    */
   private final synchronized void initBTree() {
      try {
         lock();
         btree = new BTreeFile(file, prop);

         if(!btree.open()) {
            throw new IOException("Can not open file: " + file);
         }

         btree.close();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         unlock();
      }
   }

   public final synchronized boolean clear() {
      try {
         lock();
         return btree.drop();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return false;
      }
      finally {
         unlock();
      }
   }

   public final synchronized boolean close() {
      try {
         lock();
         return btree.close();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return false;
      }
      finally {
         unlock();
      }
   }

   public final synchronized boolean contains(String key) {
      try {
         lock();
         return btree.containsRecord(new Key(key));
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return false;
      }
      finally {
         unlock();
      }
   }

   /**
    * Not synchronized, unlike the public operations. Returns null when the key has no record, and
    * exceptions reach the caller.
    */
   protected byte[] get(String key) throws Exception {
      try {
         lock();
         Value value = btree.getRecord(new Key(key));
         return value == null ? null : value.getData();
      }
      finally {
         unlock();
      }
   }

   /**
    * Not synchronized, and exceptions propagate instead of being logged.
    */
   protected void put(String key, byte[] data) throws Exception {
      try {
         lock();
         btree.addRecord(new Key(key), new Value(data));
      }
      finally {
         unlock();
      }
   }

   public final synchronized boolean remove(String key) {
      try {
         lock();
         return btree.removeRecord(new Key(key));
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return false;
      }
      finally {
         unlock();
      }
   }

   public final synchronized boolean rename(String key, String dest,
      boolean clear)
   {
      try {
         lock();
         return btree.renameRecord(new Key(key), new Key(dest), clear);
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return false;
      }
      finally {
         unlock();
      }
   }

   /**
    * -1 marks a failure, which keeps it apart from the 0 of an empty storage.
    */
   public final synchronized long size() {
      try {
         lock();
         return btree.getRecordCount();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         unlock();
      }

      return -1;
   }

   /**
    * Get the time when this file is last modified.
    * @return Last modified time in ms.
    */
   public long lastModified() {
      // Gives 0 for a null file; File.lastModified also gives 0 when the file does not exist.
      if(file == null) {
         return 0;
      }

      return file.lastModified();
   }

   private void lock() {
      if(lockfile) {
         try {
            // Passes a 60 000 ms value to Tool.lock. A failure here is only logged, and the
            // caller's operation still runs.
            Tool.lock(file.getCanonicalPath(), 60 * 1000L);
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }
   }

   private void unlock() {
      if(lockfile) {
         try {
            // In shared mode the btree is closed at the end of every operation, before the file
            // lock is released.
            btree.close();
            Tool.unlock(file.getCanonicalPath());
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }
   }

   private BTreeFile btree;
   private File file;
   private boolean lockfile = false;
   private Properties prop = new Properties();
}
