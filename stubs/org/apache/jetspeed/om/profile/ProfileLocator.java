/*
 * Stand-in for org.apache.jetspeed.om.profile.ProfileLocator of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.om.profile;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.Role;

/**
 * Names the page of a user or a role for a media type.
 */
public class ProfileLocator {
   /**
    * Set the user whose page this is.
    */
   public void setUser(JetspeedUser user) {
      this.user = user.getUserName();
   }

   /**
    * Set the role whose page this is.
    */
   public void setRole(Role role) {
      this.role = role.getName();
   }

   /**
    * Set the media type of the page (html ...).
    */
   public void setMediaType(String mediaType) {
      this.mediaType = mediaType;
   }

   /**
    * Get the path of the page: user/NAME/TYPE or role/NAME/TYPE.
    */
   public String getPath() {
      return (user != null ? "user/" + user : "role/" + role) + "/" + mediaType;
   }

   private String user;
   private String role;
   private String mediaType;
}
