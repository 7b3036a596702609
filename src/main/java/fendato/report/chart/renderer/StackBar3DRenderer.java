/*
 * Paints a stacked 3D bar chart for a group of datasets that starts at a given index, with one
 * stack per visible x position. At each x, positive values stack upward from the y origin and
 * negative values stack downward, and each segment's rectangle is stored in a BarInfo while value
 * labels are collected alongside. drawBars then registers every rectangle as a shape and draws the
 * non-zero ones as 3D bars through Bar3DHelper. After that the labels are drawn over the bars, and
 * trend lines are fitted to each x's net total.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.ShapeContainer;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Point2d;

/**
 * 3D Bar chart renderer.
 *
 */
public class StackBar3DRenderer extends StackRenderer
   implements ScalarCoordRenderer
{
   /**
    * Paint the chart.
    * @param g the rendering context.
    * @param index the specified dataset index.
    * @return the index after the last rendered dataset.
    */
   public int paint(Graphics g, int index) {
      PlotDescriptor desc = getPlotDescriptor();
      CoordDescriptor cdesc = getChartDescriptor().getCoordDescriptor();
      CoordTranslator trans = getCoordTranslator();
      ChartLens lens = getChartLens();
      Rectangle bounds = getBounds();
      FontMetrics fmetrics = Common.getFontMetrics(getFont());

      int dcnt = getDatasetCount(index);
      boolean sameShape = Common.isFlatDatasetChart(lens, getChartDescriptor());
      Color ocolor = g.getColor();

      float[] bdim = ChartUtil.calculateBarDimensions(
	 1, dsize, getChartDescriptor(), bounds, false);
      int bx = (int) bdim[0];
      int by = (int) bdim[1];
      float barw = bdim[2];
      float barh = bdim[3];
      float barw2 = barw / 2;
      int yori = getYOrigin();
      // lcolors holds one color per collected label; at most dsize * dcnt labels can be collected,
      // and this size covers that.
      Color[] lcolors = new Color[dsize * (index + dcnt)];
      double[] dtotal = new double[dsize];

      List vlabels = new ArrayList();
      Vector bars = new Vector();

      for(int i = 0; i < dsize; i++) {
         double ntotal = 0;
         double ptotal = 0;
         float ny = yori, py = yori, ty;
         double sum = 0;

         // get the sum of the absolute values
         for(int axis = index; axis < index + dcnt; axis++) { 
	    Number val = lens.getData(axis, i);

	    if(val != null) {
	       sum += Math.abs(val.doubleValue());
	    }
	 }

	 // The sum of absolute values is the percentage denominator, and an all-zero or all-null
	 // column uses 1 so that no division by zero occurs.
	 if(sum == 0) { // avoid a total of 0
	    sum = 1;
	 }

	 // last is the last dataset with a positive value at this x, or the first dataset if none is
	 // positive; its bar is flagged top so that its 3D drawing receives the shape container.
	 int last = index;

	 // find the last dataset which is positive
	 for(int axis = index; axis < index + dcnt; axis++) {
	    Number val = lens.getData(axis, i);

	    if(val != null && val.doubleValue() > 0) {
	       last = axis;
	    }
	 }

         for(int axis = index; axis < index + dcnt; axis++) {
	    // The secondary-axis test uses the group's start index, so all datasets of the group share
	    // one axis.
	    boolean secondaryAxis =
	       cdesc.getFirstDatasetOfSecondaryAxis() >= 0 &&
	       index>=cdesc.getFirstDatasetOfSecondaryAxis();
            Number val = lens.getData(axis, i);
            Rectangle rect = new Rectangle();
            boolean top = axis == last;

	    // A null value still adds an empty BarInfo, so each column contributes exactly dcnt
	    // entries to bars.
	    if(val == null) {
	       bars.add(new BarInfo(rect, axis, i, val, top));
	    }
	    else {
	       // Negative values grow ntotal downward, and the rectangle spans from the previous
	       // negative edge ny to the new edge, with the height rounded up; e.g. -2 then -3 gives
	       // edges at the translated -2 and -5.
	       if(val.doubleValue() < 0) { // negative value
		  ntotal += val.doubleValue();
		  float ty2 = trans.translateY(new Double(ntotal),
					       secondaryAxis).floatValue();
		  rect.height = (int) Math.ceil(ty2 - ny);
		  rect.y = (int) ny;
		  ny = ty2;
	       }
	       else { // positive value
		  // A positive segment's top is the translated running positive total, and its bottom is
		  // the previous positive edge py.
		  ptotal += val.doubleValue();
		  ty = trans.translateY(new Double(ptotal),
					secondaryAxis).floatValue();
		  rect.y = (int) ty;
		  rect.height = (int) (py - rect.y);
		  py = ty;
	       }

	       rect.x = (int) (trans.translateX(new Integer(i)).floatValue() -
			       barw2);
	       rect.width = (int) barw;

	       if(val.doubleValue() < 0) {
		  // Every earlier column added exactly dcnt entries, so i * dcnt is the start of this
		  // column's group; negative bars inserted there are drawn before the column's positive
		  // bars, each new one ahead of the earlier ones.
		  bars.add(i * dcnt, new BarInfo(rect, axis, i, val, top));
	       }
	       else {
		  bars.add(new BarInfo(rect, axis, i, val, top));
	       }

	       if(desc.isShowValue() || desc.isShowPercentage()) {
		  String ncell = desc.isShowPercentage() ?
		     getValuePercentage(val.doubleValue() / sum) :
		     getValueLabel(val, axis, i);

		  Point2d pt = new Point2d();
		  pt.x = rect.x + rect.width / 2.0;

		  // A zero value has no height, so its label sits on the rectangle's top edge rather than
		  // its centre.
		  if(val.doubleValue() != 0) {
		     pt.y = rect.y + rect.height / 2.0;
		  }
		  else {
		     pt.y = rect.y;
		  }

		  lcolors[vlabels.size()] = getValueColor(axis, i);
		  vlabels.add(new Object[] {pt, ncell});
	       }
	    }
         }

	 // dtotal holds the net signed total per x for the trend lines.
	 dtotal[i] = ptotal + ntotal;
      }

      drawBars(g, bars, sameShape, desc, trans);

      g.setFont(getFont());

      for(int i = 0; i < vlabels.size(); i++) {
	 g.setColor(lcolors[i]);

	 Object[] elems = (Object[]) vlabels.get(i);
	 Point2d pt = (Point2d) elems[0];
	 String label = (String) elems[1];
	 double rotation = 
	    -ChartUtil.normalizeRotation(desc.getValueRotation());
	 // fixed label alignment
	 int align = 18;

	 Rectangle bounds2 = new Rectangle((int) pt.x, (int) pt.y,
		  fmetrics.stringWidth(label), fmetrics.getHeight());

	 bounds2 =
			     (getShapeContainer().getValueLabelLocation(
				bounds2,label,getBounds(), align));

	 if(bounds2 != null) {
	    ChartUtil.drawLabel(g, label, bounds2.x, bounds2.y, 
				rotation, align, false, 
				this.getShapeContainer());
	 }
      }

      paintTrendlines(g, dtotal);
      g.setColor(ocolor);
      return index + dcnt;
   }

   private void drawBars(Graphics g, Vector bars, boolean sameShape,
                        PlotDescriptor desc, CoordTranslator trans) {
      boolean border = desc.isBarBorder();
      ShapeContainer container = getShapeContainer();

      for(int i = 0; i < bars.size(); i++) {
         BarInfo bi = (BarInfo) bars.get(i);
	 Rectangle rect = bi.rect;
	 int axis = bi.i;
	 int idx = bi.j;
	 // Every bar is registered as a shape, including null and zero ones whose rectangle stays
	 // empty.
	 container.addShape(axis, idx, rect);

         // Only non-null, non-zero values are drawn, and only the top bar of a stack passes the
         // container to draw3DBar.
         if(bi.valN != null && bi.valN.doubleValue() != 0) {
	    Object fillObj = getFillObject(axis, idx, sameShape);
	    helper.draw3DBar(rect, trans.getDepth(), g, fillObj, border, 
			     this.getForeground(), bi.top?container:null,
			     axis, idx);
         }
      }
   }

   /**
    * BarInfo stores a segment's rectangle together with its dataset in i, its x position in j, its
    * value and its top flag.
    */
   private class BarInfo {
      private BarInfo(Rectangle rect, int axis, int idx, Number val, boolean t) {
	 super();
	 
	 this.rect = rect;
	 this.i = axis;
	 this.j = idx;
	 this.valN = val;
	 this.top = t;
      }
      
      private Rectangle rect;
      private int i;
      private int j;
      private Number valN;
      private boolean top;
   }

   /**
    * Set the visible datapoints on x-direction.
    * @param dsize the number of visible datapoints.
    */
   public void setVisibleDatapoints(int dsize) {
      this.dsize = dsize;
   }

   /**
    * dsize stays 0 until setVisibleDatapoints is called, and until then paint builds no bars.
    */
   private int dsize = 0;
   Bar3DHelper helper = new fendato.report.chart.renderer.Bar3DHelper();
}
