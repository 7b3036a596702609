package fendato.report.script;

import fendato.report.LibManager;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.script.formula.CellRange;
import fendato.util.script.JavaScriptEngine;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * ReportJavaScriptEngine is the JavaScript engine of a report. Its scope
 * holds the report's function library (date arithmetic and formatting, type
 * checks, the functions that translated VBScript calls), and it has the
 * summary functions of report formulas (sum, average ... in the scripts of
 * formula cells).
 */
public class ReportJavaScriptEngine extends JavaScriptEngine {
   /**
    * Create a report engine.
    */
   public ReportJavaScriptEngine() {
      super();

      try {
         exec(getLibrary(), null);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      Object[] functions = getFunctions();

      for(int i = 0; i < functions.length; i++) {
         try {
            exec(functions[i], null);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Drop the compiled script functions of the library (LibManager), so
    * engines created after it take the library as it is now.
    */
   public static synchronized void reloadScript() {
      functions = null;
   }

   /**
    * Get the compiled script functions of the library, compiled once until
    * reloadScript; a function that fails to compile is left out.
    */
   private Object[] getFunctions() {
      synchronized(ReportJavaScriptEngine.class) {
         if(functions == null) {
            Vector list = new Vector();
            LibManager mgr = LibManager.getManager();

            for(java.util.Enumeration names = mgr.getScripts();
                names.hasMoreElements();)
            {
               String script = mgr.getScript((String) names.nextElement());

               if(script == null || script.length() == 0) {
                  continue;
               }

               try {
                  list.addElement(compile(script));
               }
               catch(Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
            }

            functions = list.toArray();
         }

         return functions;
      }
   }

   /**
    * Get the compiled function library, compiled once.
    */
   private synchronized Object getLibrary() throws Exception {
      if(library == null) {
         library = compile(LIBRARY);
      }

      return library;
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
            ReportLog.print("Column not found in " + type + ": " + field, ReportLog.ERROR);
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
    * <code>[r1,c1]:[r2,c2]</code> (see CellRange), the cells from row r1,
    * column c1 to row r2, column c2. Any other value names a column, as in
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

      CellRange cells;

      try {
         cells = CellRange.parse(spec);
      }
      catch(Exception ex) {
         ReportLog.print("Invalid range in " + type + ": " + range, ReportLog.ERROR);
         return null;
      }

      Vector rows = new Vector();

      for(int r = cells.getFirstRow(); r <= cells.getLastRow() && table.moreRows(r); r++) {
         rows.add(Integer.valueOf(r));
      }

      formula.reset();
      Vector crows = filter(table, rows, condition, scope);

      for(int i = 0; i < crows.size(); i++) {
         int r = ((Integer) crows.get(i)).intValue();

         for(int c = cells.getFirstCol(); c <= cells.getLastCol() &&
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

   private static Object library;
   private static Object[] functions; // compiled library functions
   // the function library of report scripts; intervals are those of the
   // VBScript date functions ("yyyy", "q", "m", "y", "d", "w", "ww", "h",
   // "n", "s")
   private static final String LIBRARY =
      "function Chr(c) { return String.fromCharCode(c); }\n" +
      "function isNull(v) { return v == null; }\n" +
      "function isArray(v) { return v instanceof Array; }\n" +
      "function isNumber(v) {\n" +
      "  return v != null && String(v).length > 0 && !isNaN(Number(v));\n}\n" +
      "function parseDate(v) {\n" +
      "  if(v instanceof Date) return v;\n" +
      "  if(v != null && typeof v == 'object' && v.getTime) return new Date(Number(v.getTime()));\n" +
      "  return new Date(Date.parse(String(v)));\n}\n" +
      "function isDate(v) { return v != null && !isNaN(parseDate(v).getTime()); }\n" +
      "function _javaDate(d) { return new java.util.Date(parseDate(d).getTime()); }\n" +
      "function _addMonths(d, n) {\n" +
      "  var day = d.getDate();\n" +
      "  d.setDate(1); d.setMonth(d.getMonth() + n);\n" +
      "  d.setDate(Math.min(day, new Date(d.getFullYear(), d.getMonth() + 1, 0).getDate()));\n" +
      "  return d;\n}\n" +
      "function dateAdd(i, n, date) {\n" +
      "  var d = new Date(parseDate(date).getTime());\n" +
      "  switch(String(i).toLowerCase()) {\n" +
      "  case 'yyyy': return _addMonths(d, 12 * n);\n" +
      "  case 'q': return _addMonths(d, 3 * n);\n" +
      "  case 'm': return _addMonths(d, n);\n" +
      "  case 'ww': d.setDate(d.getDate() + 7 * n); return d;\n" +
      "  case 'h': d.setHours(d.getHours() + n); return d;\n" +
      "  case 'n': d.setMinutes(d.getMinutes() + n); return d;\n" +
      "  case 's': d.setSeconds(d.getSeconds() + n); return d;\n" +
      "  default: d.setDate(d.getDate() + n); return d;\n  }\n}\n" +
      "function datePart(i, date) {\n" +
      "  var d = parseDate(date);\n" +
      "  var jan1 = new Date(d.getFullYear(), 0, 1);\n" +
      "  var yday = Math.round((new Date(d.getFullYear(), d.getMonth(), d.getDate()) - jan1) / 86400000);\n" +
      "  switch(String(i).toLowerCase()) {\n" +
      "  case 'yyyy': return d.getFullYear();\n" +
      "  case 'q': return Math.floor(d.getMonth() / 3) + 1;\n" +
      "  case 'm': return d.getMonth() + 1;\n" +
      "  case 'y': return yday + 1;\n" +
      "  case 'w': return d.getDay() + 1;\n" +
      "  case 'ww': return Math.floor((yday + jan1.getDay()) / 7) + 1;\n" +
      "  case 'h': return d.getHours();\n" +
      "  case 'n': return d.getMinutes();\n" +
      "  case 's': return d.getSeconds();\n" +
      "  default: return d.getDate();\n  }\n}\n" +
      "function dateDiff(i, d1, d2) {\n" +
      "  return Number(Packages.fendato.util.script.JavaScriptEngine.dateDiff(\n" +
      "    String(i), _javaDate(d1), _javaDate(d2)));\n}\n" +
      "function formatDate(d, fmt) {\n" +
      "  return String(new java.text.SimpleDateFormat(fmt).format(_javaDate(d)));\n}\n" +
      "function formatNumber(n, fmt) {\n" +
      "  return String(new java.text.DecimalFormat(fmt).format(Number(n)));\n}\n" +
      "function translate(vb) {\n" +
      "  return String(Packages.fendato.report.vbscript.parser.VBParser.translate(vb));\n}\n";
}
