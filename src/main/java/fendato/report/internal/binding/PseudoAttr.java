package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;
import fendato.util.Catalog;

import java.io.PrintWriter;

/**
 * PseudoAttr, to get rid of the <code>if</code> case.
 *
 */
public class PseudoAttr implements FilterAttr, Cloneable {
   /**
    * Get a singleton instance of PseudoAttr.
    */
   public static PseudoAttr getPseudoAttr() {
      // One shared instance; it holds no state.
      return pseudo;
   }

   /**
    * The use of this constructor is forbidden. Use getPseudoAttr()
    * instead.
    */
   private PseudoAttr() {
   }

   /**
    * Create a filter.
    */
   public TableLens createFilter(TableLens data, ReportSheet report) {
      // A pass-through: data and column info come back unchanged, so callers can apply every attr
      // alike.
      return data;
   }

   /**
    * It does nothing.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo info) {
      return info;
   }

   /**
    * Get the variables used in the binding source.
    */
   public Object[] getVariables() {
      return null;
   }

   /**
    * Replace the variables used in the binding source.
    */
   public void replaceVariables(VariableTable vars) {
   }

   /**
    * Get the ui name of this attr.
    */
   public static String name() {
      return Catalog.getString("Blank Attr");
   }

   /**
    * Get the ui name of this attr.
    */
   public String getName() {
      return name();
   }

   public void writeXML(PrintWriter writer) {
      // Unlike FormulaFieldAttr, which writes a class attribute, this element carries a type
      // attribute.
      writer.println("<filter type=\"pseudo\"/>");
   }

   /**
    * Shallow clone only.
    */
   public Object clone() {
      // Returns the singleton, so a copy is the same object as getPseudoAttr().
      return this;
   }

   private static PseudoAttr pseudo = new PseudoAttr();
}
