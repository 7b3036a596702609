package fendato.sree.internal;

import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

/**
 * SSLHandler for Java 1.3 and earlier versions.
 */
public class SSLHandler13 implements SSLHandler {

   /**
    * Open an InputStream for the specified URL.
    */
   public InputStream openConnection(URL url) throws Exception {
      // The cast only succeeds for https URLs opened through the com.sun protocol handler set in
      // getConnection.
      HttpsURLConnection conn = (HttpsURLConnection) getConnection(url);

      conn.connect();

      try {
         responseCode = conn.getResponseCode();

         if(responseCode != 200) {
            throw new Exception("Unable to connect to server. Response code " +
                                responseCode);
         }
      }
      catch(Exception e) {
         // if we get a different error, it is likily that we cannot resolve
         // the given URL.
         if(e.getMessage().indexOf("Response code ") >= 0) {
            throw e;
         }

         throw new Exception("Unable to resolve URL " + url);
      }

      return conn.getInputStream();
   }

   /**
    * Get URL connection.
    */
   public URLConnection getConnection(URL url) throws Exception {
      // Both the provider and the protocol handler property are set JVM-wide on every call, so
      // https URLs then open through the com.sun.net.ssl classes.
      Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
      System.setProperty("java.protocol.handler.pkgs",
                         "com.sun.net.ssl.internal.www.protocol");

      SSLContext ctx = SSLContext.getInstance("TLS");
      // use the default trust managers so server certificates are verified
      ctx.init(null, null, new java.security.SecureRandom());
      // This socket factory becomes the default for every later com.sun HttpsURLConnection, not
      // just this one.
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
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
