package fendato.report.chart.internal;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.ShapeContainer;
import fendato.report.chart.coord.InvertedCoord;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.report.internal.SerializableArea;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.text.MessageFormat;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public final class ChartUtil {
   /**
    * Get the display count of chart.
    * @param lens chart lens.
    */
   public static int getStyleCount(ChartLens lens, ChartDescriptor desc) {
      // Flat dataset charts style each data point, so they count points instead of datasets.
      if(Common.isFlatDatasetChart(lens, desc)) {
         return lens.getDatasetSize();
      }
      else {
         return lens.getDatasetCount();
      }
   }

   /**
    * Calculate the indent between bars in group and indent between groups.
    */
   public static int calculateBarGap(PlotDescriptor plotDesc) {
      int indentgroupgap = plotDesc.getGroupBarGap();
      int indentbargap = plotDesc.getGap();

      // Returns the bar gap reduced by one step and writes any new group gap back into plotDesc.
      // When both gaps are already 0, nothing changes and 0 is returned.
      if(indentbargap == 0 && indentgroupgap == 0) {
         ReportLog.print("Dataset size is too large", ReportLog.WARNING);
      }
      else if(indentbargap == 0 && indentgroupgap != 0) {
         indentgroupgap--;
         plotDesc.setGroupBarGap(indentgroupgap);
      }
      else if(indentbargap != 0 && indentgroupgap == 0) {
         indentbargap--;
      }
      else {
         // Whichever gap is larger keeps its proportion to the other. For example, group 6 and bar
         // 2 give ratio 3, so the bar gap becomes 1 and the group gap (int)(3 * 1) = 3.
         float ratio = indentgroupgap / (float) indentbargap;

         if(ratio >= 1) {
            indentbargap--;

            if(indentbargap == 0 && indentgroupgap != 0) {
               indentgroupgap--;
            }
            else {
               indentgroupgap = (int) (ratio * indentbargap);
            }

            plotDesc.setGroupBarGap(indentgroupgap);
         }
         else if(ratio < 1) {
            ratio = indentbargap / (float) indentgroupgap;

            if(ratio >= 1) {
               indentgroupgap--;
               plotDesc.setGroupBarGap(indentgroupgap);

               // Only the group gap shrinks here. The bar gap is rebuilt from the group gap before
               // the decrement, so it comes out as (int)(ratio * old group gap), which is the old
               // bar gap up to float rounding.
               indentbargap = (int) (ratio * (indentgroupgap + 1));
            }
         }
      }

      return indentbargap;
   }

   /**
    * Calculate the total gap between bars in entire chart, including group
    * gap, bar gap, and corresponding side gap.
    */
   public static int calculateTotalGap(int indentbargap,
                                       int ndataset,
                                       int ncategory,
                                       ChartDescriptor desc)
   {
      PlotDescriptor plotDesc = desc.getPlotDescriptor();
      CoordDescriptor coordDesc = desc.getCoordDescriptor();
      return (int) (
         ndataset * plotDesc.getGroupBarGap() +
         ncategory * ndataset * indentbargap +
         coordDesc.getXAxisRightGap() +
         coordDesc.getXAxisLeftGap());
   }

   private static int calculateIndividualGap(float bunitwidth, int totalwidth,
      int ndataset, int ncategory, ChartDescriptor desc)
   {
      PlotDescriptor plotDesc = desc.getPlotDescriptor();
      CoordDescriptor coordDesc = desc.getCoordDescriptor();

      // The (int) cast applies to the free space before the integer division by the number of
      // bars. For example, (300 - 240 - 20) / 40 = 1.
      int indentbargap = (int) (totalwidth -
         bunitwidth * ndataset * ncategory -
         coordDesc.getXAxisRightGap() -
         coordDesc.getXAxisLeftGap() -
         ndataset * plotDesc.getGroupBarGap()) / (ncategory * ndataset);

      return indentbargap;
   }

   /**
    * Calculate bar dimensions.
    */
   public static float[] calculateBarDimensions(int ndataset,
                                                int ncategory,
                                                ChartDescriptor desc,
                                                Rectangle bounds,
                                                boolean ingroup)
   {
      float[] dims = new float[5];
      // Works on a clone so that the setGroupBarGap calls in calculateBarGap never reach the
      // descriptor held by desc.
      PlotDescriptor plotDesc =
         (PlotDescriptor) desc.getPlotDescriptor().clone();
      // Inverted coordinates lay bars along the vertical axis, so the height is the extent to
      // divide.
      int totalwidth = InvertedCoord.class.isAssignableFrom(
         ChartConfig.getCoord(desc.getChartStyle()))
            ? bounds.height
            : bounds.width;
      int indentbargap = 0;
      int totalgap;
      float bunitwidth; // width of individual uint of bar

      // Datasets drawn in one bar are counted as one group. For example, 6 datasets with 2
      // required per style give 3 groups; the result is at least 1.
      int nDsetPerGroup =
         Math.max(1, ndataset / ChartConfig.getRequiredDatasets(desc.getChartStyle()));

      indentbargap = calculateBarGap(plotDesc);

      // Entire bar gap for all categories and all entries
      totalgap = calculateTotalGap(indentbargap, nDsetPerGroup, ncategory, desc);

      // Initial bar width for all categories and entries
      bunitwidth = (float)(
         (totalwidth - totalgap) /
         (Math.max(ncategory,1) * Math.max(ndataset,1)));
      // The width above is divided in int arithmetic before the float cast, so the fraction is
      // dropped: (400 - 40) / (5 * 7) = 10, not 10.29. The result is then capped at the maximum
      // bar width.
      bunitwidth = Math.min(bunitwidth, plotDesc.getMaxBarWidth());

      boolean needIndentGap = false;

      // A width under 1 pixel is forced to 1, and the bar gap is recomputed from what remains,
      // which may be negative.
      if(bunitwidth < 1) {
         ReportLog.print(
            "Chart is too large. Attempting to fit by shrinking bar gap.",
            ReportLog.DEBUG);
         needIndentGap = true;
         bunitwidth = 1; // set uint bar width to 1, and adjust indent gap

         indentbargap = calculateIndividualGap(bunitwidth, totalwidth, ndataset,
            ncategory, desc);

         totalgap = calculateTotalGap(indentbargap, ndataset, ncategory, desc);
      }

      float groupgap = bunitwidth * ndataset + (ndataset - 1) * indentbargap;
      // groupgap is the span of one category's bars plus the gaps between them. For example, 3
      // datasets of width 10 with gap 2 give 34. When bars are not side by side, a category takes
      // one bar width.
      float indentgroupgapwidth = groupgap;
      // style 32 is never drawn as a group of side by side bars
      boolean overlap = ndataset > 1 && !ChartConfig.isStack(desc.getChartStyle()) &&
                        (32 != desc.getChartStyle());

      // Ajust bar width so single bar can fit in one dimension (x or y)
      indentgroupgapwidth = Math.max(1, overlap ? indentgroupgapwidth : bunitwidth);

      // Ajust indent group gap for one single category
      // If chart width is to small and cause problems, adjust indent gap
      if(indentgroupgapwidth * ncategory > totalwidth) {
         if(!needIndentGap) {
            ReportLog.print(
               "Chart is too large. Attempting to fit by shrinking bar gap.",
               ReportLog.DEBUG);
            needIndentGap = true;
         }

         if(ndataset > 1) {
            // Each category's share of the width, minus its bars, is split over the gaps between
            // them. For example, 300 / 10 = 30, and 30 - 3 * 8 = 6 spread over 2 gaps gives 3.
            indentbargap = (int) Math.floor((double) (totalwidth / ncategory - bunitwidth * ndataset) / (ndataset - 1));
         } else {
            indentbargap = (int) Math.floor((double) (totalwidth - ncategory * bunitwidth) / (ncategory - 1));
         }

         indentbargap = Math.max(0, indentbargap);
         totalgap = calculateTotalGap(indentbargap, ndataset,
            ncategory, desc);
         // The bar width is recomputed in int arithmetic and kept between 1 and the maximum bar
         // width.
         bunitwidth = (float)Math.max(Math.min(
            ((totalwidth - totalgap) / (Math.max(ncategory,1) *ndataset)), plotDesc.getMaxBarWidth()), 1);

         groupgap = bunitwidth*ndataset + (ndataset - 1) * indentbargap;
         // From here the group width depends on ingroup rather than on the overlap test used
         // above.
         indentgroupgapwidth = Math.max(1, ndataset > 1 && ingroup ? groupgap : bunitwidth);
      }

      // Layout: [0] bar gap, [1] total gap, [2] bar width, [3] group width, [4] span taken by one
      // category.
      dims[0] = indentbargap;
      dims[1] = totalgap;
      dims[2] = bunitwidth;
      dims[3] = groupgap;
      dims[4] = indentgroupgapwidth;

      return dims;
   }

   /**
    * Get visible datapoints.
    * @param cidx category index.
    * @param ncategory number of datasets.
    * @param dims bar dimensions.
    * @param totalwidth total width available for drawing.
    */
   public static int getVisibleDatapoints(int cidx,
                                          int ncategory,
                                          float[] dims,
                                          float totalwidth)
   {
      int visibleDatapoints = ncategory;

      if(dims[4] * ncategory + dims[0] * (ncategory - 1) > totalwidth) {
         // n categories fit when n * w + (n - 1) * g <= total, so n = (total + g) / (w + g). For
         // example, w = 30, g = 5 and total 200 give 205 / 35 = 5.
         visibleDatapoints = (int)((totalwidth + dims[0]) / (dims[4] + dims[0]));
      }

      if(visibleDatapoints < 0) {
         visibleDatapoints = 0;
      }

      if(visibleDatapoints < ncategory) {
         ReportLog.print("Chart is too wide. Dropping last " +
            (ncategory - visibleDatapoints) + " data points to fit.", ReportLog.WARNING);
      }
      
      return visibleDatapoints;
   }

   /**
    * Get the dataset count until different style.
    * @param idx dataset index.
    * @param desc chart descriptor.
    */
   public static int getDatasetCount(int idx, ChartLens lens, ChartDescriptor desc) {
      int count = 1;

      // Style 0 continues the current run. For example, styles [A, 0, A, B] counted from index 0
      // give 3; the result is always at least 1.
      while(idx + count < lens.getDatasetCount() &&
         (desc.getChartStyle(idx + count) == 0 ||
         desc.getChartStyle(idx + count) == desc.getChartStyle(idx)))
      {
         count++;
      }

      return count;
   }

   /**
    * Brighten a color.
    * @param color objetc color.
    * @return the brightened color.
    */
   public static Object brighten(Object color) {
      if(color instanceof Color) {
         // Each channel grows by about 11% and is capped at 255, so 200 becomes 222 and 240
         // becomes 255. Alpha is kept, a zero channel stays zero, and a non-Color value is
         // returned unchanged.
         color = new Color(Math.min((int) (((Color) color).getRed() * 1.1111111111111112),
                                     255),
            Math.min((int) (((Color) color).getGreen() * 1.1111111111111112), 255),
            Math.min((int) (((Color) color).getBlue() * 1.1111111111111112), 255),
            ((Color) color).getAlpha());
      }

      return color;
   }

   /**
    * Darken a color.
    * @param color objetc color.
    * @return the darkened color.
    */
   public static Object darken(Object color) {
      if(color instanceof Color) {
         // Each channel drops to 80%, so 200 becomes 160. Alpha is kept, and a non-Color value is
         // returned unchanged.
         color = new Color(Math.max((int) (((Color) color).getRed() * 0.8), 0),
                           Math.max((int) (((Color) color).getGreen() * 0.8), 0),
                           Math.max((int) (((Color) color).getBlue() * 0.8), 0),
                           ((Color) color).getAlpha());
      }

      return color;
   }

   /**
    * Compute and draw shine spot onto a Pie.
    * @param g the graphics context.
    * @param ellipse the pie defined by an ellipse.
    * @param arc the pie slice defined by an arc.
    * @param color the color to shine.
    */
   public static void applyPieSliceShine(
      Graphics g, Ellipse2D ellipse, Arc2D arc, Color color)
   {
      // Draws on a copy that is disposed at the end, so the caller's paint stays unchanged.
      Graphics2D g2 = createGraphics2D(g);
      Rectangle bounds = ellipse.getBounds();
      int oy = bounds.y;
      int ox = bounds.x;
      int width = bounds.width;
      int height = bounds.height;
      Paint paint;
      Color white0 = new Color(255,255,255, 0);
      Color white= new Color(255,255,255, 180);

      // Two highlights fade from the top-left and bottom-right corners of the ellipse's bounds to
      // transparent a third of the way in.
      paint = new GradientPaint(ox, oy, white, ox + width / 3, oy +
         height / 3, white0);
      g2.setColor(color);
      g2.setPaint(paint);
      g2.fill(arc);
      paint = new GradientPaint(ox + width, oy + height, white, ox + width -
         width / 3, oy + height - height / 3, white0);
      g2.setColor(color);
      g2.setPaint(paint);
      g2.fill(arc);
      g2.dispose();
   }

   /**
    * Compute and draw shine spot onto a 2D rectangle.
    * @param g the graphics context.
    * @param rect the rectangle defined.
    * @param vertical if shining vertically.
    * @param color the color to shine.
    */
   public static void applyRectShine(
      Graphics g, Rectangle rect, boolean vertical, Color color)
   {
      Graphics2D g2 = createGraphics2D(g);
      int ox = rect.x, oy = rect.y;
      int width = rect.width, height = rect.height;
      Paint paint;
      Color white = new Color(255,255,255,120);
      Color white0 = new Color(255,255,255, 0);

      if(vertical) {
         // The band runs from 1/8 to 7/8 of the extent, transparent at both ends and brightest at
         // the middle.
         paint = new GradientPaint(ox + width/8, oy + height/2, white0, ox + width / 2, oy
            + height / 2, white);
         g2.setColor(color);
         g2.setPaint(paint);
         // The extra pixel overlaps the second half at the seam. For example, width 40 fills x+5
         // for 16 pixels and then x+20 for 15, leaving no gap where width * 3 / 8 rounds down.
         g2.fillRect(ox + width/8, oy, width * 3 / 8 + 1, height);

         paint = new GradientPaint(ox + 7 * width/ 8, oy + height/2, white0,
            ox + width / 2, oy + height / 2, white);
         g2.setColor(color);
         g2.setPaint(paint);
         g2.fillRect(ox + width/2, oy, width * 3 / 8, height);
      }
      else {
         paint = new GradientPaint(ox + width/2, oy + height/8, white0, ox + width / 2, oy
            + height / 2, white);
         g2.setColor(color);
         g2.setPaint(paint);
         g2.fillRect(ox, oy + height / 8, width, height * 3 / 8 + 1);

         paint = new GradientPaint(ox + width/2, oy + 7 * height/ 8, white0,
            ox + width / 2, oy + height / 2, white);
         g2.setColor(color);
         g2.setPaint(paint);
         g2.fillRect(ox, oy + height / 2, width, height * 3 / 8);
      }

      g2.dispose();
   }

   /**
    * Fill rectangle with image.
    * @param image the image to be drawn.
    */
   public static void fillRect(Graphics g, Rectangle bounds,
      Object image, boolean vertical)
   {
      if(image instanceof Image) {
         Image img = image instanceof MetaImage ?
            ((MetaImage) image).getImage() : (Image) image;
         // The caller's clip is saved and restored after tiling inside bounds.
         Rectangle r = g.getClipBounds();

         g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
         Tool.waitForImage(img);

         int imgh = img.getHeight(null);
         int imgw = img.getWidth(null);

         // A negative height means the image size is unknown, so a square tile two pixels narrower
         // than the bounds is assumed.
         if(imgh < 0) {
            imgh = imgw = bounds.width - 2;
         }

         if(vertical) {
            int ox = bounds.x + (bounds.width - imgw) / 2;

            // Tiles stack upward from the bottom edge and are centered across, so the clip trims
            // the top tile.
            for(int y = bounds.y + bounds.height;
                y > bounds.y; y -= imgh)
            {
               g.drawImage(img, ox, y - imgh, null);
            }
         }
         else {
            int oy = bounds.y + (bounds.height - imgh) / 2;

            for(int x = bounds.x; x < bounds.x + bounds.width; x += imgw) {
               g.drawImage(img, x, oy, null);
            }
         }

         g.setClip(r);
      }
      else if(image != null) {
         // Non-image fills go to Common.fill; a null image draws nothing.
         Common.fill(g, bounds, image);
      }
   }

   /**
    * Create grid.
    * @param minXY lower bound.
    * @param maxXY upper bound.
    */
   public static Point3d[][] createGrid(
      ChartLens lens, int gridPoints, int xc, int yc, int zc,
      double minXY, double maxXY)
   {
      Point3d[][] topViewPoint = new Point3d[gridPoints][gridPoints];
      Point3d[] allPoints = new Point3d[lens.getDatasetSize()];
      Point2d[][] bottomViewPoint = new Point2d[gridPoints][gridPoints];
      Point2d[] allPointsBottomView = new Point2d[lens.getDatasetSize()];
      double minX = Double.MAX_VALUE, minY,
         maxX = Double.MIN_VALUE, maxY;
      int d = 0;

      // calculate bounds
      for(int k=0; k < lens.getDatasetSize(); k++) {
         double x = Tool.doubleValue(lens.getData(xc, k), 0);
         double y = Tool.doubleValue(lens.getData(yc, k), 0);
         double z = Tool.doubleValue(lens.getData(zc, k), 0);

         allPoints[k] = new Point3d(x, y, z);
         allPointsBottomView[k] = new Point2d(x, y);
         maxX = Math.max(maxX, Math.max(x, y));
      }

      // The grid is square. Both axes run from minXY to the larger of maxXY and the largest x or y
      // value seen, since minX is never lowered by the data loop.
      minX = Math.min(minX, minXY);
      minY = minX;
      maxX = Math.max(maxX, maxXY);
      maxY = maxX;

      double xStep = new Double((maxX - minX)).doubleValue() / gridPoints;
      double yStep = new Double((maxY - minY)).doubleValue() / gridPoints;
      double yTemp = minY;
      double xTemp = minX;

      // Grid coordinates step from the minimum and stop one step short of the maximum. For
      // example, range 0..10 with 5 grid points gives 0, 2, 4, 6, 8 on each axis.
      for(int x = 0; x < gridPoints; x++) {
         yTemp = minY;

         for(int y = 0; y < gridPoints; y++) {
            bottomViewPoint[x][y] = new Point2d(xTemp, yTemp);

            double minDistance = Double.MIN_VALUE;
            double[] distance = new double[allPoints.length];
            double[] dweight = new double[allPoints.length];

            int n;
            for(n = 0; n < allPoints.length; n++) {
               // Given point exactly matches, use actual z value
               if((allPoints[n].x == xTemp) &&
                  (allPoints[n].y == yTemp))
               {
                  topViewPoint[x][y] =
                     new Point3d(xTemp, yTemp, allPoints[n].z);
                  break;
               }

               distance[n] =
                  allPointsBottomView[n].distance(bottomViewPoint[x][y]);
               minDistance = Math.max(minDistance, distance[n]);
            }

            // an exact match was found, skip the interpolation
            if(n != allPoints.length) {
               yTemp += yStep;
               continue;
            }

            double dWeightSum = 0;

            for(n = 0; n < allPoints.length; n++) {
               // Inverse-distance weight, where minDistance actually holds the largest distance D
               // to any sample: w = ((D - d) / (D * d))^2, which equals (1/d - 1/D)^2. The
               // farthest sample gets weight 0 and near samples dominate; d = 0 never reaches here
               // because an exact x/y match exits the loop above.
               dweight[n] = Math.pow(
                  ((minDistance - distance[n]) / (minDistance * distance[n])), 2);
               dWeightSum += dweight[n];
            }

            double zf = 0;

            for(int m = 0; m < allPoints.length; m++) {
               zf += (allPoints[m].z * dweight[m]) / dWeightSum;
            }

            topViewPoint[x][y] = new Point3d(xTemp, yTemp, zf);
            yTemp += yStep;
         }

         xTemp += xStep;
      }

      return topViewPoint;
   }

   /**
    * Correct the precision of a double value represented by bits.
    * @param val the specified double value.
    */
   public static double fixPrecision(double val) {
      // Rebuilds the value from its IEEE 754 fields. Normal numbers get the implicit leading 1, so
      // 1.0 has exponent 1023 and significand 2^52, giving 2^52 * 2^(1023 - 1075) = 1. Subnormals
      // are shifted left once, so significand * 2^-1075 equals fraction * 2^-1074.
      long bits = Double.doubleToRawLongBits(val);
      int sign = bits >> 63 == 0 ? 1 : -1;
      int exponent = (int) ((bits >> 52) & 0x7ffL);
      long signif = exponent == 0 ? (bits & 0xfffffffffffffL) << 1 :
                                    (bits & 0xfffffffffffffL) | 0x10000000000000L;

      return sign * signif * Math.pow(2, exponent - 1075);
   }

   /**
    * Draw label in essential condition.
    * @param g the graphics context.
    * @param text label.
    * @param x x coord.
    * @param y y coord.
    * @param angle rotation angle.
    * @param align label alignment.
    * @param center centered in the label position.
    * @param label stored label shapes.
    */
   public static boolean drawLabel(
      Graphics g, String text, double x, double y, double angle, int align,
      boolean center, ShapeContainer label)
   {
      return drawLabel(g, new String[] { text },
                       x, y, angle, align, center, label, true);
   }

   /**
    * Draw label in essential condition.
    * @param g the graphics context.
    * @param text label.
    * @param x x coord.
    * @param y y coord.
    * @param angle rotation angle.
    * @param align label alignment.
    * @param center centered in the label position.
    * @param label stored label shapes.
    */
   public static boolean drawLabel(
      Graphics g, String text, double x, double y, double angle, int align,
      boolean center, ShapeContainer label, boolean top)
   {
      return drawLabel(g, new String[] { text },
                       x, y, angle, align, center, label, top);
   }

   /**
    * Draw label in essential condition.
    * @param g the graphics context.
    * @param text label.
    * @param x x coord.
    * @param y y coord.
    * @param angle rotation angle.
    * @param align label alignment.
    * @param center position on the center. If false then the x, y position
    * is considered at the bottom.
    * @param label stored label shapes.
    * @param top <tt>true</tt> if labels over bars, otherwise on tick labels.
    */
   public static boolean drawLabel(
      Graphics g, String text, double x, double y, double angle, int align,
      boolean center, ShapeContainer label, boolean top, boolean rotate90)
   {
      return drawLabel(g, new String[] { text },
                       x, y, angle, align, center, label, top, rotate90);
   }

   /**
    * Draw label in essential condition.
    * @param g the graphics context.
    * @param text label.
    * @param x x coord.
    * @param y y coord.
    * @param angle rotation angle.
    * @param align label alignment.
    * @param center position on the center. If false then the x, y position
    * is considered at the bottom.
    * @param label stored label shapes.
    * @param top <tt>true</tt> if labels over bars, otherwise on tick labels.
    */
   public static boolean drawLabel(
      Graphics g, String[] lines, double x, double y, double angle, int align,
      boolean center, ShapeContainer label, boolean top)
   {
      return drawLabel(g, lines, x, y, angle, align, center, label, top, false);
   }

   /**
    * Draw label in essential condition.
    * @param g the graphics context.
    * @param lines label.
    * @param x x coord.
    * @param y y coord.
    * @param angle rotation angle.
    * @param align label alignment.
    * @param center position on the center. If false then the x, y position
    * is considered at the bottom.
    * @param label stored label shapes.
    * @param top <tt>true</tt> if labels over bars, otherwise on tick labels.
    */
   public static boolean drawLabel(
      Graphics g, String[] lines, double x, double y, double angle, int align,
      boolean center, ShapeContainer label, boolean top, boolean rotate90)
   {
      Graphics2D gg = createGraphics2D(g);
      boolean drawn = false;
      AffineTransform at = new AffineTransform();
      AffineTransform orot = new AffineTransform();
      FontMetrics fm0 = gg.getFontMetrics();
      double dx = x, dy = y;
      double rx = 0;
      double ry = 0;
      // Alignment uses the widest line, so every line shares one left edge.
      int w = fm0.stringWidth(lines[0]);

      for(int i = 1; i < lines.length; i++) {
         w = Math.max(w, fm0.stringWidth(lines[i]));
      }

      // alignment flags: 1 left, 2 center, 4 right,
      // 8 top, 16 middle, 32 bottom
      if((align & 4) == 4) {
         dx -= w;
      }
      else if((align & 2) == 2)
      {
         dx -= w / 2.0;
      }

      // Top alignment moves the baseline down by the ascent so the text's top lands on y. Bottom
      // alignment raises it by the descent, and middle alignment offsets it by half the line
      // height less the descent.
      if((align & 8) == 8) {
         dy += fm0.getAscent();
      }
      else if((align & 32) == 32) {
         dy -= fm0.getDescent();
      }
      else if((align & 16) == 16) {
         dy += fm0.getHeight() / 2.0 - fm0.getDescent();
      }

      at.setToTranslation(dx, dy);

      // On x coordinate that is corresponding to the text center for
      // bottom or top alignment, move the label
      // towards the centered position in both horizontal and vertical
      // direction. When the angle is out of a certain range, move the label
      // half ascent size along the horizontal (x-) axis
      if(angle != 0) {
         // The remainder keeps the sign of the angle, so the quadrant tests below cover both
         // -2pi..0 and 0..2pi.
         angle %= (2 * Math.PI); // remove repeated rotation

         if((align & 4) == 4) {
            if((angle > 0 && angle <= Math.PI / 2) || // 0 < ? < 90
               (angle > -Math.PI && angle < -Math.PI / 2)) // -180 < ? < -90
            {
               dx -= fm0.getAscent() * Math.sin(angle) / 2.0;
            }

            // The rotation pivot is on the first baseline (ry stays 0), at the right edge for
            // right alignment and at the middle for centered text.
            rx += w;
         }
         else if((align & 1) == 1) {
            if((angle > Math.PI / 2 && angle <= Math.PI) || // 90 < ? < 180
               (angle < 0 && angle >= -Math.PI / 2) || // -90 < ? < 0
               (rotate90 && angle < -Math.PI))
            {
               dx -= fm0.getAscent() * Math.sin(angle) / 2.0;
            }
         }
         else if((align & 2) == 2)
         {
            dx -= (fm0.getAscent() - fm0.getHeight() / 2.0) * Math.sin(angle);
            rx += w / 2;
         }

         if((align & 16) == 16) {
            if((angle > 0 && angle <= Math.PI / 2) || // 0 < ? < 90
               (angle < 0 && angle >= -Math.PI / 2)) // 0 < ? < -90
            {
               dy -= fm0.getAscent() * Math.abs(Math.sin(angle)) / 2.0;
            }
            else if((angle > -Math.PI && angle < -Math.PI / 2) ||
               (angle > Math.PI / 2 && angle <= Math.PI)) // -180 < ? < -90
            {
               dy = dy - (fm0.getHeight() / 2.0 - fm0.getDescent()) +
                    (fm0.getAscent() - fm0.getHeight() / 2.0) * Math.cos(angle);
            }
         }
         else if((align & 8) == 8) {
            // When the angle is positive along horizontal direction,
            // move the label the 'ascent' size along vertical up direction;
            // otherwise move it along vertical down direction.
            if((angle > 0 && angle <= Math.PI / 2) || // 0 < ? < 90
               (angle < 0 && angle >= -Math.PI / 2)) // -90 < ? < 0
            {
               dy -= fm0.getAscent() * Math.abs(Math.sin(angle));
            }
            else if((angle > Math.PI / 2 && angle <= Math.PI) || // 90 < ? < 180
               (angle > -Math.PI && angle < -Math.PI / 2)) // -180 < ? < -90
            {
               // Subtract the ascent length minus a baseline offset along
               // vertical up direction:
               // 3rd quadrant: | theta  |dy  |dx|
               //               | zero   |neg |var|
               //               | > 1/2pi|pos |neg|
               //               |< -1/2pi|pos |pos|
               dy -= fm0.getAscent() + fm0.getDescent() * Math.cos(angle);
            }
         }
         else if((align & 32) == 32) {
            // When the angle is positive along horizontal direction, move the label
            // from the centered position of 'descent' size along vertical down
            // direction; otherwise move it along vertical up direction.
            if((angle > 0 && angle <= Math.PI / 2) || // 0 < ? < 90
               (angle < 0 && angle >= -Math.PI / 2)) // -90 < ? < 0
            {
               dy += fm0.getDescent();
               // Move horizontally towards the centered x position by a
               // portion of ascent size.
               dx += fm0.getAscent() * Math.sin(angle) / 2.0;
            }
            else if((angle > Math.PI / 2 && angle <= Math.PI) || // 90 < ? < 180
               (angle > -Math.PI && angle < -Math.PI / 2)) // -180 < ? < -90
            {
               // Move the 'descent' plus a portion of 'ascent' size along
               // vertical down direction:
               // 2nd quadrant: | theta  |dy     |dx|
               //               | zero   |pos    |var|
               //               | > 1/2pi|neg    |neg|
               //               |< -1/2pi|neg    |pos|
               dy = dy + fm0.getDescent() +
                         (fm0.getAscent() - fm0.getDescent()) * Math.cos(angle);
            }
         }

         // This replaces the unrotated translation set above, so the adjusted dx and dy take
         // effect.
         at.setToTranslation(dx, dy);
         at.rotate(angle, rx, ry);
         orot.setToTranslation(dx, dy);
         orot.rotate(angle, rx, ry);
      }

      gg.transform(at);

      for(int i = 0; i < lines.length; i++) {
         String text = lines[i];
         // The collision box is inset 2 pixels at the top and 4 at the bottom, so neighbouring
         // labels may touch slightly without counting as overlapping.
         Area relbox = new SerializableArea(new Rectangle(0, i * fm0.getHeight() - fm0.getAscent() + 2,
                                      w, fm0.getHeight() - 6));
         relbox.transform(at);
         Rectangle box = new Rectangle(
            (int) x, (int) y,
            (int) (Math.abs(Math.cos(angle)) * w + Math.abs(Math.sin(angle)) * fm0.getHeight()),
            fm0.getHeight());

         // A line is skipped only when centering is requested, a container is given, and the box
         // hits a stored label. The method returns true if any line was drawn.
         if(!center || label == null || !label.labelIntersects(relbox)) {
            Common.drawString(gg, text, 0.0F, fm0.getHeight() * i);

            if(label != null) {
               // Tick labels store their rotated box. Labels over bars store the unrotated box at
               // (x, y) together with the text.
               if(!top) {
                  label.addLabel(relbox);
               }
               else {
                  label.addValueLabel(box, text);
               }
            }

            drawn = true;
         }
      }

      gg.dispose();
      return drawn;
   }

   /**
    * Create graphics 2d.
    */
   public static Graphics2D createGraphics2D(Graphics g) {
      // Works on a copy of g, so transforms and clips applied to it never reach the caller;
      // whoever receives it disposes it.
      return Common.getGraphics2D(g.create());
   }

   /**
    * Normalize given radian rotation angle to fall between pi and -pi
    * Note: This method assume the given rotation angle is in the
    * Cartesian coordinate system.
    */
   public static double normalizeRotation(double rotation) {
      double angle = rotation;

      // [0, 2*PI]
      if(Math.abs(angle) > 2 * Math.PI) {
         // Folds the angle into one turn, then into [-pi, pi]. For example, 7pi/2 becomes 3pi/2
         // and then -pi/2, while -7pi/2 becomes pi/2.
         angle = (angle < 0 ? -1 : 1) * Math.abs(angle) -
                  Math.floor(angle / (2 * Math.PI)) * 2 * Math.PI;
      }

      // [-pi, pi]
      if(Math.abs(angle) > Math.PI) {
         angle = (angle < 0 ? 1 : -1) * (2 * Math.PI - Math.abs(angle));
      }

      return angle;
   }

   /**
    * Convert base style to 2d style.
    */
   public static int get2DStyle(
      ChartLens lens, PlotDescriptor plotDesc, int style)
   {
      // When the first two dataset labels match, datasets are grouped by label, and the result is
      // how many label changes occur up to index style. For example, labels [A, A, B, B, C] with
      // style 3 give 1.
      if(lens.getDatasetCount() > 1 &&
         Tool.equals(lens.getDatasetLabel(0), lens.getDatasetLabel(1)))
      {
         int cat = 0;

         for(int i = 1; i <= style; i++) {
            if(!Tool.equals(lens.getDatasetLabel(i - 1), lens.getDatasetLabel(i))) {
               cat++;
            }
         }

         return cat;
      }

      return style - 1;
   }

   /**
    * Check if xaxis labels'format is merged format.
    */
   public static boolean isMergedXLabel(ChartDescriptor desc) {
      CoordDescriptor coord = desc.getCoordDescriptor();

      // Either MessageFormat class counts as a merged format.
      return coord.getXAxisFormat() instanceof MessageFormat ||
             coord.getXAxisFormat() instanceof fendato.util.MessageFormat;
   }
}
