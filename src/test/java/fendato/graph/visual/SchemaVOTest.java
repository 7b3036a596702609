/*
 * Paints a schema visual object with the bold text "88" in a box to its right and checks that the
 * text leaves pixels on the image. The object is built from a one-value data set and a vertical
 * line at x=5.
 */
package fendato.graph.visual;

import static org.junit.jupiter.api.Assertions.*;

import fendato.graph.TextSpec;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.data.DefaultDataSet;
import fendato.graph.geometry.ElementGeometry;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A schema element (a stock, a candle) paints its value text with its
 * shape.
 */
class SchemaVOTest {
   @Test
   void valueTextIsPainted() {
      DefaultDataSet data = new DefaultDataSet(new Object[][] {{"High"}, {5}});
      VisualModel model = new VisualModel(data, null, null, null, null, null);
      SchemaVO vo = new SchemaVO(new ElementGeometry("High", new int[] {0}, model),
                                 new Line2D.Double(5, 5, 5, 95), 0, 0);
      TextSpec spec = new TextSpec();
      spec.setFont(new Font("Dialog", Font.BOLD, 40));
      vo.setVOText(new VOText("88", spec, new Rectangle2D.Double(20, 0, 80, 100)));
      BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      vo.paint(g);
      g.dispose();
      int painted = 0;

      // The scan starts at x=20, the left edge of the text box, so the line drawn near x=5 is not
      // counted and any pixel found comes from the text.
      for(int x = 20; x < 100; x++) {
         for(int y = 0; y < 100; y++) {
            // The top byte of an ARGB pixel is its alpha, and a new ARGB image starts fully
            // transparent, so a nonzero alpha means something was painted there.
            painted += img.getRGB(x, y) >>> 24 != 0 ? 1 : 0;
         }
      }

      assertTrue(painted > 0);
   }
}
