package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Vector;

/**
 * Keeps the header rows of a table and the other rows for which
 * checkCondition is true. Rows are checked once, in ascending order, so a
 * subclass may keep state between rows.
 */
public abstract class AbstractConditionFilter extends AttributeTableLens {
   /**
    * Create a filter without a table.
    */
   public AbstractConditionFilter() {
   }

   /**
    * Create a filter over a table.
    */
   public AbstractConditionFilter(TableLens table) {
      super(table);
   }

   /**
    * Check if a row of the table is kept.
    */
   protected abstract boolean checkCondition(int row);

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Check the rows again on next access.
    */
   @Override
   public synchronized void invalidate() {
      map = null;
   }

   private synchronized int[] getMap() {
      if(map != null) {
         return map;
      }

      Vector rows = new Vector();
      int hrows = table.getHeaderRowCount();

      for(int r = 0; table.moreRows(r); r++) {
         if(r < hrows || checkCondition(r)) {
            rows.addElement(Integer.valueOf(r));
         }
      }

      int[] arr = new int[rows.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) rows.elementAt(i)).intValue();
      }

      return map = arr;
   }

   @Override
   public int getBaseRowIndex(int row) {
      int[] rows = getMap();
      return row >= 0 && row < rows.length ? rows[row] : -1;
   }

   /**
    * Get the row of this filter that shows a row of the table.
    * @return the row index, -1 if the row is filtered out.
    */
   protected int getMappedRowIndex(int baseRow) {
      int idx = java.util.Arrays.binarySearch(getMap(), baseRow);
      return idx >= 0 ? idx : -1;
   }

   /**
    * Check the rows of the table if they are not checked yet.
    */
   protected void checkInit() {
      getMap();
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getBaseRowIndex(r);
   }

   @Override
   public boolean moreRows(int row) {
      return row < getMap().length;
   }

   @Override
   public int getRowCount() {
      return getMap().length;
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(getBaseRowIndex(r), c, val);
   }

   private transient int[] map;
}
