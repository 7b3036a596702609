package fendato.report.chart.renderer;

import fendato.report.chart.CoordTranslator;

import java.awt.Rectangle;

/**
 * class InvertedStackBarRenderer is the renderer for rendering a stack bar
 * chart in an inverted format.
 */
public class InvertedStackBarRenderer extends StackBarRenderer
   implements InvertedCoordRenderer
{
   /**
    * Calculate the rect size for a bar.
    * @param rect the rect to be changed.
    * @param value y value, current column data.
    * @param eY, y value, last column data.
    * @param old, base y value.
    * @param lX, left margin.
    * @param gap, start of the bar for non-negative values.
    * @param row, row
    * @param col, column
    * @param height, average height for one bar subgroup.
    * @param maxBarHeight, max bar height.
    */
   protected void setRectangleSize(Rectangle rect, Number value, float eY,
                                   float old, float lX, float gap, int row,
                                   int col, float height, float maxBarHeight) {
      CoordTranslator coord = getCoordTranslator();

      // Negative values span old to lX with the width rounded up; others span gap to eY with the
      // width truncated. For example, lX 80 and old 52.3 give x 52 and width 28.
      if(value.doubleValue() < 0) {
        rect.width = (int) Math.ceil(lX - old);
        rect.x = (int) old;
      }
      else {
         rect.x = (int) gap;
         rect.width = (int) (eY - rect.x);
      }

      // The bar's top sits height above the category's position on the vertical axis.
      rect.y = (int) (coord.translateX(new Integer(col)).floatValue() -
                      height);

      // The thickness is maxBarHeight, truncated.
      rect.height = (int) maxBarHeight;
   }

   /**
    * Check if the orientation is vertical or not.
    * @return true if the orientation is vertical, false if horizontal.
    */
   protected boolean isVertical() {
      // Stacks grow horizontally.
      return false;
   }

   /**
    * Get the number data points to render.
    * @return number of data point to render.
    */
   public int getVisibleDatapoints() {
      // Every point of each dataset is drawn.
      return getChartLens().getDatasetSize();
   }

   /**
    * Get the number of dimensions for a bar.
    * @param index index of the bar.
    * @return number of dimensions.
    */
   protected int getBarDimCount(int index) {
      // Each bar has a single dimension.
      return 1;
   }
}
