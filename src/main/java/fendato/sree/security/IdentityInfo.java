package fendato.sree.security;

import fendato.uql.util.Identity;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IdentityInfo describes a user, group or role for editing: its name,
 * password, emails, locale, roles and members. The members of a user are
 * the groups it belongs to; the members of a group are the users and
 * groups in it; the members of a role are the users and groups that have
 * it. Each member is a pair {type, name}.
 */
public class IdentityInfo implements XMLSerializable {
   /**
    * Create an empty identity info, to be filled by parseXML.
    */
   public IdentityInfo() {
   }

   /**
    * Create the identity info of an identity, reading its members from
    * the security provider.
    * @param identity a User, Group or Role.
    */
   public IdentityInfo(Identity identity) {
      this.type = identity.getType();
      this.name = identity.getName();
      SecurityProvider provider =
         SecurityEngine.getSecurity().getSecurityProvider();
      ArrayList members = new ArrayList();

      if(identity instanceof User) {
         User user = (User) identity;
         password = user.getPassword();
         locale = user.getLocale();
         emails = user.getEmails();
         roles = user.getRoles();

         for(int i = 0; i < user.getGroups().length; i++) {
            members.add(new String[] {"1", user.getGroups()[i]});
         }
      }
      else if(identity instanceof Group) {
         Group group = (Group) identity;
         locale = group.getLocale();
         roles = group.getRoles();
         addMembers(provider, members, false);
      }
      else if(identity instanceof Role) {
         Role role = (Role) identity;
         desc = role.getDescription();
         roles = role.getRoles();
         addMembers(provider, members, true);
      }

      this.members = (String[][]) members.toArray(new String[0][]);
   }

   /**
    * Add the users and groups that contain this group, or have this role.
    */
   private void addMembers(SecurityProvider provider, ArrayList members,
                           boolean role)
   {
      if(provider == null) {
         return;
      }

      String[] users = provider.getUsers();

      for(int i = 0; users != null && i < users.length; i++) {
         User user = provider.getUser(users[i]);

         if(user != null && contains(role ? user.getRoles() : user.getGroups()))
         {
            members.add(new String[] {"0", users[i]});
         }
      }

      String[] groups = provider.getGroups();

      for(int i = 0; groups != null && i < groups.length; i++) {
         Group group = provider.getGroup(groups[i]);

         if(group != null &&
            contains(role ? group.getRoles() : group.getGroups()))
         {
            members.add(new String[] {"1", groups[i]});
         }
      }
   }

   private boolean contains(String[] arr) {
      return arr != null && Arrays.asList(arr).contains(name);
   }

   /**
    * Get the type: 0 user, 1 group, 2 role.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the roles.
    */
   public String[] getRoles() {
      return roles;
   }

   /**
    * Get the members, each a pair {type, name}.
    */
   public String[][] getMembers() {
      return members;
   }

   /**
    * Set whether the values are byte encoded in the XML.
    */
   public void setEncoding(boolean encoding) {
      this.encoding = encoding;
   }

   /**
    * Create the file security identity this info describes. The groups of
    * a user are its members; the groups of a group are left empty, the
    * caller keeps them.
    */
   public Identity getIdentity() {
      if(type == Identity.USER) {
         FSUser user = new FSUser(name);
         user.setPassword(password);
         user.setLocale(locale);
         user.setEmails(emails);
         user.setRoles(roles);
         ArrayList groups = new ArrayList();

         for(int i = 0; i < members.length; i++) {
            if(!"0".equals(members[i][0])) {
               groups.add(members[i][1]);
            }
         }

         user.setGroups((String[]) groups.toArray(new String[groups.size()]));
         return user;
      }
      else if(type == Identity.GROUP) {
         FSGroup group = new FSGroup(name);
         group.setLocale(locale);
         group.setRoles(roles);
         return group;
      }

      FSRole role = new FSRole(name);
      role.setDescription(desc);
      role.setRoles(roles);
      return role;
   }

   /**
    * Write the info as an identityInfo element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<identityInfo type=\"" + type + "\">");
      writeValue(writer, "name", name);
      writeValue(writer, "password", password);
      writeValue(writer, "locale", locale);
      writeValue(writer, "description", desc);
      writer.print("<emails>");

      for(int i = 0; emails != null && i < emails.length; i++) {
         writeValue(writer, "email", emails[i]);
      }

      writer.print("</emails><roles>");

      for(int i = 0; roles != null && i < roles.length; i++) {
         writeValue(writer, "role", roles[i]);
      }

      writer.print("</roles><members>");

      for(int i = 0; members != null && i < members.length; i++) {
         writer.print("<member type=\"" + members[i][0] + "\">");
         writer.print("<![CDATA[" + encode(members[i][1]) + "]]></member>");
      }

      writer.println("</members></identityInfo>");
   }

   /**
    * Read the info from an identityInfo element.
    */
   public void parseXML(Element elem) throws Exception {
      type = Integer.parseInt(Tool.getAttribute(elem, "type"));
      name = readValue(elem, "name");
      password = readValue(elem, "password");
      locale = readValue(elem, "locale");
      desc = readValue(elem, "description");
      emails = readList(elem, "emails", "email");
      roles = readList(elem, "roles", "role");
      Element node = Tool.getChildNodeByTagName(elem, "members");
      NodeList list = node == null ? null :
         Tool.getChildNodesByTagName(node, "member");
      members = new String[list == null ? 0 : list.getLength()][];

      for(int i = 0; i < members.length; i++) {
         Element item = (Element) list.item(i);
         members[i] = new String[] {Tool.getAttribute(item, "type"),
                                    decode(Tool.getValue(item))};
      }
   }

   private void writeValue(PrintWriter writer, String tag, String val) {
      if(val != null) {
         writer.print("<" + tag + "><![CDATA[" + encode(val) + "]]></" + tag +
                      ">");
      }
   }

   // a field the page posts empty is an empty string
   private String readValue(Element elem, String tag) {
      Element node = Tool.getChildNodeByTagName(elem, tag);
      String val = node == null ? null : decode(Tool.getValue(node));
      return node != null && val == null ? "" : val;
   }

   private String[] readList(Element elem, String tag, String item) {
      Element node = Tool.getChildNodeByTagName(elem, tag);

      if(node == null) {
         return new String[0];
      }

      NodeList list = Tool.getChildNodesByTagName(node, item);
      String[] vals = new String[list.getLength()];

      for(int i = 0; i < vals.length; i++) {
         vals[i] = decode(Tool.getValue(list.item(i)));
      }

      return vals;
   }

   private String encode(String val) {
      return encoding && val != null ? Tool.byteEncode(val) : val;
   }

   private String decode(String val) {
      return encoding && val != null ? Tool.byteDecode(val) : val;
   }

   private int type;
   private String name;
   private String password;
   private String locale;
   private String desc;
   private String[] emails = new String[0];
   private String[] roles = new String[0];
   private String[][] members = new String[0][];
   private boolean encoding;
}
