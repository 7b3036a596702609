package fendato.uql.viewsheet.graph.aesthetic;

import static org.junit.jupiter.api.Assertions.*;

import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.GShape;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The aesthetic frames of a viewsheet chart are stored with the chart: a
 * frame the user changed must read back as the same kind of frame mapping
 * values to the same attribute, and stay marked changed.
 */
class LegendFrameWrapperTest {
   private static LegendFrameWrapper roundTrip(LegendFrameWrapper wrapper) throws Exception {
      StringWriter buf = new StringWriter();
      wrapper.writeXML(new PrintWriter(buf, true));
      return LegendFrameWrapper.createLegendFrame(
         Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
   }

   @Test
   void changedFramesReadBackAndMapValues() throws Exception {
      StaticColorFrameWrapper colors = new StaticColorFrameWrapper();
      assertFalse(colors.isChanged());
      colors.setColor(colors.getColor());
      assertFalse(colors.isChanged());
      colors.setColor(Color.green);
      assertTrue(colors.isChanged());

      LegendFrameWrapper colors2 = roundTrip(colors);
      assertTrue(colors2 instanceof StaticColorFrameWrapper);
      assertEquals(colors, colors2);
      assertEquals(Color.green, ((ColorFrame) colors2.getLegendFrame()).getColor("East"));

      StaticShapeFrameWrapper shapes = new StaticShapeFrameWrapper();
      shapes.setShape(GShape.TRIANGLE);
      LegendFrameWrapper shapes2 = roundTrip(shapes);
      assertSame(GShape.TRIANGLE, ((ShapeFrame) shapes2.getLegendFrame()).getShape(null));

      // a clone owns its frame
      StaticColorFrameWrapper colors3 = (StaticColorFrameWrapper) colors.clone();
      colors3.setColor(Color.blue);
      assertEquals(Color.green, colors.getColor());
   }
}
