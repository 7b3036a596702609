package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.util.Comparer;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * A table whose rows are already in the order of its sort columns: it
 * records the sort columns (ascending) and does not sort.
 */
public class DefaultSortedTable extends AttributeTableLens implements SortedTable {
   /**
    * Create a sorted table over rows that are already sorted on columns.
    */
   public DefaultSortedTable(TableLens table, int[] cols) {
      super(table);
      this.cols = cols;
   }

   @Override
   public int[] getSortCols() {
      return cols;
   }

   @Override
   public boolean[] getOrders() {
      boolean[] asc = new boolean[cols.length];
      Arrays.fill(asc, true);
      return asc;
   }

   @Override
   public void setComparer(int col, Comparer comp) {
      if(comp == null) {
         comparers.remove(Integer.valueOf(col));
      }
      else {
         comparers.put(Integer.valueOf(col), comp);
      }
   }

   @Override
   public Comparer getComparer(int col) {
      return (Comparer) comparers.get(Integer.valueOf(col));
   }

   private int[] cols;
   private Hashtable comparers = new Hashtable();
}
