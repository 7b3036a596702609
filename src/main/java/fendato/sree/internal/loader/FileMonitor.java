package fendato.sree.internal.loader;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FileMonitor watches files and tells their listeners when a file changes.
 * It checks the modification times every few seconds in a thread of its
 * own.
 */
public class FileMonitor implements Runnable {
   /**
    * Watch a file.
    */
   public synchronized void register(String fname, FileChangedListener listener) {
      Vector list = (Vector) listeners.get(fname);

      if(list == null) {
         listeners.put(fname, list = new Vector());
         times.put(fname, Long.valueOf(new File(fname).lastModified()));
      }

      if(!list.contains(listener)) {
         list.addElement(listener);
      }
   }

   /**
    * Stop watching all files.
    */
   public synchronized void clear() {
      listeners.clear();
      times.clear();
   }

   /**
    * Start watching, in a daemon thread.
    */
   public synchronized void start() {
      if(thread == null) {
         thread = new Thread(this, "FileMonitor");
         thread.setDaemon(true);
         thread.start();
      }
   }

   /**
    * Check the files until the program ends.
    */
   public void run() {
      while(true) {
         try {
            Thread.sleep(INTERVAL);
         }
         catch(InterruptedException ex) {
            return;
         }

         check();
      }
   }

   /**
    * Tell the listeners of the files changed since the last check.
    */
   void check() {
      Vector changed = new Vector();

      synchronized(this) {
         for(Enumeration e = times.keys(); e.hasMoreElements();) {
            String fname = (String) e.nextElement();
            long time = new File(fname).lastModified();

            if(time != ((Long) times.get(fname)).longValue()) {
               times.put(fname, Long.valueOf(time));
               changed.addElement(fname);
            }
         }
      }

      for(int i = 0; i < changed.size(); i++) {
         String fname = (String) changed.elementAt(i);
         Vector list;

         synchronized(this) {
            list = listeners.get(fname) == null ? new Vector() :
               (Vector) ((Vector) listeners.get(fname)).clone();
         }

         for(int j = 0; j < list.size(); j++) {
            ((FileChangedListener) list.elementAt(j)).fileChanged(fname);
         }
      }
   }

   private static final long INTERVAL = 3000L;
   private Hashtable listeners = new Hashtable();
   private Hashtable times = new Hashtable();
   private Thread thread;
}
