/*
 * Lays out and paints a two-dimensional chart coordinate system with a primary Y axis, an optional
 * secondary Y axis on the right, and an X axis. layout computes the value ranges and the label
 * sizes, then derives clientBounds, the plot rectangle. The painting methods and the translator
 * field read that state to turn data values into pixel positions inside clientBounds. layout must
 * therefore run before painting or translating. The X range comes from dataset 0, or from the
 * first dataset of each run of equal dataset labels. The Y ranges come from the remaining
 * datasets.
 */
package fendato.report.chart.coord;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.Coord2DRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.Format;
import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A 2D coordinate has two dimensional coordinates (x and y).
 */
public class Coord2D extends ChartCoord {
   public void paint(Graphics g) {
      super.paint(g);
   }

   protected void layout() {
      ChartLens clens = getChartLens();

      // With fewer than two datasets, layout logs the problem and stops. clientBounds then keeps
      // its previous value, which is an empty rectangle on first use.
      if(clens.getDatasetCount() < 2) {
         ReportLog.print("2D charts must have at least 2 datasets.", ReportLog.ERROR);
         return;
      }

      CoordDescriptor coord = getCoordDescriptor();

      this.calculatePrimaryYRange();
      // calculateXRange must run before the translateX call below, because translateX reads
      // getXStart and getXMax.
      this.calculateXRange();

      this.yLabelWidth = this.getMaxYLabelWidth();
      this.yLabelHeight = this.getMaxYLabelHeight();
      this.xLabelWidth = this.getMaxXLabelWidth();
      this.xLabelHeight = this.getMaxXLabelHeight();

      // A secondary axis exists only when its first dataset index lies in [0, datasetCount).
      // Otherwise the secondary label fields keep their earlier values, which start at 0.
      if(coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         coord.getFirstDatasetOfSecondaryAxis() < clens.getDatasetCount()) {
         this.calculateSecondaryYRange();
         this.secondaryYLabelWidth = this.getMaxSecondaryYLabelWidth();
         this.secondaryYLabelHeight = this.getMaxSecondaryYLabelHeight();
      }

      // The lowest Y label sits at the bottom edge of the plot. The bottom margin is therefore
      // raised to half the Y label height when labels are unrotated, and to the full height when
      // rotated. For example, a yLabelHeight of 14 reserves 7 or 14 pixels.
      int ylabelSpace = this.getCoordDescriptor().getYLabelRotation() == 0 ? this.yLabelHeight / 2 : this.yLabelHeight;
      this.xLabelHeight = Math.max(this.xLabelHeight, ylabelSpace);

      int secondaryYLabelSpace = this.getCoordDescriptor().getSecondaryYLabelRotation()
         == 0 ? this.secondaryYLabelHeight / 2 : this.secondaryYLabelHeight;

      this.xLabelHeight = Math.max(this.xLabelHeight, secondaryYLabelSpace);

      // First pass: bounds are computed from the measured label sizes. The checks below may widen
      // a side margin and trigger a second pass.
      this.calculateClientBounds(this.clientBounds);

      boolean layoutChanged = false;
      double xLabelRotation = this.getXLabelRotation();
      // x is the pixel position of the largest X value, in this coordinate's space. A label there
      // extends half its width past x when unrotated, and its full width when rotated.
      int x = this.getCoordTranslator().translateX(new Double(
         this.getXMax())).intValue() + this.clientBounds.x;

      int leftXLabelSpace = xLabelRotation == 0 ? this.xLabelWidth / 2 : this.xLabelWidth;

      if(xLabelRotation <= 0) {
         // If that label runs past the right border by more than the current right margin,
         // secondaryYLabelWidth grows to the overrun. For example, x=390 with 20 pixels of label
         // space gives 410. Against a right border of 400, the margin becomes 10.
         int rightSpace = x + leftXLabelSpace;
         int rightBorder = this.clientBounds.x + this.clientBounds.width;

         if(rightSpace > rightBorder && rightSpace - rightBorder > this.secondaryYLabelWidth) {
            this.secondaryYLabelWidth = rightSpace - rightBorder;
            layoutChanged = true;
         }
      }

      if(xLabelRotation >= 0) {
         // The left margin (yLabelWidth) is widened the same way when x minus the label space
         // falls left of clientBounds.x by more than yLabelWidth. Unrotated labels pass both
         // checks.
         int leftSpace  = x - leftXLabelSpace;
         int leftBorder = this.clientBounds.x;

         if(leftSpace < leftBorder && leftBorder - leftSpace > this.yLabelWidth) {
            this.yLabelWidth = leftBorder - leftSpace;
            layoutChanged = true;
         }
      }

      int xorigin = this.getCoordTranslator().translateX(new Integer(0)).intValue() +
         this.clientBounds.x;

      // calculateClientBounds derives x and width from yLabelWidth and secondaryYLabelWidth, so a
      // widened margin needs a recompute.
      if(layoutChanged) {
         this.calculateClientBounds(this.clientBounds);
      }
   }

   protected double calculatePrimaryMax() {
      ChartLens clens = getChartLens();
      double max = -Double.MAX_VALUE;

      // Grouped mode applies when datasets 0 and 1 share a label. A dataset counts toward Y only
      // when its label equals the previous dataset's label, so the first dataset of each label run
      // is skipped. For labels A,A,B,B, datasets 1 and 3 are used.
      if(clens.getDatasetCount() > 1 &&
         Tool.equals(clens.getDatasetLabel(0), clens.getDatasetLabel(1))) {
         String lastGrp = clens.getDatasetLabel(0);

         for(int i = 1; i < clens.getDatasetCount(); i++) {
            if(Tool.equals(lastGrp, clens.getDatasetLabel(i))) {
               max = Math.max(max, this.getMaximum(i, i));
            }

            lastGrp = clens.getDatasetLabel(i);
         }
      }
      else {
         // Ungrouped mode uses the Y datasets from 1 through getLastPrimaryDataset.
         max = this.getMaximum(1, this.getLastPrimaryDataset());
      }

      // Target lines must stay visible, so the maximum is raised to the ceiling of the largest
      // target value. For example, targets 3.2 and 7.5 with a data max of 6 give 8.
      double[] targets = new double[getPlotDescriptor().getTargetCount()];

      if(targets.length > 0) {
         for(int i = 0; i < targets.length; i++) {
            targets[i] = getPlotDescriptor().getTargetAt(i).getValue().doubleValue();
         }

         Arrays.sort(targets);

         int maxtarget = (int) Math.ceil(targets[targets.length - 1]);

         if(max < maxtarget) {
            max = maxtarget;
         }
      }

      return max;
   }

   protected double calculatePrimaryMin() {
      ChartLens clens = getChartLens();
      double min = Double.MAX_VALUE;

      // Same dataset selection as calculatePrimaryMax, taking minimums instead.
      if(clens.getDatasetCount() > 1 &&
         Tool.equals(clens.getDatasetLabel(0), clens.getDatasetLabel(1))) {
         String lastGrp = clens.getDatasetLabel(0);

         for(int i = 1; i < clens.getDatasetCount(); i++) {
            if(Tool.equals(lastGrp, clens.getDatasetLabel(i))) {
               min = Math.min(min, this.getMinimum(i, i));
            }

            lastGrp = clens.getDatasetLabel(i);
         }
      }
      else {
         min = this.getMinimum(1, this.getLastPrimaryDataset());
      }

      double[] targets = new double[getPlotDescriptor().getTargetCount()];

      if(targets.length > 0) {
         for(int i = 0; i < targets.length; i++) {
            targets[i] = getPlotDescriptor().getTargetAt(i).getValue().doubleValue();
         }

         Arrays.sort(targets);

         // The minimum is lowered to the floor of the smallest target value. For example, a
         // smallest target of -2.5 with a data min of 0 gives -3.
         int mintarget = (int) Math.floor(targets[0]);

         if(min > mintarget) {
            min = mintarget;
         }
      }

      return min;
   }

   protected double calculateXMax() {
      ChartLens clens = getChartLens();

      // In grouped mode only the first dataset of each label run holds X values. The inner loop
      // finds the next dataset whose label differs from that of dataset i, and the outer loop
      // jumps there. For labels A,A,B,B, datasets 0 and 2 are read, then the loop ends because no
      // label differs from B.
      if(clens.getDatasetCount() > 1 &&
         Tool.equals(clens.getDatasetLabel(0), clens.getDatasetLabel(1))) {
         double max = -Double.MAX_VALUE;

         // i jumps to the first dataset of the next group
         for(int i = 0; i < clens.getDatasetCount(); ) {
            boolean noMore = true;

            max = Math.max(max, this.getMaximum(i, i));

            for(int j = i + 1; j < clens.getDatasetCount(); j++) {
               if(!Tool.equals(clens.getDatasetLabel(j), clens.getDatasetLabel(i))) {
                  noMore = false;
                  i = j;
                  break;
               }
            }

            if(noMore) {
               break;
            }
         }

         return max;
      }
      else {
         // Ungrouped charts take all X values from dataset 0.
         return this.getMaximum(0, 0);
      }
   }

   protected double calculateXMin() {
      ChartLens clens = getChartLens();

      // Mirrors calculateXMax, reading the minimum of the first dataset of each label run.
      if(clens.getDatasetCount() > 1 &&
         Tool.equals(clens.getDatasetLabel(0), clens.getDatasetLabel(1))) {
         double min = Double.MAX_VALUE;

         // i jumps to the first dataset of the next group
         for(int i = 0; i < clens.getDatasetCount(); ) {
            boolean noMore = true;

            min = Math.min(min, this.getMinimum(i, i));

            for(int j = i + 1; j < clens.getDatasetCount(); j++) {
               if(!Tool.equals(clens.getDatasetLabel(j), clens.getDatasetLabel(i))) {
                  noMore = false;
                  i = j;
                  break;
               }
            }

            if(noMore) {
               break;
            }
         }

         return min;
      }
      else {
         return this.getMinimum(0, 0);
      }
   }

   /**
    * Fills r in place with the plot area, relative to this coordinate's own bounds. The left edge
    * leaves room for the Y labels plus 7 pixels; the 3 of those match the tick length and label
    * offset used in paintYAxis. The width also subtracts the right margin. For example, a width of
    * 500 with yLabelWidth 30 and no right margin gives x=37 and width=459. The plot starts at y=0,
    * and xLabelHeight plus 1 pixel is left below it.
    */
   private void calculateClientBounds(Rectangle r) {
      Rectangle bounds = this.getBounds();
      CoordDescriptor cd = getCoordDescriptor();
      boolean hasSecondaryAxis = cd.getFirstDatasetOfSecondaryAxis() >= 0 &&
         cd.getFirstDatasetOfSecondaryAxis() <
         getChartLens().getDatasetCount();
      r.x = this.yLabelWidth + 3 + 4;
      r.y = 0;
      r.width =  bounds.width - this.yLabelWidth - this.secondaryYLabelWidth - 3 - 8;
      r.height = bounds.height - this.xLabelHeight - 1;
   }

   /**
    * Calculate the minimum space between the x labels or tick marks.
    * @param delta the number to increment by.
    * @param min the minimum axis for the x coordinate.
    * @param max the maximum axis for the x coordinate, same unit as min.
    * @param width the width of the area in points that the labels can span.
    * @return the space to use for the x labels or tick marks.
    */
   private double calculateMinSpace(int delta, double min, double max, double width) {
      double xinc = delta * width / (max - min);
      final double MINSPACE = 5;

      if(Math.abs(xinc) < MINSPACE) {
         return MINSPACE / Math.abs(delta) * (max - min);
      }

      return width;
   }

   /**
    * Returns the maximum width of any X label displayed on the plot area.
    */
   protected int getMaxXLabelWidth() {
      // The result is capped at a tenth of this coordinate's width. For example, a 600-pixel width
      // allows at most 60.
      return Math.min(super.getMaxXLabelWidth(),
         (int) (this.getBounds().width / 10.0));
   }

   protected void paintAxes(Graphics g) {
      ChartLens clens = getChartLens();

      // Same two-dataset rule as layout. Without it, the axis painters would read ranges that
      // layout never computed.
      if(clens.getDatasetCount() < 2) {
         ReportLog.print("2D charts must have at least 2 datasets.", ReportLog.ERROR);
         return;
      }

      CoordDescriptor coord = getCoordDescriptor();
      // The primary Y axis is painted first because it also fills the plot background. The X axis
      // drawn afterwards is therefore not covered by that fill.
      this.paintYAxis(g, false);

      if(coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         coord.getFirstDatasetOfSecondaryAxis() < clens.getDatasetCount()) {
         this.paintYAxis(g, true);
      }

      this.paintXAxis(g);
   }

   /**
    * Paints the axes together with the target ranges or target lines.
    *
    * @param g the graphics object of the chart
    * @param fill if true paint the axes and fill the target ranges,
    * otherwise draw the target lines and labels
    */
   protected void paintAxes(final Graphics g, boolean fill) {
      // Fill mode paints bands between successive target values, sorted ascending. The first band
      // starts at the Y origin.
      if(fill) {
         this.paintAxes(g);

         // paint filled ranges, overwriting the axes line
         ChartTarget[] targets = new ChartTarget[getPlotDescriptor().getTargetCount()];

         for(int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
            targets[i] = getPlotDescriptor().getTargetAt(i);
         }

         // sort target values
         Integer[] pos = new Integer[targets.length];

         for(int i = 0; i < pos.length; i++) {
            pos[i] = new Integer(i);
         }

         // sort the target indexes by target value
         Arrays.sort(pos, new Comparator() {
            public int compare(Object o1, Object o2) {
               int p1 = ((Integer) o1).intValue();
               int p2 = ((Integer) o2).intValue();
               return Tool.compare(targets[p1].getValue(), targets[p2].getValue());
            }
         });

         for(int i = 0; i < pos.length; i++) {
            ChartTarget target = getPlotDescriptor().getTargetAt(pos[i]);

            // A target without a fill colour paints no band. The next band still starts at this
            // target's value.
            if(target.getFillColor() != null) {
               Color oc = g.getColor();
               float y2 = translator.translateY(target.getValue(), false).floatValue() +
                  Common.getLineAdjustment(g);
               float y1 = 0;
               float oy = getYOrigin() + Common.getLineAdjustment(g);
               // Each band runs from this target's pixel y to the previous target's pixel y, never
               // lower than the origin. For example, with the origin at pixel 300 and targets
               // mapping to 200 and 100, the bands cover 200..300 and 100..200.
               float oy2 = i == 0 ?
                  oy : Math.min(translator.translateY(getPlotDescriptor().getTargetAt(pos[i - 1]).getValue(), false).floatValue() +
                  Common.getLineAdjustment(g), oy);

               Common.fill(g, new Rectangle(clientBounds.x + 1,
                  Math.round(Math.min(y2, oy2)), clientBounds.width - 1,
                  Math.abs(Math.round(y2 - oy2))), target.getFillColor());
               g.setColor(oc);
            }
         }
      }
      else {
         // Line mode draws each target as a horizontal line across the plot. Its label's baseline
         // sits one font descent above the line, so the text clears it.
         for(int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
            ChartTarget target = getPlotDescriptor().getTargetAt(i);
            Color color = g.getColor();
            g.setColor(target.getColor());

            float y = translator.translateY(target.getValue(), false).floatValue() +
                      Common.getLineAdjustment(g);
            Common.drawHLine(g, Math.round(y), clientBounds.x + 1.0F, clientBounds.x +
                             clientBounds.width - 1.0F, target.getStyle(), 0, 0);
            Common.drawString(g, target.getLabel(), clientBounds.x + 3, y - g.getFontMetrics().getDescent());
            g.setColor(color);
         }
      }
   }

   /**
    * The secondary axis is drawn on the right edge of the plot, with ticks pointing right (emark
    * 1). The primary axis is drawn at cb.x, with ticks pointing left and labels in the left
    * margin.
    */
   private void paintYAxis(Graphics g, boolean secondary) {
      CoordDescriptor cd = getCoordDescriptor();
      Rectangle cb = this.getClientBounds();
      FontMetrics metrics = Common.getFontMetrics(this.getFont());
      float lineAdjust = Common.getLineAdjustment(g);

      Format yformat = secondary ? cd.getSecondaryYAxisFormat() : cd.getYAxisFormat();
      double rot = secondary ? cd.getSecondaryYLabelRotation() : cd.getYLabelRotation();
      // The rotation is negated before being passed to drawLabel and to the cosine test that picks
      // the anchor.
      rot = -rot;

      double incr = secondary ? this.getSecondaryYIncrement() : this.getYIncrement();
      double min = secondary ? this.getSecondaryYStart(incr) : this.getYStart(incr);
      double val = min, max;
      double valx = secondary ?
         (double) (cb.x + cb.width) : cb.x - this.yLabelWidth - 3;
      double xpos = secondary ? valx : cb.x;

      max = (secondary) ? this.getSecondaryYMax() : this.getYMax();

      boolean logarithmic = secondary ? cd.isSecondaryLogarithmicYScale() : cd.isLogarithmicYScale();
      boolean tick = secondary ? cd.isSecondaryYAxisTick() : cd.isYAxisTick();
      int emark = secondary ? 1 : -1;

      Number iObj = secondary ? cd.getSecondaryIncrement() : cd.getIncrement();
      Number mObj = secondary ? cd.getSecondaryMinorIncrement() : cd.getMinorIncrement();

      boolean hideYLabels = secondary ? cd.isHideSecondaryYLabels() : cd.isHideYLabels();

      // A minor increment of 0 is treated as absent. Otherwise the minor-tick loop, stepping by 0,
      // would never end.
      if(mObj != null && mObj.doubleValue() == 0) {
         mObj = null;
      }

      if(logarithmic) {
         val = convertToLogMin(min);
      }
      // if no increment/minor increment is specified, try not to label every value
      else if(iObj == null && mObj == null) {
         mObj = new Double(incr);
         incr *= 2;
      }

      g.setFont(this.getFont());

      // paint background image / color on the plot area only
      if(!secondary && (getChartDescriptor().getBackgroundImage() != null) &&
         getPlotDescriptor().isBackgroundPlotOnly()) {
         // fill in background image in plot only
         Image bg = getChartDescriptor().getBackgroundImage();

         if(bg instanceof MetaImage) {
            bg = ((MetaImage) bg).getImage();
         }

         if(bg != null) {
            // The image is waited for before its size is read, because AWT getWidth(null) and
            // getHeight(null) return -1 while an image is still loading.
            Tool.waitForImage(bg);
            Graphics2D g2 = ChartUtil.createGraphics2D(g);
            AffineTransform transform = new AffineTransform();
            double dx = xpos;
            double dy = cb.y;
            double scalex = cb.width;
            double scaley = cb.height;
            transform.setToTranslation(dx, dy);
            // The image is stretched to fill clientBounds. For example, a 200x100 image in a
            // 400x300 plot is scaled by 2 and 3.
            transform.scale(scalex / bg.getWidth(null),
               scaley / bg.getHeight(null));
            g2.transform(transform);

            g2.drawImage(bg, 0, 0, null);
            g2.dispose();
         }
      }
      else if(!secondary && getBackground() != null &&
         getPlotDescriptor().isBackgroundPlotOnly()) {
         float x = (float) xpos;
         float y = cb.y;
         float w = cb.width;
         float h = cb.height;
         Color old = g.getColor();
         g.setColor(getBackground());
         Common.fillRect(g, x, y, w, h);
         g.setColor(old);
      }

      Color ogcolor = g.getColor();
      Color axisColor = this.getAxisColor();

      // With a plot-area border, the axis line takes the border colour. The right border line is
      // added only when the secondary index is negative, since a secondary axis draws its own line
      // there.
      if(getPlotDescriptor().isPlotAreaBorder()) {
         axisColor = getChartDescriptor().getBorderColor();
      }

      g.setColor(axisColor);
      Common.drawVLine(g, (float) xpos, cb.y, cb.y + cb.height,
         cd.getAxisLineStyle(), 0, 0);

      if(getPlotDescriptor().isPlotAreaBorder() &&
         cd.getFirstDatasetOfSecondaryAxis() < 0) {
         Common.drawVLine(g, cb.x + cb.width - 1, cb.y, cb.y + cb.height,
            cd.getAxisLineStyle(), 0, 0);
      }

      g.setColor(ogcolor);

      // The 1E-15 slack keeps the top tick when accumulated increments overshoot slightly. For
      // example, stepping by 0.1 reaches 0.30000000000000004, which is still drawn for a max of
      // 0.3.
      while(val <= (max + 1E-15)) {
         float y = this.translator.translateY(new Double(val), secondary).floatValue();
         String valueLabel = (yformat != null) ?
            yformat.format(new Double(val)) : toTickString(val, incr);
         valueLabel = shrinkLabel(valueLabel, metrics.stringWidth(valueLabel));

         // draw the tick
         if(tick) {
            g.setColor(axisColor);
            Common.drawHLine(g, Math.round(y + lineAdjust), (float) xpos,
               (float) (xpos + 3 * emark), cd.getAxisLineStyle(), 0, 0);
            g.setColor(ogcolor);
         }

         // draw the grid line
         int gridStyle = getPlotDescriptor().getGridStyle();

         // No grid line is drawn at the origin row, where the X axis line sits, and none is drawn
         // from the secondary axis.
         if(y != getYOrigin() && gridStyle != 0
            && !secondary) {
            Color oc = g.getColor();
            g.setColor(getPlotDescriptor().getGridColor());
            Common.drawHLine(g, Math.round(y + lineAdjust), (float) xpos + 1,
                             cb.x + cb.width, gridStyle, 0, 0);
            g.setColor(oc);
         }

         // draw the value label
         double labelX = xpos - (secondary ? -2.0 : 1.0) * 3;
         double labelY = y + lineAdjust;
         int labelPosition = 0x10 | (secondary ? 1 : 4);

         if(!hideYLabels) {
            // if rotated, change the anchor direction depending on the rotation
            if(Math.cos(rot) >= 0) {
               labelPosition = 0x10 | (secondary ? 1 : 4);
            }
            else if(Math.cos(rot) < 0) {
               labelPosition = 0x10 | (secondary ? 4 : 1);
            }

            ChartUtil.drawLabel(g, valueLabel, labelX,
               labelY, rot,labelPosition, cd.isHideOverlappedXLabels(), this.getShapeContainer(), false);
         }

         // paint minor tick
         if(mObj != null && tick) {
            double mval = mObj.doubleValue();

            // Minor ticks fill the gap between the current tick and the next one, and stop before
            // max. For example, val 0, incr 10 and a minor step of 5 give one tick at 5.
            for(double mval2 = val + mval;
               mval2 < val + incr && mval2 < max; mval2 += mval)
            {
               y = this.translator.translateY(new Double(mval2), secondary).floatValue();
               g.setColor(axisColor);
               Common.drawHLine(g, Math.round(y + lineAdjust), (float) xpos,
                  (float) (xpos + 3 * emark), cd.getAxisLineStyle(),
                  0, 0);
               g.setColor(ogcolor);
            }
         }

         // Logarithmic stepping moves by factors of 10. Negative values shrink toward -10, then
         // jump to 0, then to 10. For example, -1000, -100, -10, 0, 10, 100.
         if(logarithmic) {
            if(val < -10) {
               val /= 10;
            }
            else if(val < 0) {
               val = 0;
            }
            else if(val == 0) {
               val = 10;
            }
            else {
               val *= 10;
            }
         }
         else {
            val += incr;
         }
      }
   }

   /**
    * Paints the X axis line at the Y origin, the optional vertical grid, the ticks and the labels.
    * Tick positions are stepped the same way as the Y axis.
    */
   private void paintXAxis(Graphics g) {
      CoordDescriptor cd = getCoordDescriptor();
      Rectangle cb = this.getClientBounds();
      FontMetrics metrics = Common.getFontMetrics(this.getFont());
      float lineAdjust = Common.getLineAdjustment(g);

      double ypos = this.getYOrigin();
      double ymax = cb.y + cb.height;
      double xmin = cb.x;
      double xmax = xmin + cb.width;
      double val;
      double end = 0;

      Color ogcolor = g.getColor();
      Color axisColor = this.getAxisColor();

      // The border colour replaces the axis colour only when the origin lies on the plot's bottom
      // edge, where the axis doubles as the border.
      if(getPlotDescriptor().isPlotAreaBorder() && ypos == ymax) {
         axisColor = getChartDescriptor().getBorderColor();
      }

      g.setColor(axisColor);
      Common.drawHLine(g, Math.round((float) ypos + lineAdjust),
                       (float) xmin, (float) xmax, cd.getAxisLineStyle(), 0,
                       0);

      if(getPlotDescriptor().isPlotAreaBorder()) {
         // With a plot-area border, the top edge of the plot is drawn in the axis line style.
         Common.drawHLine(g, Math.round(cb.y), cb.x, (float) xmax,
            cd.getAxisLineStyle(), 0, 0);
      }

      g.setColor(ogcolor);

      int row = 0;
      String lastDelim = "";
      int rotCount = 0;
      double rot = ChartUtil.normalizeRotation(this.getXLabelRotation());
      rot = -rot;

      Format xformat = cd.getXAxisFormat();
      double incr = this.getXIncrement();
      val = this.getXStart(incr);
      end = this.getXMax();
      int count = 0;
      boolean logarithmic = cd.isLogarithmicXScale();

      Number iObj = cd.getXIncrement();
      Number mObj = cd.getXMinorIncrement();

      if(mObj != null && mObj.doubleValue() == 0) {
         mObj = null;
      }

      // if no increment/minor increment is specified, try not to label every value
      if(!logarithmic && iObj == null && mObj == null) {
         mObj = new Double(incr);
         incr *= 2;
      }

      while(val <= end) {
         // translateX returns an offset from the plot's left edge, so cb.x is added. translateY
         // already returns a y within this coordinate's space.
         float x = this.translator.translateX(new Double(val)).floatValue() + cb.x;

         // draw the grid line
         int gridStyle = getPlotDescriptor().getVerticalGridStyle();

         // No vertical grid line is drawn at the plot's left or right edge, where axis or border
         // lines sit.
         if(x != xmin && x != xmax && gridStyle != 0)
         {
            Color oc = g.getColor();
            g.setColor(getPlotDescriptor().getVerticalGridColor());
            Common.drawVLine(g, x, cb.y + cb.height, cb.y, gridStyle,
               0, 0);
            g.setColor(oc);
         }

         // By default, labels start 3 pixels below the plot bottom and ticks start at the bottom.
         int tickNum0y = (int) (ymax + 3);
         int tickNum1y = (int) ymax;

         // When the bottom option is set and negative Y values exist, the bottom position wins
         // over any XAxisLabelAt value. Otherwise a set value moves the labels to that Y value's
         // pixel row.
         if(cd.isXAxisLabelBottom() && this.getYMin() < 0) {
            tickNum0y = (int) (ymax + 3);
         }
         else if(cd.getXAxisLabelAt() != null) {
            tickNum0y = translator.translateY(cd.getXAxisLabelAt(), false).intValue();
         }

         // Tick placement follows the same precedence, using isXAxisBottom and getXAxisAt.
         if(cd.isXAxisBottom() && this.getYMin() < 0) {
            tickNum1y = (int) ymax;
         }
         else if(cd.getXAxisAt() != null) {
            tickNum1y = translator.translateY(cd.getXAxisAt(), false).intValue();
         }

         // draw the value label
         String valueLabel = toTickString(val, incr);

         // Date formats are not applied here, so those ticks fall back to toTickString.
         if(xformat != null && !(xformat instanceof DateFormat)) {
            valueLabel = xformat.format(new Double(val));
         }

         if(valueLabel != null && !cd.isHideXLabels()) {
            // Unrotated labels add flag 2 to the base anchor 8. Rotated labels add 4 or 1
            // depending on the sign of the negated rotation.
            int labelPosition = 8;

            // if rotated, change the anchor direction depending on the rotation
            if(rot != 0) {
               labelPosition = rot < 0 ? (labelPosition | 4) : (labelPosition | 1);
            }
            else {
               labelPosition = labelPosition | 2;
            }

            ChartUtil.drawLabel(g, valueLabel, x, tickNum0y, rot,
               labelPosition, cd.isHideOverlappedXLabels(), this.getShapeContainer(), false);
         }

         // draw the tick
         if(cd.isXAxisTick()) {
            g.setColor(axisColor);
            Common.drawVLine(g, x, tickNum1y, tickNum1y + 3,
               cd.getAxisLineStyle(), 0, 0);

            // draw minor tick
            if(mObj != null) {
               double mval = mObj.doubleValue();

               // Minor ticks are drawn only when major ticks are enabled. They lie strictly
               // between the current tick and the next one, and stop before the axis end.
               for(double mval2 = val + mval; mval2 < val + incr && mval2 < end; mval2 += mval) {
                  x = this.translator.translateX(new Double(mval2)).floatValue() + cb.x;
                  Common.drawVLine(g, x, tickNum1y, tickNum1y + 3,
                                   cd.getAxisLineStyle(), 0, 0);
               }
            }

            g.setColor(ogcolor);
         }

         if(logarithmic) {
            if(val < -10) {
               val /= 10;
            }
            else if(val < 0) {
               val = 0;
            }
            else if(val == 0) {
               val = 10;
            }
            else {
               val *= 10;
            }
         }
         else {
            val += incr;
         }

         count++;
      }
   }

   /**
    * Get the coordinate translator.
    */
   protected CoordTranslator getCoordTranslator() throws IllegalStateException {
      // Returns the translator field, whose results depend on clientBounds as set by layout.
      return this.translator;
   }

   /**
    * Checks if the specified coordinate renderer is supported by this coordinate.
    */
   protected boolean isRendererSupported(ChartRenderer renderer) {
      return renderer instanceof Coord2DRenderer;
   }

   protected Rectangle getClientBounds() {
      // Returns the field itself rather than a copy, so callers share the rectangle that
      // calculateClientBounds rewrites.
      return this.clientBounds;
   }

   /**
    * Test whether the chart setting is valid for the coordinate.
    */
   public boolean isValid() {
      ChartLens clens = getChartLens();

      // Same two-dataset rule as layout, but logged as a warning and reported to the caller
      // instead of aborting.
      if(clens.getDatasetCount() < 2) {
         ReportLog.print("2D charts must have at least 2 datasets.",
                         ReportLog.WARNING);
         return false;
      }

      return true;
   }

   /**
    * Calculate the X range.
    */
   protected void calculateXRange() {
      super.calculateXRange();

      // extend the axis by an eighth of the range, or by 1 when the range is empty
      double xmin = this.getXMin();
      double xmax = this.getXMax();
      // Only the end nearer zero moves: a positive minimum drops by an eighth of the range, but
      // not below 0, and a non-positive maximum rises toward 0. For example, 10..50 becomes 5..50,
      // 2..50 becomes 0..50, and 5..5 becomes 4..5.
      double incr = (xmax - xmin == 0) ? 1 : ((xmax - xmin) / 8);

      xmin = xmin < 0 ? xmin : Math.max(0, xmin - incr);
      xmax = xmax > 0 ? xmax : Math.min(0, xmax + incr);

      this.setXMin(xmin);
      this.setXMax(xmax);
   }

   /**
    * Maps data values to pixels inside clientBounds. It reads the ranges and label sizes set by
    * layout, so results before layout reflect empty bounds.
    */
   CoordTranslator translator = new CoordTranslator() {
      public Number translateX(Number x) {
         Rectangle cb = getClientBounds();
         CoordDescriptor cd = getCoordDescriptor();
         FontMetrics metrics =
            Common.getFontMetrics(Coord2D.this.getFont());

         double incr = Coord2D.this.getXIncrement();
         double min = this.getXStart();
         double max = Coord2D.this.getXMax();
         boolean logarithmic = cd.isLogarithmicXScale();
         double minlog = Coord2D.this.getXLogMinimum();
         double maxlog = Coord2D.this.getXLogMaximum();

         // A null or NaN X maps to 0. It is then clamped into [start, max], so points never leave
         // the axis.
         double xval = x == null ? 0 : x.doubleValue();
         float ratio = 1;
         float xlen = cb.width;

         if(!cd.isHideXLabels()) {
            // Half the widest X label, plus 4 pixels, is reserved at the right end. For example, a
            // width of 400 with 40-pixel labels leaves 376 pixels, and a value mid-range lands at
            // 188.
            xlen -= (float) (Coord2D.this.getMaxXLabelWidth() / 2);
         }

         if(xval != xval) { // if xval is NaN
            xval = 0;
         }

         // keep the value inside the axis range
         if(xval < min) {
            xval = min;
         }

         if(xval > max) {
            xval = max;
         }

         // Logarithmic scales interpolate between the log minimum and maximum instead of the raw
         // values.
         double pctOfYVal = logarithmic ? ((Coord2D.this.log(xval) - minlog) /
            (maxlog - minlog)) : ((xval - min) / (max - min));

         return new Float(ratio * pctOfYVal * (xlen - 4));
      }

      public Number translateY(Number y, boolean secondary) {
         Rectangle cb = getClientBounds();
         CoordDescriptor cd = getCoordDescriptor();
         FontMetrics metrics =
            Common.getFontMetrics(Coord2D.this.getFont());

         double incr = secondary ? Coord2D.this.getSecondaryYIncrement() :
            Coord2D.this.getYIncrement();
         double min = secondary ? Coord2D.this.getSecondaryYStart(incr) :
            this.getYStart();
         double max = secondary ? Coord2D.this.getSecondaryYMax() :
            Coord2D.this.getYMax();
         boolean logarithmic = secondary ? cd.isSecondaryLogarithmicYScale() :
            cd.isLogarithmicYScale();
         double minlog = secondary ? Coord2D.this.getSecondaryYLogMinimum() :
            Coord2D.this.getYLogMinimum();
         double maxlog = secondary ? Coord2D.this.getSecondaryYLogMaximum() :
            Coord2D.this.getYLogMaximum();

         // Unlike translateX, Y values are not clamped. Only null and NaN are replaced, with 0.
         double yval = y == null ? 0 : y.doubleValue();
         float ratio = 1;
         float ylen = cb.height;

         float scaleLabelHeight = secondary ? Coord2D.this.secondaryYLabelHeight :
            Coord2D.this.yLabelHeight;

         if(yval != yval) { // if yval is NaN
            yval = 0;
         }

         // fall back to the font height when no label height is known
         if(scaleLabelHeight == 0) {
            scaleLabelHeight = metrics.getHeight();
         }

         // The range start maps to the plot bottom (ylen), and the max maps to scaleLabelHeight,
         // leaving room for the top label. For example, with a height of 300 and a label height of
         // 14, a mid-range value gives 157.
         double pctOfYVal = logarithmic ?
            ((Coord2D.this.log(yval) - minlog) / (maxlog - minlog)) :
            ((yval - min) / (max - min));

         return new Float(ylen - ratio * pctOfYVal * (ylen - scaleLabelHeight));
      }

      public int getDepth() {
         return 0;
      }

      public Point2d translatePoint(double x, double y, boolean secondary) {
         return new Point2d(translateX(new Float(x)).floatValue(),
                            translateY(new Float(y), secondary).floatValue());
      }

      // Only two-dimensional points are supported. The 3D overload and getZStart always throw.
      public Point2d translatePoint(Point3d p) {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }

      public double getXStart() {
         return Coord2D.this.getXStart(Coord2D.this.getXIncrement());
      }

      public double getYStart() {
         return Coord2D.this.getYStart(Coord2D.this.getYIncrement());
      }

      public double getZStart() {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }
   };

   /**
    * Label sizes in pixels, written by layout and read by calculateClientBounds and translateY.
    * secondaryYLabelWidth also serves as the right margin that layout may widen.
    */
   private int yLabelWidth = 0;
   private int yLabelHeight = 0;
   private int xLabelWidth = 0;
   private int xLabelHeight = 0;
   private int secondaryYLabelWidth = 0;
   private int secondaryYLabelHeight = 0;
   /**
    * The plot area relative to this coordinate, updated in place by calculateClientBounds.
    */
   private Rectangle clientBounds = new Rectangle();
}
