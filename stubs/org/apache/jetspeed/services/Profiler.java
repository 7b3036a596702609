/*
 * Stand-in for org.apache.jetspeed.services.Profiler of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.services;

import org.apache.jetspeed.om.profile.Profile;
import org.apache.jetspeed.om.profile.ProfileLocator;

/**
 * The portal's profiler service: makes profiles and their locators.
 */
public class Profiler {
   /**
    * Make an empty profile.
    */
   public static Profile createProfile() {
      return new Profile();
   }

   /**
    * Make an empty profile locator.
    */
   public static ProfileLocator createLocator() {
      return new ProfileLocator();
   }
}
