package fendato.uql.asset;

import fendato.report.ReportLog;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * AggregateRef is an aggregate column of a worksheet table's aggregate
 * info: a column summarized by a formula, with a second column for the
 * formulas of two columns (weighted average, correlation ...).
 */
public class AggregateRef extends AbstractDataRef implements AssetObject {
   /**
    * Constructor used when an aggregate is read from XML.
    */
   public AggregateRef() {
      super();
   }

   /**
    * Create an aggregate of a column.
    * @param ref the column.
    * @param formula the formula.
    */
   public AggregateRef(DataRef ref, AggregateFormula formula) {
      this(ref, null, formula);
   }

   /**
    * Create an aggregate of two columns.
    * @param ref the column.
    * @param ref2 the second column of a two column formula, or null.
    * @param formula the formula.
    */
   public AggregateRef(DataRef ref, DataRef ref2, AggregateFormula formula) {
      this.ref = ref;
      this.ref2 = ref2;
      this.formula = formula;
   }

   /**
    * Get the aggregated column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the aggregated column.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the second column of a two column formula, or null.
    */
   public DataRef getSecondaryColumn() {
      return ref2;
   }

   /**
    * Set the second column of a two column formula.
    */
   public void setSecondaryColumn(DataRef ref2) {
      this.ref2 = ref2;
   }

   /**
    * Get the formula.
    */
   public AggregateFormula getFormula() {
      return formula;
   }

   /**
    * Set the formula.
    */
   public void setFormula(AggregateFormula formula) {
      this.formula = formula;
   }

   /**
    * Check if the aggregate is shown as a percentage of the total.
    */
   public boolean isPercentage() {
      return percentage;
   }

   @Override
   public String getEntity() {
      return ref == null ? null : ref.getEntity();
   }

   @Override
   public String getAttribute() {
      return ref == null ? null : ref.getAttribute();
   }

   @Override
   public String getName() {
      return ref == null ? null : ref.getName();
   }

   /**
    * Get the name that tells the aggregate from the others: its formula with
    * its columns, as Sum(Qty) or Correlation(X,Y).
    */
   public String getUID() {
      DataRef ref2 = getSecondaryColumn();
      return (formula == null ? "none" : formula.getName()) + "(" + getName() +
         (ref2 == null ? "" : "," + ref2.getName()) + ")";
   }

   /**
    * Get the data type of the result: a count is an integer, a mean or a
    * deviation a double, the others keep the column's type.
    */
   @Override
   public String getDataType() {
      if(formula == AggregateFormula.COUNT_ALL || formula == AggregateFormula.COUNT_DISTINCT) {
         return "integer";
      }

      if(formula != null && formula != AggregateFormula.SUM && formula != AggregateFormula.MAX &&
         formula != AggregateFormula.MIN)
      {
         return "double";
      }

      return ref == null ? "string" : ref.getDataType();
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      if(formula != null) {
         writer.print(" formula=\"" + formula.getName() + "\"");
      }

      writer.print(" percentage=\"" + percentage + "\"");
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeUTF(formula == null ? "" : formula.getName());
         out.writeBoolean(percentage);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      formula = AggregateFormula.getFormula(Tool.getAttribute(elem, "formula"));
      percentage = "true".equals(Tool.getAttribute(elem, "percentage"));
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(ref != null) {
         ref.writeXML(writer);
      }

      if(ref2 != null) {
         writer.println("<secondary>");
         ref2.writeXML(writer);
         writer.println("</secondary>");
      }
   }

   @Override
   protected void writeContents2(DataOutputStream out) {
      if(ref != null) {
         ref.writeData(out);
      }

      if(ref2 != null) {
         ref2.writeData(out);
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
      node = Tool.getChildNodeByTagName(Tool.getChildNodeByTagName(elem, "secondary"), "dataRef");
      ref2 = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the aggregate with copies of its columns.
    */
   @Override
   public Object clone() {
      AggregateRef agg = (AggregateRef) super.clone();
      agg.ref = ref == null ? null : (DataRef) ref.clone();
      agg.ref2 = ref2 == null ? null : (DataRef) ref2.clone();
      return agg;
   }

   /**
    * Aggregates of the same columns and formula are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof AggregateRef)) {
         return false;
      }

      AggregateRef agg = (AggregateRef) obj;
      return Tool.equals(ref, agg.ref) && Tool.equals(ref2, agg.ref2) &&
         formula == agg.formula;
   }

   @Override
   public int hashCode() {
      return (ref == null ? 0 : ref.hashCode()) + (formula == null ? 0 : formula.hashCode());
   }

   /**
    * Get the formula and the column, such as Sum(Price).
    */
   @Override
   public String toString() {
      return formula == null ? getName() : formula.getName() + "(" + getName() + ")";
   }

   private DataRef ref;
   private DataRef ref2;
   private AggregateFormula formula;
   private boolean percentage;
}
