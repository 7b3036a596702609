package fendato.util;

import fendato.report.ReportLog;

import java.security.Principal;
import java.util.Vector;

/**
 * A pool of threads that run queued tasks. A ContextRunnable carries the
 * user and administrative flag of the thread that queued it into the
 * pool thread that runs it.
 */
public class ThreadPool {
   /**
    * A task that runs in the context (user, administrative flag, log
    * records) of the thread that queued it.
    */
   public static interface ContextRunnable extends Runnable {
      /**
       * Set the user the task works for.
       */
      public void setPrincipal(Principal user);

      /**
       * Get the user the task works for.
       */
      public Principal getPrincipal();

      /**
       * Set whether the task runs with administrative rights.
       */
      public void setAdministrative(boolean admin);

      /**
       * Check whether the task runs with administrative rights.
       */
      public boolean isAdministrative();

      /**
       * Get a context record of the task.
       */
      public Object getRecord(int index);

      /**
       * Get the number of context records of the task.
       */
      public int getRecordCount();

      /**
       * Remove the context records of the task.
       */
      public void removeRecords();
   }

   /**
    * Create a pool.
    * @param size the number of threads.
    * @param name the name of the threads.
    */
   public ThreadPool(int size, String name) {
      this.size = size;
      this.name = name;
   }

   /**
    * Set the name of the threads.
    */
   public synchronized void setName(String name) {
      this.name = name;

      for(int i = 0; i < threads.size(); i++) {
         ((Thread) threads.get(i)).setName(name + "-" + i);
      }
   }

   /**
    * Queue a task. A ContextRunnable gets the user and administrative flag
    * of the calling thread.
    */
   public synchronized void add(Runnable task) {
      if(task instanceof ContextRunnable) {
         ContextRunnable ctask = (ContextRunnable) task;
         Thread thread = Thread.currentThread();
         Principal user = thread instanceof GroupedThread ?
            ((GroupedThread) thread).getPrincipal() : null;
         ctask.setPrincipal(user != null ? user : KeyRing.getContextPrincipal());
         ctask.setAdministrative(GroupedThread.isThreadAdministrative());
      }

      tasks.add(task);

      if(threads.size() < size && idle == 0) {
         Worker worker = new Worker();
         worker.setName(name + "-" + threads.size());
         worker.setDaemon(true);
         threads.add(worker);
         worker.start();
      }

      notifyAll();
   }

   private synchronized Runnable next() throws InterruptedException {
      while(tasks.isEmpty()) {
         idle++;

         try {
            wait();
         }
         finally {
            idle--;
         }
      }

      return (Runnable) tasks.remove(0);
   }

   /**
    * A thread of the pool, which stands in the context of the task it runs.
    */
   private class Worker extends GroupedThread {
      public void run() {
         while(true) {
            Runnable task;

            try {
               task = next();
            }
            catch(InterruptedException ex) {
               return;
            }

            current = task instanceof ContextRunnable ? (ContextRunnable) task : null;

            if(current != null) {
               KeyRing.setPrincipal(this, current.getPrincipal());
               GroupedThread.setThreadAdministrative(current.isAdministrative());
            }

            try {
               task.run();
            }
            catch(Throwable ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
            finally {
               if(current != null) {
                  current.removeRecords();
                  KeyRing.setPrincipal(this, null);
                  GroupedThread.setThreadAdministrative(false);
               }

               current = null;
            }
         }
      }

      public Principal getPrincipal() {
         return current != null ? current.getPrincipal() : super.getPrincipal();
      }

      public int getRecordCount() {
         return current != null ? current.getRecordCount() : super.getRecordCount();
      }

      public Object getRecord(int idx) {
         return current != null ? current.getRecord(idx) : super.getRecord(idx);
      }

      private volatile ContextRunnable current;
   }

   private int size;
   private String name;
   private int idle = 0;
   private Vector tasks = new Vector();
   private Vector threads = new Vector();
}
