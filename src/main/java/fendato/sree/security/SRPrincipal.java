package fendato.sree.security;

import fendato.sree.ClientInfo;
import fendato.uql.XPrincipal;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SRPrincipal, the principal of a user logged in to the report server. It
 * keeps the client information, the roles and groups of the user and a
 * secure id given at login.
 */
public class SRPrincipal extends XPrincipal {
   /**
    * Create an empty principal, to be filled by parseXML.
    */
   public SRPrincipal() {
      this(new ClientInfo(null, null), new String[0], new String[0], 0L);
   }

   /**
    * Create a principal.
    * @param name the user name.
    * @param roles the roles of the user.
    * @param secureID the secure id.
    */
   public SRPrincipal(String name, String[] roles, long secureID) {
      this(new ClientInfo(name, null), roles, new String[0], secureID);
   }

   /**
    * Create a principal.
    * @param name the user name.
    * @param roles the roles of the user.
    * @param groups the groups of the user.
    * @param secureID the secure id.
    */
   public SRPrincipal(String name, String[] roles, String[] groups,
                      long secureID)
   {
      this(new ClientInfo(name, null), roles, groups, secureID);
   }

   /**
    * Create a principal.
    * @param user the client information.
    * @param roles the roles of the user.
    * @param groups the groups of the user.
    * @param secureID the secure id.
    */
   public SRPrincipal(ClientInfo user, String[] roles, String[] groups,
                      long secureID)
   {
      super(user.getUserName(), roles == null ? new String[0] : roles,
            groups == null ? new String[0] : groups);
      this.user = user;
      this.secureID = secureID;
   }

   /**
    * Get the client information.
    */
   public ClientInfo getUser() {
      return user;
   }

   /**
    * Get the secure id given at login.
    */
   public long getSecureID() {
      return secureID;
   }

   /**
    * Set whether the login of this principal is not recorded (for
    * principals made up by the server, such as a schedule task owner).
    */
   public void setIgnoreLogin(boolean ignore) {
      this.ignoreLogin = ignore;
   }

   /**
    * Check if the login of this principal is not recorded.
    */
   public boolean isIgnoreLogin() {
      return ignoreLogin;
   }

   /**
    * Write the principal as a principal element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<principal secureID=\"" + secureID + "\">");
      writeValue(writer, "name", name);
      writeValue(writer, "addr", user == null ? null : user.getIPAddress());

      for(int i = 0; roles != null && i < roles.length; i++) {
         writeValue(writer, "role", roles[i]);
      }

      for(int i = 0; groups != null && i < groups.length; i++) {
         writeValue(writer, "group", groups[i]);
      }

      Enumeration names = getPropertyNames();

      while(names.hasMoreElements()) {
         String key = (String) names.nextElement();
         writer.print("<property name=\"" + Tool.escape(key) + "\">");
         writer.print("<![CDATA[" + getProperty(key) + "]]></property>");
      }

      writer.println("</principal>");
   }

   /**
    * Read the principal from a principal element.
    */
   public void parseXML(Element elem) throws Exception {
      String str = Tool.getAttribute(elem, "secureID");
      secureID = str == null ? 0L : Long.parseLong(str);
      Element node = Tool.getChildNodeByTagName(elem, "name");
      name = node == null ? null : Tool.getValue(node);
      node = Tool.getChildNodeByTagName(elem, "addr");
      user = new ClientInfo(name, node == null ? null : Tool.getValue(node));
      roles = readList(elem, "role");
      groups = readList(elem, "group");
      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element prop = (Element) list.item(i);
         setProperty(Tool.getAttribute(prop, "name"), Tool.getValue(prop));
      }
   }

   private static void writeValue(PrintWriter writer, String tag, String val) {
      if(val != null) {
         writer.print("<" + tag + "><![CDATA[" + val + "]]></" + tag + ">");
      }
   }

   private static String[] readList(Element elem, String tag) {
      NodeList list = Tool.getChildNodesByTagName(elem, tag);
      ArrayList vals = new ArrayList();

      for(int i = 0; i < list.getLength(); i++) {
         vals.add(Tool.getValue(list.item(i)));
      }

      return (String[]) vals.toArray(new String[vals.size()]);
   }

   private ClientInfo user;
   private long secureID;
   private boolean ignoreLogin;
   private static final long serialVersionUID = 1L;
}
