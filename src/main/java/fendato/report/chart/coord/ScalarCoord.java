/*
 * Paints a chart coordinate system with one scalar value axis: a primary and an optional secondary
 * range axis, a category axis with its labels, ticks and grid lines, target lines and fills, the
 * plot background, and the depth planes when the 3D effect is on. calculateClientBounds sizes the
 * plot area from the measured label sizes and sets the depth and visibleDatapoints. The private
 * translator reads visibleDatapoints and the client bounds to turn a category index or a value
 * into a pixel offset inside that area. paintAxes runs in two passes, selected by its flag. The
 * back pass (true) draws the range axes, background, back planes, grid and target fills, and the
 * front pass (false) draws the category axis line, category labels and target lines over the
 * plotted data.
 */
package fendato.report.chart.coord;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.ScalarCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Holds two pieces of mutable state, visibleDatapoints and the translator, and the translator
 * reads the first on every translateX call.
 */
public class ScalarCoord extends Coord1D {
    /**
    * Paint the axes in the drawing area.
    */
    protected void paintAxes(Graphics g, boolean back) {
        // With back true this paints the primary range axis, then the secondary one when the first
        // secondary dataset index is within the dataset count, then the back part of the category
        // axis. With back false it paints only the front part of the category axis. The loop below
        // then adds the targets for the same pass.
        Rectangle bounds = getBounds();
        CoordDescriptor cdesc = getCoordDescriptor();

        if(back) {
            paintYAxis(g, false);

            if(cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
               cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount())
               {
               paintYAxis(g, true);
            }

            paintXAxis(g, true);
        }
        else {
            paintXAxis(g, false);
        }

        bounds = getBounds();
        Rectangle cbounds = getClientBounds();
        float lineAdjust = Common.getLineAdjustment(g);
        double left = cbounds.x - 3; // move label (and tick) out by 3 pixels
        // Same test as the one guarding the secondary axis above; when true, the front 3D target
        // line is stretched 2 pixels further to reach the secondary axis line.
        boolean secondary = cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
            cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount();
        // also paint values of the scalar
        ChartTarget targets[] = new ChartTarget[getPlotDescriptor().getTargetCount()];

        // The targets are copied into an array so the comparator below can look up their values by
        // index.
        for(int i = 0;  i < getPlotDescriptor().getTargetCount(); i++) {
            targets[i] = getPlotDescriptor().getTargetAt(i);
        }

        // sort targets by position, bottom first for shading area generation
        Integer order[] = new Integer[targets.length];

        // The sort works on indices rather than on the targets, so order[i] can still be passed to
        // getTargetAt and order[i - 1] names the next lower-valued target. For example, target
        // values 50, 10, 30 give the order 1, 2, 0.
        for(int i = 0; i < order.length; i++) {
            order[i] = new Integer(i);
        }

        Arrays.sort(order, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                int i1 = (Integer) o1;
                int i2 = (Integer) o2;

                return Tool.compare(targets[i1].getValue(), targets[i2].getValue());
            }
        });

        // The graphics colour is switched to each target's colour and restored at the end of each
        // iteration, so the painting that follows is unaffected.
        for(int i = 0; i < order.length; i++) {
            ChartTarget target = getPlotDescriptor().getTargetAt(order[i]);
            Color tcolor = g.getColor();
            g.setColor(target.getColor());

            // In 3D the line starts at the translated value shifted down by the depth, at the left
            // edge 3 pixels outside the client area. (x1, y1) is the same point moved one depth up
            // and to the right onto the back plane.
            if(isEffect3D()) {
                float xo = (float) left;
                float yo = getCoordTranslator().translateY(target.getValue(),
                                                           false).intValue() +
                           lineAdjust + getDepth();

                float x1 = xo + getDepth();
                float y1 = yo - getDepth();

                // line on depth plane
                if(back) {
                    // The back pass draws only the short diagonal across the left depth plane. The
                    // front pass draws the full-width line, its label and the diagonal at the
                    // right end.
                    Common.drawLine(g, xo, yo, x1, y1, target.getStyle());
                }
                else {
                    // the line on the main plane is cut to bounds
                    float x2 = xo + cbounds.width + 3 + (secondary ?
                                                         2 : 0);
                    float y2 = yo;
                    Common.drawLine(g, xo, yo, x2, y2, target.getStyle());
                    Common.drawString(g, target.getLabel(),
                                      xo + getDepth(), yo - g.getFontMetrics().getDescent());
                    Common.drawLine(g, x2, yo, x2 +  getDepth(), y2 -  getDepth(), target.getStyle());
                }
            }
            else if(!back) {
                // In 2D the target line is drawn only in the front pass. Its label starts 3 pixels
                // in from the left end and is raised by the font descent so the text sits on top
                // of the line.
                float ypos = getCoordTranslator().translateY(target.getValue(), false).intValue() +
                             cbounds.y + lineAdjust;
                Common.drawHLine(g, Math.round(ypos), (float) left, (float) (left +  cbounds.width + 3 - 1),
                                 target.getStyle(), 0, 0);
                Common.drawString(g, target.getLabel(),
                                  (float) (left + 3), ypos - g.getFontMetrics().getDescent());
            }
            else if(back && target.getFillColor() != null) {
                // fill the area below the target line
                float ypos = getCoordTranslator().translateY(target.getValue(), false).intValue() +
                             cbounds.y + lineAdjust;
                float zpos = 0; // line at zero
                // line at horizontal axis
                float xpos = getYOrigin() + cbounds.y + lineAdjust;

                // previous y position, or x axis, whichever is less
                float ypos1 = i == 0 ? xpos :
                              Math.min(getCoordTranslator().translateY(getPlotDescriptor().getTargetAt(
                                                                          order[i - 1]).getValue(), false).intValue() +
                                       cbounds.y + lineAdjust, xpos);
                // The fill spans from this target up or down to the previous lower-valued target,
                // or to the category axis for the first one. A previous target lying below the
                // axis is clamped to the axis by the min. For example, with the axis at y 200, the
                // previous target at 150 and this one at 100, the rectangle covers y 100 to 150
                // (height 50).
                Common.fill(g, new Rectangle((int) (left + 1), Math.round(Math.min(ypos, ypos1)), cbounds.width + 3 - 1,
                                             Math.abs(Math.round(ypos - ypos1))), target.getFillColor());
            }

            g.setColor(tcolor);
        }
    }

    /**
    * Paint the range axis.
    */
    protected void paintYAxis(Graphics g, boolean secondary) {
        // Every setting below is picked for either the secondary or the primary axis, so one body
        // paints both axes. In the secondary case, left and bottomBase both become the right edge
        // of the client area, and ticks grow rightwards (dir 1) instead of leftwards (dir -1).
        CoordDescriptor cdesc = getCoordDescriptor();
        Rectangle bounds = getBounds();
        Rectangle cbounds = getClientBounds();
        FontMetrics mx = Common.getFontMetrics(getFont());
        float lineAdjust = Common.getLineAdjustment(g);
        Format format = secondary ?
            cdesc.getSecondaryYAxisFormat() : cdesc.getYAxisFormat();
        // The configured label rotation is negated before use. Its cosine later decides on which
        // side of the anchor point the label is aligned.
        double rangeRotation =
            -(secondary ? cdesc.getSecondaryYLabelRotation() : cdesc.getYLabelRotation());
        boolean logscale = secondary ?
            cdesc.isSecondaryLogarithmicYScale() : cdesc.isLogarithmicYScale();
        double increment = secondary ?
            getSecondaryYIncrement() : getYIncrement();
        double start = secondary ?
            getSecondaryYStart(increment) : getYStart(increment);
        double yinstart = start;
        double left = secondary ?
            cbounds.x + cbounds.width + 3 - 1 : 0;
        double bottomBase = secondary ?
            left : cbounds.x - 3; // move label (and tick) out by 3 pixels
        double max = secondary ?
            getSecondaryYMax() : getYMax();
        boolean yaxisTick = secondary ?
            cdesc.isSecondaryYAxisTick() : cdesc.isYAxisTick();
        boolean hideYLabels = secondary ?
            cdesc.isHideSecondaryYLabels() : cdesc.isHideYLabels();
        int dir = secondary ? 1 : -1;
        // On a logarithmic scale both explicit increments are ignored, so no minor marks are drawn
        // there.
        Number xinc = logscale ? null :
            (secondary ? cdesc.getSecondaryIncrement() : cdesc.getIncrement());
        Number minorXinc = logscale ? null :
            (secondary ? cdesc.getSecondaryMinorIncrement() : cdesc.getMinorIncrement());

        double lineEnd = 0;
        double markdata = 0;
        // Alignment flags for the label; they are recomputed for each label from the rotation
        // further down.
        int align = 16 | (secondary ? 1 : 4);

        // top of the plot area
        int yc = cbounds.y;

        // A minor increment of zero counts as not set. If the major increment is also not set,
        // minor marks fall back to half the automatic increment (an increment of 20 gives minor
        // marks every 10).
        if(minorXinc != null && minorXinc.doubleValue() == 0) {
            minorXinc = null;
        }

        // A log scale starts its ticks at the value returned by convertToLogMin, and both the
        // first tick and the running tick position take that value.
        if(logscale) {
            start = yinstart = convertToLogMin(start);
        }
        else if(xinc == null && minorXinc == null) {
            // force minor marks for auto axis scale
            minorXinc = new Double(increment / 2);
        }

        g.setFont(getFont());

        boolean effect3D = isEffect3D();
        // When a secondary axis is shown, the background, grid and border areas are widened by 3
        // pixels to reach its line.
        boolean secondaryAxis = cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
           cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount();

        // paint background image
        if(!secondary && getChartDescriptor().getBackgroundImage() != null &&
           getPlotDescriptor().isBackgroundPlotOnly())
        {
            // The background image is drawn only in the primary-axis pass and only when the
            // background covers just the plot area. A MetaImage is unwrapped to its underlying
            // image first.
            Image bg = getChartDescriptor().getBackgroundImage();

            if(bg instanceof MetaImage) {
                bg = ((MetaImage) bg).getImage();
            }

            if(bg != null) {
                Tool.waitForImage(bg);

                Graphics2D gg = ChartUtil.createGraphics2D(g);
                AffineTransform otrans;

                // In 3D the image is drawn twice. First the translation plus shear(0, -1) maps it
                // onto the left depth plane, where each pixel to the right rises by one pixel.
                // Then the image is drawn unsheared on the back plane, shifted by the depth. In
                // each case the scale factors stretch the image to the target width and height.
                if(effect3D) {
                    // paint image on left plane
                    otrans = gg.getTransform();
                    AffineTransform ntrans = new AffineTransform();
                    double rx = cbounds.x - 3;
                    double ry = getDepth();
                    double rw = getDepth();
                    double rh = cbounds.height;
                    ntrans.setToTranslation(rx, ry);
                    ntrans.shear(0, -1);
                    ntrans.scale(rw / (double) bg.getWidth(null),
                            rh / (double) bg.getHeight(null));
                    gg.transform(ntrans);
                    gg.drawImage(bg, 0, 0, null);

                    // The original transform is restored before the second draw. Otherwise the
                    // shear and scale of the first draw would be combined with the second
                    // transform.
                    gg.setTransform(otrans);

                    // paint image on bottom plane
                    rx += getDepth();
                    ry -= getDepth();
                    rw = cbounds.width + 3 + (secondaryAxis ? 3 : 0);
                    ntrans.setToTranslation(rx, ry);
                    ntrans.scale(rw / (double) bg.getWidth(null),
                            rh / (double) bg.getHeight(null));
                    gg.transform(ntrans);
                    gg.drawImage(bg, 0, 0, null);
                }
                else {
                    otrans = new AffineTransform();
                    double rx = cbounds.x - 3;
                    double ry = yc;
                    double rw = cbounds.width + 3 +
                        (secondaryAxis ? 3 : 0);
                    double rh = cbounds.height;
                    otrans.setToTranslation(rx, ry);
                    otrans.scale(rw / (double) bg.getWidth(null),
                            rh / (double) bg.getHeight(null));
                    gg.transform(otrans);
                    gg.drawImage(bg, 0, 0, null);
                }

                // The derived Graphics2D is disposed so that its transform changes never reach g.
                gg.dispose();
            }
        }
        // paint plot background
        else if(!secondary && getBackground() != null &&
                getPlotDescriptor().isBackgroundPlotOnly()) {
            // The 3D background polygon runs from the front bottom-left corner up the left depth
            // plane, around the back plane and back down. That covers both visible back surfaces
            // in one fill.
            if(effect3D) {
                Polygon poly = new Polygon();
                int depth = getDepth();
                int pxo = (int) bottomBase,pyo = yc;

                poly.addPoint(pxo, pyo);
                poly.addPoint(pxo + depth, pyo - depth);
                poly.addPoint(pxo + cbounds.width + 3 +
                              (secondaryAxis ? 3 : 0) + depth,
                              pyo - depth);
                poly.addPoint(pxo + cbounds.width + 3 + (secondaryAxis ? 3 : 0) +
                              depth,
                              pyo + cbounds.height - depth);
                poly.addPoint(pxo + depth, pyo + cbounds.height - depth);
                poly.addPoint(pxo, pyo + cbounds.height);

                Common.fill(g, poly, getBackground());
            }
            else {
                Color ocolor = g.getColor();
                g.setColor(getBackground());
                g.fillRect(cbounds.x - 3, yc, cbounds.width + 3 +
                           (secondaryAxis ? 3 : 0), cbounds.height);
                g.setColor(ocolor);
            }
        }

        Color ocolor = g.getColor();
        Color lcolor = getAxisColor();

        // A bordered 2D plot draws its axis lines in the chart border colour, so they match the
        // border.
        if(getPlotDescriptor().isPlotAreaBorder() && !effect3D) {
            lcolor = getChartDescriptor().getBorderColor();
        }

        g.setColor(lcolor);

        // The axis line is skipped only for the secondary axis in 3D. The extra right border line
        // applies only to bordered 2D plots.
        if(!secondary || (secondary && !effect3D)) {
            Common.drawVLine(g, (float) bottomBase, yc,
                             cbounds.y + cbounds.height,
                             cdesc.getAxisLineStyle(), 0, 0);

            if(!effect3D && getPlotDescriptor().isPlotAreaBorder()) {
                Common.drawVLine(g, cbounds.x + cbounds.width -
                                 1 + (secondaryAxis ? 3 : 0),
                                 yc,
                                 cbounds.y + cbounds.height,
                                 cdesc.getAxisLineStyle(), 0, 0);
            }
        }

        // In the primary 3D pass, the right vertical edge of the back plane is drawn, one depth up
        // and to the right of the client area.
        if(!secondary && effect3D) {
            Common.drawVLine(g, (float) (bottomBase + cbounds.width +
                                         getDepth() + 3 + (secondaryAxis ? 3 : 0) - 1),
                             cbounds.y - getDepth(),
                             cbounds.y + cbounds.height - getDepth(),
                             cdesc.getAxisLineStyle(), 0, 0);
        }

        // The 3D depth edges: the bottom and top diagonals run from the axis to the back plane
        // (primary pass only), and the vertical at the back of the left plane is drawn in both
        // passes.
        if(effect3D) {
            // right axis in left plane
            float x1 = (float) bottomBase;
            float y1 = cbounds.y + cbounds.height;
            float x2 = x1 + getDepth();
            float y2 = y1 - getDepth();

            // bottom
            if(!secondary) {
                Common.drawLine(g, x1, y1, x2, y2, cdesc.getAxisLineStyle());
            }

            // top
            y1 = yc;
            y2 = y1 - getDepth();

            if(!secondary) {
                Common.drawLine(g, x1, y1, x2, y2, cdesc.getAxisLineStyle());
            }

            // left (*3D)
            Common.drawVLine(g, x2, y2, y2 + cbounds.height,
                             cdesc.getAxisLineStyle(), 0, 0);
        }

        g.setColor(ocolor);

        // keep the marks at least 5 pixels apart
        if(!logscale) {
            // For a linear scale the increment may be widened so that consecutive ticks are at
            // least 5 pixels apart (see calculateMinSpace).
            increment = calculateMinSpace(bounds.height, start, max, increment);
        }

        // firstY and count drive getNextY, which visits the first tick, then the top tick, then
        // the rest from firstY + increment upwards.
        double firstY = yinstart;
        int count = 0;
        // The loop runs to half an increment past the maximum, plus 1e-15, so a top tick that is
        // slightly off because of floating-point sums is still painted.
        double maxCount = max + increment / 2;

        // paint range axis
        while(yinstart <= maxCount + 1e-15) {
            float ypos = getCoordTranslator().translateY(new Double(yinstart),
                                                         secondary).intValue()
                + (effect3D ? (float) getDepth() : cbounds.y);

            // don't paint scale larger than bounds
            if(ypos < yc) {
                // Ticks above the top of the plot area are not painted, but the tick sequence and
                // count still advance. Otherwise getNextY would repeat its first-step jump.
                yinstart = getNextY(logscale, yinstart, increment, count,
                                    maxCount, firstY);

                if(!logscale) {
                    count++;
                }

                continue;
            }

            // The label comes from the axis format when one is set, otherwise from toTickString
            // with the current increment. It is then passed through shrinkLabel with its measured
            // width.
            Object yobj = new Double(yinstart);
            String nlabel = format != null ? XUtil.format(format, yobj) :
                toTickString(yinstart, increment);
            nlabel = shrinkLabel(nlabel, mx.stringWidth(nlabel));

            // The tick is 3 pixels long and points away from the plot (direction dir). For the
            // secondary axis in 3D it is shifted one depth up and to the right onto the back
            // plane.
            if(yaxisTick) {
                g.setColor(lcolor);
                // paint dash line size of 3
                Common.drawHLine(g, Math.round(ypos + lineAdjust - (
                                               effect3D && secondary ? getDepth() : 0)),
                                 (float) (bottomBase + (effect3D && secondary ?
                                                         getDepth() : 0)),
                                 (float) (bottomBase + dir * 3 + (effect3D && secondary ?
                                                                   getDepth() : 0)),
                                 cdesc.getAxisLineStyle(), 0, 0);
                g.setColor(ocolor);
            }

            int grid = getPlotDescriptor().getGridStyle();

            // line at the axis shouldn't be painted again
            if(ypos != getYOrigin() + cbounds.y && grid != 0 && !secondary)
            {
                // Grid lines are drawn only in the primary pass, only for a non-zero grid style,
                // and not at the origin, where the category axis line already lies.
                Color ocolor2 = g.getColor();
                g.setColor(getPlotDescriptor().getGridColor());

                // In 3D a grid line is a diagonal across the left depth plane followed by a
                // horizontal line across the back plane, at the back plane's height.
                if(effect3D) {
                    float xc1 = (float) bottomBase + 1;
                    float yc1 = ypos + lineAdjust;
                    float xc2 = xc1 + getDepth() - 2;
                    float yc2 = yc1 - getDepth() + 1;
                    Common.drawLine(g, xc1, yc1, xc2, yc2, grid);
                    // in 3d mode, use cbounds instead of bounds
                    xc1 = xc2 + 2;
                    xc2 = xc1 + cbounds.width + 3 + (secondaryAxis ? 3 : 0) - 1;
                    Common.drawLine(g, xc1, yc2, xc2, yc2, grid);
                }
                else {
                    Common.drawHLine(g, Math.round(ypos + lineAdjust), (float) bottomBase + 1,
                                     cbounds.x + cbounds.width + (secondaryAxis ? 3 : 0) - 1, grid, 0, 0);
                }

                g.setColor(ocolor2);
            }

            // Label anchor: 3 pixels left of a primary axis, or 6 pixels right of a secondary one
            // (the factor -2 times 3). In 3D a secondary label is shifted onto the back plane as
            // well.
            double xo = bottomBase + (effect3D && secondary ?
                                      getDepth() : 0) -
                        (secondary ? -2 : 1) * 3;
            double yo = ypos + lineAdjust - (effect3D && secondary ?
                                             getDepth() : 0);

            // don't draw over border line
            if(!hideYLabels && yo - mx.getDescent() >= yc) {
                // align right otherwise left
                if(Math.cos(rangeRotation) >= 0) {
                    // When the cosine of the rotation is negative, the label points backwards, so
                    // the alignment side is swapped to keep the text clear of the axis.
                    align = 16 | (secondary ? 1 : 4);
                }
                else if(Math.cos(rangeRotation) < 0) {
                    align = 16 | (secondary ? 4 : 1);
                }

                ChartUtil.drawLabel(g, nlabel, xo, yo, rangeRotation,
                                    align, cdesc.isHideOverlappedXLabels(), getShapeContainer(), false, true);
            }

            // Minor marks are drawn only with ticks enabled. Their spacing also goes through
            // calculateMinSpace, and the loop stops at the next major tick or at the range end,
            // whichever is reached first.
            if(minorXinc != null && yaxisTick) {
                double minorIncrement = calculateMinSpace(bounds.height, start,
                                          maxCount, minorXinc.doubleValue());

                g.setColor(lcolor);

                // paint minor mark
                for(double minor = yinstart + minorIncrement;
                    minor <= yinstart + increment && minor < maxCount;
                    minor += minorIncrement)
                {
                    // don't paint scale larger than bounds from axis
                    float num = getCoordTranslator().translateY(new Double(minor),
                                                secondary).intValue() + cbounds.y;

                    // Minor marks above the top of the plot area are skipped.
                    if(num < yc) {
                        continue;
                    }

                    Common.drawHLine(g, Math.round(num + lineAdjust -
                                     (effect3D && secondary ? getDepth() : 0)),
                                     (float) (bottomBase + (effect3D && secondary ?
                                                             getDepth() : 0)),
                                     (float) (bottomBase + dir * 3 + (effect3D &&
                                                                       secondary ? getDepth() : 0)),
                                     cdesc.getAxisLineStyle(), 0, 0);
                }

                g.setColor(ocolor);
            }

            // Advances to the next tick; count changes the behaviour of getNextY only for a linear
            // scale.
            yinstart = getNextY(logscale, yinstart, increment, count,
                                maxCount, firstY);

            if(!logscale) {
                count++;
            }
        } // end of while
    }

    public boolean isValid() {
        // Chart style 26 needs a positive multiple of 4 datasets, and style 17 needs at least 3.
        // Each failure logs an error and returns false; any other style is accepted. For example,
        // 8 datasets pass for style 26 and 6 fail.
        int tdsize = getChartLens().getDatasetCount();
        ChartDescriptor desc = getChartDescriptor();
        boolean valid = true;

        if(desc.getChartStyle() == 26) {
            if(tdsize < 4 || tdsize % 4 != 0) {
                ReportLog.print("Candle charts must have datasets in groups of 4.", ReportLog.ERROR);
                valid = false;
            }
        }
        else if(desc.getChartStyle() == 17) {
            if(tdsize < 3) {
                ReportLog.print("Stock charts must have datasets 3.", ReportLog.ERROR);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Paint the axis along the bottom.
     */
    protected void paintXAxis(Graphics g) {
        // Without a pass flag, this paints only the back part of the category axis.
        paintXAxis(g, true);
    }

    /**
     * Paint the axis along the bottom.
     */
    protected void paintXAxis(Graphics g, boolean back) {
        // bottom is the y of the category axis line, at the value origin. The variable named right
        // holds a y value: the bottom of the client area plus the depth. xstart and xend span the
        // client width starting 3 pixels to its left, plus 3 pixels when a secondary axis is
        // shown.
        CoordDescriptor cdesc = getCoordDescriptor();
        Rectangle bounds = getBounds();
        Rectangle cbounds = getClientBounds();
        FontMetrics mx = Common.getFontMetrics(getFont());
        float lineAdjust = Common.getLineAdjustment(g);
        // line at horizontal axis
        double bottom = getYOrigin() + cbounds.y;
        double right = cbounds.y + cbounds.height + getDepth();
        double xstart = cbounds.x - 3;

        boolean secondaryAxis = cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
            cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount();

        double xend = xstart + cbounds.width + 3 + (secondaryAxis ? 3 : 0);
        Color ocolor = g.getColor();
        Color lcolor = getAxisColor();

        if(getPlotDescriptor().isPlotAreaBorder() && !isEffect3D()) {
            lcolor = getChartDescriptor().getBorderColor();
        }

        g.setColor(lcolor);

        // The front pass draws the category axis line. A bordered plot also gets top and bottom
        // border lines in 2D, or the top edge of the back plane in 3D.
        if(!back) {
            Common.drawHLine(g, Math.round((float) bottom + lineAdjust), (float) xstart,
                             (float) xend, cdesc.getAxisLineStyle(), 0, 0);

            if(getPlotDescriptor().isPlotAreaBorder()) {
                if(!isEffect3D()) {
                    g.setColor(lcolor);
                    Common.drawHLine(g, cbounds.y, (float) xstart, (float) xend,
                                     cdesc.getAxisLineStyle(), 0, 0);
                    Common.drawHLine(g, (float) right,
                                     (float) xstart, (float) xend,
                                     cdesc.getAxisLineStyle(), 0, 0);
                    g.setColor(ocolor);
                }
                else {
                    float xpos1 = (float) xstart + getDepth();
                    float xpos2 = (float) xend + getDepth();
                    float ypos = (float) cbounds.y - getDepth();
                    Common.drawHLine(g, ypos, xpos1, xpos2,
                                     cdesc.getAxisLineStyle(), 0, 0);
                }
            }
        }

        // plane for 3D 'X' axis (height plane)
        if(isEffect3D() && back) {
            // The 3D back pass draws the back plane edges and fills the floor between the axis
            // line and the back plane with a darkened background colour. White is used as the base
            // when no background is set.
            float x1 = (float) (xstart + getDepth());
            float y1 = (float) (bottom - getDepth());
            float x2 = (float) (xend + getDepth()) - 1;
            Common.drawHLine(g, 0, x1, x2, cdesc.getAxisLineStyle(),
                             0, 0);
            Common.drawHLine(g, Math.round(y1), x1, x2,
                             cdesc.getAxisLineStyle(), 0, 0);
            // fill bottom plane
            Polygon poly = new Polygon();
            poly.addPoint((int) (xstart + 1), (int) bottom);
            poly.addPoint((int) (xend - 1), (int) bottom);
            poly.addPoint((int) (xend + getDepth() - 1),
                          (int) (bottom - getDepth() + 1));
            poly.addPoint((int) (xstart + getDepth() + 1),
                          (int) (bottom - getDepth() + 1));

            Color bg = getBackground();
            bg = bg != null ? bg : Color.white;
            Common.fill(g, poly, ChartUtil.darken(bg));

            // bottom line on depth plane is not a simple line, it is
            // from (right, bottom) to (right + depth, bottom - depth +
            // 1).
            Common.drawLine(g, (float) (xend), (float) (bottom), (float) (xend + getDepth() - 1),
                            (float) (bottom - getDepth() + 1), cdesc.getAxisLineStyle());

            // top line on depth plane
            Common.drawHLine(g, Math.round((float) cbounds.height + getDepth()), (float)xstart, (float)xend,
                            cdesc.getAxisLineStyle(), 0, 0);
            // line from top right corner to depth top right corner
            Common.drawLine(g, (float)xend, (float)cbounds.height + getDepth(), (float)xend + getDepth(),
                            (float)cbounds.height, cdesc.getAxisLineStyle());
        }

        g.setColor(ocolor);

        // prevX starts at 0, so the first category's label and tick appear only if its x position
        // is more than 5 pixels from 0.
        float vticks = 0;
        int labelAngle = 0, maxWidth = 0;
        String prevNum = "";
        int xlen = 0;
        // The rotation is negated after normalisation, so a positive value configured for
        // getXLabelRotation tilts the labels the other way on screen.
        double hRotation = -ChartUtil.normalizeRotation(getXLabelRotation());
        Format xformat = cdesc.getXAxisFormat();
        float prevX = vticks;

        // Each entry of the matrix is itself an Object array holding one or more labels for one
        // category.
        Object[] xlabels = getLabelsMatrix();

        int rcount = 0;

        for(int i = 0; i < visibleDatapoints; i++, rcount++) {
            boolean hideoverlap = cdesc.isHideOverlappedXLabels();

            // rcount always equals i here. The translator returns an offset inside the client
            // area, so the client x is added to it.
            float xpos = getCoordTranslator().translateX(new Double(rcount)).floatValue() + cbounds.x;
            int posLabelsUnder = (int) bottom;
            int ypos;

            // Label y comes from an explicit value position, the bottom of the plot (less the
            // depth), or 3 pixels below the axis line, in that order of preference.
            if(cdesc.getXAxisLabelAt() != null) {
                ypos = getCoordTranslator().translateY(cdesc.getXAxisLabelAt(), false).intValue();
                ypos += cbounds.y;
            }
            else if(cdesc.isXAxisLabelBottom()) {
                ypos = (int) (right + 3) - getDepth();
            }
            else {
                ypos = (int) (bottom + 3);
            }

            int lastLabel = 0;

            // A category gets a label and a tick only when it lies more than 5 pixels from the
            // last one drawn. This thins out crowded categories instead of overlapping them.
            if(Math.abs(xpos - prevX) > 5) {
                if(!cdesc.isHideXLabels()) {
                    Object prevVal = null;
                    Object[] val = (Object[]) xlabels[rcount];

                    // multiple labels are processed from the bottom up
                    for(int k = val.length - 1; k >= 0; k--) {
                        // Labels are formatted in both passes but drawn only in the front pass.
                        String text = formatLabel(xformat, val[k], rcount, k);

                        if(text != null && !back) {
                            int w = text == null ? 1 :(int) Common.stringWidth(text, g.getFont(), mx);
                            Object wrapped = null;
                            String[] texts;

                            // shrink label if it exceeds a certain width
                            if(!cdesc.isShowFullXLabels()) {
                                // With rotation, the label length is limited by the room below the
                                // plot and by the room to the left of xpos, each projected through
                                // the angle. For example, 60 pixels below, a font height of 12 and
                                // 45 degrees allow about (60 - 8.5) / 0.707, about 73 pixels.
                                if(hRotation != 0) {
                                    int b = bounds.y + bounds.height - cbounds.y - cbounds.height;
                                    double mmax = (b - mx.getHeight() * Math.abs(Math.cos(hRotation))) /
                                            Math.abs(Math.sin(hRotation));

                                    mmax = Math.cos(hRotation) != 0 ?
                                            Math.min(mmax, (xpos - mx.getHeight() * Math.abs(Math.sin(hRotation))) /
                                                         Math.abs(Math.cos(hRotation)))
                                            : mmax;

                                    text = shrinkLabel(text, w, mmax);
                                } else {
                                    text = shrinkLabel(text, w, getMaxXLabelWidth());
                                }

                                texts = new String[] { text };
                            }
                            else {
                                 // With full labels shown, the text is wrapped instead of
                                 // shortened, up to three quarters of the bounds height.
                                 texts = wrapLabel(text, mx, getMaxXLabelWidth(),
                                                   bounds.height * 3.0 / 4.0);
                            }

                            // Alignment flags depend only on the sign of the rotation.
                            int align = 8 | 2;

                            if(hRotation != 0) {
                                align = hRotation > 0 ? 8 | 1 : 8 | 4;
                            }

                            // the order: yaxis title, x label, x title
                            // adjust for each label
                            if(k != val.length - 1) {
                                // Each label after the first is placed 1.3 line heights lower; a
                                // font height of 12 gives a step of 15 pixels.
                                ypos = (int) (ypos + mx.getHeight() * 1.3);
                            }

                            ChartUtil.drawLabel(g, texts, xpos,
                                                ypos, hRotation, align, hideoverlap, getShapeContainer(), false);
                        }
                    }
                }

                if(cdesc.isXAxisTick()) {
                    g.setColor(lcolor);
                    Common.drawVLine(g, xpos + lineAdjust,
                                     posLabelsUnder,
                                     posLabelsUnder + 3f,
                                     cdesc.getAxisLineStyle(), 0, 0);
                    g.setColor(ocolor);
                }

                // prevX moves only when a label or tick was actually drawn, so the 5-pixel spacing
                // is measured from the last visible one.
                prevX = xpos;
            }

            if(back) {
                // Vertical grid lines are drawn in the back pass. When every dataset has style 0,
                // 1 or 5, the line can be shifted right by half of dim[4] plus the group bar gap.
                // That happens when calculateBarDimensions returns dim[4] larger than dim[2].
                int grid = getPlotDescriptor().getVerticalGridStyle();
                Color ocolor2 = g.getColor();
                g.setColor(getPlotDescriptor().getVerticalGridColor());
                boolean allFlat = true;
                int count = getChartLens().getDatasetCount();

                for(int j = 0; j < count; j++) {
                    int type = getChartDescriptor().getChartStyle(j);

                    if(type != 1 && type != 5 && type != 0) {
                        allFlat = false;
                        break;
                    }
                }

                float span = 0;

                if(allFlat && count > 0) {
                    float dim[] = ChartUtil.calculateBarDimensions(count,
                       getChartLens().getDatasetSize(), getChartDescriptor(),
                       getClientBounds(), true);

                    // left gap?
                    if(dim[4] > dim[2]) {
                        span = (dim[4] + getPlotDescriptor().getGroupBarGap()) / 2;
                    }

                }

                // skip right frame line if space is set
                if(span == 0 || rcount < visibleDatapoints - 1) {
                    // When a shift is in effect, the line for the last category is left out.
                    if(isEffect3D()) {
                        Common.drawVLine(g, xpos + lineAdjust + getDepth() + span,
                                         cbounds.y - getDepth(),
                                         cbounds.height, grid, 0, 0);
                    }
                    else {
                        Common.drawVLine(g, xpos + lineAdjust + span, cbounds.y,
                                         cbounds.y + cbounds.height, grid, 0, 0);
                    }
                }

                g.setColor(ocolor2);
            }
        }
    }

    /**
     * Create the label object.
     */
    protected Object getLabelObject(String text, Format format) {
        // DateFormat text is parsed to a date and NumberFormat text is parsed with Double.valueOf
        // (for example "3.5" becomes 3.5). Any parse exception, and any other format type, returns
        // the text unchanged.
        try {
           if(format instanceof DateFormat) {
               return ((DateFormat) format).parse(text);
           }
           else if(format instanceof NumberFormat) {
               return Double.valueOf(text);
           }
        }
        catch(Exception ex) {
        }

        return text;
    }

    protected int getMaxXLabelWidth() {
        // Labels may use at most a third of the bounds width, so a width of 600 caps them at 200
        // even if the superclass allows more.
        return Math.min(super.getMaxXLabelWidth(), (getBounds().width / 3));
    }

    /**
     * Get a coordinate translator.
     * @throws java.lang.IllegalStateException if has not been initialized.
     */
    protected CoordTranslator getCoordTranslator() throws IllegalStateException {
        // Returns the translator field, which is assigned at construction.
        return translator;
    }

    protected boolean isRendererSupported(ChartRenderer renderer) {
        // Only ScalarCoordRenderer instances can draw on this coordinate.
        return renderer instanceof ScalarCoordRenderer;
    }

    /**
     * Default implementation.
     */
    protected void calculateClientBounds() {
        // The client rectangle is registered first, so calls made below that read the client
        // bounds, such as translateX, have a rectangle to work on.
        Rectangle cbounds = new Rectangle();
        CoordDescriptor cdesc = getCoordDescriptor();
        Rectangle bounds = getBounds();
        int depth = 0;

        boolean secondaryAxis = cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
            cdesc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount();

        // initialize copy
        setClientBounds(cbounds);
        // find position of graph based on labels
        int labelHeight = getMaxXLabelHeight();
        int labelWidth = getMaxXLabelWidth();
        double vlabelRotation = ChartUtil.normalizeRotation(getChartDescriptor().getCoordDescriptor().getYLabelRotation());
        double vRSlabelRotation = ChartUtil.normalizeRotation(getChartDescriptor().getCoordDescriptor().getSecondaryYLabelRotation());
        double hlabelRotation = ChartUtil.normalizeRotation(getXLabelRotation());
	// vertical labels adjustments, align on center for zero rotation
	int vlabelHeight = vlabelRotation == 0 ? getMaxYLabelHeight() / 2 : getMaxYLabelHeight();
	int vlabelWidth = getMaxYLabelWidth();
	int vRSlabelWidth = secondaryAxis ? getMaxSecondaryYLabelWidth() : 0;
	// visibleDatapoints is taken from the dataset size here. translateX divides by it, so it must
	// be set before the first translation.
	visibleDatapoints = getChartLens().getDatasetSize();

	// A range label at zero rotation is centred on its tick, so only half its height can reach
	// past the plot bottom. Rotations where sine times cosine is non-negative for the primary axis
	// (non-positive for the secondary) may raise the bottom margin to that height less 3.
	if (Math.sin(vlabelRotation) * Math.cos(vlabelRotation) >= 0) {
	    labelHeight = Math.max(labelHeight, vlabelHeight - 3);
	}

	// vertical labels adjustments, align on center for zero rotation
	int vRSlabelHeight = vRSlabelRotation == 0 ? getMaxSecondaryYLabelHeight() / 2 : getMaxSecondaryYLabelHeight();

	if (Math.sin(vRSlabelRotation) * Math.cos(vRSlabelRotation) <= 0) {
	    labelHeight = Math.max(labelHeight, vRSlabelHeight - 3);
	}

        // no greater than half the bounds
        vlabelWidth = Math.min(vlabelWidth, (int) ((double) bounds.width * 0.5));
        vRSlabelWidth = Math.min(vRSlabelWidth, (int) ((double) bounds.width * 0.5));
        // The range label widths are capped at half the bounds width and the category label width
        // at a third, so labels cannot squeeze the plot away.
        labelWidth = Math.min(labelWidth, (int) (bounds.width / 3.0));

        // The bottom label band may take at most half the height, or four fifths of it when full
        // labels are shown.
        if(!cdesc.isShowFullXLabels()) {
            labelHeight = Math.min(labelHeight,
                                   (int) ((double) bounds.height * 0.5));
        }
        else {
            labelHeight = Math.min(labelHeight, bounds.height * 4 / 5);
        }

        // Client area: the primary label width plus 6 on the left, and on the right the secondary
        // label width plus 6 more when a secondary axis is shown. The height loses the label band,
        // 1 pixel and the 3-pixel tick. For example, bounds of 400x300 with 40-pixel range labels,
        // a 20-pixel label band and no secondary axis give x 46, width 354 and height 276.
        cbounds.x = vlabelWidth + 6;
        cbounds.y = 0;
        // cbounds.width should be total width of the dimension
        cbounds.width = bounds.width -
            vlabelWidth - 6 - vRSlabelWidth - (secondaryAxis ? 6 : 0);
        cbounds.height = bounds.height - labelHeight - 1 - xAxisTickLength;

        // x-axis labels may exceed bounds, if such is the case, shrink
        // the width to ensure labels are in bounds. This will provide
        // additional room on the sides for labels
        if(visibleDatapoints > 0) {
            // The first and last category labels can stick out past the sides. These checks widen
            // the margins so the labels stay inside the bounds.
            FontMetrics mx = Common.getFontMetrics(getFont());
            int rhs = 6;

            // For the first category, the label's left edge is xpos + cbounds.x - off. With xpos
            // 10, x 46 and a 120-pixel label at zero rotation (off 60), the edge is -4, so the
            // left margin grows by 4 and the width shrinks to match.
            if(hlabelRotation >= 0) {
                int xpos = getCoordTranslator().translateX(new Integer(0)).intValue();
                int w = Math.min(labelWidth, getXLabelWidth(0, mx));
                int off = hlabelRotation == 0 ? w / 2 :
                    (int) (Math.cos(hlabelRotation * Math.PI / 180) * w);
                int l = xpos + cbounds.x - off;

                if(l < 0) {
                    vlabelWidth -= l;
                    cbounds.x = vlabelWidth + 6;
                    cbounds.width = bounds.width - vlabelWidth - rhs - vRSlabelWidth -
                        (secondaryAxis ? 6 : 0);
                }
            }

            int last = getVisibleDatapoints() - 1;

            // The last label overflows when xpos + off exceeds the width. The margin grows by the
            // overflow (plus 2 pixels), except at zero rotation when the overflow is two category
            // widths or more.
            if(hlabelRotation <= 0 && last > 0) {
                // the right gap is not needed when label go south.
                int xpos = getCoordTranslator().translateX(new Integer(last)).intValue();
                int w = Math.min(labelWidth, getXLabelWidth(last, mx));

                int off = hlabelRotation == 0 ? w / 2 :
                    (int) (Math.cos(hlabelRotation * Math.PI / 180) * w);
                int l = xpos + off;
                int w2 = cbounds.width;
                int delta = cbounds.width / last;

                if(l > w2 && !(hlabelRotation == 0 && l - w2 >= delta * 2)) {
                    w2 = vRSlabelWidth + (l - w2);
                    rhs += 2;
                    cbounds.width = bounds.width - vlabelWidth - rhs - w2 -
                        (secondaryAxis ? 6 : 0);
                }
            }
        }

        ChartUtil.getDatasetCount(0, getChartLens(), getChartDescriptor());
        boolean hasColumn = false;
        // maxdepth starts at the dataset count and falls to 1 / min(3, size) for style 7 or to 1
        // for stacked styles. It divides the depth formula below, so the styles that lower it get
        // deeper 3D planes.
        double maxdepth = getChartLens().getDatasetCount();

        for(int i = 0; i < getChartLens().getDatasetCount(); i++) {
            int type = getChartDescriptor().getChartStyle(i);

            if(type == 5 ||
               type == 1 ||
               type == 2 ||
               type == 18 ||
               type == 30 ||
               type == 26)
            {
                hasColumn = true;
            }
            else if(type == 7) {
                maxdepth = 1.0 / Math.min(3, getChartLens().getDatasetSize());
            }
            else if(ChartConfig.isStack(type)) {
                maxdepth = 1;
            }
        }

        // depth = min(max(width, height) / (3 * size * maxdepth), maxBarWidth / 2), truncated.
        // With width 354, height 276, 6 categories, maxdepth 2 and a bar width of 40, that is
        // min(9.83, 20), giving 9. The client area then moves down by 9 and loses 9 pixels of
        // width and height.
        if(isEffect3D()) {
            PlotDescriptor pdesc = getPlotDescriptor();
            // make depth proportional to number of categories and
            // no greater than explicit or default MAX_BAR_WIDTH
            depth = (int) Math.min((double) Math.max(cbounds.width,
                                cbounds.height) / (3 * getChartLens().getDatasetSize() * maxdepth),
                                pdesc.getMaxBarWidth() / 2);

            // adjust plane to fit 3D
            cbounds.y += depth;
            cbounds.height -= depth;
            cbounds.width -= depth;
        }

        setDepth(depth);
    }

    protected final Number translateY(Number y, boolean secaxis) {
       // Painting code in this class calls getCoordTranslator().translateY instead of this method.
       return null;  // not used
    }

    protected final int getVisibleDatapoints() {
        return visibleDatapoints;
    }

    protected final void setVisibleDatapoints(int v) {
        visibleDatapoints = v;
    }

    /**
     * Find the apparent rotation for the labels. Different between the specified
     * value from getLabelRotation().
     */
    protected double getXLabelRotation() {
        // An explicit rotation is returned as configured. Otherwise the labels turn to 45 when the
        // label with the most characters is wider in pixels than one category's share of the
        // width. For example, 600 pixels and 10 categories allow 60 pixels. Null bounds give 0.
        Number rotation = getChartDescriptor().getCoordDescriptor().getXLabelRotation();

        if(rotation != null) {
            return rotation.doubleValue();
        }

        Rectangle bounds = getBounds();

        if(bounds == null) {
            return 0;
        }

        Object[] xlabels = getLabelsMatrix();
        FontMetrics mx = Common.getFontMetrics(getFont());

        // figure out largest label
        String maxLabel = "";

        for(int j = 0; j < xlabels.length; j++) {
            Object[] vlabels = (Object[])xlabels[j];

            for(int i = 0; i < vlabels.length; i++) {
                String str = vlabels[i].toString();
                maxLabel = str.length() > maxLabel.length() ? str : maxLabel;
            }
        }

        int opt = getChartLens().getDatasetSize();

        opt = opt <= 0 ? bounds.width : bounds.width / opt;

        // don't rotate if string are short enough
        if(mx.stringWidth(maxLabel) > opt) {
            return 45;
        }
        else {
            return 0;
        }
    }

    private double calculateMinSpace(int pixel, double up, double down,
        double space)
    {
        // min is the pixel distance between marks. If it is under 5 pixels, the spacing becomes
        // the value range that 5 pixels cover. For example, 300 pixels, range 0 to 1000 and
        // spacing 10 give 3 pixels, so the spacing becomes 5 / 300 * 1000, about 16.7.
        double min = (pixel * space) / (down - up);
        // label space is less than 5 pixels if min < MAX_MINOR_MARKS
        final double MAX_MINOR_MARKS = 5;

        if(Math.abs(min) < MAX_MINOR_MARKS) {
            // new space divides range into MAX_MINOR_MARKS
            space = MAX_MINOR_MARKS / Math.abs(pixel) * (down - up);
        }

        return space;
    }

    /**
     * Get the width of the label at index.
     */
    private int getXLabelWidth(int index, FontMetrics mx) {
        // When x labels are not merged, the raw label object is used; a single object is wrapped
        // so stacked labels and plain ones are measured alike. The widest formatted label wins.
        ChartLens data = getChartLens();
        // merge x labels, if possible
        Object xlabels = !ChartUtil.isMergedXLabel(getChartDescriptor()) ?
                data.getLabelObject(index) : data.getLabel(index);
        Object[] vlabels = xlabels instanceof Object[] ?
                (Object[]) xlabels : new Object[] { xlabels };
        int width = 0;
        Format xformat = getCoordDescriptor().getXAxisFormat();

        for(int i = 0; i < vlabels.length; i++) {
            width = Math.max(width,
                    mx.stringWidth(formatLabel(xformat, vlabels[i], index, i)));
        }

        return width;
    }

    private double getNextY(boolean logscale, double y, double increment,
        int key, double maxVal, double firstY)
    {
        double v;

        // On a log scale, positive values are multiplied by the increment and 0 jumps to 10.
        // Negative values are divided by it, and a result in [-1, 0) snaps to 0. With an increment
        // of 10, -100 steps to -10, then to 0, then to 10.
        if(logscale) {
            if(y >= 0) {
                v = y == 0 ? 10 : y * increment;
            }
            else {
                v = y / increment;
            }

            // ensure label does not dip below 0
            if(v >= -1 && v < 0) {
                v = 0;
            }
        }
        else {
            // paint for increment [0, max]
            if(key == 0 && y + increment <= maxVal + 1e-15) {
               v = y +
                 increment * Math.floor((maxVal - y) / increment);
            }
            // paint for increment [min, 0)
            else if(key == 1) {
               v = firstY + increment;
            }
            else {
               v = y + increment;
            }
        }

       return v;
    }

    private CoordTranslator translator = new CoordTranslator() {
        // Splits the remaining width, after both gaps, into visibleDatapoints equal slots and
        // centres each index in its slot, so start is the left gap plus half a slot. With width
        // 354, no gaps and 6 points, a slot is 59 pixels and index 2 maps to 29.5 + 118 = 147.5,
        // relative to the client x.
        public Number translateX(Number xval) {
            CoordDescriptor cdesc = getCoordDescriptor();
            Rectangle cbounds = getClientBounds();
            int xlen = visibleDatapoints;

            double remained = cbounds.width - cdesc.getXAxisLeftGap() -
                cdesc.getXAxisRightGap();
            // for visible points, ordinal row is used
            double start = cdesc.getXAxisLeftGap() + (remained - (remained /
                xlen) * (xlen - 1)) / 2;
            // use visible points to gap value, not total
            double xpos = start + xval.floatValue() * remained / xlen;

            return new Float(xpos);
        }

        public Number translateY(Number yval, boolean secaxis) {
            Rectangle cbounds = getClientBounds();
            CoordDescriptor cdesc = getChartDescriptor().getCoordDescriptor();
            FontMetrics mx = Common.getFontMetrics(getFont());
            // getYStart() with no argument resolves to this translator's own method, which calls
            // the outer getYStart with the primary increment.
            double increment = secaxis ?
                getSecondaryYIncrement() : getYIncrement();
            double start = secaxis ?
                getSecondaryYStart(increment) : getYStart();
            double max = secaxis ? getSecondaryYMax() : getYMax();
            boolean logscale = secaxis ? cdesc.isSecondaryLogarithmicYScale() :
                cdesc.isLogarithmicYScale();
            double logMin = secaxis ? getSecondaryYLogMinimum() :
                getYLogMinimum();
            double logMax = secaxis ? getSecondaryYLogMaximum() :
                getYLogMaximum();
            double vval = yval == null ? 0 : yval.doubleValue();
            double FORCED_DEN = 1;
            int height = cbounds.height;
            int highRoom = 0;

            // highRoom is headroom kept free above the top value for its label. It is half the
            // label height at zero rotation, a full font height for the rotations tested below,
            // and at least 1.5 font heights when values are shown.
            if(secaxis) {
                // remove room for labels
                highRoom = cdesc.isHideSecondaryYLabels() ? 0 :
                    getMaxSecondaryYLabelHeight();
            }
            else {
                highRoom = cdesc.isHideYLabels() ? 0 : getMaxYLabelHeight();
            }

            // The rotation is turned into degrees, reduced modulo 360 and turned back into radians
            // before its sine and cosine are tested.
            double rangeRotation = 180 *
                (secaxis ? cdesc.getSecondaryYLabelRotation() :
                    cdesc.getYLabelRotation()) / Math.PI;

            rangeRotation %= 360;
            rangeRotation = rangeRotation * Math.PI / 180;

            if(rangeRotation != 0) {
                if((!secaxis && Math.sin(rangeRotation) * Math.cos(rangeRotation) >= 0) ||
                    (secaxis && Math.sin(rangeRotation) * Math.cos(rangeRotation) < 0)) {
                    highRoom = mx.getHeight();
                }
            }
            else {
                highRoom /= 2;
            }

            if(getPlotDescriptor().isShowValue()) {
                highRoom = (int) Math.max(highRoom, mx.getHeight() * 1.5);
            }

            // NaN (the only value unequal to itself) and null are both placed at 0.
            vval = vval != vval ? 0 : vval;
            // The value's fraction of the range is measured up from the bottom of the usable
            // height. For example, height 276, highRoom 10, range 0 to 100 and value 50 give 276 -
            // 0.5 * 266 = 143. On a log scale the fraction is taken between the log minimum and
            // maximum.
            double length = logscale ?
                (log(vval) - logMin) / (logMax - logMin) : (vval - start) / (max - start);
            double ypos = height - FORCED_DEN * length * (height - highRoom);

            return new Float(ypos);
        }

        public int getDepth() {
            // The translator reports the depth that calculateClientBounds stored through setDepth.
            return ScalarCoord.this.getDepth();
        }

        public Point2d translatePoint(double x, double y, boolean second) {
            // A 2D point maps its x as a category index and its y as a value, using the secondary
            // scale when second is true.
            return new Point2d(translateX(new Float(x)).floatValue(),
                               translateY(new Float(y), second).floatValue());
        }

        public Point2d translatePoint(Point3d p) {
            // This translator handles only 2D coordinates; translatePoint(Point3d) and getZStart
            // both throw.
            throw new UnsupportedOperationException("Translator does not support 3D coordinates.");
        }

        public double getXStart() {
           return ScalarCoord.this.getXStart(getXIncrement());
        }

        public double getYStart() {
           return ScalarCoord.this.getYStart(getYIncrement());
        }

        public double getZStart() {
            throw new UnsupportedOperationException("Translator does not support 3D coordinates.");
        }
    };

    private static final int MAX_X_LABELS = 3;
    /**
     * Number of categories laid out along the x axis. calculateClientBounds sets it to the dataset
     * size, and translateX and paintXAxis read it.
     */
    private int visibleDatapoints = 0;
    // length of the x axis tick line
    private int xAxisTickLength = 3;
}
