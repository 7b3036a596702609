package fendato.report.composition.graph;

import fendato.graph.data.DataSet;

import java.util.Comparator;

/**
 * BrushDataSet joins the brushed data of a chart (the rows selected by a
 * brush, drawn highlighted) with all the data (drawn behind): its first rows
 * are the rows of the brushed data, followed by the rows of all the data.
 * Headers and column types are those of the brushed data.
 */
public class BrushDataSet implements DataSet {
   /**
    * Create a data set of brushed data and all data.
    * @param data the brushed data.
    * @param all all the data.
    */
   public BrushDataSet(DataSet data, DataSet all) {
      this.data = data;
      this.all = all;
   }

   /**
    * Get the brushed data.
    */
   public DataSet getDataSet() {
      return data;
   }

   /**
    * Get the brushed data, or all the data.
    * @param all true for all the data.
    */
   public DataSet getDataSet(boolean all) {
      return all ? this.all : data;
   }

   /**
    * Get the row of the brushed data a row comes from, or -1 if it is a row
    * of all the data.
    */
   public int getBaseRow(int row) {
      return row < data.getRowCount() ? row : -1;
   }

   /**
    * Get a value by column name.
    */
   @Override
   public Object getData(String name, int row) {
      int n = data.getRowCount();
      return row < n ? data.getData(name, row) : all.getData(name, row - n);
   }

   /**
    * Get a value by column index.
    */
   @Override
   public Object getData(int col, int row) {
      int n = data.getRowCount();
      return row < n ? data.getData(col, row) : all.getData(col, row - n);
   }

   /**
    * Get the header of a column.
    */
   @Override
   public String getHeader(int col) {
      return data.getHeader(col);
   }

   /**
    * Get the type of a column.
    */
   @Override
   public Class getType(String name) {
      return data.getType(name);
   }

   /**
    * Get the index of a column.
    */
   @Override
   public int indexOfHeader(String name) {
      return data.indexOfHeader(name);
   }

   /**
    * Get the comparator of a column.
    */
   @Override
   public Comparator getComparator(String name) {
      return data.getComparator(name);
   }

   /**
    * Check if a column is a measure.
    */
   @Override
   public boolean isMeasure(String name) {
      return data.isMeasure(name);
   }

   /**
    * Check if a column is a dimension.
    */
   @Override
   public boolean isDimension(String name) {
      return data.isDimension(name);
   }

   /**
    * Check if a column is aggregated.
    */
   @Override
   public boolean isAggregate(String name) {
      return data.isAggregate(name);
   }

   /**
    * Get the number of rows: the brushed rows and all the rows.
    */
   @Override
   public int getRowCount() {
      return data.getRowCount() + all.getRowCount();
   }

   /**
    * Get the number of columns.
    */
   @Override
   public int getColCount() {
      return data.getColCount();
   }

   private DataSet data;
   private DataSet all;
}
