/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.core;

import java.util.Hashtable;

/**
 * A servlet of a context: its name, class and init parameters.
 */
public class ServletWrapper {
   /**
    * Set the servlet name.
    */
   public void setServletName(String name) {
      this.name = name;
   }

   /**
    * Get the servlet name.
    */
   public String getServletName() {
      return name;
   }

   /**
    * Set the servlet class name.
    */
   public void setServletClass(String cls) {
      this.cls = cls;
   }

   /**
    * Get the servlet class name.
    */
   public String getServletClass() {
      return cls;
   }

   /**
    * Add an init parameter.
    */
   public void addInitParam(String name, String value) {
      params.put(name, value);
   }

   /**
    * Get the init parameters.
    */
   public Hashtable getInitParams() {
      return params;
   }

   private String name;
   private String cls;
   private Hashtable params = new Hashtable();
}
