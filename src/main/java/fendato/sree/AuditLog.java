package fendato.sree;

import fendato.sree.internal.SUtil;
import fendato.util.KeyRing;
import fendato.util.ReportKey;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

/**
 * The <tt>AuditLog</tt> is the simple audit log for design. The audit logs will
 * be written to either a sever side file or the specific <tt>Delegate</tt>.
 *
 */
public class AuditLog {
   /**
    * Implementation of Delegate will donate the actual behaviors of print.
    */
   public interface Delegate {
      /**
       * Prints a message to the write stream.
       */
       public void print(String message);

      /**
       *
       * Prints a message of normal format like:
       * ************************************************************
       * User Name[name] Time[time] Report Name[name] Event[event].
       * ************************************************************
       */
       public void print(String username, String report, String event);
   }

   /**
    * Prints a message to the write stream.
    */
   public static void print(String message) {
      // Outputs are created lazily, one per KeyRing key, and kept in logmap.
      init();

      Object out = logmap.get(KeyRing.getKey());

      // If init could not create an output, the message is dropped without error.
      if(out == null) {
         return;
      }
      else if(out instanceof Delegate) {
         ((Delegate) out).print(message);
      }
      else if(out instanceof PrintWriter) {
         ((PrintWriter) out).println(message);
         ((PrintWriter) out).flush();
      }
   }

   /**
    * Prints an audit log of normal format like:
    * *******************************************************
    * User Name[name] Time[time] Report Name[name] Event[event].
    * ********************************************************
    * @param username the user name.
    * @param report the report name.
    * @param event the event about this report, e.g. "report be deleted".
    */
   public static void print(String username, String report, String event) {
      init();

      Object out = logmap.get(KeyRing.getKey());

      if(out == null) {
         return;
      }
      else if(out instanceof Delegate) {
         ((Delegate) out).print(username, report, event);
      }
      else if(out instanceof PrintWriter) {
         Date now = new Date();
         String timeStr = SUtil.getDateFormat().format(now) + " " +
            SUtil.getTimeFormat().format(now);
         // A null user is logged as "Unknown"; a null report or event prints as "null".
         username = username == null ? "Unknown" : username;
         ((PrintWriter) out).println("User Name[" + username +
                                     "] Time[" + timeStr +
                                     "] Report Name[" + report +
                                     "] Event[" + event + "]");
         ((PrintWriter) out).flush();
      }
   }

   /**
    * Dispose the auditing resource.
    */
    public static void dispose() {
      // Only file writers are flushed and closed; delegates are left untouched.
      Object out = logmap.get(KeyRing.getKey());

      if(out instanceof PrintWriter) {
        ((PrintWriter) out).flush();
        ((PrintWriter) out).close();
        logmap.remove(KeyRing.getKey());
      }
   }

   /**
    * Initializes the log output for the current key.
    */
   private static synchronized void init() {
      ReportKey key = KeyRing.getKey();

      if(logmap.get(key) == null) {
         try {
            Object obj = null;
            // A configured delegate class takes precedence over the file; it needs a public
            // no-argument constructor, and a class not implementing Delegate fails the cast.
            String cls = SreeEnv.getProperty("audit.delegate.class");

            if(cls != null && cls.length() > 0) {
               obj = (Delegate) Class.forName(cls).newInstance();
            }
            else {
               String file = SUtil.verifyLog(SreeEnv.getProperty(
                  "audit.log.file", "audit.log"), "audit.log");
               // Opens in append mode so earlier audit lines are kept.
               obj = new PrintWriter(new FileOutputStream(file, true));
            }

            logmap.put(key, obj);
         }
         catch(Throwable exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Maps a report key to either a Delegate or a PrintWriter.
    */
   static Hashtable logmap = new Hashtable();
}
