/*
 * Draws bars in a 3D style in which each dataset is shifted diagonally in depth instead of being
 * placed side by side. paint walks the categories and, within each one, the datasets from last to
 * first, so that earlier datasets cover later ones. drawLabels only queues label positions into a
 * list. paint clears that list at the start and draws its entries once all bars and trendlines are
 * done. getXPos and setRectangleSize shift each dataset right and up by dim pixels per index past
 * cidx.
 */
package fendato.report.chart.renderer;

import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.vecmath.Point2d;

/**
 * Fixes bar renderer to provide 3D styles.
 *
 */
public class Bar3D3DRenderer extends BarRenderer  {
   /**
    * Paint datasets.
    */
   @Override
   public int paint(Graphics g, int cidx) {
      int ndataset = getDatasetCount(cidx);
      Color oldColor = g.getColor();
      // The list is shared between drawLabels and paint. Clearing it here stops labels from an
      // earlier paint from being drawn again.
      labels.clear();

      // The sequence of painting is critical for 3D effect, render
      // from the back toward front.
      for(int k = 0; k < getVisibleDatapoints(); k++) {
         for(int i = cidx + ndataset - 1; i >= cidx; i--) {
            paintDataset(g, cidx, ndataset, i, k);
         }
      }

      // paint labels after everything, so labels are not covered by other bars
      for(int k = 0; k < getVisibleDatapoints(); k++) {
         for(int i = cidx; i < cidx + ndataset; i++) {
            paintLabel(g, cidx, ndataset, i, k);
         }
      }

      paintTrendlines(g, cidx, ndataset, -1);

      PlotDescriptor pd = getPlotDescriptor();
      getChartDescriptor().getCoordDescriptor();
      getCoordTranslator();

      g.setColor(getForeground());
      g.setFont(getFont());

      for(int i = 0; i < labels.size(); i++) {
         Object[] a = (Object[]) labels.get(i);
         Point2d p2d = (Point2d) a[0];
         String pv = (String) a[1];
         double rotation = -ChartUtil.normalizeRotation(pd.getValueRotation());
         // alignment depends on the direction of the label rotation
         int alignment = 32;
         FontMetrics fm = Common.getFontMetrics(g.getFont());

         if(rotation < 0) {
            alignment |= 1;
         }
         else if(rotation > 0) {
            alignment |= 4;
         }
         else {
            alignment |= 2;
         }

         Rectangle labelbounds = new Rectangle((int) p2d.x, (int) p2d.y, fm.stringWidth(pv),
                                               fm.getHeight());

         // check for space for label
         labelbounds = getShapeContainer().getValueLabelLocation(
                 labelbounds, pv, getBounds(), alignment, false, true);

         if(labelbounds != null) {
            ChartUtil.drawLabel(g, pv, labelbounds.x, labelbounds.y, rotation,
                                alignment, false, getShapeContainer());
         }
      }

      g.setColor(oldColor);

      return cidx + ndataset;
   }

   /**
    * Draw a shape representing a data point.
    */
   @Override
   protected void drawShapes(Graphics g, Rectangle bar, int type, int cidx, int k,
                             boolean byRow, boolean secondary, boolean shape,
                             Number val, int barDepth, boolean shine) {
      PlotDescriptor pd = getPlotDescriptor();
      CoordDescriptor cd = getChartDescriptor().getCoordDescriptor();
      CoordTranslator ctr = getCoordTranslator();
      double xAxisAt = (cd.getXAxisAt() != null) ? cd.getXAxisAt().doubleValue() : 0;

      // A bar lying on the axis line is not drawn. A primary value is compared with the axis
      // value, which is 0 when none is set. A secondary value is compared by pixel position,
      // because the axis value is on the primary scale.
      if((!secondary && val.doubleValue() != xAxisAt) ||
         (secondary && ctr.translateY(new Double(xAxisAt), false).floatValue() !=
         ctr.translateY(val, secondary).floatValue()))
      {
         Object fill = getFillObject(cidx, k, byRow);

         if(fill instanceof Color) {
            // Color fills are made 80% opaque so bars further back show through.
            float[] comps = ((Color) fill).getColorComponents(null);
            fill = new Color(comps[0], comps[1], comps[2], 0.8f);
         }

         helper.draw3DBar(bar, barDepth, g, fill, shape, getForeground(),
             getShapeContainer(), cidx, k);
      }
   }

   /**
    * Collect value labels, painted after all bars.
    */
   @SuppressWarnings("unchecked")
   @Override
   protected void drawLabels(Graphics g, BaseInfo base) {
      PlotDescriptor pd = getPlotDescriptor();

      // create fixed label text if requested
      if(pd.isShowValue()) {
         FontMetrics fm = Common.getFontMetrics(g.getFont());
         String pv = getValueLabel(base.valN, base.i, base.j);
         int voffset = pd.getValueLabelOffset();
         // Values of zero or more put the label above the bar centre, raised by voffset. Negative
         // values put it at the bar's right edge, 4*voffset below the bottom. For example, a bar
         // at y=100 with height 50 and voffset 3 gives y=97 or y=162.
         double x = base.valN.doubleValue() >= 0 ? base.rect.x + base.rect.width / 2.0 :
            base.rect.x + base.rect.width;
         double y = base.valN.doubleValue() >= 0 ? (base.rect.y - voffset) :
            base.rect.y + base.rect.height + 4 * voffset;
         Point2d p2d = new Point2d(x, y);

         labels.add(new Object[] {p2d, pv});
      }
   }

   // 3D bar, it is considered as one depth direction.
   @Override
   protected int getBarDimCount(int cidx) {
      return 1;
   }

   @Override
   protected float getXPos(int i, int k, int cidx, float bw, float bgap,
                           int dimCount, int dim)
   {
      // Each dataset after cidx moves right by dim pixels. For example, translateX(k)=200, bw=20,
      // dim=10 and i-cidx=2 give 200-20+20=200.
      return getCoordTranslator().translateX(new Integer(k)).floatValue() -
         bw + dim * (i - cidx);
   }

   @Override
   protected void setRectangleSize(Rectangle rect, float bx, float bw, float by,
                                   int y0, int dim, int cidx, int i, int dimCount)
   {
      rect.x = (int) bx;
      rect.width = (int) bw;
      float ey = by - dim * (i - cidx);

      // When by is below y0 on screen, the bar runs from the shifted origin down to ey. Otherwise
      // it runs from ey+1 up to the shifted origin. For example, y0=300, by=200, dim=10 and
      // i-cidx=1 give y=191 and height 99, ending at 290.
      if(by > y0) {
         rect.y = y0 - dim * (i - cidx);
         rect.height = (int) (ey - (y0 - dim * (i - cidx)));
      }
      else {
         rect.y = (int) ey + 1;
         rect.height = y0 - rect.y - dim * (i - cidx);
      }
   }

   protected Bar3DHelper helper = new Bar3DHelper();
   protected boolean useGroup = false;
   protected boolean useAdj = true;
   /**
    * Holds Object[]{Point2d, String} pairs queued by drawLabels and drawn at the end of paint.
    */
   private ArrayList labels = new ArrayList();
}
