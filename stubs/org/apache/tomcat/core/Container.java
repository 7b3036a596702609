/*
 * Stand-in for the Tomcat 3.x embedding API (org.apache.tomcat), which no
 * Maven registry serves. Only the members TomcatAdapter calls; the servlets
 * are served by the embedded Tomcat 5.0 (org.apache.catalina.startup.Embedded).
 */
package org.apache.tomcat.core;

import java.util.Hashtable;

/**
 * The notes (per-server values) of a context.
 */
public class Container {
   /**
    * Set a note.
    */
   public void setNote(int id, Object value) {
      notes.put(Integer.valueOf(id), value);
   }

   private Hashtable notes = new Hashtable();
}
