package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.report.lens.FormulaTableLens;
import fendato.uql.VariableTable;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * A filter attribute holding an ordered list of formula fields. Each field becomes a computed
 * column of a FormulaTableLens.
 */
public class FormulaFieldAttr implements FilterAttr, Cloneable {
   public FormulaFieldAttr() {
   }

   /**
    * Get the ui name of this attr.
    */
   public static String name() {
      return Catalog.getString("Formula Field");
   }

   /**
    * Get the ui name of this attr.
    */
   public String getName() {
      return name();
   }

   /**
    * Create transform.
    */
   public TableLens createFilter(TableLens table, ReportSheet report) {
      // With no formula fields the table is returned as given, and an existing FormulaTableLens is
      // kept.
      if(columns.size() > 0) {
	 // Formulas are applied to the base table of an existing FormulaTableLens. A rebuilt filter
	 // replaces the earlier formula columns instead of stacking on them.
	 if(table instanceof FormulaTableLens) {
	    table = ((FormulaTableLens) table).getTable();
	 }

         // names and scripts are parallel arrays. Index i of both comes from the i-th field.
         String[] names = new String[columns.size()];
	 String[] scripts = new String[columns.size()];

         for(int i = 0; i < columns.size(); i++) {
            FormulaField column = (FormulaField) columns.elementAt(i);
	    names[i] = column.getName();
	    scripts[i] = column.getScript();
         }

         return new FormulaTableLens(table, names, scripts, report);
      }

      return table;
   }

   /**
    * Get the column info in the source.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo tinfo) {
      if(tinfo == null) {
         tinfo = new ColumnInfo("Fields");
      }

      // Fields are added to a clone, not to tinfo. Formula fields come after the source columns. A
      // null tinfo starts from an empty "Fields" info.
      ColumnInfo info = (ColumnInfo) tinfo.clone();

      for(int i = 0; i < size(); i++) {
         info.add(fieldAt(i));
      }

      return info;
   }

   /**
    * Add a formula field.
    * @param field the specified formula field.
    */
   public void add(FormulaField field) {
      columns.add(field);
   }

   /**
    * Add a formula field.
    * @param field the specified formula field.
    */
   public void add(int i, FormulaField field) {
      columns.add(i, field);
   }

   /**
    * Remove a formula field.
    * @param idx the specified column index.
    */
   public void remove(int idx) {
      columns.remove(idx);
   }

   /**
    * Get a formula field.
    * @param idx the specified column index.
    */
   public FormulaField fieldAt(int idx) {
      return (FormulaField) columns.elementAt(idx);
   }

   /**
    * Get formula field count.
    */
   public int size() {
      return columns.size();
   }

   /**
    * Reset all the formula fields.
    */
   public void reset() {
      columns = new Vector();
   }

   /**
    * Get all the formula columns, and return string[][]{{name0, script0},
    * {name1, script1}, ...}.
    */
   public String[][] getFormulaCols() {
      String[][] formulas = new String[size()][2];

      for(int i = 0; i < size(); i++) {
         FormulaField field = fieldAt(i);

         // This uses the attribute name, while createFilter and writeXML use getName().
         formulas[i][0] = field.getAttributeName();
         formulas[i][1] = field.getScript();
      }

      return formulas;
   }

   /**
    * Get the variables used in this formula field.
    */
   public Object[] getVariables() {
      return null;
   }

   /**
    * Replace the variables in the formula field.
    */
   public void replaceVariables(VariableTable vars) {
   }

   public Object clone() {
      // Each field is cloned, so editing the copy does not reach this object's fields.
      FormulaFieldAttr tattr = new FormulaFieldAttr();

      for(int i = 0; i < size(); i++) {
	 tattr.add((FormulaField) fieldAt(i).clone());
      }

      return tattr;
   }

   public void writeXML(PrintWriter writer) {
      writer.println("<filter class=\"formulas\">");

      for(int i = 0; i < size(); i++) {
	 FormulaField field = fieldAt(i);

	 // The name is escaped as an attribute value. The script is written inside a CDATA
	 // section, split into consecutive sections wherever it contains the end marker.
	 writer.println("<formulaColumn name=\"" + Tool.escape(field.getName()) + "\">");
	 String script = field.getScript();
	 writer.println("<![CDATA[" + (script == null ? script :
	    script.replace("]]>", "]]]]><![CDATA[>")) + "]]>");
	 writer.println("</formulaColumn>");
      }

      writer.println("</filter>");
   }

   /**
    * Formula column vector.
    */
   Vector columns = new Vector();
}
