package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Hashtable;

/**
 * AssetTableLens is the result of a worksheet table's query. Cells set on
 * it (a formatted header) are kept in the lens; the table it wraps is not
 * changed.
 */
public class AssetTableLens extends AttributeTableLens {
   /**
    * Create a lens over a table.
    */
   public AssetTableLens(TableLens table) {
      super(table);
   }

   /**
    * Get a cell: the value set on the lens, else the table's.
    */
   @Override
   public Object getObject(int r, int c) {
      Object val = values.get(key(r, c));
      return val == null ? super.getObject(r, c) : val == NULL ? null : val;
   }

   /**
    * Set a cell of the lens.
    */
   @Override
   public void setObject(int r, int c, Object val) {
      values.put(key(r, c), val == null ? NULL : val);
   }

   private Object key(int r, int c) {
      return Long.valueOf(((long) r << 32) | (c & 0xffffffffL));
   }

   private static final Object NULL = new Object();
   private final Hashtable values = new Hashtable();
}
