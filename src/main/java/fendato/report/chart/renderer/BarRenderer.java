/*
 * Draws each data point as a flat filled rectangle, optionally with shine and an outline, and
 * places its value label near the bar end. It overrides the parent's shape, line and label hooks;
 * the line hook draws nothing. getFillObject lets a configured bar image replace the fill.
 * getBarDepth returns 0 here, so the label offsets include no depth; 3D subclasses such as
 * Bar3DRenderer return their depth instead.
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
import java.awt.Image;
import java.awt.Rectangle;

/**
 * BarRenderer renders a non-stacked bar chart.
 */
public class BarRenderer extends AbstractBarRenderer {
   /**
    * Draw a shape representing a data point.
    */
   @Override
   protected void drawShapes(Graphics g, Rectangle bar, int type, int cidx, int k,
                             boolean byRow, boolean secondary, boolean shape,
                             Number val, int barDepth, boolean shine) {
      // A bar with no extent along the value axis (height if vertical, width otherwise) is skipped
      // entirely, including its outline.
      boolean draw = isVertical() ? bar.height != 0 : bar.width != 0;

      if(!draw) {
         return;
      }

      Object fill = getFillObject(cidx, k, byRow);
      ChartUtil.fillRect(g, bar, fill, isVertical());

      // Shine needs a base color, so image fills get none.
      if(shine && fill instanceof Color) {
         ChartUtil.applyRectShine(g, bar, isVertical(), (Color) fill);
      }

      if(shape) {
         g.setColor(getForeground());
         g.drawRect(bar.x, bar.y, bar.width, bar.height);
      }
   }

   /**
    * No lines are drawn for bars.
    */
   @Override
   protected void drawLines(Graphics g, Rectangle bar, int type, int cidx, int k,
                            boolean byRow, boolean secondary,
                            Number prev) {
   }

   /**
    * draw labels for in-bar labeling
    */
   @SuppressWarnings("unchecked")
   @Override
   protected void drawLabels(Graphics g, BaseInfo base) {
      PlotDescriptor pd = getPlotDescriptor();

      // create fixed label text if requested
      if(pd.isShowValue()) {
         FontMetrics fm = Common.getFontMetrics(getFont());
         String pv = getValueLabel(base.valN, base.i, base.j);

         g.setColor(base.foreground);
         g.setFont(getFont());

         int voffset = pd.getValueLabelOffset();
         double rotation = -ChartUtil.normalizeRotation(pd.getValueRotation());
         // alignment depends on the direction of the label rotation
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

         // x is the bar centre plus half the depth, which is 0 in this class.
         double x = base.rect.x + base.rect.width / 2.0 + getBarDepth() / 2.0;
         CoordDescriptor cd = getChartDescriptor().getCoordDescriptor();
         float yPos = base.yPos;

         // make sure value label doesn't go above max coord
         if(cd.getMaximum() != null && base.valN != null &&
            cd.getMaximum().floatValue() < base.valN.floatValue())
         {
            CoordTranslator ctr = getCoordTranslator();
            yPos = ctr.translateY(cd.getMaximum(), base.secondary).floatValue();
            yPos += voffset + getBarDepth();
         }

         // make sure value label doesn't go below min coord
         if(cd.getMinimum() != null && base.valN != null &&
            cd.getMinimum().floatValue() >= base.valN.floatValue()) {
            CoordTranslator ctr = getCoordTranslator();
            yPos = ctr.translateY(cd.getMinimum(), base.secondary).floatValue();
            yPos -= voffset + getBarDepth();
         }

         double y = (base.valN.doubleValue() >= 0) ? (yPos - (voffset + getBarDepth())) :
            (yPos + fm.getHeight());

         // The box width is the horizontal span of the rotated text: |cos| times the text width
         // plus |sin| times the font height. At rotation 0 this is just the text width.
         Rectangle labelbounds = new Rectangle((int) x, (int) y,
            (int) (Math.abs(Math.cos(rotation)) * fm.stringWidth(pv) +
                   Math.abs(Math.sin(rotation)) * fm.getHeight()), fm.getHeight());

         // check for space for label
         labelbounds = getShapeContainer().getValueLabelLocation(
            labelbounds, pv, getBounds(), alignment);

         if(labelbounds != null) {
            ChartUtil.drawLabel(g, pv, labelbounds.x, labelbounds.y,
                                rotation, alignment, false,
                                getShapeContainer());
         }
      }
   }

   /**
    * Get the fill object, the bar image if one is set.
    */
   @Override
   public Object getFillObject(int i, int idx, boolean byRow) {
      PlotDescriptor pd = getPlotDescriptor();
      // The image is looked up by category index when byRow is set, otherwise by dataset. With no
      // image, the parent's fill is used.
      Image img = pd.getBarImage(byRow ? idx : i);
      return (img != null) ? img : super.getFillObject(i, idx, byRow);
   }

   /**
    * Get the depth of the 3d bar.
    */
   protected int getBarDepth() {
      return 0;
   }
}
