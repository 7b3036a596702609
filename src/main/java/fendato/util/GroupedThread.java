package fendato.util;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * A thread of the product. It carries the principal and the context records of the thread that
 * created it, so that log messages written from it name the same user and context, and all such
 * threads can be cancelled together when the server shuts down.
 */
public class GroupedThread extends Thread {
   /**
    * Create a grouped thread that runs its own run method.
    */
   public GroupedThread() {
      super();
      init();
   }

   /**
    * Create a grouped thread that runs the given task.
    */
   public GroupedThread(Runnable task) {
      super(task);
      init();
   }

   /**
    * Create a grouped thread in a thread group that runs the given task.
    */
   public GroupedThread(ThreadGroup group, Runnable task) {
      super(group, task);
      init();
   }

   private void init() {
      Thread parent = Thread.currentThread();

      if(parent instanceof GroupedThread) {
         principal = ((GroupedThread) parent).principal;
         records.addAll(((GroupedThread) parent).records);
      }

      // a request thread names its user in KeyRing
      if(principal == null) {
         principal = KeyRing.getContextPrincipal();
      }

      threads.put(this, Boolean.TRUE);
   }

   /**
    * Get the principal of the user this thread works for, or null.
    */
   public Principal getPrincipal() {
      return principal;
   }

   /**
    * Get the number of context records of this thread.
    */
   public int getRecordCount() {
      return records.size();
   }

   /**
    * Get the context record at the given index.
    */
   public Object getRecord(int idx) {
      return records.get(idx);
   }

   /**
    * Get the context record of this thread equal to a record, or null.
    */
   public Object getRecord(Object record) {
      int idx = records.indexOf(record);
      return idx < 0 ? null : records.get(idx);
   }

   /**
    * Add a context record, which log messages written from this thread
    * name.
    */
   public void addRecord(Object record) {
      records.add(record);
   }

   /**
    * Remove a context record.
    */
   public void removeRecord(Object record) {
      records.remove(record);
   }

   /**
    * Check if the calling thread runs with administrative rights.
    */
   public static boolean isThreadAdministrative() {
      return Boolean.TRUE.equals(admin.get());
   }

   /**
    * Set whether the calling thread (and the threads it creates) runs with administrative
    * rights.
    */
   public static void setThreadAdministrative(boolean flag) {
      admin.set(Boolean.valueOf(flag));
   }

   /**
    * Interrupt every grouped thread that is still alive.
    */
   public static void cancelAll() {
      Object[] arr;

      synchronized(threads) {
         arr = threads.keySet().toArray();
      }

      for(int i = 0; i < arr.length; i++) {
         Thread thread = (Thread) arr[i];

         if(thread != Thread.currentThread() && thread.isAlive()) {
            thread.interrupt();
         }
      }
   }

   private static final ThreadLocal admin = new InheritableThreadLocal();
   private static final Map threads =
      Collections.synchronizedMap(new WeakHashMap());
   private Principal principal;
   private Vector records = new Vector();
}
