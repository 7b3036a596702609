package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.List;

/**
 * The <code>AbstractBarRenderer</code> paints bar charts.
 * Should only be used as the base class for individual bar chart renderers.
 */
public abstract class AbstractBarRenderer extends ChartRenderer
   implements ScalarCoordRenderer
{
   /**
    * Paints the chart using the given <code>Graphics</code> object,
    * starting at the dataset specified by the <code>startIndex</code>
    * parameter.  This method must return the index of the
    * dataset one after the last dataset that this painted.  For example,
    * if this renders datasets 0, 1, and 2, this methods should return 3.
    * If only dataset 0 is renderered, this method should return 1.
    *
    * @param g the <code>Graphics</code> object used to draw the
    * chart.
    *
    * @param startIndex the initial dataset for the chart.
    *
    * @return the index of the end dataset that this painted plus 1.
    */
   public int paint(Graphics g, int startIndex) {
      // There are three separate passes, so every line lies over every bar and every label lies
      // over every line. Painting one point completely before the next would let later bars cover
      // earlier labels.
      int dcount = getDatasetCount(startIndex);
      Color oldColor = g.getColor();

      // fill all bars
      for(int i = 0; i < getVisibleDatapoints(); i++) {
         for(int j = startIndex; j < startIndex + dcount; j++) {
            paintDataset(g, startIndex, dcount, j, i);
         }
      }

      // draw all lines
      for(int i = 0; i < getVisibleDatapoints(); i++) {
         for(int j = startIndex; j < startIndex + dcount; j++) {
            paintLines(g, startIndex, dcount, j, i);
         }
      }

      // draw all labels
      for(int i = 0; i < getVisibleDatapoints(); i++) {
         for(int j = startIndex; j < startIndex + dcount; j++) {
            paintLabel(g, startIndex, dcount, j, i);
         }
      }

      // paint trend lines
      paintTrendlines(g, startIndex, dcount, -1);

      g.setColor(oldColor);
      
      // This returns the index one past the last dataset painted, so the caller knows where the
      // next renderer starts.
      return startIndex + dcount;
   }

   /**
    * Paint the shapes in a dataset.
    * @param g graphics.
    * @param startIndex start data set index.
    * @param dcount number of data sets.
    * @param datasetIndex data set index.
    * @param pointIndex data point index.
    */
   public void paintDataset(Graphics g, int startIndex, int dcount,
                             int datasetIndex, int pointIndex)
   {
      // Each pass recomputes the geometry from the same inputs, so bars, lines and labels line up.
      BaseInfo info = new BaseInfo();
      info.calculate(startIndex, dcount, datasetIndex, pointIndex, useAdj);

      // A null value gets no shape and no hit area.
      if(info.valN == null) {
         return;
      }

      // register
      getShapeContainer().addShape(datasetIndex, pointIndex, info.rect);

      // draw
      drawShapes(g, info.rect, startIndex, datasetIndex, pointIndex,
         info.border, info.single, info.secondary, info.valN,
         info.groupOffset, info.effect);
   }

   /**
    * Draw the connection lines for a dataset.
    */
   public void paintLines(Graphics g, int startIndex, int dcount,
                             int datasetIndex, int pointIndex)
   {
      BaseInfo info = new BaseInfo();
      info.calculate(startIndex, dcount, datasetIndex, pointIndex, useAdj);

      if(info.valN == null) {
         return;
      }

      drawLines(g, info.rect, startIndex, datasetIndex, pointIndex,
         info.single, info.secondary, info.valN);
   }

   /**
    * Draw the labels for a dataset.
    */
   protected void paintLabel(Graphics g, int startIndex, int dcount,
                             int datasetIndex, int pointIndex)
   {
      BaseInfo info = new BaseInfo();
      info.calculate(startIndex, dcount, datasetIndex, pointIndex, useAdj);

      if(info.valN == null) {
         return;
      }

      drawLabels(g, info);
   }

   /**
    * Get the number of bar dimensions.
    */
   protected int getBarDimCount(int n) {
      return n;
   }

   /**
    * Set the number of data points visible.
    * @param n number of data points.
    */
   public void setVisibleDatapoints(int n) {
      dsize = n;
   }

   /**
    * Get the number of data points visible.
    */
   protected int getVisibleDatapoints() {
      return dsize;
   }

   /**
    * Set the rectangle size.
    */
   protected void setRectangleSize(Rectangle rect, float x, float w, 
                                   float h, int base, int groupOffset,
                                   int startIndex, int datasetIndex,
                                   int pointIndex)
   {
      // Screen y grows downward, and h is the translated value. With base 100 and h 40, the bar is
      // y 41 with height 60. With h 130, it is y 101 with height 30, hanging below the origin.
      rect.x = (int) x;
      rect.width = (int) w;

      if (h > base) {
         rect.y = base + 1;
         rect.height = (int) (h - base);
      }
      else {
         rect.y = (int) h + 1;
         rect.height = base - rect.y + 1;
      }
   }

   /**
    * Check if vertical orientation is used.
    */
   protected boolean isVertical() {
      return true;
   }

   /**
    * Get horizontal position of the current item.
    */
   protected float getXPos(int datasetIndex, int pointIndex, int startIndex,
      float start, float bar, int dcount, int groupOffset)
   {
      float x = getCoordTranslator().translateX(new Integer(pointIndex)).
         floatValue();
      
      // Each dataset after startIndex moves right by bar plus the gap argument. BaseInfo passes
      // blen as that gap, not the dataset count. With bar 10 and blen 2, the third dataset shifts
      // by 24.
      return x - start + (datasetIndex - startIndex) * (bar + dcount);
   }

   /**
    * Get rotating angle of the labels.
    */
   protected int getAlignment() {
      // The rotation is negated first. The bit for the horizontal part comes from its sign, and 32
      // stays set for bottom alignment.
      double rotation = -ChartUtil.normalizeRotation(getPlotDescriptor().
         getValueRotation());
      // bottom aligned, horizontal part depends on the rotation
      int alignment = 32;

      if(rotation < 0) {
         alignment |= 1;
      }
      else if(rotation > 0) {
         alignment |= 4;
      }
      else {
         alignment |= 2;
      }

      return alignment;
   }

   /**
    * Draw the shapes.
    * @param g graphics.
    * @param rect bounds of the shape.
    * @param startIndex start data set index.
    * @param datasetIndex data set index.
    * @param pointIndex data point index.
    */
   protected abstract void drawShapes(Graphics g, Rectangle rect,
                                      int startIndex, int datasetIndex, 
                                      int pointIndex, boolean border,
                                      boolean single, boolean secondary,
                                      Number value, int groupOffset,
                                      boolean applyEffect);

   /**
    * Draw the connection lines.
    */
   protected abstract void drawLines(Graphics g, Rectangle rect, int i0,
                                      int j, int i, boolean single,
                                      boolean secondary, Number value);

   /**
    * Draw the labels.
    */
   protected abstract void drawLabels(Graphics g, BaseInfo info);

   protected class BaseInfo {
      private BaseInfo() {
      }

      private void calculate(int startIndex, int dcount, int datasetIndex, 
                             int pointIndex, boolean useAdj) 
      {
         this.i = datasetIndex;
         this.j = pointIndex;
         PlotDescriptor pdesc = getPlotDescriptor();
         CoordDescriptor coord = getChartDescriptor().getCoordDescriptor();
         CoordTranslator trans = getCoordTranslator();
         ChartLens lens = getChartLens();
         Rectangle bounds = getBounds();
         // A negative first-secondary index means no secondary axis, so no dataset is secondary.
         secondary = coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
            datasetIndex >= coord.getFirstDatasetOfSecondaryAxis();
         single = Common.isFlatDatasetChart(lens, getChartDescriptor());
         border = pdesc.isBarBorder();
         effect = getChartDescriptor().isApplyEffect();
         float[] res = ChartUtil.calculateBarDimensions(
            getBarDimCount(dcount), getVisibleDatapoints(),
            getChartDescriptor(), bounds, useGroup);
         int blen = (int) res[0];
         float bar = res[2];
         // The start offset is the smaller of half of res[4] and the x position of zero.
         float start0 = Math.min(res[4] / 2, trans.translateX(
            new Float(0)).floatValue());
         int base = getYOrigin();
         // Integer division, so a depth smaller than the dataset count gives an offset of 0.
         groupOffset = trans.getDepth() / lens.getDatasetCount();

         valN = lens.getData(datasetIndex, pointIndex);

         // When the value is null, rect and yPos are left unset. Every caller checks valN before
         // using them.
         if(valN == null) {
            return;
         }

         yPos = trans.translateY(valN, secondary).floatValue();
         float xPos = getXPos(datasetIndex, pointIndex, startIndex, start0,
            bar, blen, groupOffset);

         // add the data shape
         rect = new Rectangle();
         setRectangleSize(rect, xPos, bar, yPos, base, groupOffset,
            startIndex, datasetIndex, pointIndex);

         if (coord.getMinimum() != null) {
            Number min = coord.getMinimum();

            // When the x axis is at the bottom, a value below the axis minimum collapses to a
            // zero-height bar. It is still registered as a shape.
            if (valN.floatValue() < min.floatValue() && 
               coord.isXAxisBottom()) {
               rect.height = 0;
            }
         }

         // shift the position by the group depth of the dataset
         if(useAdj) {
            // The shift comes after rect is built, so it moves only yPos, which labels use, and
            // not the bar itself.
            yPos -= groupOffset * (datasetIndex - startIndex);
         }

         // find the value of the data shape
         foreground = getValueColor(datasetIndex, pointIndex);
      }

      Rectangle rect;
      float yPos = 0;

      boolean border;

      boolean single;

      boolean secondary;

      int groupOffset;

      boolean effect;

      Number valN;

      Color foreground;

      int i;

      int j;
   }

   /**
    * Gets a list of all legend labels in this renderer.  This method
    * will return an <code>int</code> describing the index of the next
    * dataset that needs to be painted.  The index returned is usually
    * <code>startIndex + 1</code> or <code>startIndex + dcount</code>.
    *
    * @param labels the <code>List</code> of legend labels in this renderer.
    *
    * @param startIndex the dataset to be painted in this renderer.
    *
    * @return the index of the next dataset painted.
    */
   protected int getLegendLabels(List labels, int startIndex) {
      ChartLens lens = getChartLens();
      ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor pdesc = desc.getPlotDescriptor();
      boolean flat = Common.isFlatDatasetChart(lens, desc);
      int start, dsize, nextIdx;

      // A flat chart gets one legend entry per data point and uses up a single dataset. Otherwise
      // there is one entry per dataset in the group. In that case dsize holds the end index, not a
      // count.
      if(flat) {
         start = 0;
         dsize = lens.getDatasetSize();
         nextIdx = startIndex + 1;
      }
      else {
         start = startIndex;
         int dcount = getDatasetCount(startIndex);
         nextIdx = startIndex + dcount;
         dsize = startIndex + dcount;
      }

      for(int i = start; i < dsize; i++) {
         String text = getLegendLabel(i, flat);

         if(text == null) {
            // A missing legend label falls back to the column index.
            text = "Column(" + i + ")";
         }

         Object img = pdesc.getBarImage(i);

         // A bar image takes precedence over the plain color.
         if(img == null) {
            img = pdesc.getColor(i);
         }

         labels.add(new LegendLabel(text, img, getForeground(), getFont(),
            desc.isApplyEffect()));
      }

      return nextIdx;
   }

   // the number of elements in data points
   protected int dsize = 0;
   /**
    * This is passed to the bar dimension calculation on every paint.
    */
   protected boolean useGroup = true;
   /**
    * When this is true, labels move up by groupOffset for each dataset after startIndex.
    */
   protected boolean useAdj = false;
}
