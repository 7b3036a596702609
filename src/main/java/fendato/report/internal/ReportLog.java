package fendato.report.internal;

import java.util.Date;

/**
 * Internal class for logging messages in FendaTo Report API.
 */
public class ReportLog {
   public static void print(String msg) {
      // Without a delegate, messages go to standard error.
      if(delegate != null) {
         delegate.print(msg);
      }
      else {
         System.err.println(msg);
      }
   }

   public static void print(Throwable exc) {
      // A null exception is dropped silently, whether or not a delegate is set.
      if(delegate != null && exc != null) {
         delegate.print(exc);
      }
      else if(exc != null) {
         exc.printStackTrace();
      }
   }

   public static void trace(String msg) {
      if(traceOn) {
         // The timestamp is built only when tracing is on, so a disabled trace call costs just the
         // flag check.
         msg = "[" + new Date() + "] " + msg;
         print(msg);
      }
   }

   public static void setTrace(boolean trace) {
      traceOn = trace;
   }

   public static void setDelegate(Delegate obj) {
      delegate = obj;
   }

   static Delegate delegate = null;
   static boolean traceOn = false;

   /**
    * Log delegate to make the message consistent with the environment.
    */
   public interface Delegate {
      /**
       * Print a string.
       */
      void print(String msg);

      /**
       * Print exception stack trace.
       */
      void print(Throwable exc);
   }
}
