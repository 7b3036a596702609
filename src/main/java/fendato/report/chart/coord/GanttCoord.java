/*
 * Lays out and paints a Gantt-style chart frame. Data rows run down the left side and time runs
 * across the plot, under a header of one or more date rows for year, quarter, month or day.
 * calculateClientBounds reserves the left label column and one header row per visible date level.
 * The inner translator maps a row index to a vertical offset and a millisecond date to a
 * horizontal offset measured in fractional calendar units. getYStart and calculatePrimaryMax move
 * the time range outward to whole units of the coarsest level, and both painting methods read the
 * client bounds, that range and the descriptor's GanttDateLevels.
 */
package fendato.report.chart.coord;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.internal.GanttChartLens;
import fendato.report.chart.internal.GanttDateLevels;
import fendato.report.chart.renderer.GanttCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.util.Tool;
import fendato.util.script.JavaScriptEngine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * In translator terms the time axis is the Y value but is drawn horizontally, and the row axis is
 * the X value but is drawn vertically.
 */
public class GanttCoord extends Coord1D {
   @Override
   protected CoordTranslator getCoordTranslator() throws IllegalStateException {
      // Hands out the calendar-aware translator defined at the end of this class.
      return translator;
   }

   @Override
   protected boolean isRendererSupported(ChartRenderer renderer) {
      // Only Gantt coordinate renderers can draw into this frame.
      return renderer instanceof GanttCoordRenderer;
   }

   /**
    * Reads the date-level settings stored as the descriptor's custom object; when none is stored,
    * a new default instance is returned on each call and is not saved back.
    */
   private GanttDateLevels getGanttDateLevels() {
      CoordDescriptor xDesc = getCoordDescriptor();
      GanttDateLevels dateLevels = (GanttDateLevels) xDesc.getCustomCoordObject();

      if(dateLevels == null) {
         dateLevels = new GanttDateLevels();
      }

      return dateLevels;
   }

   // Get the y label (which is the x label in, for example, a bar chart)
   // max height
   @Override
   protected int getMaxYLabelHeight() {
      // This is the height of one date header row; calculateClientBounds multiplies it by the
      // visible level count, so hiding the labels collapses the whole header to zero.
      if(getCoordDescriptor().isHideYLabels()) {
         return 0;
      }

      FontMetrics fm = Common.getFontMetrics(getFont());
      return fm.getHeight() + 2;
   }

   @Override
   protected void calculateClientBounds() {
      // room for axis labels
      Rectangle r = new Rectangle();
      Rectangle bd = getBounds();
      getCoordDescriptor();

      GanttDateLevels gdl = getGanttDateLevels();
      int visibleLevelds = gdl.getVisibleLevels();

      int labelW = getMaxXLabelWidth();
      getMaxXLabelHeight();

      // Header height is one row per visible date level, e.g. three levels with a 12-pixel font
      // give 3 × (12 + 2) = 42 pixels.
      int labelHY = getMaxYLabelHeight() * visibleLevelds;

      getYIncrement();

      // account for labels
      // only the left side label, don't care of the last label
      // and leave space for borders and chart elements
      r.x = 6;
      r.y = labelHY + 1;
      r.width = bd.width - 3 - 4;
      r.height = bd.height - labelHY - 3 - 4;

      // Modification for Gantt Chart
      r.x += labelW;
      r.width -= labelW;

      // scale widths if right hand side labels stick out of the available area
      // of frame
      int r2 = r.x + r.width + 3;
      // Continuing the example, 126 + 273 + 3 = 402 reaches 400, so the width drops by 402 - 400 +
      // 1 = 3 to 270 and the plot's right edge stays inside the frame.
      r.width = r2 >= bd.width ? r.width - (r2 - bd.width + 1) : r.width;

      setClientBounds(r);
   }

   @Override
   protected int getMaxXLabelWidth() {
      // Caps the row-label column at half the frame width so long labels cannot take more than
      // half of it.
      return Math.min(super.getMaxXLabelWidth(), (int)(getBounds().width / 2.0));
   }

   /**
    *  Paint axes.
    */
   @Override
   protected void paintAxes(Graphics g, boolean isgrid) {
      // Rows are spaced by dividing by the dataset size, so with no rows a message is logged and
      // nothing is painted.
      if(getChartLens().getDatasetSize() < 1) {
         ReportLog.print("Invalid Data for Gantt Chart.");
         return;
      }

      // So far we will always paint the x and y axes
      if(isgrid) {
         getCoordDescriptor();

         // The grid pass paints the date header with its vertical grid lines, then the horizontal
         // row separators; the other pass paints row labels and axis lines.
         paintYAxis(g, false);
         paintXAxis(g, true);
      }
      else {
         paintXAxis(g, isgrid);
      }
   }

   /**
    * Paint the x-axis, the tick marks, labels, and grid lines.
    */
   protected void paintXAxis(Graphics g, boolean isgrid) {
      CoordDescriptor cd = getCoordDescriptor();
      Rectangle bd = getBounds();
      Rectangle r = getClientBounds();
      // Right edge of the plot in pixels, from translating the range maximum.
      float x2 = translator.translateY(new Double(getYMax()), false).floatValue() +
         r.x;

      FontMetrics fm = Common.getFontMetrics(getFont());

      // Left edge of the time axis: the start offset from getYOrigin plus the client x.
      double ax = getYOrigin() + r.x;

      Color oc = g.getColor();

      // axis line color based on chart border color.
      Color ac = getChartDescriptor().getBorderColor();
      // Axis lines fall back to the foreground colour when no border colour is set.
      ac = (ac == null) ? getForeground() : ac;

      g.setColor(ac);

      if(!isgrid) {
         Common.drawVLine(g, (float) ax, r.y, r.y + r.height, cd.getAxisLineStyle(),
                          0, 0);
         Common.drawVLine(g, x2, r.y, r.y + r.height, cd.getAxisLineStyle(),
                          0, 0);

         g.setFont(getFont());
      }

      g.setColor(oc);

      float xc = 0;
      double space = 0;
      String s2 = "";
      int first = 0;
      int last = 0;

      // format of labels, if one exists.
      Format lfmt = cd.getXAxisFormat();
      double datapos = Double.MIN_VALUE;
      Object[] labelsMatrix = getLabelsMatrix();
      // max label width
      int maxWidth = getMaxXLabelWidth();

      // Pixel height of one row by integer division, e.g. a 300-pixel plot with 4 rows gives 75.
      int incy = r.height / getChartLens().getDatasetSize();
      int startY = r.y;

      for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
         // Vertical centre of row i: with zero axis gaps translateX puts each index half a cell
         // into its cell, so row 0 of 4 in that plot is 37.5 pixels below the top.
         float y = translateX(new Double(i)).floatValue() + r.y;

         // Rows with no entry in the label matrix get neither a label nor separator lines.
         if(i >= labelsMatrix.length) {
            continue;
         }

         Object[] labels = (Object[]) labelsMatrix[i];
         int yIndex = 0;

         // Label levels are walked from last to first; yIndex sums the widths already drawn so
         // each further level is pushed left.
         for(int l = labels.length - 1; l >= 0; l--) {
            String text = formatLabel(lfmt, labels[l], i, l);

            if(text == null) {
               continue;
            }

            // The label point starts three pixels left of the axis and is then moved left by half
            // the shrunken label width.
            double x1 = ax - 3;
            double by = y;

            // horizontally and vertically centered
            int align = 18;

            int width = fm.stringWidth(text);

            double n = getMaxXLabelWidth();

            // Shrink the strings, if necessary.
            s2 = shrinkLabel(text, width, maxWidth - GAP);

            x1 -= fm.stringWidth(s2) / 2.0;

            if(!isgrid) {
               if(!cd.isHideXLabels()) {
                  // Each further level shifts left by 1.3 times the width used so far, e.g. after
                  // a 50-pixel label the next one moves 65 pixels.
                  x1 -= (yIndex * 1.3);

                  yIndex += fm.stringWidth(s2);

                  // A row's separator ends half a row below its centre, except for the last row,
                  // whose line runs to the plot bottom.
                  int yLineTo = r.y + r.height;

                  if(i < getChartLens().getDatasetSize() - 1) {
                     yLineTo = (int) y + (incy / 2);
                  }

                  // If there is enough room for the label, draw it on canvas
                  if((yLineTo - (y - (incy / 2) - 1)) > fm.getHeight()) {
                     // For inner rows the tested span is the row height plus one pixel, so rows
                     // shorter than a text line keep their outline but lose the label.
                     ChartUtil.drawLabel(g, s2, x1, by, 0, align,
                                         cd.isHideOverlappedXLabels(), getShapeContainer(), false);
                  }

                  // axis line color based on chart border color.
                  g.setColor(ac);
                  // Each row is outlined by a vertical line at the left edge of the label column
                  // and a horizontal line under the row back to the plot edge.
                  g.drawLine(r.x - maxWidth, (int) y - (incy / 2) - 1,
                             r.x - maxWidth, yLineTo);
                  g.drawLine(r.x - maxWidth, yLineTo, r.x, yLineTo);

                  g.setColor(oc);
               }
            }
            else {
               // The grid pass draws a separator halfway between row centres for every row but the
               // last, using the vertical-grid style and colour; style 0 draws nothing.
               if(i < getChartLens().getDatasetSize() - 1) {
                  int sx1 = getPlotDescriptor().getVerticalGridStyle();

                  if(sx1 != 0) {
                     g.setColor(getPlotDescriptor().getVerticalGridColor());
                     Common.drawHLine(g, y + (incy / 2), r.x, x2, sx1, 0, 0);
                     g.setColor(oc);
                  }
               }
            }

            last = i;
         }
      }
   }

   @Override
   protected double getYStart(double yIncrement) {
      // The aligned start is cached in yStart, where a negative value means not yet computed; the
      // increment argument is not used.
      if(yStart >= 0) {
         return yStart;
      }

      GanttDateLevels gdl = getGanttDateLevels();
      Calendar cal = Calendar.getInstance();
      // Rounds the range minimum down to the start of the coarsest visible level; with no level
      // flag set the time is kept as it is.
      cal.setTime(new Date(new Double(calculatePrimaryMin()).longValue()));

      if(gdl.isShowYear()) {
         cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
      }
      else if(gdl.isShowQuarter()) {
         // Month index 7 gives 7 / 3 = 2 by integer division, then 2 × 3 = 6, the first month of
         // its quarter.
         int quarter = ((int) Math.floor(cal.get(Calendar.MONTH) / 3)) * 3;
         cal.set(cal.get(Calendar.YEAR), quarter, 1, 0, 0, 0);
      }
      else if(gdl.isShowMonth()) {
         cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
      }
      else if(gdl.isShowDOW()) {
         cal.set(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
            0, 0, 0);
      }

      yStart = cal.getTimeInMillis();

      return yStart;
   }

   @Override
   protected int getYOrigin() {
      // translateY measures from the same aligned start, so this gives the offset of the range
      // start within the plot.
      return getCoordTranslator().translateY(
         new Double(getYStart(getYIncrement())), false).intValue();
   }

   @Override
   protected void calculatePrimaryYRange() {
      super.calculatePrimaryYRange();

      // The range end is replaced by the boundary-aligned maximum so the axis finishes on a whole
      // date unit.
      setYMax(calculatePrimaryMax());
   }

   @Override
   protected double calculatePrimaryMax() {
      // Takes the larger of the data maximum and the painter's last maximum, then steps from the
      // aligned start in whole level-0 units until reaching or passing it; with yearly level 0, a
      // maximum partway into the third year ends the range at the start of the fourth.
      double max = super.calculatePrimaryMax();

      if(getChartPainter().getLastYMax() != null) {
         max = Math.max(max, getChartPainter().getLastYMax().doubleValue());
      }

      GanttDateLevels gdl = getGanttDateLevels();
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date(new Double(getYStart(0)).longValue()));

      while(cal.getTimeInMillis() < max) {
         double inc = getGanttDateLevelIncrement(0, cal.getTimeInMillis());
         cal.setTimeInMillis(cal.getTimeInMillis() + new Double(inc).longValue());
      }

      return cal.getTimeInMillis();
   }

   @Override
   protected double calculatePrimaryMin() {
      // The minimum is widened to include the painter's last minimum when one is recorded.
      double min = super.calculatePrimaryMin();

      return getChartPainter().getLastYMin() != null ?
         Math.min(min, getChartPainter().getLastYMin().doubleValue()) :
         min;
   }

   @Override
   protected void paintYAxis(Graphics g, boolean isgrid) {
      // Draws the date header, its borders and grid lines and the plot background; paintAxes calls
      // it with false in its grid pass, and a true argument paints nothing.
      if(isgrid) {
         return;
      }

      CoordDescriptor xDesc = getCoordDescriptor();
      GanttDateLevels gdl = getGanttDateLevels();

      Rectangle bd = getBounds();
      Rectangle r = getClientBounds();
      float x2 = translator.translateY(new Double(getYMax()), false).floatValue() +
         r.x;

      FontMetrics fm = Common.getFontMetrics(getFont());

      double minValue = getYStart(getYIncrement());
      double mjxValue = minValue;
      double xPosOfMinValue = r.y;
      double labelOffsetY = 0;
      float xPosOne = 0;
      float xPosTwo = 0;

      // starting position of x axis
      double ax = getYOrigin() + r.x;
      g.setFont(getFont());

      // Paint Chart Background Image defined by the user if it exists and
      // if the user has selected the background plot only setting.
      if(getChartDescriptor().getBackgroundImage() != null &&
         getPlotDescriptor().isBackgroundPlotOnly()) {
         Image backgroundPlotImage = getChartDescriptor().getBackgroundImage();

         if(backgroundPlotImage instanceof MetaImage) {
            backgroundPlotImage = ((MetaImage) backgroundPlotImage).getImage();
         }

         if(backgroundPlotImage != null) {
            // Waits for the image to load so its width and height are known before the scale is
            // computed.
            Tool.waitForImage(backgroundPlotImage);

            // Create a java2D object.
            Graphics2D g2D = ChartUtil.createGraphics2D(g);

            // The transform is needed to scale the image to fill the width
            // and height of the plot.
            AffineTransform transform = new AffineTransform();

            double x = r.x, y = r.y, width = r.width, height = r.height;

            // Scale the image and indicate where to draw it.
            transform.setToTranslation(x, y);
            // E.g. a 100 × 50 image on a 400 × 200 plot is scaled by 4 in both directions.
            transform.scale(width / backgroundPlotImage.getWidth(null),
                            height / backgroundPlotImage.getHeight(null));
            g2D.transform(transform);

            // Draw the image and cleanup.
            g2D.drawImage(backgroundPlotImage, 0, 0, null);
            g2D.dispose();
         }
      }
      // Paint the background color defined by the user instead of the image.
      else if(getBackground() != null &&
         getPlotDescriptor().isBackgroundPlotOnly()) {
         Color c = g.getColor();
         g.setColor(getBackground());
         // The fill covers the plot rectangle plus 3 pixels to its right.
         g.fillRect(
            r.x, r.y,
            r.width + 3, r.height);
         g.setColor(c);
      }

      Color oc = g.getColor();

      // axis line color based on chart border color.
      Color ac = getChartDescriptor().getBorderColor();
      int minYLabelHeight = getMaxYLabelHeight();
      ac = (ac == null) ? getForeground() : ac;
      g.setColor(ac);
      // xPosOfMinValue holds the plot top, so this is the line along the top of the plot.
      Common.drawHLine(g, Math.round((float) xPosOfMinValue), r.x, x2,
                       xDesc.getAxisLineStyle(), 0, 0);

      xPosOne = translator.translateY(new Double(mjxValue), isgrid).
         floatValue() + r.x;

      // Outlines the corner above the row-label column, as tall as all visible header rows
      // together.
      g.drawRect(
         r.x - getMaxXLabelWidth(), r.y - (minYLabelHeight * gdl.getVisibleLevels()),
         getMaxXLabelWidth(), minYLabelHeight * gdl.getVisibleLevels());
      Common.drawHLine(g, Math.round((float) r.y + r.height), r.x, x2,
                       xDesc.getAxisLineStyle(), 0, 0);

      g.setColor(oc);

      // Baseline of the top header row; each level then moves down one row height so the last
      // level sits on the plot, e.g. two 14-pixel rows over a plot top of 29 have baselines 15 and
      // 29.
      labelOffsetY = xPosOfMinValue - (minYLabelHeight * (gdl.getVisibleLevels() - 1));

      for(int igl = 0; igl < gdl.getVisibleLevels(); igl++) {
         double value = minValue;
         xPosOne = translator.translateY(new Double(value), isgrid).floatValue() + r.x;

         // Walks across the plot one unit of this level at a time, labelling each unit with its
         // start date in the level's format.
         while(xPosOne <= x2) {
            xPosOne = translator.translateY(new Double(value), isgrid).floatValue() + r.x;

            String labelOut =
               gdl.getFormatForLevel(igl).format(new Double(value));
            int gridStyle = getPlotDescriptor().getGridStyle();

            // End of the current unit; months and years vary in length, so the step is recomputed
            // from each start.
            double valNext = value + getGanttDateLevelIncrement(igl, new Double(value).longValue());
            xPosTwo = translator.translateY(new Double(valNext), isgrid).floatValue() +
               r.x;

            double labelPos = xPosOne + ((xPosTwo - xPosOne) / 2);
            // horizontally centered, bottom aligned
            int align = 34;

            // Only units ending within the plot, with a tiny rounding tolerance, get a label and
            // cell borders, so a partial unit at the right edge stays blank.
            if(xPosTwo <= (x2 + 1e-15)) {
               ChartUtil.drawLabel(g, shrinkLabel(labelOut,
                                                  fm.stringWidth(labelOut), xPosTwo - xPosOne - GAP),
                                   labelPos, labelOffsetY, 0, align,
                                   xDesc.isHideOverlappedXLabels(), getShapeContainer(), false);


               // axis line color based on chart border color.
               g.setColor(ac);
               // Draws the cell's top edge and its right edge down to the baseline.
               g.drawLine((int) xPosOne, (int) (labelOffsetY - minYLabelHeight), (int) xPosTwo,
                          (int) (labelOffsetY - minYLabelHeight));
               g.drawLine((int) xPosTwo, (int) (labelOffsetY - minYLabelHeight), (int) xPosTwo,
                          (int) labelOffsetY);


               g.setColor(oc);

               // Vertical grid lines come only from the last, finest level; grid style -1 turns
               // them off, and none is drawn on the plot's right edge.
               if(igl == gdl.getVisibleLevels() - 1 && gridStyle != -1) {
                  if(xPosTwo < x2) {
                     g.setColor(getPlotDescriptor().getGridColor());
                     Common.drawVLine(g, xPosTwo, (float) xPosOfMinValue,
                                      (float) (xPosOfMinValue + r.height),
                                      gridStyle, 0, 0);
                     g.setColor(oc);
                  }
               }
            }

            value += getGanttDateLevelIncrement(igl, new Double(value).longValue());
         }

         labelOffsetY += minYLabelHeight;
      }
   }

   @Override
   protected String shrinkLabel(String label, int labelWidth, double xOffset) {
      // Keeps a prefix in proportion to the space available, e.g. a 10-character label 100 pixels
      // wide given 60 pixels keeps round(10 × 0.6) = 6 characters, trimmed; a negative space gives
      // a negative length and returns the label whole.
      if(labelWidth > xOffset) {
         float wg = (float) (xOffset / labelWidth);
         float strFr = (float) label.length() * wg;
         int newLen = Math.round(strFr);

         if(newLen >= 0) {
            label = label.substring(0, newLen).trim();
         }
      }

      return label;
   }

   private double getGanttDateLevelIncrement(int level, long position) {
      GanttDateLevels gdl = getGanttDateLevels();

      Date d = new Date(position);
      // Quarter steps are three months and apply to the quarter level, which is level 1 when years
      // are shown and level 0 otherwise.
      boolean threeMonths = gdl.isShowQuarter() &&
         (gdl.isShowYear() && level == 1 || (!gdl.isShowYear() && level == 0));
      int unit = gdl.getIntervalForLevel(level);
      Calendar cal = Calendar.getInstance();
      cal.setTime(d);
      cal.add(unit, threeMonths ? 3 : 1);

      // Length in milliseconds of one unit of this level starting at position, so a month step
      // from a 31-day month is longer than from a 30-day one.
      return cal.getTimeInMillis() - position;
   }

   // since we have multiple rows, we need to have a different preferred
   // size
   @Override
   public Dimension getPreferredSize() {
      Dimension dim = getChartDescriptor().getCoordDescriptor().getPreferredSize();

      if(dim != null) {
         dim = new Dimension(dim);
         // Works on a copy of the descriptor's size, using its width as a per-row height: width 20
         // with 2 datasets of 5 rows gives height 200, and the width is returned as -1.
         dim.height = dim.width * getChartLens().getDatasetCount() *
            getChartLens().getDatasetSize();
         dim.width = -1;
         return dim;
      }

      return null;
   }

   @Override
   protected int getLastPrimaryDataset() {
      // At most index 1 is primary; with one dataset this is 0, and with none it is -1.
      return Math.min(1, getChartLens().getDatasetCount() - 1);
   }

   @Override
   public ChartLens getChartLens() {
      // Wraps the parent lens on first use and keeps that wrapper; while the parent has no lens
      // null is returned and wrapping is tried again on the next call.
      if(lens == null && super.getChartLens() != null) {
         lens = new GanttChartLens(super.getChartLens());
      }

      return lens;
   }

   protected final Number translateX(Number v) {
      // Row-index translation as a Float, used by paintXAxis for row centres.
      return new Float(getCoordTranslator().translateX(v).floatValue());
   }

   @Override
   public boolean supportsTarget() {
      return false;
   }

   /**
    * Maps values to pixel offsets inside the client bounds, a row index vertically and a
    * millisecond date horizontally; callers add the client origin.
    */
   CoordTranslator translator = new CoordTranslator()
   {
      public Number translateX(Number v) {
         CoordDescriptor xdesc = GanttCoord.this.getChartDescriptor().getCoordDescriptor();
         Rectangle r = GanttCoord.this.getClientBounds();
         int cellc = GanttCoord.this.getChartLens().getDatasetSize();
         // Spacing comes from the client height since rows run vertically; gap is half a cell,
         // e.g. 300 pixels and 3 rows give 100-pixel cells and index 1 at 150.
         double width = r.height - xdesc.getXAxisLeftGap() - xdesc.getXAxisRightGap();
         double gap = (width - width / cellc * (cellc - 1)) / 2;

         return new Float(xdesc.getXAxisLeftGap() + gap + v.floatValue() * width / cellc);
      }

      public Number translateY(Number val, boolean plane) {
         Rectangle r = GanttCoord.this.getClientBounds();
         // The scale runs from the aligned start to the range maximum, both in milliseconds.
         long min = new Double(getYStart()).longValue();
         long max = new Double(GanttCoord.this.getYMax()).longValue();
         double w = r.width;
         double[] diffMinMax = breakDownDates(
            new Date(min), new Date(max), new Date(val.longValue()));

         // The offset is the plot width times the value's share of the range in fractional units,
         // e.g. 2.5 months of 10 on a 400-pixel plot gives 100 pixels.
         double x = w * diffMinMax[1] / diffMinMax[0];
         return new Float(x);
      }

      private double[] breakDownDates(Date min, Date max, Date e) {
         // Returns the units from min to max and from min to e, each a whole count plus the
         // elapsed fraction of the next unit; the unit is days, else months, else quarters, else
         // years.
         GanttDateLevels gdl = GanttCoord.this.getGanttDateLevels();
         double[] sub = new double[2];
         int unit = Calendar.YEAR;
         String DT_QQQ = "yyyy";
         // quarters step by three months
         boolean quarter = false;

         if(gdl.isShowDOW()) {
            unit = Calendar.DAY_OF_MONTH;
            DT_QQQ = "d";

         }
         else if(gdl.isShowMonth()) {
            unit = Calendar.MONTH;
            DT_QQQ = "m";

         }
         else if(gdl.isShowQuarter()) {
            quarter = true;
            unit = Calendar.MONTH;
            DT_QQQ = "q";
         }

         long diff = JavaScriptEngine.dateDiff(DT_QQQ, min, max);
         Calendar cal = Calendar.getInstance();
         Calendar cal2 = Calendar.getInstance();
         cal.setTime(min);
         cal2.setTime(max);
         cal.add(unit, (int) (quarter ? 3 * diff : diff));

         // The count from dateDiff is tested by adding it to min; if that passes the target, one
         // unit is taken back.
         if(cal.after(cal2)) {
            cal.add(unit, quarter ? -3 : -1);
            diff--;
         }

         sub[0] = diff;

         long realTimeDiff = cal.getTimeInMillis();
         long realTimeTarget = cal2.getTimeInMillis();

         cal.add(unit, quarter ? 3 : 1);
         long timeDiffToNext = cal.getTimeInMillis();

         // Adds the elapsed fraction of the following unit, e.g. 15 days into a 30-day month adds
         // 0.5.
         sub[0] += ((double) realTimeTarget - realTimeDiff) /
            ((double) timeDiffToNext - realTimeDiff);

         // Same count and fraction, now from min to the value being translated.
         diff = JavaScriptEngine.dateDiff(DT_QQQ, min, e);
         cal.setTime(min);
         cal2.setTime(e);
         cal.add(unit, (int) (quarter ? 3 * diff : diff));

         if(cal.after(cal2)) {
            cal.add(unit, quarter ? -3 : -1);
            diff--;
         }

         sub[1] = diff;

         realTimeDiff = cal.getTimeInMillis();
         realTimeTarget = cal2.getTimeInMillis();

         cal.add(unit, quarter ? 3 : 1);
         timeDiffToNext = cal.getTimeInMillis();

         sub[1] += ((double) realTimeTarget - realTimeDiff) /
            ((double) timeDiffToNext - realTimeDiff);

         return sub;
      }

      public int getDepth() {
         return GanttCoord.this.getDepth();
      }

      // The z position goes through translateX and y through translateY, giving a 2D pixel offset.
      public Point2d translatePoint(double zpos, double ypos, boolean flip) {
         return new Point2d(translateX(new Float(zpos)).floatValue(),
                            translateY(new Float(ypos), flip).floatValue());
      }

      public Point2d translatePoint(Point3d pt) {
         // Only 2D conversion is supported; 3D requests throw.
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }

      public double getXStart() {
         return GanttCoord.this.getXStart(GanttCoord.this.getXIncrement());
      }

      public double getYStart() {
         return GanttCoord.this.getYStart(GanttCoord.this.getYIncrement());
      }

      public double getZStart() {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }
   };

   // cached
   ChartLens lens = null;

   // Padding subtracted from the available width when shrinking labels.
   private int GAP = 4;
}
