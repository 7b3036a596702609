package fendato.report.chart.renderer;

import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * class InvertedBarRenderer is the renderer for rendering a bar chart in
 * an inverted format.
 */
public class InvertedBarRenderer extends BarRenderer
   implements InvertedCoordRenderer
{
   /**
    * Calculate the rect size for a bar.
    * @param rect the rect to be changed.
    * @param value y value, curr column data.
    * @param eY base y value, curr column data.
    * @param y y value, last column data.
    * @param lX left margin.
    * @param index  i-th  barsubgroup dim
    * @param subgroup  j-th subgroup
    * @param iBarDimCount  barnumber
    * @param height average height for one barsubgroup
    */
   protected void setRectangleSize(Rectangle rect, float value, float eY,
                                   float y, int lX, int index,
                                   int subgroup, int iBarDimCount,
                                   int height)
   {
      // In the inverted layout, value is the bar's top edge and eY its thickness, both truncated
      // to int.
      rect.y = (int) value;
      rect.height = (int) eY;

      // The bar spans from the smaller of lX and y to the larger, so the width is never negative.
      // For example, lX 50 and y 20 give x 20 and width 30.
      if(lX > y)
      {
         rect.x = (int) y;
         rect.width = lX - rect.x;
      }
      else
      {
         rect.x = lX;
         rect.width = (int) (y - lX);
      }
   }

   /**
    * Add the label to a shape.
    * @param g the graphics
    * @param label  the information used to draw the lable
    */
   protected void drawLabels(Graphics g, AbstractBarRenderer.BaseInfo label) {
      PlotDescriptor pdesc = getPlotDescriptor();

      if(pdesc.isShowValue()) {
         /* info */
         FontMetrics fmetrics = Common.getFontMetrics(getFont());
         String str = getValueLabel(label.valN, label.i, label.j);
         g.setColor(getValueColor(label.i, label.j));
         g.setFont(getFont());

         int barWidth = pdesc.getValueLabelOffset();
         double rot = -ChartUtil.normalizeRotation(pdesc.getValueRotation());
         // With no axis position set, values are measured against zero.
         double val = getChartDescriptor().getCoordDescriptor().getXAxisAt() == null ? 0 :
            getChartDescriptor().getCoordDescriptor().getXAxisAt().doubleValue();
         // Values at or above the axis are labelled past the bar's right end plus the offset.
         // Values below it are labelled at the bar's left edge.
         double x = label.valN.doubleValue() - val >= 0 ?
            label.rect.x + 
            label.rect.width + barWidth :
            label.rect.x;
         // The label is centred vertically on the bar.
         double y = label.rect.y +
            label.rect.height / 2.0;
         // 16 centers vertically, 1 aligns left and 4 aligns right
         int align = 16 | (Math.cos(rot) >= 0 ? 1 : 4);
         Rectangle cbounds = getShapeContainer().getValueLabelLocation(
            new Rectangle((int) x, (int) y,
                          fmetrics.stringWidth(str),
                          fmetrics.getHeight()), str, getBounds(), align);

         if(cbounds != null) {
            ChartUtil.drawLabel(g, str, cbounds.x, cbounds.y, rot,
                                align, false, getShapeContainer());
         }
     }   
   }

   /**
    * Check if the orientatio n is vertical or not.
    * @return true if the orientation is vertical, false if horizontal.
    */
   protected boolean isVertical() {
      // Bars grow horizontally.
      return false;
   }

   /**
    * Get the number data points to render.
    * @return number of data point to render
    */
   protected int getVisibleDatapoints() {
      // Every point of a dataset is drawn.
      return getChartLens().getDatasetSize();
   }
}
