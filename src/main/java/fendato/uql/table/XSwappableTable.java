package fendato.uql.table;

import java.util.Vector;

/**
 * A table whose rows are kept in fragments of a fixed number of rows. A
 * completed fragment can be swapped out to files and is read back when one
 * of its rows is used again.
 */
public class XSwappableTable {
   /**
    * Create a table.
    * @param creators the creator of the storage of each column, null for
    * a column of objects.
    */
   public XSwappableTable(XTableColumnCreator[] creators) {
      this.creators = new XTableColumnCreator[creators.length];

      for(int i = 0; i < creators.length; i++) {
         this.creators[i] = creators[i] == null ? XObjectColumn.getCreator() : creators[i];
      }
   }

   /**
    * Add a row at the end of the table.
    */
   public synchronized void addRow(Object[] row) {
      if(rows % FRAGMENT_SIZE == 0) {
         if(current != null) {
            current.complete();
         }

         XTableColumn[] columns = new XTableColumn[creators.length];

         for(int i = 0; i < columns.length; i++) {
            columns[i] = creators[i].createColumn(INIT_SIZE, FRAGMENT_SIZE);
         }

         current = new XTableFragment(this, columns);
         fragments.add(current);
      }

      for(int i = 0; i < creators.length; i++) {
         XTableColumn column = current.columns[i].addObject(row[i]);

         if(column != null) {
            current.columns[i] = column;
         }
      }

      rows++;
   }

   /**
    * Called when all rows are added: the last fragment may be swapped from
    * now on.
    */
   public synchronized void complete() {
      if(current != null) {
         current.complete();
      }
   }

   /**
    * Get the number of rows.
    */
   public int getRowCount() {
      return rows;
   }

   /**
    * Get the value in a cell, reading its fragment back if it is swapped
    * out.
    */
   public synchronized Object getObject(int row, int col) {
      XTableFragment fragment = (XTableFragment) fragments.get(row / FRAGMENT_SIZE);
      fragment.access();
      return fragment.columns[col].getObject(row % FRAGMENT_SIZE);
   }

   /**
    * Swap out the completed fragments, unless the table is locked.
    * @return the number of fragments swapped out.
    */
   public synchronized int swap() {
      int count = 0;

      for(int i = 0; locks == 0 && i < fragments.size(); i++) {
         if(((XTableFragment) fragments.get(i)).swap()) {
            count++;
         }
      }

      return count;
   }

   /**
    * Dispose the table and delete its swap files.
    */
   public synchronized void dispose() {
      for(int i = 0; i < fragments.size(); i++) {
         ((XTableFragment) fragments.get(i)).dispose();
      }

      fragments.clear();
      current = null;
      rows = 0;
   }

   /**
    * Mark lock activity on the table: a flag other than 0 locks it, 0
    * releases one lock. The fragments of a locked table are not swapped.
    */
   public synchronized void lock(int flag) {
      locks = flag != 0 ? locks + 1 : Math.max(0, locks - 1);
   }

   private static final char FRAGMENT_SIZE = 4096;
   private static final char INIT_SIZE = 256;
   private XTableColumnCreator[] creators;
   private Vector fragments = new Vector();
   private XTableFragment current;
   private int rows;
   private int locks;
}
