package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.util.script.FormulaContext;
import fendato.util.script.JavaScriptEngine;

import java.awt.Point;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * ReportJavaScriptEngine is the JavaScript engine of a report. Besides the
 * engine's scope it holds the summary functions of report formulas (sum,
 * average ... in the scripts of formula cells).
 */
public class ReportJavaScriptEngine extends JavaScriptEngine {
   /**
    * Create a report engine.
    */
   public ReportJavaScriptEngine() {
      super();
   }

   /**
    * Summarize data. The data is a table (a table lens, or the table array
    * of an element) whose column <code>field</code> is summarized, a script
    * array, or a single value.
    * @param data the data.
    * @param field the column of a table, by header or index.
    * @param type the summary name, used in messages.
    * @param formula the summary formula.
    * @param condition a script expression run on each table row, which it
    * reads as <code>field['column']</code>; only rows where it is true are
    * included. Null for all rows.
    * @param scope the scope the condition runs in.
    * @return the formula result.
    */
   public static Object summarize(Object data, String field, String type,
                                  Formula formula, String condition,
                                  Scriptable scope) {
      Object obj = JavaScriptEngine.unwrap(data);

      if(obj instanceof TableLens) {
         TableLens table = (TableLens) obj;
         int col = field == null ? -1 : ElementScriptable.findColumn(table, field);

         if(col < 0) {
            ReportLog.print("Column not found in " + type + ": " + field, 4);
            return null;
         }

         Vector rows = new Vector();

         for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
            rows.add(Integer.valueOf(r));
         }

         return summarize(table, rows, col, formula, condition, scope);
      }

      formula.reset();

      if(obj instanceof Object[]) {
         Object[] arr = (Object[]) obj;

         for(int i = 0; i < arr.length; i++) {
            formula.addValue(arr[i]);
         }
      }
      else if(obj != null) {
         formula.addValue(obj);
      }

      return formula.getResult();
   }

   /**
    * Summarize a range of cells of a freehand table. The range is
    * <code>[c1:c2]</code>, the columns c1 to c2 of the row of the running
    * formula, or <code>[r1,c1:r2,c2]</code>, the cells from row r1, column c1
    * to row r2, column c2. Any other value names a column, as in
    * summarize(Object, ...).
    * @param table the freehand table (a formula cell's table).
    * @param range the range.
    * @param type the summary name, used in messages.
    * @param formula the summary formula.
    * @param condition a condition run on each row of the range, or null.
    * @param scope the scope the condition runs in.
    * @return the formula result.
    */
   public static Object summarize(TableLens table, String range,
                                  String type, Formula formula,
                                  String condition, Scriptable scope) {
      String spec = range == null ? "" : range.trim();

      // not a range: the column of that name
      if(!spec.startsWith("[") || !spec.endsWith("]") || spec.indexOf(':') < 0) {
         return summarize((Object) table, range, type, formula, condition, scope);
      }

      spec = spec.substring(1, spec.length() - 1);
      int colon = spec.indexOf(':');
      String from = spec.substring(0, colon).trim();
      String to = spec.substring(colon + 1).trim();
      int r1, r2, c1, c2;

      try {
         if(from.indexOf(',') >= 0) {
            r1 = Integer.parseInt(from.substring(0, from.indexOf(',')).trim());
            c1 = Integer.parseInt(from.substring(from.indexOf(',') + 1).trim());
            r2 = Integer.parseInt(to.substring(0, to.indexOf(',')).trim());
            c2 = Integer.parseInt(to.substring(to.indexOf(',') + 1).trim());
         }
         else {
            Point loc = FormulaContext.getTable() == table ?
               FormulaContext.getCellLocation() : null;

            r1 = r2 = loc == null ? table.getHeaderRowCount() : loc.y;
            c1 = Integer.parseInt(from);
            c2 = Integer.parseInt(to);
         }
      }
      catch(RuntimeException ex) {
         ReportLog.print("Invalid range in " + type + ": " + range, 4);
         return null;
      }

      Vector rows = new Vector();

      for(int r = Math.min(r1, r2); r <= Math.max(r1, r2) && table.moreRows(r); r++) {
         rows.add(Integer.valueOf(r));
      }

      formula.reset();
      Vector crows = filter(table, rows, condition, scope);

      for(int i = 0; i < crows.size(); i++) {
         int r = ((Integer) crows.get(i)).intValue();

         for(int c = Math.min(c1, c2); c <= Math.max(c1, c2) &&
                c < table.getColCount(); c++)
         {
            formula.addValue(table.getObject(r, c));
         }
      }

      return formula.getResult();
   }

   /**
    * Summarize a column over the rows that pass the condition.
    */
   static Object summarize(TableLens table, Vector rows, int col,
                           Formula formula, String condition, Scriptable scope) {
      formula.reset();
      rows = filter(table, rows, condition, scope);

      for(int i = 0; i < rows.size(); i++) {
         ElementScriptable.addValue(formula, table, ((Integer) rows.get(i)).intValue(), col);
      }

      return formula.getResult();
   }

   /**
    * Keep the rows where the condition is true. The condition reads the row
    * as <code>field</code>.
    */
   private static Vector filter(TableLens table, Vector rows, String condition,
                                Scriptable scope) {
      if(condition == null || condition.trim().length() == 0) {
         return rows;
      }

      Vector result = new Vector();
      Context cx = JavaScriptEngine.enter();

      try {
         Script script = cx.compileString(condition, "<condition>", 1, null);
         NativeObject rscope = new NativeObject();
         TableRow trow = new TableRow(table, 0);
         rscope.setParentScope(scope != null ? scope : cx.initStandardObjects());
         rscope.put("field", rscope, trow);

         for(int i = 0; i < rows.size(); i++) {
            trow.setRow(((Integer) rows.get(i)).intValue());

            if(ScriptRuntime.toBoolean(script.exec(cx, rscope))) {
               result.add(rows.get(i));
            }
         }
      }
      finally {
         Context.exit();
      }

      return result;
   }
}
