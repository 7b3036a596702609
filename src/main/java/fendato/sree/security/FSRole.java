package fendato.sree.security;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * FSRole, a role of the file security provider, stored in role.xml.
 */
public class FSRole extends Role {
   /**
    * Create a role.
    */
   public FSRole() {
      this(null);
   }

   /**
    * Create a role.
    * @param name the role name.
    */
   public FSRole(String name) {
      super(name);
   }

   /**
    * Set the role name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Set the roles this role inherits.
    */
   public void setRoles(String[] roles) {
      this.roles = roles == null ? new String[0] : roles;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Write the role as an FSRole element.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<FSRole>");
      FSGroup.writeValue(writer, "name", name);
      FSGroup.writeValue(writer, "description", desc);
      FSGroup.writeList(writer, "roles", "role", roles);
      writer.println("</FSRole>");
   }

   /**
    * Read the role from an FSRole element.
    */
   public void parseXML(Element elem) throws Exception {
      name = FSGroup.readValue(elem, "name");
      desc = FSGroup.readValue(elem, "description");
      roles = FSGroup.readList(elem, "roles", "role");
   }

   /**
    * Copy the role.
    */
   @Override
   public Object clone() {
      FSRole role = new FSRole(name);
      role.desc = desc;
      role.roles = roles.clone();
      return role;
   }
}
