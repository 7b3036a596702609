package fendato.sree.security;


import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * FSUser, a user of the file security provider, stored in password.xml.
 */
public class FSUser extends User {
   /**
    * Create a user.
    */
   public FSUser() {
      this(null);
   }

   /**
    * Create a user.
    * @param name the user name.
    */
   public FSUser(String name) {
      super(name);
   }

   /**
    * Set the user name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Set the hashed password.
    */
   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Set the email addresses.
    */
   public void setEmails(String[] emails) {
      this.emails = emails == null ? new String[0] : emails;
   }

   /**
    * Set the groups the user belongs to.
    */
   public void setGroups(String[] groups) {
      this.groups = groups == null ? new String[0] : groups;
   }

   /**
    * Set the roles of the user.
    */
   public void setRoles(String[] roles) {
      this.roles = roles == null ? new String[0] : roles;
   }

   /**
    * Set the locale of the user.
    */
   public void setLocale(String locale) {
      this.locale = locale;
   }

   /**
    * Write the user as an FSUser element.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<FSUser>");
      FSGroup.writeValue(writer, "name", name);
      FSGroup.writeValue(writer, "password", password);
      FSGroup.writeValue(writer, "locale", locale);
      FSGroup.writeList(writer, "emails", "email", emails);
      FSGroup.writeList(writer, "roles", "role", roles);
      FSGroup.writeList(writer, "groups", "group", groups);
      writer.println("</FSUser>");
   }

   /**
    * Read the user from an FSUser element.
    */
   public void parseXML(Element elem) throws Exception {
      name = FSGroup.readValue(elem, "name");
      password = FSGroup.readValue(elem, "password");
      locale = FSGroup.readValue(elem, "locale");
      emails = FSGroup.readList(elem, "emails", "email");
      roles = FSGroup.readList(elem, "roles", "role");
      groups = FSGroup.readList(elem, "groups", "group");
   }

   /**
    * Copy the user.
    */
   @Override
   public Object clone() {
      FSUser user = new FSUser(name);
      user.password = password;
      user.locale = locale;
      user.emails = emails.clone();
      user.roles = roles.clone();
      user.groups = groups.clone();
      return user;
   }
}
