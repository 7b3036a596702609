package fendato.report.internal;

import fendato.report.Position;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultTextLens;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.Dimension;
import java.awt.Rectangle;

import static org.junit.jupiter.api.Assertions.*;

class TextBoxElementDefTest {
   /**
    * A printed text box paints its border in its border colour and casts its shadow.
    */
   @Test
   void printsBorderColorAndShadow() {
      StyleSheet report = new StyleSheet();
      TextBoxElementDef box = new TextBoxElementDef(report, new DefaultTextLens("boxed"), 2, 1);
      box.setBorderColor(Color.red);
      box.setShadow(Boolean.TRUE);

      report.printBox = new Rectangle(10, 10, 500, 700);
      report.printHead = new Position(0, 0);
      StylePage page = new StylePage(new Dimension(612, 792));
      box.print(page, report);
      TextPainterPaintable pt = null;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TextPainterPaintable) {
            pt = (TextPainterPaintable) page.getPaintable(i);
         }
      }

      assertNotNull(pt, "the box is painted by its text painter");
      BufferedImage img = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 1000, 1000);
      pt.paint(g);
      g.dispose();

      Rectangle b = pt.getBounds();
      assertEquals(Color.red.getRGB(), img.getRGB(b.x + b.width / 2, b.y), "top border");
      assertEquals(Color.gray.getRGB(), img.getRGB(b.x + b.width / 2, b.y + b.height - 1),
                   "shadow");
   }
}
