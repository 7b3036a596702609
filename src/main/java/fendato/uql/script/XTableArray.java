package fendato.uql.script;

import fendato.uql.XTable;
import fendato.util.script.ArrayObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * XTableArray is a table in scripts, as a two dimensional array:
 * <code>table[row][col]</code> reads a cell (the column may also be given by
 * its identifier or header), <code>table.length</code> is the number of rows
 * and <code>table[row].length</code> the number of columns. Row 0 is the
 * header row where the table has one.
 */
public class XTableArray extends ScriptableObject implements ArrayObject, Wrapper {
   /**
    * Create an array whose table is given by getTable().
    */
   public XTableArray() {
      this(null);
   }

   /**
    * Create an array of a table.
    */
   public XTableArray(XTable table) {
      this.table = table;
   }

   /**
    * Get the table, or null.
    */
   protected XTable getTable() {
      return table;
   }

   @Override
   public String getClassName() {
      return "XTableArray";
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
      XTable tbl = getTable();
      return row >= 0 && tbl != null && tbl.moreRows(row);
   }

   /**
    * Get a row, as an array of its cells.
    */
   @Override
   public Object get(int row, Scriptable start) {
      XTable tbl = getTable();

      if(tbl == null || row < 0 || !tbl.moreRows(row)) {
         return Undefined.instance;
      }

      Row obj = new Row(tbl, row);
      obj.setParentScope(this);
      return obj;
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
    * Get the number of rows, read through moreRows when the table doesn't
    * know it yet.
    */
   private int getLength() {
      XTable tbl = getTable();

      if(tbl == null) {
         return 0;
      }

      int n = tbl.getRowCount();

      if(n < 0) {
         for(n = 0; tbl.moreRows(n); n++) {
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
   public Class getType() {
      return null;
   }

   @Override
   public String getDisplaySuffix() {
      return "[row][col]";
   }

   @Override
   public String getSuffix() {
      return "[][]";
   }

   /**
    * One row of the table.
    */
   private static class Row extends ScriptableObject {
      public Row(XTable table, int row) {
         this.table = table;
         this.row = row;
      }

      @Override
      public String getClassName() {
         return "XTableRow";
      }

      @Override
      public Object get(String name, Scriptable start) {
         if(name.equals("length")) {
            return Integer.valueOf(table.getColCount());
         }

         int col = findColumn(name);
         return col >= 0 ? get(col, start) : super.get(name, start);
      }

      @Override
      public Object get(int col, Scriptable start) {
         if(col < 0 || col >= table.getColCount()) {
            return Undefined.instance;
         }

         Object val = table.getObject(row, col);
         return val == null ? null : Context.javaToJS(val, this);
      }

      @Override
      public boolean has(String name, Scriptable start) {
         return name.equals("length") || findColumn(name) >= 0 ||
            super.has(name, start);
      }

      @Override
      public boolean has(int col, Scriptable start) {
         return col >= 0 && col < table.getColCount();
      }

      @Override
      public void put(int col, Scriptable start, Object value) {
      }

      @Override
      public Object[] getIds() {
         Object[] ids = new Object[table.getColCount()];

         for(int i = 0; i < ids.length; i++) {
            ids[i] = Integer.valueOf(i);
         }

         return ids;
      }

      /**
       * Find a column by its identifier, else by its header.
       */
      private int findColumn(String name) {
         for(int i = 0; i < table.getColCount(); i++) {
            if(name.equals(table.getColumnIdentifier(i))) {
               return i;
            }
         }

         if(table.getHeaderRowCount() > 0) {
            for(int i = 0; i < table.getColCount(); i++) {
               Object hdr = table.getObject(0, i);

               if(hdr != null && name.equals(hdr.toString())) {
                  return i;
               }
            }
         }

         return -1;
      }

      private XTable table;
      private int row;
   }

   private XTable table;
}
