/*
 * Checks the Enterprise Manager's SOAP deployment from start to end in two child JVMs. The first
 * install copies the web app, registers the replet Lists/Items and is launched; through its
 * manager the test builds soap.war for the Tomcat Axis server and all.war with no server. soap.war
 * is then unpacked into a second install, given replets of its own and launched with that home,
 * and its SOAP repository is called through Axis. launch records each child process's port in
 * ports, which url reads.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.cluster.MasterRepositoryTest;
import fendato.sree.internal.XMLContainer;
import fendato.sree.soap.RepletRequestStruct;
import fendato.sree.soap.RepositoryEntryStruct;
import fendato.util.KeyRing;
import fendato.util.SreeLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager's deployment makes the SOAP web app of the report
 * server; deployed in the embedded Tomcat it runs the SOAP repository under
 * Axis 1.4, where a client logs in, lists the folders, runs a replet and
 * exports it (a missing replet is a fault), and its report servlet runs the
 * replets of its own home. The WAR for all servers holds the web app too.
 */
class DeploymentHandlerTest {
   @TempDir
   Path dir;

   @Test
   void deployedSoapAppServesTheRepository() throws Exception {
      // the report server: its web app, whose classes folder is on the class path
      Path install = dir.resolve("server");
      // home is the WEB-INF directory; its parent is the web app root the files are copied into.
      Path home = webapp(install);
      Path src = Paths.get("src/main/webapp");

      try(Stream<Path> files = Files.walk(src)) {
         for(Path file : (Iterable<Path>) files::iterator) {
            // Each source path is placed under the web app root by its relative path; files
            // already there are kept, not overwritten.
            Path to = home.getParent().resolve(src.relativize(file).toString());

            if(Files.isDirectory(file)) {
               Files.createDirectories(to);
            }
            else if(!Files.exists(to)) {
               Files.copy(file, to);
            }
         }
      }

      // The @sree.home@ placeholder in web.xml becomes the home path, so the launched server uses
      // this home.
      Files.writeString(home.resolve("web.xml"), Files.readString(
         src.resolve("WEB-INF/web.xml")).replace("@sree.home@", home.toString()));
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The registry is cleared, given Lists/Items backed by ListReplet and saved in the home the
      // launched server reads.
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Lists/Items", MasterRepositoryTest.ListReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();
      Path war = dir.resolve("soap.war");
      // The default CookieManager makes HttpURLConnection keep the login session cookie and send
      // it with the later posts; it is reset in the finally block.
      CookieHandler.setDefault(new CookieManager());
      // The home's classes directory goes before the test class path.
      Process server = launch(install, home.resolve("classes"), null);

      try {
         String manager = url(server, "/Manager");
         get(manager + "?op=Login&adminv=admin&passwdv=admin");
         // The deployment form as an XMLContainer, written as XML for the post body.
         XMLContainer form = new XMLContainer();
         form.put("deployment.war.jar", war.toString());
         form.put("deployment.replet.jar", "");
         form.put("deployment.service.files", "");
         form.put("deployment.soap", "yes");
         form.put("deployment.portlet", "no");
         form.put("deployment.server", "Tomcat Axis");
         form.put("deployment.version", "");
         StringWriter xml = new StringWriter();
         form.writeXML(new PrintWriter(xml));
         post(manager + "?op=deployment_archive&action=create_deployment_war", xml.toString());

         // the page for all servers posts no server
         form.remove("deployment.server");
         // The second WAR goes to all.war, a separate file, so both can be checked later.
         form.put("deployment.war.jar", dir.resolve("all.war").toString());
         xml = new StringWriter();
         form.writeXML(new PrintWriter(xml));
         post(manager + "?op=deployment_archive&action=create_deployment_war", xml.toString());
      }
      finally {
         stop(server);
         CookieHandler.setDefault(null);
      }

      // the SOAP web app, deployed in the embedded Tomcat of another install
      Path install2 = dir.resolve("soap");
      Path home2 = webapp(install2);

      // Entries are unpacked under the second web app root; parents are created for every file,
      // since a file may come without its directory entry, and existing files are replaced.
      try(ZipInputStream in = new ZipInputStream(Files.newInputStream(war))) {
         for(ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            Path to = home2.getParent().resolve(entry.getName());

            if(entry.isDirectory()) {
               Files.createDirectories(to);
            }
            else {
               Files.createDirectories(to.getParent());
               Files.copy(in, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }

      // The unpacked app must hold server-deploy.wsdd, and its web.xml must no longer contain the
      // first install's home path.
      assertTrue(Files.exists(home2.resolve("server-deploy.wsdd")));
      assertFalse(Files.readString(home2.resolve("web.xml")).contains(home.toString()));

      try(java.util.zip.ZipFile all = new java.util.zip.ZipFile(dir.resolve("all.war").toFile())) {
         assertNotNull(all.getEntry("WEB-INF/web.xml"));
         assertNotNull(all.getEntry("WEB-INF/server-deploy.wsdd"));
      }

      // a replet of the deployed app's own home
      Path registry = home2.resolve("repository.xml");
      // A folder Own and the replet Own/Items are inserted just before the closing Registry tag.
      Files.writeString(registry, Files.readString(registry).replace("</Registry>",
         "<Replet name=\"Own\" folder=\"true\"/><Replet name=\"Own/Items\" folder=\"false\" " +
         "class=\"" + MasterRepositoryTest.ListReplet.class.getName() + "\"/></Registry>"));
      // This launch sets sree.home to the unpacked home, so the report servlet reads the edited
      // repository.xml.
      Process soap = launch(install2, home2.resolve("classes"), home2);

      try {
         String endpoint = url(soap, "/soap/SoapRepository");
         // The ticket answered by login is passed to every later call.
         String ticket = (String) call(endpoint, "login", "admin", "admin", "en_US");
         RepositoryEntryStruct[] folders =
            (RepositoryEntryStruct[]) call(endpoint, "getFolders", ticket, "r");
         List<String> paths = new ArrayList<>();

         for(RepositoryEntryStruct folder : folders) {
            paths.add(folder.getPath());
         }

         assertTrue(paths.contains("Lists"), paths.toString());
         assertTrue(get(url(soap, "/reports?op=replet&name=Own/Items")).contains("item1"));
         // A replet name not in the registry must fail the call with a fault whose message says
         // "Replet not found".
         Exception fault = assertThrows(Exception.class, () -> call(endpoint, "executeReplet",
            ticket, "Lists/None", "REPLET", new RepletRequestStruct()));
         assertTrue(fault.getMessage().contains("Replet not found"), fault.getMessage());

         RepletRequestStruct create = new RepletRequestStruct();
         create.setName("create");
         String id = (String) call(endpoint, "executeReplet", ticket, "Lists/Items",
                                   "REPLET", create);
         // More than one page is expected, and the export below must reach at least item150.
         assertTrue((Integer) call(endpoint, "getPageCount", ticket, id) > 1);
         String resource = (String) call(endpoint, "export", ticket, id, "CSV");
         StringBuilder csv = new StringBuilder();

         // Blocks are fetched until nextBlock answers null or an empty array, and each block is
         // decoded on its own.
         for(byte[] block; (block = (byte[]) call(endpoint, "nextBlock", ticket, resource))
                != null && block.length > 0;)
         {
            csv.append(new String(block, StandardCharsets.UTF_8));
         }

         assertTrue(csv.toString().contains("item150"), csv.toString());
      }
      finally {
         stop(soap);
      }
   }

   /**
    * Marks an install with an empty sree_pro.jar and makes the web app's WEB-INF; createFile
    * throws if the jar exists, so each install path can be used once.
    */
   private static Path webapp(Path install) throws IOException {
      Files.createDirectories(install);
      Files.createFile(install.resolve("sree_pro.jar"));
      return Files.createDirectories(install.resolve("Tomcat/webapps/sree/WEB-INF"));
   }

   /**
    * Start the launcher on a free port and wait until the report servlet
    * answers its ping.
    */
   private Process launch(Path install, Path classes, Path sreeHome) throws Exception {
      // A free port is found by binding port 0 and closing the socket, then handed to the
      // launcher.
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      List<String> cmd = new ArrayList<>(List.of(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true"));

      if(sreeHome != null) {
         cmd.add("-Dsree.home=" + sreeHome);
      }

      // An empty entry is skipped when classes is null; otherwise classes goes before the test
      // class path.
      cmd.addAll(List.of("-cp", (classes == null ? "" : classes + java.io.File.pathSeparator) +
         System.getProperty("java.class.path"), SreeLauncher.class.getName(),
         "-installdir", install.toString(), "-url", "http://localhost:" + port + "/"));
      // Standard error is merged into out.txt, which the failure message below reads.
      Process proc = new ProcessBuilder(cmd).redirectErrorStream(true)
         .redirectOutput(install.resolve("out.txt").toFile()).start();
      // The port is recorded before polling, because url looks it up in ports.
      ports.put(proc, port);

      // Up to 300 polls; only a failed connection sleeps 100 ms, so a reply other than "ok"
      // retries at once.
      for(int i = 0; i < 300; i++) {
         try {
            if("ok".equals(get(url(proc, "/reports?op=ping")).trim())) {
               return proc;
            }
         }
         catch(IOException ex) {
            Thread.sleep(100);
         }
      }

      throw new IOException("the server did not start: " +
                            Files.readString(install.resolve("out.txt")));
   }

   /**
    * A process not in ports gives the text "null" as its port.
    */
   private String url(Process proc, String path) {
      return "http://localhost:" + ports.get(proc) + path;
   }

   /**
    * After destroy, waits at most 20 seconds and does not report whether the process ended.
    */
   private static void stop(Process proc) throws InterruptedException {
      proc.destroy();
      proc.waitFor(20, TimeUnit.SECONDS);
   }

   private static String get(String url) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

      try(InputStream in = conn.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static String post(String url, String body) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

      try(OutputStream out = conn.getOutputStream()) {
         out.write(body.getBytes(StandardCharsets.UTF_8));
      }

      try(InputStream in = conn.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /**
    * Call an operation of the SOAP repository as an Axis 1 client.
    */
   private static Object call(String endpoint, String op, Object... args) throws Exception {
      // Each call makes a new Axis Call, registers bean serializers for the two struct types under
      // the urn:SoapRepository namespace and invokes the operation with the given arguments.
      Call call = (Call) new Service().createCall();
      call.setTargetEndpointAddress(new URL(endpoint));
      call.setOperationName(new QName("urn:SoapRepository", op));
      call.registerTypeMapping(RepositoryEntryStruct.class,
         new QName("urn:SoapRepository", "RepositoryEntryStruct"),
         BeanSerializerFactory.class, BeanDeserializerFactory.class);
      call.registerTypeMapping(RepletRequestStruct.class,
         new QName("urn:SoapRepository", "RepletRequestStruct"),
         BeanSerializerFactory.class, BeanDeserializerFactory.class);
      return call.invoke(args);
   }

   /**
    * Port of each launched process, filled by launch and read by url.
    */
   private final java.util.Map<Process, Integer> ports = new java.util.HashMap<>();
}
