package fendato.uql.asset;

import fendato.uql.ConditionList;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * NamedGroupInfo holds the groups of a named group assembly: each group has a
 * name and the condition the values of the group meet. It is passed between
 * the worksheet client and the server in grouping events and commands.
 */
public class NamedGroupInfo implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create an empty named group info.
    */
   public NamedGroupInfo() {
      super();
   }

   /**
    * Get the group names, in the order they were added.
    */
   public String[] getGroupNames() {
      String[] arr = new String[names.size()];

      names.copyInto(arr);
      return arr;
   }

   /**
    * Get the condition of a group.
    * @param name the group name.
    * @return the condition, or null if no such group.
    */
   public ConditionList getGroupCondition(String name) {
      return (ConditionList) conds.get(name);
   }

   /**
    * Set the condition of a group, adding the group if it is new.
    * @param name the group name.
    * @param cond the condition the values of the group meet.
    */
   public void setGroupCondition(String name, ConditionList cond) {
      if(!names.contains(name)) {
         names.addElement(name);
      }

      conds.put(name, cond);
   }

   /**
    * Write the groups as xml.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<namedGroupInfo>");

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.elementAt(i);
         writer.println("<group name=\"" + Tool.escape(name) + "\">");
         ((ConditionList) conds.get(name)).writeXML(writer);
         writer.println("</group>");
      }

      writer.println("</namedGroupInfo>");
   }

   /**
    * Read the groups from xml.
    */
   public void parseXML(Element elem) throws Exception {
      names.removeAllElements();
      conds.clear();
      NodeList nodes = Tool.getChildNodesByTagName(elem, "group");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element gnode = (Element) nodes.item(i);
         Element cnode = Tool.getChildNodeByTagName(gnode, "conditions");
         ConditionList cond = new ConditionList();

         if(cnode != null) {
            cond.parseXML(cnode);
         }

         setGroupCondition(Tool.getAttribute(gnode, "name"), cond);
      }
   }

   /**
    * Clone the named group info; the conditions are cloned too.
    */
   public Object clone() {
      try {
         NamedGroupInfo info = (NamedGroupInfo) super.clone();
         info.names = (Vector) names.clone();
         info.conds = new Hashtable();
         Enumeration keys = conds.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            info.conds.put(key, ((ConditionList) conds.get(key)).clone());
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Vector names = new Vector();
   private Hashtable conds = new Hashtable();
}
