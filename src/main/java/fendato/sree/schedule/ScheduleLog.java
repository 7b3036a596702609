/*
 * Sends scheduling log output to a delegate if one is installed, otherwise to a log file opened in
 * append mode on the first print. init runs once per class. It takes the path from
 * schedule.log.file, passes it through SUtil.verifyLog, and reports the chosen path on standard
 * error.
 */
package fendato.sree.schedule;

import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * ScheduleLog writes log information for scheduling.
 */
public class ScheduleLog {
   /**
    * Message delegate.
    */
   public static interface Delegate {
      /**
       * Writes a message.
       */
      public void print(String message);

      /**
       * Writes an exception.
       */
      public void print(Throwable ex);
   }

   /**
    * Prints a log message.
    */
   public static void print(String message) {
      init();

      // The delegate takes precedence. File output is flushed after every line.
      if(delegate != null) {
         delegate.print(message);
      }
      else if(writer != null) {
         writer.println(message);
         writer.flush();
      }
   }

   /**
    * Prints an exception.
    */
   public static void print(Throwable ex) {
      init();

      // The delegate receives only Exceptions. Other Throwables, such as Errors, go to the file
      // writer even when a delegate is set, and are dropped if that writer is null.
      if(delegate != null && ex instanceof Exception) {
         delegate.print((Exception) ex);
      }
      else if(writer != null) {
         ex.printStackTrace(writer);
         writer.flush();
      }
   }

   /**
    * Sets the delegate to process the messages.
    */
   public static void setDelegate(Delegate delegate) {
      ScheduleLog.delegate = delegate;
   }

   private static synchronized void init() {
      if(inited) {
         return;
      }

      // The flag is set before opening, so a failed open is not retried. After that, prints with
      // no delegate are dropped.
      inited = true;

      try {
         String lfile = SreeEnv.getPath("schedule.log.file", "schedule.log");
         lfile = SUtil.verifyLog(lfile, "schedule.log");
         System.err.println("Writing schedule log to: " + lfile);
         writer = new PrintWriter(new FileOutputStream(lfile, true));
      }
      catch(Throwable ex) {
         ex.printStackTrace();
      }
   }

   static Delegate delegate = null;
   static boolean inited = false;
   static PrintWriter writer = null;
}
