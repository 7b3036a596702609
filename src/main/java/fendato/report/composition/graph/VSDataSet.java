package fendato.report.composition.graph;

import fendato.graph.data.DefaultDataSet;
import fendato.report.TableLens;

/**
 * VSDataSet is the data of a viewsheet chart: the rows of a table lens below
 * its header row, whose cells name the columns. A column of numbers is a
 * measure; any other column is a dimension.
 */
public class VSDataSet extends DefaultDataSet {
   /**
    * Create the data of a table.
    */
   public VSDataSet(TableLens table) {
      super(null);
      this.table = table;
   }

   /**
    * Get the table.
    */
   public TableLens getTable() {
      return table;
   }

   /**
    * Get a value by column index.
    */
   @Override
   public Object getData(int col, int row) {
      return table.getObject(row + table.getHeaderRowCount(), col);
   }

   /**
    * Get the header of a column: the cell of the header row, or the column
    * identifier of a table without one.
    */
   @Override
   public String getHeader(int col) {
      Object header = table.getHeaderRowCount() > 0 ? table.getObject(0, col) :
         table.getColumnIdentifier(col);
      return header == null ? null : header.toString();
   }

   /**
    * Get the type of a column.
    */
   @Override
   public Class getType(String name) {
      int col = indexOfHeader(name);
      Class type = col < 0 ? null : table.getColType(col);
      return type == null ? String.class : type;
   }

   /**
    * Check if a column is aggregated: a measure of the chart is.
    */
   @Override
   public boolean isAggregate(String name) {
      return isMeasure(name);
   }

   /**
    * Get the number of rows below the header rows.
    */
   @Override
   public int getRowCount() {
      table.moreRows(Integer.MAX_VALUE);
      return table.getRowCount() - table.getHeaderRowCount();
   }

   /**
    * Get the number of columns.
    */
   @Override
   public int getColCount() {
      return table.getColCount();
   }

   private TableLens table;
}
