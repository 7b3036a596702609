package fendato.report.internal;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An enumeration of report pages that can be read by index and read again:
 * the pages are taken from another enumeration as they are asked for and
 * kept.
 */
public class PagedEnumeration implements IndexedEnumeration {
   /**
    * Create an indexed enumeration over the pages of an enumeration.
    * @param pages the pages.
    * @param gen true if the pages are generated for this enumeration only,
    * so that they are released on dispose.
    */
   public PagedEnumeration(Enumeration pages, boolean gen) {
      this.pages = pages;
      this.gen = gen;
   }

   /**
    * Check if there are more pages.
    */
   @Override
   public synchronized boolean hasMoreElements() {
      return idx < items.size() || pages != null && pages.hasMoreElements();
   }

   /**
    * Get the next page.
    */
   @Override
   public synchronized Object nextElement() {
      Object page = get(idx);

      if(page == null && idx >= items.size()) {
         throw new NoSuchElementException();
      }

      idx++;
      return page;
   }

   /**
    * Get a page by index, null if there are fewer pages.
    */
   @Override
   public synchronized Object get(int i) {
      while(i >= items.size() && pages != null && pages.hasMoreElements()) {
         items.addElement(pages.nextElement());
      }

      return i >= 0 && i < items.size() ? items.elementAt(i) : null;
   }

   /**
    * Get the number of pages read so far.
    */
   @Override
   public synchronized int size() {
      return items.size();
   }

   /**
    * Start again from the first page.
    */
   @Override
   public synchronized void reset() {
      idx = 0;
   }

   /**
    * Release the pages.
    */
   @Override
   public synchronized void dispose() {
      if(gen) {
         items.removeAllElements();
      }

      pages = null;
      idx = 0;
   }

   private Enumeration pages;
   private boolean gen;
   private Vector items = new Vector();
   private int idx = 0;
}
