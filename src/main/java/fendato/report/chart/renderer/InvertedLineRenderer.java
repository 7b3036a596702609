package fendato.report.chart.renderer;

import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;

/**
 * class InvertedLineRenderer is the renderer for rendering a line chart in
 * an inversed format.
 */
public class InvertedLineRenderer extends LineRenderer
   implements InvertedCoordRenderer
{
   /**
    * Get the number data points to render.
    * @return number of data point to render
    */
   protected int getVisibleDatapoints() {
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
   protected float getX1(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // Values run horizontally, so x is taken from translateY.
      return coord.translateY(val, ignoreAxisAt).floatValue();
   }

   /**
    * Get translated y score.
    * @param index value.
    * @param val dataset value.
    * @param ignoreAxisAt whether to ignore at axis set.
    * @return translated score.
    */
   protected float getY1(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // The segment's first end sits at category index - 1.
      return coord.translateX(new Integer(index - 1)).floatValue();
   }

   /**
    * Get translated x score.
    * @param index value.
    * @param val dataset value.
    * @param ignoreAxisAt whether to ignore at axis set.
    * @return translated score.
    */
   protected float getX2(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // Both segment ends translate the value the same way.
      return coord.translateY(val, ignoreAxisAt).floatValue();
   }

   /**
    * Get translated y score.
    * @param index value.
    * @param val dataset value.
    * @param ignoreAxisAt whether to ignore at axis set.
    * @return translated score.
    */
   protected float getY2(int index, Number val, boolean ignoreAxisAt) {
      CoordTranslator coord = getCoordTranslator(); //coord traslator
      // The segment's second end sits at category index.
      return coord.translateX(new Integer(index)).floatValue();
   }

   /**
    * Get the alignment.
    * @return alignment.
    */
   protected int getAlignment() {
      // For example, rotation 0 gives 17 and rotation pi gives 20.
      double rot = -ChartUtil.normalizeRotation(
		   getPlotDescriptor().getValueRotation());
      // 16 centers vertically, 1 aligns left and 4 aligns right
      return 16 | (Math.cos(rot) >= 0 ?
			     1 : 4);
   }

   /**
    * Calculate the left offset to put the value label.
    * @return indicate left offset.
    */
   protected int getLabelOffset() {
      // The cast applies before the division, so a point size of 9 adds 4.
      return getPlotDescriptor().getValueLabelOffset() +
	 (int) getPlotDescriptor().getPointSize() / 2;
   }
}
