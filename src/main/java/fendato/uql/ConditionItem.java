package fendato.uql;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * ConditionItem is a condition on a column, an item of a condition list.
 */
public class ConditionItem implements HierarchyItem {
   /**
    * Create an empty item.
    */
   public ConditionItem() {
      super();
   }

   /**
    * Create an item at a level with an empty condition.
    */
   public ConditionItem(int level) {
      this.level = level;
   }

   /**
    * Create a condition on a column at a level.
    */
   public ConditionItem(DataRef attr, XCondition cond, int level) {
      this.attr = attr;
      this.cond = cond;
      this.level = level;
   }

   /**
    * Get the column.
    */
   public DataRef getAttribute() {
      return attr;
   }

   /**
    * Set the column.
    */
   public void setAttribute(DataRef attr) {
      this.attr = attr;
   }

   /**
    * Get the condition.
    */
   public XCondition getXCondition() {
      return cond;
   }

   /**
    * Set the condition.
    */
   public void setXCondition(XCondition cond) {
      this.cond = cond;
   }

   /**
    * Get the condition, if it is a value condition.
    */
   public Condition getCondition() {
      return cond instanceof Condition ? (Condition) cond : null;
   }

   /**
    * Set the condition.
    */
   public void setCondition(XCondition cond) {
      this.cond = cond;
   }

   @Override
   public int getLevel() {
      return level;
   }

   @Override
   public void setLevel(int level) {
      this.level = level;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<conditionItem level=\"" + level + "\">");

      if(attr != null) {
         attr.writeXML(writer);
      }

      if(cond != null) {
         cond.writeXML(writer);
      }

      writer.println("</conditionItem>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      level = Integer.parseInt(Tool.getAttribute(elem, "level"));
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      attr = node == null ? null : AbstractDataRef.createDataRef(node);
      node = Tool.getChildNodeByTagName(elem, "condition");

      if(node != null) {
         String cls = Tool.getAttribute(node, "class");
         cond = (XCondition) Class.forName(cls == null ? Condition.class.getName() : cls)
            .getConstructor().newInstance();
         cond.parseXML(node);
      }
   }

   @Override
   public Object clone() {
      try {
         ConditionItem item = (ConditionItem) super.clone();
         item.attr = attr == null ? null : (DataRef) attr.clone();
         item.cond = cond == null ? null : (XCondition) cond.clone();
         return item;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form, the column and the condition.
    */
   @Override
   public String toString() {
      return "[" + attr + "][" + cond + "]";
   }

   /**
    * Get the string form.
    * @param indent true to indent it by its level, as in a list of
    * conditions shown one a line.
    */
   public String toString(boolean indent) {
      StringBuffer sb = new StringBuffer();

      for(int i = 0; indent && i < level; i++) {
         sb.append("   ");
      }

      return sb.append(toString()).toString();
   }

   private DataRef attr;
   private XCondition cond;
   private int level;
}
