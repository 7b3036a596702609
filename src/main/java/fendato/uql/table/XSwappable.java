package fendato.uql.table;

import fendato.util.Tool;

import java.io.File;

/**
 * Data that can be written to files in the cache directory and dropped from
 * memory, then read back when it is used again.
 */
public abstract class XSwappable {
   /**
    * Create a swappable object; its files are named after a prefix of its
    * own, in the cache directory of the time it is created.
    */
   protected XSwappable() {
      dir = Tool.getCacheDirectory();

      synchronized(XSwappable.class) {
         prefix = "xswap" + System.currentTimeMillis() + "_" + (counter++);
      }
   }

   /**
    * Returns the last access time of the object in milliseconds.
    */
   public abstract long lastAccess();

   /**
    * Check if the object is ready to be swapped.
    */
   public abstract boolean hasSwapReturn();

   /**
    * Get the swap operation performance. Small number means the operation
    * is more expensive.
    */
   public abstract int getSwapPerformance();

   /**
    * Check if the object is completed.
    */
   public abstract boolean isCompleted();

   /**
    * Check if the object holds data that can be swapped.
    */
   public abstract boolean isSwappable();

   /**
    * Swap the data out of memory.
    * @return true if swapped.
    */
   public abstract boolean swap();

   /**
    * Swap out the data of this object and of its parts.
    */
   public abstract boolean swapAll();

   /**
    * Release the data and delete the swap files.
    */
   public abstract void dispose();

   /**
    * Mark lock activity on the owner of the data.
    */
   public abstract void lock(int flag);

   /**
    * Get a file in the cache directory.
    */
   protected File getFile(String name) {
      return new File(dir, name);
   }

   /**
    * The start of the names of the swap files of this object.
    */
   protected String prefix;
   private String dir;
   private static long counter = 0;
}
