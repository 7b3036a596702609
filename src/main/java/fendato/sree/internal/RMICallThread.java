package fendato.sree.internal;

import fendato.sree.SreeLog;

import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * RMICallThread makes an RMI call in a thread of its own and gives up
 * after a timeout, so that an unreachable registry doesn't hang the
 * caller.
 */
public class RMICallThread {
   /**
    * Look up a remote object.
    * @param url the RMI URL, //host:port/name.
    * @param timeout the time to wait in milliseconds.
    * @return the object, or null on failure or timeout.
    */
   public Object lookup(final String url, long timeout) {
      return call(new Call() {
         public Object run() throws Exception {
            return Naming.lookup(url);
         }
      }, timeout);
   }

   /**
    * Unbind a remote object.
    * @return true if unbound.
    */
   public boolean unbind(final String url, long timeout) {
      return call(new Call() {
         public Object run() throws Exception {
            Naming.unbind(url);
            return Boolean.TRUE;
         }
      }, timeout) != null;
   }

   /**
    * Bind a remote object, replacing the one bound under its name.
    * @return true if bound.
    */
   public boolean rebind(final String url, final Remote obj, long timeout) {
      return call(new Call() {
         public Object run() throws Exception {
            Naming.rebind(url, obj);
            return Boolean.TRUE;
         }
      }, timeout) != null;
   }

   /**
    * Get a registry and check that it answers.
    * @return the registry, or null if it doesn't answer.
    */
   public Registry getRegistry(final String host, final int port,
                               long timeout)
   {
      return (Registry) call(new Call() {
         public Object run() throws Exception {
            Registry registry = LocateRegistry.getRegistry(host, port);
            registry.list();
            return registry;
         }
      }, timeout);
   }

   /**
    * Start a registry in this process on a port, unless one answers there.
    * @return the registry, or null on failure.
    */
   public Registry startRegistry(final String host, final int port,
                                 long timeout)
   {
      Registry registry = getRegistry(host, port, timeout);

      if(registry != null) {
         return registry;
      }

      return (Registry) call(new Call() {
         public Object run() throws Exception {
            return LocateRegistry.createRegistry(port);
         }
      }, timeout);
   }

   /**
    * Run a call in a thread and wait for it.
    */
   private Object call(final Call call, long timeout) {
      final Object[] result = new Object[1];
      Thread thread = new Thread("RMICallThread") {
         public void run() {
            try {
               result[0] = call.run();
            }
            catch(Exception ex) {
               SreeLog.print("RMI call failed: " + ex, SreeLog.INFO);
            }
         }
      };

      thread.setDaemon(true);
      thread.start();

      try {
         thread.join(timeout);
      }
      catch(InterruptedException ex) {
         Thread.currentThread().interrupt();
      }

      return thread.isAlive() ? null : result[0];
   }

   private interface Call {
      Object run() throws Exception;
   }
}
