/*
 * Runs the one registered replet through remote repositories and checks that its report comes back
 * with more than one page. The shared setUp points the key ring and both environments at a
 * class-wide temp folder and saves a registry that holds only "Lists/Items". Each test binds a
 * server at a URL built from a free port. It then reaches that server, either by switching SreeEnv
 * properties and dropping SUtil's cached repository or through a MasterRepository proxy, and
 * creates, generates, counts and destroys the replet. Tests that change the protocol or server
 * type restore it in a finally block and clear the cache again, so later tests get the local
 * repository.
 */
package fendato.sree.cluster;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.BasicReplet;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.rmi.RemoteRepository;
import fendato.util.KeyRing;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MasterRepositoryTest {
   @TempDir
   static Path home;

   /**
    * A replet of the test: a table long enough to flow over several pages.
    */
   public static class ListReplet extends BasicReplet {
      /**
       * Row 0 is the header "Item" and rows 1 to 150 hold "item1" to "item150", which is enough
       * rows for the tests' page count to exceed one.
       */
      public ReportSheet createReport(RepletRequest req) {
         DefaultTableLens lens = new DefaultTableLens(151, 1);
         lens.setHeaderRowCount(1);
         lens.setObject(0, 0, "Item");

         for(int r = 1; r < 151; r++) {
            lens.setObject(r, 0, "item" + r);
         }

         StyleSheet report = new StyleSheet();
         report.addTable(lens);
         return report;
      }
   }

   /**
    * The key ring and both sree.home settings are set before the registry is cleared, so the
    * getRegistry call that follows and its save work against the temp folder.
    */
   @BeforeAll
   static void setUp() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Lists/Items", ListReplet.class.getName(), null, null, null, null, null);
      reg.save();
   }

   /**
    * Port 0 lets the system choose an unused port; the socket is closed before the number is
    * returned, so the server binds it afterwards.
    */
   private static int freePort() throws Exception {
      try(ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /**
    * The RMI repository server binds the engine under its URL (starting a
    * registry there), and a report server that is set to the RMI protocol
    * runs a replet through it.
    */
   @Test
   void remoteRepositoryServesReplets() throws Exception {
      String url = "//localhost:" + freePort() + "/RemoteRepository";
      RemoteRepository.bind(new RemoteRepository(), url);
      SreeEnv.setProperty("replet.repository.protocol", "RMI");
      SreeEnv.setProperty("replet.repository.url", url);
      // Drops the cached repository so the next getRepletRepository reads the protocol and URL
      // just set.
      SUtil.clearRepletRepository();

      try {
         AnalyticRepository repo = SUtil.getRepletRepository();
         // A local AnalyticEngine here would mean the RMI settings were not used.
         assertFalse(repo instanceof AnalyticEngine, "a remote reference");
         Object id = repo.createReplet("Lists/Items", null, RepletRepository.REPLET);
         repo.generateReplet(id, new RepletRequest("create"));
         assertTrue(repo.getPageCount(id) > 1);
         repo.destroy(id, 0);
      }
      finally {
         // Restoring LOCAL and clearing the cache keep later tests off this server.
         SreeEnv.setProperty("replet.repository.protocol", "LOCAL");
         SUtil.clearRepletRepository();
      }
   }

   /**
    * The master creates a replet on a node of repository.slave.hosts and
    * sends the later calls naming it to that node; with no node answering,
    * its own engine runs the replet.
    */
   @Test
   void masterCreatesRepletsOnItsNodes() throws Exception {
      int port = freePort();
      AnalyticEngine node = new SlaveRepository();
      // The node's URL is built by getServerURL for the rmi_cluster type, so the master can find
      // it from the host "localhost:P" alone.
      RemoteRepository.bind(node, SUtil.getServerURL("localhost:" + port, "rmi_cluster", true));
      AnalyticEngine local = new AnalyticEngine();
      local.init();
      // Each call on the interface goes to MasterRepository's handler, which holds the local
      // engine for the case where no node is used.
      AnalyticRepository master = (AnalyticRepository) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class[] {AnalyticRepository.class},
         new MasterRepository(local));

      SreeEnv.setProperty("repository.slave.hosts", "localhost:" + port);
      Object id = master.createReplet("Lists/Items", null, RepletRepository.REPLET);
      // An id from a node carries the prefix "host:port@", which tells the master where to send
      // later calls.
      assertTrue(id.toString().startsWith("localhost:" + port + "@"), id.toString());
      master.generateReplet(id, new RepletRequest("create"));
      int count = master.getPageCount(id);
      assertTrue(count > 1);
      // Strips everything up to the '@', so "localhost:5000@abc" gives "abc", the id the node
      // itself knows.
      String nid = id.toString().substring(id.toString().indexOf('@') + 1);
      assertEquals(count, node.getPageCount(nid), "the node holds the replet");
      master.destroy(id, 0);

      // With an empty host list the replet must land on the local engine, which the page count
      // read straight from it confirms.
      SreeEnv.setProperty("repository.slave.hosts", "");
      Object lid = master.createReplet("Lists/Items", null, RepletRepository.REPLET);
      master.generateReplet(lid, new RepletRequest("create"));
      assertEquals(count, local.getPageCount(lid));
   }

   /**
    * A report server of server.type rmi_cluster (the protocol left LOCAL)
    * reaches the master that MasterRepository's main binds.
    */
   @Test
   void clusterTypeReachesMaster() throws Exception {
      String url = "//localhost:" + freePort();
      MasterRepository.main(new String[] {"-url", url + "/MasterRepository"});
      SreeEnv.setProperty("server.type", "rmi_cluster");
      // Only the host and port are given here, without the /MasterRepository name that main was
      // bound under.
      SreeEnv.setProperty("replet.repository.url", url);
      SUtil.clearRepletRepository();

      try {
         AnalyticRepository repo = SUtil.getRepletRepository();
         assertTrue(Proxy.isProxyClass(repo.getClass()), "a remote reference");
         Object id = repo.createReplet("Lists/Items", null, RepletRepository.REPLET);
         repo.generateReplet(id, new RepletRequest("create"));
         assertTrue(repo.getPageCount(id) > 1);
         repo.destroy(id, 0);
      }
      finally {
         SreeEnv.setProperty("server.type", "");
         SUtil.clearRepletRepository();
      }
   }
}
