package fendato.report.internal.chart50;

import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.ReportElement;
import fendato.report.StyleConstants;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.Bar3DHelper;
import fendato.report.chart.renderer.CurveHelper;
import fendato.report.internal.Common;
import fendato.report.internal.Util;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * The chart painter of the 5.0 generation, selected by chart.painter.old.
 * It reads the chart through ChartLens50, in the 5.0 style codes: the low
 * byte is the chart type (1 bar, 3 stacked bar, 5, 7 and 9 3D bars, 6 and 8
 * pies, 12 area, 14 stacked area, 2 line, 4 point, 21 curve, 10 stock (low,
 * high and close datasets), 11 stick, 16 bubble (a value and a size
 * dataset), 17 radar, 18 filled radar, 20 candle (open, low, high and close
 * datasets); other types draw as points), 0x200 places points and lines by
 * the values of the first dataset (scatter, XY line), 0x100 turns the chart
 * sideways (categories down the left) and 0x2000 hides the pie labels. It draws the charts with a
 * value axis, a grid, the titles and a legend at the bottom; the 3D bars and the 3D pie with
 * their depth (the 3D bar 3D with each dataset in a row behind the one before), and the curves
 * as splines.
 */
public class ChartPainter50 extends ChartPainter {
   /**
    * Create a painter of a chart.
    * @param lens the chart data.
    * @param elem the element the chart belongs to, for its font and colors.
    * @param desc the chart descriptor.
    */
   public ChartPainter50(ChartLens lens, ReportElement elem, ChartDescriptor desc) {
      super();
      setChartLens(lens);
      this.elem = elem;
      this.desc = desc;
      this.chart = new ChartLens50(lens, desc, elem);
   }

   /**
    * Get the chart in the 5.0 chart interface.
    */
   public ChartLens50 getChartLens50() {
      return chart;
   }

   /**
    * Get the chart descriptor.
    */
   @Override
   public ChartDescriptor getChartDescriptor() {
      return desc;
   }

   /**
    * Get the preferred size: unknown, a negative size as ChartPainter gives.
    */
   @Override
   public Dimension getPreferredSize() {
      return new Dimension(-1000, -500);
   }

   /**
    * Get the font of the element.
    */
   @Override
   public Font getFont() {
      Font font = elem == null ? null : elem.getFont();
      return font == null ? Util.DEFAULT_FONT : font;
   }

   /**
    * Get the foreground color of the element.
    */
   @Override
   public Color getForeground() {
      Color color = elem == null ? null : elem.getForeground();
      return color == null ? Color.black : color;
   }

   /**
    * Get the background color of the element.
    */
   @Override
   public Color getBackground() {
      return elem == null ? null : elem.getBackground();
   }

   /**
    * Paint the chart.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h, boolean retainShapes) {
      Graphics g2 = g.create(x, y, w, h);
      g2.setFont(getFont());
      FontMetrics fm = g2.getFontMetrics();
      Rectangle box = new Rectangle(0, 0, w, h);

      if(getBackground() != null) {
         g2.setColor(getBackground());
         g2.fillRect(0, 0, w, h);
      }

      if(chart.getBorderStyle() != 0) {
         g2.setColor(getForeground());
         Common.drawRect(g2, 0, 0, w - 1, h - 1, chart.getBorderStyle());
         box.grow(-GAP, -GAP);
      }

      int style = getStyle(0);
      boolean pie = (style & 0xFF) == 6 || (style & 0xFF) == 8;

      if(chart.getLegendPosition() != 0 && chart.getDatasetCount() > 0) {
         box.height -= paintLegend(g2, fm, box, pie);
      }

      if(pie) {
         paintPie(g2, fm, box, (style & 0x2000) == 0, (style & 0xFF) == 8);
      }
      else if(((style & 0xFF) == 17 || (style & 0xFF) == 18) && chart.getDatasetSize() > 0) {
         paintRadar(g2, fm, box);
      }
      else if(chart.getDatasetCount() > 0 && chart.getDatasetSize() > 0) {
         paintPlot(g2, fm, box);
      }

      g2.dispose();
   }

   /**
    * Paint the legend at the bottom of the box.
    * @return the height taken.
    */
   private int paintLegend(Graphics g, FontMetrics fm, Rectangle box, boolean pie) {
      int n = pie ? chart.getDatasetSize() : chart.getDatasetCount();
      int lh = fm.getHeight();
      int x = box.x;
      int y = box.y + box.height - lh;

      for(int i = 0; i < n; i++) {
         String label = pie ? chart.getLabel(i) : chart.getDatasetLabel(i);
         label = label == null ? "" : label;
         Common.fill(g, new Rectangle(x, y + 2, lh - 4, lh - 4), getFill(i));
         g.setColor(getForeground());
         Common.drawString(g, label, x + lh, y + fm.getAscent());
         x += lh + fm.stringWidth(label) + GAP * 3;
      }

      return lh + GAP;
   }

   /**
    * Paint the pie of the first dataset, tilted over its darkened side wall
    * in a 3D pie.
    */
   private void paintPie(Graphics g, FontMetrics fm, Rectangle box, boolean labels,
                         boolean threeD) {
      double total = 0;
      int n = chart.getDatasetSize();

      for(int i = 0; i < n; i++) {
         total += Math.max(0, Tool.doubleValue(chart.getData(0, i), 0));
      }

      int lw = labels ? fm.stringWidth("MMMMMM") : 0;
      int d = Math.min(box.width - lw * 2, box.height - fm.getHeight() * 2);

      if(total <= 0 || d <= 0) {
         return;
      }

      int dh = threeD ? d / 2 : d;
      int depth = threeD ? Math.max(3, d / 10) : 0;
      int px = box.x + (box.width - d) / 2;
      int py = box.y + (box.height - dh - depth) / 2;
      double start = 90;

      for(int k = depth; k > 0; k--) {
         for(int i = 0; i < n; i++) {
            double extent = Math.max(0, Tool.doubleValue(chart.getData(0, i), 0)) * 360 / total;
            Common.fill(g, new java.awt.geom.Arc2D.Double(px, py + k, d, dh, start, -extent,
               java.awt.geom.Arc2D.PIE), ChartUtil.darken(getFill(i)));
            start -= extent;
         }

         start = 90;
      }

      for(int i = 0; i < n; i++) {
         double extent = Math.max(0, Tool.doubleValue(chart.getData(0, i), 0)) * 360 / total;
         Common.fill(g, new java.awt.geom.Arc2D.Double(px, py, d, dh, start, -extent,
            java.awt.geom.Arc2D.PIE), getFill(i));

         if(labels && extent > 0) {
            double mid = Math.toRadians(start - extent / 2);
            String label = chart.getLabel(i);
            label = label == null ? "" : label;
            double lx = px + d / 2.0 + Math.cos(mid) * (d / 2.0 + GAP);
            double ly = py + dh / 2.0 - Math.sin(mid) * (dh / 2.0 + GAP);

            g.setColor(getForeground());
            Common.drawString(g, label, (float) (Math.cos(mid) >= 0 ? lx :
               lx - fm.stringWidth(label)), (float) ly + fm.getAscent() / 2f);
         }

         start -= extent;
      }
   }

   /**
    * Paint a radar: a spoke for each category from the center, each dataset
    * a polygon through its values on the spokes (filled in a filled radar).
    */
   private void paintRadar(Graphics g, FontMetrics fm, Rectangle box) {
      int ncat = chart.getDatasetSize();
      int nset = chart.getDatasetCount();
      double max = 0;

      for(int i = 0; i < nset; i++) {
         for(int j = 0; j < ncat; j++) {
            max = Math.max(max, Tool.doubleValue(chart.getData(i, j), 0));
         }
      }

      max = chart.getMaximum() != null ? chart.getMaximum().doubleValue() : max;
      double r = Math.min(box.width - fm.stringWidth("MMMMMM") * 2,
                          box.height - fm.getHeight() * 2) / 2.0;

      if(max <= 0 || r <= 0) {
         return;
      }

      double cx = box.x + box.width / 2.0, cy = box.y + box.height / 2.0;
      Color gridColor = desc.getPlotDescriptor().getGridColor();

      for(int j = 0; j < ncat; j++) {
         double a = Math.PI / 2 - 2 * Math.PI * j / ncat;
         String label = chart.getLabel(j);
         label = label == null ? "" : label;
         g.setColor(gridColor == null ? getForeground() : gridColor);
         Common.drawLine(g, (float) cx, (float) cy, (float) (cx + Math.cos(a) * r),
                         (float) (cy - Math.sin(a) * r));
         g.setColor(getForeground());
         Common.drawString(g, label, (float) (cx + Math.cos(a) * (r + GAP) -
            (Math.cos(a) < -0.01 ? fm.stringWidth(label) : 0)),
            (float) (cy - Math.sin(a) * (r + GAP)) + fm.getAscent() / 2f);
      }

      for(int i = 0; i < nset; i++) {
         Polygon poly = new Polygon();

         for(int j = 0; j < ncat; j++) {
            double a = Math.PI / 2 - 2 * Math.PI * j / ncat;
            double v = r * Math.max(0, Tool.doubleValue(chart.getData(i, j), 0)) / max;
            poly.addPoint((int) Math.round(cx + Math.cos(a) * v),
                          (int) Math.round(cy - Math.sin(a) * v));
         }

         Object fill = getFill(i);

         if((getStyle(i) & 0xFF) == 18) {
            Common.fill(g, poly, fill);
         }
         else {
            g.setColor(fill instanceof Color ? (Color) fill : getForeground());
            g.drawPolygon(poly);
         }
      }
   }

   /**
    * Paint the value axis, the grid and the datasets.
    */
   private void paintPlot(Graphics g, FontMetrics fm, Rectangle box) {
      int ncat = chart.getDatasetSize();
      int nset = chart.getDatasetCount();
      double min = 0, max = 0;

      // the value range covers the data, and the stacks of stacked charts
      for(int j = 0; j < ncat; j++) {
         double pos = 0, neg = 0;

         for(int i = 0; i < nset; i++) {
            double v = Tool.doubleValue(chart.getData(i, j), 0);

            if(!isValue(i)) {
               continue;
            }
            else if(isStacked(getStyle(i))) {
               pos += Math.max(v, 0);
               neg += Math.min(v, 0);
               max = Math.max(max, pos);
               min = Math.min(min, neg);
            }
            else {
               max = Math.max(max, v);
               min = Math.min(min, v);
            }
         }
      }

      min = chart.getMinimum() != null ? chart.getMinimum().doubleValue() : min;
      max = chart.getMaximum() != null ? chart.getMaximum().doubleValue() : max;
      max = max <= min ? min + 1 : max;

      double incr = chart.getIncrement() != null && chart.getIncrement().doubleValue() > 0 ?
         chart.getIncrement().doubleValue() : getIncrement(max - min);
      boolean inverted = (getStyle(0) & 0x100) != 0;

      // room for the titles and the tick labels
      if(chart.getXTitle() != null && chart.getXTitle().length() > 0) {
         g.setColor(getForeground());
         Common.drawString(g, chart.getXTitle(), box.x + (box.width -
            fm.stringWidth(chart.getXTitle())) / 2f, box.y + box.height - fm.getDescent());
         box.height -= fm.getHeight();
      }

      if(chart.getYTitle() != null && chart.getYTitle().length() > 0) {
         g.setColor(getForeground());
         Common.drawString(g, chart.getYTitle(), box.x, box.y + fm.getAscent());
         box.y += fm.getHeight();
         box.height -= fm.getHeight();
      }

      String maxLabel = Tool.toString(Double.valueOf(max));
      Rectangle plot = new Rectangle(box);
      plot.x += inverted ? fm.stringWidth("MMMM") : fm.stringWidth(maxLabel) + GAP;
      plot.width -= plot.x - box.x + GAP;
      plot.y += fm.getHeight() / 2;
      plot.height -= fm.getHeight() * 3 / 2 + GAP;
      // the rows of a 3D bar 3D go back above the plot, at most a bar's depth each
      int back = (getStyle(0) & 0xFF) == 9 ? Math.min(10 * nset, plot.width / ncat / 2) : 0;
      plot.y += back;
      plot.height -= back;

      if(plot.width <= 0 || plot.height <= 0) {
         return;
      }

      // the value axis and its grid
      Color gridColor = desc.getPlotDescriptor().getGridColor();

      for(double v = Math.ceil(min / incr) * incr; v <= max + incr / 1000; v += incr) {
         float pos = toPos(v, min, max, plot, inverted);
         String label = Tool.toString(Double.valueOf(Math.rint(v * 1e6) / 1e6));

         g.setColor(gridColor == null ? getForeground() : gridColor);

         if(inverted) {
            if(chart.getGridStyle() != 0) {
               Common.drawVLine(g, pos, plot.y, plot.y + plot.height, chart.getGridStyle(), 0, 0);
            }

            g.setColor(getForeground());
            Common.drawString(g, label, pos - fm.stringWidth(label) / 2f,
                              plot.y + plot.height + fm.getAscent() + 2);
         }
         else {
            if(chart.getGridStyle() != 0) {
               Common.drawHLine(g, pos, plot.x, plot.x + plot.width, chart.getGridStyle(), 0, 0);
            }

            g.setColor(getForeground());
            Common.drawString(g, label, plot.x - GAP - fm.stringWidth(label),
                              pos + fm.getAscent() / 2f);
         }
      }

      g.setColor(getForeground());
      g.drawRect(plot.x, plot.y, plot.width, plot.height);

      // the category labels
      double slot = (double) (inverted ? plot.height : plot.width) / ncat;

      for(int j = 0; j < ncat; j++) {
         String label = chart.getLabel(j);
         label = label == null ? "" : label;
         double c = (inverted ? plot.y : plot.x) + slot * (j + 0.5);

         // a scatter or XY line chart shows the x values where they are
         if(isXY(getStyle(0))) {
            label = Tool.toString(chart.getData(0, j));
            c = toX(j, plot, inverted);
         }

         if(inverted) {
            Common.drawString(g, label, box.x, (float) c + fm.getAscent() / 2f);
         }
         else {
            Common.drawString(g, label, (float) c - fm.stringWidth(label) / 2f,
                              plot.y + plot.height + fm.getAscent() + 2);
         }
      }

      paintData(g, plot, min, max, slot, inverted);
   }

   /**
    * Paint the datasets: bars side by side, stacked or in rows in depth,
    * areas, lines and points.
    */
   private void paintData(Graphics g, Rectangle plot, double min, double max,
                          double slot, boolean inverted)
   {
      int ncat = chart.getDatasetSize();
      int nset = chart.getDatasetCount();
      int nbars = 0;

      for(int i = 0; i < nset; i++) {
         nbars += isBar(getStyle(i)) && !isStacked(getStyle(i)) ? 1 : 0;
      }

      double gap = Math.min(chart.getGap(), slot / 4);
      double bw = (slot - gap * 2) / Math.max(1, nbars);
      double[] pos = new double[ncat];
      double[] neg = new double[ncat];
      int bar = 0;

      for(int k = 0; k < nset; k++) {
         // a 3D bar 3D paints its rows from the back, the last dataset's, to the front
         int i = (getStyle(0) & 0xFF) == 9 ? nset - 1 - k : k;
         int style = getStyle(i);
         int type = style & 0xFF;
         Object fill = getFill(i);

         // stock and candle charts take three and four datasets a group
         if((type == 10 || type == 20) && i + (type == 10 ? 2 : 3) < nset) {
            paintStock(g, plot, min, max, slot, i, type == 20, inverted);
            k += type == 10 ? 2 : 3;
            continue;
         }
         else if(!isValue(i)) {
            continue;
         }
         float[] cs = new float[ncat];
         float[] vs = new float[ncat];
         float[] bs = new float[ncat];
         boolean stacked = isStacked(style);
         boolean bars = isBar(style);
         // a 3D bar 3D sets each dataset in its own row, a bar's depth behind the one before,
         // the rows together as wide as its bars side by side
         int row = type == 9 ? (int) Math.min(bw / 2, 10) : 0;

         for(int j = 0; j < ncat; j++) {
            double v = Tool.doubleValue(chart.getData(i, j), 0);
            double base = stacked ? (v >= 0 ? pos[j] : neg[j]) : 0;
            double top = base + v;

            if(stacked) {
               pos[j] = v >= 0 ? top : pos[j];
               neg[j] = v < 0 ? top : neg[j];
            }

            float p0 = toPos(base, min, max, plot, inverted);
            float p1 = toPos(top, min, max, plot, inverted);
            double c0 = (inverted ? plot.y : plot.x) + slot * j + gap +
               (bars && !stacked && type != 9 ? bw * bar : 0);
            double width = type == 9 ? slot - gap * 2 - row * (nset - 1) :
               bars && !stacked ? bw : slot - gap * 2;

            cs[j] = (float) ((inverted ? plot.y : plot.x) + slot * (j + 0.5));
            vs[j] = p1;
            bs[j] = p0;

            if(isXY(style)) {
               cs[j] = toX(j, plot, inverted);
            }

            if(bars) {
               Rectangle r = inverted ?
                  new Rectangle((int) Math.min(p0, p1), (int) c0, (int) Math.abs(p1 - p0),
                                (int) width) :
                  new Rectangle((int) c0, (int) Math.min(p0, p1), (int) width,
                                (int) Math.abs(p1 - p0));
               if(type == 5 || type == 7 || type == 9) {
                  r.translate(row * i, -row * i);
                  new Bar3DHelper().draw3DBar(r, type == 9 ? row : (int) Math.min(width / 2, 10),
                                              g, fill, false, getForeground(), null, i, j);
               }
               else {
                  Common.fill(g, r, fill);
               }
            }
            else if(type == 12 || type == 14) {
               Polygon area = new Polygon();
               float c = cs[j];
               float ptop = j > 0 ? vs[j - 1] : p1;

               if(j > 0) {
                  area.addPoint((int) (inverted ? bs[j - 1] : c - slot),
                                (int) (inverted ? c - slot : bs[j - 1]));
                  area.addPoint((int) (inverted ? ptop : c - slot), (int) (inverted ? c - slot : ptop));
                  area.addPoint((int) (inverted ? p1 : c), (int) (inverted ? c : p1));
                  area.addPoint((int) (inverted ? p0 : c), (int) (inverted ? c : p0));
                  Common.fill(g, area, fill);
               }
            }
            else if(type == 11) {
               g.setColor(fill instanceof Color ? (Color) fill : getForeground());
               Common.drawLine(g, inverted ? p0 : cs[j], inverted ? cs[j] : p0,
                               inverted ? p1 : cs[j], inverted ? cs[j] : p1);
            }
            else if(type == 16 && i + 1 < nset) {
               // the size of the bubble is in the next dataset, largest a slot wide
               double size = Math.abs(Tool.doubleValue(chart.getData(i + 1, j), 0));
               double d = maxSize(i + 1) > 0 ? slot * size / maxSize(i + 1) : 0;
               Common.fill(g, new java.awt.geom.Ellipse2D.Double(
                  (inverted ? p1 : cs[j]) - d / 2, (inverted ? cs[j] : p1) - d / 2, d, d), fill);
            }
         }

         bar += bars && !stacked ? 1 : 0;
         g.setColor(fill instanceof Color ? (Color) fill : getForeground());

         if(type == 2) {
            Common.drawPolyline(g, inverted ? vs : cs, inverted ? cs : vs, ncat, StyleConstants.THIN_LINE);
         }
         else if(type == 0x15) {
            float[][] pts = new float[ncat][];

            for(int j = 0; j < ncat; j++) {
               pts[j] = new float[] {inverted ? vs[j] : cs[j], inverted ? cs[j] : vs[j]};
            }

            new CurveHelper().drawSpline(g, pts, ncat, StyleConstants.THIN_LINE, inverted);
         }
         else if(!bars && type != 12 && type != 14 && type != 11 && type != 16) {
            for(int j = 0; j < ncat; j++) {
               Common.drawPoint(g, (int) (inverted ? vs[j] : cs[j]),
                                (int) (inverted ? cs[j] : vs[j]), 6, 909, false);
            }
         }
      }
   }

   /**
    * Paint the stocks of a group of datasets: a line from the low to the
    * high, and a tick right of it at the close (low, high, close); or a
    * candle: the line, and a box from the open to the close, filled when
    * the price fell (open, low, high, close).
    */
   private void paintStock(Graphics g, Rectangle plot, double min, double max, double slot,
                           int first, boolean candle, boolean inverted)
   {
      Object fill = getFill(first);
      int lo = candle ? first + 1 : first;

      for(int j = 0; j < chart.getDatasetSize(); j++) {
         float c = (float) ((inverted ? plot.y : plot.x) + slot * (j + 0.5));
         float low = toPos(Tool.doubleValue(chart.getData(lo, j), 0), min, max, plot, inverted);
         float high = toPos(Tool.doubleValue(chart.getData(lo + 1, j), 0), min, max, plot,
                            inverted);
         float close = toPos(Tool.doubleValue(chart.getData(lo + 2, j), 0), min, max, plot,
                             inverted);
         g.setColor(fill instanceof Color ? (Color) fill : getForeground());
         Common.drawLine(g, inverted ? low : c, inverted ? c : low,
                         inverted ? high : c, inverted ? c : high);

         if(!candle) {
            Common.drawLine(g, inverted ? close : c, inverted ? c : close,
                            inverted ? close : c + 4, inverted ? c + 4 : close);
            continue;
         }

         float open = toPos(Tool.doubleValue(chart.getData(first, j), 0), min, max, plot,
                            inverted);
         float w = (float) Math.max(2, slot / 3);
         float p0 = Math.min(open, close), p1 = Math.max(open, close);
         Rectangle body = inverted ?
            new Rectangle((int) p0, (int) (c - w / 2), (int) (p1 - p0), (int) w) :
            new Rectangle((int) (c - w / 2), (int) p0, (int) w, (int) (p1 - p0));
         boolean fell = Tool.doubleValue(chart.getData(lo + 2, j), 0) <
            Tool.doubleValue(chart.getData(first, j), 0);

         if(fell) {
            Common.fill(g, body, fill);
         }
         else {
            Color bg = getBackground();
            g.setColor(bg == null ? Color.white : bg);
            g.fillRect(body.x, body.y, body.width, body.height);
            g.setColor(fill instanceof Color ? (Color) fill : getForeground());
            g.drawRect(body.x, body.y, body.width, body.height);
         }
      }
   }

   /**
    * Check if a dataset holds values on the value axis: not the x values of
    * a scatter or XY line chart, nor the sizes of a bubble chart.
    */
   private boolean isValue(int i) {
      int style = getStyle(0);

      return isXY(style) ? i > 0 : (style & 0xFF) != 16 || i % 2 == 0;
   }

   /**
    * Get the position of a category of a scatter or XY line chart: its x
    * value (in the first dataset) between the least and the largest.
    */
   private float toX(int j, Rectangle plot, boolean inverted) {
      double xmin = 0, xmax = 0;

      for(int k = 0; k < chart.getDatasetSize(); k++) {
         double x = Tool.doubleValue(chart.getData(0, k), 0);
         xmin = k == 0 ? x : Math.min(xmin, x);
         xmax = k == 0 ? x : Math.max(xmax, x);
      }

      double r = xmax > xmin ? (Tool.doubleValue(chart.getData(0, j), 0) - xmin) /
         (xmax - xmin) : 0.5;
      return (float) (inverted ? plot.y + plot.height - r * plot.height :
                      plot.x + r * plot.width);
   }

   /**
    * Get the largest size of a size dataset of a bubble chart.
    */
   private double maxSize(int i) {
      double max = 0;

      for(int j = 0; j < chart.getDatasetSize(); j++) {
         max = Math.max(max, Math.abs(Tool.doubleValue(chart.getData(i, j), 0)));
      }

      return max;
   }

   /**
    * Check if a 5.0 style code places its points by the values of the first
    * dataset (scatter, XY line): bubbles keep their categories.
    */
   private static boolean isXY(int style) {
      return (style & 0x200) != 0 && (style & 0xFF) != 16;
   }

   /**
    * Get the 5.0 style code of a dataset. A dataset without a style (0)
    * takes the style of the one before it.
    */
   private int getStyle(int i) {
      while(i > 0 && desc.getChartStyle(i) == 0) {
         i--;
      }

      return chart.getStyle(i);
   }

   /**
    * Translate a value to a position on the value axis.
    */
   private static float toPos(double v, double min, double max, Rectangle plot,
                              boolean inverted)
   {
      double r = (Math.max(min, Math.min(max, v)) - min) / (max - min);
      return (float) (inverted ? plot.x + r * plot.width :
                      plot.y + plot.height - r * plot.height);
   }

   /**
    * Get an axis step of a quarter of the range, at its leading digit.
    */
   private static double getIncrement(double range) {
      double step = range / 4;
      double mag = Math.pow(10, Math.floor(Math.log10(step)));
      return Math.max(1, Math.floor(step / mag)) * mag;
   }

   /**
    * Check if a 5.0 style code is a stacked chart (stacked bar or area).
    */
   private static boolean isStacked(int style) {
      int type = style & 0xFF;
      return type == 3 || type == 7 || type == 14;
   }

   /**
    * Check if a 5.0 style code is a bar chart.
    */
   private static boolean isBar(int style) {
      int type = style & 0xFF;
      return type == 1 || type == 3 || type == 5 || type == 7 || type == 9;
   }

   /**
    * Get the fill of a dataset (a pie slice).
    */
   private Object getFill(int i) {
      Object fill = chart.getColor(i);
      return fill == null ? Color.gray : fill;
   }

   private static final int GAP = 3;
   private transient ReportElement elem;
   private ChartDescriptor desc;
   private ChartLens50 chart;
}
