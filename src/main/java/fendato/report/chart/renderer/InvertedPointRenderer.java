package fendato.report.chart.renderer;

import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;

/**
 * class InvertedPointRenderer is the renderer for rendering a point chart in
 * an inversed format.
 */
public class InvertedPointRenderer extends PointRenderer
   implements InvertedCoordRenderer
{
   /**
    * Get the number data points to render.
    * @return number of data point to render.
    */
   public int getVisibleDatapoints() {
      // Every point of each dataset is drawn.
      return getChartLens().getDatasetSize();
   }

   /**
    * Get translated x score.
    * @param index value.
    * @param val dataset value.
    * @param ignoreAxisAt whether to ignore at axis set.
    * @return translated score.
    */
   protected float getX(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // The value axis is horizontal, so x comes from translateY.
      return coord.translateY(val, ignoreAxisAt).floatValue();
   }

   /**
    * Get translated y score.
    * @param index value.
    * @param val dataset value.
    * @param ignoreAxisAt whether to ignore at axis set.
    * @return translated score.
    */
   protected float getY(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // The category index gives the vertical position.
      return coord.translateX(new Integer(index)).floatValue();
   }

   /**
    * Get the alignment.
    * @return alignment.
    */
   protected int getAlignment() {
      // A rotation of 0 gives 17 (centred, left).
      double rot = -ChartUtil.normalizeRotation(
	getPlotDescriptor().getValueRotation());

      // 16 centers vertically, 1 aligns left and 4 aligns right
      return 16 |
	 (Math.cos(rot) >= 0 ? 1 : 4);
   }

   /**
    * Calculate the left offset to put the value label.
    * @return indicate left offset.
    */
   protected int getLabelOffset() {
      // A point size of 7 adds 3, because of integer division.
      return getPlotDescriptor().getValueLabelOffset() +
	 (int) getPlotDescriptor().getPointSize() / 2;
   }
}
