package fendato.sree.security;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FSGroup, a group of the file security provider, stored in password.xml.
 */
public class FSGroup extends Group {
   /**
    * Create a group.
    */
   public FSGroup() {
      this(null);
   }

   /**
    * Create a group.
    * @param name the group name.
    */
   public FSGroup(String name) {
      super(name);
   }

   /**
    * Set the group name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Set the groups this group belongs to.
    */
   public void setGroups(String[] groups) {
      this.groups = groups == null ? new String[0] : groups;
   }

   /**
    * Set the roles of the group.
    */
   public void setRoles(String[] roles) {
      this.roles = roles == null ? new String[0] : roles;
   }

   /**
    * Set the locale of the group.
    */
   public void setLocale(String locale) {
      this.locale = locale;
   }

   /**
    * Write the group as an FSGroup element.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<FSGroup>");
      writeValue(writer, "name", name);
      writeValue(writer, "locale", locale);
      writeList(writer, "roles", "role", roles);
      writeList(writer, "groups", "group", groups);
      writer.println("</FSGroup>");
   }

   /**
    * Read the group from an FSGroup element.
    */
   public void parseXML(Element elem) throws Exception {
      name = readValue(elem, "name");
      locale = readValue(elem, "locale");
      roles = readList(elem, "roles", "role");
      groups = readList(elem, "groups", "group");
   }

   /**
    * Copy the group.
    */
   @Override
   public Object clone() {
      FSGroup group = new FSGroup(name);
      group.locale = locale;
      group.roles = roles.clone();
      group.groups = groups.clone();
      return group;
   }

   /**
    * Write a value as the escaped text of a tag, if not null. (A CDATA
    * section can't hold every value: a password hash may contain "]]>".)
    */
   static void writeValue(PrintWriter writer, String tag, String value) {
      if(value != null) {
         writer.println("<" + tag + ">" + Tool.escape(value) + "</" + tag + ">");
      }
   }

   /**
    * Write a list of values, each in a tag of its own, inside a tag.
    */
   static void writeList(PrintWriter writer, String tag, String item,
                         String[] values)
   {
      writer.print("<" + tag + ">");

      for(int i = 0; values != null && i < values.length; i++) {
         writer.print("<" + item + ">" + Tool.escape(values[i]) + "</" + item +
                      ">");
      }

      writer.println("</" + tag + ">");
   }

   /**
    * Read the value of a child tag, or null if absent.
    */
   static String readValue(Element elem, String tag) {
      Element node = Tool.getChildNodeByTagName(elem, tag);
      return node == null ? null : Tool.getValue(node);
   }

   /**
    * Read a list of values written by writeList.
    */
   static String[] readList(Element elem, String tag, String item) {
      Element node = Tool.getChildNodeByTagName(elem, tag);

      if(node == null) {
         return new String[0];
      }

      NodeList list = Tool.getChildNodesByTagName(node, item);
      String[] values = new String[list.getLength()];

      for(int i = 0; i < values.length; i++) {
         values[i] = Tool.getValue(list.item(i));
         values[i] = values[i] == null ? "" : values[i];
      }

      return values;
   }
}
