package fendato.report.lens;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.ReportScriptEnv;
import fendato.report.script.TableRow;
import fendato.util.script.JavaScriptEngine;

import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Adds formula columns to a table: each is computed for a row by a script
 * that reads the row's values as <code>field['column']</code>, in the scope
 * of the report's script. The header of a formula column is its name.
 */
public class FormulaTableLens extends AttributeTableLens {
   /**
    * Create the formula columns.
    * @param table the table.
    * @param names the names of the formula columns.
    * @param scripts the script of each formula column.
    * @param report the report whose script scope the formulas run in, or
    * null.
    */
   public FormulaTableLens(TableLens table, String[] names, String[] scripts,
                           ReportSheet report)
   {
      super(table);
      this.names = names;
      this.scripts = scripts;
      this.report = report;
   }

   /**
    * Set whether the formulas are not evaluated: their cells stay empty,
    * as when the report was changed so that the data no longer matches the
    * binding.
    */
   public void setRestricted(boolean restricted) {
      this.restricted = restricted;
   }

   @Override
   public int getColCount() {
      return table.getColCount() + names.length;
   }

   @Override
   public Class getColType(int col) {
      return col < table.getColCount() ? table.getColType(col) : Object.class;
   }

   @Override
   public String getColumnIdentifier(int col) {
      int ncol = table.getColCount();
      return col < ncol ? table.getColumnIdentifier(col) : names[col - ncol];
   }

   @Override
   public Object getObject(int r, int c) {
      int ncol = table.getColCount();

      if(c < ncol) {
         return table.getObject(r, c);
      }

      if(r < table.getHeaderRowCount()) {
         return r == 0 ? names[c - ncol] : null;
      }

      if(restricted) {
         return null;
      }

      String key = r + "," + c;

      if(!values.containsKey(key)) {
         Object val = eval(r, c - ncol);
         values.put(key, val == null ? NULL : val);
      }

      Object val = values.get(key);
      return val == NULL ? null : val;
   }

   @Override
   public void setObject(int r, int c, Object val) {
      if(c < table.getColCount()) {
         table.setObject(r, c, val);
      }
      else {
         values.put(r + "," + c, val == null ? NULL : val);
      }
   }

   @Override
   public synchronized void invalidate() {
      values.clear();
   }

   /**
    * Run the script of a formula column for a row.
    */
   private Object eval(int row, int idx) {
      Context cx = JavaScriptEngine.enter();

      try {
         if(compiled == null) {
            compiled = new Script[scripts.length];
         }

         if(compiled[idx] == null) {
            compiled[idx] = cx.compileString(scripts[idx] == null ? "null" : scripts[idx],
                                             names[idx], 1, null);
         }

         NativeObject scope = new NativeObject();
         scope.setParentScope(getReportScope(cx));
         scope.put("field", scope, new TableRow(table, row));
         Object val = compiled[idx].exec(cx, scope);
         return val instanceof Scriptable || val == Context.getUndefinedValue() ?
            (val instanceof Scriptable ? Context.toString(val) : null) :
            Context.jsToJava(val, Object.class);
      }
      catch(Exception ex) {
         ReportLog.print("Formula " + names[idx] + " failed: " + ex.getMessage(),
                         ReportLog.WARNING);
         return null;
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Get the report's script scope, or a standard scope without report.
    */
   private Scriptable getReportScope(Context cx) {
      ReportScriptEnv env = report == null ? null : report.getScriptEnv();

      if(env != null && env.getEngine() != null) {
         return env.getEngine().getScope();
      }

      if(stdscope == null) {
         stdscope = cx.initStandardObjects();
      }

      return stdscope;
   }

   private static final Object NULL = new Object();
   private String[] names;
   private String[] scripts;
   private transient ReportSheet report;
   private boolean restricted;
   private transient Script[] compiled;
   private transient Scriptable stdscope;
   private Hashtable values = new Hashtable();
}
