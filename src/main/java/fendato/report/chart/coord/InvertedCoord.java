/*
 * Lays out and paints a chart coordinate system in which categories run down the vertical axis and
 * values run along the horizontal axis, with an optional secondary value axis across the top.
 * calculateClientBounds sizes the plot area from label extents and 3D depth, and stores the result
 * with setClientBounds. The translator field reads those client bounds on every call. It maps a
 * category index to a vertical offset and a value to a horizontal offset, both measured from the
 * client area's corner. paintAxes drives painting in two passes: the border pass paints value
 * axes, background, grid lines and target regions, and the other pass paints category labels,
 * ticks and target lines. Bounds must therefore be computed before painting or translation can
 * reflect the current size.
 */
package fendato.report.chart.coord;

import fendato.report.chart.ChartRenderer;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.InvertedCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.Format;
import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Coordinate system with the category axis running vertically and the
 * value axis running horizontally.
 */
public class InvertedCoord extends Coord1D {
   /**
    * Get the coord translator.
    * @return the coord translator.
    */
   @Override
   protected CoordTranslator getCoordTranslator() throws IllegalStateException {
      // The returned translator is the field below, which recomputes everything from the current
      // client bounds on each call and caches no geometry.
      return translator;
   }

   /**
    * Check if the renderer is supported.
    * @param renderer the specified renderer.
    */
   @Override
   protected boolean isRendererSupported(ChartRenderer renderer) {
      // Only InvertedCoordRenderer instances are accepted, so renderers built for other coordinate
      // layouts are rejected here.
      return renderer instanceof InvertedCoordRenderer;
   }

   /**
    * Compute the geometry of the client area in the chart.
    */
   @Override
   protected void calculateClientBounds() {
      // cb starts as an empty rectangle and receives its real origin and size only in the setup
      // steps further down; the margins off and mxlw gathered first feed into that setup.
      Rectangle cb = new Rectangle();
      Rectangle b = getBounds();
      CoordDescriptor cdesc = getCoordDescriptor();
      int mxw = getMaxXLabelWidth();
      int mxh = getMaxXLabelHeight();
      double xlrot = ChartUtil.normalizeRotation(getXLabelRotation());
      double ylrot = -ChartUtil.normalizeRotation(getCoordDescriptor().getYLabelRotation());
      double slrot = ChartUtil.normalizeRotation(getCoordDescriptor().getSecondaryYLabelRotation());

      // Unrotated value labels are centered on their tick, so only half their width can overhang
      // an end of the axis, while rotated labels count with their full width; a 40 px unrotated
      // label counts as 20 px.
      int myw = (ylrot != 0) ? getMaxYLabelWidth() : (getMaxYLabelWidth() / 2);
      int msyw = (slrot != 0) ? getMaxSecondaryYLabelWidth() :
         (getMaxSecondaryYLabelWidth() / 2);

      int myh = getMaxYLabelHeight();
      int mysh = getMaxSecondaryYLabelHeight();
      // mxlw becomes the left margin reserved for labels: the widest of the category labels and
      // both value-label overhangs, possibly raised by the checks below.
      int mxlw = Math.max(Math.max(mxw, myw), msyw);
      int off = 0;
      int loff = 0;

      // get xmax label position
      int xmax = getCoordTranslator().translateY(new Double(getYMax()), false).intValue();
      int xmwidth = (ylrot != 0) ? getMaxYLabelWidth() : (getMaxYLabelWidth() / 2);

      // Only a non-negative rotation lets the last value label lean right, so only then is its
      // overhang past the right edge recorded in off, which later reduces the width.
      if(ylrot >= 0) {
         int diff = xmax + xmwidth - (cb.x + cb.width);

         if(diff > 0) {
            off = diff;
         }
      }

      // get xmin label position
      double incr = getYIncrement();
      int xmin = getCoordTranslator().translateY(new Double(getYStart(incr)), false).intValue();

      // Mirror case for the first value label at the left end: a non-positive rotation can push it
      // left, and its overhang replaces mxlw only when larger.
      if(ylrot <= 0) {
         int diff = xmin - xmwidth - cb.x;

         if(diff < 0 && (cb.x - (xmin - xmwidth)) > mxlw) {
            mxlw = cb.x - (xmin - xmwidth);
         }
      }

      // get last label right position
      double xrot = -getXLabelRotation();

      // xrot is the negated raw rotation, not normalized; its sign selects whether the last or the
      // first category label is checked for running past the client area vertically.
      if(xrot < 0) {
         int maxx = getCoordTranslator().translateX(
            new Integer(getChartLens().getDatasetSize() - 1)).intValue();
         int diff = maxx + getMaxXLabelHeight() - (cb.y + cb.height);

         if(diff > 0 && diff > getMaxYLabelHeight()) {
         }
      }
      else if(xrot > 0) {
         int minx = getCoordTranslator().translateX(new Integer(0)).intValue();
         int diff = cb.y - (minx - getMaxXLabelHeight());

         if(diff > 0 && diff > getMaxSecondaryYLabelHeight()) {
            loff = diff;
         }
      }

      // special adjustment for y2 axis
      int ds = getCoordDescriptor().getFirstDatasetOfSecondaryAxis() ;

      // The secondary axis counts only when its first dataset index names an existing dataset; a
      // negative index disables it. Its labels use their own rotation, so their overhangs are
      // checked separately.
      if(ds >= 0 && ds < getChartLens().getDatasetCount()) {
         double s2max = getSecondaryYMax();
         int s2maxpos = getCoordTranslator().translateY(new Double(s2max), true).intValue();
         int adj = (slrot != 0) ? getMaxSecondaryYLabelWidth() :
            (getMaxSecondaryYLabelWidth() / 2);

         // get upper right corner
         if(slrot <= 0) {
            // A non-positive secondary rotation can push the top-right label past the right edge;
            // off keeps the larger of the two axis overhangs.
            int pos = s2maxpos + adj;

            if(pos > cb.x + cb.width) {
               off = Math.max(off, pos - (cb.x + cb.width));
            }
         }

         //get lower left corner
         incr = getSecondaryYIncrement();

         double s2min = getSecondaryYStart(incr);
         int s2minpos = getCoordTranslator().translateY(new Double(s2min), true).intValue();

         // A non-negative secondary rotation can push the first secondary label left of the plot,
         // which can only widen the left margin.
         if(slrot >= 0) {
            int pos = s2minpos - adj;

            if(pos < cb.x && cb.x - pos > mxlw) {
               mxlw = Math.max(mxlw, cb.x - pos);
            }
         }
      }

      // setup bounds
      cb.x = 6;
      // The top leaves room for secondary labels plus 1 px, or a fixed 3 px without them; the
      // height also loses the primary label height and 7 px of padding. Example: a 300 px tall
      // chart with 12 px labels and no secondary labels gives y 3 and height 281.
      cb.y = (getMaxSecondaryYLabelHeight() > 0) ? (getMaxSecondaryYLabelHeight() + 1) : 3;
      cb.width = b.width - 3 - 4 - off;
      cb.height = b.height - getMaxYLabelHeight() - 3 - 4 -
         ((getMaxSecondaryYLabelHeight() > 0) ? (getMaxSecondaryYLabelHeight() + 1) : 0);

      // make width and x offset depending on label rotation
      if(cdesc.isXAxisLabelBottom() || getYMin() >= 0) {
         // Category labels take the full left margin when forced to the left edge or when no value
         // is negative; otherwise they sit beside the value origin inside the plot and only 4 px
         // is reserved.
         cb.x  += mxlw;
         cb.width  -= mxlw;
      }
      else {
         cb.x  += 4;
         cb.width  -= 4;
      }

      // keep the right edge of the client area inside the bounds
      int diff = cb.x + cb.width + 3 + (getMaxSecondaryYLabelWidth() > 0 ? 3 : 0) - b.width;
      // The client area plus the 3 px right gap, or 6 px with secondary labels, must fit in the
      // bounds, and any excess is removed with one extra pixel. Example: x 86, width 313 and
      // bounds width 400 give diff 2, so width becomes 310.
      cb.width = (diff < 0) ? cb.width : cb.width - (diff + 1);

      // 3d effects
      if(isEffect3D()) {
         // Depth is 7.6% of the larger client side, truncated: width 310 and height 281 give 23
         // px. The top moves down and width and height shrink by it so the slanted back faces stay
         // inside the bounds; setDepth also feeds the translator's getDepth.
         int dep = (int) (0.076 * Math.max(cb.width, cb.height));

         cb.y += dep;
         cb.height -= dep;
         cb.width -= dep;
         setDepth(dep);
      }

      // From here on translateX and translateY compute against these bounds.
      setClientBounds(cb);
   }

   /**
    * Calculate the maximum width of x summary labels.
    */
   @Override
   protected int getMaxXLabelWidth() {
      // Category labels may take at most half the chart width; in a 400 px wide chart a 250 px
      // label is limited to 200 px, which also caps the left margin computed in
      // calculateClientBounds.
      return Math.min(super.getMaxXLabelWidth(), (int) (getBounds().width/2.0));
   }

   /**
    * Paint the coordinate system axes.
    *
    * @param g the graphical context.
    * @param paintBorders true to paint the value axes, grid lines and target
    * regions; false to paint the category axis and target lines.
    */
   @Override
   protected void paintAxes(Graphics g, boolean paintBorders) {
      // Each pass paints only its share; in the border pass the value axes, which also paint the
      // background, run before grid lines and target regions so those are drawn on top.
      if(paintBorders) {
         CoordDescriptor cdesc = getCoordDescriptor();

         paintYAxis(g, false);

         // The secondary value axis is painted only when the first secondary dataset index is a
         // valid dataset index.
         if(cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
            cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount())
         {
            paintYAxis(g, true);
         }

         paintXAxis(g, true);

         // The targets are copied into a final array so the comparator can read their values by
         // index.
         final ChartTarget[] targets = new ChartTarget[
            getPlotDescriptor().getTargetCount()];

         for(int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
            targets[i] = getPlotDescriptor().getTargetAt(i);
         }

         // Indices are sorted rather than the targets themselves, so each region can find the
         // target with the next lower value through idx[i - 1].
         Integer[] idx = new Integer[targets.length];

         for(int i = 0; i < idx.length; i++) {
            idx[i] = i;
         }

         // sort first to paint target regions correctly
         Arrays.sort(idx, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
               int idx1 = (Integer ) o1;
               int idx2 = (Integer ) o2;

               return Tool.compare(
                  targets[idx1].getValue(), targets[idx2].getValue());
            }
         });

         // paint target regions
         for(int i = 0; i < idx.length; i++) {
            ChartTarget target = getPlotDescriptor().getTargetAt(idx[i]);

            // only targets with a fill color get a region
            if(target.getFillColor() != null) {
               // draw target region
               Color ocolor = g.getColor();
               Rectangle cbounds = getClientBounds();
               float dt = Common.getLineAdjustment(g);
               // Regions span the whole client height; xy0 is one pixel below the bottom, so xy0
               // minus the height starts at cbounds.y + 1.
               double xy0 = cbounds.y + cbounds.height + 1;
               float v2 = translator.translateY(target.getValue(), false)
                  .floatValue() + dt + cbounds.x;
               float v1 = 0;
               float orig = getYOrigin() + cbounds.x;

               // The lowest target's region starts at the value origin, and each later one starts
               // at the previous target's value but never left of the origin. Example: origin at
               // 50 px and targets at 120 and 200 px give regions 50 to 120 and 120 to 200.
               if(i == 0) {
                  v1 = orig;
               }
               else {
                  ChartTarget prev = getPlotDescriptor().getTargetAt(idx[i - 1]);
                  float pv = translator.translateY(prev.getValue(), false)
                     .floatValue() + dt + cbounds.x;
                  v1 = Math.max(pv, orig);
               }

               // min and abs keep the rectangle's width positive when the target lies left of the
               // region start.
               Rectangle nb = new Rectangle((int) Math.min(v2, v1),
                  (int) (xy0 - cbounds.height), Math.abs(Math.round(v2 - v1)),
                  cbounds.height);
               Common.fill(g, nb, target.getFillColor());
               g.setColor(ocolor);
            }
         }
      }
      else {
         // Category labels and ticks are painted first in this pass, so target lines and their
         // labels are drawn over them.
         paintXAxis(g, false);
         // draw target lines and labels
         Rectangle cbounds = getClientBounds();
         float dt = Common.getLineAdjustment(g);
         double xy0 = cbounds.y + cbounds.height + 1;

         for(int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
            ChartTarget target = getPlotDescriptor().getTargetAt(i);
            // translateY returns an offset from the client area's left edge, so cbounds.x is
            // added; dt is the graphics line adjustment used for all lines here.
            float yv = translator.translateY(target.getValue(), false).floatValue() +
               dt + cbounds.x;
            // Each target line uses its own color and style; it rises one pixel further when
            // secondary labels exist.
            g.setColor(target.getColor());

            // draw center line
            Common.drawVLine(g, yv, (float) xy0,
               (float) (xy0 - cbounds.height -
               ((getMaxSecondaryYLabelWidth() > 0) ? 1.0F : 0.0F)), target.getStyle(), 0, 0);
            // The label is drawn on a copy of the graphics so the translation and quarter-turn
            // rotation do not change g; rotating by minus half pi makes the text read bottom to
            // top from 3 px above the bottom edge.
            Graphics tg = g.create();

            // shift the rotated label left by the font descent
            tg.translate((int) (yv - g.getFontMetrics().getDescent()), (int) (xy0 - 3));
            Common.rotate(tg, -Math.PI / 2);
            Common.drawString(tg, target.getLabel(), 0.0F, 0.0F);
            tg.dispose();
         }
      }
   }

   /**
    * Paint labels and lines of x-axis.
    * @param g the graphical context.
    * @param foreground true to paint the 3d axis edges and grid lines;
    * false to paint the axis lines, labels and ticks.
    */
   protected void paintXAxis(Graphics g, boolean foreground) {
      // With foreground false this draws axis lines, labels and ticks; with true it draws 3D edges
      // and horizontal category grid lines. Category positions come from translateX plus
      // cbounds.y.
      CoordDescriptor cdesc = getCoordDescriptor();
      Rectangle b = getBounds();
      Rectangle cbounds = getClientBounds();
      FontMetrics fm = Common.getFontMetrics(getFont());
      float yg = 0.0f;
      int j = 0;
      double rotation = -getXLabelRotation();
      Format labelformat = cdesc.getXAxisFormat();
      float dt = Common.getLineAdjustment(g);
      // lX holds the vertical position of the last tick drawn; ticks within 4 px of it are
      // skipped.
      double lX = Double.MIN_VALUE;
      Object[] labels = getLabelsMatrix();
      // The category axis sits at the value origin, shifted into chart coordinates by cbounds.x.
      double xorigin = getYOrigin() + cbounds.x;
      boolean isEffect3D = isEffect3D();
      Color ocolor = g.getColor();
      Color axisColor = getAxisColor();

      if(getPlotDescriptor().isPlotAreaBorder()) {
         axisColor = getChartDescriptor().getBorderColor();
      }

      g.setColor(axisColor);

      // draw axis
      if(!foreground) {
         Color fg = g.getColor();

         // With a plot border in 2D and the origin away from the left edge, the origin line uses
         // the foreground color while the border lines keep the axis color.
         if(!isEffect3D && getPlotDescriptor().isPlotAreaBorder() &&
            xorigin != cbounds.x)
         {
            g.setColor(getForeground());
         }

         Common.drawVLine(g, (float) xorigin, cbounds.y, cbounds.y + cbounds.height,
            cdesc.getAxisLineStyle(), 0, 0);
         g.setColor(fg);

         if(!isEffect3D && getPlotDescriptor().isPlotAreaBorder()) {
            // The right border lies past the client area by the same 3 or 6 px margin that
            // calculateClientBounds reserved.
            int rd = cbounds.x + cbounds.width + 3 +
               ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0);

            Common.drawVLine(g, rd, cbounds.y, cbounds.y + cbounds.height,
               cdesc.getAxisLineStyle(), 0, 0);

            // A left border line is drawn only when values go below zero or below the configured
            // axis position.
            if(getYMin() < 0 || (cdesc.getXAxisAt() != null && getYMin() < cdesc.getXAxisAt().doubleValue()))
                Common.drawVLine(g, cbounds.x, cbounds.y, cbounds.y + cbounds.height,
                   cdesc.getAxisLineStyle(), 0, 0);
         }

         // draw labels
         g.setFont(getFont());
      }

      // The 3D edges run up and right by the depth from the origin's bottom and top corners, and a
      // vertical back line joins their ends.
      if(isEffect3D && foreground) {
         float dx = (float) xorigin;
         float dy = cbounds.y + cbounds.height;

         float newx = (dx + getDepth());
         float newy = dy - getDepth();

         Common.drawLine(g, dx, dy, newx, newy, cdesc.getAxisLineStyle());

         float dy2 = cbounds.y;
         newy = dy2 - getDepth();

         // draw "|" of z axis
         Common.drawLine(g, dx, dy2, newx, newy, cdesc.getAxisLineStyle());

         // draw "___" of z axis
         Common.drawVLine(g, newx, newy, newy + cbounds.height, cdesc.getAxisLineStyle(), 0, 0);
      }

      g.setColor(ocolor);

      String c = "";

      // get position
      double slotPos = 0.0;

      // Labels start at the configured value when set, otherwise 6 px left of the client area when
      // labels go to the edge, or 6 px left of the origin.
      if(cdesc.getXAxisLabelAt() != null) {
         slotPos = translator.translateY(
            cdesc.getXAxisLabelAt(), false).doubleValue() + cbounds.x;
      }
      else if(cdesc.isXAxisLabelBottom()) {
         slotPos = cbounds.x - 3 - 3;
      }
      else {
         slotPos = xorigin - 3 - 3;
      }

      int dsize = 0;

      for(int i1 = 0; i1 < getChartLens().getDatasetSize(); i1++) {
         // The hide-overlap option is passed for every category except the last, which always gets
         // false.
         boolean overlap =  i1 == getChartLens().getDatasetSize() - 1 ?
            false : cdesc.isHideOverlappedXLabels();
         int rdc = i1;
         // dsize equals i1 here, so each category sits at translateX of its index; with a 200 px
         // client height, no gaps and four categories, indices 0 to 3 land 25, 75, 125 and 175 px
         // below cbounds.y.
         float yc = translateX(new Double(dsize)).floatValue();
         float coord = yc + cbounds.y;

         dsize++;

         // labels holds one array per category with one entry per label level; categories beyond
         // its length still get grid lines but no labels or ticks.
         if(rdc < labels.length) {
            Object[] lbls = (Object[]) labels[rdc];
            double tCoord = slotPos;

            // Levels are drawn from the last to the first, each further left than the previous
            // one.
            for(int i = lbls.length - 1; i >= 0; i--) {
               c = formatLabel(labelformat, lbls[i], rdc, i);

               if(c != null) {
                  String[] cs = null;

                  // 'show full label' specified?
                  if(!cdesc.isShowFullXLabels()) {
                     // Without full labels each label is a single line shrunk to the maximum
                     // category label width; with full labels it is wrapped against three quarters
                     // of the chart width.
                     cs = new String[1];
                     cs[0] = shrinkLabel(c, fm.stringWidth(c), getMaxXLabelWidth());
                  }
                  else {
                     cs = wrapLabel(c, fm, b.height, b.width * 3D / 4);
                  }

                  // get the longest label
                  String cs2 = cs[0];

                  // cs2 ends as the widest line, which sets the step to the next level.
                  for(int k = 1; k < cs.length; k++) {
                     if(fm.stringWidth(cs2) < fm.stringWidth(cs[k])) {
                        cs2 = cs[k];
                     }
                  }

                  double y = coord + dt;

                  // label alignment flags: 16 plus 4 or 1 depending on rotation
                  int orientation = 16;

                  // The alignment bit follows the rotation: no rotation or a positive cosine adds
                  // 4, while a negative or exactly zero cosine adds 1.
                  if(rotation != 0) {
                     if(Math.cos(rotation) != 0) {
                        int dir = (cbounds.x - b.x);

                        if(Math.cos(rotation) > 0) {
                           orientation |= 4;
                        }
                        else if(Math.cos(rotation) < 0) {
                           orientation |= 1;
                        }
                     }
                     else {
                        orientation |= 1;
                     }
                  }
                  else {
                     orientation |= 4;
                  }

                  if(!foreground && !cdesc.isHideXLabels()) {
                     ChartUtil.drawLabel(g, cs, tCoord, y, rotation,
                        orientation, overlap, getShapeContainer(), false);

                     // move to the next label level
                     if(rotation != 0) {
                        // Rotated levels are stacked by font height plus 5 px, unrotated ones by
                        // the widest line plus 2 px, so a 40 px line moves the next level 42 px
                        // left.
                        tCoord -= (double) (fm.getHeight() + 5);
                     }
                     else {
                        tCoord -= (double) (fm.stringWidth(cs2) + 2);
                     }
                  }
               }

               // draw tick
               if(!foreground && cdesc.isXAxisTick()) {
                  // The tick check sits inside the level loop, so the same position repeats per
                  // level; the distance test against lX draws it once and also thins crowded
                  // ticks. Ticks run 3 px left from the origin.
                  float yg2 = Math.round(coord + dt);

                  if(Math.abs(yg2 - lX) > 4) {
                     g.setColor(axisColor);
                     Common.drawHLine(g, yg2, (float) xorigin,
                        (float) xorigin - 3, cdesc.getAxisLineStyle(), 0, 0);
                     g.setColor(ocolor);
                     lX = yg2;
                  }
               }
            }
         }

         // draw vertical grid lines
         if(foreground) {
            int wstyle = getPlotDescriptor().getVerticalGridStyle();

            if(wstyle != 0) {
               Color ocolor_ = g.getColor();
               g.setColor(getPlotDescriptor().getVerticalGridColor());

               // if all chart styles are 0 or 2, adjust to middle of bar group
               boolean ok = true;
               // grid_off stays 0 unless every dataset uses chart style 0 or 2.
               float grid_off = 0.0f;
               int dcount = getChartLens().getDatasetCount();

               for(int i = 0; i < dcount; i++) {
                  int style = getChartDescriptor().getChartStyle(i);

                  if(style != 2 && style != 0) {
                     ok = false;
                     break;
                  }
               }

               if(ok) {
                  float[] dims = ChartUtil.calculateBarDimensions(dcount,
                     getChartLens().getDatasetSize(), getChartDescriptor(),
                     getClientBounds(), true);

                  // The shift applies only when the bar dimension at index 4 exceeds the one at
                  // index 2, and equals half of that dimension plus the group bar gap.
                  if(dims[4] > dims[2]) {
                     grid_off = (dims[4] + getChartDescriptor().getPlotDescriptor().getGroupBarGap()) / 2.0f;
                  }
               }

               // skip last one if off
               if(grid_off == 0 || rdc < getChartLens().getDatasetSize() - 1) {
                  Common.drawHLine(g, Math.round(coord + dt + grid_off), cbounds.x,
                     cbounds.x + cbounds.width, wstyle, 0, 0);
               }

               g.setColor(ocolor_);
            }
         }
      }
   }

   /**
    * Paint labels and lines of y-axis.
    * @param g the graphical context.
    */
   @Override
   protected void paintYAxis(Graphics g, boolean secondary) {
      // The primary axis runs along the bottom with ticks pointing down (dir 1); the secondary
      // runs along the top with ticks pointing up (dir -1), and each reads its own settings.
      CoordDescriptor cdesc = getCoordDescriptor();
      Rectangle b = getBounds();
      Rectangle cbounds = getClientBounds();
      FontMetrics fm = Common.getFontMetrics(getFont());
      float dt = Common.getLineAdjustment(g);
      Format labelformat = (secondary) ? cdesc.getSecondaryYAxisFormat() :
         cdesc.getYAxisFormat();

      double rotation = (secondary) ? -ChartUtil.normalizeRotation(cdesc.getSecondaryYLabelRotation()) :
         -ChartUtil.normalizeRotation(cdesc.getYLabelRotation());
      double incr = (secondary) ? getSecondaryYIncrement() : getYIncrement();
      double coord = (secondary) ? getSecondaryYStart(incr) : getYStart(incr);
      // coord2 is the axis line's vertical position: one pixel below the client area for the
      // primary axis, its top edge for the secondary.
      double coord2 = (secondary) ? cbounds.y : (cbounds.y + cbounds.height + 1);

      double coord1 = secondary ? getSecondaryYMax() : getYMax();
      boolean ylog = (secondary) ? cdesc.isSecondaryLogarithmicYScale() :
         cdesc.isLogarithmicYScale();
      boolean yaxis_tick = (secondary) ? cdesc.isSecondaryYAxisTick() :
         cdesc.isYAxisTick();
      int dir = (secondary) ? -1 : 1;
      Number inc = (secondary) ? cdesc.getSecondaryIncrement() : cdesc.getIncrement();
      Number minor_inc = (ylog) ? null : (secondary) ? cdesc.getSecondaryMinorIncrement() :
         cdesc.getMinorIncrement();
      double xorigin = getYOrigin() + cbounds.x;
      boolean hide_labels = (secondary) ? cdesc.isHideSecondaryYLabels() :
         cdesc.isHideYLabels();

      // xAxis on the bottom of page?
      if(cdesc.isXAxisLabelBottom()) {
         xorigin = cbounds.x;
      }

      double x1 = cbounds.x + cbounds.width + 3 +
         ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0);

      // A zero minor increment counts as none.
      if(minor_inc != null && minor_inc.doubleValue() == 0) {
         minor_inc = null;
      }

      // Log scales start from convertToLogMin and get no minor ticks; a linear axis with neither
      // increment configured gets minor ticks at half the major step, such as every 5 for a step
      // of 10.
      if(ylog) {
         coord = convertToLogMin(coord);
      }
      else if(inc == null && minor_inc == null) {
         minor_inc = new Double(incr / 2);
      }

      // draw labels
      g.setFont(getFont());
      boolean isEffect3D = isEffect3D();

      // The background image is painted only in the primary pass and only when the background is
      // limited to the plot; a MetaImage is unwrapped and loading is awaited so its width and
      // height are known.
      if(!secondary && getChartDescriptor().getBackgroundImage() != null &&
         getPlotDescriptor().isBackgroundPlotOnly())
      {
         Image backImg = getChartDescriptor().getBackgroundImage();

         if(backImg instanceof MetaImage) {
            backImg = ((MetaImage) backImg).getImage();
         }

         if(backImg != null) {
            Tool.waitForImage(backImg);

            Graphics2D g2d = ChartUtil.createGraphics2D(g);

            double bx = 0, by = 0, bw = 0, bh = 0;

            // In 3D the image is drawn twice: sheared onto the side face at the left of the client
            // area, then scaled onto the back face shifted right and up by the depth; the
            // transform is restored between them and g2d is disposed afterwards.
            if(isEffect3D()) {
               AffineTransform oxform = g2d.getTransform();
               AffineTransform drawAt = new AffineTransform();
               // side
               {
                  bx = cbounds.x - 3;
                  by = getDepth();
                  bw = getDepth();
                  bh = cbounds.height;

                  drawAt.setToTranslation(bx, by);
                  drawAt.shear(0, -1);
                  // Scaling by face size over image size stretches the image to fill the face, so
                  // a 100 px wide image on a 300 px face is scaled by 3.
                  drawAt.scale(bw / backImg.getWidth(null),
                               bh / backImg.getHeight(null));
                  g2d.transform(drawAt);
                  g2d.drawImage(backImg, 0, 0, null);
                  g2d.setTransform(oxform);
               }
               //bottom
               {
                  bx = bx + getDepth();
                  by = by - getDepth();
                  bw = cbounds.width + 3 +
                     ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0);
                  bh = cbounds.height;

                  drawAt.setToTranslation(bx, by);
                  drawAt.scale(bw / backImg.getWidth(null),
                               bh / backImg.getHeight(null));
                  g2d.transform(drawAt);
                  g2d.drawImage(backImg, 0, 0, null);
               }
            }
            else {
               AffineTransform drawAt = new AffineTransform();
               // In 2D one stretched copy covers the client area plus its right margin.
               bx = cbounds.x;
               by = cbounds.y;
               bw = cbounds.width + 3 +
                  ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0);
               bh = cbounds.height;

               drawAt.setToTranslation(bx, by);
               drawAt.scale(bw / backImg.getWidth(null),
                            bh / backImg.getHeight(null));
               g2d.transform(drawAt);
               g2d.drawImage(backImg, 0, 0, null);
            }

            g2d.dispose();
         }
      }
      else if(!secondary && getBackground() != null &&
              getPlotDescriptor().isBackgroundPlotOnly())
      {
         if(isEffect3D) {
            // The 3D background is a six-point outline: the front edge at the origin, slanted
            // corners offset by the depth, and the back face reaching the right margin.
            Polygon path = new Polygon();
            int dep = getDepth();
            int x = (int) xorigin;
            int y = cbounds.y;

            path.addPoint(x, y);
            path.addPoint(x + dep, y - dep);
            path.addPoint(x + cbounds.width + 3 +
               ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0) + dep, y - dep);
            path.addPoint(x + cbounds.width + 3 +
               ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0) + dep,
               y + cbounds.height - dep);
            path.addPoint(x + dep, y + cbounds.height - dep);
            path.addPoint(x, y + cbounds.height);

            Common.fill(g, path, getBackground());
         }
         else {
            Color ocolor = g.getColor();
            g.setColor(getBackground());
            g.fillRect(cbounds.x, cbounds.y, cbounds.width + 3 +
               ((getMaxSecondaryYLabelWidth() > 0) ? 3 : 0), cbounds.height);
            g.setColor(ocolor);
         }
      }

      // draw axis
      Color ocolor = g.getColor();
      Color axisColor = getAxisColor();

      if(getPlotDescriptor().isPlotAreaBorder()) {
         axisColor = getChartDescriptor().getBorderColor();
      }

      g.setColor(axisColor);

      // Flat axis lines are drawn only in 2D: the value axis at coord2 and, with a plot border,
      // the top border.
      if(!isEffect3D) {
         Common.drawHLine(g, Math.round((float) coord2), cbounds.x, (float) x1,
            cdesc.getAxisLineStyle(), 0, 0);
         if(getPlotDescriptor().isPlotAreaBorder()) {
            Common.drawHLine(g, Math.round(cbounds.y), cbounds.x, (float) x1,
               cdesc.getAxisLineStyle(), 0, 0);
         }
      }

      g.setColor(ocolor);

      // draw labels for tick points
      while(coord <= coord1 + 1e-15) {
         float start = translator.translateY(new Double(coord), secondary).
            floatValue() + cbounds.x;

         String label = (labelformat != null) ?
            XUtil.format(labelformat, new Double(coord)) : toTickString(coord, incr);

         // Value labels are limited to a fifth of the chart width.
         label = shrinkLabel(label, fm.stringWidth(label), b.width / 5.0);

         // draw tickmark
         if(yaxis_tick) {
            g.setColor(axisColor);
            Common.drawVLine(g, start, (float) coord2, (float) (coord2 + 3 * dir),
               cdesc.getAxisLineStyle(), 0, 0);
            g.setColor(ocolor);
         }

         // only draw grid lines if not 3d.  with y2 axis 3d they are strange
         int style = getPlotDescriptor().getGridStyle();

         // Grid lines appear only for the primary axis in 2D, and are skipped within 1 px of the
         // value origin, where the category axis line lies.
         if(style != 0 && !secondary && !isEffect3D) {
            ocolor = g.getColor();
            g.setColor(getPlotDescriptor().getGridColor());

            if(Math.abs(getYOrigin() + cbounds.x - start + dt) > 1)
               // only draw y line if visible
                Common.drawVLine(g, start + dt, (float) coord2 - 1,
                   (float) (coord2 - cbounds.height), style, 0, 0);

            g.setColor(ocolor);
         }

         double xCoord = start;
         double yCoord = coord2 + 3 * dir;
         // label alignment flags depend on the axis and the rotation
         int or_ = (secondary) ? 32 : 8;
         int orientation = or_;

         // Alignment bits: base 32 for secondary or 8 for primary; a negative rotation adds 1 on
         // secondary or 4 on primary, a positive one the reverse, and none adds 2.
         if(rotation < 0) {
            orientation |= (secondary) ? 1 : 4;
         }
         else if(rotation > 0) {
            orientation |= (secondary) ? 4 : 1;
         }
         else {
            orientation |= 2;
         }

         // not hide y labels
         if(!hide_labels) {
            // Overlap hiding for value labels uses the category-label setting
            // isHideOverlappedXLabels.
            ChartUtil.drawLabel(g, label, xCoord, yCoord, rotation,
              orientation, cdesc.isHideOverlappedXLabels(), getShapeContainer(), false);
         }

         // draw minor ticks
         // if logrithmic, can't add minor ticks and lines
         if(minor_inc != null && yaxis_tick) {
            double minor = minor_inc.doubleValue();

            g.setColor(axisColor);

            // Minor ticks fill the gap to the next major tick and stop before the axis maximum;
            // they are shifted by dt like the grid lines.
            for(double val = coord + minor;
                val < coord + incr && val < coord1; val += minor)
            {
               start = translator.translateY(new Double(val), secondary)
                  .floatValue() + cbounds.x + dt;
               Common.drawVLine(g, start, (float) coord2,
                  (float) (coord2 + 3 * dir), cdesc.getAxisLineStyle(), 0, 0);
            }

            g.setColor(ocolor);
         }

         // Log steps move by factors of incr and pass through 0; with incr 10 the sequence runs
         // -1000, -100, -10, 0, 10, 100, since values from -10 up to below 0 jump to 0 and 0 jumps
         // to 10.
         if(ylog) {
            if (coord < -10) {
               coord /= incr;
            }
            else if (coord < 0) {
               coord = 0;
            }
            else if (coord == 0) {
               coord = 10;
            }
            else if (coord > 0) {
               coord *= incr;
            }
         }
         else {
            coord += incr;
         }
      }
   }

   /**
    * Get the preferred size of this component. The preferred size is
    * calculated based on the preferred width defined in the coord
    * descriptor and the size of the data set.
    * @return the prefered size of this component.
    */
   @Override
   public Dimension getPreferredSize() {
      // The descriptor's width is the size of one element; height is width times dataset count
      // times dataset size, so 10 px, 3 datasets and 12 points give 360 px. The Dimension is
      // copied before editing, width -1 leaves width open, and null means no preferred size.
      Dimension size = getChartDescriptor().getCoordDescriptor()
         .getPreferredSize(); // get width/height of an element

      if(size != null) {
         size = new Dimension(size);
         size.height = size.width * getChartLens().getDatasetCount() *
            getChartLens().getDatasetSize();
         size.width = -1;
         return size;
      }

      return null;
   }

   /**
    * Convert x value to pixels.
    */
   protected final Number translateX(Number value) {
      // The offset is measured from the client area's top, so callers add cbounds.y.
      return new Float(getCoordTranslator().translateX(value).floatValue());
   }

   /**
    * Maps data into the inverted layout: translateX turns a category index into a vertical offset
    * and translateY turns a value into a horizontal offset, each recomputed from the current
    * client bounds and descriptor.
    */
   CoordTranslator translator = new CoordTranslator() {
      @Override
      public Number translateX(Number value) {
         CoordDescriptor cdesc = getChartDescriptor().getCoordDescriptor();
         Rectangle cbounds = getClientBounds();
         int dsize = getChartLens().getDatasetSize();
         // The height minus both gaps is split into dsize equal slots with points at slot centers.
         // Example: height 200, no gaps and 4 categories give xvo 25 and step 50, so index 1 maps
         // to 75.
         double w = cbounds.height - cdesc.getXAxisLeftGap() - cdesc.getXAxisRightGap();
         double xvo = cdesc.getXAxisLeftGap()
            + (w - w / dsize * (dsize - 1)) / 2;
         return new Float(xvo + value.floatValue() * w / dsize);
      }

      @Override
      public Number translateY(Number value, boolean secondary) {
         Rectangle cbounds = getClientBounds();
         CoordDescriptor cdesc = getChartDescriptor().getCoordDescriptor();
         FontMetrics fm = Common.getFontMetrics(getFont());

         double incr = (secondary) ? getSecondaryYIncrement() : getYIncrement();
         double start = (secondary) ? getSecondaryYStart(incr) : getYStart();
         double max = (secondary) ? getSecondaryYMax() : getYMax();
         boolean ylog = (secondary) ? cdesc.isSecondaryLogarithmicYScale() :
            cdesc.isLogarithmicYScale();
         double log_start = (secondary) ? getSecondaryYLogMinimum() :
            getYLogMinimum();
         double log_end = (secondary) ? getSecondaryYLogMaximum() :
            getYLogMaximum();

         // A null value is treated as 0, and the self-comparison below also turns NaN into 0.
         double y = (value == null) ? 0 : value.doubleValue();
         double yvo = 1;
         int offh = (secondary) ? getMaxSecondaryYLabelWidth() : getMaxYLabelWidth();
         // The value range spans the width minus half the label width, halved as an integer: width
         // 300 with 40 px labels gives 280, so 50 in a 0 to 100 range maps to 140.
         float h = cbounds.width - offh / 2;

         int xo = 0;

         // treat NaN as 0
         if(y != y) {
            y = 0;
         }

         if(ylog) {
            start = convertToLogMin(start);
         }

         // A log scale places the value by its log between the log minimum and maximum; a linear
         // one by its fraction between start and max.
         double pos = (ylog) ?
            (log(y) - log_start) / (log_end - log_start) : (y - start) / (max - start);

         return new Float(xo + yvo * pos * h);
      }

      @Override
      public int getDepth() {
         // Depth comes from the coord, as set by calculateClientBounds.
         return InvertedCoord.this.getDepth();
      }

      /**
       * Convert data point (x,y) to pixel.
       * This method takes logarithmic axes into account.
       */
      @Override
      public Point2d translatePoint(double x, double y, boolean secondary) {
         // The point's x holds translateX's vertical offset and its y holds translateY's
         // horizontal offset, following the translator's axes rather than screen axes.
         return new Point2d(translateX(new Float(x)).floatValue(),
            translateY(new Float(y), secondary).floatValue());
      }

      /**
       * Translate a point in the Coord to its cooresponding point in the
       * parent chart, in pixels.
       * @param point a pair of (x, y, z) values, in float.
       *
       * @return the point in pixels.
       */
      @Override
      public Point2d translatePoint(Point3d point) {
         // This translator has no z axis, so the 3D form always throws.
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }

      @Override
      public double getXStart() {
         // Start values are computed with the coord's own increments; translateY also uses
         // getYStart for the primary axis.
         return InvertedCoord.this.getXStart(InvertedCoord.this.getXIncrement());
      }

      @Override
      public double getYStart() {
         return InvertedCoord.this.getYStart(InvertedCoord.this.getYIncrement());
      }

      @Override
      public double getZStart() {
         // Always throws because the translator has no z axis.
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }
   };
}
