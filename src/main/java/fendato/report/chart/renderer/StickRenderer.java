package fendato.report.chart.renderer;

import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * StickRenderer renders stick charts.
 */
public class StickRenderer extends BarRenderer {
   /**
    * Draw the shape for a bar.
    * @param g the graphics environment in which to draw the shape
    * @param rect the rectangle area to paint the shape in
    * @param firstDataset the index of the first dataset
    * @param col 0 based column index in actual data set
    * @param row 0 based row index in actual data set
    */
   @Override
   protected void drawShapes(Graphics g, Rectangle rect, int firstDataset,
                             int col, int row, boolean interlacing, boolean flatDatasetChart, boolean effect, Number num, int bstyle, boolean sstack) {
      PlotDescriptor pd = getPlotDescriptor();
      // A line cannot use a non-color fill, so any such fill falls back to black.
      Color fillColor = getFillObject(col, row, false) instanceof Color ?
         (Color) getFillObject(col, row, false) : Color.black;
      g.setColor(fillColor);
      // A single vertical line runs through the bar's horizontal centre across its full height,
      // styled by the group's first dataset.
      Common.drawVLine(g, rect.x + rect.width / 2, rect.y, rect.y + rect.height,
                       pd.getLineStyle(firstDataset), 0, 0);
   }
}
