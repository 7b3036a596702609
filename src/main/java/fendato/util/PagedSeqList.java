package fendato.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * PagedSeqList is a list of serializable items that is written and read in
 * sequence. Items are kept in pages of a fixed size; each full page is written
 * to a file in the cache directory, so a long list holds one page in memory.
 * Items read back from a file pass through restore(). With a sort order set,
 * complete() sorts the items; after it, only append() adds items.
 */
public class PagedSeqList {
   /**
    * The number of items of a page unless another is given.
    */
   public static final int DEFAULT_THRESHOLD = 5000;

   /**
    * Create a list with pages of the default size.
    */
   public PagedSeqList() {
      this(DEFAULT_THRESHOLD);
   }

   /**
    * Create a list.
    * @param threshold the number of items of a page.
    */
   public PagedSeqList(int threshold) {
      this.threshold = Math.max(1, threshold);
   }

   /**
    * Set the order complete() sorts the items in.
    */
   public void setSorting(Comparator comp) {
      this.comp = comp;
   }

   /**
    * Add an item, to be sorted by complete().
    */
   public synchronized void add(Object obj) {
      append(obj);
   }

   /**
    * Add an item at the end, in order.
    */
   public synchronized void append(Object obj) {
      current.add(obj);
      size++;

      if(current.size() >= threshold) {
         pages.add(write(current));
         current = new ArrayList();
      }
   }

   /**
    * Finish adding items: sort them if a sort order is set.
    */
   public synchronized void complete() {
      if(comp == null || size == 0) {
         return;
      }

      List all = new ArrayList(size);

      for(Iterator it = iterator(); it.hasNext();) {
         all.add(it.next());
      }

      Collections.sort(all, comp);
      deletePages();
      current = new ArrayList();
      size = 0;

      for(int i = 0; i < all.size(); i++) {
         append(all.get(i));
      }
   }

   /**
    * Get the number of items.
    */
   public synchronized int size() {
      return size;
   }

   /**
    * Iterate the items in order.
    */
   public synchronized Iterator iterator() {
      final List files = new ArrayList(pages);
      final List last = current;

      return new Iterator() {
         public boolean hasNext() {
            return page != null && idx < page.size() || pidx < files.size() ||
               page != last && last.size() > 0;
         }

         public Object next() {
            while(page == null || idx >= page.size()) {
               if(pidx < files.size()) {
                  page = read((File) files.get(pidx++));
               }
               else if(page != last && last.size() > 0) {
                  page = last;
               }
               else {
                  throw new NoSuchElementException();
               }

               idx = 0;
            }

            return page.get(idx++);
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }

         private List page;
         private int idx;
         private int pidx;
      };
   }

   /**
    * Remove all items and their files.
    */
   public synchronized void dispose() {
      deletePages();
      current = new ArrayList();
      size = 0;
   }

   /**
    * Give an item read back from a file its links to objects that were not
    * written with it.
    */
   protected Object restore(Object obj) {
      return obj;
   }

   /**
    * Write a page to a file.
    */
   private File write(List page) {
      File file = Tool.getCacheTempFile("pagedlist", "dat");

      try {
         ObjectOutputStream out = new ObjectOutputStream(
            new BufferedOutputStream(new FileOutputStream(file)));

         try {
            out.writeObject(new ArrayList(page));
         }
         finally {
            out.close();
         }
      }
      catch(IOException ex) {
         throw new RuntimeException("Failed to write page: " + file, ex);
      }

      file.deleteOnExit();
      return file;
   }

   /**
    * Read a page from its file, restoring each item.
    */
   private List read(File file) {
      try {
         ObjectInputStream in = new ObjectInputStream(
            new BufferedInputStream(new FileInputStream(file)));

         try {
            List page = (List) in.readObject();

            for(int i = 0; i < page.size(); i++) {
               page.set(i, restore(page.get(i)));
            }

            return page;
         }
         finally {
            in.close();
         }
      }
      catch(Exception ex) {
         throw new RuntimeException("Failed to read page: " + file, ex);
      }
   }

   /**
    * Delete the files of the pages.
    */
   private void deletePages() {
      for(int i = 0; i < pages.size(); i++) {
         ((File) pages.get(i)).delete();
      }

      pages.clear();
   }

   private int threshold;
   private Comparator comp;
   private List pages = new ArrayList();
   private List current = new ArrayList();
   private int size = 0;
}
