package fendato.sree.internal;

import fendato.sree.RepletRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * AnalyticRegistry keeps, in memory, the replets made for ad hoc
 * (analytic) reports of sessions. A replet not used for an hour is
 * dropped by recycle().
 */
public class AnalyticRegistry extends RepletRegistry {
   /**
    * Create an empty registry.
    */
   public AnalyticRegistry() {
      super();
   }

   /**
    * Register a replet and mark it used now.
    */
   public synchronized void register(String name, String clazz, String alias,
                                     String desc, String layout, int priority,
                                     fendato.sree.RepletRequest initReq,
                                     fendato.sree.RepletRequest defReq)
   {
      super.register(name, clazz, alias, desc, layout, priority, initReq,
                     defReq);
      access(name);
   }

   /**
    * Mark a replet used now.
    */
   public void access(String name) {
      times.put(name, Long.valueOf(System.currentTimeMillis()));
   }

   /**
    * Drop the replets not used for an hour.
    */
   public synchronized void recycle() {
      long now = System.currentTimeMillis();
      Vector old = new Vector();

      for(Enumeration e = times.keys(); e.hasMoreElements();) {
         String name = (String) e.nextElement();

         if(now - ((Long) times.get(name)).longValue() > TIMEOUT) {
            old.addElement(name);
         }
      }

      for(int i = 0; i < old.size(); i++) {
         remove((String) old.elementAt(i));
         times.remove(old.elementAt(i));
      }
   }

   /**
    * Nothing is saved: the registry lives in memory only.
    */
   public void save() {
   }

   private static final long TIMEOUT = 3600000L;
   private Hashtable times = new Hashtable();
}
