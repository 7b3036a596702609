package fendato.sree.rmi;

import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.SUtil;

import java.rmi.server.UnicastRemoteObject;

/**
 * RemoteRepository is the replet repository run as an RMI server of its own.
 * The Enterprise Manager starts it as a child process:
 * <pre>java -Dsree.home=DIR fendato.sree.rmi.RemoteRepository -url //host:port/RemoteRepository</pre>
 * It binds the repository engine under the URL, starting an RMI registry on
 * the port if none answers there, and serves the report servers that look it
 * up (replet.repository.protocol RMI or server.type rmi).
 */
public class RemoteRepository extends AnalyticEngine {
   /**
    * Start the server.
    * @param args -url followed by the RMI URL to bind to.
    */
   public static void main(String[] args) {
      String url = getOption(args, "-url",
                             SUtil.getServerURL(null, "rmi", false));

      try {
         bind(new RemoteRepository(), url);
      }
      catch(Exception ex) {
         SreeLog.print("RemoteRepository cannot bind to " + url, SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
         System.exit(1);
      }
   }

   /**
    * Initialize an engine, export it and bind it under an RMI URL, starting
    * a registry on the URL's port if none answers.
    */
   public static void bind(AnalyticEngine engine, String url) throws Exception {
      String core = SUtil.getURLCore(url).substring(2);
      int idx = core.indexOf(':');
      String host = core.substring(0, idx);
      int port = Integer.parseInt(core.substring(idx + 1));

      engine.init();
      UnicastRemoteObject.exportObject(engine, 0);
      RMICallThread call = new RMICallThread();

      if(call.startRegistry(host, port, 15000L) == null) {
         throw new Exception("No RMI registry on " + host + ":" + port);
      }

      if(!call.rebind(url, engine, 20000L)) {
         throw new Exception("Unable to bind " + url);
      }

      SreeLog.print("Repository bound to " + url, SreeLog.INFO);
   }

   /**
    * Get the value that follows an option in the arguments.
    */
   public static String getOption(String[] args, String name, String def) {
      for(int i = 0; i < args.length - 1; i++) {
         if(args[i].equals(name)) {
            return args[i + 1];
         }
      }

      return def;
   }
}
