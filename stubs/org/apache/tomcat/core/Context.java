/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.core;

import java.util.Vector;

/**
 * A web application: its path, its folder and its servlets with their
 * mappings.
 */
public class Context {
   /**
    * Set the debug level.
    */
   public void setDebug(int debug) {
   }

   /**
    * Set the server of the context.
    */
   public void setContextManager(ContextManager manager) {
   }

   /**
    * Set the folder of the web application.
    */
   public void setDocBase(String docBase) {
      this.docBase = docBase;
   }

   /**
    * Get the folder of the web application.
    */
   public String getDocBase() {
      return docBase;
   }

   /**
    * Set the path of the context in the URLs.
    */
   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Get the path of the context.
    */
   public String getPath() {
      return path;
   }

   /**
    * Set the servlet loader.
    */
   public void setServletLoader(Object loader) {
   }

   /**
    * Get the notes of the context.
    */
   public Container getContainer() {
      return container;
   }

   /**
    * Add a servlet.
    */
   public void addServlet(ServletWrapper servlet) {
      servlets.addElement(servlet);
   }

   /**
    * Map a URL pattern to a servlet.
    */
   public void addServletMapping(String pattern, String servlet) {
      mappings.addElement(new String[] {pattern, servlet});
   }

   /**
    * Get the servlets (ServletWrapper).
    */
   public Vector getServlets() {
      return servlets;
   }

   /**
    * Get the mappings: pattern and servlet name.
    */
   public Vector getServletMappings() {
      return mappings;
   }

   private String docBase;
   private String path = "";
   private Container container = new Container();
   private Vector servlets = new Vector();
   private Vector mappings = new Vector();
}
