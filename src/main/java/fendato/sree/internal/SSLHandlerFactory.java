package fendato.sree.internal;

import fendato.sree.SreeLog;

public class SSLHandlerFactory {
   /**
    * Get the SSL handler for the version of the java runtime.
    */
   public static SSLHandler getSSLHandler() {
      String ver = System.getProperty("java.version");
      // Uses the first three characters of java.version: "1.4.2" becomes 1.4 and "1.3.1" becomes
      // 1.3; "11.0.2" becomes "11.", which parses as 11.0.
      double dver = Double.parseDouble(ver.substring(0, Math.min(3, ver.length())));
      SSLHandler sh = null;

      if(dver >= 1.4) {
         sh = new SSLHandler14();
      }
      else {
         try {
            Class.forName("com.sun.net.ssl.HttpsURLConnection");
            // the handler of the old JSSE extension is loaded by name, it is not built on newer runtimes
            sh = (SSLHandler) Class.forName(
               "fendato.sree.internal.SSLHandler13").newInstance();
         }
         catch(Exception e) {
            SreeLog.print("The JSSE extension package must be installed on " +
                         "JVM versions 1.3 and earlier to use SSL", SreeLog.WARNING);
         }
      }

      // Returns null on runtimes older than 1.4 that lack JSSE.
      return sh;
   }
}
