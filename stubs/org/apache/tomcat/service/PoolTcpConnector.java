/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.service;

import org.apache.tomcat.core.ContextManager;

/**
 * A connector listening on a port (the attribute vhost_port).
 */
public class PoolTcpConnector {
   /**
    * Set the server of the connector.
    */
   public void setServer(ContextManager server) {
   }

   /**
    * Set the debug level.
    */
   public void setDebug(int debug) {
   }

   /**
    * Set an attribute: vhost_port (an Integer) is the port.
    */
   public void setAttribute(String name, Object value) {
      if("vhost_port".equals(name)) {
         port = ((Number) value).intValue();
      }
   }

   /**
    * Set the handler of the connections.
    */
   public void setTcpConnectionHandler(Object handler) {
   }

   /**
    * Get the port listened on.
    */
   public int getPort() {
      return port;
   }

   private int port = 8080;
}
