package fendato.report.internal.table;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The spans of the cells of a table. Each cell covered by a span gets the
 * span as seen from it: x and y are the column and row offsets of the span's
 * first cell (0 at the first cell, negative elsewhere), width and height are
 * the columns and rows of the span.
 */
public class SpanMap implements Serializable, Cloneable {
   /**
    * Add a span.
    * @param row the first row of the span.
    * @param col the first column of the span.
    * @param width the number of columns.
    * @param height the number of rows.
    */
   public void add(int row, int col, int width, int height) {
      for(int r = row; r < row + height; r++) {
         for(int c = col; c < col + width; c++) {
            map.put(key(r, c), new Rectangle(col - c, row - r, width, height));
         }
      }
   }

   /**
    * Get the span of a cell as seen from it, null if no span covers it.
    */
   public Rectangle get(int row, int col) {
      Rectangle span = (Rectangle) map.get(key(row, col));
      return span == null ? null : new Rectangle(span);
   }

   /**
    * Remove all spans.
    */
   public void clear() {
      map.clear();
   }

   private static Long key(int row, int col) {
      return Long.valueOf(((long) row << 32) | (col & 0xffffffffL));
   }

   @Override
   public Object clone() {
      try {
         SpanMap smap = (SpanMap) super.clone();
         smap.map = (Hashtable) map.clone();
         return smap;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Hashtable map = new Hashtable();
}
