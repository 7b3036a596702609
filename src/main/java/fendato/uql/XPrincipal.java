package fendato.uql;

import fendato.report.ReportLog;
import fendato.uql.util.XSessionService;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;

/**
 * XPrincipal, principal for authentication.
 */
public class XPrincipal implements java.security.Principal,
	Serializable, Cloneable {
   /**
    * The variable stores currrent locale setting.
    */
   public static final String LOCALE = "locale";

   /**
    * The administrator property flag. If set to true, the user is an admin.
    */
   public static final String ADMIN = "__admin__";

   /**
    * Anonymous user name
    */
   public static final String ANONYMOUS = "anonymous";

   /**
    * Is administrator.
    */
   public static boolean isAdmin(String role) {
      return ADMINISTRATOR.equals(role) || ADMINISTRATOR_R.equals(role);
   }

   /**
    * Construtor with user name.
    */
   public XPrincipal(String user) {
      // Empty arrays rather than null, so getRoles and getGroups return non-null here.
      this(user, new String[0], new String[0]);
   }

   /**
    * Conctuctor with user name and associated roles.
    * @param user user name.
    * @param roles user roles.
    * @param groups user groups.
    */
   public XPrincipal(String user, String[] roles, String[] groups) {
      this.name = user;
      this.roles = roles;
      this.groups = groups;
      // Each constructed instance gets its own session ID for this user.
      this.sessionID = XSessionService.createSessionID("usr_", user);
      this.prop = new Properties();
   }

   /**
    * Get user name.
    * @return user name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get user roles.
    * @return user roles.
    */
   public String[] getRoles() {
      return roles;
   }

   /**
    * Get user groups.
    * @return user groups.
    */
   public String[] getGroups() {
      return groups;
   }

   /**
    * Get the session id assoicated with this user.
    */
   public String getSessionID() {
      return sessionID;
   }

   /**
    * Set to admin.
    */
   public void setAdmin(boolean admin) {
      prop.setProperty(ADMIN, admin + "");
   }

   /**
    * Check if is admin user.
    */
   public boolean isAdmin() {
      // A stored "true" flag grants admin at once; "false" or no flag still falls through to the
      // role check.
      if("true".equals(prop.getProperty(ADMIN))) {
         return true;
      }

      String[] roles = getRoles();

      // A null roles array counts as no roles.
      for(int i = 0; roles != null && i < roles.length; i++) {
         if(isAdmin(roles[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Set a property of this user.
    * @param name property name.
    * @param value property value.
    */
   public void setProperty(String name, String value) {
      // Null and empty values both remove the entry, so getProperty returns null for either.
      if(value != null && !value.equals("")) {
         prop.put(name, value);
      }
      else {
         prop.remove(name);
      }
   }

   /**
    * Get a property of user.
    * @param name property name.
    */
   public String getProperty(String name) {
      return prop.getProperty(name);
   }

   /**
    * Get all the property names of this user.
    */
   public Enumeration getPropertyNames() {
      return prop.propertyNames();
   }

   /**
    * Check if another principal has the same name as this user.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof Principal)) {
         return false;
      }

      // Any Principal with the same name is equal, whatever its roles, groups or properties;
      // hashCode is built from the name alone to match.
      return ((Principal) obj).getName().equals(name);
   }

   /**
    * Get a hashCode of this user.
    */
   public int hashCode() {
      return name.hashCode();
   }

   /**
    * Get a string representation of this user.
    */
   public String toString() {
      return name;
   }

   /**
    * Get a string for displaying in the GUI.
    */
   public String toView() {
      return name;
   }

   /**
    * Get the identity hash code of this object.
    */
   public int addr() {
      // Object's identity hash, which tells apart instances that hashCode treats as equal because
      // they share a name.
      return super.hashCode();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
	 XPrincipal obj = (XPrincipal) super.clone();
         // Only the properties are copied, so setProperty on the clone leaves the original alone;
         // the roles and groups arrays and the session ID are shared.
         obj.prop = (Properties) prop.clone();

	 return obj;
      }
      catch(Exception e) {
	 ReportLog.print(e, ReportLog.ERROR);
	 return null;
      }
   }

   private static final long serialVersionUID = 615300870728701542L;

   protected String name;
   protected String roles[];
   protected String groups[];
   protected String sessionID;
   protected Properties prop;

   public static String ADMINISTRATOR = "Administrator";
   public static String ADMINISTRATOR_R = "AdministratorR";
   public static String EVERYONE = "Everyone";
}
