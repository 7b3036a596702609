package fendato.sree.internal;

import fendato.report.ReportLog;
import fendato.report.internal.IndexedEnumeration;
import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;

import java.rmi.RemoteException;

/**
 * Retrieve print or page information from the specified RepletRepository
 */
public class RepletPages implements IndexedEnumeration {
   /**
    * Create <tt>IndexedEnumeration</tt> from the specified
    * repleteListenerId and the RepletRepository
    * @param id the repleteListenerId
    * @param repository the RepletRepository
    */
   public RepletPages(Object id, RepletRepository repository)
      throws java.rmi.RemoteException
   {
      this.id = id;
      this.repository = repository;
      this.printPages = null;
      this.total = repository.getPageCount(id);
   }

   /**
    * Create <tt>IndexedEnumeration</tt> with the specified
    * repleteListenerId, RepletRepository and waitForFull
    * @param id the repleteListenerId
    * @param repository the RepletRepository
    * @param waitForFull wait for full view
    */
   public RepletPages(Object id, RepletRepository repository, boolean waitForFull)
      throws java.rmi.RemoteException
   {
      this.id = id;
      this.waitForFull = waitForFull;
      this.repository = repository;
      this.printPages = null;
      this.total = repository.getPageCount(id);
   }

   /**
    * Create <tt>IndexedEnumeration</tt> with printPages array. The
    * enumeration will not wait for full view
    * @param id the repleteListenerId
    * @param repository the RepletRepository
    * @param printPages print pages array
    */
   public RepletPages(Object id, RepletRepository repository,
                      int[] printPages)
      throws java.rmi.RemoteException
   {
      this.id = id;
      this.repository = repository;
      this.printPages = printPages;
      this.total = repository.getPageCount(id);
      this.waitForFull = false;
   }

   /**
    * Create <tt>IndexedEnumeration</tt> with printPages array and
    * waitForFull
    * @param id the repleteListenerId
    * @param repository the RepletRepository
    * @param printPages print pages array
    * @param waitForFull wait for full view
    */
   public RepletPages(Object id, RepletRepository repository,
                      int[] printPages, boolean waitForFull)
      throws java.rmi.RemoteException
   {
      this.id = id;
      this.waitForFull = waitForFull;
      this.repository = repository;
      this.printPages = printPages;
      this.total = repository.getPageCount(id);
   }

   /**
    * Tests if this enumeration contains more elements.
    * @return  <code>true</code> if and only if this enumeration object
    *           contains at least one more element to provide;
    *          <code>false</code>otherwise.
    */
   public boolean hasMoreElements() {
      // Blocks, polling the repository, until the wanted page exists or the process status reaches
      // 8.
      boolean loop = true;
      int nPages = 0;

      // Once every listed print page is consumed there is nothing to wait for.
      if(printPages != null && idx >= printPages.length) {
         return false;
      }

      int sleepTime = 50;

      while(loop) {
         try {
            total = repository.getPageCount(id);
            // The page count may be negative; only its absolute value is compared with page
            // indexes.
            nPages = Math.abs(total);

            if(repository.getProcessStatus(id) == 8) {
               loop = false;
            }
            else if(waitForFull) {
               // A full view keeps waiting until status 8, whatever pages already exist.
               loop = true;
            }
            else if(printPages != null) {
               // printPages maps enumeration position to real page index, so the mapped page must
               // exist.
               loop = printPages[idx] >= nPages;
            }
            else {
               loop = idx >= nPages;
            }

            if(loop) {
               Thread.sleep(sleepTime);
               // Back-off doubles up to a cap: 50, 100, 200, 400, then 500 ms per retry.
               sleepTime = Math.min(500, sleepTime * 2);
            }
         }
         catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            loop = false;
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            loop = false;
         }
      }

      // give some debug information to indicate current printPages status
      ReportLog.print("Page " + idx + " available " + "with total of " + total +
         " page genareted", ReportLog.TRACE);

      // response to printPages changes
      if(printPages == null) {
         return idx < nPages;
      }
      else {
         return idx < printPages.length && printPages[idx] < nPages;
      }
   }

   /**
    * Returns the next element of this enumeration if this enumeration
    * object has at least one more element to provide
    * @return  the next element of this enumeration
    */
   public Object nextElement() {
      // Does not wait for the page; hasMoreElements must be called first.
      return get(idx++);
   }

   /**
    * Get the Printable at page <tt>pageIndex</tt>
    * @param pageIndex page index
    * @return the Printable, or null if it could not be retrieved
    */
   public Object get(int pageIndex) {
      try {
         if(printPages == null) {
            return repository.getPage(id, pageIndex);
         }
         else {
            // pageIndex is a position in printPages, not a page number.
            return repository.getPage(id, printPages[pageIndex]);
         }
      }
      catch(Throwable e) {
         SreeLog.print(e, SreeLog.ERROR);
         return null;
      }
   }

   /**
    * Returns the size of this enumeration object.
    * @return pages/printPages size
    */
   public int size() {
      // With printPages this is the list length; otherwise it is the absolute value of the last
      // count read from the repository (negative while pages are made), which may still grow.
      return printPages != null ? printPages.length : Math.abs(total);
   }

   /**
    * Dispose this enumeration
    */
   public void dispose() {
   }

   /**
    * Resets this enumeration (when this enumeration object supports
    * reset operation)
    */
   public void reset() {
      // Only the position is rewound; the page count is read again on the next hasMoreElements.
      idx = 0;
   }

   private int idx = 0;
   private int total = 0;
   private Object id;
   private RepletRepository repository;
   private int[] printPages;
   private boolean waitForFull = true;
}
