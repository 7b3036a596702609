package fendato.uql;

import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XDataSelection is a selection from a data model: the model it selects
 * from (the source), the attributes it selects and the conditions the rows
 * meet. The conditions are a condition list; they can also be read and added
 * one by one, each with the junction that joins it to the one before.
 */
public class XDataSelection implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an empty selection.
    * @param conditionList true for a selection whose conditions are edited as
    * a condition list, false for one whose conditions are added one by one.
    * Both forms keep the conditions in one condition list.
    */
   public XDataSelection(boolean conditionList) {
      super();
   }

   /**
    * Create an empty selection with a name.
    */
   public XDataSelection(String name) {
      this(true);
      this.name = name;
   }

   /**
    * Get the source, the name of the data model selected from.
    */
   public String getSource() {
      return source;
   }

   /**
    * Set the source, the name of the data model selected from.
    */
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Get the selected attributes.
    */
   public ColumnSelection getColumnSelection() {
      return columns;
   }

   /**
    * Set the selected attributes.
    */
   public void setColumnSelection(ColumnSelection columns) {
      this.columns = columns == null ? new ColumnSelection() : columns;
   }

   /**
    * Get the number of selected attributes.
    */
   public int getAttributeCount() {
      return columns.getAttributeCount();
   }

   /**
    * Get a selected attribute.
    */
   public DataRef getAttribute(int idx) {
      return columns.getAttribute(idx);
   }

   /**
    * Get the selected attributes.
    */
   public Enumeration getAttributes() {
      return columns.getAttributes();
   }

   /**
    * Select an attribute.
    */
   public void addAttribute(DataRef ref) {
      columns.addAttribute(ref);
   }

   /**
    * Clear the selected attributes.
    */
   public void removeAllAttributes() {
      columns.removeAllAttributes();
   }

   /**
    * Get the conditions.
    */
   public ConditionList getConditionList() {
      return conds;
   }

   /**
    * Set the conditions.
    */
   public void setConditionList(ConditionList conds) {
      this.conds = conds == null ? new ConditionList() : conds;
   }

   /**
    * Get the number of conditions.
    */
   public int getConditionCount() {
      return conds.getConditionSize();
   }

   /**
    * Get a condition.
    */
   public XCondition getCondition(int idx) {
      return getItem(idx).getXCondition();
   }

   /**
    * Get the attribute a condition applies to.
    */
   public AttributeRef getConditionAttribute(int idx) {
      DataRef ref = getItem(idx).getAttribute();
      return ref instanceof AttributeRef ? (AttributeRef) ref :
         ref == null ? null : new AttributeRef(ref.getEntity(), ref.getAttribute());
   }

   /**
    * Get the junction (JunctionOperator.AND or OR) that joins a condition to
    * the one before it; AND for the first.
    */
   public int getJunction(int idx) {
      int pos = indexOfCondition(idx);

      if(pos > 0 && conds.isJunctionOperator(pos - 1)) {
         return conds.getJunctionOperator(pos - 1).getJunction();
      }

      return JunctionOperator.AND;
   }

   /**
    * Add a condition.
    * @param attr the attribute the condition applies to.
    * @param cond the condition.
    * @param junction the junction (JunctionOperator.AND or OR) that joins it
    * to the condition before it.
    */
   public void addCondition(AttributeRef attr, XCondition cond, int junction) {
      if(conds.getSize() > 0) {
         conds.append(new JunctionOperator(junction, 0));
      }

      conds.append(new ConditionItem(attr, cond, 0));
   }

   /**
    * Check if the rows are grouped in the database (SQL group by), by the
    * group info of the selection.
    */
   public boolean isSQLGroup() {
      return sqlgroup;
   }

   /**
    * Set if the rows are grouped in the database (SQL group by).
    */
   public void setSQLGroup(boolean sqlgroup) {
      this.sqlgroup = sqlgroup;
   }

   /**
    * Get the attributes the rows are grouped by, or null.
    */
   public GroupInfo getGroup() {
      return group;
   }

   /**
    * Set the attributes the rows are grouped by.
    */
   public void setGroup(GroupInfo group) {
      this.group = group;
   }

   /**
    * Check if only distinct rows are selected.
    */
   public boolean isDistinct() {
      return distinct;
   }

   /**
    * Set if only distinct rows are selected.
    */
   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   /**
    * Get the variables of the conditions.
    */
   public UserVariable[] getAllVariables() {
      return conds.getAllVariables();
   }

   /**
    * Get the condition item of a condition.
    */
   private ConditionItem getItem(int idx) {
      return conds.getConditionItem(indexOfCondition(idx));
   }

   /**
    * Get the index in the condition list of a condition.
    */
   private int indexOfCondition(int idx) {
      for(int i = 0; i < conds.getSize(); i++) {
         if(conds.isConditionItem(i) && idx-- == 0) {
            return i;
         }
      }

      throw new ArrayIndexOutOfBoundsException(idx);
   }

   /**
    * Write the selection as XML.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<dataselection");

      if(source != null) {
         writer.print(" source=\"" + Tool.escape(source) + "\"");
      }

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      writer.println(">");
      columns.writeXML(writer);
      conds.writeXML(writer);
      writer.println("</dataselection>");
   }

   /**
    * Read the selection from XML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      source = Tool.getAttribute(elem, "source");
      name = Tool.getAttribute(elem, "name");
      columns = new ColumnSelection();
      conds = new ConditionList();
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);

         if("ColumnSelection".equals(node.getNodeName())) {
            columns.parseXML((Element) node);
         }
         else if("conditions".equals(node.getNodeName())) {
            conds.parseXML((Element) node);
         }
      }
   }

   /**
    * Clone the selection with its attributes and conditions.
    */
   @Override
   public Object clone() {
      try {
         XDataSelection sel = (XDataSelection) super.clone();
         sel.columns = (ColumnSelection) columns.clone();
         sel.conds = (ConditionList) conds.clone();
         return sel;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof XDataSelection)) {
         return false;
      }

      XDataSelection sel = (XDataSelection) obj;
      return Tool.equals(source, sel.source) && columns.equals(sel.columns) &&
         conds.toString().equals(sel.conds.toString());
   }

   @Override
   public int hashCode() {
      return (source == null ? 0 : source.hashCode()) + columns.hashCode() +
         conds.toString().hashCode();
   }

   private String name;
   private String source;
   private ColumnSelection columns = new ColumnSelection();
   private ConditionList conds = new ConditionList();
   private transient GroupInfo group;
   private boolean sqlgroup;
   private boolean distinct;
}
