/*
 * Keeps named wall-clock timers and per-class instance counters in two static Hashtables, and
 * report prints both to standard error. start(name) and end(name) add elapsed milliseconds to a
 * timer that getTimer creates on first use. inc, dec and count adjust a running total keyed by the
 * argument's runtime class, and reset clears one timer or everything. Separately, start() and stop
 * share one static timestamp, so stop measures from the most recent start() call made by any
 * caller.
 */
package fendato.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utility for profiling.
 */
public
class Profiler {
   public static void start(String name) {
      // Each timer is a three-slot array holding the last start time, the accumulated milliseconds
      // and the number of starts.
      long[] ts = getTimer(name);

      // get current time
      long now = System.currentTimeMillis();

      // On the first start after creation or reset, the last-start slot moves to now, so the
      // elapsed step below adds zero.
      if(ts[2] == 0) {
         ts[0] = now; // last start
      }

      // get elapsed
      ts[1] += now - ts[0];
      ts[0] = now; // last start
      ts[2]++; // counter
   }

   public static void reset(String name) {
      long[] ts = getTimer(name);

      ts[1] = 0;
      ts[2] = 0;
   }

   public static void reset() {
      timers.clear();
      objs.clear();
   }

   public static void end(String name) {
      long now = System.currentTimeMillis();
      long[] ts = getTimer(name);

      // Adds the time since the last start and leaves the counter alone; a start at 1000 and an
      // end at 1250 add 250.
      ts[1] += now - ts[0];
   }

   public static void inc(Object o) {
      count(o, 1);
   }

   public static void dec(Object o) {
      count(o, -1);
   }

   public static void count(Object o, int amt) {
      // Counts are kept per runtime class, so subclass instances are tallied apart from their
      // superclass; a class seen for the first time starts at amt.
      Long c = (Long)objs.get(o.getClass());

      if(c == null) {
         objs.put(o.getClass(), new Long(amt));
      }
      else {
         objs.put(o.getClass(), new Long(c.longValue() + amt));
      }
   }

   public static void report() {
      System.err.println(
         "---------------- Performance Profile -------------");

      Runtime rt = Runtime.getRuntime();

      for(Enumeration e = timers.keys(); e.hasMoreElements();) {
         String name = (String)e.nextElement();
         long[] ts = (long[])timers.get(name);
         System.err.println("Session [" + name + "] took " + ts[1] +
            " milliseconds in " + ts[2] + " invocations");
      }

      Enumeration objKeys = objs.keys();
      System.gc();

      for(Enumeration e = objKeys; e.hasMoreElements();) {
         Class c = (Class)e.nextElement();
         Long c2 = (Long)objs.get(c);

         System.err.println("Object [" + c.getName() + "] has " + c2 +
            " instances");
      }

      System.err.println("Memory: " + (rt.totalMemory() - rt.freeMemory()));
   }

   private static long[] getTimer(String name) {
      long[] ts = (long[])timers.get(name);

      if(ts == null) {
         ts = new long[] {System.currentTimeMillis(), 0, 0};
         timers.put(name, ts);
      }

      return ts;
   }

   public static long start() {
      now = System.currentTimeMillis();

      return now;
   }

   public static long stop(String msg) {
      return stop(msg, 1);
   }

   public static long stop(String msg, int count) {
      long now2 = System.currentTimeMillis();
      // The division is done in double, so 90 ms over a count of 3 prints 30.0, and a count of
      // zero prints Infinity or NaN instead of throwing.
      System.err.println(msg + ", occupied: " + (now2 - now) + ", per occupied: " + (((double) (now2 - now)) / count));
      return now2;
   }

   private static Hashtable timers = new Hashtable();
   private static Hashtable objs = new Hashtable();
   private static long now;
}
