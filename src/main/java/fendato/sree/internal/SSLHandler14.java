package fendato.sree.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * SSLHandler for Java 1.4 and later versions.
 */
public class SSLHandler14 implements SSLHandler {
   /**
    * Open an InputStream for the specified URL.
    */
   public InputStream openConnection(URL url) throws Exception {
      URLConnection conn = getConnection(url);
      conn.connect();

      // The response code is checked only for HTTP(S); for other schemes responseCode keeps its
      // previous value.
      if(conn instanceof HttpURLConnection) {
         HttpURLConnection hconn = (HttpURLConnection) conn;

         try {
            // A failure while reading the code is reported as an unresolvable URL.
            responseCode = hconn.getResponseCode();
         }
         catch(Exception e) {
            throw new Exception("Unable to resolve URL " + url);
         }

         if(responseCode != HttpURLConnection.HTTP_OK) {
            hconn.disconnect();
            throw new Exception("Unable to connect to server. Response code " +
                                responseCode);
         }
      }

      return conn.getInputStream();
   }

   /**
    * Get URL connection.
    */
   public URLConnection getConnection(URL url) throws Exception {
      SSLContext ctx = SSLContext.getInstance("TLS");
      // use the default trust managers so server certificates are verified
      ctx.init(null, null, SecureRandom.getInstance("SHA1PRNG"));

      URLConnection conn = url.openConnection();

      // The socket factory is set on this connection only, not as a JVM-wide default, and only
      // when the URL is https.
      if(conn instanceof HttpsURLConnection) {
         HttpsURLConnection secureConn = (HttpsURLConnection) conn;
         secureConn.setSSLSocketFactory(ctx.getSocketFactory());
      }

      return conn;
   }

   /**
    * Get the response code of the last connection. The result value is
    * only valid after calling openConnection().
    */
   public int getResponseCode() {
      return responseCode;
   }

   private int responseCode = -1;
}
