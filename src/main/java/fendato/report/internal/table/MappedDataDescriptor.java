package fendato.report.internal.table;

import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableFilter;
import fendato.uql.XMetaInfo;

/**
 * The data descriptor of a filter whose rows and columns map to those of
 * its base table: a row, column or cell has the path of the base row,
 * column or cell it comes from; one made by the filter (a row or column
 * without a base one) has no path.
 */
public class MappedDataDescriptor implements TableDataDescriptor {
   /**
    * Create the descriptor of a filter.
    * @param filter the filter that maps rows and columns.
    * @param base the descriptor of the filter's base table.
    */
   public MappedDataDescriptor(TableFilter filter, TableDataDescriptor base) {
      this.filter = filter;
      this.base = base;
   }

   @Override
   public TableDataPath getColDataPath(int col) {
      int c = filter.getBaseColIndex(col);
      return c < 0 ? null : base.getColDataPath(c);
   }

   @Override
   public TableDataPath getRowDataPath(int row) {
      int r = filter.getBaseRowIndex(row);
      return r < 0 ? null : base.getRowDataPath(r);
   }

   @Override
   public TableDataPath getCellDataPath(int row, int col) {
      int r = filter.getBaseRowIndex(row);
      int c = filter.getBaseColIndex(col);
      return r < 0 || c < 0 ? null : base.getCellDataPath(r, c);
   }

   @Override
   public boolean isColDataPath(int col, TableDataPath path) {
      int c = filter.getBaseColIndex(col);
      return c >= 0 && base.isColDataPath(c, path);
   }

   @Override
   public boolean isRowDataPath(int row, TableDataPath path) {
      int r = filter.getBaseRowIndex(row);
      return r >= 0 && base.isRowDataPath(r, path);
   }

   @Override
   public boolean isCellDataPathType(int row, int col, TableDataPath path) {
      int r = filter.getBaseRowIndex(row);
      int c = filter.getBaseColIndex(col);
      return r >= 0 && c >= 0 && base.isCellDataPathType(r, c, path);
   }

   @Override
   public boolean isCellDataPath(int row, int col, TableDataPath path) {
      int r = filter.getBaseRowIndex(row);
      int c = filter.getBaseColIndex(col);
      return r >= 0 && c >= 0 && base.isCellDataPath(r, c, path);
   }

   @Override
   public int getRowLevel(int row) {
      int r = filter.getBaseRowIndex(row);
      return r < 0 ? -1 : base.getRowLevel(r);
   }

   @Override
   public int getType() {
      return base.getType();
   }

   @Override
   public boolean containsFormat() {
      return base.containsFormat();
   }

   @Override
   public boolean containsDrill() {
      return base.containsDrill();
   }

   @Override
   public XMetaInfo getXMetaInfo(TableDataPath path) {
      return base.getXMetaInfo(path);
   }

   private TableFilter filter;
   private TableDataDescriptor base;
}
