package fendato.uql.erm;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VirtualPrivateModel is a virtual private model of a data model: a named
 * set of rules that limit what the users see of the model's data.
 */
public class VirtualPrivateModel implements XMLSerializable, Serializable, Cloneable {
   /**
    * Constructor used when a model is read from XML.
    */
   public VirtualPrivateModel() {
      super();
   }

   /**
    * Create a virtual private model.
    * @param name the name of the model.
    */
   public VirtualPrivateModel(String name) {
      this.name = name;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get the roles the model applies to.
    */
   public Iterator getRoles() {
      return roles.iterator();
   }

   /**
    * Get the number of roles the model applies to.
    */
   public int getRoleCount() {
      return roles.size();
   }

   /**
    * Check if the model applies to a role.
    */
   public boolean isRoleAssigned(String role) {
      return roles.contains(role);
   }

   /**
    * Make the model apply to a role.
    */
   public void addRole(String role) {
      if(!roles.contains(role)) {
         roles.add(role);
      }
   }

   /**
    * Make the model apply to no role.
    */
   public void removeAllRoles() {
      roles.clear();
   }

   /**
    * Get the priority of the model among the models of its data model.
    */
   public int getPriority() {
      return priority;
   }

   /**
    * Set the priority of the model.
    */
   public void setPriority(int priority) {
      this.priority = priority;
   }

   /**
    * Write the model.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<vpm name=\"" + Tool.escape(name) + "\" priority=\"" + priority +
                     "\">");

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(int i = 0; i < roles.size(); i++) {
         writer.println("<role><![CDATA[" + roles.get(i) + "]]></role>");
      }

      writer.println("</vpm>");
   }

   /**
    * Read the model written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
      String prio = Tool.getAttribute(elem, "priority");
      priority = prio == null ? 0 : Integer.parseInt(prio);
      roles.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "role");

      for(int i = 0; i < list.getLength(); i++) {
         roles.add(Tool.getValue(list.item(i)));
      }
   }

   /**
    * Make a copy that shares no roles with this model.
    */
   @Override
   public Object clone() {
      try {
         VirtualPrivateModel vpm = (VirtualPrivateModel) super.clone();
         vpm.roles = (ArrayList) roles.clone();
         return vpm;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the name.
    */
   public String toString() {
      return name;
   }

   private String name;
   private String desc;
   private int priority;
   private ArrayList roles = new ArrayList();
}
