package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivatorTest {
   /**
    * The cluster manager sends a setting to the Activator of a node (read
    * from the master's home) and has it start the node's SlaveRepository,
    * which binds in the node's rmiregistry; then stops it.
    */
   @Test
   void startsSlaveThroughActivator(@TempDir Path master, @TempDir Path node) throws Exception {
      Files.writeString(master.resolve("datasource.xml"), "<registry/>");
      SreeEnv.setProperty("sree.home", master.toString());
      SreeEnv.setProperty("datasource.registry.file", "datasource.xml");

      runActivator(node, System.getProperty("java.class.path"), (slave, manager) -> {
         assertTrue(manager.startSlave(slave, ""));
         assertTrue(manager.pingSlave(slave));
         assertEquals("<registry/>", Files.readString(node.resolve("datasource.xml")).trim());
         manager.stopSlave(slave);
         assertFalse(manager.pingSlave(slave));
      });
   }

   /**
    * A node whose SlaveRepository cannot start (its class path lacks it) is
    * reported as not started, and a later start tries it again.
    */
   @Test
   void failedSlaveIsReported(@TempDir Path node) throws Exception {
      runActivator(node, node.toString(), (slave, manager) -> {
         assertFalse(manager.startSlave(slave, ""));
         assertFalse(manager.startSlave(slave, ""));
      });
   }

   /**
    * A node whose SlaveRepository keeps running but never binds is reported
    * as not started after a while, not waited for without end.
    */
   @Test
   void slaveThatNeverBindsIsReported(@TempDir Path node) throws Exception {
      Path src = Files.createDirectories(node.resolve("fendato/sree/cluster"))
         .resolve("SlaveRepository.java");
      Files.writeString(src, "package fendato.sree.cluster; public class SlaveRepository {" +
         " public static void main(String[] a) throws Exception { Thread.sleep(600000); } }");
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));

      runActivator(node, node.toString(), (slave, manager) ->
         assertTimeoutPreemptively(Duration.ofSeconds(120),
                                   () -> assertFalse(manager.startSlave(slave, ""))));
   }

   interface Job {
      void run(String slave, ClusterManager manager) throws Exception;
   }

   /**
    * Run the Activator of a node on an rmiregistry of a free port, its
    * children taking a class path from the environment.
    */
   private static void runActivator(Path node, String classpath, Job job) throws Exception {
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      Registry registry = LocateRegistry.createRegistry(port);
      SreeEnv.setProperty("server.type", "rmi_cluster");
      SreeEnv.setProperty("replet.repository.url", "//localhost:" + port);
      ProcessBuilder builder = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Dsree.home=" + node, "-cp", System.getProperty("java.class.path"),
         Activator.class.getName(), "-host", "localhost", "-port", "" + port)
         .redirectErrorStream(true).redirectOutput(node.resolve("out.txt").toFile());
      builder.environment().put("CLASSPATH", classpath);
      Process proc = builder.start();

      try {
         for(int i = 0; i < 300 && registry.list().length == 0; i++) {
            Thread.sleep(100);
         }

         job.run("localhost:" + port, new ClusterManager());
      }
      finally {
         proc.descendants().forEach(ProcessHandle::destroy);
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
         UnicastRemoteObject.unexportObject(registry, true);
         SreeEnv.setProperty("server.type", "");
      }
   }
}
