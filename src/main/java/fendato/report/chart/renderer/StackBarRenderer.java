package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.vecmath.Point2d;

/**
 * StackBarRenderer renders bar charts that are stacked on top of each other.
 */
public class StackBarRenderer extends StackRenderer
   implements ScalarCoordRenderer
{
   /**
    * Paint the chart using the given graphics.
    * The contents of the chart lens is such that every dataset has the
    * same number of entries, otherwise the dataset will be ignored.
    * @param g the graphics used to paint the chart
    * @param firstDataset the index of the dataset to use in the graphics
    * renderer. This parameter ranges from 0 to getDatasetCount() - 1.
    * @return the index of the next dataset to use in the graphics renderer.
    */
   public int paint(Graphics g, int firstDataset) {
      PlotDescriptor pd = getPlotDescriptor();
      CoordDescriptor cd = getChartDescriptor().getCoordDescriptor();
      CoordTranslator ct = getCoordTranslator();
      ChartLens da = getChartLens();
      Rectangle bounds = getBounds();
      FontMetrics fm = Common.getFontMetrics(getFont());

      int dsize = getDatasetCount(firstDataset);
      boolean isFlatDatasetChart = Common.isFlatDatasetChart(da, getChartDescriptor());
      Color oldColor = g.getColor();
      // All datasets share one bar slot per datapoint, so the bar width is computed for
      // getBarDimCount(dsize) bars, which is 1 here.
      float [] barDims = ChartUtil.calculateBarDimensions(getBarDimCount(dsize),
         getVisibleDatapoints(), getChartDescriptor(), bounds, false);
      int barThickness = (int) barDims[0];
      int barGap = (int) barDims[1];
      float barSpace = barDims[2];
      float barPosition = barDims[3];
      // Half the slot width centres each bar on its x tick. A space of 20 places the bar from x -
      // 10 to x + 10.
      float barShift = barSpace / 2;
      boolean visibleBarBorder = pd.isBarBorder();
      int zero = getYOrigin();
      boolean applyEffect = getChartDescriptor().isApplyEffect();
      
      // value labels
      Color[] valueColors = new Color[getVisibleDatapoints() * (dsize + firstDataset)];
      double[] bases = new double[getVisibleDatapoints()];
      // Holds one {point, text} pair per labelled value. valueColors is filled at the same index,
      // and its size of datapoints times (dsize + firstDataset) covers the at most datapoints
      // times dsize entries.
      ArrayList labels = new ArrayList();

      // Positive and negative values are stacked separately at each datapoint. Positives grow from
      // the origin one way and negatives the other, each with its own running total and screen
      // base.
      for(int i = 0; i < getVisibleDatapoints(); i++) {
         double pvalue = 0, nvalue = 0;
         // the negative and the positive bases of the stack at this datapoint
         float nbase = isVertical() ? (float) zero : zero - 1;
         // Vertical bars start both bases at the origin. Horizontal ones start the negative base
         // one pixel short of it.
         float pbase = isVertical() ? nbase : zero;
         double sum = 0;

         // Magnitudes are summed so negative values count toward the percentage total. Null
         // entries are skipped.
         for(int j = firstDataset; j < firstDataset + dsize; j++) {
            Number value = da.getData(j, i);

            if(value != null) {
               sum += Math.abs(value.doubleValue());
            }
         }

         // An all-null or all-zero datapoint would divide by zero. Using 1 keeps every percentage
         // at 0.
         sum = sum != 0 ? sum : 1;

         for(int j = firstDataset; j < firstDataset + dsize; j++) {
            // The axis choice depends on firstDataset, not j, so the whole stack is translated
            // against one axis.
            boolean secondaryAxis = cd.getFirstDatasetOfSecondaryAxis() >= 0 &&
               firstDataset >= cd.getFirstDatasetOfSecondaryAxis();

            Number value = da.getData(j, i);

            if(value != null) {

               Rectangle rect = new Rectangle();

               // negative baseline ?
               if(value.doubleValue() < 0) {
                  nvalue += value.doubleValue();
               }
               // otherwise positive base line
               else {
                  pvalue += value.doubleValue();
               }

               // Only the base matching the value's sign moves. The other old base stays 0, and
               // setRectangleSize ignores it for that sign.
               float old_nbase = 0;
               float old_pbase = 0;
               // check if negative number
               if(value.doubleValue() < 0) {
                  old_nbase = nbase;
                  // Translating the running total, not the value, makes each segment run from the
                  // previous total to the new one. Values 2 then 3 give segments 0 to 2 and 2 to
                  // 5.
                  nbase = ct.translateY(new Double(nvalue), secondaryAxis).floatValue();
               }
               else {
                  old_pbase = pbase;
                  pbase = ct.translateY(new Double(pvalue), secondaryAxis).floatValue();
               }

               setRectangleSize(rect, value, pbase, nbase, old_nbase, old_pbase,
                                j, i, barShift, barSpace);

               // The shape is registered even for a zero value, which is then not filled.
               getShapeContainer().addShape(j, i, rect);

               if(value.doubleValue() != 0) {
                  Object obj = getFillObject(j, i, isFlatDatasetChart);
                  ChartUtil.fillRect(g, rect, obj, isVertical());

                  if(applyEffect && obj instanceof Color) {
                     ChartUtil.applyRectShine(g, rect, isVertical(), (Color) obj);
                  }

                  if(visibleBarBorder) {
                     g.setColor(getForeground());
                     g.drawRect(rect.x, rect.y, rect.width, rect.height);
                  }
               }

               // value labels
               if(pd.isShowValue() || pd.isShowPercentage()) {
                  String valueLabel;
	    	
                  if(pd.isShowPercentage()) {
                     // Negative values give negative shares. Values 3 and -1 sum to 4 and yield
                     // 75% and -25%.
                     double per = value.doubleValue() / sum;
                     valueLabel = getValuePercentage(per);
                  }
                  else {
                     valueLabel = getValueLabel(value, j, i);
                  }
	    		
		  Point2d pp = new Point2d();

                  if(isVertical()) {
                     pp.x = rect.x + rect.width / 2.0;
		    			
                     // A zero value has no body, so its label sits on the bar edge rather than at
                     // the midpoint.
                     if(value.doubleValue() != 0) {
		       pp.y = rect.y + rect.height / 2.0;
                     }
                     else {
                        pp.y = rect.y;
                     }
                  }
                  else {
		    pp.y = rect.y + rect.height / 2.0;
		    			
                     if(value.doubleValue() != 0) {
		       pp.x = rect.x + rect.width / 2.0;
                     }
                     else {
                        pp.x = rect.x;
                     }
                  }

                  // Written at labels.size() before the add, so each color index matches its
                  // label.
                  valueColors[labels.size()] = getValueColor(j, i);
                  labels.add(new Object[] {pp, valueLabel});
               }
            }
         }

         // Trendlines follow the net total, so values 5 and -2 give a base of 3.
         bases[i] = pvalue + nvalue;
      }

      // Labels are drawn only after every bar, so no later bar covers them.
      g.setFont(getFont());

      for(int i = 0; i < labels.size(); i++) {
         g.setColor(valueColors[i]);
         Object[] lines = (Object[]) labels.get(i);
         Point2d pp = (Point2d) lines[0];
         String valueLabel = (String) lines[1];
         double rotation = -ChartUtil.normalizeRotation(pd.getValueRotation());
         int alignment = getAlignment();
         Rectangle locationPos = getShapeContainer()
            .getValueLabelLocation(new Rectangle((int) pp.x, (int) pp.y,
                                                 fm.stringWidth(valueLabel),
                                                 fm.getHeight()),
                                   valueLabel, getBounds(), alignment, true);

         // only render valid location, otherwise the value label will not be rendered
         if(locationPos != null) {
            ChartUtil.drawLabel(g, valueLabel, locationPos.x, locationPos.y,
                                rotation, alignment, false, getShapeContainer());
         }
      }

      g.setColor(getForeground());
      // Trendlines use the per-datapoint totals, not the individual datasets.
      paintTrendlines(g, bases);
      g.setColor(oldColor);
      return firstDataset + dsize;
   }

   /**
    * Get initial alignment.
    */
   protected int getAlignment() {
      return 18;
   }

   /**
    * Set visible datapoints size of this renderer.
    * @param dsize the number of visible datapoints.
    */
   public void setVisibleDatapoints(int dsize) {
      // This field counts datapoints, while the local dsize in paint counts datasets.
      this.dsize = dsize;
   }

   /**
    * Get visible datapoints size of this renderer.
    * If not set then 0 will be returned.
    * @return the visible datapoints size.
    */
   public int getVisibleDatapoints() {
      return this.dsize;
   }

   /**
    * Get bar dimension count.
    */
   protected int getBarDimCount(int dsize) {
      // All datasets of a stack share one bar slot. Subclasses may reserve more.
      return 1;
   }

   /**
    * Handler for setting the size of rectangle depending on the visible datapoints.
    */
   protected void setRectangleSize(Rectangle rect, Number value, float pbase,
      float nbase, float ndbase, float dbase, int j, int i, float barShift, float barSpace) {
      CoordTranslator ct = getCoordTranslator();

      // check if negative number
      if(value.doubleValue() < 0) {
         // A negative segment hangs from the previous negative base down to the new one. The ceil
         // keeps a fractional segment from rounding down to nothing.
         rect.height = (int) Math.ceil(nbase - ndbase);
         rect.y = (int) ndbase;
      }
       // otherwise positive base line
      else {
         // A positive segment's top is the new base, and its height reaches down to the previous
         // one. An old base of 200 and a new one of 150 give y 150 and height 50.
         rect.y = (int) pbase;
         rect.height = (int) (dbase - rect.y);
      }

      // handler for rectangle
      rect.x = (int) (ct.translateX(new Integer(i)).floatValue() - barShift);
      // The x is shifted left by barShift, half of barSpace, so the bar is centred on the
      // datapoint's x.
      rect.width = (int) barSpace;
   }
	
   protected boolean isVertical() {
      // Vertical layout. The starting bases in paint depend on this.
      return true;
   }

   private int dsize = 0;
}
