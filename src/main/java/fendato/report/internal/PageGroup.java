package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.report.StylePage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A run of consecutive pages of a report in a report cache. The pages of a group held too long
 * are swapped out to the group's file and read back when a page of the group is asked for again.
 * A group also carries an object of its cache (the last group of a report, the information
 * gathered while its pages were made).
 */
public class PageGroup {
   /**
    * Create a page group.
    * @param file the file the pages are swapped out to.
    * @param start the index of the first page of the group in the report.
    */
   public PageGroup(File file, int start) {
      this.file = file;
      this.start = start;
   }

   /**
    * Get the index of the first page of the group in the report.
    */
   public int getStart() {
      return start;
   }

   /**
    * Add a page at the end of the group.
    */
   public synchronized void addPage(StylePage page) {
      restore(false);
      pages.add(page);
      count++;
   }

   /**
    * Get the number of pages of the group.
    */
   public int getPageCount() {
      return count;
   }

   /**
    * Get a page of the group, read back from its file if it was swapped out.
    * @param idx the index of the page in the group.
    */
   public synchronized StylePage getPage(int idx) {
      restore(false);
      return idx >= 0 && idx < pages.size() ? (StylePage) pages.get(idx) : null;
   }

   /**
    * Check if the pages are swapped out.
    */
   public boolean isSwapped() {
      return swapped;
   }

   /**
    * Write the pages to the group's file and drop them from memory. A group whose pages can't be
    * written stays in memory.
    * @return true if the pages were swapped out.
    */
   public synchronized boolean swap() {
      if(swapped) {
         return true;
      }

      try(ObjectOutputStream out = new ObjectOutputStream(
             new BufferedOutputStream(new FileOutputStream(file))))
      {
         out.writeObject(pages);
         out.writeObject(userObj);
      }
      catch(Exception ex) {
         ReportLog.print("Pages kept in memory, not swapped: " + ex, ReportLog.ERROR);
         file.delete();
         return false;
      }

      pages = null;
      userObj = null;
      swapped = true;
      return true;
   }

   /**
    * Read the pages back from the group's file if they were swapped out.
    * @param remove true to delete the file once read.
    */
   public synchronized void restore(boolean remove) {
      if(!swapped) {
         return;
      }

      try(ObjectInputStream in = new ObjectInputStream(
             new BufferedInputStream(new FileInputStream(file))))
      {
         pages = (Vector) in.readObject();
         userObj = in.readObject();
         swapped = false;
      }
      catch(Exception ex) {
         throw new RuntimeException("Pages lost from " + file + ": " + ex, ex);
      }

      if(remove) {
         file.delete();
      }
   }

   /**
    * Get the object of the cache the group carries, or null.
    */
   public synchronized Object getUserObject() {
      restore(false);
      return userObj;
   }

   /**
    * Set the object of the cache the group carries (swapped out with the pages).
    */
   public synchronized void setUserObject(Object obj) {
      restore(false);
      this.userObj = obj;
   }

   /**
    * Drop the pages and delete the group's file.
    */
   public synchronized void dispose() {
      pages = new Vector();
      userObj = null;
      swapped = false;
      file.delete();
   }

   private File file;
   private int start;
   private int count = 0;
   private boolean swapped = false;
   private Vector pages = new Vector();
   private Object userObj;
}
