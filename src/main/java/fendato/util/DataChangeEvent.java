package fendato.util;

import java.io.Serializable;

/**
 * Tells that a file (or data entry) in a directory changed.
 */
public class DataChangeEvent implements Serializable {
   /**
    * Create an event.
    * @param dir the directory of the file.
    * @param file the file name.
    * @param time the time of the change.
    */
   public DataChangeEvent(String dir, String file, long time) {
      this.dir = dir;
      this.file = file;
      this.time = time;
   }

   /**
    * Get the name of the changed file.
    */
   public String getFile() {
      return file;
   }

   /**
    * Get the time of the change.
    */
   public long getEventTime() {
      return time;
   }

   /**
    * Get a description of the change.
    */
   public String toString() {
      return "DataChangeEvent[" + (dir == null ? "" : dir + "/") + file + ", " +
         new java.util.Date(time) + "]";
   }

   private String dir;
   private String file;
   private long time;
}
