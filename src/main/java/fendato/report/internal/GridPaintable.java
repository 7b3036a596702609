package fendato.report.internal;

import fendato.report.StyleConstants;
import fendato.report.TabularSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The paintable of the grid of a tabular report on a page: the rows of the
 * grid the page shows, with the cell borders and backgrounds. The elements
 * in the cells have paintables of their own.
 */
public class GridPaintable extends BasePaintable implements Cloneable {
   /**
    * Create the paintable of rows of the grid of a tabular report.
    * @param sheet the report.
    * @param top the first row on the page.
    * @param nrows the number of rows on the page.
    * @param x the x position of the grid on the page.
    * @param y the y position of the grid on the page.
    * @param colWidths the width of each column in pixels.
    * @param rowHeights the height of each row on the page in pixels.
    */
   public GridPaintable(TabularSheet sheet, int top, int nrows, int x, int y,
                        int[] colWidths, int[] rowHeights) {
      this.top = top;
      this.x = x;
      this.y = y;
      this.colWidths = colWidths.clone();
      this.rowHeights = rowHeights.clone();

      int ncols = colWidths.length;

      spans = new Rectangle[nrows][ncols];
      borders = new Insets[nrows][ncols];
      colors = new Color[nrows][ncols];
      bgs = new Object[nrows][ncols];
      bgsizes = new Dimension[nrows][ncols];
      layouts = new int[nrows][ncols];

      for(int r = 0; r < sheet.getRowCount(); r++) {
         for(int c = 0; c < ncols; c++) {
            Rectangle span = sheet.getCellSpan(r, c);

            // a span covers cells right of and below its top left cell; each
            // covered cell on the page gets its offset in the span
            if(span != null && r + span.height > top && r < top + nrows) {
               for(int i = Math.max(r, top); i < r + span.height && i < top + nrows; i++) {
                  for(int j = c; j < c + span.width && j < ncols; j++) {
                     spans[i - top][j] = new Rectangle(c - j, r - i, span.width, span.height);
                  }
               }
            }

            if(r >= top && r < top + nrows) {
               borders[r - top][c] = sheet.getCellBorders(r, c);
               colors[r - top][c] = sheet.getCellBorderColor(r, c);
               bgs[r - top][c] = sheet.getCellBackground(r, c);
               bgsizes[r - top][c] = sheet.getCellBackgroundSize(r, c);
               layouts[r - top][c] = sheet.getCellBackgroundLayout(r, c);
            }
         }
      }
   }

   /**
    * Get the first row of the grid on this page.
    */
   public int getTopRow() {
      return top;
   }

   /**
    * Get the number of rows on this page.
    */
   public int getRowCount() {
      return rowHeights.length;
   }

   /**
    * Get the number of columns.
    */
   public int getColCount() {
      return colWidths.length;
   }

   /**
    * Get the width of a column.
    */
   public int getColWidth(int c) {
      return colWidths[c];
   }

   /**
    * Get the height of a row (a row of the grid, from the top row on).
    */
   public int getRowHeight(int r) {
      return rowHeights[r - top];
   }

   /**
    * Get the x position of a column on the page.
    */
   public int getX(int c) {
      int xx = x;

      for(int i = 0; i < c && i < colWidths.length; i++) {
         xx += colWidths[i];
      }

      return xx;
   }

   /**
    * Get the y position of a row on the page (the top for a row above the
    * rows on the page).
    */
   public int getY(int r) {
      int yy = y;

      for(int i = top; i < r && i - top < rowHeights.length; i++) {
         yy += rowHeights[i - top];
      }

      return yy;
   }

   /**
    * Get the span of a cell: x and y are the offsets (0 or less) of the cell
    * from the top left cell of the span, width and height the size of the
    * span in cells; null if the cell is not in a span.
    */
   public Rectangle getCellSpan(int r, int c) {
      Rectangle span = spans[r - top][c];
      return span == null ? null : new Rectangle(span);
   }

   /**
    * Get the bounds of a cell on the page, the whole span for a spanned
    * cell (the part on this page).
    */
   public Rectangle getCellBounds(int r, int c) {
      Rectangle span = spans[r - top][c];
      int c0 = span == null ? c : c + span.x;
      int r0 = span == null ? r : Math.max(top, r + span.y);
      int c1 = span == null ? c + 1 : Math.min(getColCount(), c + span.x + span.width);
      int r1 = span == null ? r + 1 : Math.min(top + getRowCount(), r + span.y + span.height);
      int cx = x, cy = y, w = 0, h = 0;

      for(int i = 0; i < c0; i++) {
         cx += colWidths[i];
      }

      for(int i = top; i < r0; i++) {
         cy += rowHeights[i - top];
      }

      for(int i = c0; i < c1; i++) {
         w += colWidths[i];
      }

      for(int i = r0; i < r1; i++) {
         h += rowHeights[i - top];
      }

      return new Rectangle(cx, cy, w, h);
   }

   /**
    * Get the border styles of a cell (top, left, bottom, right), null for
    * none.
    */
   public Insets getCellBorder(int r, int c) {
      return borders[r - top][c];
   }

   /**
    * Get the border color of a cell, null for black.
    */
   public Color getCellBorderColor(int r, int c) {
      return colors[r - top][c];
   }

   /**
    * Get the background of a cell: a Color or an Image, null for none.
    */
   public Object getCellBackground(int r, int c) {
      return bgs[r - top][c];
   }

   /**
    * Get the size of the background image of a cell, null for its own.
    */
   public Dimension getCellBackgroundSize(int r, int c) {
      return bgsizes[r - top][c];
   }

   /**
    * Get the layout of the background image of a cell (StylePage
    * BACKGROUND_FILL, BACKGROUND_TILE or BACKGROUND_CENTER).
    */
   public int getCellBackgroundLayout(int r, int c) {
      return layouts[r - top][c];
   }

   /**
    * Check if the grid paints nothing: no cell has a border or background.
    */
   public boolean isEmpty() {
      for(int r = 0; r < bgs.length; r++) {
         for(int c = 0; c < getColCount(); c++) {
            Insets b = borders[r][c];

            if(bgs[r][c] != null ||
               b != null && (b.top != 0 || b.left != 0 || b.bottom != 0 || b.right != 0))
            {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Scale the position and sizes of the grid.
    */
   public void scale(double sx, double sy) {
      x = (int) Math.round(x * sx);
      y = (int) Math.round(y * sy);

      for(int i = 0; i < colWidths.length; i++) {
         colWidths[i] = (int) Math.round(colWidths[i] * sx);
      }

      for(int i = 0; i < rowHeights.length; i++) {
         rowHeights[i] = (int) Math.round(rowHeights[i] * sy);
      }
   }

   /**
    * Get the bounds of the grid on the page.
    */
   @Override
   public Rectangle getBounds() {
      int w = 0, h = 0;

      for(int i = 0; i < colWidths.length; i++) {
         w += colWidths[i];
      }

      for(int i = 0; i < rowHeights.length; i++) {
         h += rowHeights[i];
      }

      return new Rectangle(x, y, w, h);
   }

   /**
    * Move the grid on the page.
    */
   @Override
   public void setLocation(Point loc) {
      x = loc.x;
      y = loc.y;
   }

   /**
    * Paint the backgrounds, then the borders, of the cells.
    */
   @Override
   public void paint(Graphics g) {
      Color ocolor = g.getColor();

      for(int pass = 0; pass < 2; pass++) {
         for(int r = top; r < top + getRowCount(); r++) {
            for(int c = 0; c < getColCount(); c++) {
               Rectangle span = spans[r - top][c];

               // a span is painted once, from its first cell on the page
               if(span != null && (span.x != 0 || span.y != 0 && r != top)) {
                  continue;
               }

               Rectangle b = getCellBounds(r, c);

               if(pass == 0) {
                  paintBackground(g, r, c, b);
               }
               else {
                  paintBorder(g, r, c, b);
               }
            }
         }
      }

      g.setColor(ocolor);
   }

   private void paintBackground(Graphics g, int r, int c, Rectangle b) {
      Object bg = getCellBackground(r, c);

      if(bg instanceof Color) {
         g.setColor((Color) bg);
         g.fillRect(b.x, b.y, b.width, b.height);
      }
      else if(bg instanceof Image) {
         Image img = bg instanceof MetaImage ? ((MetaImage) bg).getImage() : (Image) bg;
         Dimension isize = getCellBackgroundSize(r, c);

         if(img == null) {
            return;
         }

         int iw = isize != null ? isize.width : img.getWidth(null);
         int ih = isize != null ? isize.height : img.getHeight(null);
         Graphics g2 = g.create();

         g2.clipRect(b.x, b.y, b.width, b.height);

         switch(getCellBackgroundLayout(r, c)) {
         case 1: // tile
            for(int yy = b.y; iw > 0 && ih > 0 && yy < b.y + b.height; yy += ih) {
               for(int xx = b.x; xx < b.x + b.width; xx += iw) {
                  g2.drawImage(img, xx, yy, iw, ih, null);
               }
            }
            break;
         case 2: // center
            g2.drawImage(img, b.x + (b.width - iw) / 2, b.y + (b.height - ih) / 2, iw, ih,
                         null);
            break;
         default:
            g2.drawImage(img, b.x, b.y, b.width, b.height, null);
         }

         if(g2 != g) {
            g2.dispose();
         }
      }
   }

   private void paintBorder(Graphics g, int r, int c, Rectangle b) {
      Insets border = getCellBorder(r, c);

      if(border == null) {
         return;
      }

      Color color = getCellBorderColor(r, c);
      g.setColor(color == null ? Color.black : color);

      if(border.top != StyleConstants.NO_BORDER) {
         Common.drawHLine(g, b.y, b.x, b.x + b.width, border.top, 0, 0);
      }

      if(border.bottom != StyleConstants.NO_BORDER) {
         float lw = Common.getLineWidth(border.bottom);
         Common.drawHLine(g, b.y + b.height - lw, b.x, b.x + b.width, border.bottom, 0, 0);
      }

      if(border.left != StyleConstants.NO_BORDER) {
         Common.drawVLine(g, b.x, b.y, b.y + b.height, border.left, 0, 0);
      }

      if(border.right != StyleConstants.NO_BORDER) {
         float lw = Common.getLineWidth(border.right);
         Common.drawVLine(g, b.x + b.width - lw, b.y, b.y + b.height, border.right, 0, 0);
      }
   }

   /**
    * Make a copy that can be scaled on its own.
    */
   @Override
   public Object clone() {
      try {
         GridPaintable copy = (GridPaintable) super.clone();
         copy.colWidths = colWidths.clone();
         copy.rowHeights = rowHeights.clone();
         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // a minimal element, as TabPaintable restores it: its id, type, font and colors
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      (elem instanceof BaseElement ? (BaseElement) elem : new BaseElement()).writeObjectMin(out);
   }

   private int top;
   private int x, y;
   private int[] colWidths;
   private int[] rowHeights;
   private Rectangle[][] spans;
   private Insets[][] borders;
   private Color[][] colors;
   private Object[][] bgs;
   private Dimension[][] bgsizes;
   private int[][] layouts;
}
