package fendato.uql.viewsheet;

import fendato.uql.ColumnSelection;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.DataRefWrapper;
import fendato.uql.schema.XSchema;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * VSDimensionRef is a dimension (a group column) bound to a viewsheet
 * assembly. The column is a dynamic value: a name, a variable or a script;
 * a date column may be grouped by a date level. At runtime the reference
 * holds the column of the data it was resolved to.
 */
public class VSDimensionRef extends AbstractDataRef implements VSDataRef, DataRefWrapper {
   /**
    * Create a dimension without a column.
    */
   public VSDimensionRef() {
      super();
   }

   /**
    * Create a dimension of a column.
    */
   public VSDimensionRef(DataRef ref) {
      this();
      groupValue.setDValue(ref.getName());
      dataRef = ref;
   }

   /**
    * Get the design value of the group column.
    */
   public String getGroupColumnValue() {
      return groupValue.getDValue();
   }

   /**
    * Set the design value of the group column: a name, a variable or a
    * script.
    */
   public void setGroupColumnValue(String value) {
      groupValue.setDValue(value);
   }

   /**
    * Get the column the dimension was resolved to, or null.
    */
   public DataRef getDataRef() {
      return dataRef;
   }

   /**
    * Set the column the dimension refers to.
    */
   public void setDataRef(DataRef dataRef) {
      this.dataRef = dataRef;
   }

   /**
    * Get the design value of the date level.
    */
   public String getDateLevelValue() {
      return levelValue.getDValue();
   }

   /**
    * Set the design value of the date level.
    */
   public void setDateLevelValue(String value) {
      levelValue.setDValue(value);
   }

   /**
    * Get the date level the column is grouped by, 0 for none.
    */
   public int getDateLevel() {
      Object level = levelValue.getRuntimeValue(true);

      try {
         return level == null ? 0 : Integer.parseInt(level.toString());
      }
      catch(NumberFormatException ex) {
         return 0;
      }
   }

   /**
    * Check if the dimension is shown as a continuous time series.
    */
   public boolean isTimeSeries() {
      return timeSeries;
   }

   /**
    * Set whether the dimension is shown as a continuous time series.
    */
   public void setTimeSeries(boolean timeSeries) {
      this.timeSeries = timeSeries;
   }

   /**
    * Check if the column holds dates or times.
    */
   public boolean isDateTime() {
      String dtype = getDataType();
      return XSchema.DATE.equals(dtype) || XSchema.TIME_INSTANT.equals(dtype) ||
         XSchema.TIME.equals(dtype);
   }

   /**
    * Check if the column is given as a script.
    */
   public boolean isScript() {
      return VSUtil.isScriptValue(groupValue.getDValue());
   }

   /**
    * Check if the column is given as a variable.
    */
   public boolean isVariable() {
      return VSUtil.isVariableValue(groupValue.getDValue());
   }

   /**
    * Get the name: the name of the column resolved to, else the design value.
    */
   @Override
   public String getName() {
      return dataRef != null ? dataRef.getName() : groupValue.getDValue();
   }

   /**
    * Get the entity of the column, or null.
    */
   @Override
   public String getEntity() {
      return dataRef == null ? null : dataRef.getEntity();
   }

   /**
    * Get the attribute of the column.
    */
   @Override
   public String getAttribute() {
      return dataRef == null ? getName() : dataRef.getAttribute();
   }

   /**
    * Get the data type of the column.
    */
   @Override
   public String getDataType() {
      return dataRef == null ? XSchema.STRING : dataRef.getDataType();
   }

   /**
    * Resolve the column in the columns of the data.
    * @return the runtime references, a copy of this reference for each
    * column it stands for.
    * @throws ColumnNotFoundException if the column is not among them.
    */
   public List update(Viewsheet vs, ColumnSelection cols) {
      Object val = groupValue.getRuntimeValue(false);
      Object[] names = val instanceof Object[] ? (Object[]) val : new Object[] {val};
      List list = new ArrayList();

      for(int i = 0; i < names.length; i++) {
         String name = names[i] == null ? null : names[i].toString();
         DataRef ref = name == null || cols == null ? null : cols.getAttribute(name);

         if(ref == null) {
            throw new ColumnNotFoundException("Column not found: " + name);
         }

         VSDimensionRef rref = (VSDimensionRef) clone();
         rref.dataRef = ref;
         list.add(rref);
      }

      return list;
   }

   /**
    * Get the dynamic values: the group column and the date level.
    */
   @Override
   public DynamicValue[] getDynamicValues() {
      return new DynamicValue[] {groupValue, levelValue};
   }

   /**
    * Rename the assemblies the dynamic values refer to.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      VSUtil.renameDynamicValueDepended(oname, nname, groupValue, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, levelValue, vs);
   }

   /**
    * Write the time series flag.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" timeSeries=\"" + timeSeries + "\"");
   }

   /**
    * Read the time series flag.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      timeSeries = "true".equals(Tool.getAttribute(elem, "timeSeries"));
   }

   /**
    * Write the group column, the date level and the column resolved to.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      if(groupValue.getDValue() != null) {
         writer.println("<groupValue><![CDATA[" + groupValue.getDValue() + "]]></groupValue>");
      }

      if(levelValue.getDValue() != null) {
         writer.println("<levelValue><![CDATA[" + levelValue.getDValue() + "]]></levelValue>");
      }

      if(dataRef != null) {
         writer.println("<column>");
         dataRef.writeXML(writer);
         writer.println("</column>");
      }
   }

   /**
    * Read the contents written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "groupValue");
      groupValue.setDValue(node == null ? null : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "levelValue");
      levelValue.setDValue(node == null ? null : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "column");
      dataRef = node == null ? null :
         AbstractDataRef.createDataRef(Tool.getFirstChildNode(node));
   }

   /**
    * Clone the reference with copies of its dynamic values.
    */
   @Override
   public Object clone() {
      VSDimensionRef ref = (VSDimensionRef) super.clone();
      ref.groupValue = (DynamicValue) groupValue.clone();
      ref.levelValue = (DynamicValue) levelValue.clone();
      return ref;
   }

   /**
    * Check if another dimension has the same design values and settings.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      VSDimensionRef ref = (VSDimensionRef) obj;
      return Tool.equals(groupValue, ref.groupValue) &&
         Tool.equals(levelValue, ref.levelValue) && timeSeries == ref.timeSeries;
   }

   private DynamicValue groupValue = new DynamicValue();
   private DynamicValue levelValue = new DynamicValue(null, XSchema.INTEGER);
   private boolean timeSeries;
   private DataRef dataRef;
}
