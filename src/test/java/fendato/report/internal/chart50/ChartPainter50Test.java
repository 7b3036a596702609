package fendato.report.internal.chart50;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ChartPainterTest;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.lens.DefaultChartLens;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ChartPainter50Test {
   /**
    * The 5.0 painter stacks the bars of a stacked bar chart (a dataset
    * without a style follows the one before it), sets bars side by side in
    * a bar chart, and draws a slice for each positive value of a pie.
    */
   @Test
   void barsAndPie() {
      DefaultChartLens lens = ChartPainterTest.createLens(2);
      Color c0 = new Color(10, 20, 200);
      Color c1 = new Color(200, 20, 10);

      // columns with both colors: all of them when stacked, none side by side
      assertTrue(shared(paint(lens, 3, c0, c1), c0, c1) > 0.9);
      assertTrue(shared(paint(lens, 1, c0, c1), c0, c1) < 0.1);

      DefaultChartLens pie = ChartPainterTest.createLens(1);
      pie.setData(0, 1, Double.valueOf(0));
      BufferedImage img = paint(pie, 8, c0, c1);
      assertTrue(count(img, c0, 0, img.getWidth()) > 100);
      assertEquals(0, count(img, c1, 0, img.getWidth()));
   }

   /**
    * Each older style draws its own shape: a stock a line from the low to
    * the high, a candle a box filled when the price fell, a stick a line up
    * from the axis, a scatter its points at the first dataset's values, a
    * bubble a disc sized by the next dataset, a radar a polygon around the
    * center (filled in a filled radar).
    */
   @Test
   void olderStyles() {
      Color c0 = new Color(10, 20, 200);
      Color c1 = new Color(200, 20, 10);
      BufferedImage img = paint(lens(new double[][] {{10, 10}, {30, 40}, {20, 35}}), 17, c0, c1);
      assertTrue(run(img, c0) > 80);
      assertEquals(0, count(img, c1, 0, 400));

      img = paint(lens(new double[][] {{10, 30}, {5, 5}, {40, 40}, {30, 10}}), 26, c0, c1);
      assertTrue(count(img, c0, 200, 400) > 4 * count(img, c0, 0, 200));

      img = paint(lens(new double[][] {{10, 40}}), 18, c0, c1);
      assertTrue(run(img, c0) > 120);

      img = paint(lens(new double[][] {{0, 10, 1}, {5, 5, 5}}), 21, c0, c1);
      assertEquals(0, count(img, c0, 0, 400));
      assertTrue(count(img, c1, 0, 80) > 0 && count(img, c1, 80, 120) == 0);
      assertTrue(count(img, c1, 360, 400) > 0);

      img = paint(lens(new double[][] {{10, 20}, {1, 4}}), 23, c0, c1);
      assertTrue(count(img, c0, 0, 400) > 5000);
      assertEquals(0, count(img, c1, 0, 400));

      img = paint(lens(new double[][] {{10, 10, 10, 10}}), 24, c0, c1);
      assertTrue(count(img, c0, 0, 400) > 400);
      assertTrue(count(paint(lens(new double[][] {{10, 10, 10, 10}}), 25, c0, c1),
                       c0, 0, 400) > 10000);
   }

   /**
    * The 3D bars (3D bar, 3D stacked bar, 3D bar 3D) and the 3D pie show
    * darkened side faces that their flat forms don't have, and a curve
    * leaves the straight lines of the line chart through the same points.
    */
   @Test
   void threeDAndCurveStyles() {
      Color c0 = new Color(10, 20, 200);
      Color c1 = new Color(200, 20, 10);
      Color side = (Color) ChartUtil.darken(c0);
      DefaultChartLens lens = ChartPainterTest.createLens(2);
      int[][] pairs = {{5, 1}, {6, 3}, {7, 1}, {9, 8}};

      for(int[] pair : pairs) {
         // the first slice of the pie runs round the front, where the wall shows
         DefaultChartLens data = pair[0] == 9 ? lens(new double[][] {{50, 10}}) : lens;

         assertTrue(count(paint(data, pair[0], c0, c1), side, 0, 400) > 20, "style " + pair[0]);
         assertEquals(0, count(paint(data, pair[1], c0, c1), side, 0, 400), "style " + pair[1]);
      }

      BufferedImage line = paint(lens, 10, c0, c1);
      BufferedImage curve = paint(lens, 13, c0, c1);
      int moved = 0;

      for(int x = 0; x < 400; x++) {
         for(int y = 0; y < 300; y++) {
            moved += (line.getRGB(x, y) == c0.getRGB()) != (curve.getRGB(x, y) == c0.getRGB()) ?
               1 : 0;
         }
      }

      assertTrue(moved > 100, "curve drawn as the line");
   }

   /**
    * A 3D bar 3D (style 7, the 5.0 code 9) sets each dataset in its own row
    * behind the one before: over the columns of the first and higher up,
    * where the 3D bar (5) sets them side by side on one base.
    */
   @Test
   void threeDBarRows() {
      DefaultChartLens lens = ChartPainterTest.createLens(4);
      Color c0 = new Color(10, 20, 200);
      Color c1 = new Color(200, 20, 10);
      BufferedImage rows = paint(lens, 7, c0, c1);
      BufferedImage side = paint(lens, 5, c0, c1);

      assertTrue(shared(rows, c0, c1) > 0.5);
      assertTrue(bottom(rows, c1) < bottom(rows, c0), "3D bar 3D drawn as the 3D bar");
      assertEquals(0, shared(side, c0, c1));
      assertEquals(bottom(side, c0), bottom(side, c1));
   }

   /**
    * In a stacked area chart (style 16, the 5.0 code 14) each band starts
    * where the one below it ends, also where the lower band's values change
    * between categories: no column shows white between the two bands.
    */
   @Test
   void stackedAreaBands() {
      Color c0 = new Color(10, 20, 200);
      Color c1 = new Color(200, 20, 10);
      BufferedImage img = paint(lens(new double[][] {{10, 40}, {10, 10}}), 16, c0, c1);
      int gaps = 0;

      for(int x = 0; x < img.getWidth(); x++) {
         int top0 = img.getHeight();
         int bottom1 = -1;

         for(int y = 0; y < img.getHeight(); y++) {
            top0 = img.getRGB(x, y) == c0.getRGB() ? Math.min(top0, y) : top0;
            bottom1 = img.getRGB(x, y) == c1.getRGB() ? y : bottom1;
         }

         gaps += bottom1 >= 0 && top0 < img.getHeight() && top0 - bottom1 > 3 ? 1 : 0;
      }

      assertTrue(count(img, c1, 0, 400) > 1000);
      assertEquals(0, gaps);
   }

   /**
    * The lowest row with a color.
    */
   private static int bottom(BufferedImage img, Color c) {
      int y = img.getHeight() - 1;

      while(y > 0 && count(img.getSubimage(0, y, img.getWidth(), 1), c, 0, img.getWidth()) == 0) {
         y--;
      }

      return y;
   }

   private static DefaultChartLens lens(double[][] data) {
      Number[][] values = new Number[data.length][data[0].length];
      String[] names = new String[data.length];
      String[] labels = new String[data[0].length];

      for(int i = 0; i < data.length; i++) {
         names[i] = "S" + i;

         for(int j = 0; j < data[i].length; j++) {
            values[i][j] = Double.valueOf(data[i][j]);
            labels[j] = "L" + j;
         }
      }

      return new DefaultChartLens(names, labels, values);
   }

   /**
    * The longest run of a color down a column.
    */
   private static int run(BufferedImage img, Color c) {
      int max = 0;

      for(int x = 0; x < img.getWidth(); x++) {
         for(int y = 0, n = 0; y < img.getHeight(); y++) {
            n = img.getRGB(x, y) == c.getRGB() ? n + 1 : 0;
            max = Math.max(max, n);
         }
      }

      return max;
   }

   private static BufferedImage paint(DefaultChartLens lens, int style, Color c0, Color c1) {
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(style);
      desc.setLegendPosition(0);
      desc.getPlotDescriptor().setColor(0, c0);
      desc.getPlotDescriptor().setColor(1, c1);
      BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 400, 300);
      new ChartPainter50(lens, ChartPainterTest.createElement(), desc).paint(g, 0, 0, 400, 300);
      g.dispose();
      return img;
   }

   /**
    * The share of the columns with the first color that have the second.
    */
   private static double shared(BufferedImage img, Color c0, Color c1) {
      int n0 = 0, both = 0;

      for(int x = 0; x < img.getWidth(); x++) {
         if(count(img, c0, x, x + 1) > 0) {
            n0++;
            both += count(img, c1, x, x + 1) > 0 ? 1 : 0;
         }
      }

      return (double) both / n0;
   }

   private static int count(BufferedImage img, Color c, int x0, int x1) {
      int n = 0;

      for(int x = x0; x < x1; x++) {
         for(int y = 0; y < img.getHeight(); y++) {
            n += img.getRGB(x, y) == c.getRGB() ? 1 : 0;
         }
      }

      return n;
   }
}
