/*
 * Starts SreeLauncher in its own JVM over a temporary folder laid out as an install: a marker jar
 * and a minimal web.xml under Tomcat/webapps/sree/WEB-INF. It then polls the chosen loopback port
 * over HTTP until the server answers, and checks the launcher's output file and that the process
 * is still alive. The second test calls main in-process with two folders that are not installs and
 * checks the messages printed to System.out.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's job: start the embedded Tomcat over an install folder and serve on loopback.
 */
public class SreeLauncherTest {
   @Test
   public void startsServerOnInstallFolder(@TempDir Path dir) throws Exception {
      Files.createFile(dir.resolve("sree_pro.jar"));
      Path webinf = Files.createDirectories(
         dir.resolve("Tomcat/webapps/sree/WEB-INF"));
      Files.writeString(webinf.resolve("web.xml"),
         "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"/>");
      int port;

      // A free port is found by binding port 0 and closing the socket at once, so the child can
      // bind the same number; this only works if no other process takes it in between.
      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      // The child uses the same java executable and classpath as the test and runs headless. Its
      // stdout and stderr are merged into out.txt, which the second loop reads.
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         SreeLauncher.class.getName(), "-installdir", dir.toString(),
         "-url", "http://localhost:" + port + "/")
         .redirectErrorStream(true)
         .redirectOutput(dir.resolve("out.txt").toFile()).start();

      try {
         int code = -1;

         // There are up to 300 tries, 100 ms apart while connecting fails, so about 30 seconds in
         // all. code stays -1 until some HTTP answer arrives, and a 404 for the missing page shows
         // the server is serving.
         for(int i = 0; i < 300 && code < 0; i++) {
            try {
               HttpURLConnection conn = (HttpURLConnection)
                  new URL("http://localhost:" + port + "/none.html").openConnection();
               code = conn.getResponseCode();
            }
            catch(IOException ex) {
               Thread.sleep(100);
            }
         }

         assertEquals(404, code);
         // the browser can't start here: that is reported (after the server answers) and the
         // server keeps serving
         boolean reported = false;

         // The browser failure may be printed only after the server answers, so the file is read
         // again up to 100 times, 100 ms apart.
         for(int i = 0; i < 100 && !reported; i++) {
            reported = Files.readString(dir.resolve("out.txt"))
               .contains("Unable to launch browser");
            Thread.sleep(reported ? 0 : 100);
         }

         assertTrue(reported);
         assertTrue(proc.isAlive());
      }
      finally {
         // The child is stopped, with a bounded wait, even when an assertion above fails, so it
         // does not outlive the test.
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }

   @Test
   public void refusesFolderThatIsNoInstall(@TempDir Path dir) {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // main prints to System.out, so its output is captured in buf; the original stream is
      // restored in finally even if main throws.
      System.setOut(new PrintStream(buf));

      try {
         // The first folder exists but holds no install files, and the second does not exist, so
         // each call should produce one of the two messages checked below.
         SreeLauncher.main(new String[] {
            "-installdir", dir.toString(), "-url", "http://localhost:1/"});
         SreeLauncher.main(new String[] {
            "-installdir", dir.resolve("none").toString(), "-url", "http://localhost:1/"});
      }
      finally {
         System.setOut(out);
      }

      String text = buf.toString();
      assertTrue(text.contains("is not installed in the specified directory"), text);
      assertTrue(text.contains("The installation directory specified does not exist"), text);
   }
}
