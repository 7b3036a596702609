package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * Class CandleRenderer renders a candlestick chart.  A chart entry
 * for this chart type consists of four adjacent datasets.  The first
 * and fourth data sets give the open and close values, the second and
 * third data sets give the ends of the high-low line.
 */
public class CandleRenderer extends ChartRenderer implements ScalarCoordRenderer {
   /**
    * Paint this element.
    * @param g graphics
    * @param datasetIdx the first dataset index to be painted
    */
   @Override
   public int paint(Graphics g, int datasetIdx) {
      // Setup.
      PlotDescriptor plotDescriptor = getPlotDescriptor();
      CoordDescriptor coordDescriptor = getChartDescriptor().getCoordDescriptor();
      CoordTranslator translator = getCoordTranslator();
      ChartLens model = getChartLens();
      Rectangle bounds = getBounds();
      Color old = g.getColor();
      int dataSetCount = getDatasetCount(datasetIdx);
      int psize = (int) plotDescriptor.getPointSize();
      ChartDescriptor cd = getChartDescriptor();

      // A count of 0 passes this check, draws no candles and only paints trendlines.
      if(dataSetCount % 4 != 0) {
         ReportLog.print("Candle charts require a multiple of 4 datasets.", ReportLog.ERROR);
         return datasetIdx + dataSetCount;
      }

      // Uses dsize from setVisibleDatapoints, not the model size; until that is called, no candles
      // are drawn.
      float[] info =
         ChartUtil.calculateBarDimensions(dataSetCount, dsize,
                                          getChartDescriptor(), bounds, false);
      int initial = (int) info[0];
      int betsx = (int) info[1];
      float baressx = info[2];
      float inb = info[3];
      // Half the bar width, so the bar is centred on the point's x position.
      float sx = baressx / 2;

      // Render the candlesticks.
      for(int j = 0; j < dsize; j++) {
         for(int i = datasetIdx; i < datasetIdx + dataSetCount; i += 4) {
            boolean sec = coordDescriptor.getFirstDatasetOfSecondaryAxis() >= 0 &&
               i >= coordDescriptor.getFirstDatasetOfSecondaryAxis();
            Number n1 = model.getData(i, j);
            Number n2 = model.getData(i + 1, j);
            Number n3 = model.getData(i + 2, j);
            Number n4 = model.getData(i + 3, j);
            int pstyle = plotDescriptor.getPointStyle(i);

            if(n1 == null || n3 == null || n2 == null || n4 == null) {
               continue;
            }

            // Within a group: i is open, i + 1 low, i + 2 high and i + 3 close.
            float h = translator.translateY(n3, sec).floatValue();
            float l = translator.translateY(n2, sec).floatValue();
            float o = translator.translateY(n1, sec).floatValue();
            float c = translator.translateY(n4, sec).floatValue();
            // i - datasetIdx is always a multiple of 4, so dividing by 4 gives each candle group
            // of one point its own x.
            float x = translator.translateX(new Integer(j)).floatValue()
               - sx + ((i - datasetIdx) / 4) * (baressx + initial);

            // Draw the high -> low candlestick line.
            Rectangle r = new Rectangle((int) (x + baressx / 4),
                                        (int) (l > h ? h : l),
                                        (int) (baressx / 2),
                                        (int) Math.abs(h - l));
            // One colour per candle group. For example, datasetIdx 4 and i 12 give index 6.
            int index = datasetIdx + (i - datasetIdx) / 4;
            g.setColor(plotDescriptor.getColor(index) instanceof Color
                       ? (Color) plotDescriptor.getColor(index) : Color.black);
            Common.drawVLine(g, x + baressx / 2, r.y, r.y + r.height,
                             plotDescriptor.getLineStyle(index), 0, 0);
            // mark the line ends with points when a background color is set
            Color bg = model.getBackground(i + 2, j);
            Color bg1 = model.getBackground(i + 1, j);

            if(bg != null) {
               g.setColor(bg instanceof Color ? bg : Color.black);
               Common.drawPoint(g, (int) (x + baressx / 2), (int) h, psize,
                                pstyle, cd.isApplyEffect());
            }

            if(bg1 != null) {
               g.setColor(bg1 instanceof Color ? bg1 : Color.black);
               Common.drawPoint(g, (int) (x + baressx / 2), (int) l,
                                psize, pstyle, cd.isApplyEffect());
            }

            // Draw the open -> close candlestick bar.
            r.x = (int) x;
            r.y = (int) Math.min(o, c);
            r.width = (int) baressx;
            r.height = (int) Math.abs(o - c);

            // Hollow bar when o > c, otherwise filled with the dataset color.
            if(o > c) {
               Common.fill(g, r, Color.white);
            }
            else {
               Common.fill(g, r, plotDescriptor.getColor(index));
            }

            g.setColor(plotDescriptor.getColor(index) instanceof Color
                       ? (Color) plotDescriptor.getColor(index) : Color.black);
            // The outline is drawn after the fill so it stays visible on the white bar.
            g.drawRect(r.x, r.y, r.width, r.height);
            // The open (i) and close (i + 3) backgrounds, when set, draw horizontal lines at those
            // levels.
            bg = model.getBackground(i, j);
            bg1 = model.getBackground(i + 3, j);

            if(bg != null) {
               g.setColor(bg instanceof Color ? bg : Color.black);
               Common.drawHLine(g, o, x, (int) (x + baressx),
                                plotDescriptor.getLineStyle(index), 0, 0);
            }

            if(bg1 != null) {
               g.setColor(bg1 instanceof Color ? bg1 : Color.black);
               Common.drawHLine(g, c, x, (int) (x + baressx),
                                plotDescriptor.getLineStyle(index), 0, 0);
            }

            // Each of the four values is registered under its own dataset. The ellipse's top-left
            // corner is placed at the value.
            Ellipse2D.Float eps = new Ellipse2D.Float(x + baressx / 2, l,
                                                      psize + 2, psize + 2);
            getShapeContainer().addShape(i + 1, j, eps);
            eps = new Ellipse2D.Float(x + baressx / 2, h, psize + 2, psize + 2);
            getShapeContainer().addShape(i + 2, j, eps);
            eps = new Ellipse2D.Float(x + baressx / 2, o, psize + 2, psize + 2);
            getShapeContainer().addShape(i, j, eps);
            eps = new Ellipse2D.Float(x + baressx / 2, c, psize + 2, psize + 2);
            getShapeContainer().addShape(i + 3, j, eps);
         }
      }

      // Trendlines come last so they are drawn over the candles.
      paintTrendlines(g, datasetIdx, dataSetCount, -1);
      g.setColor(old);
      return datasetIdx + dataSetCount;
   }

   /**
    * Must be called before paint; it decides how many points are drawn.
    */
   public void setVisibleDatapoints(int size) {
      dsize = size;
   }

   /**
    * Gets the legend labels and colors for the current chart rendered.
    * @param labels list to which labels should be added
    * @param i initial dataset index
    * @return the dataset index following the rendered datasets
    */
   @Override
   protected int getLegendLabels(List labels, int i) {
      ChartLens model = getChartLens();
      PlotDescriptor plotDescriptor = getChartDescriptor().getPlotDescriptor();

      int k = i;

      for(int counter = i; i < k + getDatasetCount(k); i += 4) {
         String label = "";

         // stop at the last dataset even when the group is incomplete
         for(int j = i; j < i + 4 && j < k + getDatasetCount(k); j++) {
            String l = getLegendLabel(j, false);

            // Any missing label in a group replaces the whole text with the group's first index,
            // dropping labels already joined.
            if(l == null) {
               label = "Column(" + i + ")";
               break;
            }
            else {
               // Labels are joined with spaces and keep a leading space, e.g. " Open High".
               label = label + " " + l;
            }
         }

         Object color = plotDescriptor.getColor(counter++);
         labels.add(new LegendLabel(label, color, getForeground(),
                                    getFont(), false));
      }

      return k + getDatasetCount(k);
   }

   private int dsize = 0;
}
