package fendato.report.script;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.internal.Util;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;

/**
 * ElementScriptable is the script object of a report element. Its
 * properties map to the element's getters and setters, so a script such as
 * <code>foreground = 0xFF0000</code> run in the element's scope changes the
 * element. Subclasses add the properties of their element types.
 */
public class ElementScriptable extends PropertyScriptable {
   /**
    * Create an element scriptable with the properties every element has.
    */
   public ElementScriptable() {
      addProperty("id", "getID", null, String.class, ReportElement.class);
      addProperty("visible", "isVisible", "setVisible", boolean.class, ReportElement.class);
      addProperty("alignment", "getAlignment", "setAlignment", int.class,
                  ReportElement.class);
      addProperty("indent", "getIndent", "setIndent", double.class, ReportElement.class);
      addProperty("font", "getFont", "setFont", Font.class, ReportElement.class);
      addProperty("foreground", "getForeground", "setForeground", Color.class,
                  ReportElement.class);
      addProperty("background", "getBackground", "setBackground", Color.class,
                  ReportElement.class);
      addProperty("spacing", "getSpacing", "setSpacing", int.class, ReportElement.class);
      addProperty("keepWithNext", "isKeepWithNext", "setKeepWithNext", boolean.class,
                  ReportElement.class);
      addProperty("target", "getTarget", "setTarget", String.class, ReportElement.class);
      init();
   }

   /**
    * Add the properties that are bound to this object, such as functions.
    * Called when the scriptable is created and again on each clone.
    */
   protected void init() {
   }

   @Override
   public String getClassName() {
      return "ReportElement";
   }

   /**
    * Set the element this object wraps.
    */
   public void setElement(ReportElement elem) {
      this.elem = elem;
   }

   /**
    * Get the element this object wraps.
    */
   public ReportElement getElement() {
      return elem;
   }

   /**
    * The properties read and change the element.
    */
   @Override
   protected Object getObject() {
      return elem;
   }

   /**
    * Remove the properties whose methods the element doesn't have, such as
    * the properties of an element class the element isn't an instance of.
    */
   public void validate() {
      if(elem == null) {
         return;
      }

      Object[] ids = getIds();

      for(int i = 0; i < ids.length; i++) {
         Class cls = getDeclaringClass((String) ids[i]);

         if(cls != null && !cls.isInstance(elem)) {
            removeProperty((String) ids[i]);
         }
      }
   }

   /**
    * Get the class declaring the methods of a property that reads and
    * changes the element, or null.
    */
   private Class getDeclaringClass(String name) {
      PropertyDescriptor desc = getDescriptor(name);
      return desc == null || desc.getObject() != null ? null : desc.getDeclaringClass();
   }

   /**
    * Summarize a column of a table. With a group field, only the rows whose
    * value of the field equals the value in the given row are included: for
    * example, summarize("Sales", "State", ...) at a row of state NJ sums the
    * sales of NJ. A condition is a script expression run on each row, which
    * it reads as <code>field['column']</code>; only rows where it is true are
    * included.
    * @param idx the column name (or index) to summarize.
    * @param field the group column name, or null for all rows.
    * @param type the summary name, used in messages.
    * @param formula the summary formula.
    * @param condition the condition expression, or null.
    * @param table the table.
    * @param row the current row.
    * @param scope the scope the condition runs in.
    * @return the formula result.
    */
   public static Object summarize(String idx, String field, String type,
                                  Formula formula, String condition,
                                  TableLens table, int row, Scriptable scope) {
      int col = findColumn(table, idx);

      if(col < 0) {
         ReportLog.print("Column not found in " + type + ": " + idx, ReportLog.ERROR);
         return null;
      }

      int gcol = field == null || field.length() == 0 ? -1 : findColumn(table, field);
      Object gval = gcol >= 0 && row >= 0 ? table.getObject(row, gcol) : null;
      Vector rows = new Vector();

      for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
         if(gcol < 0 || Tool.equals(gval, table.getObject(r, gcol))) {
            rows.add(Integer.valueOf(r));
         }
      }

      return ReportJavaScriptEngine.summarize(table, rows, col, formula, condition, scope);
   }

   /**
    * Find a column by header or by index.
    */
   static int findColumn(TableLens table, String name) {
      int col = Util.findColumn(table, name);

      if(col < 0) {
         try {
            col = Integer.parseInt(name.trim());
            col = col < table.getColCount() ? col : -1;
         }
         catch(Exception ex) {
            col = -1;
         }
      }

      return col;
   }

   /**
    * Add the values of the rows of a column to a formula. A Formula2 also gets
    * the values of its secondary columns.
    */
   static void addValue(Formula formula, TableLens table, int r, int col) {
      if(formula instanceof Formula2) {
         int[] cols = ((Formula2) formula).getSecondaryColumns();
         Object[] vals = new Object[cols.length + 1];
         vals[0] = table.getObject(r, col);

         for(int i = 0; i < cols.length; i++) {
            vals[i + 1] = table.getObject(r, cols[i]);
         }

         ((Formula2) formula).addValue(vals);
      }
      else {
         formula.addValue(table.getObject(r, col));
      }
   }

   private ReportElement elem;
}
