package fendato.report;

import fendato.uql.XPrincipal;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Printout wrapper for printing out diagnostic information.
 */
public class ReportLog {
   /**
    * Extra detailed logging.
    */
   public static final int TRACE = 0;
   /**
    * Detailed print out.
    */
   public static final int DEBUG = 1;
   /**
    * Normal information.
    */
   public static final int INFO = 2;
   /**
    * Output warnings.
    */
   public static final int WARNING = 3;
   /**
    * Output only error messages.
    */
   public static final int ERROR = 4;
   /**
    * Set the delegate print delegate.
    * @param delegate the delegate to print messages to.
    */
   public static void setDelegate(Delegate delegate) {
      // Static setters act only on the log for the current KeyRing key, so each key keeps its own
      // delegate, threshold and format.
      getLog().setLogDelegate(delegate);
   }

   /**
    * Set the delegate print delegate.
    * @param delegate the delegate to print messages to.
    */
   protected void setLogDelegate(Delegate delegate) {
      this.delegate = delegate;
   }

   /**
    * Set the threshold output level.
    * @param level the threshold output level.
    */
   public static void setThreshold(int level) {
      getLog().setThresholdLevel(level);
   }

   /**
    * Set the threshold output level.
    * @param level the threshold output level.
    */
   protected void setThresholdLevel(int level) {
      if(delegate != null) {
         delegate.setThreshold(level);
      }

      this.level = level;
   }

   /**
    * Set the message print format prefix.
    * @param format the message print format prefix.
    */
   public static void setFormat(String format) {
      getLog().setMessageFormat(format);
   }

   /**
    * Set the message print format prefix.
    * @param format the message print format prefix.
    */
   protected void setMessageFormat(String format) {
      this.format = format;
   }

   /**
    * Print warning message.
    * @param message the message to print.
    */
   public static void print(String message) {
      print(message, WARNING);
   }

   /**
    * Print message.
    * @param message the message to print.
    * @param messageLevel the level of the message.
    */
   public static void print(String message, int messageLevel) {
      getLog().printMessage(message, messageLevel);
   }

   /**
    * Check if a debug property setting is defined.
    * @param category the specified category.
    */
   public static boolean isDebugging(String category) {
      return category != null && ReportEnv.getProperty(category) != null;
   }

   /**
    * Print debug message for a category. The debug message is only printed
    * when the property with category name is defined.
    * @param message the message to print.
    * @param category the specified category.
    */
   public static void debug(String message, String category) {
      // A null category always prints and is tagged ANY. Otherwise the property named by the
      // category must be defined. Output bypasses both the delegate and the threshold.
      if(category != null && ReportEnv.getProperty(category) == null) {
         return;
      }

      System.err.println("[" + (category == null?
                           "ANY" : category.toUpperCase()) +
                         "] " + message);
   }

   /**
    * Print message.
    * @param message the message to print.
    * @param messageLevel the level of the message.
    */
   protected void printMessage(String message, int messageLevel) {
      // With a delegate, the threshold is not checked here. The delegate receives it through
      // setThresholdLevel and does its own filtering.
      if(delegate != null) {
         delegate.print(message, messageLevel);
      }
      else if(messageLevel >= level) {
         // messageLevel indexes levelNames, so it must be TRACE to ERROR (0 to 4). The format
         // receives {0} as the message, {1} as the level name and {2} as the current date. The
         // default format yields "[WARNING] <date> <time>: text".
         Object[] values = new Object[] { message, levelNames[messageLevel],
                                          new Date() };
         System.err.println(MessageFormat.format(format, values));
      }
   }

   /**
    * Print error.
    * @param ex the exception to print.
    */
   public static void print(Throwable ex) {
      print(ex, ERROR);
   }

   /**
    * Print debug error message for a category. The debug message is only
    * printed when the property with category name is defined.
    * @param ex the exception to print.
    * @param category the specified category.
    */
   public static void debug(Throwable ex, String category) {
      // Same category rule as debug(String, String). The tag is followed by the stack trace on the
      // same stream.
      if(category != null && ReportEnv.getProperty(category) == null) {
         return;
      }

      System.err.print("[" + (category == null?
                         "ANY" : category.toUpperCase()) + "] ");
      ex.printStackTrace(System.err);
   }

   /**
    * Print error.
    * @param ex the exception to print.
    * @param messageLevel the level of the message.
    */
   public static void print(Throwable ex, int messageLevel) {
      getLog().printError(ex, messageLevel);

      // print all causes
      while(ex.getCause() != null) {
         ex = ex.getCause();
         getLog().printMessage("Exception caused by: " + ex, messageLevel);
         getLog().printError(ex, messageLevel);
      }
   }

   /**
    * Print error.
    * @param ex the exception to print.
    * @param messageLevel the level of the message.
    */
   protected void printError(Throwable ex, int messageLevel) {
      Thread thread = Thread.currentThread();
      StringBuffer sb = new StringBuffer();

      // Non-null thread records, then the principal as "user:<name>", are joined with ", " and
      // then prefixed with "Context:".
      if(thread instanceof GroupedThread) {
         int cnt = ((GroupedThread) thread).getRecordCount();

         for(int i = 0; i < cnt; i++) {
            Object rec = ((GroupedThread) thread).getRecord(i);

            if(rec != null) {
               if(sb.length() > 0) {
                  sb.append(',');
                  sb.append(' ');
               }

               sb.append(rec);
            }
         }

         XPrincipal principal = (XPrincipal)
            ((GroupedThread) thread).getPrincipal();

         if(principal != null) {
            if(sb.length() > 0) {
               sb.append(',');
               sb.append(' ');
            }

            sb.append("user:" + principal.getName());
         }
      }

      if(sb.length() > 0) {
         sb.insert(0, "Context:");
      }

      if(delegate != null) {
         if(sb.length() > 0) {
            // Context goes to the delegate at DEBUG whatever messageLevel is, so the delegate can
            // filter it apart from the exception.
            delegate.print(sb.toString(), DEBUG);
         }

         delegate.print(ex, messageLevel);
      }
      else if(messageLevel >= level) {
         // Without a delegate, the context line shows only when the threshold is DEBUG or TRACE.
         if(sb.length() > 0 && level <= ReportLog.DEBUG) {
            System.err.println(sb.toString());
         }

         Object[] values = new Object[] { ex.getMessage(),
                                          levelNames[messageLevel],
                                          new Date() };
         System.err.println(MessageFormat.format(format, values));
         ex.printStackTrace();

         // The GroupedThread's own stack is appended after the exception trace.
         if(thread instanceof GroupedThread) {
            StackTraceElement[] elems =
               ((GroupedThread) thread).getStackTrace();

            for(int i = 0; i < elems.length; i++) {
               System.err.println("\tat " + elems[i]);
            }
         }
      }

      // SQLException chains are followed through getNextException. Each link is printed at the
      // same level with the same context.
      if(ex instanceof SQLException) {
         SQLException next = ((SQLException) ex).getNextException();

         if(next != null) {
            printError(next, messageLevel);
         }
      }
   }

   /**
    * Print running time.
    * @param task the task to print its running time.
    * @param start the start time of the task.
    */
   public static void print(String task, long start) {
      print(task, start, DEBUG);
   }

   /**
    * Print running time.
    * @param task the task to print its running time.
    * @param start the start time of the task.
    */
   public static void print(String task, long start, int level) {
      // Elapsed time is now minus start, so start must be a System.currentTimeMillis() value. A
      // start 250 ms ago gives "Task {x} completed in 250 ms".
      String msg = "Task {" + task + "} completed in " +
         (System.currentTimeMillis() - start) + " ms";
      getLog().printMessage(msg, level);
   }

   /**
    * Retrieves the log for the current key ring key.
    */
   protected static ReportLog getLog() {
      // There is one ReportLog per KeyRing key. The first lookup also takes the class lock. On a
      // miss, the lookup is repeated under the class lock so that two threads with the same key do
      // not each create and store a log.
      ReportLog log;

      synchronized(ReportLog.class) {
         log = logs.get(KeyRing.getKey());
      }

      if(log == null) {
         synchronized(ReportLog.class) {
            if((log = logs.get(KeyRing.getKey())) == null) {
               log = new ReportLog();
               logs.put(KeyRing.getKey(), log);
            }
         }
      }

      return log;
   }

   /**
    * Sets the log for the current key ring key.
    */
   protected static void setLog(ReportLog log) {
      synchronized(ReportLog.class) {
         logs.put(KeyRing.getKey(), log);
      }
   }

   /**
    * Create a detailed printout to System.err.
    */
   protected ReportLog() {
      // The threshold comes from log.detail.level and defaults to INFO ("2"). A non-numeric value
      // makes parseInt throw NumberFormatException. The delegate is still null here, so only level
      // is set.
      setThresholdLevel(Integer.parseInt(ReportEnv.getProperty("log.detail.level",
         INFO + "")));
   }

   protected Delegate delegate = null;
   protected int level = INFO;
   protected String format = "[{1}] {2,date} {2,time}: {0}";

   /**
    * Keyed by KeyRing.getKey(). Writes happen under the ReportLog class lock.
    */
   private static HashMap<Object, ReportLog> logs =
      new HashMap<Object, ReportLog>();
   protected static final String[] levelNames =
      new String[] { "TRACE", "DEBUG", "INFO", "WARNING", "ERROR" };

   /**
    * Delegate.
    */
   public static interface Delegate {
      /**
       * Print message.
       * @param message the message to print.
       * @param messageLevel the level of the message.
       */
      public void print(String message, int messageLevel);

      /**
       * Print error.
       * @param ex the exception to print.
       * @param messageLevel the level of the message.
       */
      public void print(Throwable ex, int messageLevel);

      /**
       * Set the threshold output level.
       * @param level the threshold output level.
       */
      public void setThreshold(int level);
   }
}
