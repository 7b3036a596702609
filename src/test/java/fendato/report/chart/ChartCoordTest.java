package fendato.report.chart;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ChartPainter;
import fendato.report.ChartPainterTest;
import fendato.report.lens.DefaultChartLens;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ChartCoordTest {
   /**
    * Every chart style names a coordinate that accepts its renderer.
    */
   @Test
   void styleRegistry() {
      DefaultChartLens lens = lens(new double[] {1, 2});

      for(int style : ChartConfig.getChartTypes()) {
         ChartDescriptor desc = new ChartDescriptor();
         desc.setChartStyle(style);
         ChartCoord coord = ChartFactory.createChartCoord(lens, null, desc, 0);
         ChartRenderer renderer = ChartFactory.createChartRenderer(lens, null, desc, 0);

         assertNotNull(coord, "coord of " + style);
         assertNotNull(renderer, "renderer of " + style);
         assertTrue(coord.isRendererSupported(renderer),
                    ChartConfig.getDisplayName(style));
      }

      // a dataset of style 0 takes the style of the one before it
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(10);
      desc.setChartStyle(1, 0);
      assertEquals(ChartConfig.getRenderer(10),
         ChartFactory.createChartRenderer(lens, null, desc, 1).getClass());
   }

   /**
    * The automatic axis step is a quarter of the range, floored at its
    * leading digit; a user step wins, and a log axis steps by decades.
    */
   @Test
   void increments() {
      ChartCoord coord = coord(lens(new double[] {10, 20}), 1);

      assertEquals(200, coord.getIncrement(null, 0, 850, false, 0, 0), 1e-9);
      assertEquals(0.5, coord.getIncrement(null, 0, 2, false, 0, 0), 1e-9);
      assertEquals(20, coord.getIncrement(null, 0, 90, false, 0, 0), 1e-9);
      assertEquals(25, coord.getIncrement(Double.valueOf(25), 0, 850, false, 0, 0), 1e-9);
      assertEquals(10, coord.getIncrement(Double.valueOf(25), 1, 1000, true, 0, 3), 1e-9);
      assertEquals(100, coord.getIncrement(null, 1, 1e12, true, 0, 12), 1e-9);

      // ticks start at a multiple of the step, half a step lower near it
      assertEquals(-45, coord.getStartValue(null, 0, -37, 100, 10, false), 1e-9);
      assertEquals(-30, coord.getStartValue(null, 0, -23, 100, 10, false), 1e-9);
      assertEquals(5, coord.getStartValue(Double.valueOf(5), 0, -37, 100, 10, false), 1e-9);
   }

   /**
    * The value axis pads the data range by an eighth below a positive
    * minimum and adds one percent on top; a user minimum or maximum wins.
    */
   @Test
   void valueRange() {
      ChartCoord coord = coord(lens(new double[] {500, 900, 700}), 1);
      coord.layout();

      assertEquals(450, coord.getYMin(), 1e-9);
      assertEquals(909, coord.getYMax(), 1e-9);

      coord = coord(lens(new double[] {-20, 40}), 1);
      coord.layout();
      assertEquals(-20, coord.getYMin(), 1e-9);
      assertEquals(40.4, coord.getYMax(), 1e-9);

      DefaultChartLens lens = lens(new double[] {500, 900});
      coord = coord(lens, 1);
      coord.getCoordDescriptor().setMinimum(Double.valueOf(100));
      coord.getCoordDescriptor().setMaximum(Double.valueOf(1000));
      coord.layout();
      assertEquals(100, coord.getYMin(), 1e-9);
      assertEquals(1000, coord.getYMax(), 1e-9);

      // a stacked bar chart scales to the sums of the stacks
      DefaultChartLens two = new DefaultChartLens(new String[] {"a", "b"},
         new String[] {"x", "y"},
         new Number[][] {{Double.valueOf(30), Double.valueOf(50)},
                         {Double.valueOf(40), Double.valueOf(20)}});
      coord = coord(two, 3);
      coord.layout();
      assertEquals(70 * 1.01, coord.getYMax(), 1e-9);

      // a waterfall reaches down to its lowest running total, past a missing value
      DefaultChartLens steps = new DefaultChartLens(new String[] {"S"},
         new String[] {"a", "b", "c"},
         new Number[][] {{Double.valueOf(5), null, Double.valueOf(-20)}});
      coord = coord(steps, 29);
      coord.layout();
      assertEquals(-15, coord.getYMin(), 1e-9);

      // a scatter chart of x, y pairs below zero ends near its largest y
      DefaultChartLens pairs = new DefaultChartLens(new String[] {"P", "P"},
         new String[] {"a", "b"},
         new Number[][] {{Double.valueOf(1), Double.valueOf(2)},
                         {Double.valueOf(-4), Double.valueOf(-6)}});
      coord = coord(pairs, 21);
      coord.layout();
      assertEquals(-3.75 * 1.01, coord.getYMax(), 1e-9);
   }

   /**
    * A 3D bar 3D chart without data points lays out.
    */
   @Test
   void emptyBar3D() {
      DefaultChartLens lens = new DefaultChartLens(new String[] {"S"}, new String[0],
                                                   new Number[][] {{}});
      coord(lens, 7).layout();
   }

   /**
    * A wrapped label keeps the spaces between the words of each line.
    */
   @Test
   void wrapLabel() {
      ChartCoord coord = coord(lens(new double[] {1}), 1);
      FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
         .getGraphics().getFontMetrics(new Font("Monospaced", Font.PLAIN, 12));
      double max = fm.stringWidth("aa bb cc") + 1;

      assertArrayEquals(new String[] {"aa bb cc", "dd"},
         coord.wrapLabel("aa bb cc dd", fm, max, 100));
      // a word too long for a line is broken, and its rest joins the next word
      assertArrayEquals(new String[] {"aaaaaa", "a bb"},
         coord.wrapLabel("aaaaaaa bb", fm, fm.stringWidth("aaa bb") + 1, 100));
   }

   private static DefaultChartLens lens(double[] vals) {
      Number[][] values = new Number[1][vals.length];
      String[] labels = new String[vals.length];

      for(int i = 0; i < vals.length; i++) {
         values[0][i] = Double.valueOf(vals[i]);
         labels[i] = "L" + i;
      }

      return new DefaultChartLens(new String[] {"S"}, labels, values);
   }

   private static ChartCoord coord(DefaultChartLens lens, int style) {
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(style);
      ChartPainter painter = new ChartPainter(lens, ChartPainterTest.createElement(), desc);
      // the painter works on a validated copy of the descriptor
      ChartCoord coord = ChartFactory.createChartCoord(lens, painter,
                                                       painter.getChartDescriptor(), 0);
      coord.setBounds(new Rectangle(0, 0, 400, 300));
      return coord;
   }
}
