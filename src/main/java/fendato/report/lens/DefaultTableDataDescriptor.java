package fendato.report.lens;

import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.uql.XMetaInfo;
import fendato.uql.XTable;

/**
 * The data descriptor of a plain table: header rows are header paths, the
 * other rows detail paths; cell paths carry the column header as path.
 */
public class DefaultTableDataDescriptor implements TableDataDescriptor {
   /**
    * Create a descriptor of a table.
    */
   public DefaultTableDataDescriptor(XTable table) {
      this.table = table;
   }

   /**
    * Get the column path: the header text of the column.
    */
   @Override
   public TableDataPath getColDataPath(int col) {
      TableDataPath path = new TableDataPath(-1, TableDataPath.DETAIL, "string",
                                             new String[] {getHeader(col)});
      path.setCol(true);
      return path;
   }

   /**
    * Get the row path: header or detail.
    */
   @Override
   public TableDataPath getRowDataPath(int row) {
      TableDataPath path = new TableDataPath(-1, getRowType(row));
      path.setRow(true);
      return path;
   }

   /**
    * Get the cell path: row type and column header.
    */
   @Override
   public TableDataPath getCellDataPath(int row, int col) {
      return new TableDataPath(-1, getRowType(row), "string",
                               new String[] {getHeader(col)});
   }

   @Override
   public boolean isColDataPath(int col, TableDataPath path) {
      return path != null && path.equals(getColDataPath(col));
   }

   @Override
   public boolean isRowDataPath(int row, TableDataPath path) {
      return path != null && path.equals(getRowDataPath(row));
   }

   @Override
   public boolean isCellDataPathType(int row, int col, TableDataPath path) {
      return path != null && path.getType() == getRowType(row);
   }

   @Override
   public boolean isCellDataPath(int row, int col, TableDataPath path) {
      return path != null && path.equals(getCellDataPath(row, col));
   }

   @Override
   public int getRowLevel(int row) {
      return -1;
   }

   @Override
   public int getType() {
      return NORMAL_TABLE;
   }

   @Override
   public boolean containsFormat() {
      return false;
   }

   @Override
   public boolean containsDrill() {
      return false;
   }

   /**
    * A plain table carries no meta info.
    */
   @Override
   public XMetaInfo getXMetaInfo(TableDataPath path) {
      return null;
   }

   private int getRowType(int row) {
      return row < table.getHeaderRowCount() ? TableDataPath.HEADER : TableDataPath.DETAIL;
   }

   private String getHeader(int col) {
      String id = table.getColumnIdentifier(col);

      if(id != null) {
         return id;
      }

      Object obj = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;
      return obj == null ? "Column [" + col + "]" : obj.toString();
   }

   private XTable table;
}
