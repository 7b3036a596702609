/*
 * Keeps the current user and dashboard name per thread in static ThreadLocals, so each thread
 * reads only the values it set itself.
 */
package fendato.sree.web.dashboard;

import java.security.Principal;

public final class DashboardUtil {
   private DashboardUtil() {
   }

   public static Principal getCurrentUser() {
      return (Principal) currentUser.get();
   }

   public static void setCurrentUser(Principal user) {
      currentUser.set(user);
   }

   public static String getCurrentDashboard() {
      return (String) currentDashboard.get();
   }

   public static void setCurrentDashboard(String name) {
      currentDashboard.set(name);
   }

   /**
    * These are raw ThreadLocals, so the getters cast; a thread that never called a setter gets
    * null.
    */
   private static ThreadLocal currentUser = new ThreadLocal();
   private static ThreadLocal currentDashboard = new ThreadLocal();
}
