/*
 * Stand-in for org.apache.jetspeed.om.profile.Profile of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.om.profile;

/**
 * A page of a user or role with its document.
 */
public class Profile extends ProfileLocator {
   /**
    * Get the document of the page.
    */
   public PSMLDocument getDocument() {
      return document;
   }

   /**
    * Set the document of the page.
    */
   public void setDocument(PSMLDocument document) {
      this.document = document;
   }

   private PSMLDocument document;
}
