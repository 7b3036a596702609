/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.core;

/**
 * A hook of the server into the handling of contexts or requests. The
 * embedded Tomcat 5.0 has these built in, so the interceptors do nothing.
 */
public class BaseInterceptor {
   /**
    * Set the debug level.
    */
   public void setDebug(int debug) {
      this.debug = debug;
   }

   private int debug;
}
