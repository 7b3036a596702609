package fendato.report.internal.table;

import fendato.report.lens.CalcTableLens;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The look of one cell of a calc table (font, colors, alignment, borders,
 * insets, wrapping set on the cell itself), taken from a cell so that it
 * goes with the cell's value when the cell is copied or moved.
 */
public class CalcAttr implements Serializable {
   /**
    * Take the attributes of a cell.
    */
   public CalcAttr(CalcTableLens calc, int row, int col) {
      attrs = calc.getCellAttributes(row, col);
   }

   /**
    * Give a cell these attributes, in place of its own.
    */
   public void set(CalcTableLens calc, int row, int col) {
      calc.setCellAttributes(row, col, (Hashtable) attrs.clone());
   }

   /**
    * Remove the attributes set on a cell.
    */
   public static void clear(CalcTableLens calc, int row, int col) {
      calc.setCellAttributes(row, col, null);
   }

   private Hashtable attrs;
}
