package fendato.uql.viewsheet;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateFormula;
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
 * VSAggregateRef is a measure bound to a viewsheet assembly: a column
 * summarized by a formula (a second column for the formulas of two
 * columns). The column, the second column and the formula are dynamic
 * values; at runtime the reference holds the columns it was resolved to.
 */
public class VSAggregateRef extends AbstractDataRef implements VSDataRef, DataRefWrapper {
   /**
    * Create a measure without a column, summed.
    */
   public VSAggregateRef() {
      super();
   }

   /**
    * Get the design value of the column.
    */
   public String getColumnValue() {
      return columnValue.getDValue();
   }

   /**
    * Set the design value of the column: a name, a variable or a script.
    */
   public void setColumnValue(String value) {
      columnValue.setDValue(value);
   }

   /**
    * Get the design value of the second column.
    */
   public String getSecondaryColumnValue() {
      return secondaryValue.getDValue();
   }

   /**
    * Set the design value of the second column.
    */
   public void setSecondaryColumnValue(String value) {
      secondaryValue.setDValue(value);
   }

   /**
    * Get the design value of the formula.
    */
   public String getFormulaValue() {
      return formulaValue.getDValue();
   }

   /**
    * Set the design value of the formula, the name of an aggregate formula.
    */
   public void setFormulaValue(String value) {
      formulaValue.setDValue(value);
   }

   /**
    * Get the formula in use, null if the value names no formula.
    */
   public AggregateFormula getFormula() {
      Object val = formulaValue.getRuntimeValue(false);
      return val == null ? null : AggregateFormula.getFormula(val.toString());
   }

   /**
    * Get the column the measure was resolved to, or null.
    */
   public DataRef getDataRef() {
      return dataRef;
   }

   /**
    * Set the column of the measure.
    */
   public void setDataRef(DataRef dataRef) {
      this.dataRef = dataRef;
   }

   /**
    * Get the second column the measure was resolved to, or null.
    */
   public DataRef getSecondaryColumn() {
      return secondaryColumn;
   }

   /**
    * Set the second column of the measure.
    */
   public void setSecondaryColumn(DataRef column) {
      this.secondaryColumn = column;
   }

   /**
    * Check if the measure is summarized: it is set to be and its formula
    * value names a formula ("None" shows the values as they are).
    */
   public boolean isAggregated() {
      return aggregated && getFormula() != null;
   }

   /**
    * Set whether the measure is summarized.
    */
   public void setAggregated(boolean aggregated) {
      this.aggregated = aggregated;
   }

   /**
    * Check if the column is given as a script.
    */
   public boolean isScript() {
      return VSUtil.isScriptValue(columnValue.getDValue());
   }

   /**
    * Check if the column is given as a variable.
    */
   public boolean isVariable() {
      return VSUtil.isVariableValue(columnValue.getDValue());
   }

   /**
    * Get the name: the name of the column resolved to, else the design value.
    */
   @Override
   public String getName() {
      return dataRef != null ? dataRef.getName() : columnValue.getDValue();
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
    * Get the data type: double for a summary, else the type of the column.
    */
   @Override
   public String getDataType() {
      if(isAggregated()) {
         return XSchema.DOUBLE;
      }

      return dataRef == null ? XSchema.DOUBLE : dataRef.getDataType();
   }

   /**
    * Resolve the columns in the columns of the data.
    * @return the runtime references, a copy of this reference for each
    * column it stands for.
    * @throws ColumnNotFoundException if a column is not among them.
    */
   public List update(Viewsheet vs, ColumnSelection cols) {
      Object val = columnValue.getRuntimeValue(false);
      Object[] names = val instanceof Object[] ? (Object[]) val : new Object[] {val};
      Object sval = secondaryValue.getRuntimeValue(false);
      DataRef second = null;

      if(sval != null && sval.toString().length() > 0) {
         second = cols == null ? null : cols.getAttribute(sval.toString());

         if(second == null) {
            throw new ColumnNotFoundException("Column not found: " + sval);
         }
      }

      List list = new ArrayList();

      for(int i = 0; i < names.length; i++) {
         String name = names[i] == null ? null : names[i].toString();
         DataRef ref = name == null || cols == null ? null : cols.getAttribute(name);

         if(ref == null) {
            throw new ColumnNotFoundException("Column not found: " + name);
         }

         VSAggregateRef rref = (VSAggregateRef) clone();
         rref.dataRef = ref;
         rref.secondaryColumn = second;
         list.add(rref);
      }

      return list;
   }

   /**
    * Get the dynamic values: the column, the second column and the formula.
    */
   @Override
   public DynamicValue[] getDynamicValues() {
      return new DynamicValue[] {columnValue, secondaryValue, formulaValue};
   }

   /**
    * Rename the assemblies the dynamic values refer to.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      VSUtil.renameDynamicValueDepended(oname, nname, columnValue, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, secondaryValue, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, formulaValue, vs);
   }

   /**
    * Write the aggregated flag.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" aggregated=\"" + aggregated + "\"");
   }

   /**
    * Read the aggregated flag.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      aggregated = !"false".equals(Tool.getAttribute(elem, "aggregated"));
   }

   /**
    * Write the dynamic values and the columns resolved to.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      writeValue(writer, "columnValue", columnValue);
      writeValue(writer, "secondaryValue", secondaryValue);
      writeValue(writer, "formulaValue", formulaValue);

      if(dataRef != null) {
         writer.println("<column>");
         dataRef.writeXML(writer);
         writer.println("</column>");
      }

      if(secondaryColumn != null) {
         writer.println("<secondaryColumn>");
         secondaryColumn.writeXML(writer);
         writer.println("</secondaryColumn>");
      }
   }

   private static void writeValue(PrintWriter writer, String tag, DynamicValue value) {
      if(value.getDValue() != null) {
         writer.println("<" + tag + "><![CDATA[" + value.getDValue() + "]]></" + tag + ">");
      }
   }

   /**
    * Read the contents written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "columnValue");
      columnValue.setDValue(node == null ? null : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "secondaryValue");
      secondaryValue.setDValue(node == null ? null : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "formulaValue");
      formulaValue.setDValue(node == null ? null : Tool.getValue(node));
      node = Tool.getChildNodeByTagName(elem, "column");
      dataRef = node == null ? null :
         AbstractDataRef.createDataRef(Tool.getFirstChildNode(node));
      node = Tool.getChildNodeByTagName(elem, "secondaryColumn");
      secondaryColumn = node == null ? null :
         AbstractDataRef.createDataRef(Tool.getFirstChildNode(node));
   }

   /**
    * Clone the reference with copies of its dynamic values.
    */
   @Override
   public Object clone() {
      VSAggregateRef ref = (VSAggregateRef) super.clone();
      ref.columnValue = (DynamicValue) columnValue.clone();
      ref.secondaryValue = (DynamicValue) secondaryValue.clone();
      ref.formulaValue = (DynamicValue) formulaValue.clone();
      return ref;
   }

   /**
    * Check if another measure has the same design values.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      VSAggregateRef ref = (VSAggregateRef) obj;
      return Tool.equals(columnValue, ref.columnValue) &&
         Tool.equals(secondaryValue, ref.secondaryValue) &&
         Tool.equals(formulaValue, ref.formulaValue);
   }

   private DynamicValue columnValue = new DynamicValue();
   private DynamicValue secondaryValue = new DynamicValue();
   private DynamicValue formulaValue = new DynamicValue(AggregateFormula.SUM.getName());
   private boolean aggregated = true;
   private DataRef dataRef;
   private DataRef secondaryColumn;
}
