package fendato.report.lens;

import java.util.Vector;

/**
 * A table filled row by row while it may be read: a reader asking for a
 * row not yet added waits until it is added or the table is complete.
 */
public class PagedTableLens extends AbstractTableLens {
   /**
    * Set the number of columns.
    */
   public void setColCount(int ncol) {
      this.ncol = ncol;
   }

   /**
    * Add a row of values at the end.
    */
   public synchronized void addRow(Object[] row) {
      rows.addElement(row);
      notifyAll();
   }

   /**
    * Mark the table complete: no more rows are added.
    */
   public synchronized void complete() {
      completed = true;
      notifyAll();
      fireChangeEvent();
   }

   /**
    * Check if the table is complete.
    */
   public synchronized boolean isCompleted() {
      return completed;
   }

   @Override
   public synchronized boolean moreRows(int row) {
      while(row >= rows.size() && !completed) {
         try {
            wait();
         }
         catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
         }
      }

      return row < rows.size();
   }

   @Override
   public synchronized int getRowCount() {
      return completed ? rows.size() : -1;
   }

   @Override
   public int getColCount() {
      return ncol;
   }

   @Override
   public synchronized Object getObject(int r, int c) {
      Object[] row = (Object[]) rows.elementAt(r);
      return c < row.length ? row[c] : null;
   }

   @Override
   public synchronized void setObject(int r, int c, Object val) {
      ((Object[]) rows.elementAt(r))[c] = val;
   }

   private Vector rows = new Vector();
   private int ncol;
   private boolean completed;
}
