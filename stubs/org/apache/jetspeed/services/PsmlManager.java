/*
 * Stand-in for org.apache.jetspeed.services.PsmlManager of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.services;

import java.util.Hashtable;

import org.apache.jetspeed.om.profile.PSMLDocument;
import org.apache.jetspeed.om.profile.Profile;
import org.apache.jetspeed.om.profile.ProfileLocator;

/**
 * The portal's store of page documents, kept in memory by their locator's
 * path.
 */
public class PsmlManager {
   /**
    * Get the document a locator names, null if there is none.
    */
   public static PSMLDocument getDocument(ProfileLocator locator) {
      return (PSMLDocument) documents.get(locator.getPath());
   }

   /**
    * Store the document of a profile.
    */
   public static PSMLDocument createDocument(Profile profile) {
      if(profile.getDocument() != null) {
         documents.put(profile.getPath(), profile.getDocument());
      }

      return profile.getDocument();
   }

   /**
    * Remove the document a locator names.
    */
   public static void removeDocument(ProfileLocator locator) {
      documents.remove(locator.getPath());
   }

   private static Hashtable documents = new Hashtable();
}
