package fendato.sree.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import fendato.report.ReportEnv;
import fendato.report.StylePage;
import fendato.report.io.Builder;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.cluster.MasterRepositoryTest;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.util.KeyRing;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;

class RepositoryServerTest {
   @TempDir
   static Path home;

   /**
    * The repository server binds itself in a name service on loopback, and
    * the viewer's repository of the CORBA protocol (-corba -ORBInitialHost
    * localhost -ORBInitialPort P) lists its replets, pages and exports a report
    * and answers a call with a null argument, and the report servlet of a
    * server of the CORBA type shows it.
    */
   @Test
   void viewerPagesReportOfCorbaServer() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Lists/Items", MasterRepositoryTest.ListReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();

      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      // the name service of the ORB library, in this process
      Properties props = new Properties();
      props.put("org.omg.CORBA.ORBInitialPort", "" + port);
      props.put("com.sun.corba.ee.POA.ORBPersistentServerPort", "" + port);
      props.put("com.sun.corba.ee.ORBServerHost", "localhost");
      props.put("org.omg.CORBA.ORBServerId", "1000000");
      ORB naming = ORB.init(new String[0], props);
      new TransientNameService((com.sun.corba.ee.spi.orb.ORB) naming);

      String[] args = {"-ORBInitialHost", "localhost", "-ORBInitialPort", "" + port};
      Thread server = new Thread(() -> RepositoryServer.main(args));
      server.setDaemon(true);
      server.start();

      SreeEnv.setProperty("server.type", "corba");
      SreeEnv.setProperty("replet.repository.protocol", "CORBA");
      SreeEnv.setProperty("replet.repository.url", "//localhost:" + port + "/");
      SUtil.clearRepletRepository();

      try {
         AnalyticRepository repo = null;

         for(int i = 0; repo == null; i++) {
            try {
               repo = SUtil.getRepletRepository();
            }
            catch(org.omg.CosNaming.NamingContextPackage.NotFound ex) {
               assertTrue(i < 100, "bound in the name service");
               Thread.sleep(100);
            }
         }

         RepositoryEntry[] replets = repo.getReplets(null, "Lists");
         assertEquals(1, replets.length);
         assertEquals("Lists/Items", replets[0].getPath());

         Object id = repo.createReplet("Lists/Items", null, RepletRepository.REPLET);
         repo.generateReplet(id, new RepletRequest("create"));
         assertTrue(repo.getPageCount(id) > 1);
         StylePage page = repo.getPage(id, 1);
         assertTrue(page.getPaintableCount() > 0);

         // an export's length, as the report servlet sends it, and an unset property
         Object rid = repo.export(id, Builder.getType("csv"));
         long length = repo.getResourceLength(rid);
         int read = 0;

         for(byte[] block; (block = repo.nextBlock(rid)) != null && block.length > 0;) {
            read += block.length;
         }

         assertTrue(length > 0 && length == read, length + " " + read);
         assertNull(repo.getProperty("no.such.property"));
         // a null argument, as the report page asks whether the layout can be edited
         assertEquals(Boolean.TRUE, repo.getObject("isLayoutSupported", id, null));
         repo.destroy(id, 0);

         // the report servlet of a server of the CORBA type runs the replet there
         ServletRepository servlet = new ServletRepository();
         servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         String html = ServletFixture.get(servlet, new ServletFixture.Request(
            "GET", "/sree/reports").param("op", "replet").param("name", "Lists/Items"));
         assertTrue(html.contains("item1") && !html.contains("Report Error"), html);
      }
      finally {
         SreeEnv.setProperty("server.type", "");
         SreeEnv.setProperty("replet.repository.protocol", "LOCAL");
         SUtil.clearRepletRepository();
      }
   }

   /**
    * An argument is read only if it is of a type the operations carry: a
    * request of a report is, an object of another class is refused unread.
    */
   @Test
   void argumentOfAnotherTypeIsRefused() throws Exception {
      List objs = new ArrayList();
      RepositoryServer server = new RepositoryServer((AnalyticRepository) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class[] {AnalyticRepository.class},
         (proxy, method, args) -> {
            objs.add(args[3]);
            return null;
         }));
      RepletRequest req = new RepletRequest("create");
      req.setParameter("from", new Date(0));

      server.setObject("setRequest", "r1", "Table1", bytes(req));
      assertEquals(new Date(0), ((RepletRequest) objs.get(0)).getParameter("from"));
      assertThrows(UNKNOWN.class, () -> server.setObject("setRequest", "r1", "Table1",
                                                         bytes(new URI("file:/tmp"))));
      assertEquals(1, objs.size());
   }

   private static byte[] bytes(Object obj) throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();

      try(ObjectOutputStream output = new ObjectOutputStream(buf)) {
         output.writeObject(obj);
      }

      return buf.toByteArray();
   }
}
