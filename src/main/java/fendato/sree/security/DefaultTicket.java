package fendato.sree.security;

import java.io.Serializable;

/**
 * DefaultTicket is the credential of a user name and password. Its string
 * form is "name:password".
 */
public class DefaultTicket implements Serializable {
   /**
    * Parse a ticket from its string form.
    * @param str the string "name:password".
    * @return the ticket.
    */
   public static DefaultTicket parse(String str) {
      int idx = str.indexOf(':');

      if(idx < 0) {
         return new DefaultTicket(str, null);
      }

      return new DefaultTicket(str.substring(0, idx), str.substring(idx + 1));
   }

   /**
    * Create a ticket.
    * @param name the user name.
    * @param password the password.
    */
   public DefaultTicket(String name, String password) {
      this.name = name;
      this.password = password;
   }

   /**
    * Get the user name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the password.
    */
   public String getPassword() {
      return password;
   }

   /**
    * Get the string form "name:password".
    */
   public String toString() {
      return name + ":" + (password == null ? "" : password);
   }

   private String name;
   private String password;
}
