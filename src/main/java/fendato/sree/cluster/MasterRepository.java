package fendato.sree.cluster;

import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.SUtil;
import fendato.sree.rmi.RemoteRepository;
import fendato.util.Tool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

/**
 * MasterRepository is the repository of a cluster, started by the
 * Enterprise Manager as a child process:
 * <pre>java -Dsree.home=DIR fendato.sree.cluster.MasterRepository -url //host:port/MasterRepository</pre>
 * It binds a repository under the URL that creates each replet (and opens
 * each archived report) on the next node of repository.slave.hosts that
 * answers, in turn, and sends every later call naming that replet, or a
 * resource exported from it, to the same node. Calls that name no replet,
 * and replets when no node answers, are served by the master's own engine.
 */
public class MasterRepository implements InvocationHandler {
   /**
    * Start the master.
    */
   public static void main(String[] args) {
      String url = RemoteRepository.getOption(
         args, "-url", SUtil.getServerURL(null, "rmi_cluster", false));

      try {
         AnalyticEngine local = new AnalyticEngine();
         local.init();
         MasterRepository master = new MasterRepository(local);
         AnalyticRepository repository = (AnalyticRepository) Proxy.newProxyInstance(
            MasterRepository.class.getClassLoader(),
            new Class[] {AnalyticRepository.class}, master);
         String core = SUtil.getURLCore(url).substring(2);
         int idx = core.indexOf(':');
         RMICallThread call = new RMICallThread();
         UnicastRemoteObject.exportObject(repository, 0);

         if(call.startRegistry(core.substring(0, idx),
                               Integer.parseInt(core.substring(idx + 1)), 15000L) == null ||
            !call.rebind(url, repository, 20000L))
         {
            throw new Exception("Unable to bind " + url);
         }

         SreeLog.print("Master repository bound to " + url, SreeLog.INFO);
      }
      catch(Exception ex) {
         SreeLog.print("MasterRepository cannot bind to " + url, SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
         System.exit(1);
      }
   }

   /**
    * Create a master over its own engine.
    */
   public MasterRepository(AnalyticRepository local) {
      this.local = local;
   }

   /**
    * Send a call to the node that holds the replet or resource it names, to
    * the next node for a new replet, else to the master's engine.
    */
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();

      if(method.getDeclaringClass() == Object.class) {
         return method.invoke(this, args);
      }

      Node node = null;
      Object[] nargs = args == null ? null : args.clone();

      for(int i = 0; nargs != null && i < nargs.length; i++) {
         Handle handle = nargs[i] == null ? null : (Handle) handles.get(nargs[i]);

         if(handle != null) {
            node = handle.node;
            nargs[i] = handle.id;
            break;
         }
      }

      boolean create = name.equals("createReplet") || name.equals("getArchiveReport");

      if(node == null && create) {
         node = nextNode();
      }

      Object target = node == null ? local : node.repository;
      Object result;

      try {
         result = method.invoke(target, nargs);
      }
      catch(InvocationTargetException ex) {
         if(node != null && ex.getCause() instanceof RemoteException) {
            node.repository = null;
         }

         throw ex.getCause();
      }

      if(node != null && result != null &&
         (create || name.equals("export")))
      {
         String mid = node.host + "@" + result;
         handles.put(mid, new Handle(node, result));
         return mid;
      }

      if(name.equals("destroy") && args != null && args.length > 0) {
         handles.remove(args[0]);
      }

      return result;
   }

   /**
    * Get the next node of repository.slave.hosts that answers, or null.
    */
   private synchronized Node nextNode() {
      String[] hosts = Tool.split(SreeEnv.getProperty("repository.slave.hosts", ""), ',');

      for(int i = 0; i < hosts.length; i++) {
         String host = hosts[(next + i) % hosts.length].trim();

         if(host.length() == 0) {
            continue;
         }

         Node node = (Node) nodes.get(host);

         if(node == null) {
            node = new Node(host);
            nodes.put(host, node);
         }

         if(node.repository == null) {
            node.repository = (AnalyticRepository) new RMICallThread().lookup(
               SUtil.getServerURL(host, "rmi_cluster", true), 2500L);
         }

         if(node.repository != null) {
            next = (next + i + 1) % hosts.length;
            return node;
         }
      }

      return null;
   }

   /**
    * A node of the cluster.
    */
   private static class Node {
      public Node(String host) {
         this.host = host;
      }

      String host;
      AnalyticRepository repository;
   }

   /**
    * A replet or resource of a node, under the id the node gave it.
    */
   private static class Handle {
      public Handle(Node node, Object id) {
         this.node = node;
         this.id = id;
      }

      Node node;
      Object id;
   }

   private AnalyticRepository local;
   private Hashtable nodes = new Hashtable();
   private Hashtable handles = new Hashtable();
   private int next = 0;
}
