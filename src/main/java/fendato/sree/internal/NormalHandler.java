package fendato.sree.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * NormalHandler opens plain (not https) URL connections.
 */
public class NormalHandler implements ConnectionHandler {
   /**
    * Get a connection to a URL.
    */
   public URLConnection getConnection(URL url) throws Exception {
      return url.openConnection();
   }

   /**
    * Open a URL; an HTTP answer other than OK is an error.
    */
   public InputStream openConnection(URL url) throws Exception {
      URLConnection conn = getConnection(url);
      conn.connect();

      if(conn instanceof HttpURLConnection) {
         int code = ((HttpURLConnection) conn).getResponseCode();

         if(code != HttpURLConnection.HTTP_OK) {
            throw new Exception("Unable to connect to server. Response code " +
                                code);
         }
      }

      return conn.getInputStream();
   }
}
