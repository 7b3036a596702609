package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.util.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A cache of the pages of reports. A report given to the cache is laid out page by page in a
 * thread of its own; its pages are kept in page groups, of which only the most recently used
 * stay in memory (the others are swapped out to files of the cache directory). A page processor
 * of the report sees each page as it is made and the last page group when all are made.
 * Process listeners of a report are told when its pages are all made (event id 8) or the
 * layout failed (event id -1).
 */
public class ReportCache {
   /**
    * Status of a report whose pages are being made.
    */
   public static final int PROCESSING = 1;
   /**
    * Status of a report whose pages are all made.
    */
   public static final int DONE = 8;
   /**
    * Status of a report whose layout failed.
    */
   public static final int FAILED = -1;

   /**
    * Sees the pages of a report as the cache makes them.
    */
   public abstract static class PageProcessor {
      /**
       * Create a processor of the pages of a report.
       * @param id the id of the report in the cache.
       */
      public PageProcessor(Object id) {
      }

      /**
       * Process a page just made.
       * @param page the page.
       * @param pageIdx the index of the page in the report.
       */
      public abstract void process(StylePage page, int pageIdx);

      /**
       * All pages are made.
       * @param pgroup the last page group of the report.
       */
      public abstract void complete(PageGroup pgroup);
   }

   /**
    * Create a report cache.
    */
   public ReportCache() {
      super();
   }

   /**
    * Get the processor of the pages of a report, null for none.
    */
   protected PageProcessor getPageProcessor(Object id) {
      return null;
   }

   /**
    * Lay a report out into the cache in the background. A report already in the cache under the
    * id is replaced.
    * @param id the id of the report in the cache.
    * @param report the report.
    */
   public void process(final Object id, final ReportSheet report) {
      remove(id);

      final Entry entry = new Entry();
      PageProcessor proc = getPageProcessor(id);

      synchronized(lock) {
         entries.put(id, entry);

         if(proc != null) {
            procmap.put(id, proc);
         }
      }

      Thread thread = new Thread("Report cache " + id) {
         @Override
         public void run() {
            paginate(id, report, entry);
         }
      };

      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Make the pages of a report.
    */
   private void paginate(Object id, ReportSheet report, Entry entry) {
      PageProcessor proc = (PageProcessor) procmap.get(id);
      int status = DONE;
      PageGroup group = null;

      try {
         synchronized(report) {
            java.util.Enumeration pages = ReportGenerator.generate(report);

            for(int idx = 0; pages.hasMoreElements() && !entry.removed; idx++) {
               StylePage page = (StylePage) pages.nextElement();

               page.complete();

               if(proc != null) {
                  proc.process(page, idx);
               }

               if(group == null || group.getPageCount() >= getGroupSize()) {
                  publish(id, entry, group, false);
                  group = new PageGroup(new File(fileName(id, idx)), idx);
               }

               group.addPage(page);
               entry.made = idx + 1;
               publish(id, entry, group, false);
            }
         }

         if(proc != null && group != null) {
            proc.complete(group);
         }
      }
      catch(Throwable ex) {
         ReportLog.print(ex);
         status = FAILED;
      }

      publish(id, entry, group, true);

      synchronized(lock) {
         entry.status = status;
         if(procmap.get(id) == proc) {
            procmap.remove(id);
         }

         lock.notifyAll();
      }

      fireProcessEvent(entry, status);
   }

   /**
    * Add a page group to a report and make the pages made so far visible (while streaming, or
    * when all are made).
    */
   private void publish(Object id, Entry entry, PageGroup group, boolean done) {
      synchronized(lock) {
         if(entry.removed) {
            if(done && group != null && !entry.groups.contains(group)) {
               group.dispose();
            }
         }
         else if(group != null && !entry.groups.contains(group)) {
            String file = fileName(id, group.getStart());

            entry.groups.add(group);
            pgmap.put(file, group);
            touch(file);
         }

         if(page_streaming || done) {
            entry.count = entry.made;
         }

         lock.notifyAll();
      }
   }

   /**
    * Get the number of pages of a group: the pages published at once while streaming starts.
    */
   private int getGroupSize() {
      return Math.max(1, min_streaming);
   }

   /**
    * Get the status of a report: 0 if the cache doesn't hold it, else PROCESSING, DONE or FAILED.
    */
   public int getProcessStatus(Object id) {
      Entry entry = (Entry) entries.get(id);

      return entry == null ? 0 : entry.status;
   }

   /**
    * Get the number of pages of a report the cache holds so far, -1 if it doesn't hold the
    * report.
    */
   public int getPageCount(Object id) {
      Entry entry = (Entry) entries.get(id);

      return entry == null ? -1 : entry.count;
   }

   /**
    * Get a page of a report, null if the cache doesn't hold it (yet).
    */
   public StylePage getPage(Object id, int idx) {
      Entry entry = (Entry) entries.get(id);

      if(entry == null || idx < 0 || idx >= entry.count) {
         return null;
      }

      PageGroup group = null;

      synchronized(lock) {
         for(int i = entry.groups.size() - 1; i >= 0; i--) {
            PageGroup g = (PageGroup) entry.groups.get(i);

            if(g.getStart() <= idx) {
               group = g;
               break;
            }
         }

         if(group == null) {
            return null;
         }

         touch(fileName(id, group.getStart()));
      }

      return group.getPage(idx - group.getStart());
   }

   /**
    * Get the name of the file of the page group that holds a page of a report.
    */
   protected String getSwapFile(Object id, int idx) {
      Entry entry = (Entry) entries.get(id);
      int start = idx;

      if(entry != null) {
         synchronized(lock) {
            for(int i = entry.groups.size() - 1; i >= 0; i--) {
               PageGroup g = (PageGroup) entry.groups.get(i);

               if(g.getStart() <= idx) {
                  start = g.getStart();
                  break;
               }
            }
         }
      }

      return fileName(id, start);
   }

   /**
    * Get the name of the file of the page group of a report that starts at a page.
    */
   private String fileName(Object id, int start) {
      Entry entry = (Entry) entries.get(id);
      String key = entry == null ? Tool.toFileName(String.valueOf(id)) : entry.key;

      return Tool.getCacheDirectory() + File.separator + "pg" + key + "_" + start + ".tdat";
   }

   /**
    * Make a page group the most recently used, swapping out the least recently used groups of
    * those over the number kept in memory.
    */
   private void touch(String file) {
      pgcache.removeElement(file);
      pgcache.insertElementAt(file, 0);

      for(int i = pgcache.size() - 1; i >= MAX_GROUPS; i--) {
         PageGroup group = (PageGroup) pgmap.get(pgcache.get(i));

         if(group != null && group.getPageCount() >= getGroupSize() && group.swap()) {
            pgcache.removeElementAt(i);
         }
      }
   }

   /**
    * Drop a report and its pages from the cache; a report being laid out stops.
    */
   public void remove(Object id) {
      Entry entry;

      synchronized(lock) {
         entry = (Entry) entries.get(id);

         if(entry == null) {
            return;
         }

         entry.removed = true;

         for(int i = 0; i < entry.groups.size(); i++) {
            PageGroup group = (PageGroup) entry.groups.get(i);
            String file = fileName(id, group.getStart());

            pgmap.remove(file);
            pgcache.removeElement(file);
         }

         entries.remove(id);

         lock.notifyAll();
      }

      for(int i = 0; i < entry.groups.size(); i++) {
         ((PageGroup) entry.groups.get(i)).dispose();
      }
   }

   /**
    * Add a listener told when the pages of a report are all made or the layout failed.
    * @return false if the cache doesn't hold the report.
    */
   public boolean addProcessListener(Object id, ActionListener listener) {
      Entry entry = (Entry) entries.get(id);

      if(entry == null) {
         return false;
      }

      int status;

      synchronized(lock) {
         status = entry.status;

         if(status == PROCESSING) {
            entry.listeners.add(listener);
            return true;
         }
      }

      // the report is done already: the listener is told at once
      listener.actionPerformed(new ActionEvent(this, status, "process"));
      return true;
   }

   /**
    * Remove a process listener.
    * @return true if the listener was registered.
    */
   public boolean removeProcessListener(Object id, ActionListener listener) {
      Entry entry = (Entry) entries.get(id);

      synchronized(lock) {
         return entry != null && entry.listeners.remove(listener);
      }
   }

   private void fireProcessEvent(Entry entry, int status) {
      Vector listeners;

      synchronized(lock) {
         listeners = (Vector) entry.listeners.clone();
         entry.listeners.clear();
      }

      for(int i = 0; i < listeners.size(); i++) {
         ActionListener listener = (ActionListener) listeners.get(i);

         listener.actionPerformed(new ActionEvent(this, status, "process"));
      }
   }

   /**
    * A report in the cache.
    */
   private static class Entry {
      String key = Long.toString(System.nanoTime(), 36);
      Vector groups = new Vector();
      Vector listeners = new Vector();
      int status = PROCESSING;
      int made = 0;
      int count = 0;
      boolean removed = false;
   }

   private static final int MAX_GROUPS = 8;
   private Hashtable entries = new Hashtable();
   /**
    * Locks the maps of the cache; notified when pages are published or a report is done.
    */
   protected final Object lock = new Object();
   /**
    * The page groups, by file name.
    */
   protected Hashtable pgmap = new Hashtable();
   /**
    * The page processors of the reports being laid out, by report id.
    */
   protected Hashtable procmap = new Hashtable();
   /**
    * The file names of the page groups in memory, the most recently used first.
    */
   protected Vector pgcache = new Vector();
   /**
    * True to make pages visible as they are made, false to show none until all are made.
    */
   protected boolean page_streaming = true;
   /**
    * The number of pages of a page group.
    */
   protected int min_streaming = 20;
}
