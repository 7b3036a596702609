package fendato.sree.cluster;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.rmi.RemoteRepository;

/**
 * SlaveRepository is a node of a repository cluster: a replet repository
 * engine bound under its own RMI URL, to which the master repository hands
 * the replets it creates. The Activator of the node's host starts it:
 * <pre>java -Dsree.home=DIR fendato.sree.cluster.SlaveRepository -master MASTERURL -url SLAVEURL -key KEY</pre>
 * KEY is the licence key of the node (repository.slave.licenses), which the
 * node runs under. The master finds its nodes by the
 * hosts it lists (repository.slave.hosts).
 */
public class SlaveRepository extends AnalyticEngine {
   /**
    * Start the node.
    */
   public static void main(String[] args) {
      String url = RemoteRepository.getOption(
         args, "-url", SUtil.getServerURL(null, "rmi_cluster", true));
      String key = RemoteRepository.getOption(args, "-key", null);

      if(key != null) {
         SreeEnv.setProperty("license.key", key);
      }

      try {
         SUtil.initComponents();
         RemoteRepository.bind(new SlaveRepository(), url);
      }
      catch(Exception ex) {
         SreeLog.print("SlaveRepository cannot bind to " + url, SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
         System.exit(1);
      }
   }
}
