package fendato.uql.util;

import fendato.uql.XMetaInfo;
import fendato.uql.XTable;
import fendato.uql.XTableNode;

/**
 * XTableTableNode reads the rows of a table below its header row. The
 * column names are the values of the header row.
 */
public class XTableTableNode extends XTableNode {
   /**
    * Create a table node over a table.
    */
   public XTableTableNode(XTable table) {
      this.table = table;
      this.row = table.getHeaderRowCount() - 1;
   }

   @Override
   public boolean next() {
      if(!table.moreRows(row + 1)) {
         return false;
      }

      row++;
      return true;
   }

   @Override
   public int getColCount() {
      return table.getColCount();
   }

   @Override
   public String getName(int col) {
      Object name = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;
      return name == null ? "column" + col : name.toString();
   }

   @Override
   public Class getType(int col) {
      return table.getColType(col);
   }

   @Override
   public Object getObject(int col) {
      return table.getObject(row, col);
   }

   @Override
   public XMetaInfo getXMetaInfo(int col) {
      return null;
   }

   @Override
   public boolean rewind() {
      row = table.getHeaderRowCount() - 1;
      return true;
   }

   @Override
   public boolean isRewindable() {
      return true;
   }

   @Override
   public void close() {
      table.dispose();
   }

   private XTable table;
   private int row;
}
