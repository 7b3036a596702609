package fendato.report.chart.renderer;

import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;

/**
 * class InvertedCurveRenderer is the renderer for rendering a curve chart
 * in an inverted format.
 */
public class InvertedCurveRenderer extends CurveRenderer
   implements InvertedCoordRenderer
{
   /**
    * Get the number data points to render.
    * @return number of data point to render
    */
   protected int getVisibleDatapoints() {
      // All points of each dataset are drawn, since the categories run along the vertical axis.
      return getChartLens().getDatasetSize();
   }

   /**
    * Get the alignment.
    * @return alignment
    */
   protected int getAlignment() {
      // A rotation of 0 gives 17 (centred, left). A negative cosine gives 20 (centred, right).
      double rot = -ChartUtil.normalizeRotation(
		   getPlotDescriptor().getValueRotation());
      // 16 centers vertically, 1 aligns left and 4 aligns right
      return 16 | (Math.cos(rot) >= 0 ?
			     1 : 4);
   }

   /**
    * Calculate the left offset to put the value label
    * @return indicate left offset
    */
   protected int getLabelOffset() {
      // The point size is cast before halving, so a size of 7.5 adds 3 to the offset.
      return getPlotDescriptor().getValueLabelOffset() +
	 (int) getPlotDescriptor().getPointSize() / 2;
   }

   /**
    * Get translated x score
    * @param index value
    * @param val dataset value
    * @param ignoreAxisAt whether to ignore at axis set
    * @return translated score
    */
   protected float getX1(int index, Number val, boolean ignoreAxisAt) {
      // The value axis is horizontal, so the value's x comes from translateY.
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      return coord.translateY(val, ignoreAxisAt).floatValue();
   }

   /**
    * Get translated y score
    * @param index value
    * @param val dataset value
    * @param ignoreAxisAt whether to ignore at axis set
    * @return translated score
    */
   protected float getY1(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // A segment starts at the previous category, index - 1, on the vertical axis.
      return coord.translateX(new Integer(index - 1)).floatValue();
   }

   /**
    * Get translated x score
    * @param index value
    * @param val dataset value
    * @param ignoreAxisAt whether to ignore at axis set
    * @return translated score
    */
   protected float getX2(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      return coord.translateY(val, ignoreAxisAt).floatValue();
   }

   /**
    * Get translated y score
    * @param index value
    * @param val dataset value
    * @param ignoreAxisAt whether to ignore at axis set
    * @return translated score
    */
   protected float getY2(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // The segment ends at this category's position.
      return coord.translateX(new Integer(index)).floatValue();
   }

   /**
    * Check if the labels are already rotated with this renderer.
    * @return true.
    */
   protected boolean isRotated() {
      // In this layout labels need no further rotation.
      return true;
   }
}
