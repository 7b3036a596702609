/*
 * Prints a text box with a shadow and a red border through ReportGenerator, finds its
 * TextPainterPaintable on the first page, paints it onto an image and samples the top and bottom
 * edges.
 */
package fendato.report.internal;

import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultTextLens;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import static org.junit.jupiter.api.Assertions.*;

class TextBoxElementDefTest {
   /**
    * A text box in a style sheet prints through the sheet's painter flow to a text painter
    * paintable on the page, which draws the box's border and shadow.
    */
   @Test
   void printsTextBoxWithBorderAndShadow() {
      StyleSheet sheet = new StyleSheet();
      TextBoxElementDef box = new TextBoxElementDef(sheet, new DefaultTextLens("boxed"), 2, 1);
      box.setShadow(Boolean.TRUE);
      box.setBorderColor(Color.red);
      sheet.addElement(box);

      Enumeration pages = ReportGenerator.generateAll(sheet);
      StylePage page = (StylePage) pages.nextElement();
      TextPainterPaintable pt = null;

      // If several text painter paintables are on the page, the loop keeps the last one.
      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TextPainterPaintable) {
            pt = (TextPainterPaintable) page.getPaintable(i);
         }
      }

      assertNotNull(pt);
      assertEquals("boxed", pt.getText());

      Rectangle r = pt.getBounds();
      // The image reaches past the paintable's bounds by 10 pixels, so painting at its page
      // position stays on the image.
      BufferedImage img = new BufferedImage(r.x + r.width + 10, r.y + r.height + 10,
                                            BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      pt.paint(g);
      g.dispose();

      // The middle of the top row of the bounds must be the red border color.
      assertEquals(Color.red.getRGB(), img.getRGB(r.x + r.width / 2, r.y));
      // The bottom row of the bounds is expected to be gray, the shadow, not the red border.
      assertEquals(Color.gray.getRGB(), img.getRGB(r.x + r.width / 2, r.y + r.height - 1));
   }
}
