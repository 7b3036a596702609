package fendato.report.lens;

import fendato.report.TableDataDescriptor;
import fendato.report.TableLens;

import java.util.Vector;

/**
 * A table lens that holds its own data in a two dimensional array and its
 * attributes as an AttributeTableLens. Unset attributes are the defaults of
 * AbstractTableLens.
 */
public class DefaultTableLens extends AttributeTableLens {
   /**
    * Create an empty table.
    */
   public DefaultTableLens() {
      this(0, 0);
   }

   /**
    * Create a table of a size, all cells null.
    */
   public DefaultTableLens(int rows, int cols) {
      super(new Data(new Object[rows][cols]));
   }

   /**
    * Create a table over data (rows of cells). The array is used, not
    * copied.
    */
   public DefaultTableLens(Object[][] data) {
      super(new Data(data));
   }

   /**
    * Create a table with a copy of the values and counts of another table.
    */
   public DefaultTableLens(TableLens table) {
      this(table, false);
   }

   /**
    * Create a table with a copy of another table.
    * @param attrs true to copy the attributes (borders, colors, fonts ...)
    * as cell attributes too.
    */
   public DefaultTableLens(TableLens table, boolean attrs) {
      this();
      Vector rows = new Vector();
      int ncol = table.getColCount();

      for(int r = 0; table.moreRows(r); r++) {
         Object[] row = new Object[ncol];

         for(int c = 0; c < ncol; c++) {
            row[c] = table.getObject(r, c);
         }

         rows.addElement(row);
      }

      Object[][] data = new Object[rows.size()][];
      rows.copyInto(data);
      setData(data);
      setHeaderRowCount(table.getHeaderRowCount());
      setHeaderColCount(table.getHeaderColCount());
      setTrailerRowCount(table.getTrailerRowCount());
      setTrailerColCount(table.getTrailerColCount());

      for(int c = 0; c < ncol; c++) {
         setColumnIdentifier(c, table.getColumnIdentifier(c));
      }

      if(attrs) {
         for(int r = -1; r < data.length; r++) {
            for(int c = -1; c < ncol; c++) {
               setRowBorder(r, c, table.getRowBorder(r, c));
               setColBorder(r, c, table.getColBorder(r, c));
               setRowBorderColor(r, c, table.getRowBorderColor(r, c));
               setColBorderColor(r, c, table.getColBorderColor(r, c));

               if(r >= 0 && c >= 0) {
                  setAlignment(r, c, table.getAlignment(r, c));
                  setFont(r, c, table.getFont(r, c));
                  setForeground(r, c, table.getForeground(r, c));
                  setBackground(r, c, table.getBackground(r, c));
                  setLineWrap(r, c, table.isLineWrap(r, c));
                  setSpan(r, c, table.getSpan(r, c));
                  setInsets(r, c, table.getInsets(r, c));
               }
            }
         }

         for(int r = 0; r < data.length; r++) {
            if(table.getRowHeight(r) >= 0) {
               setRowHeight(r, table.getRowHeight(r));
            }
         }

         for(int c = 0; c < ncol; c++) {
            if(table.getColWidth(c) >= 0) {
               setColWidth(c, table.getColWidth(c));
            }
         }
      }
   }

   /**
    * Replace the data (rows of cells).
    */
   public void setData(Object[][] data) {
      ((Data) table).data = data;
   }

   /**
    * Get the data array.
    */
   public Object[][] getData() {
      return ((Data) table).data;
   }

   /**
    * Change the size of the table, keeping the values that still fit.
    */
   public void setDimension(int rows, int cols) {
      Object[][] old = getData();
      Object[][] data = new Object[rows][cols];

      for(int r = 0; r < Math.min(rows, old.length); r++) {
         System.arraycopy(old[r], 0, data[r], 0, Math.min(cols, old[r].length));
      }

      setData(data);
   }

   /**
    * Set the number of rows.
    */
   public void setRowCount(int rows) {
      setDimension(rows, getColCount());
   }

   /**
    * Set the number of columns.
    */
   public void setColCount(int cols) {
      setDimension(getRowCount(), cols);
   }

   /**
    * Insert an empty row before a row.
    */
   public void insertRow(int row) {
      Object[][] old = getData();
      Object[][] data = new Object[old.length + 1][];
      System.arraycopy(old, 0, data, 0, row);
      data[row] = new Object[getColCount()];
      System.arraycopy(old, row, data, row + 1, old.length - row);
      setData(data);
   }

   /**
    * Append a row of values.
    */
   public void addRow(Object[] row) {
      Object[][] old = getData();
      Object[][] data = new Object[old.length + 1][];
      System.arraycopy(old, 0, data, 0, old.length);
      data[old.length] = row;
      setData(data);
   }

   /**
    * Remove a row.
    */
   public void removeRow(int row) {
      Object[][] old = getData();
      Object[][] data = new Object[old.length - 1][];
      System.arraycopy(old, 0, data, 0, row);
      System.arraycopy(old, row + 1, data, row, old.length - row - 1);
      setData(data);
   }

   /**
    * Get the data descriptor of this table, whose header rows are its own
    * rather than its data's.
    */
   @Override
   public TableDataDescriptor getDescriptor() {
      if(descriptor == null) {
         descriptor = new DefaultTableDataDescriptor(this);
      }

      return descriptor;
   }

   /**
    * The data table under the attributes.
    */
   private static class Data extends AbstractTableLens {
      Data(Object[][] data) {
         this.data = data;
      }

      @Override
      public int getRowCount() {
         return data.length;
      }

      @Override
      public int getColCount() {
         return data.length == 0 ? 0 : data[0].length;
      }

      @Override
      public Object getObject(int r, int c) {
         return c < data[r].length ? data[r][c] : null;
      }

      @Override
      public void setObject(int r, int c, Object val) {
         data[r][c] = val;
      }

      Object[][] data;
   }
}
