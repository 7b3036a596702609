package fendato.sree.web;

import fendato.util.SreeLauncher;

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

/**
 * The report server as SreeLauncher starts it, in a process of its own, over
 * an install folder whose web app has the web.xml of the build; its home is
 * the web app's WEB-INF folder.
 */
public class LaunchedServer implements AutoCloseable {
   /**
    * Lay out the install folder (the web app's WEB-INF is returned by
    * getHome, to be filled before start).
    */
   public LaunchedServer(Path dir) throws Exception {
      this.dir = dir;
      Files.createFile(dir.resolve("sree_pro.jar"));
      home = Files.createDirectories(dir.resolve("Tomcat/webapps/sree/WEB-INF"));
      Files.writeString(home.resolve("web.xml"), Files.readString(
         Paths.get("src/main/webapp/WEB-INF/web.xml")).replace("@sree.home@", home.toString()));

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
   }

   /**
    * Get the WEB-INF folder of the web app.
    */
   public Path getHome() {
      return home;
   }

   /**
    * Get the URL of a path on the server.
    */
   public String url(String path) {
      return "http://localhost:" + port + path;
   }

   /**
    * Start the launcher and wait until the report servlet answers its ping.
    */
   public void start() throws Exception {
      start(SreeLauncher.class);
   }

   /**
    * Start a main that takes the launcher's arguments and wait until the
    * report servlet answers its ping.
    */
   public void start(Class main) throws Exception {
      proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         main.getName(), "-installdir", dir.toString(),
         "-url", url("/"))
         .redirectErrorStream(true)
         .redirectOutput(dir.resolve("out.txt").toFile()).start();

      for(int i = 0; i < 300; i++) {
         try {
            if("ok".equals(get("/reports?op=ping").trim())) {
               return;
            }
         }
         catch(IOException ex) {
            Thread.sleep(100);
         }
      }

      throw new IOException("the server did not start: " +
                            Files.readString(dir.resolve("out.txt")));
   }

   /**
    * Get the page of a path.
    */
   public String get(String path) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();

      try(InputStream in = conn.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /**
    * Post a body to a path on the server as the pages do (text, the request's
    * parameters in the path), with the session cookie the server set last.
    */
   public String post(String path, String body) throws IOException {
      return post(path, "text/plain;charset=UTF-8", body);
   }

   /**
    * Post a body of a content type to a path and get the page it answers,
    * with the session cookie the server set last.
    */
   public String post(String path, String type, String body) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", type);

      if(cookie != null) {
         conn.setRequestProperty("Cookie", cookie);
      }

      try(OutputStream out = conn.getOutputStream()) {
         out.write(body.getBytes(StandardCharsets.UTF_8));
      }

      try(InputStream in = conn.getInputStream()) {
         String set = conn.getHeaderField("Set-Cookie");
         cookie = set == null ? cookie : set.split(";")[0];
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /**
    * Stop the server.
    */
   @Override
   public void close() throws Exception {
      if(proc != null) {
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }

   private Path dir;
   private Path home;
   private int port;
   private Process proc;
   private String cookie;
}
