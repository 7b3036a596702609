package fendato.report.composition.graph;

import static org.junit.jupiter.api.Assertions.*;

import fendato.graph.TextSpec;
import fendato.graph.VGraph;
import fendato.graph.aesthetic.StaticColorFrame;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DefaultDataSet;
import fendato.graph.geometry.ElementGeometry;
import fendato.graph.guide.axis.DefaultAxis;
import fendato.graph.guide.legend.VLegend;
import fendato.graph.guide.legend.VLegends;
import fendato.graph.scale.LinearScale;
import fendato.graph.visual.BarVO;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The viewer shows a chart as images of the parts of its laid out graph: the
 * plot image draws the elements in their colors, the value scale covers the
 * data rounded out to its increment, and a legend image shows the symbol of
 * each value.
 */
class VGraphPairTest {
   @Test
   void plotImageDrawsElementsOverScaledData() {
      DefaultDataSet data = new DefaultDataSet(new Object[][] {
         {"State", "Sales"}, {"NJ", 30}, {"NY", 70}});
      LinearScale yscale = new LinearScale("Sales");
      RectCoord coord = new RectCoord(null, yscale);
      coord.setDataSet(data);

      // 0..70 in steps of 20 rounds out to 0..80
      assertEquals(0, yscale.getMin());
      assertEquals(80, yscale.getMax());

      VisualModel model = new VisualModel(data, new StaticColorFrame(Color.red),
                                          null, null, null, null);
      VGraph graph = new VGraph(coord, new Rectangle2D.Double(0, 0, 140, 120),
                                new Rectangle2D.Double(40, 0, 100, 100));
      graph.addAxis(new DefaultAxis(yscale, "y", new Rectangle2D.Double(0, 0, 40, 100)));
      graph.addVisual(new BarVO(new ElementGeometry("Sales", new int[] {1}, model),
                                new Rectangle2D.Double(90, 12.5, 40, 87.5), 1, 1));
      VLegends legends = new VLegends(new Rectangle2D.Double(150, 0, 60, 60));
      legends.addLegend(new VLegend(model.getColorFrame(), "Sales", new Object[] {"Sales"},
                                    new TextSpec(), new Rectangle2D.Double(150, 0, 60, 36)));
      graph.setVLegends(legends);
      VGraphPair pair = new VGraphPair(graph, null, model, null);

      assertFalse(pair.isEmpty());
      BufferedImage plot = pair.getPlotImage(0, 0);
      assertEquals(100, plot.getWidth());
      // plot x 70 is graph x 110: inside the bar; plot x 10 is left of it
      assertEquals(Color.red.getRGB(), plot.getRGB(70, 50));
      assertEquals(0, plot.getRGB(10, 50) >>> 24);
      assertNotNull(pair.getLeftYImage(0, 0));
      assertNull(pair.getRightYImage(0, 0));

      // the color legend lists its value after a swatch of its color
      BufferedImage legend = pair.getLegendContentImage("color", 0, 0);
      assertEquals(Color.red.getRGB(), legend.getRGB(5, 9));
      assertNull(pair.getLegendContentImage("shape", 0, 0));
   }
}
