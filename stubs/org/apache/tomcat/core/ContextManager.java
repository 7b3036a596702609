/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.core;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.service.PoolTcpConnector;

/**
 * The server: its contexts and connectors. start() serves the contexts'
 * servlets on the connectors' ports with an embedded Tomcat 5.0 whose home
 * is the work folder.
 */
public class ContextManager {
   /**
    * Set the debug level.
    */
   public void setDebug(int debug) {
   }

   /**
    * Set the folder of the server's work files.
    */
   public void setWorkDir(String workDir) {
      this.workDir = workDir;
   }

   /**
    * Set the class loader the servlets are loaded from.
    */
   public void setParentClassLoader(ClassLoader loader) {
      this.loader = loader;
   }

   /**
    * Add a context interceptor.
    */
   public void addContextInterceptor(BaseInterceptor interceptor) {
   }

   /**
    * Add a request interceptor.
    */
   public void addRequestInterceptor(BaseInterceptor interceptor) {
   }

   /**
    * Initialize the server.
    */
   public void init() {
   }

   /**
    * Get the id of a note of a kind.
    */
   public int getNoteId(int kind, String name) {
      Integer id = (Integer) noteIds.get(kind + ":" + name);

      if(id == null) {
         noteIds.put(kind + ":" + name, id = Integer.valueOf(noteIds.size()));
      }

      return id.intValue();
   }

   /**
    * Add a connector.
    */
   public void addServerConnector(PoolTcpConnector connector) {
      connectors.addElement(connector);
   }

   /**
    * Add a context.
    */
   public void addContext(Context context) {
      contexts.addElement(context);
   }

   /**
    * Start serving the contexts.
    */
   public void start() throws Exception {
      String home = new File(workDir == null ? "work" : workDir).getAbsolutePath();

      new File(home).mkdirs();
      System.setProperty("catalina.home", home);
      embedded = new Embedded();

      Engine engine = embedded.createEngine();

      engine.setDefaultHost("localhost");
      engine.setParentClassLoader(loader);

      Host host = embedded.createHost("localhost", home);

      engine.addChild(host);

      for(int i = 0; i < contexts.size(); i++) {
         Context ctx = (Context) contexts.elementAt(i);
         org.apache.catalina.Context tctx =
            embedded.createContext(ctx.getPath(), ctx.getDocBase());

         tctx.setParentClassLoader(loader);

         for(int k = 0; k < ctx.getServlets().size(); k++) {
            ServletWrapper servlet = (ServletWrapper) ctx.getServlets().elementAt(k);
            Wrapper wrapper = tctx.createWrapper();

            wrapper.setName(servlet.getServletName());
            wrapper.setServletClass(servlet.getServletClass());

            for(Enumeration keys = servlet.getInitParams().keys(); keys.hasMoreElements();) {
               String key = (String) keys.nextElement();

               wrapper.addInitParameter(key, (String) servlet.getInitParams().get(key));
            }

            tctx.addChild(wrapper);
         }

         for(int k = 0; k < ctx.getServletMappings().size(); k++) {
            String[] mapping = (String[]) ctx.getServletMappings().elementAt(k);

            tctx.addServletMapping(mapping[0], mapping[1]);
         }

         host.addChild(tctx);
      }

      embedded.addEngine(engine);

      for(int i = 0; i < connectors.size(); i++) {
         int port = ((PoolTcpConnector) connectors.elementAt(i)).getPort();

         embedded.addConnector(embedded.createConnector((String) null, port, false));
      }

      embedded.start();
   }

   /**
    * Stop serving.
    */
   public void stop() throws Exception {
      if(embedded != null) {
         embedded.stop();
      }
   }

   /**
    * Release the server.
    */
   public void shutdown() {
      embedded = null;
   }

   private String workDir;
   private ClassLoader loader;
   private Vector contexts = new Vector();
   private Vector connectors = new Vector();
   private java.util.Hashtable noteIds = new java.util.Hashtable();
   private Embedded embedded;
}
