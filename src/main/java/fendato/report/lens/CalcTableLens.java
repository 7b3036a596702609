package fendato.report.lens;

import fendato.report.TableLens;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A calc table: a table edited cell by cell, whose cells hold values or
 * formulas. Inserting or removing rows and columns moves the formulas and
 * spans of the cells after them.
 */
public class CalcTableLens extends DefaultTableLens {
   /**
    * Create an empty calc table of a size.
    */
   public CalcTableLens(int rows, int cols) {
      super(rows, cols);
   }

   /**
    * Create a calc table with the values and counts of a table.
    */
   public CalcTableLens(TableLens table) {
      super(table);
   }

   /**
    * Get the formula of a cell, null if it has none.
    */
   public String getFormula(int row, int col) {
      return (String) formulas.get(new Point(col, row));
   }

   /**
    * Set the formula of a cell; null removes it.
    */
   public void setFormula(int row, int col, String formula) {
      if(formula == null) {
         formulas.remove(new Point(col, row));
      }
      else {
         formulas.put(new Point(col, row), formula);
      }
   }

   /**
    * Set the span of a cell; the span is moved with the cell.
    */
   @Override
   public void setSpan(int r, int c, Dimension span) {
      super.setSpan(r, c, span);

      if(span == null) {
         spans.remove(new Point(c, r));
      }
      else {
         spans.put(new Point(c, r), span);
      }
   }

   /**
    * Insert an empty row before a row.
    */
   @Override
   public void insertRow(int row) {
      super.insertRow(row);
      shift(row, 1, true);
   }

   /**
    * Remove a row.
    */
   @Override
   public void removeRow(int row) {
      super.removeRow(row);
      drop(row, true);
      shift(row + 1, -1, true);
   }

   /**
    * Insert an empty column before a column.
    */
   public void insertColumn(int col) {
      Object[][] data = getData();

      for(int r = 0; r < data.length; r++) {
         Object[] row = new Object[data[r].length + 1];
         System.arraycopy(data[r], 0, row, 0, col);
         System.arraycopy(data[r], col, row, col + 1, data[r].length - col);
         data[r] = row;
      }

      setData(data);
      shift(col, 1, false);
   }

   /**
    * Remove a column.
    */
   public void removeColumn(int col) {
      Object[][] data = getData();

      for(int r = 0; r < data.length; r++) {
         Object[] row = new Object[data[r].length - 1];
         System.arraycopy(data[r], 0, row, 0, col);
         System.arraycopy(data[r], col + 1, row, col, data[r].length - col - 1);
         data[r] = row;
      }

      setData(data);
      drop(col, false);
      shift(col + 1, -1, false);
   }

   /**
    * Drop the formulas and spans of a row or column.
    */
   private void drop(int idx, boolean row) {
      Hashtable[] maps = {formulas, spans};

      for(int m = 0; m < maps.length; m++) {
         for(Enumeration keys = ((Hashtable) maps[m].clone()).keys(); keys.hasMoreElements();) {
            Point key = (Point) keys.nextElement();

            if((row ? key.y : key.x) == idx) {
               maps[m].remove(key);

               if(maps[m] == spans) {
                  super.setSpan(key.y, key.x, null);
               }
            }
         }
      }
   }

   /**
    * Move the formulas and spans of the rows (or columns) from an index on
    * by a count.
    */
   private void shift(int from, int n, boolean row) {
      Hashtable[] maps = {formulas, spans};

      for(int m = 0; m < maps.length; m++) {
         Hashtable moved = new Hashtable();

         for(Enumeration keys = maps[m].keys(); keys.hasMoreElements();) {
            Point key = (Point) keys.nextElement();
            Point nkey = key;

            if((row ? key.y : key.x) >= from) {
               nkey = row ? new Point(key.x, key.y + n) : new Point(key.x + n, key.y);

               if(maps[m] == spans) {
                  super.setSpan(key.y, key.x, null);
               }
            }

            moved.put(nkey, maps[m].get(key));
         }

         maps[m].clear();
         maps[m].putAll(moved);
      }

      for(Enumeration keys = spans.keys(); keys.hasMoreElements();) {
         Point key = (Point) keys.nextElement();
         super.setSpan(key.y, key.x, (Dimension) spans.get(key));
      }
   }

   private Hashtable formulas = new Hashtable();
   private Hashtable spans = new Hashtable();
}
