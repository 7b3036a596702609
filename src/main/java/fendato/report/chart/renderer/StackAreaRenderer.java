/*
 * Paints a stacked area chart for a group of datasets that starts at a given index, across the
 * first dsize x positions set by setVisibleDatapoints. A first pass builds one filled polygon per
 * dataset and collects value labels. Each polygon's top edge follows the running sum of this
 * dataset and the earlier ones, and its bottom edge is the previous layer's top edge, or the y
 * origin for the first layer. A second pass records hover shapes, highlight markers and label
 * colors. The labels are then drawn on top, and trend lines are fitted to the per-x stack totals.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Area chart renderer.
 *
 */
public class StackAreaRenderer extends StackRenderer
   implements ScalarCoordRenderer
{
   public int paint(Graphics g, int index) {
      PlotDescriptor desc = getPlotDescriptor();
      ChartDescriptor cdesc = getChartDescriptor();
      ChartLens lens = getChartLens();
      CoordTranslator trans = getCoordTranslator();
      FontMetrics fmetrics = Common.getFontMetrics(getFont());
      int dcnt = getDatasetCount(index);
      int yori = getYOrigin();
      int pointSize = (int) desc.getPointSize();
      boolean secondaryAxis = getChartDescriptor().getCoordDescriptor().
	 getFirstDatasetOfSecondaryAxis() >= 0 && index >=
	 getChartDescriptor().getCoordDescriptor().
	 getFirstDatasetOfSecondaryAxis();
      Color ocolor = g.getColor();

      List vlabels = new ArrayList();
      List bars = new ArrayList(); // record the points of the previous layer
      // dtotal accumulates signed values per x across all layers, so after the layer loop it holds
      // each x's stack top, which is handed to paintTrendlines.
      double[] dtotal = new double[dsize];
      // dcolumn is the sum of absolute values at each x and is the denominator for percentage
      // labels.
      double[] dcolumn = new double[dsize];

      for(int i = 0; i < dsize; i++) {
	 dcolumn[i] = 0;

	 for(int j = index; j < index + dcnt; j++) {
	    Number val = lens.getData(j, i);

	    if(val != null) {
	       double rval = Math.abs(val.doubleValue());
	       dcolumn[i] += rval;
	    }
	 }

	 // A column whose values are all null or zero gets a denominator of 1, so its labels show 0%
	 // instead of dividing by zero.
	 if(dcolumn[i] == 0) {
	    dcolumn[i] = 1;
	 }
      }

      for(int i = index; i < index + dcnt; i++) {
	 Polygon poly = new Polygon();
	 List clicks = new ArrayList();

	 for(int j = 0; j < dsize; j++) {
	    Number val = lens.getData(i, j);
	    float ty;

	    if(val != null) {
	       dtotal[j] += val.doubleValue();
	    }

	    // Only the first layer is placed by its own value; later layers are placed by the running
	    // total, e.g. values 3 and 5 at one x put the second layer's top at 8.
	    if(i == index) {
	       ty = trans.translateY(val, secondaryAxis).floatValue();
	    }
	    else {
	       ty = trans.translateY(new Double(dtotal[j]),
				     secondaryAxis).floatValue();
	    }

	    float tx = trans.translateX(new Integer(j)).floatValue();

	    // At the first x a later layer starts on the previous layer's first point, which is the
	    // one point the closing walk at the last x leaves out.
	    if(j == 0) {
	       if(i == index) {
		  poly.addPoint((int) tx, yori);
	       }
	       else {
		  Point pt = (Point) bars.get(0);
		  poly.addPoint(pt.x, pt.y);
	       }
	    }

	    poly.addPoint((int) tx, (int) ty);
            clicks.add(new Point((int) tx, (int) ty));

	    // At the last x the polygon is closed: down to the baseline for the first layer, otherwise
	    // back along the previous layer's points from last to second, so only the band between the
	    // two edges is filled.
	    if(j == dsize - 1) {
	       if(i == index) {
		  poly.addPoint((int) tx, yori);
	       }
	       else {
		  for(int k = bars.size() - 1; k > 0; k--) {
		     Point pt = (Point) bars.get(k);
		     poly.addPoint(pt.x, pt.y);
		  }
	       }
	    }

	    Color tempC = g.getColor();

	    if(desc.isShowValue() || desc.isShowPercentage()) {
	       if(val != null) {
		  String ncell = desc.isShowPercentage() ?
		     getValuePercentage(val.doubleValue() / dcolumn[j]) :
		     getValueLabel(val, i, j);
		  int d = desc.getValueLabelOffset();
		  // The label anchor sits d pixels above the layer's top at this x.
		  vlabels.add(new Object[] {new Point2d(tx, ty - d), ncell});
	       }
	    }

	    g.setColor(tempC);
	 }

	 if(poly.npoints > 0) {
	    Object fillObj = desc.getColor(i);

	    if(fillObj instanceof Color) {
               float[] carr = ((Color)fillObj).getColorComponents(null);
	       // With effects on, the fill keeps its color but drops to half opacity.
	       float opacity = getChartDescriptor().isApplyEffect() ? 0.5f : 1.0f;
               fillObj = new Color(carr[0], carr[1], carr[2], opacity);
	    }

	    Common.fill(g, poly, fillObj);

	    // A single x position makes a polygon with no area, so its outline is drawn in the fill
	    // color to keep it visible; otherwise the outline is drawn in the foreground color only
	    // when bar borders are on.
	    if(desc.isBarBorder() || dsize == 1) {
	       Color tempC = g.getColor();

	       if(dsize == 1) {
		  g.setColor((Color) fillObj);
	       }
	       else {
		  g.setColor(getForeground());
	       }

	       for(int k = 1; k < poly.npoints; k++) {
		  g.drawLine(poly.xpoints[k - 1], poly.ypoints[k - 1],
			     poly.xpoints[k], poly.ypoints[k]);
	       }

	       // This segment joins the last polygon point back to the first to close the outline.
	       g.drawLine(poly.xpoints[0], poly.ypoints[0],
			  poly.xpoints[poly.npoints - 1], 
                          poly.ypoints[poly.npoints - 1]);
	       g.setColor(tempC);
	    }
	 }

	 // This layer's top points become the next layer's bottom edge.
	 bars = clicks;
      }

      // ts rebuilds the running totals so that markers and hit areas sit on each layer's top edge;
      // null values add nothing and get no shape.
      double[] ts = new double[dsize];
      //add marker points
      List color = new ArrayList();

      for(int j = index; j < index + dcnt; j++) {
	 for(int i = 0; i < dsize; i++){
	    int style = desc.getPointStyle(j);
	    Number val = lens.getData(j, i);

	    if(val != null) {
	       ts[i] += val.doubleValue();
	       float tx = trans.translateX(new Integer(i)).floatValue();
	       float ty = trans.translateY(new Double(ts[i]), 
                                           secondaryAxis).floatValue();

	       // Only highlighted points get a visible marker, and the marker's polygon is registered
	       // as a shape.
	       if(this.isHighlight(j,i)) {
		  g.setColor((getFillObject(j, i, false) instanceof Color) ?
			     (Color)getFillObject(j, i, false) : Color.black);
		  Polygon rect = Common.drawPoint(
		     g, (int)tx, (int)ty, pointSize, style, 
		     cdesc.isApplyEffect());
                  getShapeContainer().addShape(j, i, rect);
	       }

	       // The hit area is a circle of pointSize + 2 centred on the point, e.g. pointSize 6
	       // gives an 8-pixel circle whose corner is offset by 4 in each direction.
	       tx = trans.translateX(new Integer(i)).floatValue() - 
		  (pointSize + 2) / 2f;
	       ty = trans.translateY(new Double(ts[i]), 
                                     secondaryAxis).floatValue() - 
                  (pointSize + 2) / 2f;
	       Ellipse2D.Float rect = new Ellipse2D.Float(
		  tx, ty, pointSize + 2, pointSize + 2);

	       getShapeContainer().addShape(j, i, rect);

	       if(val != null) {
		  // Colors are added in the same dataset-then-x order, and for the same non-null values,
		  // as vlabels, so color.get(i) belongs to label i.
		  color.add(getValueColor(j, i));
	       }
	    }
	 }
      }

      // draw labels
      g.setColor(getForeground());
      g.setFont(getFont());

      for(int i = 0; i < vlabels.size(); i++) {
	 g.setColor((Color) color.get(i));

	 Object[] elems = (Object[]) vlabels.get(i);
	 Point2d pt = (Point2d) elems[0];
	 String label = (String) elems[1];
	 double rotation = 
	    -ChartUtil.normalizeRotation(desc.getValueRotation());
	 // alignment depends on the label rotation
	 int align = 32;

	 // Bit 32 is always set, and 1, 4 or 2 is added depending on whether the negated rotation is
	 // negative, positive or zero.
	 if(rotation < 0) {
	    align |= 1;
	 }
	 else if(rotation > 0) {
	    align |= 4;
	 }
	 else {
	    align |= 2;
	 }

	 Rectangle bounds = new Rectangle((int) pt.x, (int) pt.y,
		  fmetrics.stringWidth(label), fmetrics.getHeight());

	 // The shape container may move the label or return null, and a null result skips the label.
	 bounds = getShapeContainer().getValueLabelLocation(bounds,
           label, getBounds(), align);

	 if(bounds != null) {
	    ChartUtil.drawLabel(g, label, bounds.x, bounds.y, 
				rotation, align, false, 
				this.getShapeContainer());
	 }
      }

      paintTrendlines(g, dtotal);

      g.setColor(ocolor);
      return index + dcnt;
   }
   
   /**
    * Set the visible datapoints on x-direction.
    * @param dsize the number of visible datapoints.
    */
   public void setVisibleDatapoints(int dsize) {
      this.dsize = dsize;
   }
   
   /**
    * Get the legend labels.
    * @param labels list to add the labels.
    * @param index starting dataset index.
    * @return the index after the last handled dataset.
    */
   protected int getLegendLabels(List labels, int index) {
      // Fill swatches are turned off for this chart's legend before the parent builds the labels.
      isSupportFill = false;
      int cnt = super.getLegendLabels(labels, index);

      // The effect is cleared on every label in the list, including any that were added before
      // this call.
      for(Iterator it = labels.iterator(); it.hasNext();) {
	 LegendLabel llabel = (LegendLabel)it.next();
	 llabel.setEffect(false);
      }

      return cnt;
   }

   /**
    * dsize stays 0 until setVisibleDatapoints is called; until then paint draws no areas and still
    * returns index + dcnt.
    */
   private int dsize = 0;
}
