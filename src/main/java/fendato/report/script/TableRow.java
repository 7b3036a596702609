package fendato.report.script;

import fendato.report.TableLens;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * TableRow is the script object of one row of a table: a cell is read as
 * <code>field['column']</code> (by column header) or <code>field[2]</code>
 * (by column index).
 */
public class TableRow extends ScriptableObject {
   /**
    * Create a row object.
    * @param table the table.
    * @param row the row index in the table.
    */
   public TableRow(TableLens table, int row) {
      this.table = table;
      this.row = row;
   }

   /**
    * Point this object at another row of the table.
    */
   public void setRow(int row) {
      this.row = row;
   }

   /**
    * Get the row index.
    */
   public int getRow() {
      return row;
   }

   @Override
   public String getClassName() {
      return "TableRow";
   }

   @Override
   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         return Integer.valueOf(table.getColCount());
      }

      int col = ElementScriptable.findColumn(table, name);

      if(col >= 0) {
         return get(col, start);
      }

      return super.get(name, start);
   }

   @Override
   public Object get(int col, Scriptable start) {
      if(col < 0 || col >= table.getColCount() || !table.moreRows(row)) {
         return Undefined.instance;
      }

      Object val = table.getObject(row, col);
      return val == null ? null : Context.javaToJS(val, this);
   }

   @Override
   public boolean has(String name, Scriptable start) {
      return name.equals("length") || ElementScriptable.findColumn(table, name) >= 0 ||
         super.has(name, start);
   }

   @Override
   public boolean has(int col, Scriptable start) {
      return col >= 0 && col < table.getColCount();
   }

   @Override
   public void put(String name, Scriptable start, Object value) {
      int col = ElementScriptable.findColumn(table, name);

      if(col >= 0) {
         put(col, start, value);
      }
      else {
         super.put(name, start, value);
      }
   }

   @Override
   public void put(int col, Scriptable start, Object value) {
      table.setObject(row, col, PropertyDescriptor.convert(value, Object.class));
   }

   @Override
   public Object[] getIds() {
      Object[] ids = new Object[table.getColCount()];

      for(int i = 0; i < ids.length; i++) {
         ids[i] = Integer.valueOf(i);
      }

      return ids;
   }

   private TableLens table;
   private int row;
}
