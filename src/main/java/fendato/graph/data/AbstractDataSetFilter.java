package fendato.graph.data;

import fendato.graph.internal.AttributeDataSet;
import fendato.report.Hyperlink;

import java.text.Format;

/**
 * The AbstractDataSetFilter is the base class for data set filters
 * providing access to attributes from the base data set.
 */
public abstract class AbstractDataSetFilter implements DataSetFilter, AttributeDataSet {
   /**
    * Create a filter on a base data set.
    */
   public AbstractDataSetFilter(DataSet base) {
      // Null when the base carries no attributes; the hyperlink and format lookups then always
      // return null.
      this.attr = base instanceof AttributeDataSet ? (AttributeDataSet) base : null;
   }

   /**
    * Get the root base data set.
    */
   @Override
   public DataSet getRootDataSet() {
      DataSet dset = this;

      // Starts at this filter and follows getDataSet() until it reaches a data set that is not a
      // filter, so the result is never a filter.
      while(dset instanceof DataSetFilter) {
         dset = ((DataSetFilter) dset).getDataSet();
      }

      return dset;
   }

   /**
    * Get the index of the row in the root data set.
    */
   public int getRootRow(int row) {
      DataSet dset = this;

      while(dset instanceof DataSetFilter) {
         DataSetFilter filter = (DataSetFilter) dset;
         // Each level maps the index into its own base, so after the loop the index refers to the
         // root data set.
         row = filter.getBaseRow(row);

         // A negative index means the row has no counterpart below this level; it is returned at
         // once rather than passed further down.
         if(row < 0) {
            break;
         }

         dset = filter.getDataSet();
      }

      return row;
   }

   /**
    * Get the index of the col in the root data set.
    */
   public int getRootCol(int col) {
      DataSet dset = this;

      while(dset instanceof DataSetFilter) {
         DataSetFilter filter = (DataSetFilter) dset;
         col = filter.getBaseCol(col);

         if(col < 0) {
            break;
         }

         dset = filter.getDataSet();
      }

      return col;
   }

   /**
    * Get the hyperlink at the specified position.
    * @param col the specified column.
    * @param row zero based row index, where 0 refers to the first row of data.
    * @return the hyperlink at the position or <tt>null</tt> if not exists.
    */
   public Hyperlink.Ref getHyperlink(int col, int row) {
      if(attr == null) {
         return null;
      }

      // attr belongs to the direct base, so indices are translated one level only, not down to the
      // root.
      int baseCol = getBaseCol(col);
      int baseRow = getBaseRow(row);

      return baseCol >= 0 && baseRow >= 0 ? attr.getHyperlink(baseCol, baseRow) : null;
   }

   /**
    * Get the hyperlink at the specified position.
    * @param header the specified column name.
    * @param row zero based row index, where 0 refers to the first row of data.
    * @return the hyperlink at the position or <tt>null</tt> if not exists.
    */
   public Hyperlink.Ref getHyperlink(String header, int row) {
      return getHyperlink(indexOfHeader(header), row);
   }

   /**
    * Get the default format at the specified position.
    * @param col the specified column (0 based).
    * @param row the specified row (0 based).
    * @return the default format at the position or <tt>null</tt> if not exists.
    */
   public Format getDefaultFormat(int col, int row) {
      if(attr == null) {
         return null;
      }

      int baseCol = getBaseCol(col);
      int baseRow = getBaseRow(row);

      return baseCol >= 0 && baseRow >= 0 ? attr.getDefaultFormat(baseCol, baseRow) : null;
   }

   /**
    * Get the default format at the specified position.
    * @param header the specified column name.
    * @param row zero based row index, where 0 refers to the first row of data.
    * @return the default format at the position or <tt>null</tt> if not exists.
    */
   public Format getDefaultFormat(String header, int row) {
      int col = indexOfHeader(header);

      // An unknown header yields -1; null is returned before any index translation.
      if(col < 0) {
         return null;
      }

      return getDefaultFormat(col, row);
   }

   private AttributeDataSet attr;
}
