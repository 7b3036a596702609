/*
 * Keeps a group of table columns in memory and lets the swap machinery write their serializable
 * data to memory-mapped files and read it back on demand. swap() clears valid and writes
 * fixed-size columns into one shared "_s.tdat" file and variable-size columns into a "_d.tdat"
 * file plus numbered overflow files; access() or validate() later reads them back in the same
 * column order. hasSwapReturn() and getSwapPerformance() let the swapper choose which fragments to
 * swap out. Every file created is recorded in files so that dispose() can delete it. Fragments may
 * be swapped only after complete() has been called.
 */
package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class contains all the data of a XSwappableTable, that can be
 * swapped in and out to save memory.
 *
 */
public final class XTableFragment extends XSwappable {
   /**
    * Create a table fragment.
    */
   public XTableFragment(XSwappableTable table, XTableColumn[] columns) {
      // The length of -1 means no size estimate for the dynamic files exists yet; dynamicLength()
      // then derives one from the columns.
      this.table = table;
      this.columns = columns;
      this.length = -1;
      // Starts from the shared static timestamp cur rather than reading the clock, so lastAccess()
      // returns cur until access() runs.
      this.accessed = cur;
      this.valid = true;
      this.ready = true;
   }

   /**
    * Access it.
    */
   final void access() {
      // The timestamp is written outside the lock, so recording an access never waits for a swap
      // in progress.
      accessed = cur;

      // A fragment that was swapped out is reloaded on first access. Like validate(), this path
      // is synchronized.
      synchronized(this) {
         if(!valid) {
            valid = true;

            ReportLog.debug("Validate swapped data: " + this, "swap_data");
            validateStaticXColumns();
            validateDynamicXColumns();
         }
      }
   }

   /**
    * Returns the last access time of the object in milliseconds.
    */
   @Override
   public long lastAccess() {
      return accessed;
   }

   /**
    * Check if the object is ready to be swapped.
    */
   @Override
   public synchronized boolean hasSwapReturn() {
      // True only when the fragment is ready, not disposed, swappable, completed and still valid,
      // so a fragment that is already swapped out is never chosen again.
      return !ready || disposed ? false : (isSwappable() && completed ? valid : false);
   }

   /**
    * Get the swap operation performance. Small number means the operation
    * is more expensive.
    */
   @Override
   public synchronized int getSwapPerformance() {
      // Returns 3 when disposed; when ready and completed, 9 if the static file already exists, 3
      // if any serializable column is an XObjectColumn, otherwise 6; in all other cases 9.
      if(disposed) {
         return 3;
      }

      if(ready && completed) {
         if(getFile(prefix + "_s.tdat").exists()) {
            return 9;
         }

         for(int i = 0; i < columns.length; i++) {
            if(columns[i].isSerializable() && (columns[i] instanceof XObjectColumn)) {
               return 3;
            }
         }

         return 6;
      }

      // not ready or not completed, fast
      return 9;
   }

   /**
    * Complete this table fragment.
    */
   public void complete() {
      if(disposed) {
         return;
      }

      // Set before the columns complete, so hasSwapReturn() can already pass for this fragment
      // while the loop is still running.
      completed = true;

      for(int i = 0; i < columns.length; i++) {
         columns[i].complete();
      }
   }

   /**
    * Check if this table fragment is completed.
    */
   @Override
   public boolean isCompleted() {
	   return completed;
   }

   @Override
   public synchronized boolean isSwappable() {
      // A fragment that is not ready counts as swappable; otherwise at least one column must be
      // serializable.
      if(disposed) {
         return false;
      }
      else if(!ready) {
         return true;
      }

      for(int i = 0; i < columns.length; i++) {
         if(columns[i].isSerializable()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Validate it.
    */
   public synchronized void validate() {
      if(!valid) {
         valid = true;

         ReportLog.debug("Validate swapped data: " + this, "swap_data");
         validateStaticXColumns();
         validateDynamicXColumns();
      }
   }

   /**
    * Validate the static sized XTableColumn.
    */
   private void validateStaticXColumns() {
      // Each fixed-size column reads its data from the one shared buffer in array order, which
      // must match the order used by swapStaticXColumns().
      File file = getFile(prefix + "_s.tdat");

      if(!file.exists()) {
         return;
      }

      RandomAccessFile rfile = null;
      FileChannel chnl = null;
      MappedByteBuffer bbuf = null;

      try {
         rfile = new RandomAccessFile(file, "r");
         chnl = rfile.getChannel();
         bbuf = chnl.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

         for(int i = 0; i < columns.length; i++) {
            if(disposed) {
               return;
            }

            if(columns[i].isSerializable() && columns[i].length() != -1) {
               columns[i].validate(bbuf);
            }
         }
      }
      catch(Exception e) {
         // Read errors are only logged; valid has already been set to true, so the fragment is not
         // reloaded again.
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         try {
            if(chnl != null) {
               chnl.close();
               chnl = null;
            }

            if(rfile != null) {
               rfile.close();
               rfile = null;
            }
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Validate the dynamic sized XTableColumn.
    */
   private void validateDynamicXColumns() {
      File file = getFile(prefix + "_d.tdat");

      if(!file.exists()) {
         return;
      }

      // Counts overflow files, so they are read as prefix_0_d.tdat, prefix_1_d.tdat and so on, in
      // the same sequence that swapDynamicXColumns() wrote them across all columns.
      int ii = 0;
      RandomAccessFile rfile = null;
      FileChannel chnl = null;
      MappedByteBuffer bbuf = null;

      try {
         rfile = new RandomAccessFile(file, "r");
         chnl = rfile.getChannel();
         bbuf = chnl.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

         for(int i = 0; i < columns.length; i++) {
            if(disposed) {
               return;
            }

            if(columns[i].isSerializable() && columns[i].length() == -1) {
               // A column returns -1 once its data is fully read; any other value means it
               // continues in the next overflow file, which replaces the current mapping.
               for(int count = columns[i].validate(bbuf); count != -1;
                  count = columns[i].validate(bbuf))
               {
                  chnl.close(); chnl = null;
                  rfile.close(); rfile = null;

                  file = getFile(prefix + '_' + (ii++) + "_d.tdat");
                  rfile = new RandomAccessFile(file, "r");
                  chnl = rfile.getChannel();
                  bbuf = chnl.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
               }
            }
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         try {
            if(chnl != null) {
               chnl.close();
               chnl = null;
            }

            if(rfile != null) {
               rfile.close();
               rfile = null;
            }
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Check if the swap data is valid.
    */
   public boolean isValid() {
      return valid;
   }

   /**
    * This method swaps out the XTableColumn this class contains.
    */
   @Override
   public synchronized boolean swap() {
      if(!hasSwapReturn()) {
         return false;
      }

      // Cleared before writing, so that a later access() or validate() reloads the data even if
      // writing fails partway.
      valid = false;
      swapStaticXColumns();
      swapDynamicXColumns();

      return true;
   }

   /**
    * Swap out all the swappable columns, then swap out this fragment.
    */
   @Override
   public synchronized boolean swapAll() {
      if(disposed) {
         return false;
      }

      for(int i = 0; i < columns.length; i++) {
         if(disposed) {
            return false;
         }

         if(columns[i] instanceof XSwappable) {
            ((XSwappable) columns[i]).swapAll();
         }
      }

      // The result of swap() is ignored; swapAll() returns true whenever it was not disposed.
      swap();

      return true;
   }

   /**
    * Swap out the static sized XTableColumns.
    */
   private void swapStaticXColumns() {
      long length = staticLength();

      // Zero means no serializable fixed-size column exists, so no file is created.
      if(length == 0) {
         return;
      }

      File file = getFile(prefix + "_s.tdat");
      RandomAccessFile rfile = null;
      MappedByteBuffer bbuf = null;
      FileChannel chnl = null;

      try {
         // If the file exists from an earlier swap, bbuf stays null and the columns only drop
         // their in-memory data, since the file already holds it.
         if(!file.exists()) {
            // Recorded before opening so that dispose() deletes the file even if mapping fails.
            files.add(file);
            rfile = new RandomAccessFile(file, "rw");
            chnl = rfile.getChannel();
            bbuf = chnl.map(FileChannel.MapMode.READ_WRITE, 0, length);
         }

         for(int i = 0; i < columns.length; i++) {
            if(disposed) {
               return;
            }

            if(columns[i].isSerializable() && columns[i].length() != -1) {
               columns[i].invalidate(bbuf);
            }
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         try {
            if(chnl != null) {
               chnl.close();
               chnl = null;
            }

            if(rfile != null) {
               rfile.close();
               rfile = null;
            }
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Swap out the dynamic sized XTableColumns.
    */
   private void swapDynamicXColumns() {
      long length = dynamicLength();

      // Zero also occurs when any dynamic column has nothing available; see dynamicLength().
      if(length == 0) {
         return;
      }

      File file = getFile(prefix + "_d.tdat");

      // data already written out, only invalidate the dynamic columns
      if(file.exists()) {
         for(int i = 0; i < columns.length; i++) {
            if(disposed) {
               return;
            }

            if(columns[i].isSerializable() && columns[i].length() == -1) {
               columns[i].invalidate(null);
            }
         }

         return;
      }

      int ii = 0;
      RandomAccessFile rfile = null;
      FileChannel chnl = null;
      MappedByteBuffer bbuf = null;

      try {
         files.add(file);
         rfile = new RandomAccessFile(file, "rw");
         chnl = rfile.getChannel();
         bbuf = chnl.map(FileChannel.MapMode.READ_WRITE, 0, length);

         for(int i = 0; i < columns.length; i++) {
            if(columns[i].isSerializable() && columns[i].length() == -1) {
               // invalidate returns -1 once the column's data fits; any other count means the
               // buffer is full, so the next overflow file is opened.
               for(int count = -1; (count = columns[i].invalidate(bbuf)) != -1;) {
                  chnl.close(); chnl = null;
                  rfile.close(); rfile = null;

                  // estimate the size needed for the remaining data
                  if(this.length == -1) {
                     // Only the first overflow sets the estimate, extrapolating from the count
                     // written so far with 20% headroom. For example, a 131072-byte file,
                     // available() of 3000 and a count of 1000 give 131072 × 2000 × 1.2 / 1000 =
                     // 314572.
                     long flen = file.length();

                     if(flen > 0) {
                        this.length = (long) (flen *
                                    (columns[i].available() - count) * 1.2 / count);
                     }
                  }

                  file = getFile(prefix + '_' + (ii++) + "_d.tdat");
                  files.add(file);
                  rfile = new RandomAccessFile(file, "rw");
                  chnl = rfile.getChannel();
                  // The overflow file is mapped with the local length computed at the start of
                  // this call; the estimate is stored only in the field that dynamicLength()
                  // reads.
                  bbuf = chnl.map(FileChannel.MapMode.READ_WRITE, 0, length);
               }
            }
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         try {
            if(chnl != null) {
               chnl.close();
               chnl = null;
            }

            if(rfile != null) {
               rfile.close();
               rfile = null;
            }
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Calculate the necessary size of the static sized XTableColumns.
    */
   private long staticLength() {
      // The sum of the sizes of all serializable fixed-size columns; columns reporting -1 are
      // dynamic and are left out.
      long rc = 0;

      for(int i = 0; i < columns.length; i++) {
         if(columns[i].isSerializable()) {
            long len = columns[i].length();

            if(len != -1) {
               rc += len;
            }
         }
      }

      return rc;
   }

   /**
    * Calculate the necessary size of the dynamic sized XTableColumns.
    */
   private long dynamicLength() {
      long rc = 0;

      if(length != -1) {
         // A stored estimate is used, but never below MIN_SIZE.
         return Math.max(length, MIN_SIZE);
      }

      for(int i = 0; i < columns.length; i++) {
         if(columns[i].isSerializable() && columns[i].length() == -1) {
            // A single empty dynamic column makes the whole result 0, so no dynamic data is
            // written even if other columns have data.
            if(columns[i].available() == 0) {
               return 0;
            }
            else {
               // Assumes 64 bytes per available entry with a floor of 2 × MIN_SIZE, so 1000
               // entries give 64000 and the result is 262144, while 10000 entries give 640000.
               rc += columns[i].available() * 64;
            }
         }
      }

      return Math.max(2 * MIN_SIZE, rc);
   }

   /**
    * Dispose the table fragment.
    */
   @Override
   public synchronized void dispose() {
      if(disposed) {
         return;
      }

      // Set first, so that the loops in the other methods stop at their next disposed check.
      disposed = true;

      if(columns != null) {
         for(int i = 0; i < columns.length; i++) {
            columns[i].dispose();
         }

         // Cleared after each column is disposed, so the columns are disposed only once.
         columns = null;
      }

      if(files != null) {
         for(int i = 0; i < files.size; i++) {
            File file = (File) files.get(i);

            if(file.exists()) {
               // Deletes every static, dynamic and overflow file that the swap methods recorded.
               file.delete();
            }
         }

         files.clear();
         files = null;
      }
   }

   /**
    * Mark lock activity on the table.
    */
   @Override
   public void lock(int flag) {
      // Lock activity is passed on to the owning table when one is set.
      if(table != null) {
         table.lock(flag);
      }
   }

   /**
    * Shared by all fragments and read once when the class loads; the constructor and access() copy
    * it into accessed.
    */
   protected static long cur = System.currentTimeMillis();
   // 1/8 mb
   private static long MIN_SIZE = 1024L * 128;
   protected XTableColumn[] columns;
   protected long accessed;
   private boolean valid;
   private XSwappableTable table;
   /**
    * Every file this fragment created, kept so that dispose() can delete them.
    */
   private XObjectList files = new XObjectList();
   private boolean completed, disposed, ready;
   /**
    * The estimated size for dynamic files, or -1 when no estimate exists yet.
    */
   private long length;
}
