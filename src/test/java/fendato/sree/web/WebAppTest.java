package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.SreeLauncher;
import fendato.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web app as the launcher serves it: the servlets its web.xml registers.
 */
class WebAppTest {
   /**
    * The report servlet answers its ping, and the team servlet checks the
    * administrator's login of a designer.
    */
   @Test
   void servesTheRegisteredServlets(@TempDir Path dir) throws Exception {
      Files.createFile(dir.resolve("sree_pro.jar"));
      Path webinf = Files.createDirectories(dir.resolve("Tomcat/webapps/sree/WEB-INF"));
      Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), webinf.resolve("web.xml"));
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         SreeLauncher.class.getName(), "-installdir", dir.toString(),
         "-url", "http://localhost:" + port + "/")
         .redirectErrorStream(true)
         .redirectOutput(dir.resolve("out.txt").toFile()).start();

      try {
         String ping = null;

         for(int i = 0; i < 300 && ping == null; i++) {
            try {
               HttpURLConnection conn = (HttpURLConnection) new URL(
                  "http://localhost:" + port + "/reports?op=ping").openConnection();

               try(InputStream in = conn.getInputStream()) {
                  ping = new String(in.readAllBytes(), StandardCharsets.UTF_8);
               }
            }
            catch(IOException ex) {
               Thread.sleep(100);
            }
         }

         assertEquals("ok", ping == null ? null : ping.trim());

         HttpURLConnection conn = (HttpURLConnection) new URL(
            "http://localhost:" + port + "/team").openConnection();
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Team_user", "admin");
         conn.setRequestProperty("Team_pass", Tool.hashPassword("admin"));
         conn.setRequestProperty("Team_handler", "test");
         conn.setRequestProperty("Team_operation", "test");

         try(OutputStream out = new GZIPOutputStream(conn.getOutputStream())) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
         }

         assertEquals("4", conn.getHeaderField("Team_status"));

         try(InputStream in = new GZIPInputStream(conn.getInputStream())) {
            assertEquals("OK", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
         }
      }
      finally {
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }
}
