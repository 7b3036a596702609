package fendato.sree.design.ide;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatAdapterTest {
   @TempDir
   Path home;

   /**
    * The in-IDE adapter serves the Enterprise Manager servlet under the
    * context and on the port of replet.repository.servlet.
    */
   @Test
   void servesTheManagerOnTheRepositoryPort() throws Exception {
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      SreeEnv.setProperty("replet.repository.servlet",
                          "http://localhost:" + port + "/replets/Replets");

      TomcatAdapter adapter = new TomcatAdapter(home.toString());

      adapter.start();

      try {
         HttpURLConnection conn = (HttpURLConnection)
            new URL("http://localhost:" + port + "/replets/Manager").openConnection();

         assertEquals(200, conn.getResponseCode());
         conn.disconnect();
      }
      finally {
         adapter.stop();
         // the adapter keeps sree.home as a System property; the scheduler reads it first
         System.clearProperty("sree.home");
      }
   }
}
