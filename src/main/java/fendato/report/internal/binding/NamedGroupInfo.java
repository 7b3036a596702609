package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.uql.ConditionList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * User defined groups.
 */
public class NamedGroupInfo implements Serializable, Cloneable {
   /**
    * Create an instance of named group information.
    */
   public NamedGroupInfo() {
      reset();
   }

   /**
    * Reset all values to default.
    */
   public void reset() {
      groups.removeAllElements();
      conditions.clear();
   }

   /**
    * Get the group name list.
    */
   public String[] getGroupNames() {
      String[] arr = new String[groups.size()];

      groups.copyInto(arr);
      return arr;
   }

   /**
    * Get a group name at the specified position.
    */
   public String getGroupName(int idx) {
      // An out-of-range index returns null instead of throwing.
      return (idx >= 0 && idx < groups.size()) ? (String) groups.elementAt(idx) : null;
   }

   /**
    * Add a group name. If the name already exists, this method does nothing.
    */
   public void addGroupName(String name) {
      // Names stay unique and keep the order of their first addition.
      if(!groups.contains(name)) {
         groups.addElement(name);
      }
   }

   /**
    * Remove a group.
    */
   public void removeGroupName(String name) {
      // An unknown name gives index -1, which the int overload ignores.
      removeGroupName(groups.indexOf(name));
   }

   /**
    * Remove a group at the specified position.
    */
   public void removeGroupName(int idx) {
      if(idx >= 0 && idx < groups.size()) {
	 // The condition is dropped together with the name, so no condition is left without a group.
	 conditions.remove(groups.elementAt(idx));
	 groups.removeElementAt(idx);
      }
   }

   /**
    * Get the group condition.
    */
   public ConditionList getGroupCondition(String name) {
      ConditionList list = (ConditionList) conditions.get(name);
      // An unknown group gets a new empty list that is not stored. Changes to it are kept only if
      // passed to setGroupCondition.
      return (list == null) ? new ConditionList() : list;
   }

   /**
    * Set a group condition.
    */
   public void setGroupCondition(String name, ConditionList list) {
      // Setting a condition also registers the name, so every condition key appears in groups.
      addGroupName(name);
      conditions.put(name, list);
   }

   private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
      in.defaultReadObject();
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
      NamedGroupInfo binfo = (NamedGroupInfo) super.clone();

      // The table and list are copied, but the ConditionList objects are shared with the original.
      binfo.conditions = (Hashtable) conditions.clone();
      binfo.groups = (Vector) groups.clone();

      return binfo;
      }
      catch(Exception e) {
	 // A failed clone is logged and null is returned.
	 ReportLog.print(e);
	 return null;
      }
   }

   /**
    * Write XML definition:
    * <namedgroups>
    *   <namedGroup><![CDATA[name]]>
    *   ...condition list...
    *   </namedGroup>
    *   ...
    * </namedgroups>
    */
   public void writeXML(PrintWriter writer) {
      String[] gnames = getGroupNames();

      // Nothing is written when there are no groups, not even an empty element.
      if(gnames.length > 0) {
         writer.println("<namedgroups>");

         for(int i = 0; i < gnames.length; i++) {
	    writer.println("<namedGroup><![CDATA[" + gnames[i] + "]]>");
	    // A group without a stored condition writes an empty condition list.
	    getGroupCondition(gnames[i]).writeXML(writer);
	    writer.println("</namedGroup>");
	 }

         writer.println("</namedgroups>");
      }
   }

   /**
    * Condition hashtables.
    */
   Hashtable conditions = new Hashtable();
   /**
    * Grouping names.
    */
   Vector groups = new Vector();
}
