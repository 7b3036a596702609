package fendato.util;

import fendato.report.ReportLog;

import java.util.Vector;

/**
 * A queue of tasks run in one background thread when their time comes. A
 * recurring task runs again after each period until it is removed.
 */
public class TimedQueue {
   /**
    * A task run after a delay (the period of a recurring task).
    */
   public abstract static class TimedRunnable implements Runnable {
      /**
       * Create a task.
       * @param delay the delay (and period) in milliseconds.
       */
      public TimedRunnable(long delay) {
         this.delay = delay;
      }

      /**
       * Check if the task runs again after each period. False by default.
       */
      public boolean isRecurring() {
         return false;
      }

      /**
       * Get the delay in milliseconds.
       */
      public long getDelay() {
         return delay;
      }

      private long delay;
      private long next;
   }

   /**
    * Add a task. It runs once its delay has passed.
    */
   public static void add(TimedRunnable task) {
      synchronized(queue) {
         task.next = System.currentTimeMillis() + task.delay;
         queue.add(task);
         queue.notifyAll();

         if(thread == null) {
            thread = new Thread("TimedQueue") {
               public void run() {
                  runQueue();
               }
            };
            thread.setDaemon(true);
            thread.start();
         }
      }
   }

   /**
    * Remove a task.
    */
   public static void remove(TimedRunnable task) {
      synchronized(queue) {
         queue.remove(task);
         queue.notifyAll();
      }
   }

   private static void runQueue() {
      while(true) {
         TimedRunnable task = null;

         synchronized(queue) {
            long now = System.currentTimeMillis();
            long wait = 60000;

            for(int i = 0; i < queue.size(); i++) {
               TimedRunnable item = (TimedRunnable) queue.get(i);

               if(item.next <= now) {
                  task = item;
                  break;
               }

               wait = Math.min(wait, item.next - now);
            }

            if(task == null) {
               try {
                  queue.wait(Math.max(1, wait));
               }
               catch(InterruptedException ex) {
                  return;
               }

               continue;
            }

            if(task.isRecurring()) {
               task.next = now + Math.max(1, task.delay);
            }
            else {
               queue.remove(task);
            }
         }

         try {
            task.run();
         }
         catch(Throwable ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   private static final Vector queue = new Vector();
   private static Thread thread = null;
}
