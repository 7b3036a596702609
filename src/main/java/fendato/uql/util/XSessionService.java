package fendato.uql.util;

/**
 * XSessionService names the sessions of users and queries.
 */
public class XSessionService {
   /**
    * Create a session id unique in the process, e.g. "usr_admin-12".
    * @param prefix the kind of session, such as "usr_" or "ws_".
    * @param name the user or entry name, or null.
    */
   public static synchronized String createSessionID(String prefix, String name) {
      return prefix + (name == null ? "anonymous" : name) + "-" + (++counter) +
         "-" + System.currentTimeMillis();
   }

   private static long counter = 0;
}
