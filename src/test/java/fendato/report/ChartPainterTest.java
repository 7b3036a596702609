package fendato.report;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartDescriptor;
import fendato.report.internal.RectangleRegion;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.TableChartLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class ChartPainterTest {
   /**
    * Every chart style of the configuration paints a plot over a white image.
    */
   @Test
   void paintsEveryStyle() {
      int[] types = ChartConfig.getChartTypes();

      assertTrue(types.length >= 30);

      for(int style : types) {
         int req = ChartConfig.getRequiredDatasets(style);
         int n = req > 1 ? req : 3;

         if(style == 26) {
            n = 4;
         }
         else if(style == 8 || style == 9 || style == 29 || style == 31) {
            n = 1;
         }

         ChartPainter painter = createPainter(createLens(n), style);
         BufferedImage img = paint(painter, 400, 300);

         assertTrue(countInk(img, new Rectangle(0, 0, 400, 300)) > 200,
                    ChartConfig.getDisplayName(style) + " paints nothing");
      }
   }

   /**
    * A bar chart: each bar's height follows its value, and a point on a bar
    * locates its dataset and row.
    */
   @Test
   void barChart() {
      ChartPainter painter = createPainter(createLens(3), 1);

      paint(painter, 400, 300);

      // values of dataset 0: 10, 7, 20, 1, 30
      Rectangle b0 = painter.getShapes(0, 0)[0].getBounds();
      Rectangle b2 = painter.getShapes(0, 2)[0].getBounds();
      Rectangle b4 = painter.getShapes(0, 4)[0].getBounds();

      assertEquals(2.0, (double) b2.height / b0.height, 0.15);
      assertEquals(3.0, (double) b4.height / b0.height, 0.15);
      assertEquals(b0.y + b0.height, b4.y + b4.height, 1);
      assertTrue(b0.x < b2.x && b2.x < b4.x);
      assertEquals(15, painter.getShapes(-1, -1).length);

      Point loc = painter.locate((int) b2.getCenterX(), (int) b2.getCenterY());
      assertEquals(new Point(2, 0), loc);
   }

   /**
    * A line chart places higher values higher, a point chart draws its
    * points, and a pie chart has one slice
    * for each positive value, sized by its share.
    */
   @Test
   void lineAndPieCharts() {
      ChartPainter line = createPainter(createLens(3), 10);
      paint(line, 400, 300);

      Rectangle p1 = line.getShapes(0, 1)[0].getBounds(); // 7
      Rectangle p4 = line.getShapes(0, 4)[0].getBounds(); // 30
      assertTrue(p4.getCenterY() < p1.getCenterY());

      // the points of a point chart, in the point styles of the plot
      ChartPainter point = createPainter(createLens(3), 19);
      Color c0 = new Color(200, 0, 0);
      point.getChartDescriptor().getPlotDescriptor().setColor(0, c0);
      BufferedImage img = paint(point, 400, 300);
      assertTrue(contains(img, point.getShapes(0, 4)[0].getBounds(), c0));

      DefaultChartLens lens = createLens(1);
      lens.setData(0, 3, Double.valueOf(-5));
      ChartPainter pie = createPainter(lens, 8);
      paint(pie, 400, 300);

      assertEquals(0, pie.getShapes(0, 3).length);
      // slice areas in proportion: 20 against 10
      double a0 = area(pie.getShapes(0, 0)[0]);
      double a2 = area(pie.getShapes(0, 2)[0]);
      assertEquals(2.0, a2 / a0, 0.2);
   }

   /**
    * A trendline of the configuration draws the regression curve of a
    * dataset over its points.
    */
   @Test
   void trendline() {
      DefaultChartLens lens = createLens(1);
      Color color = new Color(200, 0, 0);
      int[] counts = new int[2];

      for(int k = 0; k < 2; k++) {
         ChartPainter painter = createPainter(lens, 19);
         painter.getChartDescriptor().getPlotDescriptor().setColor(0, color);
         painter.getChartDescriptor().getPlotDescriptor().setTrendline(0, k);
         counts[k] = count(paint(painter, 400, 300), color);
      }

      assertNotNull(ChartConfig.getTrendline(1));
      assertTrue(counts[1] > counts[0] + 100, counts[0] + " " + counts[1]);
   }

   /**
    * The legend at the bottom lists the datasets (the categories of a pie),
    * below the plot; the automatic position hides it for one dataset.
    */
   @Test
   void legend() {
      ChartPainter bar = createPainter(createLens(3), 1);
      BufferedImage img = paint(bar, 400, 300);
      RectangleRegion[] regions = bar.getLegendRegions();

      assertEquals(3, regions.length);

      for(int i = 0; i < regions.length; i++) {
         Rectangle r = regions[i].getBounds();
         assertTrue(r.y > 240, "legend item " + i + " at " + r);
      }

      // the swatch of the second item has the color of dataset 1
      Color c1 = (Color) bar.getChartDescriptor().getPlotDescriptor().getColor(1);
      assertTrue(contains(img, regions[1].getBounds(), c1));

      ChartPainter pie = createPainter(createLens(1), 8);
      paint(pie, 400, 300);
      assertEquals(5, pie.getLegendRegions().length);

      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(1);
      desc.setLegendPosition(2);
      ChartPainter single = new ChartPainter(createLens(1), createElement(), desc);
      paint(single, 400, 300);
      assertEquals(0, single.getLegendRegions().length);
   }

   /**
    * A chart of a style that has no coordinate paints without its plot and takes the default
    * size.
    */
   @Test
   void styleWithoutCoordinate() {
      ChartPainter painter = createPainter(createLens(3), 999);

      assertEquals(new Dimension(-1000, -500), painter.getPreferredSize());
      paint(painter, 400, 300);
   }

   /**
    * A chart from a table: the first column labels the points, each other
    * column is a dataset named by its header.
    */
   @Test
   void chartOfTable() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales", "Cost"}, {"East", 40, 10}, {"West", 20, 30}});
      table.setHeaderRowCount(1);
      TableChartLens lens = new TableChartLens(table);
      ChartPainter painter = createPainter(lens, 1);
      paint(painter, 400, 300);

      assertEquals(2, lens.getDatasetCount());
      assertEquals("Cost", lens.getDatasetLabel(1));
      assertEquals(4, painter.getShapes(-1, -1).length);
      // East's sales bar is twice as high as West's
      double h0 = painter.getShapes(0, 0)[0].getBounds().height;
      double h1 = painter.getShapes(0, 1)[0].getBounds().height;
      assertEquals(2.0, h0 / h1, 0.15);
   }

   public static DefaultChartLens createLens(int n) {
      Number[][] values = new Number[n][5];
      String[] names = new String[n];

      for(int i = 0; i < n; i++) {
         names[i] = "S" + i;

         for(int j = 0; j < 5; j++) {
            values[i][j] = Double.valueOf(new int[] {10, 7, 20, 1, 30}[j] + i * 7);
         }
      }

      return new DefaultChartLens(names, new String[] {"A", "B", "C", "D", "E"}, values);
   }

   static ChartPainter createPainter(ChartLens lens, int style) {
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(style);
      desc.setLegendPosition(32);
      desc.getPlotDescriptor().setShowValue(true);
      return new ChartPainter(lens, createElement(), desc);
   }

   /**
    * A chart element with a font and colors.
    */
   public static ChartElement createElement() {
      return (ChartElement) Proxy.newProxyInstance(
         ChartPainterTest.class.getClassLoader(), new Class[] {ChartElement.class},
         (proxy, method, args) -> {
            switch(method.getName()) {
            case "getFont":
               return new Font("Dialog", Font.PLAIN, 10);
            case "getForeground":
               return Color.black;
            default:
               return null;
            }
         });
   }

   static BufferedImage paint(ChartPainter painter, int w, int h) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, w, h);
      painter.paint(g, 0, 0, w, h);
      g.dispose();
      return img;
   }

   private static int countInk(BufferedImage img, Rectangle r) {
      int n = 0;

      for(int x = r.x; x < r.x + r.width; x++) {
         for(int y = r.y; y < r.y + r.height; y++) {
            n += img.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
         }
      }

      return n;
   }

   /**
    * Count the pixels near a color.
    */
   private static int count(BufferedImage img, Color c) {
      int n = 0;

      for(int x = 0; x < img.getWidth(); x++) {
         for(int y = 0; y < img.getHeight(); y++) {
            Color p = new Color(img.getRGB(x, y));
            n += Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) +
               Math.abs(p.getBlue() - c.getBlue()) < 200 ? 1 : 0;
         }
      }

      return n;
   }

   private static boolean contains(BufferedImage img, Rectangle r, Color c) {
      for(int x = r.x; x < r.x + r.width; x++) {
         for(int y = r.y; y < r.y + r.height; y++) {
            Color p = new Color(img.getRGB(x, y));

            if(Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) +
               Math.abs(p.getBlue() - c.getBlue()) < 90)
            {
               return true;
            }
         }
      }

      return false;
   }

   private static double area(Shape shape) {
      Rectangle r = shape.getBounds();
      int n = 0;

      for(int x = r.x; x < r.x + r.width; x++) {
         for(int y = r.y; y < r.y + r.height; y++) {
            n += shape.contains(x + 0.5, y + 0.5) ? 1 : 0;
         }
      }

      return n;
   }
}
