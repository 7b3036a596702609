package fendato.uql;

import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ConditionList is a list of condition items joined by junction operators,
 * condition, junction, condition... A higher level nests items, like
 * parentheses.
 */
public class ConditionList implements ConditionListWrapper, XMLSerializable,
   Cloneable, Serializable
{
   /**
    * Get the condition list: this list.
    */
   @Override
   public ConditionList getConditionList() {
      return this;
   }

   /**
    * Check if the list holds no item.
    */
   @Override
   public boolean isEmpty() {
      return items.size() == 0;
   }

   /**
    * Get the number of items.
    */
   public int getSize() {
      return items.size();
   }

   /**
    * Get the item at the index.
    */
   public HierarchyItem getItem(int idx) {
      return (HierarchyItem) items.elementAt(idx);
   }

   /**
    * Get the condition item at the index, or null if it is a junction.
    */
   public ConditionItem getConditionItem(int idx) {
      Object item = items.elementAt(idx);
      return item instanceof ConditionItem ? (ConditionItem) item : null;
   }

   /**
    * Get the first condition item on a column.
    * @param attr the column.
    * @return the condition item, or null if no condition is on the column.
    */
   public ConditionItem getConditionItem(fendato.uql.erm.DataRef attr) {
      for(int i = 0; i < items.size(); i++) {
         ConditionItem item = getConditionItem(i);

         if(item != null && item.getAttribute() != null &&
            item.getAttribute().equals(attr))
         {
            return item;
         }
      }

      return null;
   }

   /**
    * Get the junction at the index, or null if it is a condition.
    */
   public JunctionOperator getJunctionOperator(int idx) {
      Object item = items.elementAt(idx);
      return item instanceof JunctionOperator ? (JunctionOperator) item : null;
   }

   /**
    * Get the condition of the item at the index, or null if it is a
    * junction.
    */
   public XCondition getXCondition(int idx) {
      ConditionItem item = getConditionItem(idx);
      return item == null ? null : item.getXCondition();
   }

   /**
    * Get the condition of the item at the index, or null if it is a
    * junction or its condition is not a Condition.
    */
   public Condition getCondition(int idx) {
      XCondition cond = getXCondition(idx);
      return cond instanceof Condition ? (Condition) cond : null;
   }

   /**
    * Get the column of the condition at the index, or null if it is a
    * junction.
    */
   public fendato.uql.erm.DataRef getAttribute(int idx) {
      ConditionItem item = getConditionItem(idx);
      return item == null ? null : item.getAttribute();
   }

   /**
    * Get the number of conditions, not counting the junctions.
    */
   public int getConditionSize() {
      int count = 0;

      for(int i = 0; i < items.size(); i++) {
         count += isConditionItem(i) ? 1 : 0;
      }

      return count;
   }

   /**
    * Replace the condition at the index, keeping its level.
    */
   public void setConditionItem(int idx, fendato.uql.erm.DataRef attr, XCondition cond) {
      setItem(idx, new ConditionItem(attr, cond, getItem(idx).getLevel()));
   }

   /**
    * Get the variables the conditions refer to.
    */
   public fendato.uql.schema.UserVariable[] getAllVariables() {
      Vector vars = new Vector();

      for(int i = 0; i < items.size(); i++) {
         XCondition cond = getXCondition(i);

         if(cond instanceof Condition) {
            fendato.uql.schema.UserVariable[] arr = ((Condition) cond).getAllVariables();

            for(int j = 0; j < arr.length; j++) {
               vars.addElement(arr[j]);
            }
         }
      }

      fendato.uql.schema.UserVariable[] arr = new fendato.uql.schema.UserVariable[vars.size()];
      vars.copyInto(arr);
      return arr;
   }

   /**
    * Replace the variables of the conditions by their values in the table.
    */
   public void replaceVariables(VariableTable vars) {
      for(int i = 0; i < items.size(); i++) {
         XCondition cond = getXCondition(i);

         if(cond instanceof Condition) {
            ((Condition) cond).replaceVariable(vars);
         }
      }
   }

   /**
    * Check if the item at the index is a condition.
    */
   public boolean isConditionItem(int idx) {
      return items.elementAt(idx) instanceof ConditionItem;
   }

   /**
    * Check if the item at the index is a junction.
    */
   public boolean isJunctionOperator(int idx) {
      return items.elementAt(idx) instanceof JunctionOperator;
   }

   /**
    * Add an item at the end.
    */
   public void append(HierarchyItem item) {
      items.addElement(item);
   }

   /**
    * Insert an item at the index.
    */
   public void insert(int idx, HierarchyItem item) {
      items.insertElementAt(item, idx);
   }

   /**
    * Replace the item at the index.
    */
   public void setItem(int idx, HierarchyItem item) {
      items.setElementAt(item, idx);
   }

   /**
    * Remove the item at the index.
    */
   public void remove(int idx) {
      items.removeElementAt(idx);
   }

   /**
    * Remove all items.
    */
   public void removeAllItems() {
      items.removeAllElements();
   }

   /**
    * Remove junctions left at the start or the end, or next to another
    * junction.
    */
   public void trim() {
      for(int i = items.size() - 1; i >= 0; i--) {
         if(isJunctionOperator(i) && (i == 0 || i == items.size() - 1 ||
            isJunctionOperator(i - 1)))
         {
            items.removeElementAt(i);
         }
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<conditions>");

      for(int i = 0; i < items.size(); i++) {
         getItem(i).writeXML(writer);
      }

      writer.println("</conditions>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      items.removeAllElements();
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);
         HierarchyItem item = null;

         if("conditionItem".equals(node.getNodeName())) {
            item = new ConditionItem();
         }
         else if("junctionOperator".equals(node.getNodeName())) {
            item = new JunctionOperator();
         }

         if(item != null) {
            item.parseXML((Element) node);
            items.addElement(item);
         }
      }
   }

   @Override
   public Object clone() {
      try {
         ConditionList list = (ConditionList) super.clone();
         list.items = new Vector();

         for(int i = 0; i < items.size(); i++) {
            list.items.addElement(getItem(i).clone());
         }

         return list;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form of the items.
    */
   @Override
   public String toString() {
      return "ConditionList" + items;
   }

   private Vector items = new Vector();
}
