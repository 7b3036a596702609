package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.util.script.ArrayObject;

import java.lang.reflect.Method;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * TableArray is the script object of the table of an element, as a two
 * dimensional array: <code>table[row][col]</code> reads and changes a cell
 * (the column may also be given by header), <code>table.length</code> is the
 * number of rows.
 */
public class TableArray extends ScriptableObject implements ArrayObject, Wrapper {
   /**
    * Create a table array.
    * @param script the element scriptable whose element holds the table.
    * @param property the name of the cell values, shown as the class name.
    * @param type the type of the cell values.
    * @param data true for the element's data before its filters (the base
    * table), false for the table the element shows.
    */
   public TableArray(ElementScriptable script, String property, Class type,
                     boolean data) {
      this.script = script;
      this.property = property;
      this.type = type;
      this.data = data;
   }

   /**
    * Get the table of the element, or null.
    */
   public TableLens getTable() {
      Object elem = script.getElement();

      if(elem == null) {
         return null;
      }

      try {
         Method method = null;

         if(data) {
            try {
               method = elem.getClass().getMethod("getBaseTable", new Class[0]);
            }
            catch(NoSuchMethodException ex) {
               // shows its data as it is
            }
         }

         if(method == null) {
            method = elem.getClass().getMethod("getTable", new Class[0]);
         }

         return (TableLens) method.invoke(elem, new Object[0]);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   @Override
   public Class getType() {
      return type;
   }

   @Override
   public String getClassName() {
      return property;
   }

   @Override
   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         return Integer.valueOf(getLength());
      }

      return super.get(name, start);
   }

   @Override
   public boolean has(String name, Scriptable start) {
      return name.equals("length") || super.has(name, start);
   }

   @Override
   public boolean has(int row, Scriptable start) {
      TableLens table = getTable();
      return row >= 0 && table != null && table.moreRows(row);
   }

   /**
    * Get a row as a TableRow.
    */
   @Override
   public Object get(int row, Scriptable start) {
      TableLens table = getTable();

      if(table == null || row < 0 || !table.moreRows(row)) {
         return Undefined.instance;
      }

      TableRow trow = new TableRow(table, row);
      trow.setParentScope(this);
      return trow;
   }

   @Override
   public void put(String name, Scriptable start, Object value) {
      if(!name.equals("length")) {
         super.put(name, start, value);
      }
   }

   @Override
   public void put(int row, Scriptable start, Object value) {
   }

   @Override
   public Object[] getIds() {
      Object[] ids = new Object[getLength()];

      for(int i = 0; i < ids.length; i++) {
         ids[i] = Integer.valueOf(i);
      }

      return ids;
   }

   /**
    * Get the number of rows, counted through moreRows when the table doesn't
    * know it yet.
    */
   private int getLength() {
      TableLens table = getTable();

      if(table == null) {
         return 0;
      }

      int n = table.getRowCount();

      if(n < 0) {
         for(n = 0; table.moreRows(n); n++) {
         }
      }

      return n;
   }

   /**
    * Get the table.
    */
   @Override
   public Object unwrap() {
      return getTable();
   }

   @Override
   public String getDisplaySuffix() {
      return "[row][col]";
   }

   @Override
   public String getSuffix() {
      return "[][]";
   }

   private ElementScriptable script;
   private String property;
   private Class type;
   private boolean data;
}
