/*
 * Stand-in for org.apache.jetspeed.om.profile.PSMLDocument of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.om.profile;

/**
 * The page markup (PSML) of a user or role: the portlets of the page.
 */
public class PSMLDocument {
   /**
    * Create a document of a name.
    */
   public PSMLDocument(String name) {
      this.name = name;
   }

   /**
    * Get the name of the document.
    */
   public String getName() {
      return name;
   }

   private String name;
}
