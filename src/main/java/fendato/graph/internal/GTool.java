package fendato.graph.internal;

import fendato.graph.EGraph;
import fendato.graph.VContainer;
import fendato.graph.VGraph;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.CategoricalFrame;
import fendato.graph.aesthetic.CompositeLegendFrame;
import fendato.graph.aesthetic.LegendFrame;
import fendato.graph.coord.Coordinate;
import fendato.graph.coord.FacetCoord;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.element.GraphElement;
import fendato.graph.scale.CategoricalScale;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.Scale;
import fendato.graph.scale.TimeScale;
import fendato.graph.visual.ElementVO;
import fendato.graph.visual.GraphVO;
import fendato.graph.visual.VisualObject;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Common graph related utility methods.
 *
 */
public class GTool {
   /**
    * Transform to flip the y in y/x plot.
    */
   public static final AffineTransform FLIPY =
      new AffineTransform(1, 0, 0, -1, 0, 0);

   /**
    * Transform to flip the x in y/x plot.
    */
   public static final AffineTransform FLIPX =
      new AffineTransform(-1, 0, 0, 1, 0, 0);

   /**
    * Default font used by graph.
    */
   public static Font DEFAULT_FONT = new Font("Arial", Font.PLAIN, 10);

   /**
    * z index of the target fill edge.
    */
   public static int TARGET_FILL_Z_INDEX  = 1;

   /**
    * z index of the coordinate border edge.
    */
   public static int COORD_BORDER_Z_INDEX  = 2;

   /**
    * z index of the gridline edge.
    */
   public static int GRIDLINE_Z_INDEX = 3;

   /**
    * z index of the axis edge.
    */
   public static int AXIS_Z_INDEX = 4;

   /**
    * z index of the axis border edge.
    */
   public static int AXIS_BORDER_Z_INDEX = 5;

   /**
    * z index of the visual object edge.
    */
   public static int VO_Z_INDEX = 6;

   /**
    * z index of the facet grid lines.
    */
   public static int FACET_GRIDLINE_Z_INDEX = 7;

   /**
    * z index of the text/label edge.
    */
   public static int TEXT_Z_INDEX = 8;

   /**
    * z index of the trend line edge.
    */
   public static int TREND_LINE_Z_INDEX = 9;

   /**
    * z index of the target line edge.
    */
   public static int TARGET_LINE_Z_INDEX = 10;

   /**
    * z index of the target label edge.
    */
   public static int TARGET_LABEL_ZINDEX = 11;

   /**
    * Default max value.
    */
   public static double DEFAULT_MAX = 0.9912345;

   /**
    * Minimum tick interval gap threshold.
    */
   public static int TICK_MIN_GAP = 4;

   /**
    * Graph max area.
    */
   public static double GRAPH_MAX_AREA = 1.6E07;

   /**
    * Subgraph max count.
    */
   public static int SUBGRAPH_MAX_COUNT = 1000;

   /**
    * Axis label count limit.
    */
   public static int AXIS_LABEL_MAX_COUNT = 2000;

   /**
    * Legend max count.
    */
   public static int LEGEND_MAX_COUNT = 500;

   /**
    * Get the string representation of a data object.
    */
   public static String getDataString(DataSet data, String col, int row) {
      // Passes no explicit format, so the dataset default or the number pattern below applies.
      return getDataString(data, col, row, null);
   }

   public static String getDataString(DataSet data, String col, int row,
                                      Format format)
   {
      // Format precedence: the caller's format, then the dataset's per-cell default, then a fixed
      // pattern for numbers; anything else goes to Tool.getDataString.
      Object val = data.getData(col, row);

      // Null values skip every format lookup.
      if(val == null) {
         return Tool.getDataString(val);
      }

      if(format == null && data instanceof AttributeDataSet) {
         format = ((AttributeDataSet) data).getDefaultFormat(col, row);
      }

      if(format == null && val instanceof Number) {
         // Up to four fraction digits with no trailing zeros, e.g. 3.14159 gives "3.1416" and 2.0
         // gives "2".
         format = new DecimalFormat("0.####");
      }

      return format != null ? XUtil.format(format, val) : Tool.getDataString(val);
   }

   /**
    * Convert an object to string.
    */
   public static String toString(Object obj) {
      // Double arrays are joined with commas and no spaces; every other object goes to
      // Tool.toString.
      if(obj instanceof double[]) {
         StringBuffer str = new StringBuffer();
         double[] da = (double[]) obj;

         for(int i = 0; i < da.length; i++) {
            if(i > 0) {
               str.append(',');
            }

            str.append(Tool.toString(new Double(da[i])));
         }

         return str.toString();
      }

      return Tool.toString(obj);
   }

   /**
    * Convert a number to string.
    */
   public static String toString(double num) {
      return toString(new Double(num));
   }

   /**
    * Calculate a nice min, max and step size for a data range.
    * Returns array of three double's.
    *  [0] = niceMin
    *  [1] = niceMax
    *  [2] = stepSize
    *
    * @param minValue is the minimum value of the data range.
    * @param maxValue is the maximum value of the data range.
    * @param lockedMin is a data min value locked by the user.
    *        or Double.NaN if the data min value is not locked.
    * @param lockedMax is a data max value locked by the user.
    *        or Double.NaN if the data max value is not locked.
    * @param numticks is the desired number of tick intervals
    *        between niceMin and niceMax.
    *        There are knobs at the top of this method
    *        for controlling the deviation from the desired number of ticks.
    */
   public static double[] getNiceNumbers(double minValue, double maxValue,
                                         double lockedMin, double lockedMax,
                                         int numticks) {
      // used to rank the different nice numbers - knobs for the algorithm
      double presetNiceStepSizes[] = {1, 5, 2, 25, 3};

      // number of numbers in the above presetNiceStepSizes array
      int numpresets = presetNiceStepSizes.length;

      // Each preset is tried at successive powers of ten and every min candidate is scored; the
      // highest score wins.
      double range = (maxValue - minValue);
      double bestNiceStepSize = 0;
      double bestNiceMin = 0;
      double bestNiceMax = 0;
      double bestScore = 0;
      // With more than two ticks the direction test uses one fewer interval than requested.
      int divennessRatio = (numticks > 2 ? numticks -1 : numticks);

      for(int n = 0; n < numpresets; n++) {
         double nicerNumber = presetNiceStepSizes[n];
         double minStepSize = nicerNumber;
         // count up or count down
         int direction = (minStepSize > range / divennessRatio) ? -1 : 1;

         // walk the powers of ten until the step size passes range / numticks
         for(int step = 0; ; step += direction) {
            double stepSize = nicerNumber * Math.pow(10.0, step);
            // Without a locked min, a positive minValue also tries zero as the axis start.
            double[] candidates =
               Double.isNaN(lockedMin)
                  ? (minValue > 0 ? new double[] {0, minValue}
                  : new double[] {minValue})
                  : new double[] {lockedMin};

            for(int minidx = 0; minidx < candidates.length; minidx++) {
               double lowValue = candidates[minidx];
               double highValue = Double.isNaN(lockedMax) ? maxValue : lockedMax;

               // A candidate that leaves no positive range is never scored.
               if(lowValue >= highValue) {
                  continue;
               }

               double range2 = highValue - lowValue;
               // Number of whole steps that fit, e.g. range 37 with step 5 gives 7.
               int length = (int) (range2 / stepSize);
               // d0 favours earlier presets, from 1 for the first down to 0.2 for the last; s0
               // adds 0.2 when the axis starts at zero.
               double d0 = 1 - (double) n / numpresets;
               double s0 = (lowValue == 0 ? 1.0 : 0.0) / numpresets;
               // d1 is 1 when the step count equals numticks and falls off linearly; it is 0
               // outside 1..2*numticks-1.
               double d1 = 0 < length && length < 2 * numticks
                  ? 1 - Math.abs(length - numticks + 0.0) / numticks : 0;
               // s1 is 1 when the candidate keeps the data range and shrinks as starting at zero
               // widens it, e.g. data 50..100 from 0 gives 0.5.
               double s1 = range / range2;
               // The constant divisor does not change which candidate ranks highest.
               double score = (d0 + s0 + d1 + s1) /
                  (1 + 1 + 1);

               // Strictly greater, so an equal later score never replaces an earlier one.
               if(score > bestScore) {
                  bestScore = score;
                  bestNiceStepSize = stepSize;
                  bestNiceMax = highValue;
                  bestNiceMin = lowValue;
               }
            }

            // Stop once the step has crossed range / numticks in the walking direction.
            if(direction < 0) {
               if(stepSize <= range / numticks) {
                  break;
               }
            }
            else if(direction > 0) {
               if(stepSize >= range / numticks) {
                  break;
               }
            }
         }
      }

      // align the nice min to a multiple of the step size
      if(Double.isNaN(lockedMin) && bestNiceMin % bestNiceStepSize != 0) {
         // Floors the min onto the step grid at or below minValue, e.g. min 3 with step 2 gives 2,
         // and min -3 with step 2 gives -4. A locked min is returned as given.
         double sbase = (int) ((bestNiceMin - bestNiceStepSize) / bestNiceStepSize);
         sbase *= bestNiceStepSize;
         bestNiceMin = sbase + bestNiceStepSize < minValue ?
            (sbase + bestNiceStepSize) : sbase;
         // Rounding the quotient removes floating error left by the multiply, so the min is an
         // exact multiple of the step.
         bestNiceMin = bestNiceStepSize *
            Math.round(bestNiceMin / bestNiceStepSize);
      }

      // Raises the max to the next step multiple, e.g. max 7 with step 2 gives 8. A locked max is
      // returned as given.
      if(Double.isNaN(lockedMax) && bestNiceMax % bestNiceStepSize != 0) {
         double sbase = (int) Math.ceil((bestNiceMax + bestNiceStepSize) /
                                        bestNiceStepSize);
         sbase *= bestNiceStepSize;
         bestNiceMax = sbase - bestNiceStepSize > minValue ?
            (sbase - bestNiceStepSize) : sbase;
         bestNiceMax = bestNiceStepSize *
            Math.round(bestNiceMax / bestNiceStepSize);
      }

      return new double[] {bestNiceMin, bestNiceMax, bestNiceStepSize};
   }

   /**
    * Draw a flipped string.
    */
   public static void drawString(Graphics2D g, String str, double x, double y)
   {
      // Works on a copy so the caller's transform is unchanged after the flip.
      Graphics2D g2 = (Graphics2D) g.create();

      // Undoes the y-up flip of the plot so text is upright; y is negated to land at the same
      // place, and both coordinates are truncated to int.
      g2.transform(FLIPY);
      g2.drawString(str, (int) x, (int) -y);
      g2.dispose();
   }

   /**
    * Get the position corresponding to the value in a scale within a size
    * in the dimension.
    */
   public static double getPosition(Scale scale, double val, double size) {
      // Maps val linearly from min..max onto 0..size, e.g. min 0, max 10, size 200, val 5 gives
      // 100. A null or zero-width scale yields 0.
      if(scale == null) {
         return 0;
      }

      double max = scale.getMax();
      double min = scale.getMin();

      if(min == max) {
         return 0;
      }

      return (size * (val - min)) / (max - min);
   }

   /**
    * Get the length in a dimension.
    * @param scale of the dimension.
    * @param unitLen the range of one unit.
    * @param size the actual size in pixels.
    */
   public static double getIntervalSize(Scale scale, double unitLen, double size) {
      if(scale == null) {
         return 0;
      }

      double min = scale.getMin();
      double max = scale.getMax();

      double range = max - min;

      // min 0 and max DEFAULT_MAX is a default range, not an actual data range
      if(min == 0 && max == DEFAULT_MAX && unitLen == 0) {
         return size;
      }

      // Zero range: a zero unit length takes the whole size, any other unit length gets nothing.
      if(range == 0) {
         return unitLen == 0 ? size : 0;
      }

      // E.g. size 200, range 4 and unitLen 1 give 50 pixels per unit.
      return (size * unitLen) / range;
   }

   /**
    * Brighten the color.
    */
   public static Color brighten(Color obj) {
      // 1.1111111111111112 = 1/.9
      return new Color(Math.min((int)(obj.getRed() * 1.1111111111111112), 255),
                       Math.min((int)(obj.getGreen() * 1.1111111111111112), 255),
                       Math.min((int)(obj.getBlue() * 1.1111111111111112), 255),
                       obj.getAlpha());
   }

   /**
    * Darken the color.
    */
   public static Color darken(Color obj) {
      // Each channel is scaled by 0.8 and truncated, e.g. 200 becomes 160; alpha is kept.
      return new Color(Math.max((int)(obj.getRed() * 0.8), 0),
                       Math.max((int)(obj.getGreen() * 0.8), 0),
                       Math.max((int)(obj.getBlue() * 0.8), 0),
                       obj.getAlpha());
   }

   /**
    * Get the tick locations of a scale.
    * @return double[] the ticks will be between 0 and Math.PI * 2, and
    * evenly distributed in between.
    */
   public static double[] getTickLocations(Scale axis) {
      // Results are written back into the array returned by getTicks. E.g. min 0, max 4: tick 1
      // becomes PI/2.
      double ticks[] = axis.getTicks();

      for(int i = 0; i < ticks.length; i++) {
         // scale ticks to range between 0 and (Pi*2)
         ticks[i] = (ticks[i] - axis.getMin()) * Math.PI * 2 /
            (axis.getMax() - axis.getMin());
      }

      return ticks;
   }

   /**
    * Check if a visualizable is editable.
    */
   public static boolean isEditable(Visualizable v) {
      // Only an explicit "false" editable hint blocks editing; every other visualizable is
      // editable.
      if(v instanceof ElementVO) {
         return !"false".equals(((ElementVO) v).getHint("editable"));
      }

      return true;
   }

   /**
    * Transform a rectangle with the transform.
    */
   public static Rectangle2D transform(Rectangle2D rect, AffineTransform m) {
      // Only the (x, y) corner is transformed and the size is kept, so rotation or scaling in m
      // does not change width or height. Subtracting h makes the flipped corner the top edge:
      // FLIPY maps (0, 10, 5, 4) to (0, -14, 5, 4), the mirror of y 10..14.
      double w = rect.getWidth();
      double h = rect.getHeight();

      Point2D pt = m.transform(
         new Point2D.Double(rect.getX(), rect.getY()), new Point2D.Double());

      return new Rectangle2D.Double(pt.getX(), pt.getY() - h, w, h);
   }

   /**
    * Print the data set to System.err.
    */
   public static void printDataSet(DataSet data) {
      // Debug output: a tab-separated header line, then one line per row.
      if(data == null) {
         System.err.println("null");
         return;
      }

      int col = data.getColCount();

      for(int i = 0; i < col; i++) {
         if(i > 0) {
            System.err.print('\t');
         }

         System.err.print(data.getHeader(i));
      }

      System.err.println();

      for(int i = 0; i < data.getRowCount(); i++) {
         for(int j = 0; j < col; j++) {
            if(j > 0) {
               System.err.print('\t');
            }

            System.err.print(data.getData(j, i));
         }

         System.err.println();
      }
   }

   /**
    * Scale a shape by the specified scale.
    */
   public static Shape scale(Shape shape, double sx, double sy) {
      AffineTransform transform = new AffineTransform();
      transform.scale(sx, sy);

      return transform.createTransformedShape(shape);
   }

   /**
    * Move a shape by the specified offset.
    */
   public static Shape move(Shape shape, double x, double y) {
      AffineTransform transform = new AffineTransform();
      transform.translate(x, y);

      return transform.createTransformedShape(shape);
   }

   /**
    * Get all visual objects.
    */
   public static List getVOs(VGraph vgraph) {
      // GraphVO children are flattened recursively, depth first in visual index order, so the list
      // holds no GraphVO.
      ArrayList list = new ArrayList();

      for(int i = 0; i < vgraph.getVisualCount(); i++) {
         Visualizable visual = vgraph.getVisual(i);

         if(visual instanceof VisualObject) {
            if(visual instanceof GraphVO) {
               list.addAll(getVOs(((GraphVO) visual).getVGraph()));
            }
            else {
               list.add(visual);
            }
         }
      }

      return list;
   }

   /**
    * Check if the transform is horizontal.
    */
   public static boolean isHorizontal(AffineTransform tx) {
      // Horizontal means a horizontal vector keeps its y after the transform; the comparison is
      // exact, so even a slight rotation counts as not horizontal.
      Point2D.Double pt1 = new Point2D.Double(0, 0);
      Point2D.Double pt2 = new Point2D.Double(1000, 0);

      Point2D p1 = tx.transform(pt1, null);
      Point2D p2 = tx.transform(pt2, null);

      return p2.getY() == p1.getY();
   }

   /**
    * Concatenate an array.
    */
   public static Object[] concatArray(Object[] arr1, Object[] arr2) {
      // The result's component type comes from arr1, so arr2 elements must be storable in it or
      // ArrayStoreException is thrown.
      Object[] arr = (Object[])
         Array.newInstance(arr1.getClass().getComponentType(),
                            arr1.length + arr2.length);

      System.arraycopy(arr1, 0, arr, 0, arr1.length);
      System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);

      return arr;
   }

   /**
    * Convenience method for finding the min SizeFactor for a container.
    */
   public static double getMinSizeFactor(VContainer container) {
      // Returns Double.MAX_VALUE when the container holds no ElementVO.
      double min = Double.MAX_VALUE;

      for(int i = 0; i < container.getVisualCount(); i++) {
         if(container.getVisual(i) instanceof ElementVO) {
            min = Math.min(min, ((ElementVO) container.getVisual(i)).getSizeFactor());
         }
      }

      return min;
   }

   /**
    * Convenience method for scaling all ElementVO's within a container
    * to a new sizeFactor.
    */
   public static void scaleToSizeFactor(VContainer container, double newSizeFactor) {
      // Visuals that are not ElementVO are left untouched.
      for(int i = 0; i < container.getVisualCount(); i++) {
         if(container.getVisual(i) instanceof ElementVO) {
            ((ElementVO) container.getVisual(i)).scaleToSizeFactor(newSizeFactor);
         }
      }
   }

   /**
    * Get the y-flipped transform of a visualizable object.
    */
   public static AffineTransform getFlipYTransform(Visualizable visual) {
      // Mirrors y about the horizontal center line of the bounds: y maps to 2*y0 + h - y, e.g. y0
      // 10 and h 4 swap 10 and 14.
      AffineTransform tx = new AffineTransform();
      Rectangle2D rect = visual.getBounds();
      tx.translate(0, rect.getY() * 2 + rect.getHeight());
      tx.concatenate(FLIPY);

      return tx;
   }

   /**
    * Get unit count of the dimension in a coordinate.
    */
   public static int getUnitCount(Coordinate coord, int dim) {
      // For facets, dims 1 and 4 count Y units and any other dim counts X units.
      if(coord instanceof FacetCoord) {
         return dim == 1 || dim == 4 ? ((FacetCoord) coord).getYUnitCount() :
            ((FacetCoord) coord).getXUnitCount();
      }
      else if(coord instanceof RectCoord) {
         Scale scale = ((RectCoord) coord).getScaleAt(dim);
         return getUnitCount(scale);
      }

      return 1;
   }

   /**
    * Get unit count of a scale.
    */
   public static int getUnitCount(Scale scale) {
      // Linear scales have one unit. Any scale that is not null, linear or time is cast to
      // CategoricalScale; other types throw ClassCastException.
      if(scale == null || scale instanceof LinearScale) {
         return 1;
      }

      if(scale instanceof TimeScale) {
         return ((TimeScale) scale).getIntervalCount();
      }

      CategoricalScale cat = (CategoricalScale) scale;

      // The difference is truncated toward zero.
      return (int) (cat.getMax() - cat.getMin());
   }

   /**
    * Get the rotation of the transform.
    */
   public static double getRotation(AffineTransform tx) {
      // atan returns a value within -PI/2..PI/2, so opposite directions give the same angle, e.g.
      // a half turn reads as 0; a vertical image of the x axis gives +/-PI/2.
      Point2D.Double pt1 = new Point2D.Double(0, 0);
      Point2D.Double pt2 = new Point2D.Double(100, 0);

      Point2D p1 = tx.transform(pt1, null);
      Point2D p2 = tx.transform(pt2, null);

      if(p1.getX() == p2.getX()) {
         return p2.getY() > p1.getY() ? Math.PI / 2 : -Math.PI / 2;
      }
      else {
         return Math.atan((p2.getY() - p1.getY()) / (p2.getX() - p1.getX()));
      }
   }

   /**
    * Get the dimension of a legend frame.
    */
   private static String getDimension(LegendFrame frame) {
      // Null when no categorical frame is found.
      CategoricalFrame cat = getCategoricalFrame(frame);
      return cat == null ? null : cat.getDim();
   }

   /**
    * Get the categorical frame from a frame.
    */
   private static CategoricalFrame getCategoricalFrame(LegendFrame frame) {
      // A composite yields its first categorical member, or null if it has none.
      if(frame instanceof CategoricalFrame) {
         return (CategoricalFrame) frame;
      }
      else if(frame instanceof CompositeLegendFrame) {
         CompositeLegendFrame comp = (CompositeLegendFrame) frame;

         for(int i = 0; i < comp.getFrameCount(); i++) {
            LegendFrame lframe = comp.getFrame(i);

            if(lframe instanceof CategoricalFrame) {
               return (CategoricalFrame) lframe;
            }
         }
      }

      return null;
   }

   /**
    * Init groupMap.
    */
   public static void initGroupMap(EGraph egraph, DataSet data,
                                   Map groupMap, Map serialMap)
   {
      // Collects each distinct dimension column used by any element's aesthetic frames, in order
      // of first use.
      Vector aestheticDims = new Vector();

      for(int i = 0; i < egraph.getElementCount(); i++) {
         GraphElement elem = egraph.getElement(i);

         String colorDim = getDimension(elem.getColorFrame());
         String sizeDim = getDimension(elem.getSizeFrame());
         String shapeDim = getDimension(elem.getShapeFrame());
         String textDim = getDimension(elem.getTextFrame());
         String lineDim = getDimension(elem.getLineFrame());
         String textureDim = getDimension(elem.getTextureFrame());

         addAetheticDim(data, colorDim, aestheticDims);
         addAetheticDim(data, sizeDim, aestheticDims);
         addAetheticDim(data, shapeDim, aestheticDims);
         addAetheticDim(data, textDim, aestheticDims);
         addAetheticDim(data, lineDim, aestheticDims);
         addAetheticDim(data, textureDim, aestheticDims);
      }

      for(int j = 0; j < data.getRowCount(); j++) {
         // The group key joins the row's values in those columns with commas; rows with equal keys
         // share a group. With no aesthetic dimensions every row gets the same key.
         StringBuffer group = new StringBuffer();

         for(int k = 0; k < aestheticDims.size(); k++) {
            if(group.length() > 0) {
               group.append(',');
            }

            group.append(toString(
               data.getData((String) aestheticDims.get(k), j)));
         }

         String groupItem = group.toString();

         // groupMap maps each key to a Vector of row indexes in ascending order, and serialMap
         // maps each row index to its key. Neither map is cleared first, so existing entries are
         // extended or overwritten.
         if(groupMap.get(groupItem) == null) {
            Vector groupList = new Vector();
            groupList.add(new Integer(j));
            groupMap.put(groupItem, groupList);
         }
         else {
            ((Vector)groupMap.get(groupItem)).add(new Integer(j));
         }

         serialMap.put(new Integer(j), groupItem);
      }
   }

   /**
    * Add aesthetic dimensions.
    */
   private static void addAetheticDim(DataSet data, String dimension,
                                      Vector aestheticDims)
   {
      // Null or non-dimension columns are ignored, and a column already listed is not added again.
      if(dimension == null) {
         return;
      }

      if(data.isDimension(dimension) && !aestheticDims.contains(dimension)) {
         aestheticDims.add(dimension);
      }
   }

   /**
    * Get the ratio of radian/percentage between angle and radius.
    */
   public static double getScaleFactor(AffineTransform tx, double angle) {
      // Measures how a 100-unit segment at the given angle in degrees is stretched, returning
      // original length over transformed length; e.g. a uniform scale of 2 gives 0.5.
      double radian = angle * Math.PI / 180;
      Point2D.Double p1 = new Point2D.Double(0, 0);
      Point2D.Double p2 = new Point2D.Double(100 * Math.cos(radian),
         100 * Math.sin(radian));
      Point2D tp1 = tx.transform(p1, null);
      Point2D tp2 = tx.transform(p2, null);

      return 100 / tp1.distance(tp2);
   }

   /**
    * Create a new color with the alpha value set to the specified measure.
    */
   public static Color getColor(Color c, double a) {
      // The original alpha is dropped; a must be within 0..1 or the float Color constructor throws
      // IllegalArgumentException.
      float[] arr = c.getColorComponents(null);

      return new Color(arr[0], arr[1], arr[2], (float) a);
   }

   public static boolean isInteger(double d) {
      // The tolerance is 1e-10. The int cast saturates, so values outside int range never count as
      // integers.
      if(Math.abs(d - (int) d) < 1e-10) {
         return true;
      }

      return false;
   }
}
