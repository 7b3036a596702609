package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Scatter chart renderer.
 *
 */
public class ScatterRenderer extends ChartRenderer
	implements Coord2DRenderer
{
   /**
    * Paint the chart.
    * @param g the rendering context.
    * @param di the specified dataset index.
    * @return the index after the last rendered dataset.
    */
   public int paint(Graphics g, int di) {
      ChartDescriptor cdesc = getChartDescriptor();
      PlotDescriptor desc = getPlotDescriptor();
      ChartLens lens = getChartLens();
      CoordTranslator trans = getCoordTranslator();
      Color ocolor = g.getColor();
      // Dataset di holds the X values; the next dcnt - 1 datasets are Y series plotted against it.
      int dcnt = getDatasetCount(di);

      // if only one dataset, nothing can be shown
      if(dcnt < 2) {
	 ReportLog.print("Scatter charts must have at least 2 datasets.", ReportLog.ERROR);
	 // The whole group is still consumed, so the next renderer starts after it.
	 return di + dcnt;
      }

      int pointSize = (int) (desc.getPointSize());

      for(int row = 0; row < lens.getDatasetSize(); row++) {
	 // For each row, the Y points are drawn in the order Tool.compare sorts their values, not in
	 // column order, so where points overlap the value order decides which lands on top.
	 final Number[] value = new Number[dcnt - 1];
	 Integer[] idx = new Integer[value.length];

	 for(int i = di + 1; i < di + dcnt; i++) {
	    value[i - di - 1] = lens.getData(i, row);
	    idx[i - di - 1] = new Integer(i - di - 1);
	 }

	 Arrays.sort(idx, new Comparator() {
	    public int compare(Object o1, Object o2) {
	       int idx1 = ((Integer) o1).intValue();
	       int idx2 = ((Integer) o2).intValue();
	       return Tool.compare(value[idx1], value[idx2]);
	    }
	 });

	 for(int i = 0; i < idx.length; i++) {
	    // j is the position among the Y series; j + 1 is the index passed to the descriptor and
	    // the shape container, and di + j + 1 is the dataset read from the lens.
	    int j = idx[i].intValue();

	    Object color = desc.getColor(getStyle(desc, j + 1));
	    g.setColor((color instanceof Color) ? (Color) color : Color.black);

	    int style = desc.getPointStyle(getStyle(desc, j + 1));
	    boolean secondaryAxis =
		getChartDescriptor().getCoordDescriptor().
		getFirstDatasetOfSecondaryAxis() >= 0 &&
		di + j + 1 >= getChartDescriptor().getCoordDescriptor().
		getFirstDatasetOfSecondaryAxis();

	    // With a single Y series and unique point styles, each row gets its own marker style
	    // instead of the series style.
	    if(desc.isUniquePointStyles() && dcnt == 2) {
	       style = desc.getPointStyle(row);
	    }

	    // if any datum is null, don't try to show scatter point
	    Number valX = lens.getData(di, row);
	    Number valY = lens.getData(di + j + 1, row);

	    // A null X or Y skips the point entirely: no marker, no clickbox and no value label.
	    if(valY == null || valX == null) {
	       continue;
	    }

	    float ax = trans.translateX(valX).floatValue();             
            float ay = trans.translateY(valY, secondaryAxis).floatValue();

	    // use mouse clickbox instead of the original shape.
            int[] dax = {(int)ax - 2, (int)ax + 2, (int)ax + 2, (int)ax - 2};
            int[] day = {(int)ay - 2, (int)ay - 2, (int)ay + 2, (int)ay + 2};

            Polygon rect = new Polygon(dax, day, 4);

            getShapeContainer().addShape(j + 1, row, rect);
	    // The highlight color applies to this marker only; the previous color is restored right
	    // after drawing.
	    Color tempC2 = g.getColor();

	    // if highlighted, use the highlight color
	    if(isHighlight(j, row)) {
	       g.setColor((getFillObject(j, row, false) instanceof Color) ?
			  (Color) getFillObject(j, row, false) : Color.black);
	    }

	    Common.drawPoint(g, (int) ax, (int) ay,
			     pointSize, style,
			     cdesc.isApplyEffect());
	    g.setColor(tempC2);

	    Color tempC = g.getColor();

	    if(desc.isShowValue() && valY != null) {
	       String ncell = getValueLabel(valY, di + j + 1, row);
	       g.setColor(getForeground());
	       g.setFont(getFont());

	       FontMetrics fmetrics = g.getFontMetrics();
	       int d = pointSize / 2 + desc.getValueLabelOffset();
	       // Rotation is negated after normalizing, and its sign picks the bits added to 32.
	       double rotation =
		  -ChartUtil.normalizeRotation(desc.getValueRotation());
	       // alignment depends on the label rotation
	       int align = 32;

	       if(rotation < 0) {
		  align |= 1;
	       }
	       else if(rotation > 0) {
		  align |= 4;
	       }
	       else {
		  align |= 2;
	       }

	       Rectangle bounds = new Rectangle((int) ax, (int) ay - d,
		  fmetrics.stringWidth(ncell), fmetrics.getHeight());

	       // The shape container may move the label or return null; a null result means the label
	       // is not drawn.
	       bounds = getShapeContainer().getValueLabelLocation(bounds,
		  ncell, getBounds(), align);

	       g.setColor(getValueColor(di + j + 1, row));
	       // draw the value
	       if(bounds != null) {
		  ChartUtil.drawLabel(g, ncell, bounds.x, bounds.y,
				      rotation, align, false, 
				      this.getShapeContainer());
	       }
	    }

	    g.setColor(tempC);
	 }
      }

      // Trend lines cover the dcnt - 1 Y series, with dataset di as their X values.
      paintTrendlines(g, di + 1, dcnt - 1, di);   //adds trend lines
      g.setColor(ocolor);
      return di + dcnt;
   }

   /**
    * Get number of datasets.
    */
   protected int getDatasetCount(int index) {
      ChartLens lens = getChartLens();
      int dcnt = super.getDatasetCount(index);

      // if the first two columns share a label, count the datasets up to
      // the first one with a different label
      if(lens.getDatasetCount() > 1 &&
	 Tool.equals(lens.getDatasetLabel(0),
	             lens.getDatasetLabel(1)))
      {
	 // When datasets 0 and 1 share a label, the group ends at the first dataset whose label
	 // differs from the one at index. For example, labels A, A, B from index 0 with a base count
	 // of 3 give 2.
	 for(int i = index + 1; i < index + dcnt; i++) {
	    if(!Tool.equals(lens.getDatasetLabel(index), lens.getDatasetLabel(i))) {
	       return (i - index);
	    }
	 }
      }

      return dcnt;
   }

   protected int getStyle(PlotDescriptor desc, int index) {
      return ChartUtil.get2DStyle(getChartLens(), desc, index);
   }
   
   /**
    * Get the legend labels.
    * @param labels list to add the labels.
    * @param index starting dataset index.
    * @return the index after the last handled dataset.
    */
   protected int getLegendLabels(List labels, int index) {
      ChartLens lens = getChartLens();
      ChartDescriptor cdesc = getChartDescriptor();
      PlotDescriptor desc = cdesc.getPlotDescriptor();
      int dcnt = getDatasetCount(index);

      // if only one dataset, nothing can be shown
      if(dcnt < 2) {
	 // Unlike paint, a group too small to plot advances by one dataset only.
	 return index + 1;
      }

      for(int i = index + 1; i < index + dcnt; i++) {
	 String label = getLegendLabel(i, false);

	 if(label == null) {
	    // The fallback name uses the absolute dataset index.
	    label = "Column(" + i + ")";
	 }

	 // Style and color are taken from the current legend size, so entries keep going through the
	 // palette across groups instead of restarting at each group.
	 Object color = desc.getColor(labels.size());
	 LegendLabel llabel = new LegendLabel(desc.getPointStyle(labels.size()),
				      desc.getLineStyle(labels.size()),
				      (int) desc.getLineWidth(i) & 0xff,
				      label, color, getForeground(), getFont(), cdesc.isApplyEffect());

	 // When datasets 0 and 1 share a label, an entry whose text is already in the list is dropped,
	 // so repeated groups give one legend entry per name.
	 if(Tool.equals(lens.getDatasetLabel(0),
		        lens.getDatasetLabel(1)))
	    {
	       boolean found = false;

	       for(Iterator labs = labels.iterator(); labs.hasNext();) {
		  LegendLabel llab = (LegendLabel) labs.next();

		  if(llab.getText().equals(label)) {
		     found = true;
		     break;
		  }
	       }

	       if(!found) {
		  labels.add(llabel);
	       }
	    }
	 else {
	    labels.add(llabel);
	 }
      }

      return index + dcnt;
   }
}
