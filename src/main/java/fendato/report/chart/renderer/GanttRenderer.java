/*
 * Draws a horizontal Gantt chart, one bar per data point, from a group of two or three datasets
 * that follow a start index: task start, task end and an optional completion fraction. paint
 * splits each bar at the completion point into a completed part and a remaining part, fills and
 * optionally borders each part, registers both shapes and places a value label. getLegendLabels
 * adds matching Duration and Completed entries. Both methods read their data through a lens that
 * is wrapped once and cached.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.internal.GanttChartLens;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * class GanttRenderer is the renderer for rendering a gantt chart.
 */
public class GanttRenderer extends InvertedStackBarRenderer 
	implements GanttCoordRenderer {
 
    /**
     * Paint the chart using the specified context.
     * @param g used to draw text.
     * @param index specifies the first dataset to render in this renderer.
     * @return index of next dataset.
     */
    public int paint(Graphics g, int index) {
        // A dataset index above zero is rejected when the wrapped lens holds fewer than two data
        // points; it logs a message and skips one dataset.
        if(index > 0 && getChartLens().getDatasetSize() < 2) {
            ReportLog.print("Invalid Data for Gantt Chart.");
            return index + 1;
        }

        int mcount = getDatasetCount(index);

        // A task needs both a start and an end dataset, so a group of one is skipped.
        if(mcount < 2) {
            return index + 1;
        }

        PlotDescriptor pdesc = getPlotDescriptor(); //plot descriptor
        getChartDescriptor().getCoordDescriptor();
        CoordTranslator coord = getCoordTranslator(); //coord translator
        ChartLens data = getChartLens();
        /* coord area rec */
        Rectangle crec = getBounds();
        FontMetrics fmetrics = Common.getFontMetrics(getFont());
        Color ocolor = g.getColor();
	float[] dims = ChartUtil.calculateBarDimensions(mcount,
                                                        getVisibleDatapoints(),
							getChartDescriptor(),
							crec, false); 
	int iBarWidth = (int) dims[0];
	int iBarGap = (int) dims[1]; 
	// Bar height is capped by the font height, so a bar is never taller than one text line.
	float iTotalMaxBarHeight = Math.min(dims[2], 
					    fmetrics.getHeight());
	float blankSpace = dims[3]; 
	float maxBarHeight = dims[4]/2; 
        boolean burderVisible = pdesc.isBarBorder();

        getYOrigin();
	ChartDescriptor cdesc = getChartDescriptor();
	boolean shine = cdesc.isApplyEffect();
        for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
	    // Inverted layout: the category axis is vertical, so translateX gives each task's vertical
	    // centre, shifted by the coordinate area's top.
	    float sX = coord.translateX(new Double(i)).floatValue() + crec.y;
            /* start and end values of the task */
            Number val = data.getData(index, i);
            Number val1 = data.getData(index + 1, i);

            // Tasks with a missing start or end, or whose start comes after their end (compared as
            // longs), are not drawn.
            if(val == null || val1 == null || 
	       val.longValue() > val1.longValue()) {
                continue;
            }	    

            // The completion point is start + (end - start) * min(fraction, 1); for example, start
            // 10, end 30 and fraction 0.5 give 20, and fraction 1.5 is capped to give 30. With no
            // fraction, or a negative one, the point equals the start.
            Number val2 = data.getDatasetCount() < 3 ? null :
                data.getData(index + 2, i);
            /* end of the completed part, limited to the whole duration */
            Number val3 = (mcount <= 2 || val2 == null || val2.longValue() < 0) ?
                    val : new Double((val1.longValue() -
                    val.longValue()) *
                    Math.min(val2.doubleValue(), 1) + val.longValue());

            float fy0 = coord.translateY(val, false).floatValue();
            float fy1 = coord.translateY(val1, false).floatValue();
	    float fy2 = coord.translateY(val3, false).floatValue();

            /* draw bar */
            Rectangle r = new Rectangle();

            // With these arguments the inherited sizing runs from the completion point to the end,
            // so r is the remaining part; with no completion it spans the whole task.
            setRectangleSize(r, data.getData(index, i),
                             fy1, fy2, fy1, fy2, index, i,
                             maxBarHeight, iTotalMaxBarHeight);
            // Overrides the y set by setRectangleSize to centre the bar on the task's axis
            // position.
            r.y = (int) (sX - (float)(r.height / 2));

            /* fill */
	    if(r.width > 0) {
	      Object color = pdesc.getBarImage(0);
	      if(color == null) {
		color = pdesc.getColor(0);
	      }
	      ChartUtil.fillRect(g, r, color, isVertical());

	      if(shine && color instanceof Color) {
		ChartUtil.applyRectShine(g, r, isVertical(), (Color) color);
	      }

	      /* draw border */
	      if(burderVisible) {
		g.setColor(getForeground());
		g.drawRect(r.x, r.y, r.width, r.height);
	      }
	    }

            Rectangle r1 = new Rectangle();

            // r1 spans from start to the completion point; when there is no completion its width
            // is 0 and it is not filled.
            setRectangleSize(r1, data.getData(index, i),
                             fy2, fy0, fy2, fy0, index, i,
                             maxBarHeight, iTotalMaxBarHeight);
            r1.y = (int) sX - (r.height / 2);

            /* fill */
	    if(r1.width > 0) {
	      Object color = pdesc.getBarImage(1);

	      if(color == null) {
		// A per-point background on the completion dataset overrides the plot's second color.
		Color c = data.getBackground(index + 2, i);

		if(c != null) {
		  color = c;
		}
		else {
		  color = pdesc.getColor(1);
		}
	      }

	      ChartUtil.fillRect(g, r1, color, isVertical());

	      if(shine && color instanceof Color) {
		ChartUtil.applyRectShine(g, r1, isVertical(), (Color) color);
	      }

	      /* draw border */
	      if(burderVisible) {
		g.setColor(getForeground());
		g.drawRect(r1.x, r1.y, r1.width, r1.height);
	      }
	    } 

            /* save the shapes */
	    getShapeContainer().addShape(index + 2, i, r);
	    // Both parts are registered under the completion dataset index, in the same order in which
	    // they were drawn.
	    getShapeContainer().addShape(index + 2, i, r1);

            /* add value label */
            List labels = new ArrayList();

            /* value text */
            g.setColor(getForeground());
            g.setFont(getFont());
            // At most one label is added: the completion value, centred vertically on r1 and
            // horizontally on the whole bar, since r1 begins at the start and r follows it.
            if(mcount > 2 && (pdesc.isShowValue() ||
			      pdesc.isShowPercentage())) {
                String str = getValueLabel(val2, index + 2, i);
                Point2D.Double point = new Point2D.Double();
                point.y = r1.y + r1.height / 2;
                point.x = r1.x + (r1.width + r.width) / 2;
                labels.add(new Object[] {point, str});
                g.setColor(getValueColor(index + 2, i));
            }

            for(int j = 0; j < labels.size(); j++) {
                Object[] item = (Object[]) labels.get(j);
                Point2D.Double point = (Point2D.Double) item[0];
                String str = (String) item[1];
                double rot = -ChartUtil.normalizeRotation(pdesc.getValueRotation());
                int align = getAlignment();
                Rectangle cbounds = getShapeContainer().getValueLabelLocation(
                        new Rectangle((int) point.x, (int) point.y,
                            fmetrics.stringWidth(str),
                            fmetrics.getHeight()), str, getBounds(), align, true);

                // A null location means the label could not be placed, and it is skipped.
                if(cbounds != null) {
                    ChartUtil.drawLabel(g, str, cbounds.x, cbounds.y, rot,
                        align, false, getShapeContainer());
                }
            }
        }

        // Restores the caller's color, which the fills, borders and labels changed.
        g.setColor(ocolor);

	// Returns the index just past this renderer's datasets, so the next renderer starts there.
	return index + mcount;
    }

    /**
     * Add the renderer informatio to label list for creating the chart legend.
     * @param labels contains all the enclosed display infomation.
     * @return index added
     */
    protected int getLegendLabels(List labels, int index) {
        ChartDescriptor cdesc = getChartDescriptor();
        PlotDescriptor pdesc = getPlotDescriptor();
        ChartLens data = getChartLens();
        int count = data.getDatasetCount();
        // The duration entry uses the same image-then-color order as the remaining-part fill in
        // paint.
        Object color = pdesc.getBarImage(0); //duration color

        if(color == null) {
           color = pdesc.getColor(0);
        }

        labels.add(new LegendLabel(DURATION_LABEL, color, 
				   getForeground(), getFont(), 
				   cdesc.isApplyEffect()));

        // The completed entry is added only when the lens holds exactly three datasets.
        if(count == 3) { // completed color
	   color = pdesc.getBarImage(1); // completed color

          if(color == null) {
	    color = pdesc.getColor(1); // completed color
          }

          labels.add(new LegendLabel(COMPLETED_LABEL, color, getForeground(), 
				     getFont(), cdesc.isApplyEffect()));
        }

        // Advances by the lens's total dataset count, not by the group size used in paint.
        return index + count;
    }

    /**
     * Get the chart lens used for rendering. The lens of the renderer is
     * wrapped in a gantt chart lens on first use.
     */
    public ChartLens getChartLens() {
        // The wrap happens once; later calls return the cached wrapper, so paint and
        // getLegendLabels read the same lens.
        if (lens == null) {
            lens = new GanttChartLens(super.getChartLens());
         }

        return lens;
    }

    private ChartLens lens = null;
    public static final String COMPLETED_LABEL = "Completed"; 
    public static final String DURATION_LABEL = "Duration"; 
}
