package fendato.uql.asset;

import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.RangeRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * NumericRangeRef is a column that groups the values of a numeric column
 * into ranges: a value below the first boundary goes to "&lt;b0", one from
 * a boundary up to the next to "b0-b1", one from the last boundary on to
 * "&gt;=bn". With no boundaries the values are not grouped.
 */
public class NumericRangeRef extends ExpressionRef implements AssetObject, RangeRef {
   /**
    * Create a range column, to be read from XML.
    */
   public NumericRangeRef() {
      super();
   }

   /**
    * Create a range column.
    * @param attr the name of the column.
    * @param ref the numeric column it groups.
    */
   public NumericRangeRef(String attr, DataRef ref) {
      super(null, attr);
      this.ref = ref;
      setSQL(false);
   }

   /**
    * Get the column it groups.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the column it groups.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the boundaries of the ranges.
    */
   public ValueRangeInfo getValueRangeInfo() {
      return info;
   }

   /**
    * Set the boundaries of the ranges.
    */
   public void setValueRangeInfo(ValueRangeInfo info) {
      this.info = info == null ? new ValueRangeInfo() : info;
   }

   /**
    * Get the data type: the ranges are named by text, ungrouped values
    * keep the type of the column.
    */
   @Override
   public String getDataType() {
      return info.getValues().length > 0 || ref == null ? "string" : ref.getDataType();
   }

   /**
    * The expression is a script made from the boundaries.
    */
   @Override
   public boolean isExpressionEditable() {
      return false;
   }

   /**
    * Get the script that names the range of a value.
    */
   @Override
   public String getExpression() {
      return getScriptExpression();
   }

   /**
    * Get the script that names the range of a value.
    */
   @Override
   public String getScriptExpression() {
      double[] values = info.getValues();
      StringBuffer res = new StringBuffer();
      res.append("var v = field[\"" + (ref == null ? "" : ref.getName()) + "\"];\n");
      res.append("if(v == null) {\n   null;\n}\n");

      if(values.length == 0) {
         res.append("else {\n   v;\n}\n");
         return res.toString();
      }

      for(int i = 0; i < values.length; i++) {
         String label = i == 0 ? "<" + format(values[0]) :
            format(values[i - 1]) + "-" + format(values[i]);
         res.append("else if(v < " + values[i] + ") {\n   \"" + label + "\";\n}\n");
      }

      res.append("else {\n   \">=" + format(values[values.length - 1]) + "\";\n}\n");
      return res.toString();
   }

   private static String format(double val) {
      return val == Math.rint(val) ? Long.toString((long) val) : Double.toString(val);
   }

   /**
    * Get the column the expression reads.
    */
   @Override
   public Enumeration getAttributes() {
      Vector v = new Vector();

      if(ref != null) {
         v.add(ref);
      }

      return v.elements();
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(ref != null) {
         ref.writeXML(writer);
      }

      info.writeXML(writer);
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : createDataRef(node);
      info = new ValueRangeInfo();
      node = Tool.getChildNodeByTagName(elem, "valueRangeInfo");

      if(node != null) {
         info.parseXML(node);
      }
   }

   @Override
   public Object clone() {
      NumericRangeRef range = (NumericRangeRef) super.clone();
      range.info = (ValueRangeInfo) info.clone();
      range.ref = ref == null ? null : (DataRef) ref.clone();
      return range;
   }

   private DataRef ref;
   private ValueRangeInfo info = new ValueRangeInfo();
}
