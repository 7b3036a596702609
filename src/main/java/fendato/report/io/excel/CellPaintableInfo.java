package fendato.report.io.excel;

import fendato.report.internal.Bounds;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.TablePaintable;

/**
 * The info of one cell of a table paintable: its bounds are the bounds of
 * the cell (with its span) on the page, and it keeps the row and column of
 * the cell in the table and where the cell lies in the table.
 */
public class CellPaintableInfo extends PaintableInfo {
   /**
    * The cell is in a header row.
    */
   public static final int HEADROW = 0x01;
   /**
    * The cell is in a header column.
    */
   public static final int HEADCOL = 0x02;
   /**
    * The cell is in the last column of the table.
    */
   public static final int TAILCOL = 0x04;

   /**
    * Create the info of a cell.
    * @param cache the pages.
    * @param pageIdx the index of the page.
    * @param ptIdx the index of the table paintable on the page.
    * @param baseH the vertical position of the page in the sheet.
    * @param row the row of the cell in the table.
    * @param col the column of the cell in the table.
    * @param loc where the cell lies: HEADROW, HEADCOL, TAILCOL or'ed.
    */
   public CellPaintableInfo(IndexedEnumeration cache, int pageIdx, int ptIdx,
                            int baseH, int row, int col, int loc)
   {
      super(cache, pageIdx, ptIdx, baseH);
      this.trow = row;
      this.tcol = col;
      this.loc = loc;
   }

   /**
    * Get the row of the cell in the table.
    */
   public int getTRow() {
      return trow;
   }

   /**
    * Get the column of the cell in the table.
    */
   public int getTCol() {
      return tcol;
   }

   /**
    * Get where the cell lies in the table (HEADROW, HEADCOL, TAILCOL).
    */
   public int getLoc() {
      return loc;
   }

   @Override
   protected int getX0() {
      return Math.round(getCellBounds().x);
   }

   @Override
   protected int getY0() {
      return Math.round(getCellBounds().y) + baseH;
   }

   @Override
   protected int getWidth0() {
      Bounds b = getCellBounds();
      return Math.round(b.x + b.width) - Math.round(b.x);
   }

   @Override
   protected int getHeight0() {
      Bounds b = getCellBounds();
      return Math.round(b.y + b.height) - Math.round(b.y);
   }

   private Bounds getCellBounds() {
      return ((TablePaintable) getPaintable()).getPrintBounds(trow, tcol, false);
   }

   private int trow;
   private int tcol;
   private int loc;
}
