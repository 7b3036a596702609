/*
 * Lays out legend labels supplied by a subclass into a grid that fits a tile and paints them
 * inside an optional border. Top and bottom placements fill the grid row by row; left and right
 * placements fill it column by column. getBounds calls initLabels, which stores the grid and cell
 * sizes in fields, and paint reads those fields, so getBounds must run before paint. Each paint
 * also rebuilds the label rectangles that getLegendRegions returns.
 */
package fendato.report.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class lays out and paints legend labels in a grid.
 */
public abstract class AbstractLegendPainter implements Serializable {
   /**
    * Arrange the labels into a grid that fits the given width and height.
    */
   protected void initLabels(int width, int height) {
      // Reset first so that each early return leaves an empty grid with zero counts, which paint
      // treats as nothing to draw.
      this.labels = null;
      gridWidth = 0;
      gridHeight = 0;
      rowCount = 0;
      colCount = 0;

      int pos = getPosition();

      // position 0: no legend
      if(pos == 0) {
         this.labels = new LegendLabel[0][0];
         return;
      }

      LegendLabel[] labels = getLabels();
      int count = labels.length;

      if(count == 0) {
         this.labels = new LegendLabel[0][0];
         return;
      }

      for(int i = 0; i < count; i++) {
         // Every cell gets the widest label's preferred width, while the cell height is taken from
         // the first label only.
         gridWidth = Math.max(gridWidth, labels[i].getPreferredSize().width);
      }

      gridHeight = labels[0].getPreferredSize().height;
      int border = (int) Common.getLineWidth(getBorderStyle());

      // 8: top, 32: bottom
      if(pos == 32 || pos == 8) {
         int neededWidth = count * gridWidth + (count + 1) * LEGEND_GAP + 
            border * 2;
         colCount = count;
         rowCount = 1;

         if(neededWidth > width) {
            // Example: width 100, gridWidth 20, border 1 gives 100 / 23 = 4 columns, and 4*20 +
            // 5*3 + 2 = 97 fits, so 4 columns stay.
            colCount = width / (gridWidth + LEGEND_GAP);

            if(gridWidth * colCount + (colCount + 1) * LEGEND_GAP + 
               border * 2 > width)
            {
               colCount--;
            }

            // Clamp to one column so the division below never divides by zero when the tile is
            // narrower than a single cell.
            colCount = colCount > 0 ? colCount : 1;
            rowCount = count / colCount;

            if(count % colCount > 0) {
               rowCount++;
            }

            // drop trailing columns that would be left empty
            while(rowCount * colCount >= count + rowCount) {
               colCount--;
            }
         }

         this.labels = new LegendLabel[rowCount][colCount];

         for(int r = 0; r < rowCount; r++) {
            for(int c = 0; c < colCount; c++) {
               // Row-major fill; the break leaves the remaining cells null, and paint skips null
               // cells.
               int index = r * colCount + c;

               if(index >= count) {
                  break;
               }

               this.labels[r][c] = labels[index];
            }
         }
      }
      // 1: left, 4: right
      else if(pos == 1 || pos == 4) {
         int neededHeight = count * gridHeight + (count + 1) * LEGEND_GAP + border * 2;
         colCount = 1;
         rowCount = count;

         if(neededHeight > height) {
            // Mirrors the horizontal case but fits rows to the height, and then widens the grid
            // with extra columns.
            rowCount = height / (gridHeight + LEGEND_GAP);

            if(gridHeight * rowCount + (rowCount + 1) * LEGEND_GAP +
               border * 2 > height)
            {
               rowCount--;
            }

            rowCount = rowCount > 0 ? rowCount : 1;
            colCount = count / rowCount;

            if(count % rowCount > 0) {
               colCount++;
            }
         }

         this.labels = new LegendLabel[rowCount][colCount];

         for(int c = 0; c < colCount; c++) {
            for(int r = 0; r < rowCount; r++) {
               // Column-major fill, so labels run down each column before moving to the next.
               int index = c * rowCount + r;

               if(index >= count) {
                  break;
               }
               
               this.labels[r][c] = labels[index];
            }
         }
      }
   }

   /**
    * Get dimensions of legends for given tile dimensions.
    */
   public Rectangle getBounds(Rectangle bounds) {
      Rectangle bb = new Rectangle();
      initLabels(bounds.width, bounds.height);

      int pos = getPosition();
      int border = (int) Common.getLineWidth(getBorderStyle());
      // Example: 2 rows of 3 cells 20 by 10 with border 1 gives 3*4 + 60 + 2 = 74 wide and 3*3 +
      // 20 + 2 = 31 high.
      bb.width = LEGEND_GAP * (colCount + 1) + colCount * gridWidth + 2 * border;
      bb.height = LEGEND_GAP * (rowCount + 1) + rowCount * gridHeight + 2 * border;

      if(pos == 32 || pos == 8) {
         // Centered horizontally; position 8 hugs the top edge and 32 the bottom.
         bb.x = bounds.x + (bounds.width - bb.width) / 2;

         if(pos == 8) {
            bb.y = bounds.y;
         }
         else {
            bb.y = bounds.y + bounds.height - bb.height;
         }
      }
      else if(pos == 1 || pos == 4) {
         // Centered vertically; position 1 hugs the left edge and 4 the right.
         bb.y = bounds.y + (bounds.height - bb.height) / 2;

         if(pos == 1) {
            bb.x = bounds.x;
         }
         else {
            bb.x = bounds.x + bounds.width - bb.width;
         }
      }

      return bb;
   }

   /**
    * Get the legend labels.
    */
   public abstract LegendLabel[] getLabels();

   /**
    * Get legend label position.
    */
   public abstract int getPosition();

   /**
    * Get the border style for the labels.
    */
   public abstract int getBorderStyle();

   /**
    * Get the legend foreground.
    */
   public abstract Color getForeground();

   /**
    * Paint the legends.
    */
   public void paint(Graphics oobj, int x, int y, int w, int h) {
      int pos = getPosition();

      // && binds before ||, so this returns for position 0 or when both counts are zero.
      if(pos == 0 || rowCount == 0 && colCount == 0) {
         return;
      }

      legendRegions = new ArrayList();

      // The child origin sits one pixel up and left, so the border drawn at 1,1 lands on x,y; the
      // child is disposed at the end.
      Graphics obj = oobj.create(x - 1, y - 1, w + 1, h + 1);
      int linestyle = getBorderStyle();

      // border style 0: no border
      if(linestyle != 0) {
         obj.setColor(getForeground());
         Common.drawRect(obj, 1.0F, 1.0F, w - 1, h - 1, linestyle, linestyle, 
            linestyle, linestyle);
      }

      int xx = LEGEND_GAP, yy = LEGEND_GAP;

      for(int i = 0; i < rowCount; i++) {
         xx = LEGEND_GAP;

         for(int j = 0; j < colCount; j++) {
            if(labels[i][j] != null) {
               labels[i][j].paint(obj, xx, yy);
               // Regions are stored in the caller's coordinates by adding the child's x - 1, y - 1
               // offset back.
               RectangleRegion r = new RectangleRegion(labels[i][j].getText(), 
                  xx + x - 1, yy + y - 1, gridWidth, gridHeight);
               legendRegions.add(r);
            }

            xx += gridWidth + LEGEND_GAP;
         }

         yy += gridHeight + LEGEND_GAP;
      }

      obj.dispose();
   }

   /**
    * Get the rectangle regions of legends.
    */
   public RectangleRegion[] getLegendRegions() {
      // Null until the first paint, and after deserialization, since the field is transient.
      if(legendRegions == null) {
         return new RectangleRegion[0];
      }

      RectangleRegion[] array = new RectangleRegion[legendRegions.size()];
      legendRegions.toArray(array);
      return array;
   }

   private LegendLabel[][] labels = null;
   private int gridWidth = 0;
   private int gridHeight = 0;
   private int rowCount = 0;
   private int colCount = 0;
   private transient ArrayList legendRegions = null;
   private final static int LEGEND_GAP = 3;
}
